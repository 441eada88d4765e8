package org.hw.sml.redis;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.hw.sml.support.cache.CacheManager;
import org.hw.sml.tools.MapUtils;

/**
 * Redis中的缓存,值以java序列化保存在prefix+key下,过期单位为秒
 */
public class RedisCacheManager implements CacheManager {

	private String prefix = "sml:cache:";

	private RedisTemplate delegateRedisTemplate;

	public void init() {
	}

	public void destroy() {
		delegateRedisTemplate.destroy();
	}

	public Object get(String key) {
		return delegateRedisTemplate.get(prefix + key);
	}

	/**
	 * expire&lt;=0不过期;null值删除该key,不可序列化的值不缓存
	 */
	public void set(String key, Object value, int expire) {
		if (value == null) {
			remove(key);
		} else if (value instanceof Serializable) {
			delegateRedisTemplate.set(prefix + key, (Serializable) value, expire > 0 ? expire : -1);
		}
	}

	public boolean contain(String key) {
		return delegateRedisTemplate.exists(prefix + key);
	}

	public void remove(String key) {
		delegateRedisTemplate.del(prefix + key);
	}

	public int clearKeyStart(String keyStart) {
		Set<String> keys = delegateRedisTemplate.keys(prefix + keyStart + "*");
		return (int) delegateRedisTemplate.del(keys.toArray(new String[0]));
	}

	public Map<String, Object> getKeyStart(String keyStart) {
		Map<String, Object> result = MapUtils.newLinkedHashMap();
		for (String key : delegateRedisTemplate.keys(prefix + keyStart + "*")) {
			Object value = delegateRedisTemplate.get(key);
			if (value != null) {
				result.put(key.substring(prefix.length()), value);
			}
		}
		return result;
	}

	public int clear() {
		return clearKeyStart("");
	}

	public RedisTemplate getDelegateRedisTemplate() {
		return delegateRedisTemplate;
	}

	public void setDelegateRedisTemplate(RedisTemplate delegateRedisTemplate) {
		this.delegateRedisTemplate = delegateRedisTemplate;
	}
}
