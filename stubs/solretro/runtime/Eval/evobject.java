// Stand-in for the interpreter's object forms, which are not rebuilt: their expansions do nothing.
package solretro.runtime.Eval;

public class evobject {
   public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from) {
   }

   public static void BgL_evalzd2expandzd2instantiatez00(Object clazz) {
   }

   public static void BgL_evalzd2expandzd2duplicatez00(Object clazz) {
   }

   public static void BgL_evalzd2expandzd2withzd2accesszd2(Object clazz) {
   }
}
