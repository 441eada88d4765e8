/*
 * Wraps the Jedis client so the same calls work against one plain connection, a connection pool, a
 * sentinel pool, a cluster or a sharded pool. The rt field records which of these is configured,
 * and every data method packs its command into an RSCallback with one body per client type.
 * executeAll routes it: shard mode goes to executeShard, cluster mode to executeCluster, and the
 * rest to execute, which borrows a connection and hands it back in a finally block. Serializable
 * values are stored as serialized bytes under byte keys, while the Str variants store plain
 * strings. The no-argument constructor needs setUrl and then init before any call.
 */
package org.hw.sml.redis;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hw.sml.redis.cluster.JedisClusterFactory;
import org.hw.sml.redis.concurrent.RLock;
import org.hw.sml.redis.concurrent.RateLimiter;
import org.hw.sml.redis.sentinel.JedisSentinelFactory;
import org.hw.sml.redis.sharded.JedisShardedFactory;
import org.hw.sml.tools.Assert;
import org.hw.sml.tools.ClassUtil;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.SerializationUtils;
import org.hw.sml.tools.Urls;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Holds one configured backend at a time. Only the field that matches rt is expected to be
 * non-null; the other connection fields stay unset.
 */
@SuppressWarnings("deprecation")
public class RedisTemplate {

	/**
	 * Single connection used only while rt is RT.jedis; the Jedis constructor sets it, and every
	 * pool or url path leaves it null.
	 */
	private Jedis jedis;
	/**
	 * Starts as RT.jedis so a template built from a bare Jedis needs no further setup; init and
	 * the pool constructors overwrite it.
	 */
	private RT rt = RT.jedis;
	private JedisPool jedisPool;
	private JedisSentinelPool jedisSentinelPool;
	private JedisCluster jedisCluster;
	private ShardedJedisPool shardedJedisPool;
	/**
	 * Kept after init so the sentinel recovery in execute can rebuild the pool from the same text;
	 * it stays null for templates built directly from a pool or connection.
	 */
	private String url;

	/**
	 * Static, so it is shared by every instance: reflective lookups made by one template are
	 * reused by all others. Keys carry a client-type prefix, so the same method name on Jedis,
	 * JedisCluster and ShardedJedis caches separately.
	 */
	private static Map<String, Method> methodCaches = MapUtils.newConcurrentHashMap();

	/**
	 * Boxed 1L compared against the eval result in unLock, because eval returns an Object and the
	 * script's successful del yields a Long 1.
	 */
	private static final Long SC = 1L;

	
	/**
	 * Leaves every connection field null; getResource will fail until setUrl and init have run.
	 */
	public RedisTemplate() {
	}
	/**
	 * Parses the url right away through init, so the template is usable as soon as it is built.
	 */
	public RedisTemplate(String url) {
		this.url = url;
		init();
	}

	@SuppressWarnings("deprecation")
	public void init() {
		// The order of the checks below sets precedence. A "shard" schema wins even if the
		// parameters also contain master or hostAndPorts; a master parameter wins over
		// hostAndPorts. Anything else falls through to a single pool.
		Urls urls = new Urls(url);

		if (urls.getSchema().equals("shard")) {
			shardedJedisPool = JedisShardedFactory.create(url);
			rt = RT.shard;
		} else if (urls.getParams().get("master") != null) {
			jedisSentinelPool = JedisSentinelFactory.create(url);
			rt = RT.jedisSentinelPool;
		} else if (urls.getParams().get("hostAndPorts") != null) {
			jedisCluster = JedisClusterFactory.create(url);
			rt = RT.jedisCluster;
		} else {
			jedisPool = JedisPoolFactory.create(url);
			rt = RT.jedisPool;
		}
	}

	/**
	 * Sets rt to match the pool given, so execute borrows from it and close0 returns connections
	 * to it.
	 */
	public RedisTemplate(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
		rt = RT.jedisPool;
	}

	/**
	 * Leaves rt at its default RT.jedis, so getResource hands out this very connection on every
	 * call and close0 closes its client afterwards, because no pool is set.
	 */
	public RedisTemplate(Jedis jedis) {
		this.jedis = jedis;
	}

	public RedisTemplate(JedisSentinelPool jedisSentinelPool) {
		this.jedisSentinelPool = jedisSentinelPool;
		rt = RT.jedisSentinelPool;
	}

	/**
	 * 获取jedis单机实例
	 * 
	 * @return
	 */
	public Jedis getResource() {
		// Cluster and shard modes fall into the default branch and get the jedis field, which
		// those modes do not set, so Assert.notNull receives null and rejects the call.
		Jedis jd = null;
		switch (rt) {
		case jedisPool:
			jd = jedisPool.getResource();
			break;
		case jedisSentinelPool:
			jd = jedisSentinelPool.getResource();
			break;
		default:
			jd = jedis;
			break;
		}
		Assert.notNull(jd, "jedis or poolJedis or jedisSentinelPool  is not null!");
		return jd;
	}

	public JedisCluster getCluster() {
		return jedisCluster;
	}

	/**
	 * 单机执行
	 * 
	 * @param call
	 * @return
	 */
	public <T> T execute(RedisCallback<T> call) {
		// Borrows one connection per call, so a callback must not keep the Jedis after it returns;
		// the finally block gives it back even when the callback throws.
		Jedis jedise = null;
		try {
			jedise = getResource();
			return call.doJedisCallback(jedise);
		} catch (Exception e) {
			// Recovery for sentinel mode. When a write reaches a node answering "read only
			// replica", the pool is closed and rebuilt from url under the instance lock, so later
			// calls reach the current master. The failing call itself is still rethrown; it is not
			// retried.
			if (rt.equals(RT.jedisSentinelPool)) {
				if (e instanceof JedisDataException) {
					// Requires url, because init has nothing to parse for a template built from a
					// ready sentinel pool; such templates just rethrow.
					if (url != null && e.getMessage() != null && e.getMessage().contains("read only replica")) {
						synchronized (this) {
							jedisSentinelPool.close();
							init();
						}
					}
				}
			}
			// Every failure, including checked ones, is wrapped in RuntimeException with the
			// original as its cause.
			throw new RuntimeException(e);
		} finally {
			// Runs after any rebuild above, so close0 hands the connection to whatever pool the
			// field holds at that moment; close discards any exception from that.
			if (jedise != null) {
				this.close(jedise);
			}
		}
	}

	/**
	 * Passes the shared JedisCluster straight through with no borrowing, wrapping or cleanup, so
	 * exceptions from the callback reach the caller unchanged.
	 */
	public <T> T executeCluster(JedisClusterCallback<T> call) {
		return call.doJedisClusterCallback(getCluster());
	}

	/**
	 * Borrows a ShardedJedis from the pool and closes it in finally; failures are wrapped in
	 * RuntimeException like in execute.
	 */
	public <T> T executeShard(ShardCallback<T> call) {
		ShardedJedis shardedJedis = null;
		try {
			shardedJedis = shardedJedisPool.getResource();
			return call.doJedisShardCallback(shardedJedis);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (shardedJedis != null) {
				shardedJedis.close();
			}
		}
	}

	/**
	 * 单机或集群执行
	 * 
	 * @param call
	 * @return
	 */
	public <T> T executeRt(RtCallback<T> call) {
		// Non-cluster modes, including shard mode if this method is called directly, go to
		// execute; shard mode reaches executeShard only through executeAll.
		if (rt.equals(RT.jedisCluster)) {
			return executeCluster(call);
		}
		return execute(call);
	}

	/**
	 * 单机集群重载
	 * 
	 * @param call
	 * @return
	 */
	public <T> T executeAll(RSCallback<T> call) {
		// Checks for shard first because an RSCallback is both a ShardCallback and an RtCallback.
		// Every other mode continues to executeRt's cluster or single-connection split.
		if (rt.equals(RT.shard)) {
			return executeShard(call);
		}
		return executeRt(call);
	}

	public Long strlen(final String key) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.strlen(key);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				// Uses getCluster() instead of the parameter; both are the same object, because
				// executeCluster passes getCluster() as the argument.
				return getCluster().strlen(key);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.strlen(key);
			}
		});
	}

	public Long ttl(final String key) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.ttl(key);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.ttl(key);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.ttl(key);
			}
		});
	}

	public Long expire(final String key, final int seconds) {
		return executeAll(new RSCallback<Long>() {

			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.expire(key, seconds);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.expire(key, seconds);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.expire(key, seconds);
			}

		});
	}

	public boolean exists(final String key) {
		return executeAll(new RSCallback<Boolean>() {

			@Override
			public Boolean doJedisCallback(Jedis jedis) {
				return jedis.exists(key);
			}
			@Override
			public Boolean doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.exists(key);
			}
			@Override
			public Boolean doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.exists(key);
			}

		});
	}

	public Set<String> keys(final String pattern) {
		return executeAll(new RSCallback<Set<String>>() {
			@Override
			public Set<String> doJedisCallback(Jedis jedis) {
				return jedis.keys(pattern);
			}
			@Override
			public Set<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				// A cluster has no single node that holds all keys, so a temporary template wraps
				// each node's pool, runs KEYS on that node alone, and the results are merged into
				// one set. Replica nodes returned by getClusterNodes would contribute duplicates
				// that the set absorbs.
				Set<String> result = new HashSet<String>();
				for (JedisPool pool : jedisCluster.getClusterNodes().values()) {
					result.addAll(new RedisTemplate(pool).keys(pattern));
				}
				return result;
			}
			@Override
			public Set<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				// Same fan-out over every shard. Each shard's Jedis is wrapped in an RT.jedis
				// template, whose close0 closes that shard's client after the KEYS call.
				Set<String> result = new HashSet<String>();
				for (Jedis jedis : shardedJedis.getAllShards()) {
					result.addAll(new RedisTemplate(jedis).keys(pattern));
				}
				return result;
			}
		});

	}

	public long del(final String... keys) {
		// Returns 0 for an empty argument list without calling the server.
		if (keys.length == 0) {
			return 0L;
		}
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.del(keys);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				// Issues one DEL per key and adds up the counts, so keys in different hash slots
				// each reach their own node; for keys a and b where only a exists the result is 1
				// + 0 = 1. The deletes are separate commands, not one atomic step.
				long result = 0L;
				for (String key : keys) {
					result += jedisCluster.del(key);
				}
				return result;
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				// Per-key deletes again, so each key is routed to the shard that owns it.
				long result = 0L;
				for (String key : keys) {
					result += shardedJedis.del(key);
				}
				return result;
			}
		}).longValue();
	}

	/**
	 * Stores without expiry; -1 fails the seconds > 0 check in the three-argument set.
	 */
	public void set(String key, Serializable value) {
		set(key, value, -1);
	}

	public String setStr(final String key, final String value) {
		return setStr(key, value, -1);
	}

	public String setStr(final String key, final String value, final int seconds) {
		// A null value is skipped entirely and returns null, so nothing is written and any
		// existing value stays.
		if (value == null) {
			return null;
		}
		return executeAll(new RSCallback<String>() {

			@Override
			public String doJedisCallback(Jedis jedis) {
				// SET and EXPIRE are two commands, so a failure between them leaves the key
				// without a timeout; seconds of zero or less never set one.
				String rt = jedis.set(key, value);
				if (seconds > 0) {
					jedis.expire(key, seconds);
				}
				return rt;
			}
			@Override
			public String doJedisClusterCallback(JedisCluster jedisCluster) {
				String rt = jedisCluster.set(key, value);
				if (seconds > 0) {
					jedisCluster.expire(key, seconds);
				}
				return rt;
			}
			@Override
			public String doJedisShardCallback(ShardedJedis shardedJedis) {
				String rt = shardedJedis.set(key, value);
				if (seconds > 0) {
					shardedJedis.expire(key, seconds);
				}
				return rt;
			}

		});
	}

	public String set(String key, Serializable value, int seconds) {
		if (value == null) {
			return null;
		}
		return executeAll(new RSCallback<String>() {
			@Override
			public String doJedisCallback(Jedis jedis) {
				// Key bytes come from String.getBytes with the platform default charset. The
				// expire call below uses the String form of the key, and both address the same key
				// only when that charset encodes it as UTF-8, which Jedis uses for String keys.
				String rt = jedis.set(key.getBytes(), SerializationUtils.serialize(value));
				if (seconds > 0) {
					jedis.expire(key, seconds);
				}
				return rt;
			}
			@Override
			public String doJedisClusterCallback(JedisCluster jedisCluster) {
				String result = getCluster().set(key.getBytes(), SerializationUtils.serialize(value));
				if (seconds > 0) {
					// Calls this template's own expire, which goes through executeAll again and
					// issues a second, separate cluster command.
					expire(key, seconds);
				}
				return result;
			}
			@Override
			public String doJedisShardCallback(ShardedJedis shardedJedis) {
				String result = shardedJedis.set(key.getBytes(), SerializationUtils.serialize(value));
				if (seconds > 0) {
					// Also routes through the template's expire, so it borrows a second
					// ShardedJedis from the pool while the current one is still held.
					expire(key, seconds);
				}
				return result;
			}
		});
	}

	public String getStr(final String key) {
		return executeAll(new RSCallback<String>() {
			@Override
			public String doJedisCallback(Jedis jedis) {
				return jedis.get(key);
			}
			@Override
			public String doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.get(key);

			}
			@Override
			public String doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.get(key);
			}

		});
	}

	public Serializable get(String key) {
		return executeAll(new RSCallback<Serializable>() {
			@Override
			public Serializable doJedisCallback(Jedis jedis) {
				// A missing key gives null bytes and so a null result; only present values are
				// deserialized and cast to Serializable.
				byte[] bts = jedis.get(key.getBytes());
				if (bts == null) {
					return null;
				}
				return (Serializable) SerializationUtils.deserialize(bts);
			}
			@Override
			public Serializable doJedisClusterCallback(JedisCluster jedisCluster) {
				Serializable result = null;
				byte[] bts = getCluster().get(key.getBytes());
				if (bts != null) {
					result = (Serializable) SerializationUtils.deserialize(bts);
				}
				return result;
			}
			@Override
			public Serializable doJedisShardCallback(ShardedJedis shardedJedis) {
				byte[] bts = shardedJedis.get(key.getBytes());
				if (bts == null) {
					return null;
				}
				return (Serializable) SerializationUtils.deserialize(bts);
			}

		});
	}

	/**
	 * 可用于计数器环境下，当key不存在时放入初始值 nx set 那么key的值自动增加1
	 * 
	 * @param key
	 * @return
	 */
	public long incr(String key) {
		// Delegates with a step of 1, so a missing key ends at 1 because Redis treats it as 0
		// before adding.
		return incr(key, 1);
	}

	public Double incrByFloat(final String key, final double i) {
		return executeAll(new RSCallback<Double>() {

			@Override
			public Double doJedisCallback(Jedis jedis) {
				return jedis.incrByFloat(key, i);
			}
			@Override
			public Double doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.incrByFloat(key, i);
			}
			@Override
			public Double doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.incrByFloat(key, i);
			}

		});
	}

	/**
	 * 可用于计数器环境下，当key不存在时放入初始值 nx set 那么key的值自动增加i
	 * 
	 * @param key
	 * @param i
	 * @return
	 */
	public long incr(final String key, final long i) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				// Negative steps are sent as DECRBY with the sign flipped, e.g. incr(k, -3) runs
				// decrBy(k, 3). For Long.MIN_VALUE the negation overflows back to Long.MIN_VALUE,
				// so decrBy receives that same value.
				if (i >= 0) {
					return jedis.incrBy(key, i);
				}
				return jedis.decrBy(key, -i);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				if (i >= 0) {
					return jedisCluster.incrBy(key, i);
				}
				return jedisCluster.decrBy(key, -i);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				if (i >= 0) {
					return shardedJedis.incrBy(key, i);
				}
				return shardedJedis.decrBy(key, -i);
			}

		});
	}

	public <T> T execute(String methodName, Class<T> returnType, Object... params) {
		// Each parameter's runtime class drives the method lookup, so a null parameter throws
		// NullPointerException here, and primitives arrive as their boxed classes, for example
		// Integer rather than int.
		Class[] cls = new Class[params.length];
		for (int i = 0; i < params.length; i++) {
			cls[i] = params[i].getClass();
		}
		return execute(methodName, returnType, cls, params);
	}

	/**
	 * 执行任意方法
	 * 
	 * @param methodName
	 * @param returnType
	 * @param cls
	 * @param params
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T execute(final String methodName, final Class<T> returnType, final Class<?>[] cls, final Object... params) {
		// Resolves a client method by name and parameter types, caches it, and invokes it on
		// whichever client the current mode supplies. The result is cast unchecked to T, so a
		// mismatched returnType fails only where the caller uses the value.
		return executeAll(new RSCallback<T>() {
			@Override
			public T doJedisCallback(Jedis jedis) {
				// Cache key example: methodName "get" with cls {String.class} gives
				// "jedis:get:[class java.lang.String]".
				String methodKey = new StringBuilder("jedis:").append(methodName).append(":").append(Arrays.asList(cls)).toString();
				Method method = methodCaches.get(methodKey);
				// Two threads can both miss and both look up the method; the second put simply
				// overwrites the first with the same Method.
				if (method == null) {
					method = ClassUtil.getMethod(Jedis.class, methodName, cls);
					methodCaches.put(methodKey, method);
				}
				try {
					return (T) method.invoke(jedis, params);
				} catch (Exception e) {
					// Only the message is kept, not the cause, so the original exception type and
					// stack are lost to the caller.
					throw new RuntimeException(e.getMessage());
				}
			}

			@Override
			public T doJedisClusterCallback(JedisCluster jedisCluster) {
				String methodKey = new StringBuilder("cluster:").append(methodName).append(":").append(Arrays.asList(cls)).toString();
				Method method = methodCaches.get(methodKey);
				if (method == null) {
					method = ClassUtil.getMethod(JedisCluster.class, methodName, cls);
					methodCaches.put(methodKey, method);
				}
				try {
					return (T) method.invoke(jedisCluster, params);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}

			@Override
			public T doJedisShardCallback(ShardedJedis shardedJedis) {
				String methodKey = new StringBuilder("shard:").append(methodName).append(":").append(Arrays.asList(cls)).toString();
				Method method = methodCaches.get(methodKey);
				if (method == null) {
					method = ClassUtil.getMethod(ShardedJedis.class, methodName, cls);
					methodCaches.put(methodKey, method);
				}
				try {
					return (T) method.invoke(shardedJedis, params);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage());
				}
			}

		});

	}

	public Long hsetStr(final String key, final String hk, final String value) {
		// A null value returns 0 without a call, the same count HSET gives when it adds no new
		// field.
		if (value == null) {
			return 0L;
		}
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.hset(key, hk, value);
			}

			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.hset(key, hk, value);
			}

			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.hset(key, hk, value);
			}
		});
	}

	public Long hset(final String key, final String hk, final Serializable value) {
		if (value == null) {
			return 0L;
		}
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				// Hash key and field go as default-charset bytes and the value as serialized
				// bytes, so hgetStr on the same field returns the serialized form rather than the
				// original text.
				return jedis.hset(key.getBytes(), hk.getBytes(), SerializationUtils.serialize(value));
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.hset(key.getBytes(), hk.getBytes(), SerializationUtils.serialize(value));
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.hset(key.getBytes(), hk.getBytes(), SerializationUtils.serialize(value));
			}

		});
	}

	public String hgetStr(final String key, final String hk) {
		return executeAll(new RSCallback<String>() {
			@Override
			public String doJedisCallback(Jedis jedis) {
				return jedis.hget(key, hk);
			}
			@Override
			public String doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.hget(key, hk);
			}

			@Override
			public String doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.hget(key, hk);
			}

		});
	}

	public Serializable hget(final String key, final String hk) {
		// Only raw bytes cross the connection scope; deserialization happens after the connection
		// has been returned, and a missing field or key yields null.
		byte[] bs = executeAll(new RSCallback<byte[]>() {

			@Override
			public byte[] doJedisCallback(Jedis jedis) {
				return jedis.hget(key.getBytes(), hk.getBytes());
			}

			@Override
			public byte[] doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.hget(key.getBytes(), hk.getBytes());
			}

			@Override
			public byte[] doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.hget(key.getBytes(), hk.getBytes());
			}

		});
		if (bs == null) {
			return null;
		}
		return (Serializable) SerializationUtils.deserialize(bs);
	}

	public long hdel(final String key, final String... hks) {
		// An empty field list returns 0 without calling the server.
		if (hks.length == 0) {
			return 0L;
		}
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.hdel(key, hks);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return getCluster().hdel(key, hks);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.hdel(key, hks);
			}
		}).longValue();

	}

	public Set<String> hkeys(final String key) {
		return executeAll(new RSCallback<Set<String>>() {
			@Override
			public Set<String> doJedisCallback(Jedis jedis) {
				return jedis.hkeys(key);
			}
			@Override
			public Set<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.hkeys(key);
			}
			@Override
			public Set<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.hkeys(key);
			}

		});
	}

	public boolean hexists(final String key, final String field) {

		return executeAll(new RSCallback<Boolean>() {

			@Override
			public Boolean doJedisCallback(Jedis jedis) {
				return jedis.hexists(key, field);
			}
			@Override
			public Boolean doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.hexists(key, field);
			}
			@Override
			public Boolean doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.hexists(key, field);
			}

		});
	}

	public Long sadd(final String key, final String... members) {
		// Empty member lists short-circuit to 0 without a call.
		if (members.length == 0) {
			return 0L;
		}
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.sadd(key, members);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return getCluster().sadd(key, members);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.sadd(key, members);
			}

		});
	}

	public Set<String> smembers(final String key) {
		return executeAll(new RSCallback<Set<String>>() {
			@Override
			public Set<String> doJedisCallback(Jedis jedis) {
				return jedis.smembers(key);
			}
			@Override
			public Set<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				return getCluster().smembers(key);
			}

			@Override
			public Set<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.smembers(key);
			}

		});

	}

	public Long srem(final String key, final String... members) {
		// Same empty-input guard as sadd: no members means 0 and no server call.
		if (members.length == 0) {
			return 0L;
		}
		return executeAll(new RSCallback<Long>() {

			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.srem(key, members);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.srem(key, members);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.srem(key, members);
			}

		});

	}

	public long rpush(final String key, final String... members) {
		// Unlike sadd and srem there is no empty-members guard, so an empty array is sent to the
		// server as is.
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.rpush(key, members);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.rpush(key, members);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.rpush(key, members);
			}

		}).longValue();
	}

	public long rpushx(final String key, final String... members) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.rpushx(key, members);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.rpushx(key, members);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.rpushx(key, members);
			}

		}).longValue();
	}

	public String rpop(final String key) {
		return executeAll(new RSCallback<String>() {
			@Override
			public String doJedisCallback(Jedis jedis) {
				return jedis.rpop(key);
			}
			@Override
			public String doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.rpop(key);
			}

			@Override
			public String doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.rpop(key);
			}

		});
	}

	public String lpop(final String key) {
		return executeAll(new RSCallback<String>() {
			@Override
			public String doJedisCallback(Jedis jedis) {
				return jedis.lpop(key);
			}
			@Override
			public String doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.lpop(key);
			}
			@Override
			public String doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.lpop(key);
			}

		});
	}

	public Long llen(final String key) {
		return executeAll(new RSCallback<Long>() {

			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.llen(key);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.llen(key);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.llen(key);
			}
		});
	}

	/**
	 * Blocks the borrowed connection for up to timeout seconds; on timeout the Jedis result for an
	 * empty wait comes back unchanged.
	 */
	public List<String> brpop(final int timeout, final String key) {
		return executeAll(new RSCallback<List<String>>() {
			@Override
			public List<String> doJedisCallback(Jedis jedis) {
				return jedis.brpop(timeout, key);
			}
			@Override
			public List<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.brpop(timeout, key);
			}
			@Override
			public List<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.brpop(timeout, key);
			}

		});
	}

	public List<String> lrange(final String key, final long start, final long end) {
		return executeAll(new RSCallback<List<String>>() {
			@Override
			public List<String> doJedisCallback(Jedis jedis) {
				return jedis.lrange(key, start, end);
			}
			@Override
			public List<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.lrange(key, start, end);
			}

			@Override
			public List<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.lrange(key, start, end);
			}

		});
	}

	public List<String> blpop(final int timeout, final String key) {
		return executeAll(new RSCallback<List<String>>() {
			@Override
			public List<String> doJedisCallback(Jedis jedis) {
				return jedis.blpop(timeout, key);
			}

			@Override
			public List<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.blpop(timeout, key);
			}
			@Override
			public List<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.blpop(timeout, key);
			}

		});
	}

	public List<String> scan(String match) {
		// Makes one SCAN call from the start cursor with COUNT Integer.MAX_VALUE and returns only
		// the keys of that single reply. COUNT is a hint to Redis, so a single-node call is not
		// guaranteed to cover the whole keyspace, and the next cursor is dropped.
		return scan(ScanParams.SCAN_POINTER_START, match, Integer.MAX_VALUE).getResult();
	}

	public ScanResult<String> scan(final String cursor, final String match, final int count) {
		return executeAll(new RSCallback<ScanResult<String>>() {
			@Override
			public ScanResult<String> doJedisCallback(Jedis jedis) {
				return jedis.scan(cursor, new ScanParams().match(match).count(count));
			}
			@Override
			public ScanResult<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				// Fans the one-shot scan out to every cluster node, merges the keys into a set to
				// remove duplicates, and reports cursor "0" so a caller looping on the cursor
				// stops after this single round.
				Set<String> result = new HashSet<String>();
				for (JedisPool jedisPool : jedisCluster.getClusterNodes().values()) {
					result.addAll(new RedisTemplate(jedisPool).scan(match));
				}
				List<String> sr = MapUtils.<String>newArrayList();
				sr.addAll(result);
				return new ScanResult<String>("0", sr);
			}

			@Override
			public ScanResult<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				// Same merge across shards, each shard wrapped in an RT.jedis template; the
				// returned cursor is always "0".
				Set<String> result = new HashSet<String>();
				for (Jedis jedis : shardedJedis.getAllShards()) {
					result.addAll(new RedisTemplate(jedis).scan(match));
				}
				List<String> sr = MapUtils.<String>newArrayList();
				sr.addAll(result);
				return new ScanResult<String>("0", sr);
			}

		});

	}

	public Long zadd(final String key, final double score, final String member) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.zadd(key, score, member);
			}

			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zadd(key, score, member);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zadd(key, score, member);
			}
		});
	}

	public Long zadd(final String key, final Map<String, Double> members) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.zadd(key, members);
			}

			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zadd(key, members);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zadd(key, members);
			}
		});
	}

	public Set<Tuple> zrangeByScoreWithScores(final String key, final double min, final double max) {
		return executeAll(new RSCallback<Set<Tuple>>() {

			@Override
			public Set<Tuple> doJedisCallback(Jedis jedis) {
				return jedis.zrangeByScoreWithScores(key, min, max);
			}
			@Override
			public Set<Tuple> doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zrangeByScoreWithScores(key, min, max);
			}

			@Override
			public Set<Tuple> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zrangeByScoreWithScores(key, min, max);
			}
		});
	}

	public Set<Tuple> zrevrangeByScoreWithScores(final String key, final double min, final double max) {
		// Parameters arrive as (min, max) but Jedis expects max first for reverse ranges, so they
		// are swapped in each call below; zrevrangeByScoreWithScores(k, 1, 5) sends max 5 and min
		// 1.
		return executeAll(new RSCallback<Set<Tuple>>() {
			@Override
			public Set<Tuple> doJedisCallback(Jedis jedis) {
				return jedis.zrevrangeByScoreWithScores(key, max, min);
			}

			@Override
			public Set<Tuple> doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zrevrangeByScoreWithScores(key, max, min);
			}
			@Override
			public Set<Tuple> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zrevrangeByScoreWithScores(key, max, min);
			}
		});
	}

	public Set<String> zrangeByScore(final String key, final double min, final double max) {
		return executeAll(new RSCallback<Set<String>>() {
			@Override
			public Set<String> doJedisCallback(Jedis jedis) {
				return jedis.zrangeByScore(key, min, max);
			}
			@Override
			public Set<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zrangeByScore(key, min, max);
			}

			@Override
			public Set<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zrangeByScore(key, min, max);
			}
		});
	}

	public Long zcount(final String key, final double min, final double max) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.zcount(key, min, max);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zcount(key, min, max);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zcount(key, min, max);
			}
		});
	}

	public Long zlexcount(final String key, final String min, final String max) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.zlexcount(key, min, max);
			}

			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zlexcount(key, min, max);
			}

			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zlexcount(key, min, max);
			}

		});

	}

	public Set<String> zrevrangeByScore(final String key, final double min, final double max) {
		// Same (min, max) to (max, min) swap as zrevrangeByScoreWithScores.
		return executeAll(new RSCallback<Set<String>>() {
			@Override
			public Set<String> doJedisCallback(Jedis jedis) {
				return jedis.zrevrangeByScore(key, max, min);
			}
			@Override
			public Set<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zrevrangeByScore(key, max, min);
			}

			@Override
			public Set<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zrevrangeByScore(key, max, min);
			}
		});
	}

	/**
	 * zset 获取min-max之间的所有值，其中min与max要要[]来包含这个范围，[,(来排斥某个字符，+- 正负无穷
	 * 
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 */
	public Set<String> zrangeByLex(final String key, final String min, final String max) {
		return executeAll(new RSCallback<Set<String>>() {

			@Override
			public Set<String> doJedisCallback(Jedis jedis) {
				return jedis.zrangeByLex(key, min, max);
			}

			@Override
			public Set<String> doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zrangeByLex(key, min, max);
			}

			@Override
			public Set<String> doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zrangeByLex(key, min, max);
			}

		});
	}

	/**
	 * zset 驱除min-max之间的所有值，其中min与max要要[]来包含这个范围，[,(来排斥某个字符，+- 正负无穷
	 * 
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 */
	public Long zremrangeByLex(final String key, final String min, final String max) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.zremrangeByLex(key, min, max);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zremrangeByLex(key, min, max);
			}

			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zremrangeByLex(key, min, max);
			}
		});
	}

	/**
	 * zset 驱除min至max之间的所有值。包括min与max， -inf,+inf可无穷
	 * 
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 */
	public Long zremrangeByScore(final String key, final double min, final double max) {
		return executeAll(new RSCallback<Long>() {

			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.zremrangeByScore(key, min, max);
			}

			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.zremrangeByScore(key, min, max);
			}

			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.zremrangeByScore(key, min, max);
			}
		});

	}

	public long lpush(final String key, final String... members) {
		// No empty-members guard; the list length returned by Redis is unboxed to long.
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.lpush(key, members);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.lpush(key, members);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.lpush(key, members);
			}
		}).longValue();
	}

	public long lpushx(final String key, final String... members) {
		return executeAll(new RSCallback<Long>() {
			@Override
			public Long doJedisCallback(Jedis jedis) {
				return jedis.lpushx(key, members);
			}
			@Override
			public Long doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.lpushx(key, members);
			}
			@Override
			public Long doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.lpushx(key, members);
			}
		}).longValue();
	}

	public boolean lock(final String lockKey, final String requestId, final int expires) {
		// The lock is held only when SET NX answers "OK"; a null answer, given when the key
		// already exists, means another holder has it.
		String nx = setnx(lockKey, requestId, expires);
		if (nx != null && nx.equals("OK")) {
			return true;
		}
		return false;
	}

	public String setnx(final String lockKey, final String requestId, final int expires) {
		// One atomic SET with NX and EX, so the key is created with a value and a timeout in
		// seconds together, or not at all; expires must be positive for Redis to accept EX.
		return executeAll(new RSCallback<String>() {

			@Override
			public String doJedisCallback(Jedis jedis) {
				return jedis.set(lockKey, requestId, "NX", "EX", expires);
			}

			@Override
			public String doJedisClusterCallback(JedisCluster jedisCluster) {
				return jedisCluster.set(lockKey, requestId, "NX", "EX", expires);
			}

			@Override
			public String doJedisShardCallback(ShardedJedis shardedJedis) {
				return shardedJedis.set(lockKey, requestId, "NX", "EX", expires);
			}

		});
	}

	public boolean unLock(final String lockKey, final String requestId) {
		// deletes the key atomically, only if it still holds this requestId
		String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
		// True only when the script returns 1, meaning this requestId still held the key and it
		// was deleted. A lock that has expired or belongs to someone else gives 0 and so false.
		return executeAll(new RSCallback<Boolean>() {

			@Override
			public Boolean doJedisCallback(Jedis jedis) {
				return SC.equals(jedis.eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId)));
			}

			@Override
			public Boolean doJedisClusterCallback(JedisCluster jedisCluster) {
				return SC.equals(jedisCluster.eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId)));
			}

			@Override
			public Boolean doJedisShardCallback(ShardedJedis shardedJedis) {
				// ShardedJedis has no eval, so the script runs on the single shard that owns
				// lockKey, which is also where setnx placed it.
				return SC.equals(shardedJedis.getShard(lockKey).eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId)));
			}
		}).booleanValue();
	}

	public RLock getRLock(String lockKey, int expires) {
		// Hands this template to the lock object, so every lock operation uses the same backend
		// and mode.
		return new RLock(this, lockKey, expires);
	}

	public RateLimiter getRateLimiter(String name, int secondForRange, int limit) {
		// Limit and window are applied after construction, so the limiter carries them from the
		// moment it is returned.
		RateLimiter rateLimiter = new RateLimiter(this, name);
		rateLimiter.setLimit(limit);
		rateLimiter.setSecondForRange(secondForRange);
		return rateLimiter;
	}

	public void close(Jedis jedise) {
		// Any failure while returning or closing a connection is discarded, so cleanup in
		// execute's finally never replaces the caller's result or exception.
		try {
			close0(jedise);
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	private void close0(Jedis jedise) {
		if (jedise != null) {
			// The pool checks mirror how getResource borrowed the connection. A broken client goes
			// back through returnBrokenResource so the pool discards it, and a healthy one is
			// reused. setDataSource(null) first detaches the connection from its pool before the
			// explicit return.
			if (jedisPool != null) {
				jedise.setDataSource(null);
				if (jedise.getClient().isBroken()) {
					jedisPool.returnBrokenResource(jedise);
				} else {
					jedisPool.returnResource(jedise);
				}
			} else if (jedisSentinelPool != null) {
				jedise.setDataSource(null);
				if (jedise.getClient().isBroken()) {
					jedisSentinelPool.returnBrokenResource(jedise);
				} else {
					jedisSentinelPool.returnResource(jedise);
				}
			} else {
				// With no pool configured (RT.jedis mode), the connection's client socket is
				// closed after each execute.
				jedise.getClient().close();
			}
		}
	}

	public boolean keysDisabled() {
		// True for cluster and shard modes, where keys must fan out to every node or shard;
		// single-node modes report false.
		if (rt.equals(RT.jedisCluster) || rt.equals(RT.shard)) {
			return true;
		}
		return false;
	}

	public void destroy() {
		// Closes every backend that is set. Only the cluster close is guarded, so an exception
		// from the pool closes propagates and skips the closes after it.
		if (jedisPool != null) {
			jedisPool.close();
		}
		if (jedisSentinelPool != null) {
			jedisSentinelPool.close();
		}
		if (jedisCluster != null) {
			try {
				jedisCluster.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (shardedJedisPool != null) {
			shardedJedisPool.close();
		}
	}

	public RT getRt() {
		return rt;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Only stores the text; init must be called afterwards for the new url to take effect.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public enum RT {
		/**
		 * jedis is the default chosen by the field initializer and the Jedis constructor; init
		 * never picks it, only the four pool and cluster kinds.
		 */
		jedis, jedisPool, shard, jedisSentinelPool, jedisCluster
	}

}
