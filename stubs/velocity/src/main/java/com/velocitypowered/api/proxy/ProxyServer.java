// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * The proxy lookups and services plug-ins reach; ProxyStandIn implements all of them.
 */
public interface ProxyServer {
    ChannelRegistrar getChannelRegistrar();

    Scheduler getScheduler();

    CommandManager getCommandManager();

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    Optional<Player> getPlayer(UUID uuid);

    Optional<Player> getPlayer(String username);

    ProxyConfig getConfiguration();
}
