package org.hw.sml.config.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.hw.sml.config.ch.server.ChServiceProvider;
import org.hw.sml.config.ch.server.ServerListener;
import org.hw.sml.config.model.Service;
import org.hw.sml.net.Forwards;
import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.support.ioc.annotation.Bean;
import org.hw.sml.support.json.JsonMapperFactory;
import org.hw.sml.tools.Https;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Instance A (registry and config center) runs as a child process; this JVM is instance B, whose
 * ServerListener bean is this class.
 */
@Bean
public class ChCenterTest implements ServerListener {
	/**
	 * The listener can be called from B's discovery threads while the tests read the map.
	 */
	static final Map<String, Service> heard = new ConcurrentHashMap<String, Service>();
	static final RedisTemplate rt = new RedisTemplate("redis://127.0.0.1:6379");
	// builds of other worktrees run this test on the same Redis at the same time
	static final String run = "ch" + Long.toHexString(System.nanoTime());
	/**
	 * Set once in startA and shared by all tests. pa is A's port and base is A's API root.
	 */
	static Process a;
	static int pa;
	static String base;

	public void listener(Map<String, Service> services) {
		heard.putAll(services);
	}

	@BeforeClass
	public static void startA() throws Exception {
		clean();
		pa = freePort();
		// With heathExpires=5 the stale check takes seconds. Every Redis key carries the run
		// prefix, so clean() finds them and parallel runs never share keys.
		File f = props("sml.server.port", pa, "sml.ch.enabled", true, "sml.redisUrl", "redis://127.0.0.1:6379", "sml.ch.instance.heathExpires", 5,
			"sml.ch.instance.redisKeyForInst", run + ":inst:%s:%s", "sml.ch.instance.redisKeyForKpis", run + ":kpi:%s:%s:%s",
			"sml.ch.config.redisKeyForConf", run + ":conf:%s:%s:%s");
		// This starts a separate JVM on the same classpath so A and B keep separate containers.
		// Its output goes to target/ch-a.log.
		a = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "org.zalbevo.Main", f.getPath())
			.redirectErrorStream(true).redirectOutput(new File("target/ch-a.log")).start();
		base = "http://127.0.0.1:" + pa + "/sml/v1/";
		// A is ready once queryAll answers with a JSON array. Refused connections count as not up
		// yet.
		waitFor(() -> a.isAlive() && get("server/queryAll").startsWith("["), 120);
	}

	@AfterClass
	public static void stopA() throws Exception {
		// Waiting for exit before clean() means A cannot write keys after they are removed.
		a.destroy();
		a.waitFor();
		clean();
	}

	@Test
	public void registryKeepsInstancesAndShowsStaleOnesDisabled() throws Exception {
		// Publish answers "1" on success.
		assertEquals("1", publish("chpub"));
		assertEquals("1", Https.newPostHttps(base + "server/register").param("contextPath", "c").param("port", 2).param("serviceId", "chreg")
			.param("weight", 2).body("{\"useMemory\":5,\"upTime\":\"7\"}").execute());
		Map<String, Object> reg = query("chreg").get(0);
		// The uri is built from the caller's address and the given port. The weight comes from the
		// parameter and a fresh instance is enabled.
		assertEquals("http://127.0.0.1:2|c|2|true", reg.get("uri") + "|" + reg.get("contextPath") + "|" + reg.get("weight") + "|" + reg.get("enabled"));
		assertTrue(get("server/queryAll").contains("\"chpub\""));
		// id=chre finds chreg, so this filter matches part of the service id.
		assertTrue(get("server/services?id=chre").contains("\"instanceCnt\":1"));
		// The instance id is host-port. The upTime value from the register body shows up among its
		// kpis.
		assertTrue(get("server/inst/kpis?serviceId=chreg&id=127.0.0.1-2").contains("\"7\""));
		// heathExpires=5: an instance not renewed for more than 5 s is stale
		Thread.sleep(8000);
		// 8 s is well past the 5 s expiry, so the instance is now listed disabled, not removed.
		assertEquals(false, query("chreg").get(0).get("enabled"));
	}

	@Test
	public void clientRunsRemoteConfigFollowsChangesRegistersAndDiscovers() throws Exception {
		final int pb = freePort(), pf = freePort(), pf2 = freePort();
		String key = run + ":conf:default:DEFAULT_GROUP:chb.properties", fw = "sml.forward.enabled=true\nsml.forward.ss.a=forward://127.0.0.1:" + pa + "/";
		// B's whole config lives in Redis under the default tenant and group: its server port and
		// a forward on pf to A.
		rt.setStr(key, "sml.server.port=" + pb + "\n" + fw + pf + "\n");
		// Published before B starts, so B's first discovery must already list it.
		publish("chold");
		// reflushable makes B poll A for config changes.
		BeanHelper.start(props("smlConf", "ch://127.0.0.1:" + pa + "/sml/v1/?dataId=chb.properties&serviceId=chb&reflushable=true", "sml.ch.server.uri",
			"http://127.0.0.1:" + pa + "/sml", "sml.ch.server.discovery", true, "sml.ioc.scan", "org.zalbevo.config,org.hw.sml.config.api").getPath());
		try {
			// B runs the forward list it read from A
			waitFor(() -> Https.newGetHttps("http://127.0.0.1:" + pf + "/sml/v1/server/queryAll").execute().contains("chold"), 30);
			final ChServiceProvider csp = BeanHelper.getBean(ChServiceProvider.class);
			assertNotNull(csp.getService("chold"));
			assertNotNull(heard.get("chold"));
			// Only the forward port changes. B must reload the config and rebuild its forward list
			// with pf2.
			rt.setStr(key, "sml.server.port=" + pb + "\n" + fw + pf2 + "\n");
			// The private forward list is read by reflection to see the reload.
			final Field ss = Forwards.class.getDeclaredField("ss");
			ss.setAccessible(true);
			waitFor(() -> ss.get(BeanHelper.getBean("smlNetForwards")).toString().contains("/" + pf2), 60);
			// Published after B is up, so only a later discovery refresh can find it.
			publish("chnew");
			// discovery refreshes at second 0 of each minute, B beats 60 s after its start
			waitFor(() -> csp.getService("chnew") != null && heard.containsKey("chnew") && get("server/query/chb").contains("contextPath"), 150);
			// B registers itself under its own server port pb, not A's.
			assertEquals("http://127.0.0.1:" + pb, query("chb").get(0).get("uri"));
		} finally {
			((AbstractConf) ((Conf) BeanHelper.getBean("smlConf")).getOriConf()).scheduler.cancel();
			BeanHelper.destroy();
			// The poller and the first forward on pf are stopped by hand so they do not keep
			// running in this JVM after the test.
			Forwards.getForwards().get(String.valueOf(pf)).stop();
		}
	}

	@Test
	public void discoveryNeverShowsAPartlyFilledMap() throws Exception {
		// 100 instances under one serviceId make a partly filled list easy to see.
		for (int i = 0; i < 100; i++) {
			Https.newPostBodyHttps(base + "server/publish").body("{\"id\":\"p" + i + "\",\"serviceId\":\"chp\",\"uri\":\"http://127.0.0.1:1\"}").execute();
		}
		final ChServiceProvider csp = new ChServiceProvider();
		// The private uri is set by reflection so the provider can run outside the container.
		Field uri = ChServiceProvider.class.getDeclaredField("uri");
		uri.setAccessible(true);
		uri.set(csp, "http://127.0.0.1:" + pa + "/sml");
		// One refresh before the reader starts, so chp exists from the first read.
		csp.reflushServices();
		Thread t = new Thread(() -> {
			for (int i = 0; i < 100; i++) csp.reflushServices();
		});
		t.start();
		// While the other thread keeps refreshing, every read must see all 100 instances. The
		// service map has to be swapped whole, never cleared and refilled.
		while (t.isAlive()) {
			Service s = csp.getService("chp");
			assertTrue(s != null && s.getInstances().size() == 100);
		}
	}

	static String publish(String serviceId) throws IOException {
		return Https.newPostBodyHttps(base + "server/publish").body("{\"id\":\"" + serviceId + "\",\"serviceId\":\"" + serviceId + "\",\"uri\":\"http://127.0.0.1:1\"}").execute();
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> query(String serviceId) throws IOException {
		return JsonMapperFactory.createJsonMapper().toObj(get("server/query/" + serviceId), List.class);
	}

	static String get(String path) throws IOException {
		return Https.newGetHttps(base + path).execute();
	}

	static void waitFor(Callable<Boolean> done, int seconds) throws Exception {
		// This polls every 500 ms. An IOException counts as not ready, and any other exception
		// fails at once.
		for (long end = System.currentTimeMillis() + seconds * 1000L;; Thread.sleep(500)) {
			try {
				if (done.call()) return;
			} catch (IOException e) {
				// not up yet
			}
			// Checked after each attempt, so the condition runs at least once even with a tiny
			// timeout.
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static int freePort() throws IOException {
		// Port 0 makes the OS choose a free port. The socket is closed before the port is handed
		// out.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static File props(Object... kvs) throws IOException {
		Properties p = new Properties();
		// Arguments are key, value pairs. Values pass through String.valueOf, so ints and booleans
		// may be given as they are.
		for (int i = 0; i < kvs.length; i += 2) p.setProperty((String) kvs[i], String.valueOf(kvs[i + 1]));
		File f = File.createTempFile("center", ".properties");
		f.deleteOnExit();
		try (OutputStream os = new FileOutputStream(f)) {
			p.store(os, null);
		}
		return f;
	}

	static void clean() {
		// Every key format above starts with run, so this one pattern removes them all.
		for (String k : rt.keys(run + ":*")) rt.del(k);
	}
}
