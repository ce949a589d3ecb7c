// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/**
 * Carries a plug-in message; its result is never read, so nothing forwards, unlike Velocity, which
 * forwards unless marked handled.
 */
public final class PluginMessageEvent {
    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result;

    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data.clone();
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public static final class ForwardResult {
        private static final ForwardResult HANDLED = new ForwardResult();

        private ForwardResult() {
        }

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
