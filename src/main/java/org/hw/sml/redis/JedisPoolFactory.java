package org.hw.sml.redis;

import java.util.LinkedHashSet;
import java.util.Set;

import org.hw.sml.tools.Urls;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * 单机连接池: redis://[:password@]host[:port][/database][?timeout=&amp;database=&amp;maxTotal=&amp;maxIdle=&amp;minIdle=&amp;maxWaitMillis=&amp;testOnBorrow=]
 * 分片、哨兵、集群的工厂也用这里的参数解析
 */
public class JedisPoolFactory {

	public static JedisPool create(String url) {
		Urls urls = new Urls(url);
		return new JedisPool(poolConfig(urls), urls.getHost(), port(urls), timeout(urls), password(urls), database(urls));
	}

	public static JedisPoolConfig poolConfig(Urls urls) {
		JedisPoolConfig cfg = new JedisPoolConfig();
		cfg.setMaxTotal(urls.get("maxTotal", cfg.getMaxTotal(), Integer.class));
		cfg.setMaxIdle(urls.get("maxIdle", cfg.getMaxIdle(), Integer.class));
		cfg.setMinIdle(urls.get("minIdle", cfg.getMinIdle(), Integer.class));
		cfg.setMaxWaitMillis(urls.get("maxWaitMillis", cfg.getMaxWaitMillis(), Long.class));
		cfg.setTestOnBorrow(urls.get("testOnBorrow", cfg.getTestOnBorrow(), Boolean.class));
		return cfg;
	}

	public static int port(Urls urls) {
		return urls.getPort() > 0 ? urls.getPort() : Protocol.DEFAULT_PORT;
	}

	/**
	 * 连接及读超时(ms),默认2000
	 */
	public static int timeout(Urls urls) {
		return urls.get("timeout", Protocol.DEFAULT_TIMEOUT, Integer.class);
	}

	public static String password(Urls urls) {
		String password = urls.getPassword();
		return password == null || password.isEmpty() ? null : password;
	}

	/**
	 * 参数database,否则路径的第一段,默认0
	 */
	public static int database(Urls urls) {
		String db = urls.get("database", urls.getPaths().isEmpty() ? null : urls.getPaths().get(0));
		return db == null ? Protocol.DEFAULT_DATABASE : Integer.parseInt(db);
	}

	/**
	 * 地址中的host:port及参数hostAndPorts列出的各节点
	 */
	public static Set<String> hostAndPorts(Urls urls) {
		Set<String> result = new LinkedHashSet<String>();
		if (urls.getHost() != null) {
			result.add(urls.getHost() + ":" + port(urls));
		}
		String hps = urls.getParams().get("hostAndPorts");
		if (hps != null) {
			for (String hp : hps.split(",")) {
				if (!hp.trim().isEmpty()) {
					result.add(hp.trim());
				}
			}
		}
		return result;
	}
}
