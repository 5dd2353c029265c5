/*
 * Exercises the library the way a host would: each test loads the bindings, looks procedures up by
 * name in the global environment and calls them on argument lists that call builds. Most tests
 * work on an in-memory database made by open as example's main makes one, seeded with table t of
 * two rows. Expected strings follow how pairs, numbers and #f print, so a row shows as (1 it's
 * 2.5).
 */
package solretro.sqlite;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;
import solretro.nil;
import solretro.pair;
import solretro.procedure;
import solretro.runtime.Eval.evenv;
import solretro.symbol;

class make_libTest {
   /**
    * Rows handed to ROW are appended here as text; it is shared, so reset it before reading.
    */
   static String seen = "";
   static final procedure ROW = new procedure() {
      public Object apply(Object args) {
         seen += args;
         return args;
      }
   };

   /**
    * Builds the argument list back to front, turning Java strings into bytes as the library's
    * strings are; it loads the bindings first each time.
    */
   static Object call(String name, Object... args) {
      make_lib.solretro_dlopen_init();
      Object list = nil.nil;
      for (int i = args.length - 1; i >= 0; i--) {
         list = new pair(args[i] instanceof String ? ((String) args[i]).getBytes() : args[i], list);
      }
      return ((procedure) evenv.lookup(name)).apply(list);
   }

   static String text(Object string) {
      return new String((byte[]) string);
   }

   // As instantiate:: makes it, in memory, with a table t
   static Object open(String className) throws Exception {
      make_lib.solretro_dlopen_init();
      Object db = ((Class<?>) evenv.lookup(className)).getConstructor().newInstance();
      db.getClass().getField("path").set(db, ":memory:".getBytes());
      call("%setup-" + className + "!", db);
      call("sqlite-run", db, "CREATE TABLE t (a INTEGER PRIMARY KEY, b TEXT NOT NULL, c);"
            + "INSERT INTO t VALUES (1, 'it''s', 2.5), (2, 'y', NULL)");
      return db;
   }

   @Test
   void loadingBindsEveryNameOnce() throws Exception {
      // constantSymbols holds the bound names as space-separated bytes; the test expects 34 of
      // them.
      Field symbols = make_lib.class.getDeclaredField("constantSymbols");
      symbols.setAccessible(true);
      String[] names = text(symbols.get(null)).split(" ");
      make_lib.solretro_dlopen_init();
      for (String name : names) {
         assertNotNull(evenv.lookup(name));
      }
      Object exec = evenv.lookup("sqlite-exec");
      // A second load must leave an existing binding alone, so the set value survives; the old one
      // is put back because bindings are global to all tests.
      evenv.set("sqlite-exec", "set");
      make_lib.solretro_dlopen_init();
      assertEquals("34 set", names.length + " " + evenv.lookup("sqlite-exec"));
      evenv.set("sqlite-exec", exec);
   }

   /**
    * append-21010 copies the pairs of the first list but reuses the last argument itself, and a
    * non-list first argument fails naming the procedure.
    */
   @Test
   void appendCopiesTheListAndSharesTheTail() {
      pair tail = new pair(3, nil.nil);
      pair appended = (pair) call("append-21010", new pair(1, new pair(2, nil.nil)), tail);
      assertEquals("(1 2 3)", appended.toString());
      assertSame(tail, ((pair) appended.cdr).cdr);
      assertSame(tail, call("append-21010", nil.nil, tail));
      procedure append = (procedure) evenv.lookup("append-21010");
      assertTrue(assertThrows(RuntimeException.class, () -> append.funcall2(5, tail)).getMessage().contains("&append-21010"));
   }

   /**
    * Each set must reach the field that its lookup reads; the second loop puts the class objects
    * back.
    */
   @Test
   void classNamesReadAndSetTheirFields() {
      String[] names = {"%sqlite", "sqlite", "sqltiny", "$sqltiny", "$sqltiny-table", "$sqltiny-column"};
      Object[] classes = {sqlite.BgL_z52sqlitez52, sqlite.sqlite, sqlite.sqltiny, sqltiny.BgL_z42sqltinyz42,
            sqltiny.BgL_z42sqltinyzd2tablez90, sqltiny.BgL_z42sqltinyzd2columnz90};
      make_lib.solretro_dlopen_init();
      for (int i = 0; i < 6; i++) {
         assertSame(classes[i], evenv.lookup(names[i]));
         evenv.set(names[i], i);
      }
      // Each name reads back what was set under it alone: each set wrote the field that it reads
      for (int i = 0; i < 6; i++) {
         assertEquals(i, evenv.lookup(names[i]));
         evenv.set(names[i], classes[i]);
      }
   }

   /**
    * The failure message carries the driver's text and the statement; after close, any query on
    * the database must fail.
    */
   @Test
   void openCloseAndErrors() throws Exception {
      Object db = open("sqltiny");
      String message = assertThrows(RuntimeException.class, () -> call("sqlite-exec", db, "SELEC 1")).getMessage();
      assertTrue(message.contains("syntax error") && message.contains("SELEC 1"), message);
      call("sqlite-close", db);
      assertThrows(RuntimeException.class, () -> call("sqlite-get", db, "SELECT 1"));
   }

   @Test
   void queries() throws Exception {
      Object db = open("sqlite");
      assertEquals("'it''s' 5 x ~ ~b", text(call("sqlite-format", "'~q' ~a ~a ~~ ~b", "it's", 5, symbol.make("x"))));
      // ~a with 0 splices in 0, and the two inserts together report 2 changed rows.
      assertEquals(2, call("sqlite-run", db, "INSERT INTO t (b) VALUES (~a); INSERT INTO t (b) VALUES ('z')", 0));
      // Calls run left to right as the string is built, so last_insert_rowid sees rows 3 and 4
      // before DELETE removes them; DELETE gives #f as it has no result, count then gives 2, and
      // SELECT 1 WHERE 0 gives #f for no row.
      assertEquals("4 #f 2 (1 it's 2.5) (2 y #f) ((1) (2)) #f", call("sqlite-last-insert-rowid", db) + " "
            + call("sqlite-exec", db, "DELETE FROM t WHERE a > 2") + " " + call("sqlite-exec", db, "SELECT count(*) FROM t")
            + " " + call("sqlite-get", db, "SELECT * FROM t") + " " + call("sqlite-eval", db, ROW, "SELECT * FROM t WHERE b = '~q'", "y")
            + " " + call("sqlite-map", db, ROW, "SELECT a FROM t") + " " + call("sqlite-get", db, "SELECT 1 WHERE 0"));
      seen = "";
      // for-each gives nothing back, so its rows are checked through seen.
      call("sqlite-for-each", db, ROW, "SELECT b FROM t ORDER BY a DESC");
      assertEquals("(y)(it's)", seen);
   }

   @Test
   void schemaAndConfig() throws Exception {
      Object db = open("sqlite");
      call("sqlite-run", db, "CREATE TABLE u (x)");
      // Table info rows are cid, name, type, notnull, default and pk; c has no type, hence the
      // double space; config sets and reads user_version.
      assertEquals("(t u) (a b c) ((0 a INTEGER 0 #f 1) (1 b TEXT 1 #f 0) (2 c  0 #f 0)) 2 7", call("sqlite-name-of-tables", db)
            + " " + call("sqlite-table-name-of-columns", db, "t") + " " + call("sqlite-table-informations", db, "t") + " "
            + call("sqlite-table-number-of-rows", db, "t") + " " + call("sqlite-config", db, symbol.make("user_version"), 7));
   }

   @Test
   void dumpBuildsTheTablesAgain() throws Exception {
      Object db = open("sqlite");
      call("sqlite-run", db, "CREATE TABLE u (x); INSERT INTO u VALUES (3)");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      call("sqlite-dump", db, new PrintStream(out, true));
      Object copy = open("sqlite");
      // t is dropped first since the dump recreates it; the cross join then checks both tables,
      // each row of t paired with u's 3.
      call("sqlite-run", copy, "DROP TABLE t;" + out);
      assertEquals("((1 it's 2.5 3) (2 y #f 3))", "" + call("sqlite-map", copy, ROW, "SELECT * FROM t, u"));
   }

   /**
    * Calls the engine by its $sqltiny names on a bare database from $sqltiny-open, without the
    * %sqlite object or format.
    */
   @Test
   void engineCalls() {
      Object db = call("$sqltiny-open", ":memory:");
      call("$sqltiny-exec", db, "CREATE TABLE t (a)");
      call("$sqltiny-exec", db, "INSERT INTO t VALUES (1), (2)");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      call("$sqltiny-dump-table", db, "t", new PrintStream(out, true));
      assertEquals("2 (1) ((1) (2)) CREATE TABLE t (a);\nINSERT INTO \"t\" VALUES (1);\nINSERT INTO \"t\" VALUES (2);\n",
            call("$sqltiny-exec", db, "SELECT count(*) FROM t") + " " + call("$sqltiny-get", db, "SELECT * FROM t") + " "
                  + call("$sqltiny-map", db, ROW, "SELECT * FROM t") + " " + out);
      call("$sqltiny-close", db);
      // The version has four numbers: SQLite's three plus the driver's own patch.
      assertTrue(text(call("$sqltiny-version")).matches("3\\.\\d+\\.\\d+\\.\\d+"));
   }
}
