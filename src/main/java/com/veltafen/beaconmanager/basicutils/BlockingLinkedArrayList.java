package com.veltafen.beaconmanager.basicutils;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Only add(E) and remove(int) take the lock; every other inherited LinkedList method runs without it.
 */
public class BlockingLinkedArrayList<E> extends LinkedList<E> {

    private static final long serialVersionUID = 1L;
    private final Lock lock = new ReentrantLock();

    public BlockingLinkedArrayList(){
        super();
    }

    @Override
    public boolean add(E object) {
        boolean ret;
        lock.lock();
        try {
            ret = super.add(object);
        } finally {
            lock.unlock();
        }
        return ret;
    }

    /** Removes and returns the element at the given index while holding the lock. */
    @Override
    public E remove(int index) {
        E ret;
        lock.lock();
        try {
            // An index outside 0..size-1 throws IndexOutOfBoundsException, and the lock is still
            // released by the finally block.
            ret = super.remove(index);
        } finally {
            lock.unlock();
        }
        return ret;
    }
}
