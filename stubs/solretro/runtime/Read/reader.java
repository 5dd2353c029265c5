// Stand-in for the runtime's reader: it reads symbols alone, each followed by one space.
package solretro.runtime.Read;

import solretro.input_port;
import solretro.symbol;

public class reader {
   public static void BgL_modulezd2initializa7ationz75(int checksum, byte[] from) {
   }

   public static Object read(input_port in, Object location) {
      int start = in.pos;
      while (in.pos < in.end && in.buf[in.pos] != ' ') {
         in.pos++;
      }
      return symbol.make(new String(in.buf, start, in.pos++ - start));
   }
}
