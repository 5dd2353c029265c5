// Stand-in for the runtime's port module.
package solretro.runtime.Ieee;

import solretro.input_port;

public class port {
   public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from) {
   }

   public static input_port BgL_openzd2inputzd2stringz12z12(byte[] s, Object start, Object end) {
      input_port in = new input_port();
      in.buf = s;
      in.pos = (Integer) start;
      in.end = (Integer) end;
      return in;
   }
}
