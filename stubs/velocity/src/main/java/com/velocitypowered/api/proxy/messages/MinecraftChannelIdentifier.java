// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.proxy.messages;

/** A namespace:name channel, equal to another with the same id. */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    public static MinecraftChannelIdentifier from(String id) {
        return new MinecraftChannelIdentifier(id);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftChannelIdentifier channel && channel.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
