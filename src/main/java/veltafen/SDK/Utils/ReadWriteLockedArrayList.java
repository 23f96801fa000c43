/*
 * ArrayList whose add and index-based remove each run under a per-list ReentrantLock, so those two
 * calls never overlap each other. Other list methods, including reads and iteration, take no lock.
 */
package veltafen.SDK.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReadWriteLockedArrayList<E>  extends ArrayList<E> {

    private static final long serialVersionUID = 1L;
    private final Lock lock = new ReentrantLock();

    @Override
    public boolean add(E event){

            lock.lock();
            try {
                return super.add(event);
            } finally {
                lock.unlock();
            }
    }


    // Removes the element at the given index under the lock
    @Override
    public E remove(int i){
        lock.lock();
        try {
            return  super.remove(i);
        } finally {
            lock.unlock();
        }
    }

}
