package com.veltafen.beaconmanager.Misc;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Only add and remove by index take the lock. Every other ArrayList method runs without it.
 */
public class ReadWriteLockedArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;
	
	private final Lock lock = new ReentrantLock();
	
	@Override
	public boolean add(E obj) {
		lock.lock();
		try{
			return super.add(obj);
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Removes and returns the element at index while holding the lock. An index outside the list
	 * throws IndexOutOfBoundsException.
	 */
	@Override
	public E remove(int index) {
		lock.lock();
		try{
			return super.remove(index);
		}finally{
			lock.unlock();
		}	
	}

}
