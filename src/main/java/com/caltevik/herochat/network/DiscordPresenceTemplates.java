package com.caltevik.herochat.network;

/**
 * A backend's Discord lines for a join, a quit and a transfer, with the placeholders {player},
 * {account}, {server}, {from} and {to}.
 */
public record DiscordPresenceTemplates(String join, String quit, String transfer) {
    public static DiscordPresenceTemplates defaults() {
        return new DiscordPresenceTemplates("{player} joined the network", "{player} left the network",
                "{player} moved from {from} to {to}");
    }
}
