package org.hw.sml.redis;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * Extra redis-server processes for the tests, on free loopback ports in a temp dir.
 */
public class RedisServers {
	private final List<Process> processes = new ArrayList<Process>();
	private final File dir;

	public RedisServers() throws Exception {
		dir = Files.createTempDirectory("redis").toFile();
	}

	/**
	 * Binds an ephemeral loopback port, closes it and hands back its number for redis-server to
	 * bind.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** starts redis-server (conf may be null) and waits until it answers PING */
	public int start(String conf, String... args) throws Exception {
		int port = freePort();
		// One dir per port keeps each server's conf, log and cluster files apart.
		File d = new File(dir, String.valueOf(port));
		d.mkdirs();
		List<String> cmd = new ArrayList<String>(Arrays.asList("redis-server"));
		if (conf != null) {
			File f = new File(d, "redis.conf");
			Files.write(f.toPath(), conf.getBytes());
			cmd.add(f.getPath());
		}
		// Options after the conf file override it; an empty --save turns off snapshots.
		cmd.addAll(Arrays.asList("--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "", "--dir", d.getPath()));
		cmd.addAll(Arrays.asList(args));
		processes.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(d, "log")).start());
		// PING is retried every 100 ms for up to 30 s; after that the last connect error is
		// rethrown.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Jedis jedis = new Jedis("127.0.0.1", port)) {
				jedis.ping();
				return port;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** a cluster of n masters sharing the slots; waits until every node is ok */
	public List<Integer> cluster(int n) throws Exception {
		List<Integer> ports = new ArrayList<Integer>();
		List<String> cmd = new ArrayList<String>(Arrays.asList("redis-cli", "--cluster", "create"));
		for (int i = 0; i < n; i++) {
			// Each node gets its own free cluster bus port, apart from its client port.
			ports.add(start(null, "--cluster-enabled", "yes", "--cluster-port", String.valueOf(freePort()), "--cluster-node-timeout", "30000"));
			cmd.add("127.0.0.1:" + ports.get(i));
		}
		// Accepts the proposed slot layout without the interactive prompt.
		cmd.add("--cluster-yes");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "create.log")).start();
		if (p.waitFor() != 0) throw new IllegalStateException("cluster create failed");
		// One 60 s deadline is shared by all nodes, not 60 s each.
		long end = System.currentTimeMillis() + 60000;
		for (int port : ports) {
			try (Jedis jedis = new Jedis("127.0.0.1", port)) {
				while (!jedis.clusterInfo().contains("cluster_state:ok")) {
					if (System.currentTimeMillis() > end) throw new IllegalStateException("cluster not ok");
					Thread.sleep(100);
				}
			}
		}
		return ports;
	}

	public void stop() throws Exception {
		for (Process p : processes) {
			p.destroy();
			p.waitFor();
		}
		processes.clear();
		// Reverse path order deletes children before their dirs, since File.delete fails on a
		// non-empty dir.
		Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
	}
}
