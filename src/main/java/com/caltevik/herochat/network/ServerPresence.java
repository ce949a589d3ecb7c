package com.caltevik.herochat.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Presence for the backends that announce their own players on Discord. */
public final class ServerPresence {
    private ServerPresence() {}

    /** The account form of an identity on a server: no profile, ACCOUNT scope. */
    public static NetworkIdentity accountIdentity(String server, NetworkIdentity identity) {
        return new NetworkIdentity(identity.accountUuid(), identity.accountName(), null, null, server,
                identity.generation(), NetworkIdentityScope.ACCOUNT, identity.visibility());
    }

    /**
     * That backend's copy of a join on it, a quit from it, or a transfer from or to it; null when
     * the event does not concern it. The copy's message id is derived from the original id and
     * the backend, so each backend's copy differs and a retry of one does not.
     */
    public static BridgeEnvelopeV1 discordEvent(String backend, BridgeEnvelopeV1 envelope, NetworkIdentity identity) {
        Map<String, String> payload = envelope.payload();
        boolean concerned = switch (envelope.eventType()) {
            case PLAYER_JOIN -> backend.equalsIgnoreCase(identity.serverId());
            case PLAYER_QUIT -> backend.equalsIgnoreCase(payload.get("fromServer"));
            case PLAYER_TRANSFER -> backend.equalsIgnoreCase(payload.get("fromServer"))
                    || backend.equalsIgnoreCase(payload.get("toServer"));
            default -> false;
        };
        if (!concerned) {
            return null;
        }
        Map<String, String> local = new HashMap<>(payload);
        local.put("serverId", backend);
        local.put("scope", "subserver");
        String messageId = UUID.nameUUIDFromBytes((envelope.messageId() + "/" + backend)
                .getBytes(StandardCharsets.UTF_8)).toString();
        return new BridgeEnvelopeV1(envelope.protocolVersion(), messageId, envelope.eventType(),
                envelope.timestamp(), envelope.bridgeId(), envelope.origin(), backend,
                envelope.targetServer(), envelope.channelId(), envelope.accountUuid(),
                envelope.profileUuid(), envelope.displayName(), local);
    }
}
