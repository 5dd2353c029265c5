// Stand-in for the runtime's symbols: one symbol per name.
package solretro;

import java.util.HashMap;

public class symbol {
   private static final HashMap<String, symbol> table = new HashMap<>();
   public final String name;

   private symbol(String name) {
      this.name = name;
   }

   public static symbol make(String name) {
      return table.computeIfAbsent(name, symbol::new);
   }

   public String toString() {
      return name;
   }
}
