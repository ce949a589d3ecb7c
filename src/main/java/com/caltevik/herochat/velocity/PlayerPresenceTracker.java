/*
 * Tracks the backend server each online player is on, so a first join, a server switch and a
 * disconnect can be told apart. A concurrent map holds the entries.
 */
package com.caltevik.herochat.velocity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PlayerPresenceTracker {
    private static final String NO_SERVER = "";

    record Transfer(String from, String to) {}

    private final Map<UUID, String> servers = new ConcurrentHashMap<>();

    /**
     * True only on the first call for a player. The player is recorded with the NO_SERVER marker
     * until connected runs.
     */
    boolean joined(UUID playerId) {
        return servers.putIfAbsent(playerId, NO_SERVER) == null;
    }

    /**
     * Reports a transfer only when the player was already on a different real server. The first
     * connection after joining, or a reconnect to the same server, returns null.
     */
    Transfer connected(UUID playerId, String server) {
        String prior = servers.put(playerId, server);
        return prior != null && !prior.isEmpty() && !prior.equals(server)
                ? new Transfer(prior, server)
                : null;
    }

    String disconnected(UUID playerId) {
        return servers.remove(playerId);
    }
}
