/*
 * Caches boolean ray-trace decisions by string key and stamps each entry with a logical tick
 * counter that moves only when tick() is called. An entry older than ttlTicks ticks counts as
 * missing. get() drops a stale entry when it is read, and cleanup() sweeps out all stale entries
 * at once, so without regular tick() calls nothing ever expires.
 */
package de.torvavex.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe TTL cache for ray-trace decisions.
 */
public class RayResultCache {

    private final ConcurrentHashMap<String, CacheEntry> map;
    private final AtomicLong currentTick;
    private volatile int ttlTicks;

    public RayResultCache(int ttlTicks) {
        this.map = new ConcurrentHashMap<>(2048, 0.75f, 8);
        this.currentTick = new AtomicLong(0);
        this.ttlTicks = ttlTicks;
    }

    public Boolean get(String key) {
        CacheEntry entry = map.get(key);
        if (entry == null) return null;
        // Expiry is strict: with a TTL of 4, an entry put at tick 10 is still returned at tick 14
        // and dropped at tick 15. The two-argument remove deletes only this exact entry, so a
        // newer put racing in from another thread is kept.
        if (currentTick.get() - entry.tick > ttlTicks) {
            map.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(String key, boolean value) {
        map.put(key, new CacheEntry(value, currentTick.get()));
    }

    public void invalidateAll() {
        map.clear();
    }

    public void invalidateByPrefix(String prefix) {
        map.keySet().removeIf(k -> k.startsWith(prefix));
    }

    public void cleanup() {
        long now = currentTick.get();
        map.entrySet().removeIf(e -> now - e.getValue().tick > ttlTicks);
    }

    public void tick() {
        currentTick.incrementAndGet();
    }

    public void setTtlTicks(int ttlTicks) {
        this.ttlTicks = ttlTicks;
    }

    public int size() {
        return map.size();
    }

    private static final class CacheEntry {
        final boolean value;
        final long tick;

        CacheEntry(boolean value, long tick) {
            this.value = value;
            this.tick = tick;
        }
    }
}
