package com.ai.aif.csf.zookeeper.client.cache.container;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 锁住字符串
 */
public class StringLockers {

    private final ConcurrentHashMap<String, Object> lockers = new ConcurrentHashMap<String, Object>();

    /**
     * 获取字符串对应的锁
     */
    public Object getLocker(String cacheKey) {
        Object locker = lockers.get(cacheKey);
        if (locker != null) {
            return locker;
        }
        // putIfAbsent keeps one lock object per key when two threads race; a null return means
        // ours was stored, so ours is returned.
        Object newLocker = new Object();
        locker = lockers.putIfAbsent(cacheKey, newLocker);
        if (locker == null) {
            return newLocker;
        }
        return locker;
    }

    public void clear() {
        lockers.clear();
    }
}
