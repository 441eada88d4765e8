package org.hw.sml.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.hw.sml.redis.RedisTemplate.RT;
import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisSentinelPool;

public class RedisTemplateTest {
	/**
	 * Every key shares this prefix so stop can delete them after each mode.
	 */
	private static final String K = "test:rt:";
	private RedisServers servers;
	private RedisTemplate rt;

	@After
	public void stop() throws Exception {
		if (rt != null) {
			for (String s : Arrays.asList("s", "n", "h", "l", "set", "z", "o", "lock")) {
				rt.del(K + s);
			}
			rt.destroy();
		}
		if (servers != null) servers.stop();
	}

	/** the template's calls, each checked against Redis's own answer */
	private void exercise(RT mode) throws Exception {
		assertEquals(mode, rt.getRt());
		assertEquals("OK", rt.setStr(K + "s", "v1"));
		assertEquals("v1", rt.getStr(K + "s"));
		assertEquals("v1", rt.execute("get", String.class, K + "s"));
		// incr on a missing key starts from 0, so adding 3 gives 3.
		assertEquals(3L, rt.incr(K + "n", 3));
		assertEquals(Long.valueOf(1), rt.hsetStr(K + "h", "f", "x"));
		rt.hset(K + "h", "o", new ArrayList<Integer>(Arrays.asList(1, 2)));
		assertEquals("x", rt.hgetStr(K + "h", "f"));
		assertEquals(Arrays.asList(1, 2), rt.hget(K + "h", "o"));
		assertTrue(rt.hexists(K + "h", "f"));
		assertEquals(new HashSet<String>(Arrays.asList("f", "o")), rt.hkeys(K + "h"));
		assertEquals(2L, rt.rpush(K + "l", "a", "b"));
		assertEquals(3L, rt.lpush(K + "l", "z"));
		assertEquals(Arrays.asList("z", "a", "b"), rt.lrange(K + "l", 0, -1));
		assertEquals("b", rt.rpop(K + "l"));
		assertEquals("z", rt.lpop(K + "l"));
		// The list holds only "a" after both pops; blpop answers key then value and waits at most
		// 1 s.
		assertEquals(Arrays.asList(K + "l", "a"), rt.blpop(1, K + "l"));
		rt.sadd(K + "set", "a", "b");
		rt.srem(K + "set", "a");
		assertEquals(Collections.singleton("b"), rt.smembers(K + "set"));
		rt.zadd(K + "z", 2, "b");
		rt.zadd(K + "z", 1, "a");
		// Members come back in score order, not insertion order.
		assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(rt.zrangeByScore(K + "z", 0, 5)));
		// Only "b" (score 2) lies in [1.5, 3].
		assertEquals(Long.valueOf(1), rt.zcount(K + "z", 1.5, 3));
		assertEquals(Long.valueOf(-1), rt.ttl(K + "s"));
		rt.expire(K + "s", 100);
		assertTrue(rt.ttl(K + "s") > 50);
		// "v1" is 2 bytes long.
		assertEquals(Long.valueOf(2), rt.strlen(K + "s"));
		rt.set(K + "o", new java.util.Date(7));
		assertEquals(new java.util.Date(7), rt.get(K + "o"));
		// setnx answers "OK" when it sets the key and null while the key exists.
		assertEquals("OK", rt.setnx(K + "lock", "r1", 30));
		assertNull(rt.setnx(K + "lock", "r2", 30));
		assertFalse(rt.unLock(K + "lock", "r2"));
		assertTrue(rt.unLock(K + "lock", "r1"));
		assertTrue(rt.lock(K + "lock", "r2", 30));
		// The list is absent: Redis drops a list once blpop has emptied it.
		List<String> all = Arrays.asList(K + "s", K + "n", K + "h", K + "set", K + "z", K + "o", K + "lock");
		assertEquals(new HashSet<String>(all), rt.keys(K + "*"));
		assertEquals(new HashSet<String>(all), new HashSet<String>(rt.scan(K + "*")));
		assertEquals(1L, rt.del(K + "o"));
		assertFalse(rt.exists(K + "o"));
		assertEquals(2L, rt.del(K + "n", K + "set"));
	}

	@Test
	public void singleNode() throws Exception {
		rt = new RedisTemplate("redis://127.0.0.1:6379?timeout=10000");
		exercise(RT.jedisPool);
	}

	@Test
	public void shardedUrl() throws Exception {
		servers = new RedisServers();
		int a = servers.start(null), b = servers.start(null);
		rt = new RedisTemplate("shard://127.0.0.1:" + a + "?hostAndPorts=127.0.0.1:" + b);
		exercise(RT.shard);
	}

	@Test
	public void sentinelUrl() throws Exception {
		servers = new RedisServers();
		int master = servers.start(null);
		// Quorum 1, so this single sentinel is enough to name the master.
		int sentinel = servers.start("sentinel monitor mymaster 127.0.0.1 " + master + " 1\n", "--sentinel");
		rt = new RedisTemplate("redis://127.0.0.1:" + sentinel + "/0?master=mymaster");
		exercise(RT.jedisSentinelPool);
		// a template given the pool keeps it while the master is read-only for a moment
		RedisTemplate given = new RedisTemplate(new JedisSentinelPool("mymaster", Collections.singleton("127.0.0.1:" + sentinel)));
		try (Jedis m = new Jedis("127.0.0.1", master)) {
			// Turns the master into a replica of an unreachable address, so it refuses writes.
			m.slaveof("127.0.0.1", 18399); // nothing listens there
			try {
				given.setStr(K + "s", "v2");
				fail("written to a replica");
			} catch (RuntimeException e) {
				// expected: read only replica
			}
			// Restores the master before the write that must succeed.
			m.slaveofNoOne();
		}
		assertEquals("OK", given.setStr(K + "s", "v2"));
		given.destroy();
	}

	@Test
	public void clusterUrl() throws Exception {
		servers = new RedisServers();
		List<Integer> ports = servers.cluster(3);
		// The other two nodes are given through hostAndPorts.
		rt = new RedisTemplate("redis://127.0.0.1:" + ports.get(0) + "?hostAndPorts=127.0.0.1:" + ports.get(1) + ",127.0.0.1:" + ports.get(2));
		exercise(RT.jedisCluster);
	}
}
