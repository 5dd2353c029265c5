// Stand-in for the runtime's input port: buf read from pos to end.
package solretro;

public class input_port {
   public byte[] buf;
   public int pos, end;
}
