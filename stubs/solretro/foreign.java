// Stand-in for the runtime's foreign interface: strings are UTF-8 byte[].
package solretro;

import java.nio.charset.StandardCharsets;

public class foreign {
   public static final Object BFALSE = bbool.faux;

   public static byte[] jstring_to_bstring(String s) {
      return s.getBytes(StandardCharsets.UTF_8);
   }

   public static Object BINT(int n) {
      return n;
   }

   public static pair MAKE_PAIR(Object car, Object cdr) {
      return new pair(car, cdr);
   }

   public static RuntimeException fail(Object proc, Object msg, Object obj) {
      return new RuntimeException(proc + (msg == BFALSE ? "" : ": " + msg)
            + (obj == BFALSE ? "" : ": " + (obj instanceof byte[] ? new String((byte[]) obj, StandardCharsets.UTF_8) : obj)));
   }
}
