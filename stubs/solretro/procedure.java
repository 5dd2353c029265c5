// Stand-in for the runtime's procedure: funcall0 to funcall2 hand their arguments to apply.
package solretro;

public class procedure {
   public int index, arity;

   public Object funcall0() {
      return apply(nil.nil);
   }

   public Object funcall1(Object a) {
      return apply(new pair(a, nil.nil));
   }

   public Object funcall2(Object a, Object b) {
      return apply(new pair(a, new pair(b, nil.nil)));
   }

   public Object apply(Object args) {
      throw foreign.fail("apply", "no procedure", foreign.BFALSE);
   }
}
