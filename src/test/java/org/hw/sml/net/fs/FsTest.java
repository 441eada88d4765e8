package org.hw.sml.net.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.hw.sml.manager.support.release.Publisher;
import org.hw.sml.net.Ftps;
import org.hw.sml.tools.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One url, one Fs: the same file jobs over file://, ftp:// and sftp:// on loopback.
 */
public class FsTest {
	private File root;

	@Before
	public void dirs() throws Exception {
		root = Files.createTempDirectory("fs").toFile();
		new File(root, "base").mkdir();
	}

	@After
	public void clean() {
		IOUtils.safeDeleteFile(root);
	}

	static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * mkdir, write (both forms), list by the dated dir and name regex, read, rename, delete
	 */
	private void fileJobs(String base, String query) throws Exception {
		// The default strategy fills {yyyyMMdd} with today's date, and only names matching .*\.txt
		// are listed.
		Fs fs = Fs.FsFactory.createFs(base + "/base/{yyyyMMdd}/.*\\.txt?dirStrategy=default" + query);
		try {
			fs.login();
			// The strategy returns an array of dirs; with one pattern, the first entry is today's
			// dir.
			String dir = fs.getDirStrategy().getDir(fs.getUrls().getPrePath(), fs.getUrls().getParams())[0];
			assertEquals(today(), dir.substring(dir.lastIndexOf('/') + 1));
			fs.mkdir(dir);
			fs.put(dir + "/a.txt", new ByteArrayInputStream("hello".getBytes()));
			OutputStream os = fs.put(dir + "/b.csv");
			os.write("x,y".getBytes());
			os.close();
			// b.csv is not listed because the url pattern keeps only .txt names.
			assertEquals(Collections.singletonList(dir + "/a.txt"), fs.list());
			InputStream is = fs.get(dir + "/a.txt");
			assertEquals("hello", IOUtils.toString(is));
			is.close();
			fs.rename(dir, "a.txt", "c.txt");
			assertEquals(Collections.singletonList(dir + "/c.txt"), fs.list());
			// del returns the number of files deleted, here 1.
			assertEquals(1, fs.del(dir + "/c.txt"));
			assertArrayEquals(new String[] { "b.csv" }, fs.ls(dir));
			// 1590969600000 ms is 2020-06-01 00:00 UTC, so the year reads 2020 in any time zone.
			// The servers share the same root, so this works over ftp and sftp too.
			new File(root, "base/" + today() + "/b.csv").setLastModified(1590969600000L);
			assertEquals("2020", new SimpleDateFormat("yyyy").format(fs.lsf(dir).get(0).getLasttime()));
		} finally {
			fs.disConnect();
		}
		// Checked after disConnect: the stream form of put has reached the disk.
		assertEquals("x,y", new String(Files.readAllBytes(new File(root, "base/" + today() + "/b.csv").toPath())));
	}

	/**
	 * an Fs bound to base/ with the file base/sub/s.txt
	 */
	private Fs subdirFs(String url, String query) throws Exception {
		new File(root, "base/sub").mkdirs();
		Files.write(new File(root, "base/sub/s.txt").toPath(), "s".getBytes());
		Fs fs = Fs.FsFactory.createFs(url + "/base/?" + query);
		fs.login();
		return fs;
	}

	@Test
	public void localFiles() throws Exception {
		fileJobs("file://" + root.getAbsolutePath(), "");
	}

	@Test
	public void ftp() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 picks a free port, read back from the factory's listener once the server has
		// started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("u6");
		user.setPassword("p6");
		user.setHomeDirectory(root.getAbsolutePath());
		// WritePermission is needed for mkdir, put, rename and del.
		user.setAuthorities(Arrays.asList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			String url = "ftp://u6:p6@127.0.0.1:" + factory.getListener("default").getPort();
			fileJobs(url, "&encoding=UTF-8");
			// a listed subdirectory gives paths in it; an entry the parser cannot date still lists, undated
			Fs fs = subdirFs(url, "encoding=UTF-8");
			try {
				// Neither date format matches a listing line, so the parser cannot date the entry.
				FTPClientConfig undated = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
				undated.setDefaultDateFormatStr("yyyy-MM-dd");
				undated.setRecentDateFormatStr("yyyy-MM-dd");
				((FTPClient) fs.getClient()).configure(undated);
				F f = fs.lsf("base/sub").get(0);
				// A listed path keeps the whole url, query included.
				assertEquals(url + "/base/sub/s.txt?encoding=UTF-8", f.getFilepath());
				assertNull(f.getLasttime());
			} finally {
				fs.disConnect();
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void sftp() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((u, p, s) -> "u6".equals(u) && "p6".equals(p));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The sftp root is the temp root, as the ftp home is.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		try {
			String url = "sftp://u6:p6@127.0.0.1:" + sshd.getPort();
			// StrictHostKeyChecking=no accepts the host key the test server generates.
			fileJobs(url, "&StrictHostKeyChecking=no");
			// a listed subdirectory gives paths in it
			Fs fs = subdirFs(url, "StrictHostKeyChecking=no");
			try {
				assertEquals(url + "/base/sub/s.txt?StrictHostKeyChecking=no", fs.lsf("base/sub").get(0).getFilepath());
			} finally {
				fs.disConnect();
			}
			// a release uploads over sftp; its scripts answer null there
			new File(root, "bak/app---1").mkdirs();
			Publisher pl = Publisher.newDefaultAllPublisher("sftp://u6:p6@127.0.0.1:" + sshd.getPort() + "/?StrictHostKeyChecking=no", "/app", new ByteArrayInputStream("tgz".getBytes()));
			pl.publish();
			assertNull(pl.getCmders().get(0).getResponse());
			// The upload lands as app.tar.gz beside /app under the sftp root.
			assertEquals("tgz", new String(Files.readAllBytes(new File(root, "app.tar.gz").toPath())));
			assertEquals(Arrays.asList("1"), pl.listVersion());
		} finally {
			sshd.stop(true);
		}
	}

	/**
	 * The default strategy writes today into every {pattern}; an unknown name gives no strategy.
	 */
	@Test
	public void dirStrategy() throws Exception {
		Date now = new Date();
		// No params are passed, and each {pattern} is replaced by today's date in that format.
		String[] dirs = Ftps.dirStrategys.get("default").getDir("/d/{yyyy}/x{yyyyMMdd}", null);
		assertArrayEquals(new String[] { new SimpleDateFormat("'/d/'yyyy'/x'yyyyMMdd").format(now) }, dirs);
		// dirStrategy=none names no known strategy, so the Fs gets none.
		Fs fs = Fs.FsFactory.createFs("file://" + root.getAbsolutePath() + "/{x}/.*?dirStrategy=none");
		fs.login();
		assertNull(fs.getDirStrategy());
	}
}
