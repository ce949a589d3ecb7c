/*
 * Turns bridge envelopes into UTF-8 JSON bytes and back, and checks every field against length,
 * format and per-event rules. encode validates first, then serializes with Gson with HTML escaping
 * turned off, then applies the byte limit. decode runs in this order: size check, strict UTF-8
 * decoding, Gson parsing, then the same validate. validate is public, so callers can also check
 * envelopes they build in code. The private helpers throw ProtocolException at the first field
 * that fails.
 */
package com.caltevik.herochat.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Canonical encoder, decoder, and validator for plugin-message envelopes. The
 * size limits make the codec safe for untrusted or corrupted payloads.
 */
public final class BridgeEnvelopeCodec {
    /**
     * Applies to the encoded byte count, not the character count. A 16,384-character message made
     * of three-byte UTF-8 characters is 49,152 bytes, so this limit can reject an envelope whose
     * fields all pass MAX_TEXT.
     */
    public static final int MAX_PAYLOAD_BYTES = 30_000;
    private static final int MAX_TEXT = 16_384;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Matched exactly, so case matters: "Delivered" is rejected.
     */
    private static final Set<String> ACK_STATUSES = Set.of("delivered", "rejected", "duplicate");

    public byte[] encode(BridgeEnvelopeV1 envelope) throws ProtocolException {
        validate(envelope);
        // The size is measured after validation, on the exact bytes that will be sent.
        byte[] encoded = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        if (encoded.length > MAX_PAYLOAD_BYTES) {
            throw new ProtocolException("Envelope exceeds plugin-message limit");
        }
        return encoded;
    }

    public BridgeEnvelopeV1 decode(byte[] encoded) throws ProtocolException {
        if (encoded == null || encoded.length == 0) {
            throw new ProtocolException("Envelope is empty");
        }
        // Checked before decoding, so oversized input is refused before any character buffer is
        // allocated.
        if (encoded.length > MAX_PAYLOAD_BYTES) {
            throw new ProtocolException("Envelope exceeds plugin-message limit");
        }

        final String json;
        try {
            // With REPORT, a malformed or unmappable byte sequence throws instead of being
            // silently replaced, so bad bytes never reach the JSON parser.
            CharBuffer chars = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(encoded));
            json = chars.toString();
        } catch (CharacterCodingException exception) {
            throw new ProtocolException("Envelope is not valid UTF-8", exception);
        }

        try {
            // The parse result goes straight into validate, so an input that Gson maps to null is
            // reported as a null envelope. Parse errors and IllegalArgumentException are both
            // rewrapped as "Malformed bridge envelope".
            BridgeEnvelopeV1 envelope = GSON.fromJson(json, BridgeEnvelopeV1.class);
            validate(envelope);
            return envelope;
        } catch (JsonParseException | IllegalArgumentException exception) {
            throw new ProtocolException("Malformed bridge envelope", exception);
        }
    }

    public void validate(BridgeEnvelopeV1 envelope) throws ProtocolException {
        if (envelope == null) {
            throw new ProtocolException("Envelope is null");
        }
        // Only version 2 is accepted; every other value is refused before any other field is
        // looked at.
        if (envelope.protocolVersion() != 2) {
            throw new ProtocolException("Unsupported protocol version");
        }
        try {
            // required runs first, rejecting a messageId that is blank or longer than 36
            // characters; the value must then also parse as a UUID.
            UUID.fromString(required(envelope.messageId(), "messageId", 36));
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException("Invalid messageId", exception);
        }
        if (envelope.eventType() == null || envelope.origin() == null) {
            throw new ProtocolException("Missing event type or origin");
        }

        required(envelope.bridgeId(), "bridgeId", 128);
        required(envelope.sourceServer(), "sourceServer", 128);
        optional(envelope.targetServer(), "targetServer", 128);
        optional(envelope.channelId(), "channelId", 64);
        // For both UUID fields the length is checked first, then any non-null value must parse as
        // a UUID. Null is the only way to leave them out.
        optional(envelope.accountUuid(), "accountUuid", 36);
        optional(envelope.profileUuid(), "profileUuid", 36);
        validOptionalUuid(envelope.accountUuid(), "accountUuid");
        validOptionalUuid(envelope.profileUuid(), "profileUuid");
        optional(envelope.displayName(), "displayName", 256);
        if (envelope.timestamp() <= 0) {
            throw new ProtocolException("Invalid timestamp");
        }
        // A payload may have at most 32 entries. Keys must be non-blank and at most 64 characters;
        // values may be null or up to MAX_TEXT.
        if (envelope.payload().size() > 32) {
            throw new ProtocolException("Too many payload fields");
        }
        for (Map.Entry<String, String> entry : envelope.payload().entrySet()) {
            required(entry.getKey(), "payload key", 64);
            optional(entry.getValue(), "payload value", MAX_TEXT);
        }

        // These per-event rules come on top of the generic checks above, which have already
        // passed.
        switch (envelope.eventType()) {
            case CHANNEL_CHAT -> {
                required(envelope.channelId(), "channelId", 64);
                required(envelope.payload().get("message"), "payload.message", MAX_TEXT);
            }
            case DISCORD_CHAT -> {
                required(envelope.channelId(), "channelId", 64);
                String message = envelope.payload().get("message");
                optional(message, "payload.message", MAX_TEXT);
                String attachments = envelope.payload().get("attachments");
                // validateAttachments runs only for non-blank text. It throws on invalid JSON
                // instead of returning false, and returns false only for an empty array. So a
                // blank message with attachments "[]" fails with the text-or-attachments error.
                boolean hasAttachments = attachments != null && !attachments.isBlank()
                    && validateAttachments(attachments);
                if ((message == null || message.isBlank()) && !hasAttachments) {
                    throw new ProtocolException("Discord chat must contain text or attachments");
                }
            }
            case PRIVATE_MESSAGE_REQUEST, PRIVATE_MESSAGE_DELIVERY -> {
                required(envelope.payload().get("message"), "payload.message", MAX_TEXT);
                required(envelope.payload().get("target"), "payload.target", 256);
            }
            case ACKNOWLEDGEMENT -> {
                required(envelope.payload().get("ackMessageId"), "payload.ackMessageId", 36);
                String status = required(envelope.payload().get("status"), "payload.status", 32);
                if (!ACK_STATUSES.contains(status)) {
                    throw new ProtocolException("Invalid acknowledgement status");
                }
            }
            case ERROR -> required(envelope.payload().get("code"), "payload.code", 64);
            // All other event types need only the generic checks.
            default -> {
            }
        }
    }

    /**
     * Accepts a JSON array of at most three strings, each an https URI with a host and no user
     * info. Every RuntimeException is turned into one ProtocolException, whether it comes from
     * parsing, a non-array value or URI.create. Returns true only when at least one URL is
     * present.
     */
    private static boolean validateAttachments(String encoded) throws ProtocolException {
        try {
            JsonArray attachments = JsonParser.parseString(encoded).getAsJsonArray();
            if (attachments.size() > 3) {
                throw new IllegalArgumentException();
            }
            for (JsonElement element : attachments) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException();
                }
                String url = element.getAsString();
                URI uri = URI.create(url);
                // URI.create has already parsed the string, so even an over-long URL must be
                // syntactically valid to reach the length test. The scheme is compared ignoring
                // case.
                if (url.length() > 4096 || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
                    throw new IllegalArgumentException();
                }
            }
            return !attachments.isEmpty();
        } catch (RuntimeException invalid) {
            throw new ProtocolException("Invalid Discord attachments", invalid);
        }
    }

    /**
     * Rejects null or whitespace-only values, then applies the length limit. Returns the value so
     * callers can check and read a field in one step.
     */
    private static String required(String value, String field, int max) throws ProtocolException {
        if (value == null || value.isBlank()) {
            throw new ProtocolException("Missing " + field);
        }
        optional(value, field, max);
        return value;
    }

    /**
     * Length is counted in UTF-16 units; null always passes.
     */
    private static void optional(String value, String field, int max) throws ProtocolException {
        if (value != null && value.length() > max) {
            throw new ProtocolException(field + " is too long");
        }
    }

    private static void validOptionalUuid(String value, String field) throws ProtocolException {
        if (value == null) {
            return;
        }
        try {
            UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException("Invalid " + field, exception);
        }
    }
}
