// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    /** The name and every alias, as the host dispatches them. */
    Collection<String> getAliases();

    interface Builder {
        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
