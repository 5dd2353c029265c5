/*
 * Builds the interpreter bindings for a database library. On first initialization it starts the
 * runtime modules it uses, reads a fixed string of symbols into the constants table and
 * initializes the sqlite and sqltiny modules. It then binds each symbol in the interpreter
 * environment. Most symbols are bound to procedure objects taken from those two classes; six are
 * bound as references through make_lib instances whose index selects which static field funcall0
 * reads and funcall1 writes. Index 0 is a two-argument procedure that copies a list in front of a
 * tail.
 */
package solretro.sqlite;

import solretro.bbool;
import solretro.foreign;
import solretro.input_port;
import solretro.nil;
import solretro.pair;
import solretro.procedure;
import solretro.runtime.Eval.evenv;
import solretro.runtime.Eval.evobject;
import solretro.runtime.Ieee.pairlist;
import solretro.runtime.Ieee.port;
import solretro.runtime.Ieee.string;
import solretro.runtime.Llib.error;
import solretro.runtime.Read.reader;
import solretro.symbol;
import solretro.unspecified;

import java.io.Serializable;

public class make_lib extends procedure implements Serializable {
   public static String __the_module_name__ = "__sqlite_makelib";
   /**
    * Holds the 34 symbols parsed from constantSymbols; the constant step fills it and the binding
    * step reads it.
    */
   private static Object[] constants = new Object[34];
   /**
    * Starts as null, so the first initialization call runs; it is then set to bbool.faux to mark
    * initialization as done.
    */
   private static Object requireInitialization;
   private static procedure appendProcedure;
   private static byte[] appendProcedureName;
   private static byte[] pairNilTypeName;
   private static byte[] moduleName;
   // Symbols read back in reverse order into constants[33..0]
   private static byte[] constantSymbols = foreign.jstring_to_bstring("sqlite-dump sqlite-exec sqlite-table-number-of-rows $sqltiny-for-each $sqltiny-dump-table sqlite-close sqlite-table-name-of-columns %setup-sqltiny! sqlite $sqltiny-eval sqlite-get append-21010 %sqlite $sqltiny-column sqlite-table-informations sqlite-run $sqltiny-exec sqlite-map $sqltiny-get sqlite-dump-table %setup-sqlite! $sqltiny-version sqlite-name-of-tables sqlite-config sqltiny sqlite-format sqlite-last-insert-rowid $sqltiny sqlite-eval $sqltiny-map $sqltiny-close $sqltiny-table sqlite-for-each $sqltiny-open ");

   static {
      moduleName = foreign.jstring_to_bstring("__sqlite_makelib");
      pairNilTypeName = foreign.jstring_to_bstring("pair-nil");
      appendProcedureName = foreign.jstring_to_bstring("&append-21010");
      // The shared instance bound to the append symbol; index 0 routes funcall2 and apply to the
      // list append below, and arity 2 records its argument count.
      appendProcedure = new make_lib();
      appendProcedure.index = 0;
      appendProcedure.arity = 2;
   }

   // Getters for the class/global references registered as primop refs
   public Object funcall0() {
      // Indexes 1 to 6 are the ones given to the six reference objects in the binding step; any
      // other index, including 0, falls through to the inherited behavior.
      switch (index) {
      case 1:
         return sqltiny.BgL_z42sqltinyzd2tablez90;
      case 2:
         return sqltiny.BgL_z42sqltinyz42;
      case 3:
         return sqlite.sqltiny;
      case 4:
         return sqltiny.BgL_z42sqltinyzd2columnz90;
      case 5:
         return sqlite.BgL_z52sqlitez52;
      case 6:
         return sqlite.sqlite;
      default:
         return super.funcall0();
      }
   }

   // Setters for the class/global references registered as primop refs
   public Object funcall1(Object value) {
      // Each case stores the new value into the same static field that its funcall0 case reads,
      // then returns this instance.
      switch (index) {
      case 1:
         sqltiny.BgL_z42sqltinyzd2tablez90 = value;
         return this;
      case 2:
         sqltiny.BgL_z42sqltinyz42 = value;
         return this;
      case 3:
         sqlite.sqltiny = value;
         return this;
      case 4:
         sqltiny.BgL_z42sqltinyzd2columnz90 = value;
         return this;
      case 5:
         sqlite.BgL_z52sqlitez52 = value;
         return this;
      case 6:
         sqlite.sqlite = value;
         return this;
      default:
         return super.funcall1(value);
      }
   }

   public Object funcall2(Object list, Object tail) {
      switch (index) {
      // Only the append instance, index 0, is handled here with two arguments.
      case 0:
         return BgL_z62appendzd221010zb0(this, list, tail);
      default:
         return super.funcall2(list, tail);
      }
   }

   public Object apply(Object args) {
      switch (index) {
      case 0: {
         // args is the interpreter's argument list; its first two elements become list and tail,
         // so a call with (x y) appends x onto y.
         pair argList = (pair) args;
         return BgL_z62appendzd221010zb0(this, argList.car, ((pair) argList.cdr).car);
      }
      default:
         return super.apply(args);
      }
   }

   public static void solretro_dlopen_init() {
      // The initializer does not read its checksum or caller name, so zero and null are passed.
      BgL_modulezd2initializa7ationz75(0, null);
   }

   public static Object BgL_modulezd2initializa7ationz75(int checksum, byte[] from) {
      // Returns at once on every call after the first; because the flag is set before the steps
      // below, a call that re-enters during them also returns early.
      if (requireInitialization == bbool.faux) {
         return unspecified.unspecified;
      }
      requireInitialization = bbool.faux;
      // The order matters: the constants must exist before the binding step casts them to symbols,
      // and the sqlite and sqltiny modules must be initialized before their fields are read for
      // the bindings.
      BgL_libraryzd2moduleszd2initz00();
      BgL_cnstzd2initzd2();
      BgL_importedzd2moduleszd2initz00();
      BgL_objectzd2initzd2();
      BgL_genericzd2initzd2();
      BgL_methodzd2initzd2();
      BgL_evalzd2initzd2();
      return BgL_toplevelzd2initzd2();
   }

   private static Object BgL_libraryzd2moduleszd2initz00() {
      // Each runtime module is given this module's name as the caller.
      error.BgL_modulezd2initializa7ationz75(0, foreign.jstring_to_bstring("__sqlite_makelib"));
      evobject.BgL_modulezd2initializa7ationz75(0, foreign.jstring_to_bstring("__sqlite_makelib"));
      reader.BgL_modulezd2initializa7ationz75(0, foreign.jstring_to_bstring("__sqlite_makelib"));
      port.BgL_modulezd2initializa7ationz75(0, foreign.jstring_to_bstring("__sqlite_makelib"));
      evenv.BgL_modulezd2initializa7ationz75(0, foreign.jstring_to_bstring("__sqlite_makelib"));
      string.BgL_modulezd2initializa7ationz75(0, foreign.jstring_to_bstring("__sqlite_makelib"));
      pairlist.BgL_modulezd2initializa7ationz75(0, foreign.jstring_to_bstring("__sqlite_makelib"));
      return unspecified.unspecified;
   }

   private static Object BgL_cnstzd2initzd2() {
      // Opens a string input port over the whole symbol buffer, from offset 0 to its full length.
      input_port in = port.BgL_openzd2inputzd2stringz12z12(constantSymbols, foreign.BINT(0),
            foreign.BINT(constantSymbols.length));
      // The loop runs 34 times, with i going from 33 down to 0, so the k-th symbol read lands in
      // constants[34 - k]; for example append-21010, the twelfth word, goes to constants[22],
      // which the binding step gives to appendProcedure.
      int i = 33;
      do {
         constants[i] = reader.read(in, bbool.faux);
      } while (--i != -1);
      return unspecified.unspecified;
   }

   private static Object BgL_toplevelzd2initzd2() {
      return unspecified.unspecified;
   }

   private static Object BgL_objectzd2initzd2() {
      return unspecified.unspecified;
   }

   private static Object BgL_genericzd2initzd2() {
      return unspecified.unspecified;
   }

   private static Object BgL_methodzd2initzd2() {
      return unspecified.unspecified;
   }

   private static Object BgL_importedzd2moduleszd2initz00() {
      // Passes fixed numbers and moduleName to each imported module's initializer; only the
      // sqltiny result is returned.
      sqlite.BgL_modulezd2initializa7ationz75(39109585, moduleName);
      return sqltiny.BgL_modulezd2initializa7ationz75(71169298, moduleName);
   }

   // Registers the library's bindings with the interpreter
   private static Object BgL_evalzd2initzd2() {
      // Runs all three expansion registrations for sqlite.sqltiny and sqlite.sqlite, and only the
      // with-access one for sqlite.BgL_z52sqlitez52.
      evobject.BgL_evalzd2expandzd2instantiatez00(sqlite.sqltiny);
      evobject.BgL_evalzd2expandzd2duplicatez00(sqlite.sqltiny);
      evobject.BgL_evalzd2expandzd2withzd2accesszd2(sqlite.sqltiny);
      evobject.BgL_evalzd2expandzd2instantiatez00(sqlite.sqlite);
      evobject.BgL_evalzd2expandzd2duplicatez00(sqlite.sqlite);
      evobject.BgL_evalzd2expandzd2withzd2accesszd2(sqlite.sqlite);
      evobject.BgL_evalzd2expandzd2withzd2accesszd2(sqlite.BgL_z52sqlitez52);
      // constants[0] holds $sqltiny-open, the last word in the symbol string.
      evenv.BgL_definezd2primopz12zc0((symbol) constants[0], sqltiny.BgL_z42sqltinyzd2openzd2envz42);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[1], sqlite.BgL_sqlitezd2forzd2eachzd2envzd2);
      // Binds constants[2], the $sqltiny-table symbol, as a reference rather than a value: reading
      // it calls funcall0 with index 1 and assigning it calls funcall1, and both act on
      // sqltiny.BgL_z42sqltinyzd2tablez90.
      procedure tableRef = new make_lib();
      tableRef.index = 1;
      evenv.BgL_definezd2primopzd2refz12z12((symbol) constants[2], tableRef);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[3], sqltiny.BgL_z42sqltinyzd2closezd2envz42);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[4], sqltiny.BgL_z42sqltinyzd2mapzd2envz42);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[5], sqlite.BgL_sqlitezd2evalzd2envz00);
      // Same pattern as above with index 2, bound to the sqltiny symbol read into constants[6].
      procedure sqltinyClassRef = new make_lib();
      sqltinyClassRef.index = 2;
      evenv.BgL_definezd2primopzd2refz12z12((symbol) constants[6], sqltinyClassRef);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[7], sqlite.BgL_sqlitezd2lastzd2insertzd2rowidzd2envz00);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[8], sqlite.BgL_sqlitezd2formatzd2envz00);
      procedure sqltinyRef = new make_lib();
      sqltinyRef.index = 3;
      evenv.BgL_definezd2primopzd2refz12z12((symbol) constants[9], sqltinyRef);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[10], sqlite.BgL_sqlitezd2configzd2envz00);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[11], sqlite.BgL_sqlitezd2namezd2ofzd2tableszd2envz00);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[12], sqltiny.BgL_z42sqltinyzd2versionzd2envz42);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[13], sqlite.BgL_z52setupzd2sqlitez12zd2envz40);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[14], sqlite.BgL_sqlitezd2dumpzd2tablezd2envzd2);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[15], sqltiny.BgL_z42sqltinyzd2getzd2envz42);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[16], sqlite.BgL_sqlitezd2mapzd2envz00);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[17], sqltiny.BgL_z42sqltinyzd2execzd2envz42);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[18], sqlite.BgL_sqlitezd2runzd2envz00);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[19], sqlite.BgL_sqlitezd2tablezd2informationszd2envzd2);
      // Index 4 ties constants[20] to sqltiny.BgL_z42sqltinyzd2columnz90, and index 5 below ties
      // constants[21] to sqlite.BgL_z52sqlitez52.
      procedure columnRef = new make_lib();
      columnRef.index = 4;
      evenv.BgL_definezd2primopzd2refz12z12((symbol) constants[20], columnRef);
      procedure sqliteClassRef = new make_lib();
      sqliteClassRef.index = 5;
      evenv.BgL_definezd2primopzd2refz12z12((symbol) constants[21], sqliteClassRef);
      // constants[22] is append-21010, so interpreter calls to it reach appendProcedure and
      // dispatch on index 0.
      evenv.BgL_definezd2primopz12zc0((symbol) constants[22], appendProcedure);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[23], sqlite.BgL_sqlitezd2getzd2envz00);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[24], sqltiny.BgL_z42sqltinyzd2evalzd2envz42);
      // Index 6 makes constants[25] read and write sqlite.sqlite through funcall0 and funcall1.
      procedure sqliteRef = new make_lib();
      sqliteRef.index = 6;
      evenv.BgL_definezd2primopzd2refz12z12((symbol) constants[25], sqliteRef);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[26], sqlite.BgL_z52setupzd2sqltinyz12zd2envz40);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[27], sqlite.BgL_sqlitezd2tablezd2namezd2ofzd2columnszd2envzd2);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[28], sqlite.BgL_sqlitezd2closezd2envz00);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[29], sqltiny.BgL_z42sqltinyzd2dumpzd2tablezd2envz90);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[30], sqltiny.BgL_z42sqltinyzd2forzd2eachzd2envz90);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[31], sqlite.BgL_sqlitezd2tablezd2numberzd2ofzd2rowszd2envzd2);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[32], sqlite.BgL_sqlitezd2execzd2envz00);
      evenv.BgL_definezd2primopz12zc0((symbol) constants[33], sqlite.BgL_sqlitezd2dumpzd2envz00);
      return unspecified.unspecified;
   }

   // Copies list and appends tail to it; list must be a pair or nil
   private static Object BgL_z62appendzd221010zb0(procedure self, Object list, Object tail) {
      // Only nil or a pair is accepted; anything else raises a type error that names this
      // procedure and the expected pair-nil type.
      if (!(list instanceof pair) && list != nil.nil) {
         throw foreign.fail(error.BgL_typezd2errorzd2(foreign.BFALSE, foreign.BFALSE, appendProcedureName, pairNilTypeName, list),
               foreign.BFALSE, foreign.BFALSE);
      }
      if (list != nil.nil) {
         // head is a temporary first cell, so the loop can link every copied cell through last.cdr
         // in the same way; head itself is not part of the result.
         pair head = foreign.MAKE_PAIR(nil.nil, tail);
         Object cursor = list;
         pair last = head;
         if (!(cursor instanceof pair)) {
            return head.cdr;
         }
         do {
            // Each new cell starts with tail as its cdr, so the most recent cell already ends in
            // tail and no final link is needed; a non-pair value after the last pair is not
            // copied.
            pair cell = foreign.MAKE_PAIR(((pair) cursor).car, tail);
            last.cdr = cell;
            cursor = ((pair) cursor).cdr;
            last = cell;
         } while (cursor instanceof pair);
         // Worked example: for list (a b) and tail (c), cell (a . (c)) is linked after head, then
         // (b . (c)) replaces its cdr, giving (a b c); the input list's cells are not modified.
         return head.cdr;
      }
      // An empty list returns tail itself, not a copy.
      return tail;
   }
}
