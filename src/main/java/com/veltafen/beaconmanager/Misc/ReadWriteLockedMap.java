/*
 * A ConcurrentHashMap whose putConcurrent, removeConcurrent and clearConcurrent run under one
 * ReentrantLock, so these three are serialised against each other. Inherited methods such as put
 * and get do not take the lock.
 */
package com.veltafen.beaconmanager.Misc;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReadWriteLockedMap<K,V> extends ConcurrentHashMap<K,V> {

	private static final long serialVersionUID = -6767251793260567207L;
	private final Lock lock = new ReentrantLock();
	
	public V putConcurrent(K key, V value) {
		
		lock.lock();
		// Return inside try so the lock is always released.
		try{
		return super.put(key, value);
		}finally{
			lock.unlock();
		}
	}
	public V removeConcurrent(Object key) {
		lock.lock();
		try{
			return super.remove(key);
		}finally{
			lock.unlock();
		}	
	}
	
	/**
	 * Holding the lock keeps putConcurrent and removeConcurrent from running part-way through the
	 * clear.
	 */
	public void clearConcurrent() {	
		lock.lock();
		try{
			 super.clear();
		}finally{
			lock.unlock();
		}	
	}
}
