// Stand-in for the board, an ATmega168 with a serial bootloader on a USB adapter at /dev/ttyUSB0.
// It answers the STK500v1 commands that avrdude's arduino programmer sends and keeps the flash that
// is written, so that avrdude's read-back verifies. Run as `java stubs/Board.java`: socat makes the
// port, and this answers on socat's stdin and stdout until it is stopped.
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Board {
  public static void main(String[] args) throws Exception {
    Process socat = new ProcessBuilder("socat", "PTY,link=/dev/ttyUSB0,rawer,echo=0", "STDIO")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
    DataInputStream in = new DataInputStream(socat.getInputStream());
    OutputStream out = socat.getOutputStream();
    byte[] flash = new byte[16384];
    Arrays.fill(flash, (byte) 0xff);
    int address = 0; // in bytes
    for (int command; (command = in.read()) >= 0;) {
      byte[] reply = {};
      switch (command) {
        case 0x30: // get sync
        case 0x50: // enter programming mode
        case 0x51: // leave programming mode
          break;
        case 0x41: // get parameter: none is set on this board
          in.readUnsignedByte();
          reply = new byte[] {0};
          break;
        case 0x42: // set device
          in.skipNBytes(20);
          break;
        case 0x45: // set device, extended: a count, then the count less one parameters
          in.skipNBytes(in.readUnsignedByte() - 1);
          break;
        case 0x55: // load address, a little-endian word address
          address = 2 * (in.readUnsignedByte() | in.readUnsignedByte() << 8);
          break;
        case 0x56: // universal
          in.skipNBytes(4);
          reply = new byte[] {0};
          break;
        case 0x64: // program page: a big-endian length, the memory type, the bytes
          int length = in.readUnsignedShort();
          in.readUnsignedByte();
          in.readFully(flash, address, length);
          break;
        case 0x74: // read page
          reply = Arrays.copyOfRange(flash, address, address + in.readUnsignedShort());
          in.readUnsignedByte();
          break;
        case 0x75: // read signature
          reply = new byte[] {0x1e, (byte) 0x94, 0x06};
          break;
        default: // not a command: skipped
          continue;
      }
      in.readUnsignedByte(); // the end of the command, 0x20
      out.write(0x14);
      out.write(reply);
      out.write(0x10);
      out.flush();
    }
  }
}
