package org.hw.sml.redis.task.ha;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hw.sml.FrameworkConstant;
import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.junit.After;
import org.junit.Test;

public class RedisHaTest {
	private RedisTemplate rt = new RedisTemplate("redis://127.0.0.1:6379");
	private List<String> ran = new CopyOnWriteArrayList<String>();

	@After
	public void clean() {
		BeanHelper.destroy();
		// otherProperties is static; the key would leak into later tests.
		FrameworkConstant.otherProperties.remove("ha.sessionTimeout");
		rt.del("sml:ha:test:ha");
		rt.destroy();
	}

	/** bound as the container binds the prefix "ha" */
	private RedisHa ha(String id) {
		RedisHa ha = new RedisHa();
		ha.setRedisTemplate(rt);
		Map<String, String> m = MapUtils.newLinkedHashMap();
		m.put("clusterId", "test:ha");
		m.put("instanceId", id);
		// Session lasts 5 s and is checked every second.
		m.put("sessionTimeout", "5");
		m.put("sessionCheckTime", "1");
		// Appends this instance's id to the bean "ran" each time it runs as the active one.
		m.put("executeElp", "#{ran.add(\"" + id + "\")}");
		ClassUtil.mapToBean(m, ha);
		BeanHelper.registerBean("ha", ha);
		ha.init();
		return ha;
	}

	private void waitRan(int n, long settle) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (ran.size() < n && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// more checks pass without running the expression again
		Thread.sleep(settle);
	}

	@Test
	public void oneActiveAndTheOtherTakesOver() throws Exception {
		BeanHelper.registerBean("ran", ran);
		// the container's bean "ha" beside its own "ha.*" keys
		FrameworkConstant.otherProperties.put("ha.sessionTimeout", "5");
		RedisHa a = ha("a");
		waitRan(1, 0);
		RedisHa b = ha("b");
		// 2.5 s spans two checks; b must not run while a holds the session.
		waitRan(1, 2500);
		assertEquals(Arrays.asList("a"), ran);
		a.destroy();
		// Once a is destroyed, b takes over and runs once.
		waitRan(2, 2500);
		assertEquals(Arrays.asList("a", "b"), ran);
		b.destroy();
	}
}
