package org.zalbevo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.hw.sml.net.Forwards;
import org.hw.sml.net.Socks;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.IOUtils;
import org.hw.socks.server.SocksProxyServer;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * SOCKS5 proxies and TCP forwards started by the container from the configuration.
 */
public class SmlNetConfigStarterTest {
	private HttpServer http;

	@After
	public void stop() {
		for (SocksProxyServer s : Socks.getSocks().values()) s.stop();
		for (org.hw.forward.SimpleForward f : Forwards.getForwards().values()) f.stop();
		BeanHelper.destroy();
		if (http != null) http.stop(0);
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	static void waitListening(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	static String get(URL url, Proxy proxy) throws Exception {
		HttpURLConnection c = (HttpURLConnection) url.openConnection(proxy);
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		try (InputStream is = c.getInputStream()) {
			return IOUtils.toString(is);
		}
	}

	/**
	 * a raw SOCKS5 CONNECT to 127.0.0.1:port with user/password when user is not null; returns
	 * the reply code, -1 when the proxy closes the connection during the handshake, or -2 when it
	 * asks for a user that was not given
	 */
	static int socks5Connect(int proxyPort, String user, String pwd, int port) throws Exception {
		return socks5Request(proxyPort, user, pwd, 1, port);
	}

	static int socks5Request(int proxyPort, String user, String pwd, int cmd, int port) throws Exception {
		Socket s = new Socket("127.0.0.1", proxyPort);
		try {
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			DataInputStream in = new DataInputStream(s.getInputStream());
			// with a user, the methods offered as curl does: none, GSSAPI, user/password
			out.write(user == null ? new byte[] { 5, 1, 0 } : new byte[] { 5, 3, 0, 1, 2 });
			if (in.read() != 5) return -1;
			if (in.read() == 2) {
				if (user == null) return -2;
				out.write(1);
				out.write(user.length());
				out.write(user.getBytes());
				out.write(pwd.length());
				out.write(pwd.getBytes());
				if (in.read() != 1 || in.read() != 0) return -1;
			}
			out.write(new byte[] { 5, (byte) cmd, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port });
			byte[] reply = new byte[10];
			in.readFully(reply);
			return reply[1];
		} catch (java.io.EOFException e) {
			return -1;
		} finally {
			s.close();
		}
	}

	@Test
	public void proxiesAndForwardsStartFromConfiguration() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] b = "hello".getBytes();
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		http.start();
		int target = http.getAddress().getPort();
		int open = freePort(), withUsers = freePort(), withRules = freePort(), forward = freePort();
		File users = File.createTempFile("users", ".txt");
		users.deleteOnExit();
		try (FileWriter w = new FileWriter(users)) {
			w.write("alice:secret\n");
		}
		File conf = File.createTempFile("sml", ".properties");
		conf.deleteOnExit();
		try (FileWriter w = new FileWriter(conf)) {
			w.write("sml.socks.enabled=true\n");
			w.write("sml.socks.ss.a=socks://127.0.0.1:" + open + "/0\n");
			w.write("sml.socks.ss.b=socks://127.0.0.1:" + withUsers + "/0?users=" + users.getAbsolutePath().replace('\\', '/') + "\n");
			w.write("sml.socks.ss.c=socks://127.0.0.1:" + withRules + "/0?iptables=output 127.0.0.1 " + target + " reject\n");
			w.write("sml.forward.enabled=true\n");
			w.write("sml.forward.ss.a=forward://127.0.0.1:" + target + "/" + forward + "\n");
		}
		BeanHelper.start(conf.getAbsolutePath());
		assertTrue(BeanHelper.getBean("smlNetSocks") instanceof Socks);
		assertTrue(BeanHelper.getBean(Forwards.class) != null);
		for (int port : new int[] { open, withUsers, withRules, forward }) waitListening(port);

		URL url = new URL("http://127.0.0.1:" + target + "/");
		assertEquals("hello", get(url, new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", open))));
		assertEquals("hello", get(new URL("http://127.0.0.1:" + forward + "/"), Proxy.NO_PROXY));

		assertEquals(-2, socks5Connect(withUsers, null, null, target));
		assertEquals(-1, socks5Connect(withUsers, "alice", "wrong", target));
		assertEquals(0, socks5Connect(withUsers, "alice", "secret", target));

		assertNotEquals(0, socks5Connect(withRules, null, null, target));
		assertEquals(0, socks5Connect(withRules, null, null, forward));
	}

	@Test
	public void refusedConnectAndUdpAssociateReleaseTheFlows() throws Exception {
		int port = freePort();
		SocksProxyServer server = new SocksProxyServer("socks://127.0.0.1:" + port + "/0");
		server.init();
		try {
			waitListening(port);
			// nothing listens on the target port
			assertEquals(5, socks5Request(port, null, null, 1, freePort()));
			// UDP ASSOCIATE is not served
			assertEquals(5, socks5Request(port, null, null, 3, freePort()));
			assertEquals(0, server.getNetFilter().getClientMap().get("127.0.0.1").getActiveConnection());
			assertEquals(0, server.getNetFilter().getTargetMap().get("127.0.0.1").getActiveConnection());
		} finally {
			server.stop();
		}
	}
}
