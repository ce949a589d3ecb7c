// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface RegisteredServer {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();

    /** False when the message could not be sent, as with no player to carry it. */
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);

    CompletableFuture<ServerPing> ping();
}
