/*
 * Buffers outgoing payloads for named servers in arrival order, up to a fixed count. Each entry
 * carries a deadline set when it is offered. Every offer and poll first drops entries whose
 * deadline is at or before the supplied time. All access is synchronized on the queue instance.
 */
package com.caltevik.herochat.velocity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/** Thread-safe, bounded FIFO delivery queue with expiry. */
final class BoundedDeliveryQueue {
    record Delivery(String server, byte[] payload, long expiresAt) {}

    private final int capacity;
    private final long ttlMillis;
    private final Deque<Delivery> queue = new ArrayDeque<>();

    BoundedDeliveryQueue(int capacity, Duration ttl) {
        if (capacity < 1 || ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException();
        }
        this.capacity = capacity;
        this.ttlMillis = ttl.toMillis();
    }

    synchronized boolean offer(String server, byte[] payload, long now) {
        expire(now);
        if (queue.size() >= capacity) {
            return false;
        }
        // The payload is cloned, so later changes to the caller's array do not alter what is
        // delivered.
        queue.addLast(new Delivery(server, payload.clone(), now + ttlMillis));
        return true;
    }

    synchronized Delivery poll(long now) {
        expire(now);
        return queue.pollFirst();
    }

    /**
     * A requeued delivery keeps its original deadline and goes to the back. When the queue is full
     * it is dropped without any signal.
     */
    synchronized void requeue(Delivery delivery) {
        if (queue.size() < capacity) {
            queue.addLast(delivery);
        }
    }

    synchronized int size() {
        return queue.size();
    }

    private void expire(long now) {
        // With a TTL of 1,000 ms, an entry offered at 5,000 expires at 5,000 + 1,000 = 6,000, so
        // it is removed by any call with now ≥ 6,000.
        queue.removeIf(delivery -> delivery.expiresAt() <= now);
    }
}
