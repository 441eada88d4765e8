package org.hw.sml.support.ioc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.hw.sml.support.el.ElException;
import org.hw.sml.support.ioc.bean.ConfigBean;
import org.hw.sml.tools.MapUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zalbevo.iocsample.Pojo;
import org.zalbevo.iocsample.SampleService;

public class BeanHelperTest {
	private File file;

	@Before
	public void writeProperties() throws Exception {
		Properties p = new Properties();
		p.setProperty("sml.ioc.scan", "org.zalbevo.iocsample");
		p.setProperty("t.cfg.label", "L1");
		p.setProperty("t.pojo.name", "alpha");
		p.setProperty("t.pojo.port", "81");
		p.setProperty("t.pojo.ss[0]", "socks://h:1081/0?allowIps=a,b");
		p.setProperty("t.pojo.ss[1]", "forward://127.0.0.1:1/2");
		p.setProperty("t.pojo.datasource.db1.url", "jdbc:hsqldb:mem:x");
		p.setProperty("t.svc.mode", "fast");
		p.setProperty("t.port", "90");
		p.setProperty("t.name", "n1");
		p.setProperty("t.empty", "");
		p.setProperty("t.on", "TRUE");
		p.setProperty("t.off", "false");
		p.setProperty("greeting", "hi");
		file = File.createTempFile("sml", ".properties");
		try (OutputStream os = new FileOutputStream(file)) {
			p.store(os, null);
		}
	}

	@After
	public void destroy() {
		BeanHelper.destroy();
		file.delete();
	}

	@Test
	public void startMakesBindsAndInitsConfigBeans() {
		BeanHelper.start(file.getPath());
		Pojo pojo = (Pojo) BeanHelper.getBean("pojo");
		assertTrue(pojo.inited);
		assertEquals("alpha", pojo.name);
		assertEquals(81, pojo.port);
		assertSame(pojo, BeanHelper.getBean(Pojo.class));
	}

	@Test
	public void containerRules() {
		BeanHelper.start(file.getPath());
		// before configs by order, then after configs; OffConfig's condition fails
		List<String> configs = MapUtils.newArrayList();
		for (ConfigBean configBean : BeanHelper.getConfigBeans()) {
			configs.add(configBean.getClazz().getSimpleName());
		}
		assertEquals(Arrays.asList("FirstConfig", "CondConfig", "LateConfig"), configs);
		for (String name : new String[] { "on", "exists", "pkg" }) {
			assertNotNull(name, BeanHelper.getBean(name));
		}
		for (String name : new String[] { "off", "unset", "empty", "noPkg", "otherBuffer", "offConfigBean" }) {
			assertNull(name, BeanHelper.getBean(name));
		}
		assertEquals("L1", BeanHelper.getBean("label"));
		// prefix binding of collections
		Pojo pojo = (Pojo) BeanHelper.getBean("pojo");
		assertEquals(Arrays.asList("socks://h:1081/0?allowIps=a,b", "forward://127.0.0.1:1/2"), pojo.ss);
		assertEquals("jdbc:hsqldb:mem:x", pojo.datasource.get("db1.url"));
		// injection by type, by name, from a property, @Val; the missing bean did not stop the start
		assertSame(BeanHelper.getBean("buffer"), pojo.buf);
		assertEquals("L1", pojo.label);
		assertEquals(90, pojo.keyPort);
		assertEquals("n1-x", pojo.val);
		assertNull(pojo.missing);
		// the bean class is bound, and injected before the after config uses it
		assertEquals("fast", ((SampleService) BeanHelper.getBean("sampleService")).mode);
		assertEquals("alpha", BeanHelper.getBean("late"));
	}

	@Test
	public void evelVSeesBeansAndProperties() throws Exception {
		BeanHelper.start(file.getPath());
		assertEquals("alpha-hi", BeanHelper.evelV("#{pojo.name + \"-\" + greeting}"));
		assertEquals("n1", BeanHelper.evelV("${t.name}"));
		assertNull(BeanHelper.evelV(null));
		try {
			BeanHelper.evelV("#{nosuch.call()}");
			fail();
		} catch (ElException e) {
		}
	}
}
