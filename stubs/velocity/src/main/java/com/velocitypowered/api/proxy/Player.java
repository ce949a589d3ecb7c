// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource, ChannelMessageSource {
    UUID getUniqueId();

    String getUsername();

    Optional<ServerConnection> getCurrentServer();
}
