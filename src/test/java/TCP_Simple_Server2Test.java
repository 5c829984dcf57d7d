/*
 * Tests the Swing TCP server window end to end by building it, finding its controls, and clicking
 * them on the event thread while real client sockets connect to 127.0.0.1. Each test gets a port
 * by briefly opening and closing a server socket on port 0. It then polls the status bar or data
 * area until the expected text appears or five seconds pass. After each test, any active listening
 * is stopped before the window is disposed. The tests cover startup state, port checks, receiving
 * from two clients, and stopping then listening again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

// Drives the real window: controls are found in its content pane, clicks run on the event thread,
// and real sockets connect to 127.0.0.1.
public class TCP_Simple_Server2Test {
	private TCP_Simple_Server2 window;
	private JButton listen, stop;
	private JTextField port, status;
	private JTextArea data;

	private void open(TCP_Simple_Server2 frame) {
		window = frame;
		for (Component c : frame.getContentPane().getComponents()) {
			if (c instanceof JButton b) {
				// Any button not labelled "Listen" is taken as the stop button.
				if (b.getText().equals("Listen")) listen = b; else stop = b;
			} else if (c instanceof JTextField f) {
				if (f.isEditable()) port = f; else status = f; // only the status bar starts locked
			} else if (c instanceof JScrollPane p) {
				data = (JTextArea) p.getViewport().getView();
			}
		}
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private void listenOn(int p) throws Exception {
		onEdt(() -> {
			port.setText(String.valueOf(p));
			listen.doClick();
		});
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Checks the condition every 20 ms and fails with "timed out" once 5000 ms have passed
		// without it holding.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private void awaitStatus(String text) throws InterruptedException {
		await(() -> status.getText().equals(text));
	}

	@After
	public void close() throws Exception {
		// The window is still null if a test failed before open ran, so there is nothing to close.
		if (window != null)
			onEdt(() -> {
				// Clicking stop only while it is enabled keeps this safe after tests that never
				// started listening.
				if (stop.isEnabled()) stop.doClick();
				window.dispose();
			});
	}

	@Test
	public void mainOpensTheWindow() {
		TCP_Simple_Server2.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f instanceof TCP_Simple_Server2 s && f.isDisplayable()) open(s);
		assertTrue(window.isVisible());
		assertEquals("TCP Simple Server", window.getTitle());
		assertEquals("Statusbar", status.getText());
		assertTrue(listen.isEnabled());
		assertFalse(stop.isEnabled());
	}

	@Test
	public void listenBindsOnlyAGivenFreePort() throws Exception {
		open(new TCP_Simple_Server2("test"));
		onEdt(listen::doClick); // empty port field
		assertEquals("Statusbar", status.getText());
		assertTrue(listen.isEnabled());
		assertFalse(stop.isEnabled());
		// Holding the port open here makes binding it fail, so the status must begin with
		// "error:".
		try (ServerSocket busy = new ServerSocket(0)) {
			listenOn(busy.getLocalPort());
			assertTrue(status.getText(), status.getText().startsWith("error:"));
			assertTrue(listen.isEnabled());
		}
		int p = freePort();
		listenOn(p);
		assertEquals("Waiting for clients", status.getText());
		assertFalse(listen.isEnabled());
		assertTrue(stop.isEnabled());
		assertFalse(port.isEditable());
		try (Socket client = new Socket("127.0.0.1", p)) {
			// The status text is the client count followed directly by "Client(s) connected", e.g.
			// 1 gives "1Client(s) connected".
			awaitStatus("1Client(s) connected");
		}
	}

	@Test
	public void receiveShowsEveryClientsBytesAndCount() throws Exception {
		open(new TCP_Simple_Server2("test"));
		int p = freePort();
		listenOn(p);
		try (Socket a = new Socket("127.0.0.1", p); Socket b = new Socket("127.0.0.1", p)) {
			awaitStatus("2Client(s) connected");
			// The test expects the zero byte to be left out of the shown text, so "ab\0c" appears
			// as "abc".
			a.getOutputStream().write("ab\0c".getBytes());
			await(() -> data.getText().equals("abc"));
			b.getOutputStream().write("xyz".getBytes());
			await(() -> data.getText().equals("abcxyz"));
			// After this half-close the count should drop from 2 to 1.
			a.shutdownOutput(); // a is done sending
			awaitStatus("1Client(s) connected");
			a.setSoTimeout(5000);
			assertEquals("the server closes its end too", -1, a.getInputStream().read());
		}
	}

	@Test
	public void stopListenClosesEverythingAndListenBindsAgain() throws Exception {
		open(new TCP_Simple_Server2("test"));
		int p = freePort();
		listenOn(p);
		try (Socket client = new Socket("127.0.0.1", p)) {
			awaitStatus("1Client(s) connected");
			onEdt(stop::doClick);
			client.setSoTimeout(5000);
			try {
				assertEquals(-1, client.getInputStream().read());
			} catch (SocketException reset) {
				// a reset is the server's close too
			}
		}
		// A refused connection shows that stopping closed the listening socket.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", p).close());
		assertTrue(listen.isEnabled());
		assertFalse(stop.isEnabled());
		assertTrue(port.isEditable());
		listenOn(p);
		try (Socket client = new Socket("127.0.0.1", p)) {
			client.getOutputStream().write("again".getBytes());
			await(() -> data.getText().equals("again"));
		}
	}
}
