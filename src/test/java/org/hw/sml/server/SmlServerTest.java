package org.hw.sml.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.hw.sml.manager.model.Downloader;
import org.hw.sml.manager.model.Paths;
import org.hw.sml.manager.model.Response;
import org.hw.sml.manager.support.NetSupportWebService;
import org.hw.sml.manager.support.release.Publisher;
import org.hw.sml.manager.support.release.Publisher.Cmder;
import org.hw.sml.manager.support.service.Sender;
import org.hw.sml.net.Forwards;
import org.hw.sml.net.Socks;
import org.hw.sml.net.fs.F;
import org.hw.sml.net.fs.Fs;
import org.hw.sml.rest.annotation.Body;
import org.hw.sml.rest.annotation.Param;
import org.hw.sml.rest.annotation.PathParam;
import org.hw.sml.rest.annotation.SmlResource;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One instance started from a properties file: routing rules, the admin, file and HttpFs jobs,
 * and a socks proxy whose tunnel runs over this instance's websocket endpoint.
 */
public class SmlServerTest {
	static File dir;
	/**
	 * All ports are picked before start and written into the properties.
	 */
	static int port, wsSocks, plainSocks, fwd, userSocks;

	@SmlResource("demo")
	public static class Demo {
		@SmlResource("echo/{id}")
		public String echo(@PathParam("id") String id, @Param(value = { "n", "name" }, defaultValue = "x") String n, @Param(value = "k", defaultValue = "5") int k, Paths paths) {
			return id + "," + n + "," + k + "," + paths.getPaths().get("id");
		}

		@SmlResource("num/{n}")
		public int num(@PathParam("n") int n) {
			return n + 1;
		}

		@SmlResource("echo/fixed")
		public String fixed() {
			return "fixed";
		}

		@SmlResource("must")
		public String must(@Param(value = "a", must = true) String a, @Param(value = "e", enumStrs = { "x", "y" }, defaultValue = "x") String e) {
			return a + e;
		}

		@SmlResource(value = "body", method = "POST")
		public String body(@Body Map<String, String> m) {
			return m.get("a");
		}

		@SmlResource("down")
		public Downloader down() {
			// The space in the name shows up percent-encoded in Content-Disposition.
			return new Downloader("d 1.txt") {
				public void execute() throws Exception {
					getOs().write("dl".getBytes());
				}
			};
		}

		@SmlResource("resp/{code}")
		public Response resp(@PathParam("code") String code) {
			Response r = new Response(Integer.parseInt(code), "ok");
			r.setExceptionMsg("m");
			r.getHeads().put("X-Demo", "1");
			return r;
		}

		@SmlResource("go")
		public String go() {
			return "redirect:/elsewhere";
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("web").toFile();
		port = freePort();
		wsSocks = freePort();
		plainSocks = freePort();
		fwd = freePort();
		userSocks = freePort();
		// User u8 with password p8 for socks "c", used by the register test.
		Files.write(new File(dir, "users.txt").toPath(), "u8:p8\n".getBytes());
		File props = new File(dir, "sml.properties");
		try (FileWriter w = new FileWriter(props)) {
			// Socks "a" tunnels over this instance's websocket endpoint, "b" is plain, and "c"
			// reads users.txt. The forward listens on fwd for tcp and udp and sends to the server
			// port. The escaped colon keeps "uri:/demo/body" in the property key for the BeanShell
			// body proxy.
			w.write("sml.server.port=" + port + "\nsml.server.ws.socks=true\nsml.support.assister.authkey=k7\nsml.support.assister.author=a7\n"
					+ "sml.socks.enabled=true\nsml.socks.ss.a=socks://127.0.0.1:" + wsSocks + "/0?type=ws&url=ws://127.0.0.1:" + port + "/sml/web/support/socks/ss/u7&ss=1\n"
					+ "sml.socks.ss.b=socks://127.0.0.1:" + plainSocks + "/0\nsml.socks.ss.c=socks://127.0.0.1:" + userSocks + "/0?users=" + dir.getPath() + "/users.txt\nsml.forward.enabled=true\nsml.forward.ss.f=forward://127.0.0.1:" + port + "/" + fwd + "?mode=tcp,udp\n"
					+ "sml.bsh.scripts.uri\\:/demo/body=new org.hw.sml.manager.service.impl.BodyProxy(){ public String doBody(String b){ return b.replace(\"v\",\"w\"); } }\n");
		}
		BeanHelper.start(props.getPath());
		// Registered after start; the demo routes resolve from this bean.
		BeanHelper.registerBean("demo", new Demo());
	}

	@AfterClass
	public static void stop() {
		for (org.hw.socks.server.SocksProxyServer s : Socks.getSocks().values()) s.stop();
		for (org.hw.forward.SimpleForward f : Forwards.getForwards().values()) f.stop();
		BeanHelper.destroy();
		IOUtils.safeDeleteFile(dir);
	}

	/**
	 * "status body", or "status Location" for a redirect
	 */
	static String call(String method, String path, String type, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/sml" + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are not followed, so the 302 and its Location can be checked.
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		int code = c.getResponseCode();
		// getInputStream throws for 4xx and 5xx, so the error stream is read instead; it may be
		// null.
		InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
		String text = is == null ? "" : IOUtils.toString(is);
		// e.g. "302 /elsewhere", or "200 attachment; ...:dl" for a download.
		return code + " " + (code == 302 ? c.getHeaderField("Location") : code == 200 && c.getHeaderField("Content-Disposition") != null ? c.getHeaderField("Content-Disposition") + ":" + text : text);
	}

	static String get(String path) throws Exception {
		return call("GET", path, null, null);
	}

	@Test
	public void routesPathsAndParameters() throws Exception {
		assertEquals("200 42,bob,5,42", get("/demo/echo/42?name=bob"));
		// Doubled and trailing slashes still match the route.
		assertEquals("200 42,al,7,42", get("//demo//echo/42/?n=al&name=bob&k=7"));
		// The literal route wins over echo/{id}.
		assertEquals("200 fixed", get("/demo/echo/fixed"));
		assertEquals("200 42", get("/demo/num/41"));
		assertTrue(get("/demo/num/x").startsWith("400 "));
		assertTrue(get("/demo/echo/42?k=abc").startsWith("400 "));
		// An unknown route answers 404 with an empty body.
		assertEquals("404 ", get("/demo/none"));
	}

	@Test
	public void mustAndEnumsAnswer400() throws Exception {
		// The body names the missing or invalid parameter, here [a] then [e].
		assertTrue(get("/demo/must").startsWith("400 [a]"));
		assertTrue(get("/demo/must?a=1&e=z").startsWith("400 [e]"));
		assertEquals("200 1x", get("/demo/must?a=1"));
	}

	@Test
	public void bodyAndMethods() throws Exception {
		// the BeanShell proxy of this route rewrites the body
		assertEquals("200 w", call("POST", "/demo/body", "application/json", "{\"a\":\"v\"}"));
		// Malformed JSON answers 400.
		assertTrue(call("POST", "/demo/body", "application/json", "[").startsWith("400 "));
		// A GET on a POST-only route answers 405 with no body.
		assertEquals("405 ", get("/demo/body"));
		assertEquals("405 ", get("/web/support/ftp/update"));
	}

	@Test
	public void downloaderResponseAndRedirect() throws Exception {
		assertEquals("200 attachment; filename=\"d%201.txt\"; filename*=UTF-8''d%201.txt:dl", get("/demo/down"));
		// The Response code becomes the HTTP status, and exceptionMsg becomes "msg".
		assertEquals("404 {\"flag\":false,\"msg\":\"m\",\"data\":null}", get("/demo/resp/404"));
		assertEquals("200 ok", get("/demo/resp/200"));
		assertEquals("302 /elsewhere", get("/demo/go"));
	}

	@Test
	public void socksAndForwardAdmin() throws Exception {
		String net = "/web/support/net/";
		assertTrue(get(net + "socks/list").contains("\"" + plainSocks + "\":{"));
		assertTrue(get(net + "socks/list?lastMinutes=abc").startsWith("400 "));
		assertTrue(get(net + "users/list?socksId=1").startsWith("400 "));
		// A socks server is stopped by its port as mark and stays listed as inactive.
		assertEquals("200 {\"flag\":true,\"data\":true}", get(net + "socks/boot/stop?mark=" + plainSocks));
		assertTrue(get(net + "socks/list").contains("\"" + plainSocks + "\":{\"active\":false"));
		assertTrue(get(net + "forwards/list").contains("\"" + fwd + "\":{"));
		// Waits up to about 10 s for the forward to accept tcp before stopping it.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", fwd)) {
				break;
			} catch (IOException e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
		assertEquals("200 {\"flag\":true,\"data\":true}", get(net + "forwards/boot/stop?mark=" + fwd));
		// the udp side of the forward is closed with it
		for (int i = 0;; i++) {
			try {
				new DatagramSocket(fwd).close();
				break;
			} catch (SocketException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		try {
			new Socket("127.0.0.1", fwd).close();
			fail("tcp forward still listening");
		} catch (IOException e) {
		}
	}

	@Test
	public void fileBrowser() throws Exception {
		String d = "file://" + dir.getPath(), ftp = "/web/support/ftp/";
		Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes());
		assertTrue(get(ftp + "ls?NOWRAPPER=true&filepath=" + d + "/").contains("\"filename\":\"a.txt\""));
		assertEquals("200 abc", get(ftp + "show?filepath=" + d + "/a.txt"));
		assertTrue(get(ftp + "export?filepath=" + d + "/a.txt").endsWith("filename=\"a.txt\"; filename*=UTF-8''a.txt:abc"));
		// A wrong author is refused with 500 "auth failed", and the file stays.
		assertTrue(get(ftp + "del?authkey=k7&author=x&filepath=" + d + "/a.txt").startsWith("500 {\"flag\":false,\"msg\":\"auth failed\""));
		assertEquals("200 {\"flag\":true,\"data\":true}", get(ftp + "del?authkey=k7&author=a7&filepath=" + d + "/a.txt"));
		assertFalse(new File(dir, "a.txt").exists());
		String auth = "{\"authkey\":\"k7\",\"author\":\"a7\",\"filepath\":\"" + d + "\",";
		assertEquals("200 {\"flag\":true,\"data\":true}", call("POST", ftp + "mkdir", "application/json", auth + "\"dir\":\"sub\"}"));
		assertEquals("200 {\"flag\":true,\"data\":true}", call("POST", ftp + "mkfile", "application/json", auth + "\"file\":\"e.txt\"}"));
		// A wrong authkey refuses mkfile as well; x.txt must not appear.
		assertTrue(call("POST", ftp + "mkfile", "application/json", "{\"authkey\":\"k\",\"author\":\"a7\",\"filepath\":\"" + d + "\",\"file\":\"x.txt\"}").startsWith("500 "));
		// Writes filecontent to filename u.txt beside the given e.txt.
		assertEquals("200 ", call("POST", ftp + "update", "application/json", auth.replace(d, d + "/e.txt") + "\"filename\":\"u.txt\",\"filecontent\":\"new\"}"));
		String multipart = "--b7\r\nContent-Disposition: form-data; name=\"filepath\"\r\n\r\n" + d + "/sub\r\n--b7\r\nContent-Disposition: form-data; name=\"authkey\"\r\n\r\nk7\r\n--b7\r\nContent-Disposition: form-data; name=\"author\"\r\n\r\na7\r\n--b7\r\nContent-Disposition: form-data; name=\"f\"; filename=\"m.txt\"\r\n\r\nmp\r\n--b7--\r\n";
		// The refused multipart upload must not write m.txt.
		assertTrue(call("POST", ftp + "upload", "multipart/form-data; boundary=b7", multipart.replace("a7", "x")).startsWith("500 {\"flag\":false,\"msg\":\"auth failed\""));
		assertFalse(new File(dir, "sub/m.txt").exists());
		assertEquals("200 ", call("POST", ftp + "upload", "multipart/form-data; boundary=b7", multipart));
		// uploadForIs stores the raw request body as the file.
		assertEquals("200 ", call("POST", ftp + "uploadForIs?filepath=" + d + "/sub/r.txt", "application/octet-stream", "raw"));
		assertTrue(new File(dir, "sub").isDirectory() && !new File(dir, "x.txt").exists());
		assertEquals("new", new String(Files.readAllBytes(new File(dir, "u.txt").toPath())));
		assertEquals("mp", new String(Files.readAllBytes(new File(dir, "sub/m.txt").toPath())));
		assertEquals("raw", new String(Files.readAllBytes(new File(dir, "sub/r.txt").toPath())));
	}

	@Test
	public void registerOfAKnownUserInMailForm() throws Exception {
		// a sender that reports every mail as sent; a known user asks for no new password
		Field f = NetSupportWebService.class.getDeclaredField("mailSender");
		f.setAccessible(true);
		f.set(BeanHelper.getBean("sml-support-net"), (Sender) (to, content) -> true);
		assertTrue(get("/web/support/net/register?socksId=" + userSocks + "&username=u8@x").startsWith("200 "));
		// A known user keeps the password from users.txt.
		assertEquals("p8", Socks.getSocks().get(String.valueOf(userSocks)).getUsers().getUser("u8").getPassword());
	}

	@Test
	public void httpFsThroughTheEndpoints() throws Exception {
		new File(dir, "h").mkdir();
		// the type ftp takes Fs urls, the default type file plain paths of this machine
		for (String type : new String[] { "?fileType=ftp", "" }) {
			String d = (type.isEmpty() ? "" : "file://") + dir.getPath() + "/h";
			Fs fs = Fs.FsFactory.createFs("http://127.0.0.1:" + port + "/sml" + type);
			fs.put(d + "/p.txt", new ByteArrayInputStream("put".getBytes()));
			// With the ftp type the listed dir path ends in "/".
			F f = fs.lsf(d + (type.isEmpty() ? "" : "/")).get(0);
			assertEquals("p.txt", f.getFilename());
			assertEquals("put", IOUtils.toString(fs.get(d + "/p.txt")));
			// del and mkdir send credentials this instance does not hold
			for (int i = 0; i < 2; i++) {
				try {
					if (i == 0) fs.del(d + "/p.txt");
					else fs.mkdir(d + "/m");
					fail("not refused");
				} catch (IOException e) {
					// A refusal surfaces as an IOException carrying the 500 status.
					assertTrue(e.getMessage().contains("500"));
				}
			}
		}
		// Neither del nor mkdir took effect under either type.
		assertTrue(new File(dir, "h/p.txt").exists() && !new File(dir, "h/m").exists());
	}

	@Test
	public void releaseToThisInstance() throws Exception {
		File app = new File(dir, "rel/app"), bin = new File(dir, "rel/src/bin"), tgz = new File(dir, "rel/new.tar.gz");
		app.mkdirs();
		bin.mkdirs();
		new File(dir, "rel/bak").mkdir();
		new File(app, "v1.txt").createNewFile();
		Files.write(new File(bin, "run.sh").toPath(), "echo \"ran $1\"\n".getBytes());
		new File(bin, "run.sh").setExecutable(true);
		// The tarball holds bin/run.sh at its root.
		assertEquals(0, new ProcessBuilder("tar", "-czf", tgz.getPath(), "-C", bin.getParent(), ".").start().waitFor());
		String url = "http://127.0.0.1:" + port + "/sml";
		Publisher pl = Publisher.newDefaultAllPublisher(url, app.getPath(), new FileInputStream(tgz));
		pl.publish();
		// The first command's answer names the script; the second ran it with "restart".
		assertTrue(pl.getCmders().get(0).getResponse().contains("./bin/run.sh"));
		assertEquals("ran restart\n", pl.getCmders().get(1).getResponse());
		String version = pl.getCmders().get(0).getMsg();
		assertEquals(Arrays.asList(version), pl.listVersion());
		// Publishing replaced the app dir's contents; the revert brings v1.txt back.
		assertFalse(new File(app, "v1.txt").exists());
		Thread.sleep(1100);
		Publisher revert = new Publisher().setUrl(url).setRootBasePath(app.getPath());
		revert.appendCmder(Cmder.newRevert(revert, version)).publish();
		// after the listing's NOWRAPPER query on a kept-alive connection, the script still answers wrapped
		assertEquals("", revert.getCmders().get(0).getResponse());
		assertTrue(new File(app, "v1.txt").exists());
	}

	@Test
	public void socksOverWebsocket() throws Exception {
		// The target accepts one connection, reads one byte and answers "echo:" plus that byte.
		try (ServerSocket target = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = target.accept()) {
					s.getOutputStream().write(("echo:" + (char) s.getInputStream().read()).getBytes());
				} catch (IOException e) {
				}
			}).start();
			Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", wsSocks));
			try (Socket s = new Socket(proxy)) {
				s.setSoTimeout(20000);
				s.connect(new InetSocketAddress("127.0.0.1", target.getLocalPort()), 20000);
				OutputStream os = s.getOutputStream();
				os.write('z');
				os.flush();
				// "echo:z" is 6 bytes.
				byte[] bs = new byte[6];
				new DataInputStream(s.getInputStream()).readFully(bs);
				assertEquals("echo:z", new String(bs));
			}
		}
		// a target that refuses closes the tunnel
		try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", wsSocks)))) {
			s.setSoTimeout(20000);
			// The port was closed again by freePort, so nothing listens there.
			s.connect(new InetSocketAddress("127.0.0.1", freePort()), 20000);
			// -1 is end of stream; a SocketException on connect or read is accepted as well.
			assertEquals(-1, s.getInputStream().read());
		} catch (SocketException e) {
		}
	}
}
