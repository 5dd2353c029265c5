/*
 * Runs SQL on a JDBC connection to SQLite and hands results back as lists: a row is its column
 * values in order, with text as UTF-8 bytes and SQL NULL as BFALSE. As in sqlite, each procedure
 * is an instance whose index picks a case in apply; indices 2 to 6 mean exec, get, eval, map and
 * for-each both here and in sqlite, which calls query, run and dumpTable directly. open must come
 * first, as the calls on a database read the connection it makes, and driver errors become runtime
 * failures naming the statement or argument.
 */
package solretro.sqlite;

import solretro.foreign;
import solretro.nil;
import solretro.pair;
import solretro.procedure;
import solretro.unspecified;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.*;

// The engine: SQLite through JDBC. A row is the list of its column values.
public class sqltiny extends procedure {
   public static Object BgL_z42sqltinyz42 = database.class;
   public static Object BgL_z42sqltinyzd2tablez90 = table.class;
   public static Object BgL_z42sqltinyzd2columnz90 = column.class;
   public static procedure BgL_z42sqltinyzd2openzd2envz42 = new sqltiny(0, 1);
   public static procedure BgL_z42sqltinyzd2closezd2envz42 = new sqltiny(1, 1);
   public static procedure BgL_z42sqltinyzd2execzd2envz42 = new sqltiny(2, 2);
   public static procedure BgL_z42sqltinyzd2getzd2envz42 = new sqltiny(3, 2);
   public static procedure BgL_z42sqltinyzd2evalzd2envz42 = new sqltiny(4, 3);
   public static procedure BgL_z42sqltinyzd2mapzd2envz42 = new sqltiny(5, 3);
   public static procedure BgL_z42sqltinyzd2forzd2eachzd2envz90 = new sqltiny(6, 3);
   public static procedure BgL_z42sqltinyzd2dumpzd2tablezd2envz90 = new sqltiny(7, 3);
   public static procedure BgL_z42sqltinyzd2versionzd2envz42 = new sqltiny(8, 0);
   // Not bound: gives the first value of a row
   static final procedure first = new sqltiny(9, -2);

   public static class database {
      public Connection connection;
   }

   public static class table {
   }

   public static class column {
   }

   sqltiny(int index, int arity) {
      this.index = index;
      this.arity = arity;
   }

   public static Object BgL_modulezd2initializa7ationz75(int checksum, byte[] from) {
      return unspecified.unspecified;
   }

   public Object apply(Object args) {
      // Without arguments arg is BFALSE, so version can be called through funcall0 with the empty
      // list.
      Object arg = args instanceof pair ? ((pair) args).car : foreign.BFALSE;
      try {
         switch (index) {
         case 0: {
            database db = new database();
            db.connection = DriverManager.getConnection("jdbc:sqlite:" + text(arg));
            return db;
         }
         case 1:
            ((database) arg).connection.close();
            return unspecified.unspecified;
         case 7:
            dumpTable((database) arg, nth(args, 1), (PrintStream) nth(args, 2));
            return unspecified.unspecified;
         case 8:
            // SQLite's version, and sqlite-jdbc's own patch number
            return foreign.jstring_to_bstring(org.sqlite.SQLiteJDBCLoader.getVersion());
         case 9:
            return arg;
         default:
            // exec and get take (db sql); eval, map and for-each take (db proc sql), so the SQL is
            // second or third.
            return query(index, (database) arg, index > 3 ? (procedure) nth(args, 1) : null, nth(args, index > 3 ? 2 : 1));
         }
      } catch (SQLException e) {
         throw foreign.fail("sqltiny", e.getMessage(), arg);
      }
   }

   // Runs sql with its parameters and gives what the call at index in apply gives. Each row goes
   // through proc if there is one.
   static Object query(int index, database db, procedure proc, Object sql, Object... params) {
      // rows.cdr collects the rows, last is the last of them
      pair rows = foreign.MAKE_PAIR(null, nil.nil), last = rows;
      // The header pair lets each row be appended in place at last with no reverse; closing the
      // statement also closes its result set, after the values are copied out.
      try (PreparedStatement st = db.connection.prepareStatement(text(sql))) {
         for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
         }
         // execute is false for statements with no result set, such as DELETE, so no row is read
         // and exec gives BFALSE.
         if (st.execute()) {
            // For map and for-each every row is read; the others stop once one row is stored.
            ResultSet rs = st.getResultSet();
            int columns = rs.getMetaData().getColumnCount();
            // exec, get and eval read the first row alone
            while ((index > 4 || last == rows) && rs.next()) {
               Object row = nil.nil;
               // Consing from the last column back yields the row in column order with no
               // reversal.
               for (int i = columns; i > 0; i--) {
                  Object value = rs.getObject(i);
                  row = foreign.MAKE_PAIR(value == null ? foreign.BFALSE
                        : value instanceof String ? foreign.jstring_to_bstring((String) value) : value, row);
               }
               // What is stored is the procedure's result when there is one, so map gives the
               // transformed rows.
               last = (pair) (last.cdr = foreign.MAKE_PAIR(proc == null ? row : proc.apply(row), nil.nil));
            }
         }
      } catch (SQLException e) {
         throw foreign.fail("sqltiny", e.getMessage(), sql);
      }
      if (index > 4) {
         return index == 5 ? rows.cdr : unspecified.unspecified;
      }
      if (last == rows) {
         return foreign.BFALSE;
      }
      // exec unwraps the first value of its one row, while get and eval give the row or proc's
      // result: with two rows in t, SELECT count(*) gives 2 from exec and (2) from get.
      return index == 2 ? ((pair) last.car).car : last.car;
   }

   // Runs every statement of a script and gives the number of rows changed
   static Object run(database db, Object sql) {
      try (Statement st = db.connection.createStatement()) {
         return st.executeUpdate(text(sql));
      } catch (SQLException e) {
         throw foreign.fail("sqltiny", e.getMessage(), sql);
      }
   }

   // Writes the statements that build the table again, each on a line ending in ;
   static void dumpTable(database db, Object table, PrintStream port) {
      String name = quote(text(table), '"');
      Object rows = query(5, db, null, "SELECT * FROM " + name);
      port.println(text(query(2, db, null, "SELECT sql FROM sqlite_master WHERE name = ?", text(table))) + ";");
      for (; rows instanceof pair; rows = ((pair) rows).cdr) {
         StringBuilder values = new StringBuilder();
         for (Object row = ((pair) rows).car; row instanceof pair; row = ((pair) row).cdr) {
            // Values are joined with commas, so the row (1 it's 2.5) becomes 1, 'it''s', 2.5.
            values.append(values.length() == 0 ? "" : ", ").append(literal(((pair) row).car));
         }
         port.println("INSERT INTO " + name + " VALUES (" + values + ");");
      }
   }

   static String literal(Object value) {
      // Text comes back as bytes, so every string value is single-quoted; BFALSE stands for NULL;
      // numbers print as they are.
      return value instanceof byte[] ? quote(text(value), '\'') : value == foreign.BFALSE ? "NULL" : value.toString();
   }

   static String quote(String s, char mark) {
      // With mark ' the text it's becomes 'it''s'.
      return mark + s.replace("" + mark, "" + mark + mark) + mark;
   }

   static String text(Object value) {
      return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
   }

   static Object nth(Object list, int n) {
      // The list needs at least n + 1 elements or a cast fails.
      for (; n > 0; n--) {
         list = ((pair) list).cdr;
      }
      return ((pair) list).car;
   }
}
