// Stand-in for the runtime's pair: toString writes a list as display does.
package solretro;

public class pair {
   public Object car, cdr;

   public pair(Object car, Object cdr) {
      this.car = car;
      this.cdr = cdr;
   }

   public String toString() {
      String text = "";
      for (Object v = this; v instanceof pair; v = ((pair) v).cdr) {
         Object car = ((pair) v).car;
         text += " " + (car instanceof byte[] ? new String((byte[]) car) : car);
      }
      return "(" + text.substring(1) + ")";
   }
}
