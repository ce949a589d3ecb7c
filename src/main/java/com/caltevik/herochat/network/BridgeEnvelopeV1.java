package com.caltevik.herochat.network;

import java.util.Map;

/**
 * One message on the herochat:network channel and the Penguin bridge. The JSON names are the
 * component names; BridgeEnvelopeCodec checks every field.
 */
public record BridgeEnvelopeV1(int protocolVersion, String messageId, BridgeEventType eventType,
        long timestamp, String bridgeId, BridgeOrigin origin, String sourceServer,
        String targetServer, String channelId, String accountUuid, String profileUuid,
        String displayName, Map<String, String> payload) {
    public BridgeEnvelopeV1 {
        // JSON without a payload decodes to an empty one; values in a given payload may be null.
        if (payload == null) {
            payload = Map.of();
        }
    }
}
