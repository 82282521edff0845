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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
		try (ServerSocket held = new ServerSocket(49212, 0, InetAddress.getByName("127.0.0.1"))) {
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

	@After
	public void stopService() throws Exception {
		if (service.isAlive()) {
			try (Socket socket = connect()) {
				ask(socket, "FINISH");
			}
		}
		service.join(10000);
	}

	private Socket connect() throws IOException {
		return new Socket("127.0.0.1", port);
	}

	/** Sends a command in one write and returns the reply up to its FINISH or ACK line. */
	static String ask(Socket socket, String command) throws IOException {
		socket.getOutputStream().write((command + "\r\n").getBytes("ASCII"));
		InputStream in = socket.getInputStream();
		StringBuilder reply = new StringBuilder();
		for (int c; !reply.toString().matches("(?s).*(FINISH|ACK)\r\n") && (c = in.read()) >= 0;) {
			reply.append((char) c);
		}
		return reply.toString();
	}

	@Test
	public void startTakesNextFreePortAndWritesIt() throws Exception {
		assertTrue(port > 49212);
		try (Socket socket = connect()) {
			assertEquals("ACK\r\n", ask(socket, "FINISH"));
		}
	}

	@Test
	public void breakEndsOnlyThatConnection() throws Exception {
		try (Socket socket = connect()) {
			socket.getOutputStream().write("BREAK\r\n".getBytes("ASCII"));
			assertEquals(-1, socket.getInputStream().read());
		}
		try (Socket socket = connect()) {
			assertEquals("ACK\r\n", ask(socket, "FINISH"));
		}
	}

	@Test
	public void finishAnswersAckAndStops() throws Exception {
		try (Socket socket = connect()) {
			assertEquals("ACK\r\n", ask(socket, "FINISH"));
		}
		service.join(10000);
		assertFalse(service.isAlive());
	}
}
