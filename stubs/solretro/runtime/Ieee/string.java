// Stand-in for the runtime's string module.
package solretro.runtime.Ieee;

public class string {
   public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from) {
   }
}
