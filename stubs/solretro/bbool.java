// Stand-in for the runtime's booleans: only #f is used.
package solretro;

public class bbool {
   public static final bbool faux = new bbool();

   public String toString() {
      return "#f";
   }
}
