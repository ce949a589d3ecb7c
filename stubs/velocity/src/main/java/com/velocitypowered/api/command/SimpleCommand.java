// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.command;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();
    }
}
