// Stand-in for the platform's distributed (redis) cache: one in-memory store per region, with expiry.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private final ConcurrentHashMap<String, Entry> store = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Entry e = live(key);
        return e == null ? null : (T) e.value;
    }

    public void put(String key, String value) {
        store.put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        store.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    public boolean contains(String key) {
        return live(key) != null;
    }

    // Decrements the number stored as text, keeping its expiry; an absent key counts from 0.
    public synchronized long decr(String key) {
        Entry e = live(key);
        long n = (e == null ? 0L : Long.parseLong(String.valueOf(e.value))) - 1L;
        store.put(key, new Entry(String.valueOf(n), e == null ? Long.MAX_VALUE : e.expireAt));
        return n;
    }

    public void remove(String key) {
        store.remove(key);
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            store.remove(key);
        }
    }

    private Entry live(String key) {
        Entry e = store.get(key);
        if (e != null && e.expireAt <= System.currentTimeMillis()) {
            store.remove(key, e);
            return null;
        }
        return e;
    }
}
