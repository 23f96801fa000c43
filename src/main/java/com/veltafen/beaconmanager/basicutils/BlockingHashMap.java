package com.veltafen.beaconmanager.basicutils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A map in insertion order that more than one thread may use: changes take the map's lock, and
 * keySet and values hand out copies made under it, so iterating them never meets a change.
 */
public class BlockingHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V remove(Object key) {
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized Set<K> keySet() {
        return new LinkedHashSet<>(super.keySet());
    }

    @Override
    public synchronized Collection<V> values() {
        return new ArrayList<>(super.values());
    }
}
