/*
 * Wraps a caller-supplied LinkedHashMap behind one reentrant read-write lock, so get and
 * containsKey share the read lock while put and remove take the write lock exclusively. put also
 * bounds the map to cacheSize entries by evicting whichever key comes first in the supplied map's
 * iteration order before inserting.
 */
package com.veltafen.beaconmanager.basicutils;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LinkedConcurrentHashMap<K, V> {
	private LinkedHashMap<K, V> linkedHashMap = null;
	private ReadWriteLock readWriteLock = null;
	private final int cacheSize;

	public LinkedConcurrentHashMap(LinkedHashMap<K, V> linkedHashMap, int cacheSize) {
		this.linkedHashMap = linkedHashMap;
		this.cacheSize = cacheSize;
		this.readWriteLock = new ReentrantReadWriteLock();
	}

	/**
	 * Synchronized access of creating HashMap.
	 */
	public void put(K key, V value) throws SQLException {
		Lock writeLock = this.readWriteLock.writeLock();
		try {
			writeLock.lock();
			// Remove the eldest entry if cache size is greater than limit.
			if (linkedHashMap.size() >= this.cacheSize && this.cacheSize > 0) {
				// With cacheSize 3 and three entries held, the first key is dropped so the map
				// stays at three after the put; a cacheSize of zero or less turns eviction off.
				K firstKey = this.linkedHashMap.keySet().iterator().next();
				// Goes through the locked remove while this thread already holds the write lock,
				// which the reentrant lock allows.
				this.remove(firstKey);
			}
			this.linkedHashMap.put(key, value);
		}
		finally {
			writeLock.unlock();
		}
	}

	/**
	 * Synchronized access of getting HashMap.
	 */
	public V get(K key) {
		Lock readLock = this.readWriteLock.readLock();
		try {
			readLock.lock();
			return this.linkedHashMap.get(key);
		}
		finally {
			readLock.unlock();
		}
	}

	/**
	 * Synchronized access of getting HashMap.
	 */
	public boolean containsKey(K key) {
		Lock readLock = this.readWriteLock.readLock();
		try {
			readLock.lock();
			return this.linkedHashMap.containsKey(key);
		}
		finally {
			readLock.unlock();
		}
	}

	/**
	 * Synchronized access of removing HashMap by key.
	 */
	public V remove(K key) {
		Lock writeLock = this.readWriteLock.writeLock();
		try {
			writeLock.lock();
			return this.linkedHashMap.remove(key);
		}
		finally {
			writeLock.unlock();
		}
	}

	public ReadWriteLock getLock() {
		return readWriteLock;
	}

	/**
	 * Hands back the backing map's live view without locking; getLock lets callers hold the lock
	 * themselves while iterating.
	 */
	public Set<Map.Entry<K, V>> entrySet() {
		return this.linkedHashMap.entrySet();
	}
}
