package org.hw.sml.manager.support.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.hw.sml.manager.support.release.Publisher.Cmder;
import org.hw.sml.tools.IOUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The release scripts run by bash on a local release root, and the backups listed over an Fs url.
 */
public class PublisherTest {
	private File root;

	@After
	public void clean() {
		IOUtils.safeDeleteFile(root);
	}

	static void run(String... cmd) throws Exception {
		// Any nonzero exit fails the test, and inheritIO puts the command's output in the test
		// log.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@Test
	public void releaseRevertAndVersions() throws Exception {
		root = Files.createTempDirectory("rel").toFile();
		File app = new File(root, "my app"), src = new File(root, "src");
		// The app dir name holds a space, so the generated scripts must cope with a path that bash
		// would otherwise split.
		new File(app, "v1.txt").getParentFile().mkdirs();
		new File(app, "v1.txt").createNewFile();
		new File(root, "bak").mkdir();
		new File(src, "bin").mkdirs();
		// run.sh writes its first argument to ran.txt, which is read back from the app dir after
		// the run cmder passes restart.
		Files.write(new File(src, "bin/run.sh").toPath(), "echo \"$1\" > ../ran.txt\n".getBytes());
		new File(src, "bin/run.sh").setExecutable(true);
		// The release unpacks the archive found at the app path plus .tar.gz; it is packed from
		// src, so bin/run.sh ends up at app/bin/run.sh.
		run("tar", "-czf", app.getPath() + ".tar.gz", "-C", src.getPath(), ".");

		Publisher pl = new Publisher().setUrl("file:///").setRootBasePath(app.getAbsolutePath());
		Cmder release = Cmder.newTargzCmder(pl);
		run("bash", "-ec", release.getScript());
		assertTrue(new File(app, "bin/run.sh").exists());
		assertFalse(new File(app, "v1.txt").exists());
		assertEquals(Arrays.asList(release.getMsg()), pl.listVersion());

		run("bash", "-ec", Cmder.newRunCmder(pl, "restart").getScript());
		assertEquals("restart\n", new String(Files.readAllBytes(new File(app, "ran.txt").toPath())));

		Thread.sleep(1100);
		Cmder revert = Cmder.newRevert(pl, release.getMsg());
		run("bash", "-ec", revert.getScript());
		assertTrue(new File(app, "v1.txt").exists());
		assertEquals(Arrays.asList(revert.getMsg()), pl.listVersion());
	}
}
