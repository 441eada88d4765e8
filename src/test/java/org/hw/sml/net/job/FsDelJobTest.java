package org.hw.sml.net.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.hw.sml.support.ioc.BeanHelper;
import org.hw.sml.tools.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The old-file cleanup job over a local dir url.
 */
public class FsDelJobTest {
	private File dir;

	@Before
	public void dir() throws Exception {
		dir = Files.createTempDirectory("del").toFile();
	}

	@After
	public void clean() {
		BeanHelper.destroy();
		IOUtils.safeDeleteFile(dir);
	}

	private File file(String name, int hoursOld) throws Exception {
		File f = new File(dir, name);
		f.createNewFile();
		// The long literal keeps the product from overflowing int; 5 hours back is 18,000,000 ms
		// before now.
		f.setLastModified(System.currentTimeMillis() - hoursOld * 3600000L);
		return f;
	}

	/**
	 * started with cron.job.* settings: the files older than htime hours go, the newer stay
	 */
	@Test
	public void deletesOldFilesFromConfiguration() throws Exception {
		File old = file("old.log", 5), young = file("young.log", 1), conf = new File(dir, "job.properties");
		Files.write(conf.toPath(), ("sml.cron.enabled=true\ncron.job.fsdel.class=" + FsDelJob.class.getName() + "\ncron.job.fsdel.cron=* * * * * ?\n"
				+ "cron.job.fsdel.dir=file://" + dir.getAbsolutePath() + "\ncron.job.fsdel.htime=3\n").getBytes());
		BeanHelper.start(conf.getAbsolutePath());
		// The cron fires every second, so this polls up to 300 × 100 ms = 30 s for the old file to
		// go before asserting either way.
		for (int i = 0; i < 300 && old.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(old.exists());
		assertTrue(young.exists());
	}

	/**
	 * type 1 keeps the newest leaveLimit files of each name pattern; type 3 drops dated sub-dirs
	 * older than htime hours, whatever they hold, and leaves other dirs alone
	 */
	@Test
	public void leaveLimitAndDatedDirs() throws Exception {
		// Only a1..a3 match "a\d"; b is the oldest file but matches no pattern, so leaveLimit
		// never counts it.
		File a1 = file("a1.log", 3), a2 = file("a2.log", 2), a3 = file("a3.log", 1), b = file("b.log", 9);
		FsDelJob job = new FsDelJob();
		job.setDir("file://" + dir.getAbsolutePath());
		job.setType("1");
		job.setMname("a\\d");
		job.setLeaveLimit(2);
		job.execute();
		assertFalse(a1.exists());
		assertTrue(a2.exists() && a3.exists() && b.exists());

		// "20200101" is far older than 48 hours even with a file deep inside; today's dir is
		// younger, and "keep" has no date name.
		File old = new File(dir, "20200101"), today = new File(dir, new SimpleDateFormat("yyyyMMdd").format(new Date())), other = new File(dir, "keep");
		new File(old, "sub").mkdirs();
		new File(old, "sub/x.log").createNewFile();
		today.mkdir();
		other.mkdir();
		job.setType("3");
		job.setHtime(48);
		job.execute();
		assertFalse(old.exists());
		assertTrue(today.exists() && other.exists() && b.exists());
	}
}
