/*
 * Holds outgoing envelopes keyed by messageId, in insertion order, until they are acknowledged or
 * their deadline passes. Offering an id that is already present counts as success and changes
 * nothing. snapshot drops expired entries and returns the rest, oldest first. All access is
 * synchronized on the instance.
 */
package com.caltevik.herochat.velocity;

import com.caltevik.herochat.network.BridgeEnvelopeV1;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps accepted envelopes until they are acknowledged or expire. */
final class PendingEnvelopeQueue {
    private record Pending(BridgeEnvelopeV1 envelope, long expiresAt) {}

    private final int capacity;
    private final long ttlMillis;
    private final Map<String, Pending> pending = new LinkedHashMap<>();

    PendingEnvelopeQueue(int capacity, Duration ttl) {
        if (capacity < 1 || ttl.isZero() || ttl.isNegative()) {
            throw new IllegalArgumentException();
        }
        this.capacity = capacity;
        this.ttlMillis = ttl.toMillis();
    }

    synchronized boolean offer(BridgeEnvelopeV1 envelope, long now) {
        expire(now);
        // A duplicate keeps its first envelope and its first deadline; the expiry is not
        // refreshed.
        if (pending.containsKey(envelope.messageId())) {
            return true;
        }
        if (pending.size() >= capacity) {
            return false;
        }
        pending.put(envelope.messageId(), new Pending(envelope, now + ttlMillis));
        return true;
    }

    /**
     * Does not purge expired entries first, so an entry past its deadline but not yet removed
     * still acknowledges as true.
     */
    synchronized boolean acknowledge(String messageId) {
        return pending.remove(messageId) != null;
    }

    synchronized List<BridgeEnvelopeV1> snapshot(long now) {
        expire(now);
        // toList returns an unmodifiable list.
        return pending.values().stream().map(Pending::envelope).toList();
    }

    synchronized int size() {
        return pending.size();
    }

    synchronized void clear() {
        pending.clear();
    }

    private void expire(long now) {
        pending.values().removeIf(entry -> entry.expiresAt() <= now);
    }
}
