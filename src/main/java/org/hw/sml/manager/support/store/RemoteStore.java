/*
 * Implements the same Store operations on Redis through a RedisTemplate: plain keys become Redis
 * strings, namespaces become hashes and queues become lists. Every top-level Redis key gets the
 * prefix, while hash field names are stored unprefixed. A RedisTemplate must be set before any
 * call, and bindConvert is ignored because Redis keys need no file-name encoding.
 */
package org.hw.sml.manager.support.store;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.hw.sml.redis.RedisTemplate;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.SerializationUtils;

public class RemoteStore implements Store {

    /**
     * The prefix groups every key this store writes, which is what lets flushDb delete only its
     * own keys.
     */
    protected String prefix = "store:";

    private RedisTemplate redisTemplate;

    @Override
    public void bindConvert(Convert convert) {
        //no op
    }

    @Override
    public void set(String key, Object value) {
        redisTemplate.set(buildKey(key), (Serializable) value);
    }

    private String buildKey(String key) {
        return prefix + key;
    }

    private String unBuildKey(String key) {
        // Strips the first occurrence of the prefix, which replaceFirst treats as a regex;
        // "store:" has no special characters.
        return key.replaceFirst(prefix, "");
    }

    @Override
    public Object get(String key) {
        return redisTemplate.get(buildKey(key));
    }


    @Override
    public boolean exists(String key) {
        return redisTemplate.exists(buildKey(key));
    }


    @Override
    public void del(String... key) {
        String[] nks = new String[key.length];
        for (int i = 0; i < nks.length; i++) {
            nks[i] = buildKey(key[i]);
        }
        redisTemplate.del(nks);
    }

    /**
     * 匹配多个key
     * pattern 规则支持可使用*	匹配多个字符,?	匹配一个字符
     */
    public Set<String> keys(String keys) {
        // Unlike hkeys, the pattern goes to Redis with the prefix prepended, so Redis glob rules
        // apply, and the prefix is stripped from each result.
        Set<String> result = new HashSet<>();
        for (String s : redisTemplate.keys(buildKey(keys))) {
            result.add(unBuildKey(s));
        }
        return result;
    }

    //hash

    public void hset(String namespace, String key, Object value) {
        // Only the hash key is prefixed; the field name is used as given.
        redisTemplate.hset(buildKey(namespace), key, (Serializable) value);
    }


    public boolean hexists(String namespace, String key) {
        return redisTemplate.hexists(buildKey(namespace), key);
    }


    public Object hget(String namespace, String key) {
        return redisTemplate.hget(buildKey(namespace), key);
    }

    /**
     * 获取命名空间下的所有key
     * 返回名称不带指向命名空间
     *
     * @param keys      一个真实key的模版信息,如：name*， -> nameabc
     */

    public Set<String> hkeys(String namespace, String keys) {
        Set<String> result = new HashSet<>();
        for (String s : redisTemplate.hkeys(buildKey(namespace))) {
            // Hash field names are filtered locally, and only * acts as a wildcard; every other
            // character matches itself.
            if (s.matches("\\Q" + keys.replace("*", "\\E(.*?)\\Q") + "\\E")) {
                result.add(s);
            }
        }
        return result;
    }


    public void hdel(String namespace, String... key) {
        redisTemplate.hdel(buildKey(namespace), key);
    }

    /**
     * store queue
     */

    public void qadd(String key, Object value) {
        // value is serialized and Base64-encoded before being pushed
        redisTemplate.rpush(buildKey(key), Https.Base64.encode(SerializationUtils.serialize((Serializable) value)));
    }


    /**
     * lpop takes from the head while qadd pushes to the tail, giving FIFO order; an empty or
     * missing list returns null.
     */
    public Object qpoll(String key) {
        String result = redisTemplate.lpop(buildKey(key));
        if (result != null) {
            return SerializationUtils.deserialize(Https.Base64.decode(result));
        }
        return result;
    }

    @Override
    public void flushDb() {
        // Collects every key under the prefix and deletes them in a single del call.
        redisTemplate.del(redisTemplate.keys(prefix + "*").toArray(new String[0]));
    }


    public int qsize(String key) {
        // Redis returns the length as a Long; it is narrowed to int.
        return redisTemplate.llen(buildKey(key)).intValue();
    }

    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }
}
