import solretro.foreign;
import solretro.nil;
import solretro.pair;
import solretro.procedure;
import solretro.runtime.Eval.evenv;
import solretro.sqlite.make_lib;

// The host's part: a database on the file named first, the rows of each further statement, a dump.
public class example {
   public static void main(String[] args) throws Exception {
      make_lib.solretro_dlopen_init();
      // What instantiate::sqlite does: a new object, its path filled, then its constructor
      Object db = ((Class<?>) evenv.lookup("sqlite")).getConstructor().newInstance();
      db.getClass().getField("path").set(db, foreign.jstring_to_bstring(args[0]));
      ((procedure) evenv.lookup("%setup-sqlite!")).funcall1(db);
      procedure row = new procedure() {
         public Object apply(Object values) {
            return values;
         }
      };
      for (int i = 1; i < args.length; i++) {
         Object sql = foreign.MAKE_PAIR(foreign.jstring_to_bstring(args[i]), nil.nil);
         Object rows = ((procedure) evenv.lookup("sqlite-map")).apply(foreign.MAKE_PAIR(db, foreign.MAKE_PAIR(row, sql)));
         for (; rows instanceof pair; rows = ((pair) rows).cdr) {
            System.out.println(((pair) rows).car);
         }
      }
      ((procedure) evenv.lookup("sqlite-dump")).funcall2(db, System.out);
      ((procedure) evenv.lookup("sqlite-close")).funcall1(db);
   }
}
