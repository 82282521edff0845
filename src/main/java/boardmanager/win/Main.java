package boardmanager.win;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Main {

	/**
	 * Read once at class load; every ".exe" suffix decision below checks whether this contains
	 * "Windows".
	 */
	private static final String	osName	= System.getProperty("os.name");
	private static final String TestModeFile = "ar.cpp.hex";
	private static final String SVCalibrationFile = "calibration.cpp.hex";
	/**
	 * TestModePath and UserCodePath are relative to the working directory, while every tool,
	 * header and build path below is prefixed with ArduinoSystemPath at the point of use.
	 */
	private static final String TestModePath = "." + File.separator + "etc" + File.separator;
	private static final String ArduinoSystemPath = ".." + File.separator + "common" + File.separator + "tools"
			+ File.separator;
	private static String UserCodePath = "." + File.separator + "user" + File.separator;
	private static String SourceFile = "artecRobot.cpp";
	private static String DependencyFile = "build" + File.separator + SourceFile + ".d";
	private static final String Compiler = "hardware" + File.separator + "tools" + File.separator + "avr"
			+ File.separator + "bin" + File.separator + "avr-g++";

	/**
	 * Split on single spaces into separate arguments, like every option string here, so no option
	 * or path may contain a space. The flags target an atmega168 at 8 MHz, and -MMD writes the .d
	 * file beside the object, which is the path DependencyFile names.
	 */
	private static final String CompilerOption = "-c -g -Os -Wall"
			+ " -fno-exceptions -ffunction-sections -fdata-sections" + " -mmcu=atmega168 -DF_CPU=8000000L -MMD"
			+ " -DUSB_VID=null -DUSB_PID=null" + " -DARDUINO=101";

	/**
	 * Each entry becomes one -I flag, with ArduinoSystemPath in front of it.
	 */
	static final String[] IncludeFiles = {
			"hardware" + File.separator + "arduino" + File.separator + "cores" + File.separator + "arduino",

			"hardware" + File.separator + "arduino" + File.separator + "variants" + File.separator + "standard",

			"libraries" + File.separator + "Servo",

			"libraries" + File.separator + "Procontracer",

			"libraries" + File.separator + "Wire",

			"libraries" + File.separator + "Wire" + File.separator + "utility",
			
			"libraries" + File.separator + "MMA8653",

			"libraries" + File.separator + "Studuino" };

	private static final String ObjectFile = "build" + File.separator + SourceFile + ".o";

	/**
	 * Each object is added to ArchiverFile in its own archiver run, in this order, before the link
	 * step.
	 */
	private static final String[] SystemObjectFiles = { "build" + File.separator + "Servo" + File.separator + "Servo.cpp.o",
			"build" + File.separator + "EEPROM" + File.separator + "EEPROM.cpp.o",
		    "build" + File.separator + "MMA8653" + File.separator + "MMA8653.cpp.o",
			"build" + File.separator + "Wire" + File.separator + "Wire.cpp.o",
			"build" + File.separator + "Wire" + File.separator + "utility" + File.separator + "twi.c.o",
			"build" + File.separator + "Studuino" + File.separator + "Studuino.cpp.o",
			"build" + File.separator + "WInterrupts.c.o", "build" + File.separator + "wiring.c.o",
			"build" + File.separator + "wiring_analog.c.o", "build" + File.separator + "wiring_digital.c.o",
			"build" + File.separator + "wiring_pulse.c.o", "build" + File.separator + "wiring_shift.c.o",
			"build" + File.separator + "CDC.cpp.o", "build" + File.separator + "HardwareSerial.cpp.o",
			"build" + File.separator + "HID.cpp.o", "build" + File.separator + "IPAddress.cpp.o",
			"build" + File.separator + "main.cpp.o", "build" + File.separator + "new.cpp.o",
			"build" + File.separator + "Print.cpp.o", "build" + File.separator + "Stream.cpp.o",
			"build" + File.separator + "Tone.cpp.o", "build" + File.separator + "USBCore.cpp.o",
			"build" + File.separator + "WMath.cpp.o", "build" + File.separator + "WString.cpp.o"

	};

	private static final String Archiver = "hardware" + File.separator + "tools" + File.separator + "avr"
			+ File.separator + "bin" + File.separator + "avr-ar";

	private static final String ArchiverOption = "rcs";

	private static final String ArchiverFile = "build" + File.separator + "core.a";

	private static final String Linker = "hardware" + File.separator + "tools" + File.separator + "avr" + File.separator
			+ "bin" + File.separator + "avr-gcc";

	private static final String LinkerOption = "-Os -Wl,--gc-sections" + " -mmcu=atmega168";

	/**
	 * Passed to the linker directly, in addition to being archived into core.a.
	 */
	private static final String LinkFile = "build" + File.separator + "Servo" + File.separator + "Servo.cpp.o";

	private static final String ElfFile = "build" + File.separator + SourceFile + ".elf";

	/**
	 * After "-L" and ArduinoSystemPath are put in front, splitting on the space yields two
	 * arguments: "-L../common/tools/build" and "-lm".
	 */
	private static final String LinkDirectory = "build -lm";

	private static final String Objcopy = "hardware" + File.separator + "tools" + File.separator + "avr" + File.separator
			+ "bin" + File.separator + "avr-objcopy";

	private static final String EepObjcopyOption = "-O ihex -j .eeprom" + " --set-section-flags=.eeprom=alloc,load" +
			" --no-change-warnings" +
			" --change-section-lma .eeprom=0";

	private static final String EepFile = "build" + File.separator + SourceFile + ".eep";

	private static final String HexObjcopyOption = "-O ihex -R .eeprom";

	private static final String HexFile = "build" + File.separator + SourceFile + ".hex";

	private static final String Transfer = "hardware" + File.separator + "tools" + File.separator + "avr"
			+ File.separator + "bin" + File.separator + "avrdude";

	private static final String ConfFile = "hardware" + File.separator + "tools" + File.separator + "avr"
			+ File.separator + "etc" + File.separator + "avrdude.conf";

	private static final String TransferOption = "-v -v -v -v" + " -patmega168 -carduino -b115200 -D";
	private static final String ObjDump = "hardware" + File.separator + "tools" + File.separator + "avr"
			+ File.separator + "bin" + File.separator + "avr-objdump";
	private static final String ObjDumpOption = "-h";

	/**
	 * Upper limit, in bytes, for the .text size plus the .bss size read from the objdump header
	 * listing.
	 */
	private static final int MAXPROGRAMSIZE = 14872;
	/**
	 * Return codes of buildUserProgram. makeAndTransferProgram uploads only on BuildSuccess, so
	 * BuildFlashOverflow gets the same error reply as BuildError.
	 */
	private static final int BuildError = 0;
	private static final int BuildSuccess = 1;
	private static final int BuildFlashOverflow = 2;

	private final int ENGLISH = 0;
	private final int JAPANESE = 1;
	private final int CHINESE = 2;

	static String portNumber = "portNumber.info";
	/**
	 * Code of the most recent failure. It is set just before a failing return in the build and
	 * upload methods and read only by the reply writers, so it must be read right after the
	 * failing call.
	 */
	static int ErrorNumber;

	public static void main(String[] args) throws IOException {

		System.out.println(osName);
		
		// Binding to the loopback address keeps the server reachable only from this machine.
		String host = "127.0.0.1";
		ServerSocket servSock = null;
		
		InetAddress localAddr = InetAddress.getByName(host);

		// Ports are tried upward from 49212, and a bind failure moves on to the next one.
		int port = 49212;
		while (port < 65535) {
			try {
				servSock = new ServerSocket(port, 0, localAddr);
			} catch (IOException e) {
				++port;
				continue;
			}
			break;
		}
		System.out.println(port);

		// writeInt stores the port as four big-endian bytes and replaces any earlier file; for
		// example, 49212 is written as 00 00 C0 3C.
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(portNumber)));
		dos.writeInt(port);
		dos.close();

		int recvMsgSize;
		byte[] bytes = new byte[256];
		String data = null;
		boolean clientFinish = false;

		for (;;) { // Accept and service connections until a client sends FINISH

			System.out.println("Waiting for a connection... ");
			// accept blocks, and no other client is served until this one disconnects or ends its
			// session.
			Socket clntSock = servSock.accept();
			SocketAddress clientAddress = clntSock.getRemoteSocketAddress();

			System.out.println("Connected!：" + clientAddress);

			data = null;
			InputStream in = clntSock.getInputStream();
			OutputStream out = clntSock.getOutputStream();

			try {
				// Each read of up to 256 bytes is handled as one whole command. A return of -1 at
				// end of stream ends the loop.
				while ((recvMsgSize = in.read(bytes, 0, bytes.length)) > 0) {
					data = new String(bytes, 0, recvMsgSize, "ASCII");
					System.out.println("Received: " + data);

					// "RUN\r\n" becomes "RUN". Text that matches no command is ignored and gets no
					// reply.
					data = data.replace("\r", "").replace("\n", "");

					if (data.equals("CALIB")) {
						transferBoardSide(out, TestModePath + SVCalibrationFile);
					}

					if (data.equals("RUN")) {
						makeAndTransferProgram(out);
					}

					if (data.equals("RESET")) {
						getPortNumber(out);
					}

					if (data.equals("TEST")) {
						transferBoardSide(out, TestModePath + TestModeFile);
					}

					// BREAK closes only this connection; the outer loop then waits for the next
					// client.
					if (data.equals("BREAK")) {
						break;
					}

					// FINISH is acknowledged, and the server socket closes once this client socket
					// is closed.
					if (data.equals("FINISH")) {
						String ack = "ACK\r\n";
						byte[] msg = ack.getBytes("ASCII");
						out.write(msg, 0, msg.length);
						System.out.println("Sent: " + ack);
						clientFinish = true;
						break;
					}

				}
			} catch (IOException e) {
			}

			// An IOException while serving ends the connection without a reply; the socket is
			// closed in both cases.
			clntSock.close();
			if (clientFinish)
				break;

		}

		servSock.close();

	}

	/**
	 * Builds the user source and, only on BuildSuccess, uploads the hex file. It answers on the
	 * client stream with either the port reply or the error reply.
	 */
	static void makeAndTransferProgram(OutputStream stream) {
		System.out.println(System.getProperty("os.name"));
		System.out.println(File.separator);

		int ret = buildUserProgram();

		if (ret == BuildSuccess) {
			ComPort comPort = new ComPort();

			// The hex file is the one written by the last objcopy step, under ArduinoSystemPath.
			boolean isTransferred = transferUserProgram(ArduinoSystemPath + HexFile, comPort);

			if (isTransferred) {

				try {
					// The second line gives the byte length of the first line, including ";\r\n".
					// For a four-character port text, the first line is 7 bytes and the second
					// reads "7;".
					String data = comPort.getPort() + ";\r\n";
					byte[] msg = data.getBytes("ASCII");
					stream.write(msg, 0, msg.length);
					data = msg.length + ";\r\n";
					msg = data.getBytes("ASCII");
					stream.write(msg, 0, msg.length);
					data = "FINISH\r\n";
					msg = data.getBytes("ASCII");
					stream.write(msg, 0, msg.length);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {

				// Same three-line error reply that sendErrorMessage writes.
				try {
					String data = "ERR;\r\n";
					byte[] msg = data.getBytes("ASCII");					
					stream.write(msg, 0, msg.length);	
					data = ErrorNumber + ";\r\n";
					msg = data.getBytes("ASCII");
					stream.write(msg, 0, msg.length);					
					data = "FINISH\r\n";
					msg = data.getBytes("ASCII");
					stream.write(msg, 0, msg.length);				
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} else {
			sendErrorMessage(stream);
		}

	}

	/**
	 * Writes three ASCII lines. With ErrorNumber 8, the client receives
	 * "ERR;\r\n8;\r\nFINISH\r\n".
	 */
	public static void sendErrorMessage(OutputStream stream) {
		try {
			String data = "ERR;\r\n";
			byte[] msg = data.getBytes("ASCII");					
			stream.write(msg, 0, msg.length);	
			data = ErrorNumber + ";\r\n";
			msg = data.getBytes("ASCII");
			stream.write(msg, 0, msg.length);					
			data = "FINISH\r\n";
			msg = data.getBytes("ASCII");
			stream.write(msg, 0, msg.length);				
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Runs compile, archive, link, size check, then the .eep and .hex copies as child processes,
	 * in that order. Each step uses the outputs of the steps before it, and the first failure
	 * returns at once with ErrorNumber set.
	 */
	public static int buildUserProgram() {

		try {

			String arg = null;
			String exe = null;

			// Compile start.
			exe = ArduinoSystemPath + Compiler;

			// Tool paths get ".exe" only when the OS name contains "Windows"; the same test
			// repeats for each tool.
			if (osName.indexOf("Windows") >= 0) {
				exe += ".exe"; //$NON-NLS-1$
			}

			System.out.println("exe: " + exe);

			// Gives the compiler options, one -I per include folder, the source under ./user, then
			// "-o" and the object path.
			arg = CompilerOption + " ";
			
			//参照ヘッダーファイルの設定
			for (int i = 0; i < IncludeFiles.length; i++) {
				arg += "-I" + ArduinoSystemPath + IncludeFiles[i] + " ";
			}

			// ソースファイルの設定
			arg += UserCodePath + SourceFile + " ";

			// 生成ファイル設定
			arg += "-o " + ArduinoSystemPath + ObjectFile;

            List<String> commands = new ArrayList<String>();
			commands.add(exe);
			
			// Splitting the joined string gives one process argument per token.
			String[] args = arg.split(" ");
			
			for (int i = 0; i < args.length; i++) {
				commands.add(args[i]);
				System.out.println("args[" + i + "]: " + args[i]);
			}
			
			ProcessBuilder pb = new ProcessBuilder(commands);
			// A tool that cannot be started throws IOException, which the outer catch maps to
			// ErrorNumber 5.
			Process p = pb.start();

			BufferedReader br;
			String error = "";
			try {
				br = new BufferedReader(new InputStreamReader(p.getErrorStream()));

				String line = null;
				while ((line = br.readLine()) != null) {
					error += line + "\n";
				}
				br.close();
			} catch (IOException e) {			
			}
			// Stderr is read to its end first, so the compiler never blocks on a full pipe. The
			// exit code is only printed; success is judged from stderr alone.
			int ret = p.waitFor();
			
			// Empty stderr skips the checks below entirely.
			if(!error.isEmpty()) {
				// Doubled carriage returns are turned into plain newlines so the split below
				// yields one entry per message line.
				error = error.replace("\r\r\n", "\n");
				writeCompileLog("CompileError", error);
				String[] errLogs = error.split("\n");
				
				int errorFlag = 0;
				ErrorNumber = 16;
				
				// Stderr lines are checked in turn and the first error line decides: 17 for an
				// undeclared name, 18 for any other "error:". Output with only warnings lets the
				// build go on.
				for(String line : errLogs){
					if(line.contains("was not declared in this scope")){
						if((errorFlag & 1) == 0){
							errorFlag |= 1;
							++ErrorNumber;
						}
					}else if(line.contains("error:")){
						if((errorFlag & 2) == 0){
							errorFlag |= 2;
							ErrorNumber += 2;
						}
					}else if(line.contains("warning:")){
				
					}
					
					if (errorFlag != 0) {
						System.out.println(BuildError);
						return BuildError;
					}
				}
				
			}

			// ret here is the compiler exit code, printed only.
			System.out.println("compiler: " + ret); //$NON-NLS-1$

			//Archive
				exe = ArduinoSystemPath + Archiver;

				if (osName.indexOf("Windows") >= 0) {
					exe += ".exe"; //$NON-NLS-1$
				}

				// Runs "rcs" once per system object, adding it to core.a.
				for (int i = 0; i < SystemObjectFiles.length; i++) {

					commands.clear();
					commands.add(exe);
					commands.add(ArchiverOption);
					commands.add(ArduinoSystemPath + ArchiverFile);
					commands.add(ArduinoSystemPath + SystemObjectFiles[i]);
					pb.command(commands);
					p = pb.start();

					ret = p.waitFor();
					
					try {
						br = new BufferedReader(new InputStreamReader(p.getErrorStream()));

						// Any stderr output from the archiver counts as failure, with code 9.
						if (br.readLine() != null) {
							ErrorNumber = 9;
							return BuildError;
						}
						br.close();
					} catch (IOException e) {			
					}

					System.out.println("archiver: " + ret); //$NON-NLS-1$
				}

			//Linker
				exe = ArduinoSystemPath + Linker;
				// The link arguments are the options, -o with the .elf path, the user object,
				// LinkFile, core.a, then the library folder and -lm.
				arg = LinkerOption + " ";

				arg +="-o " + ArduinoSystemPath + ElfFile + " ";

				arg += ArduinoSystemPath + ObjectFile + " ";
				
				
				arg += ArduinoSystemPath + LinkFile + " ";
				
				
				arg += ArduinoSystemPath + ArchiverFile + " ";
				
				arg +=  "-L" + ArduinoSystemPath + LinkDirectory;

				if (osName.indexOf("Windows") >= 0) {
					exe += ".exe"; //$NON-NLS-1$
				}
				commands.clear();
				commands.add(exe);
				args = arg.split(" ");
				
				for (int i = 0; i < args.length; i++) {
					commands.add(args[i]);
				}

				pb.command(commands);
				p = pb.start();

				ret = p.waitFor();
				
				try {
					br = new BufferedReader(new InputStreamReader(p.getErrorStream()));

					// Any stderr output from the linker fails the build with code 7.
					if (br.readLine() != null) {
						ErrorNumber = 7;
						return BuildError;
					}
					br.close();
				} catch (IOException e) {			
				}
				
				
				System.out.println("linker: " + ret); //$NON-NLS-1$

			//Objdump
				exe = ArduinoSystemPath + ObjDump;
				
				if (osName.indexOf("Windows") >= 0) {
					exe += ".exe"; //$NON-NLS-1$
				}
				
				// "-h" prints the section header table of the .elf on stdout, which is parsed
				// below.
				arg = ObjDumpOption + " " + ArduinoSystemPath + ElfFile;
				
				commands.clear();
				commands.add(exe);
				args = arg.split(" ");
				
				for (int i = 0; i < args.length; i++) {
					commands.add(args[i]);
				}
				
				pb.command(commands);
				p = pb.start();

				ret = p.waitFor();
				
				try {
					br = new BufferedReader(new InputStreamReader(p.getInputStream()));

					String line, textSize, bssSize;
					textSize = "";
					bssSize = "";
					
					System.out.println("objcump");
					
					// Read the section sizes of .text and .bss from the objdump header listing
					while ((line = br.readLine()) != null) {
						// Columns are padded with runs of spaces, so splitting on one space leaves
						// empty tokens; the loops skip them to reach the size column next to the
						// section name.
						String[] tokens = line.split(" ");
						
						for(int i = 0; i < tokens.length; ++i) {
							if(tokens[i].equals(".text")) {
								int j = i + 1;
								while(tokens[j].equals("")) { ++j;}
								textSize = tokens[j];
								// Moving i to the size token continues the scan after it on the
								// same line.
								i = j;
							}else if(tokens[i].equals(".bss")) {
								int j = i + 1;
								while(tokens[j].equals("")) { ++j;}
								bssSize = tokens[j];
								// Once .bss is found, the rest of that line is skipped.
								break;
							}
						}
						
					}
					
					// Sizes are hex. For example, .text "00001a2c" is 6700 and .bss "0000012c" is
					// 300, giving 7000, which is within the 14872 limit.
					int ts = Integer.parseInt(textSize, 16);
					int bs = Integer.parseInt(bssSize, 16);
					int programSize = ts + bs;
					
					System.out.println("program size: " + programSize);
					
					// Overflow is logged and returns BuildFlashOverflow with code 8, and the copy
					// steps are not run.
					if(programSize > MAXPROGRAMSIZE){
						writeCompileLog("Program size overflow.", String.valueOf(programSize));
						ErrorNumber = 8;
						return BuildFlashOverflow;
					}
					
					br.close();
				} catch (IOException e) {			
				}

				System.out.println("objdump: "+ ret); //$NON-NLS-1$

				//Objcopy
					exe = ArduinoSystemPath + Objcopy;
					// The first copy takes only the .eeprom section into the .eep file as Intel
					// hex.
					arg = EepObjcopyOption + " ";

					arg += ArduinoSystemPath + ElfFile + " ";

					arg += ArduinoSystemPath + EepFile;

					if (osName.indexOf("Windows") >= 0) {
						exe += ".exe"; //$NON-NLS-1$
					}
					commands.clear();
					commands.add(exe);
					args = arg.split(" ");
					
					for (int i = 0; i < args.length; i++) {
						commands.add(args[i]);
					}
					
					pb.command(commands);
					p = pb.start();

					ret = p.waitFor();
					
					try {
						br = new BufferedReader(new InputStreamReader(p.getErrorStream()));

						if (br.readLine() != null) {
							ErrorNumber = 10;
							return BuildError;
						}
						br.close();
					} catch (IOException e) {			
					}

					System.out.println("objcopy1: "+ ret); //$NON-NLS-1$

				//Objcopy
					exe = ArduinoSystemPath + Objcopy;
					// The second copy takes everything except .eeprom into the .hex file that is
					// uploaded.
					arg = HexObjcopyOption + " ";

					arg += ArduinoSystemPath + ElfFile + " ";

					arg += ArduinoSystemPath + HexFile;

					if (osName.indexOf("Windows") >= 0) {
						exe += ".exe"; //$NON-NLS-1$
					}
					commands.clear();
					commands.add(exe);
					args = arg.split(" ");
					
					for (int i = 0; i < args.length; i++) {
						commands.add(args[i]);
					}
					
					pb.command(commands);
					p = pb.start();

					ret = p.waitFor();
					
					try {
						br = new BufferedReader(new InputStreamReader(p.getErrorStream()));

						if (br.readLine() != null) {
							ErrorNumber = 10;
							return BuildError;
						}
						br.close();
					} catch (IOException e) {			
					}
					
					System.out.println("objcopy2: "+ ret); //$NON-NLS-1$

		} catch (InterruptedException e) {
			// An interrupted wait or a failed process start both report code 5.
			ErrorNumber = 5;
			return BuildError;
		} catch (IOException e) {
			ErrorNumber = 5;
			return BuildError;
		}

		return BuildSuccess;
	}

	/**
	 * Writes a two-line log to a file in the working directory whose name is built from the
	 * current local time.
	 */
	static void writeCompileLog(String title, String message) {
		Calendar cal = Calendar.getInstance();
		// A March log at 14:05:09 is named 2026_3_17_14_5_9 (Calendar.MONTH is zero-based). Two
		// logs in the same second share a name and the later one replaces the earlier.
		String logFileName = String.valueOf(cal.get(Calendar.YEAR)) + "_";
		logFileName += String.valueOf(cal.get(Calendar.MONTH) + 1) + "_";
		logFileName += String.valueOf(cal.get(Calendar.DATE)) + "_";
		logFileName += String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + "_";
		logFileName += String.valueOf(cal.get(Calendar.MINUTE)) + "_";
		logFileName += String.valueOf(cal.get(Calendar.SECOND));
		// The content is a "[title]" line and a "[message]" line with CRLF endings; println adds
		// one more line separator.
		String log = "[" + title + "]\r\n";
		log += "[message]\t" + message + "\r\n";
		File logFile = new File(logFileName);
		PrintWriter pw;
		try {
			// FileWriter replaces any existing file with the same name.
			pw = new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
			pw.println(log);
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads hexfile through the device path given by com.getPath(). It returns false and sets
	 * ErrorNumber when the upload tool's stderr shows a known failure.
	 */
	public static boolean transferUserProgram(String hexfile, ComPort com) {

		String arg = null;
		String exe = null;

		List<String> commands = new ArrayList<String>();

		String[] args;
		
		exe = ArduinoSystemPath + Transfer;

		if (osName.indexOf("Windows") >= 0) {
			exe += ".exe"; //$NON-NLS-1$
		}
		
		// Gives the config file, the options, -P with the device path, then a flash write of
		// hexfile in Intel hex format (":i").
		arg = "-C" + ArduinoSystemPath + ConfFile  + " ";
		
		arg += TransferOption + " -P" + com.getPath() + " ";
		arg += "-Uflash:w:" + hexfile + ":i";

			args = arg.split(" ");
			commands.add(exe);
			for (int i = 0; i < args.length; i++) {
				// Each "-v" token is dropped, so the four in TransferOption never reach the tool.
				if(!args[i].equals("-v")) {
					System.out.println(args[i]);
					commands.add(args[i]);
				}
			}
		
		try {
			
			System.out.println(commands);
			ProcessBuilder pb = new ProcessBuilder(commands);
			Process p = pb.start();
			// The wait finishes before stderr is read, and the exit code is only printed.
			int ret = p.waitFor();

			BufferedReader br;
			try {
				br = new BufferedReader(new InputStreamReader(p.getErrorStream()));

				String line = null;
				while ((line = br.readLine()) != null) {
					System.out.println("Error is " + line);

					// Failure text maps to codes as follows: busy device 2, other open failure 6,
					// sync failure 3, write error 4, unreadable input file 5. The first matching
					// line decides.
					if (line.contains("can't open device")) {
						if (line.contains("Device or resource busy")) {
							ErrorNumber = 2;
						} else {
							ErrorNumber = 6;
						}

						br.close();
						System.out.println("Avrdude: "+ ret); //$NON-NLS-1$
						return false;
					} else if (line.contains("not in sync: resp=0x00")) {
						ErrorNumber = 3;

						br.close();
						System.out.println("Avrdude: "+ ret); //$NON-NLS-1$
						return false;
					} else if (line.contains("write error:")) {
						ErrorNumber = 4;

						br.close();
						System.out.println("Avrdude: "+ ret); //$NON-NLS-1$
						return false;
					} else if (line.contains("can't open input file")) {
						ErrorNumber = 5;

						br.close();
						System.out.println("Avrdude: "+ ret); //$NON-NLS-1$
						return false;
					}
				}
				br.close();
			} catch (IOException e) {
			}

			// The upload counts as done whenever no stderr line matched a known failure.
			System.out.println("Avrdude: " + ret);
			return true;
		} catch (IOException e) {
			System.out.println("IOException!!:"+ e);
			ErrorNumber = 5;
			return false;
		} catch (InterruptedException e) {
			System.out.println("InterruptedException!!:"+ e);
			ErrorNumber = 5;
			return false;
		}
	}

	/**
	 * Serves CALIB and TEST by uploading a prebuilt hex file without building. It answers with the
	 * same port reply or error reply as makeAndTransferProgram.
	 */
	static void transferBoardSide(OutputStream stream, String hexFile) {

		ComPort comPort = new ComPort();

		boolean isTransferred = transferUserProgram(hexFile, comPort);

		if (isTransferred) {
			try {
				String data = comPort.getPort() + ";\r\n";
				byte[] msg = data.getBytes("ASCII");
				System.out.println(data);
				stream.write(msg, 0, msg.length);
				data = msg.length + ";\r\n";
				msg = data.getBytes("ASCII");
				stream.write(msg, 0, msg.length);
				data = "FINISH\r\n";
				msg = data.getBytes("ASCII");
				stream.write(msg, 0, msg.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			sendErrorMessage(stream);
		}

	}

	/**
	 * Serves RESET by sending the port reply from a new ComPort, with no upload; its second line
	 * is the byte length of the first.
	 */
	static void getPortNumber(OutputStream stream) {
		ComPort comPort = new ComPort();

		try {
			String data = comPort.getPort() + ";\r\n";
			byte[] msg = data.getBytes("ASCII");
			stream.write(msg, 0, msg.length);
			data = msg.length + ";\r\n";
			msg = data.getBytes("ASCII");
			stream.write(msg, 0, msg.length);
			data = "FINISH\r\n";
			msg = data.getBytes("ASCII");
			stream.write(msg, 0, msg.length);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
