/*
 * Contract shared by the file and Redis stores: plain key values, namespaced hash entries, FIFO
 * queues, and key listing by a pattern in which * matches any text.
 */
package org.hw.sml.manager.support.store;

import java.util.Set;

public interface Store {

    void bindConvert(Convert convert);

    void set(String key, Object value);

    Object get(String key);

    boolean exists(String key);

    void del(String... key);

    Set<String> keys(String keys);

    void hset(String namespace, String key, Object value);

    boolean hexists(String namespace, String key);

    Object hget(String namespace, String key);

    Set<String> hkeys(String namespace, String keys);

    void hdel(String namespace, String... key);

    void qadd(String key, Object value);

    Object qpoll(String key);

    void flushDb();

    int qsize(String key);

    /**
     * Reversible string encoding that a store may use to turn keys into storage-safe names.
     */
    interface Convert {
        String e(String key);

        String d(String key);
    }
}
