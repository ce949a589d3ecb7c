package com.caltevik.herochat.network;

import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers message ids for a while so that a repeated delivery is seen as one. At most capacity
 * ids are kept, the oldest dropped first; thread-safe.
 */
public final class ExpiringMessageIds {
    private final int capacity;
    private final long ttlMillis;
    /** Ids with the time they were first seen, oldest first. */
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();

    public ExpiringMessageIds(int capacity, Duration ttl) {
        this.capacity = capacity;
        this.ttlMillis = ttl.toMillis();
    }

    /** True the first time an id is seen within the time to live, false for a repeat. */
    public synchronized boolean firstSeen(String id) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> oldest = seen.entrySet().iterator();
        while (oldest.hasNext() && oldest.next().getValue() + ttlMillis <= now) {
            oldest.remove();
        }
        if (seen.putIfAbsent(id, now) != null) {
            return false;
        }
        if (seen.size() > capacity) {
            seen.remove(seen.keySet().iterator().next());
        }
        return true;
    }

    /** Drops an id, so that its next delivery counts as the first. */
    public synchronized void forget(String id) {
        seen.remove(id);
    }
}
