// Stand-in for the interpreter's global environment; lookup and set are the host's way in.
package solretro.runtime.Eval;

import java.util.HashMap;
import solretro.procedure;
import solretro.symbol;

public class evenv {
   public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from) {
   }

   private static final HashMap<symbol, Object> values = new HashMap<>();
   private static final HashMap<symbol, procedure> refs = new HashMap<>();


   public static void BgL_definezd2primopz12zc0(symbol name, Object value) {
      values.put(name, value);
   }

   public static void BgL_definezd2primopzd2refz12z12(symbol name, procedure ref) {
      refs.put(name, ref);
   }

   public static Object lookup(String name) {
      procedure ref = refs.get(symbol.make(name));
      return ref == null ? values.get(symbol.make(name)) : ref.funcall0();
   }

   public static void set(String name, Object value) {
      procedure ref = refs.get(symbol.make(name));
      if (ref == null) {
         values.put(symbol.make(name), value);
      } else {
         ref.funcall1(value);
      }
   }
}
