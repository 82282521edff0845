package boardmanager.win;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Needs the stand-in board up and stubs/bin first on PATH, as the README's test line runs it. */
public class ComPortTest {

	@Test
	public void linuxTakesTheAttachedAdapterFromTheKernelLog() {
		ComPort port = new ComPort(ComPort.LINUX);
		assertEquals("/dev/ttyUSB0", port.getPort());
		assertEquals("/dev/ttyUSB0", port.getPath());
	}

	@Test
	public void macUsesTheUsbSerialDevice() {
		ComPort port = new ComPort(ComPort.MAC);
		assertEquals("/dev/cu.usbserial", port.getPort());
		assertEquals("/dev/cu.usbserial", port.getPath());
	}

	@Test
	public void windowsTakesThePortSearchLineAndPrefixesThePath() {
		ComPort port = new ComPort(ComPort.WIN);
		assertEquals("ttyUSB0", port.getPort());
		assertEquals("\\\\.\\ttyUSB0", port.getPath());
	}
}
