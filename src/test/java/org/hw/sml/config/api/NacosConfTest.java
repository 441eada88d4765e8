package org.hw.sml.config.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.hw.sml.config.factory.NacosConfProvider;
import org.hw.sml.support.conf.Conf;
import org.hw.sml.support.conf.Listener;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.Https;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NacosConfTest {
	private static Process stub;
	private static String addr;

	@BeforeClass
	public static void startStub() throws Exception {
		// This runs the stub from its source file. Its first output line ends with ":" and the
		// port it listens on.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NacosStub.java").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		// Everything after the last colon of that line is taken as the port.
		addr = "127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1);
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	private static void publish(String content) throws Exception {
		Https.newPostHttps("http://" + addr + "/nacos/v1/cs/configs").param("dataId", "nacos.properties").param("content", content).execute();
	}

	@Test
	public void readsListensRegistersAndLists() throws Exception {
		publish("nacos.a=1\n");
		Properties p = new Properties();
		p.put("serverAddr", addr);
		p.put("dataId", "nacos.properties");
		p.put("reflushable", "true");
		p.put("serviceId", "nacossvc");
		p.put("weight", "3");
		Conf conf = new NacosConfProvider().createConf("nacos", p);
		assertEquals("1", conf.getProperties().getProperty("nacos.a"));
		final BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
		conf.addListener(new Listener() {
			public void receiveConfigInfo(String configInfo) {
				changes.add(configInfo);
			}
		});
		publish("nacos.a=2\n");
		// Waits up to 60 s. The listener receives the full new content, not a diff.
		assertEquals("nacos.a=2\n", changes.poll(60, TimeUnit.SECONDS));
		assertEquals("2", conf.getProperties().getProperty("nacos.a"));
		// registered at init with its weight; the wrappers drop the weight and keep the answer
		String id = conf.getOriConf().getInstanceIds("nacossvc", null, true);
		// The raw id is ip:port:weight, and the port may be negative. Here the weight is the 3 set
		// above.
		assertTrue(id, id.matches("[\\d.]+:-?\\d+:3"));
		// The wrapped Conf gives the same id without the trailing ":3".
		assertEquals(id.substring(0, id.lastIndexOf(':')), conf.getInstanceIds("nacossvc", null, true));
		// from the start, the instance registers with the local sml.server.port at once
		File file = File.createTempFile("nacos", ".properties");
		// Port 18017 must appear in the registered id below.
		Files.write(file.toPath(), ("smlConf=nacos://" + addr + "/nacos/v1/?dataId=nacos.properties&serviceId=startsvc\nsml.server.port=18017\nsml.ioc.scan=org.hw.sml.config.nacos").getBytes());
		BeanHelper.start(file.getPath());
		Conf started = (Conf) BeanHelper.getBean("smlConf");
		BeanHelper.destroy();
		// No weight is configured, so it registers with weight 1.
		assertTrue(started.getOriConf().getInstanceIds("startsvc", null, true).matches("[\\d.]+:18017:1"));
		stub.destroy();
		stub.waitFor();
		// The server is gone, yet the wrapped Conf still returns the last answer it got.
		assertEquals(id.substring(0, id.lastIndexOf(':')), conf.getInstanceIds("nacossvc", null, true));
		((AbstractConf) conf.getOriConf()).scheduler.cancel();
	}

	@Test
	public void weightedPickPutsTheChosenFirstAndKeepsTheRest() {
		Map<String, Integer> uris = new LinkedHashMap<String, Integer>();
		uris.put("h1:1", 0);
		uris.put("h2:2", 5);
		uris.put("h3:3", 0);
		// Only h2 has weight, so it is always picked. The others follow in insertion order.
		assertEquals(Arrays.asList("h2:2", "h1:1", "h3:3"), LbConfWrapper.getLbResult(uris));
	}
}
