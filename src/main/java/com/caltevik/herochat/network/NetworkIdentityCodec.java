/*
 * Converts a NetworkIdentity to and from a bridge envelope. identity reads the account and profile
 * uuids from the envelope's fields and the rest from payload strings, with defaults for an absent
 * server, scope and visibility. payload writes those same entries over a copy of a base map, so
 * the two round-trip. operation reads the presence verb, and discordTemplates picks a backend's
 * Discord lines from its hello payload. All methods are static and share no state.
 */
package com.caltevik.herochat.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The identity format that backends and the proxy share. The account and profile uuids travel in
 * the envelope's own fields; names, server, generation, scope, visibility and the presence
 * operation travel in its payload.
 */
public final class NetworkIdentityCodec {
    private NetworkIdentityCodec() {}

    /** Throws IllegalArgumentException for a missing or malformed value. */
    public static NetworkIdentity identity(BridgeEnvelopeV1 envelope) {
        Map<String, String> payload = envelope.payload();
        // A generation is optional and absent gives null, but a non-numeric value makes
        // Long.valueOf throw NumberFormatException, which is an IllegalArgumentException and so
        // keeps the documented contract.
        String generation = payload.get("generation");
        String profile = envelope.profileUuid();
        // UUID.fromString and the enum valueOf calls throw IllegalArgumentException on a bad
        // value, such as identityScope WORLD. serverId falls back to the envelope's sourceServer,
        // so an envelope from lobby with no serverId entry gets server lobby.
        return new NetworkIdentity(
                UUID.fromString(required(envelope.accountUuid(), "accountUuid")),
                required(payload.get("accountName"), "accountName"),
                profile == null ? null : UUID.fromString(profile),
                payload.get("profileName"),
                required(payload.getOrDefault("serverId", envelope.sourceServer()), "serverId"),
                generation == null ? null : Long.valueOf(generation),
                NetworkIdentityScope.valueOf(payload.getOrDefault("identityScope", NetworkIdentityScope.ACCOUNT.name())),
                PresenceVisibility.valueOf(payload.getOrDefault("visibility", PresenceVisibility.PUBLIC.name())));
    }

    /** UPSERT when absent, null for a value that names no operation. */
    public static PresenceUpdate operation(BridgeEnvelopeV1 envelope) {
        try {
            // valueOf throws IllegalArgumentException for a name other than UPSERT or REMOVE, and
            // NullPointerException when the key is present with a null value, which getOrDefault
            // does not replace; both give null, so callers must check the result.
            return PresenceUpdate.valueOf(envelope.payload().getOrDefault("operation", PresenceUpdate.UPSERT.name()));
        } catch (IllegalArgumentException | NullPointerException unknown) {
            return null;
        }
    }

    public static Map<String, String> payload(Map<String, String> base, NetworkIdentity identity, PresenceUpdate operation) {
        // Copying lets base be an immutable map such as Map.of and leaves it unchanged. The uuids
        // are not written here; they belong in the envelope's own fields.
        Map<String, String> payload = new HashMap<>(base);
        // A null field removes any stale entry of that key from the copy instead of storing null,
        // so identity reads it back as absent.
        put(payload, "accountName", identity.accountName());
        put(payload, "profileName", identity.profileName());
        put(payload, "serverId", identity.serverId());
        put(payload, "generation", identity.generation() == null ? null : identity.generation().toString());
        // scope, visibility and operation must be non-null, since name() is called on them
        // directly.
        put(payload, "identityScope", identity.scope().name());
        put(payload, "visibility", identity.visibility().name());
        put(payload, "operation", operation.name());
        return payload;
    }

    /** A missing or blank template keeps its default. */
    public static DiscordPresenceTemplates discordTemplates(Map<String, String> helloPayload) {
        DiscordPresenceTemplates defaults = DiscordPresenceTemplates.defaults();
        return new DiscordPresenceTemplates(
                template(helloPayload, "discordJoinTemplate", defaults.join()),
                template(helloPayload, "discordQuitTemplate", defaults.quit()),
                template(helloPayload, "discordTransferTemplate", defaults.transfer()));
    }

    private static String template(Map<String, String> payload, String key, String fallback) {
        String value = payload.get(key);
        // A template of only spaces counts as missing, so a hello cannot set an empty Discord
        // line.
        return value == null || value.isBlank() ? fallback : value;
    }

    private static void put(Map<String, String> payload, String key, String value) {
        if (value == null) {
            payload.remove(key);
        } else {
            payload.put(key, value);
        }
    }

    private static String required(String value, String field) {
        // Blank counts as missing, so an accountName of spaces is refused the same as an absent
        // one.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing " + field);
        }
        return value;
    }
}
