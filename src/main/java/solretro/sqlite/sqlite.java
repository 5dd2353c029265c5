/*
 * Exposes the database calls as procedures, each an instance of this class whose index picks a
 * case in apply. A setup call must run first: it opens the engine's database on the object's path
 * and keeps it in builtin, which every later call except format reads. The work itself goes to
 * sqltiny's query, run and dumpTable, with statement text passed through format and schema calls
 * building SQL around quoted names.
 */
package solretro.sqlite;

import static solretro.sqlite.sqltiny.*;

import solretro.foreign;
import solretro.pair;
import solretro.procedure;
import solretro.unspecified;

import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The library's interface. The fields sqlite and sqltiny hide the class names: sqltiny's members
// come by static import.
public class sqlite extends procedure {
   public static Object BgL_z52sqlitez52 = base.class;
   public static Object sqlite = sqlite_db.class;
   public static Object sqltiny = sqltiny_db.class;
   /**
    * Both setup procedures have index 0, so both just open the engine's database on the object's
    * path.
    */
   public static procedure BgL_z52setupzd2sqlitez12zd2envz40 = new sqlite(0, 1);
   public static procedure BgL_z52setupzd2sqltinyz12zd2envz40 = new sqlite(0, 1);
   public static procedure BgL_sqlitezd2formatzd2envz00 = new sqlite(1, -2);
   public static procedure BgL_sqlitezd2execzd2envz00 = new sqlite(2, -3);
   public static procedure BgL_sqlitezd2getzd2envz00 = new sqlite(3, -3);
   public static procedure BgL_sqlitezd2evalzd2envz00 = new sqlite(4, -4);
   public static procedure BgL_sqlitezd2mapzd2envz00 = new sqlite(5, -4);
   public static procedure BgL_sqlitezd2forzd2eachzd2envzd2 = new sqlite(6, -4);
   public static procedure BgL_sqlitezd2runzd2envz00 = new sqlite(7, -3);
   public static procedure BgL_sqlitezd2closezd2envz00 = new sqlite(8, 1);
   public static procedure BgL_sqlitezd2dumpzd2tablezd2envzd2 = new sqlite(9, 3);
   public static procedure BgL_sqlitezd2dumpzd2envz00 = new sqlite(10, 2);
   public static procedure BgL_sqlitezd2namezd2ofzd2tableszd2envz00 = new sqlite(11, 1);
   public static procedure BgL_sqlitezd2tablezd2namezd2ofzd2columnszd2envzd2 = new sqlite(12, 2);
   public static procedure BgL_sqlitezd2tablezd2informationszd2envzd2 = new sqlite(13, 2);
   public static procedure BgL_sqlitezd2tablezd2numberzd2ofzd2rowszd2envzd2 = new sqlite(14, 2);
   public static procedure BgL_sqlitezd2lastzd2insertzd2rowidzd2envz00 = new sqlite(15, 1);
   public static procedure BgL_sqlitezd2configzd2envz00 = new sqlite(16, 3);

   // %sqlite: builtin is the engine's database, opened on path by the setup
   public abstract static class base {
      public byte[] path;
      public database builtin;
   }

   public static class sqlite_db extends base {
   }

   public static class sqltiny_db extends base {
   }

   sqlite(int index, int arity) {
      this.index = index;
      this.arity = arity;
   }

   public static Object BgL_modulezd2initializa7ationz75(int checksum, byte[] from) {
      return unspecified.unspecified;
   }

   public Object apply(Object args) {
      if (index == 1) {
         return format(args);
      }
      // Every call but format takes the database object first; anything else fails this cast.
      base db = (base) ((pair) args).car;
      Object rest = ((pair) args).cdr;
      if (index == 0) {
         db.builtin = (database) BgL_z42sqltinyzd2openzd2envz42.funcall1(db.path);
         return unspecified.unspecified;
      }
      // Until setup has run, builtin is null, so each case below fails on reaching the connection.
      database e = db.builtin;
      switch (index) {
      // For eval, map and for-each the row procedure follows the database and formatting starts
      // after it; exec and get format the whole rest.
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         // exec to for-each take the engine's index of the same call
         return query(index, e, index > 3 ? (procedure) nth(rest, 0) : null, format(index > 3 ? ((pair) rest).cdr : rest));
      case 7:
         return run(e, format(rest));
      case 8:
         return BgL_z42sqltinyzd2closezd2envz42.funcall1(e);
      case 9:
         dumpTable(e, nth(rest, 0), (PrintStream) nth(rest, 1));
         return unspecified.unspecified;
      case 10:
         for (Object t = tables(e); t instanceof pair; t = ((pair) t).cdr) {
            dumpTable(e, ((pair) t).car, (PrintStream) nth(rest, 0));
         }
         return unspecified.unspecified;
      case 11:
         return tables(e);
      case 12:
         // The table name is bound as a parameter, and first cuts each info row down to its name.
         return query(5, e, first, "SELECT name FROM pragma_table_info(?)", text(((pair) rest).car));
      case 13:
         return query(5, e, null, "PRAGMA table_info(" + name(rest) + ")");
      case 14:
         // Index 2 gives the first value of the first row, so the count comes back as a bare
         // number.
         return query(2, e, null, "SELECT count(*) FROM " + name(rest));
      case 15:
         return query(2, e, null, "SELECT last_insert_rowid()");
      default: {
         String pragma = "PRAGMA " + name(rest);
         query(2, e, null, pragma + " = " + literal(nth(rest, 1)));
         return query(2, e, null, pragma);
      }
      }
   }

   /**
    * Only these three are directives; another tilde pair such as ~b is copied through unchanged.
    */
   static final Pattern directive = Pattern.compile("~[aq~]");

   // (fmt arg ...): ~a is the next argument as displayed, ~q the same with each ' doubled, ~~ is ~
   static byte[] format(Object args) {
      // args moves on to each argument as it is used
      Matcher m = directive.matcher(text(((pair) args).car));
      StringBuilder out = new StringBuilder();
      while (m.find()) {
         // ~~ uses no argument; each ~a or ~q needs one more argument or the walk runs off the
         // list, and extra arguments are ignored.
         args = m.group().equals("~~") ? args : ((pair) args).cdr;
         String arg = m.group().equals("~~") ? "~" : text(((pair) args).car);
         // quoteReplacement keeps $ and backslash literal; "'~q' ~a" with it's and 5 gives 'it''s'
         // 5.
         m.appendReplacement(out, Matcher.quoteReplacement(m.group().equals("~q") ? arg.replace("'", "''") : arg));
      }
      return foreign.jstring_to_bstring(m.appendTail(out).toString());
   }

   // The first argument as an SQL identifier
   static String name(Object args) {
      return quote(text(((pair) args).car), '"');
   }

   static Object tables(database db) {
      return query(5, db, first, "SELECT name FROM sqlite_master WHERE type = ?", "table");
   }
}
