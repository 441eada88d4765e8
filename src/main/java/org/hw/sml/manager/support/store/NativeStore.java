/*
 * Stores values on disk under storeDir, one serialized file per key: namespaces are
 * subdirectories, and a queue is a directory holding one file per element plus a meta.txt list of
 * element ids in order. Key and namespace names pass through the bound Convert to become file
 * names, and hkeys decodes them back. One read-write lock per instance makes writers exclude
 * readers, but two instances on the same directory do not exclude each other. The plain set, get,
 * exists and keys methods use the empty namespace, so their files sit directly in storeDir.
 */
package org.hw.sml.manager.support.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.Https;
import org.hw.sml.tools.IOUtils;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.SerializationUtils;

public class NativeStore implements Store {

    /**
     * Paths are built as storeDir plus an encoded name, so this value is expected to end with a
     * separator, as the default does.
     */
    protected String storeDir = System.getProperty("user.dir") + "/store/";

    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Creates the root directory and returns this for chaining, so it should follow any
     * setStoreDir call; hset and qadd also create their own directories.
     */
    public NativeStore init() {
        new File(storeDir).mkdirs();
        return this;
    }

    /**
     * An empty namespace makes hset write the file directly under storeDir rather than into a
     * subdirectory.
     */
    public void set(String key, Object value) {
        hset("", key, value);
    }


    private String encode(String key) {
        return convert.e(key);
    }

    private String decode(String key) {
        return convert.d(key);
    }

    public Object get(String key) {
        return hget("", key);
    }


    public boolean exists(String key) {
        return hexists("", key);
    }


    /**
     * A key that names a namespace or queue directory has its direct children deleted first so
     * that the directory itself can then be removed; nested directories are not descended into.
     */
    public void del(String... keys) {
        lock.writeLock().lock();
        try {
            for (String key : keys) {
                String filepath = storeDir + encode(key);
                File file = new File(filepath);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        for (File f : file.listFiles()) {
                            IOUtils.safeDeleteFile(f);
                        }
                    }
                    IOUtils.safeDeleteFile(file);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }


    public Set<String> keys(String keys) {
        return hkeys("", keys);
    }


    public void hset(String namespace, String key, Object value) {
        // The empty namespace is not encoded, so dir is storeDir itself; the directory is created
        // before the lock is taken.
        String dir = storeDir + (!namespace.isEmpty() ? encode(namespace) : namespace);
        new File(dir).mkdirs();
        // Collapses the doubled slash that storeDir's trailing slash and the added slash produce,
        // e.g. "/x/store/" + "" + "/" + "<enc>" becomes "/x/store/<enc>".
        String filepath = (dir + "/" + encode(key)).replaceFirst("/{2,}", "/");
        lock.writeLock().lock();
        try {
            writeFile(filepath, value);
        } catch (Exception e) {
            // Only the message is kept, so the original exception type and stack are lost to
            // callers.
            throw new RuntimeException(e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * Runs without the lock and builds the same path as hget, so the two must stay in step.
     */
    public boolean hexists(String namespace, String key) {
        return new File((storeDir + (!namespace.isEmpty() ? encode(namespace) : namespace) + "/" + encode(key))
                .replaceAll("/{2,}", "/")).exists();
    }


    /**
     * Returns null for a missing key, otherwise reads the whole file under the read lock and
     * deserializes it.
     */
    public Object hget(String namespace, String key) {
        if (!hexists(namespace, key)) {
            return null;
        }
        String filepath = (storeDir + (!namespace.isEmpty() ? encode(namespace) : namespace) + "/" + encode(key))
                .replaceAll("/{2,}", "/");
        lock.readLock().lock();
        InputStream is = null;
        try {
            is = new FileInputStream(filepath);
            byte[] bs = IOUtils.toBytes(is, "utf8");
            // A null byte array from IOUtils yields null rather than a deserialization error.
            if (bs == null) {
                return null;
            }
            return SerializationUtils.deserialize(bs);
        } catch (Exception e) {
            // The key may have been deleted between the unlocked check and the open.
            if (!hexists(namespace, key)) {
                return null;
            }
            throw new RuntimeException(e.getMessage());
        } finally {
            IOUtils.safeClose(is);
            lock.readLock().unlock();
        }
    }


    /**
     * Deletes every entry of storeDir and the files one level inside each subdirectory, clearing
     * plain keys, namespaces and queues alike; a missing root is a no-op.
     */
    public void flushDb() {
        lock.writeLock().lock();
        try {
            File file = new File(storeDir);
            if (!file.exists()) {
                return;
            }
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    for (File sf : f.listFiles()) {
                        IOUtils.safeDeleteFile(sf);
                    }
                }
                IOUtils.safeDeleteFile(f);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * Lists the entries of the namespace directory, or of storeDir for an empty namespace, decodes
     * each name and keeps those matching the pattern; for example "user*" becomes
     * \Quser\E(.*?)\Q\E and matches "user" and "user1".
     */
    public Set<String> hkeys(String namespace, String keys) {
        Set<String> result = new HashSet<>();
        lock.readLock().lock();
        try {
            File file = new File((storeDir + "/" + (!namespace.isEmpty() ? encode(namespace) : namespace))
                    .replace("/{2,}", "/"));
            // A missing namespace directory yields an empty set.
            if (file.exists()) {
                for (String name : file.list()) {
                    String ns = decode(name);
                    // Only * is translated into a wildcard; every other character matches itself,
                    // so with the pattern "a.b" the dot matches only a dot.
                    if (ns.matches("\\Q" + keys.replace("*", "\\E(.*?)\\Q") + "\\E")) {
                        result.add(ns);
                    }
                }
                return result;
            }
        } finally {
            lock.readLock().unlock();
        }
        return result;
    }


    /**
     * Keys with no file are skipped silently; the namespace is always passed through encode here.
     */
    public void hdel(String namespace, String... keys) {
        lock.writeLock().lock();
        try {
            for (String key : keys) {
                String filepath = storeDir + encode(namespace) + "/" + encode(key);
                File file = new File(filepath);
                if (file.exists()) {
                    IOUtils.safeDeleteFile(file);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * The element file is written before meta.txt, so meta.txt only ever lists ids whose file
     * write has returned; appending the id at the end and polling index 0 gives FIFO order.
     */
    public void qadd(String key, Object value) {
        lock.writeLock().lock();
        try {
            String filedir = storeDir + encode(key);
            new File(filedir).mkdirs();
            List<String> metas = getMetaQueue(key);
            // Each element gets a fresh id from DateTools.uuid as its file name.
            String uuid = DateTools.uuid();
            metas.add(uuid);
            String fileQueuePath = filedir + "/" + uuid;
            writeFile(fileQueuePath, value);
            //write meta
            writeFile(storeDir + encode(key) + "/meta.txt", metas);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * InputStream values are copied as raw bytes; any other value is cast to Serializable, and a
     * ClassCastException here is also rethrown as RuntimeException.
     */
    private void writeFile(String filepath, Object value) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filepath);
            if (value instanceof InputStream) {
                IOUtils.copy(fos, (InputStream) value);
            } else {
                fos.write(SerializationUtils.serialize((Serializable) value));
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            IOUtils.safeClose(fos);
        }
    }

    /**
     * Unlike hget, a missing or unreadable file is not turned into null but rethrown as
     * RuntimeException.
     */
    private Object readFile(String filepath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filepath);
            return SerializationUtils.deserialize(IOUtils.toBytes(fis, "utf8"));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            IOUtils.safeClose(fis);
        }
    }

    /**
     * A queue with no meta.txt yet is treated as empty; callers hold the lock, since
     * read-modify-write of the list must not interleave.
     */
    private List<String> getMetaQueue(String key) {
        List<String> metas = null;
        String filedir = storeDir + encode(key) + "/meta.txt";
        File metaFile = new File(filedir);
        if (!metaFile.exists()) {
            metas = MapUtils.newArrayList();
        } else {
            metas = (List<String>) readFile(filedir);
        }
        return metas;
    }


    /**
     * Removes the head id, reads its file, deletes it, then rewrites meta.txt; an empty or
     * never-created queue returns null. The write lock is needed because the meta list is
     * modified.
     */
    public Object qpoll(String key) {
        lock.writeLock().lock();
        try {
            List<String> metas = getMetaQueue(key);
            if (metas.size() == 0) {
                return null;
            }
            //poll first
            String queue = metas.remove(0);
            String filedir = storeDir + encode(key) + "/" + queue;
            Object value = readFile(filedir);
            IOUtils.safeDeleteFile(new File(filedir));
            //write meta
            writeFile(storeDir + encode(key) + "/meta.txt", metas);
            return value;
        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * Returns 0 when the queue has no meta.txt.
     */
    public int qsize(String key) {
        lock.readLock().lock();
        try {
            return getMetaQueue(key).size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getStoreDir() {
        return storeDir;
    }

    /**
     * Does not create the directory; call init afterwards.
     */
    public NativeStore setStoreDir(String storeDir) {
        this.storeDir = storeDir;
        return this;
    }

    /**
     * Used by encode and decode; it must be reversible, because hkeys turns file names back into
     * keys with d.
     */
    private Convert convert = new DefaultConvert();

    /**
     * Files already written under the previous converter keep their old names and stop being
     * found, so this belongs before any data is stored.
     */
    @Override
    public void bindConvert(Convert convert) {
        this.convert = convert;
    }

    /**
     * Base64 output may contain "/", which would turn into a path separator inside a file name, so
     * it is written as "_", a character Base64 does not use.
     */
    private static class DefaultConvert implements Convert {

        @Override
        public String e(String data) {
            // Base64 output can contain "/", which is swapped for "_" so that it is not read as a
            // path separator.
            return Https.Base64.encode(data).replace('/', '_');
        }

        @Override
        public String d(String data) {
            return Https.Base64.decodeString(data.replace('_', '/'));
        }
    }
}
