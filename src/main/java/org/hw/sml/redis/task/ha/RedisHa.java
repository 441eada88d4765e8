package org.hw.sml.redis.task.ha;

import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.support.ha.Ha;

/**
 * 主备: 同一clusterId下持有键sml:ha:clusterId的实例为主,键sessionTimeout秒不续期即过期,由其他实例接管
 */
public class RedisHa extends Ha {

	private RedisTemplate redisTemplate;

	@Override
	public boolean registerInstanceId() {
		String key = key();
		// The NX set succeeds only when no instance holds the key.
		if (redisTemplate.lock(key, instanceId, sessionTimeout)) {
			// 刚成为主,healthCheck执行一次executeElp
			running = false;
			return true;
		}
		// This instance is already primary, so it renews the key for another sessionTimeout
		// seconds.
		if (instanceId.equals(redisTemplate.getStr(key))) {
			redisTemplate.expire(key, sessionTimeout);
			running = true;
			return true;
		}
		// Another instance holds the key.
		running = false;
		return false;
	}

	/**
	 * 停止检查并释放主的身份,备用实例下一次检查即接管
	 */
	@Override
	public void destroy() {
		super.destroy();
		// A null instanceId never registered, so there is nothing to release.
		if (instanceId != null) {
			redisTemplate.unLock(key(), instanceId);
		}
	}

	private String key() {
		return "sml:ha:" + clusterId;
	}

	public RedisTemplate getRedisTemplate() {
		return redisTemplate;
	}

	public void setRedisTemplate(RedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}
}
