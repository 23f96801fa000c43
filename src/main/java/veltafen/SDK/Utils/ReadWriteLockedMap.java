/*
 * ConcurrentHashMap with extra put, remove and clear variants. Each of these first takes one
 * ReentrantLock per map, so the three run one at a time. The inherited put, get and remove bypass
 * the lock and rely on the map's own thread safety.
 */
package veltafen.SDK.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReadWriteLockedMap<K,V> extends ConcurrentHashMap<K,V> {
    private static final long serialVersionUID = -6767251793260567207L;

    private final Lock lock = new ReentrantLock();

    public V putConcurrent(K key, V value) {
        lock.lock();
        try {
            return super.put(key, value);
        } finally {
            lock.unlock();
        }
    }

    public V removeConcurrent(Object obj) {
        lock.lock();
        try {
            return super.remove(obj);
        } finally {
            lock.unlock();
        }
    }

    public void clearConcurrent() {
        lock.lock();
        try {
            super.clear();
        } finally {
            lock.unlock();
        }
    }

}
