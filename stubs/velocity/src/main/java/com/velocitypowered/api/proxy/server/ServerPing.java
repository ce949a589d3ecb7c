// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.proxy.server;

import java.util.Optional;

public final class ServerPing {
    private final Players players;

    public ServerPing(Players players) {
        this.players = players;
    }

    public Optional<Players> getPlayers() {
        return Optional.ofNullable(players);
    }

    public static final class Players {
        private final int max;

        public Players(int max) {
            this.max = max;
        }

        public int getMax() {
            return max;
        }
    }
}
