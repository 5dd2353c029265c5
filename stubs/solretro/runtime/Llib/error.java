// Stand-in for the runtime's error module.
package solretro.runtime.Llib;

public class error {
   public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from) {
   }

   // type-error: the message that the failure carries
   public static Object BgL_typezd2errorzd2(Object fname, Object location, byte[] proc, byte[] type, Object obj) {
      return new String(proc) + ": expected " + new String(type) + ", got " + obj;
   }
}
