// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
