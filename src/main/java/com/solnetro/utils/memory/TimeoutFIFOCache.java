/*
 * Holds key-value pairs stamped with the time they were put, and evicts them oldest first once
 * their age reaches the timeout. Eviction happens only when refreshCache is called, because get
 * never checks an entry's age. Every map access is synchronized on the map.
 */
package com.solnetro.utils.memory;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TimeoutFIFOCache<K, V> {

    private static class CacheValue<V> {
        public long entryTime;
        public V value;

        public CacheValue(long time, V value) {
            entryTime = time;
            this.value = value;
        }
    }

    private final LinkedHashMap<K, CacheValue<V>> cache;
    private final long timeOut;

    public TimeoutFIFOCache(long timeOut) {
        this.cache = new LinkedHashMap<>();
        this.timeOut = timeOut;
    }

    public V get(K key) {
        synchronized (cache) {
            CacheValue<V> cacheValue = cache.get(key);
            if (cacheValue == null) {
                return null;
            }
            return cacheValue.value;
        }
    }

    public V put(K key, V value) {
        // Removing before putting moves an existing key to the end of the LinkedHashMap with a
        // fresh stamp, so iteration order stays equal to stamp order, which refreshCache depends
        // on.
        CacheValue<V> cacheValue = new CacheValue<>(System.currentTimeMillis(), value);
        synchronized (cache) {
            CacheValue<V> oldValue = cache.remove(key);
            cache.put(key, cacheValue);
            if (oldValue == null) {
                return null;
            }
            return oldValue.value;
        }
    }

    public int size() {
        synchronized (cache) {
            return cache.size();
        }
    }

    public void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * Walks from the oldest entry and stops at the first one younger than timeOut. With timeOut
     * 1000, entries stamped 0 and 600, and a refresh at 1200, only the first (age 1200) is
     * removed. Removed values come back oldest first.
     */
    public List<V> refreshCache() {
        List<K> removedKeys = new LinkedList<>();
        List<V> removedValues = new LinkedList<>();

        long currentTime = System.currentTimeMillis();
        synchronized (cache) {
            for (Map.Entry<K, CacheValue<V>> entry : cache.entrySet()) {
                long entryTime = entry.getValue().entryTime;
                if (currentTime - entryTime < timeOut) {
                    break;
                }
                removedKeys.add(entry.getKey());
                removedValues.add(entry.getValue().value);
            }
            // Keys are removed after the walk because removing during entrySet iteration would
            // throw ConcurrentModificationException.
            for (K key : removedKeys) {
                cache.remove(key);
            }
            return removedValues;
        }
    }
}
