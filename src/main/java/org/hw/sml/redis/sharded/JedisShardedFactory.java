package org.hw.sml.redis.sharded;

import java.util.List;

import org.hw.sml.redis.JedisPoolFactory;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.Urls;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 分片: shard://[:password@]host:port?hostAndPorts=h2:p2,h3:p3,每个节点一个分片
 */
public class JedisShardedFactory {

	public static ShardedJedisPool create(String url) {
		Urls urls = new Urls(url);
		String password = JedisPoolFactory.password(urls);
		List<JedisShardInfo> shards = MapUtils.newArrayList();
		for (String hp : JedisPoolFactory.hostAndPorts(urls)) {
			HostAndPort hostAndPort = HostAndPort.parseString(hp);
			// Each node gets its own shard with the same timeout. Shards without names are placed
			// by list position, so reordering hostAndPorts moves keys.
			JedisShardInfo shard = new JedisShardInfo(hostAndPort.getHost(), hostAndPort.getPort(), JedisPoolFactory.timeout(urls));
			// Without a password, the shard is left without AUTH.
			if (password != null) {
				shard.setPassword(password);
			}
			shards.add(shard);
		}
		return new ShardedJedisPool(JedisPoolFactory.poolConfig(urls), shards);
	}
}
