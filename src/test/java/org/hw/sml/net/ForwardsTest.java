package org.hw.sml.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ForwardsTest {

	/**
	 * a TCP server answering each line with the line in upper case
	 */
	static ServerSocket upperCaseServer() throws Exception {
		// Bound to loopback only, on a free port, with a backlog of 50.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				// The accept loop ends once the server is closed, and each client gets its own
				// echo thread.
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread() {
							public void run() {
								try {
									InputStream in = s.getInputStream();
									OutputStream out = s.getOutputStream();
									int b;
									while ((b = in.read()) > -1) out.write(Character.toUpperCase(b));
								} catch (Exception e) {
								}
							}
						}.start();
					} catch (Exception e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return server;
	}

	/**
	 * The port is free when returned, but nothing holds it until the forward binds it.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	static String exchange(int port, String text) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		try {
			// The timeout turns a missing answer into a failure rather than a hang.
			s.setSoTimeout(5000);
			s.getOutputStream().write(text.getBytes());
			byte[] b = new byte[text.length()];
			int n = 0, r;
			while (n < b.length && (r = s.getInputStream().read(b, n, b.length - n)) > -1) n += r;
			return new String(b, 0, n);
		} finally {
			s.close();
		}
	}

	static Socket connectWhenListening(int port) throws Exception {
		// Retries every 100 ms, 52 tries or about 5 s, while the forward opens its listener.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (Exception e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void tcpForwardRelaysSeveralClientsAndStopFreesThePort() throws Exception {
		ServerSocket target = upperCaseServer();
		int listen = freePort();
		Forwards.start("forward://127.0.0.1:" + target.getLocalPort() + "/" + listen);
		// This connect only waits for the listener; first is then held open while two other
		// clients exchange data.
		connectWhenListening(listen).close();
		Socket first = new Socket("127.0.0.1", listen);
		assertEquals("ONE", exchange(listen, "one"));
		assertEquals("TWO", exchange(listen, "two"));
		first.close();

		Forwards.getForwards().get(String.valueOf(listen)).stop();
		// the handlers of the closed clients end on their own threads
		for (int i = 0;; i++) {
			try {
				// Retries for about 2 s until stop has released the port.
				new ServerSocket(listen).close();
				break;
			} catch (java.net.BindException e) {
				if (i > 20) throw e;
				Thread.sleep(100);
			}
		}
		target.close();
	}

	@Test
	public void tcpForwardRefusesClientOutsideAllowIps() throws Exception {
		ServerSocket target = upperCaseServer();
		int listen = freePort();
		Forwards.start("forward://127.0.0.1:" + target.getLocalPort() + "/" + listen + "?allowIps=10.0.0.0/8");
		Socket s = connectWhenListening(listen);
		s.setSoTimeout(5000);
		s.getOutputStream().write("x".getBytes());
		assertEquals(-1, s.getInputStream().read());
		s.close();
		Forwards.getForwards().get(String.valueOf(listen)).stop();
		target.close();
	}

	@Test
	public void tcpForwardClosesClientWhenTheTargetRefuses() throws Exception {
		int listen = freePort();
		// Nothing listens on the second free port, so the forward cannot reach its target and
		// closes the client.
		Forwards.start("forward://127.0.0.1:" + freePort() + "/" + listen);
		Socket s = connectWhenListening(listen);
		s.setSoTimeout(5000);
		assertEquals(-1, s.getInputStream().read());
		s.close();
		Forwards.getForwards().get(String.valueOf(listen)).stop();
	}

	static boolean udpPortFree(int port) {
		try {
			// The bind succeeds only when no socket holds the UDP port.
			new DatagramSocket(port).close();
			return true;
		} catch (java.net.SocketException e) {
			return false;
		}
	}

	@Test
	public void udpForwardKeepsListeningAfterAFailedSend() throws Exception {
		int listen = freePort();
		// no datagram can be sent to port 0, so relaying this one fails
		Forwards.start("forward://127.0.0.1:0/" + listen + "?mode=udp");
		// Gives the forward time to bind before checking that the port is taken.
		Thread.sleep(1000);
		assertFalse(udpPortFree(listen));
		DatagramSocket client = new DatagramSocket();
		client.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getByName("127.0.0.1"), listen));
		client.close();
		Thread.sleep(500);
		// The port is still taken after the failed relay, so the listener is still running.
		assertFalse(udpPortFree(listen));
		Forwards.getForwards().get(String.valueOf(listen)).stop();
	}

	@Test
	public void udpForwardRelaysDatagramsBothWays() throws Exception {
		final DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				try {
					byte[] b = new byte[1024];
					while (true) {
						DatagramPacket p = new DatagramPacket(b, b.length);
						echo.receive(p);
						// Replies to the sender, which is the forward, with re: in front; the
						// length grows by the 3 bytes of the prefix.
						echo.send(new DatagramPacket(("re:" + new String(p.getData(), 0, p.getLength())).getBytes(), 3 + p.getLength(), p.getAddress(), p.getPort()));
					}
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		int listen = freePort();
		Forwards.start("forward://127.0.0.1:" + echo.getLocalPort() + "/" + listen + "?mode=udp");
		DatagramSocket client = new DatagramSocket();
		client.setSoTimeout(500);
		String answer = null;
		// A datagram may be lost or arrive before the forward listens, so the ping is sent up to
		// 20 times with 500 ms waits.
		for (int i = 0; i < 20 && answer == null; i++) {
			client.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getByName("127.0.0.1"), listen));
			try {
				DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
				client.receive(p);
				answer = new String(p.getData(), 0, p.getLength());
			} catch (java.net.SocketTimeoutException e) {
			}
		}
		assertEquals("re:ping", answer);
		assertFalse(Forwards.getForwards().isEmpty());
		client.close();
		echo.close();
	}
}
