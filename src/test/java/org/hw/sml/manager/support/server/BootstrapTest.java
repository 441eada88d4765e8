package org.hw.sml.manager.support.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.hw.sml.support.ioc.BeanHelper;
import org.junit.After;
import org.junit.Test;

/**
 * start/stop/restart/status through the script named by sml.support.server.shell
 */
public class BootstrapTest {
	/**
	 * The path is relative to the working dir, so the files stay under target.
	 */
	private File dir = new File("target/bootstrap");

	@After
	public void destroy() {
		BeanHelper.destroy();
	}

	private void start(String shell) throws Exception {
		dir.mkdirs();
		File props = new File(dir, "sml.properties");
		FileWriter w = new FileWriter(props);
		// With no shell the property is left out entirely, which restart reports as not
		// configured.
		w.write("sml.ioc.scan=org.zalbevo.none\n" + (shell == null ? "" : "sml.support.server.shell=" + shell + "\n"));
		w.close();
		BeanHelper.start(props.getPath());
	}

	@Test
	public void restartRunsTheConfiguredScript() throws Exception {
		File script = new File(dir, "run.sh");
		dir.mkdirs();
		FileWriter w = new FileWriter(script);
		w.write("#!/bin/sh\necho \"$1 done\"\necho err >&2\n");
		w.close();
		script.setExecutable(true);
		start(script.getAbsolutePath());
		Bootstrap b = Bootstrap.getInstance();
		// Each operation returns the script's stdout followed by its stderr, and the script gets
		// the operation name as its first argument.
		assertEquals("restart done\nerr\n", b.restart());
		assertEquals("start done\nerr\n", b.start());
		assertEquals("stop done\nerr\n", b.stop());
		assertEquals("status done\nerr\n", b.doOperator("status"));
		assertEquals("不支持操作：reload", b.doOperator("reload"));
	}

	@Test
	public void missingOrUnconfiguredScript() throws Exception {
		start(null);
		assertEquals("未配置：sml.support.server.shell", Bootstrap.getInstance().restart());
		// The first context is destroyed so the second start reads the new properties.
		BeanHelper.destroy();
		String missing = new File(dir, "none.sh").getAbsolutePath();
		start(missing);
		assertEquals("脚本:[" + missing + "]不存在", Bootstrap.getInstance().stop());
	}
}
