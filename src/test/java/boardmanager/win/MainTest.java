package boardmanager.win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs Main.main on a thread from target/app, as the program is started, and drives it over TCP. */
public class MainTest {
	private Thread service;
	private int port;

	@Before
	public void startService() throws Exception {
		File info = new File("portNumber.info");
		info.delete();
		// 49212 is held while the service starts, so it has to take the next free port.
		try (ServerSocket held = holdFirstPort()) {
			service = new Thread(() -> {
				try {
					Main.main(new String[0]);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			service.start();
			while (info.length() < 4) {
				Thread.sleep(20);
			}
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(info))) {
			port = in.readInt();
		}
	}

	/** Null when 49212 is already taken, for example as another socket's ephemeral port: it is held then too. */
	private static ServerSocket holdFirstPort() throws IOException {
		try {
			return new ServerSocket(49212, 0, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return null;
		}
	}

	@After
	public void stopService() throws Exception {
		if (service.isAlive()) {
			finish();
		}
	}

	/** FINISH answers ACK, and Main.main returns. */
	private void finish() throws Exception {
		try (Socket socket = connect()) {
			assertEquals("ACK\r\n", ask(socket, "FINISH"));
		}
		service.join(10000);
		assertFalse(service.isAlive());
	}

	/** A reply that takes over a minute counts as a hang. */
	private Socket connect() throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(60000);
		return socket;
	}

	/** Sends a command in one write and returns the reply up to its FINISH or ACK line. */
	private static String ask(Socket socket, String command) throws IOException {
		socket.getOutputStream().write((command + "\r\n").getBytes("ASCII"));
		InputStream in = socket.getInputStream();
		StringBuilder reply = new StringBuilder();
		for (int c; !reply.toString().matches("(?s).*(FINISH|ACK)\r\n") && (c = in.read()) >= 0;) {
			reply.append((char) c);
		}
		return reply.toString();
	}

	/** Writes the program where the programming environment puts it, then asks the service to RUN it. */
	private String run(String program) throws IOException {
		Files.write(Paths.get("user", "artecRobot.cpp"), program.getBytes("ASCII"));
		try (Socket socket = connect()) {
			return ask(socket, "RUN");
		}
	}

	@Test
	public void startTakesNextFreePortAndWritesIt() {
		assertTrue(port > 49212);
	}

	@Test
	public void breakEndsOnlyThatConnection() throws Exception {
		try (Socket socket = connect()) {
			socket.getOutputStream().write("BREAK\r\n".getBytes("ASCII"));
			assertEquals(-1, socket.getInputStream().read());
		}
		finish();
	}

	@Test
	public void finishAnswersAckAndStops() throws Exception {
		finish();
	}

	@Test
	public void runAnswersCompileErrorCodesAndLogsTheCompilerLines() throws Exception {
		assertEquals("ERR;\r\n17;\r\nFINISH\r\n", run("void setup() { undeclared = 1; }\nvoid loop() {}\n"));
		LocalDateTime now = LocalDateTime.now();
		File log = Arrays.stream(new File(".").listFiles((dir, name) -> name.matches("\\d+(_\\d+){5}")))
				.max(Comparator.comparingLong(File::lastModified)).get();
		assertTrue(log.getName().startsWith(
				now.getYear() + "_" + now.getMonthValue() + "_" + now.getDayOfMonth() + "_" + now.getHour() + "_"));
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(lines.stream().anyMatch(line -> line.startsWith("./user/artecRobot.cpp:1:")
				&& line.endsWith("was not declared in this scope")));

		assertEquals("ERR;\r\n18;\r\nFINISH\r\n", run("void setup() { int x = ; }\nvoid loop() {}\n"));

		// Far more error text than a pipe holds, which the compiler must be able to write out.
		StringBuilder manyErrors = new StringBuilder("void setup() {\n");
		for (int i = 0; i < 2000; i++) {
			manyErrors.append("  undeclared").append(i).append(" = 1;\n");
		}
		assertEquals("ERR;\r\n17;\r\nFINISH\r\n", run(manyErrors + "}\nvoid loop() {}\n"));
	}

	@Test
	public void runAnswersFlashOverflowForAProgramPastTheLimit() throws Exception {
		assertEquals("ERR;\r\n8;\r\nFINISH\r\n", run("#include <Arduino.h>\n"
				+ "const byte table[14500] PROGMEM = {1};\n"
				+ "void setup() {}\n"
				+ "void loop() { digitalWrite(13, pgm_read_byte(&table[millis() % sizeof table])); }\n"));
	}

	// The uploads below need the stand-in board up, as the README's test line brings it.
	private static final String BOARD_PORT_REPLY = "/dev/ttyUSB0;\r\n15;\r\nFINISH\r\n";

	@Test
	public void runUploadsAGoodProgramAndAnswersTheBoardPort() throws Exception {
		assertEquals(BOARD_PORT_REPLY, run("#include <Arduino.h>\nvoid setup() {}\nvoid loop() {}\n"));
	}

	/** Has avrdude compare the board's flash with a hex file; true when they match. */
	private static boolean boardHolds(String hexFile) throws Exception {
		return new ProcessBuilder("../common/tools/hardware/tools/avr/bin/avrdude", "-patmega168", "-carduino",
				"-b115200", "-P/dev/ttyUSB0", "-Uflash:v:" + hexFile + ":i").inheritIO().start().waitFor() == 0;
	}

	@Test
	public void testUploadsTheTestModeFirmwareAndCalibTheCalibrationFirmware() throws Exception {
		try (Socket socket = connect()) {
			assertEquals(BOARD_PORT_REPLY, ask(socket, "TEST"));
			assertTrue(boardHolds("etc/ar.cpp.hex"));
			assertEquals(BOARD_PORT_REPLY, ask(socket, "CALIB"));
			assertTrue(boardHolds("etc/calibration.cpp.hex"));
		}
	}

	@Test
	public void resetAnswersTheBoardPort() throws Exception {
		try (Socket socket = connect()) {
			assertEquals(BOARD_PORT_REPLY, ask(socket, "RESET"));
		}
	}
}
