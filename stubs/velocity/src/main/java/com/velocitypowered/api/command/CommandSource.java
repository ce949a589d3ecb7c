// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
}
