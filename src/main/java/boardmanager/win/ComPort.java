/*
 * Finds the serial port name of an attached board for the host operating system, then gives it
 * back as a device name or a path. A constructor sets the OS code, either from the os.name
 * property or from the caller, and runs one lookup that fills portName. On Windows the lookup
 * takes the first line printed by PortSearch.exe, on Linux it takes the tty in dmesg's last pl2303
 * attach line, and on Mac it uses a fixed name. getPort and getPath then prefix that shared name
 * for the OS. If the lookup finds nothing or fails, portName stays "".
 */
package boardmanager.win;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ComPort {
  public static final int WIN = 0;
  public static final int MAC = 1;
  public static final int LINUX = 2;
  private String portName = "";
  private int OSCode;

  public ComPort() {
    String osName = System.getProperty("os.name");
    if (osName.indexOf("Windows") >= 0) {
      OSCode = WIN;
      getWinPort();
    } else if (osName.indexOf("Linux") >= 0) {
      OSCode = LINUX;
      getLinuxPort();
    } else if (osName.indexOf("Mac") >= 0) {
      OSCode = MAC;
      getMacPort();
    }
  }

  public ComPort(int OS_TYPE) {
    OSCode = OS_TYPE;
    switch (OS_TYPE) {
      case WIN:
        getWinPort();
        break;
      case MAC:
        getMacPort();
        break;
      case LINUX:
        getLinuxPort();
        break;
    }
  }

  /**
   * Mac and Linux names get "/dev/" and Windows names come back bare, so portName "ttyUSB0" on
   * Linux gives "/dev/ttyUSB0".
   */
  public String getPort() {
    String pre = "";
    switch (OSCode) {
      case MAC:
      case LINUX:
        pre = "/dev/";
    }

    return pre + portName;
  }

  public String getPath() {
    String pre = "";
    switch (OSCode) {
      case WIN:
        // The Java literal yields the Win32 device prefix \\.\, so a name such as COM3 becomes
        // \\.\COM3.
        pre = "\\\\.\\";
        break;
      case MAC:
      case LINUX:
        pre = "/dev/";
        break;
    }

    return pre + portName;
  }

  private void getWinPort() {
    ProcessBuilder pb = new ProcessBuilder("PortSearch.exe");
    pb.redirectError(ProcessBuilder.Redirect.INHERIT);
    Process p = null;
    try {
      p = pb.start();
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      try {
        // Only the first output line is used. Error text goes to this program's stderr, so it is
        // never taken for a port name.
        String line = br.readLine();
        if (line != null) {
          portName = line;
        }
      } finally {
        br.close();
      }
      p.waitFor();
    } catch (IOException e) {
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void getMacPort() {
    portName = "cu.usbserial";
  }

  private void getLinuxPort() {
    ProcessBuilder pb = new ProcessBuilder("dmesg");
    // Merging stderr into stdout lets the single reader drain all output, so the process cannot
    // block on a full error pipe.
    pb.redirectErrorStream(true);
    Process p = null;
    try {
      p = pb.start();
      portName = findAttachedTty(p.getInputStream());
      p.waitFor();
    } catch (IOException e) {
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  // Returns the tty name from the last pl2303 "attached" line of the kernel log, or "" if none.
  private String findAttachedTty(InputStream is) throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    try {
      // Only the most recent matching line is kept. At end of stream, its first space-separated
      // token that contains "tty" is returned, so "... now attached to ttyUSB0" gives "ttyUSB0".
      for (String line, lastLine = "";;) {
        line = br.readLine();
        if (line == null) {
          String[] token = lastLine.split(" ");
          for (int i = 0; i < token.length; i++) {
            if (token[i].contains("tty")) {
              return token[i];
            }
          }
          return "";
        } else if (line.contains("pl2303") && line.contains("attached") && line.contains("tty")) {
          lastLine = line;
        }
      }
    } finally {
      br.close();
    }
  }
}
