/*
 * Tests BridgeEnvelopeCodec by encoding, decoding and validating hand-built envelopes, checking
 * the exact ProtocolException message for each refusal. A change to any message text therefore
 * breaks these tests. The envelope helpers fix every field except version, id, type, channel and
 * payload. Version 2 and a fresh random uuid are the defaults.
 */
package com.caltevik.herochat.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BridgeEnvelopeCodecTest {
    /**
     * JUnit builds a new test instance for each test method by default, so each test gets its own
     * codec.
     */
    private final BridgeEnvelopeCodec codec = new BridgeEnvelopeCodec();

    static BridgeEnvelopeV1 envelope(int version, String id, BridgeEventType type, String channel, Map<String, String> payload) {
        // accountUuid is random on each call, so two envelopes built alike are never equal; the
        // round trip compares an envelope only with its own decoded form.
        return new BridgeEnvelopeV1(version, id, type, 1L, "bridge", BridgeOrigin.PAPER, "lobby", null, channel,
                UUID.randomUUID().toString(), null, "Alice", payload);
    }

    static BridgeEnvelopeV1 envelope(BridgeEventType type, String channel, Map<String, String> payload) {
        // Version 2 is the one the other tests treat as supported, while version 1 is refused
        // below.
        return envelope(2, UUID.randomUUID().toString(), type, channel, payload);
    }

    private String refusal(BridgeEnvelopeV1 envelope) {
        // The message is what is asserted, so a refusal for some other reason than the expected
        // one still fails the test.
        return assertThrows(ProtocolException.class, () -> codec.encode(envelope)).getMessage();
    }

    @Test
    void roundTripKeepsEveryFieldAndReadsAMissingPayloadAsEmpty() throws ProtocolException {
        // A tag-like text and a non-ASCII character check that markup passes through unchanged and
        // that UTF-8 survives encode and decode.
        BridgeEnvelopeV1 chat = envelope(BridgeEventType.CHANNEL_CHAT, "global", Map.of("message", "hi <b>\u00e9"));
        assertEquals(chat, codec.decode(codec.encode(chat)));
        // Hand-written JSON with no payload key checks that decoding gives an empty map rather
        // than null.
        String json = "{\"protocolVersion\":2,\"messageId\":\"" + UUID.randomUUID()
                + "\",\"eventType\":\"SERVER_START\",\"timestamp\":5,\"bridgeId\":\"b\",\"origin\":\"PAPER\",\"sourceServer\":\"lobby\"}";
        assertEquals(Map.of(), codec.decode(json.getBytes(StandardCharsets.UTF_8)).payload());
    }

    @Test
    void refusesBadVersionIdAndBytes() {
        assertEquals("Unsupported protocol version", refusal(envelope(1, UUID.randomUUID().toString(),
                BridgeEventType.SERVER_START, null, Map.of())));
        assertEquals("Invalid messageId", refusal(envelope(2, "not-a-uuid", BridgeEventType.SERVER_START, null, Map.of())));
        // 0xC3 cannot be followed by '}' in UTF-8. These bytes are also not valid JSON, so
        // expecting the UTF-8 message shows that check comes first.
        assertEquals("Envelope is not valid UTF-8", assertThrows(ProtocolException.class,
                () -> codec.decode(new byte[] {'{', (byte) 0xC3, '}'})).getMessage());
        // A JSON array is valid UTF-8 and valid JSON but not an object, so it is refused as
        // malformed.
        assertEquals("Malformed bridge envelope", assertThrows(ProtocolException.class,
                () -> codec.decode("[1]".getBytes(StandardCharsets.UTF_8))).getMessage());
        // Every field passes its own limit, but three-byte characters push the JSON past the byte limit.
        String wide = "\u20ac".repeat(10_001);
        // 10,001 three-byte characters make 30,003 bytes for the message alone, so only the
        // encoded size fails.
        assertEquals("Envelope exceeds plugin-message limit",
                refusal(envelope(BridgeEventType.CHANNEL_CHAT, "global", Map.of("message", wide))));
        // The array is one byte past MAX_PAYLOAD_BYTES and is refused for size, not as malformed
        // JSON, so the size check runs first on decode.
        assertEquals("Envelope exceeds plugin-message limit", assertThrows(ProtocolException.class,
                () -> codec.decode(new byte[BridgeEnvelopeCodec.MAX_PAYLOAD_BYTES + 1])).getMessage());
    }

    @Test
    void appliesEachPerEventRule() {
        // Each case breaks one rule of its event type: chat needs a channelId and a payload
        // message.
        assertEquals("Missing channelId", refusal(envelope(BridgeEventType.CHANNEL_CHAT, null, Map.of("message", "hi"))));
        assertEquals("Missing payload.message", refusal(envelope(BridgeEventType.CHANNEL_CHAT, "global", Map.of())));
        // A private message request that has a message but no target is refused for the target.
        assertEquals("Missing payload.target", refusal(envelope(BridgeEventType.PRIVATE_MESSAGE_REQUEST, null,
                Map.of("message", "hi"))));
        // The status Delivered is refused even though a well-formed ackMessageId is given.
        assertEquals("Invalid acknowledgement status", refusal(envelope(BridgeEventType.ACKNOWLEDGEMENT, null,
                Map.of("ackMessageId", UUID.randomUUID().toString(), "status", "Delivered"))));
        assertEquals("Missing payload.code", refusal(envelope(BridgeEventType.ERROR, null, Map.of())));
        Map<String, String> tooMany = new HashMap<>();
        // Thirty-three distinct keys exceed the payload field limit.
        for (int index = 0; index < 33; index++) {
            tooMany.put("key" + index, "value");
        }
        assertEquals("Too many payload fields", refusal(envelope(BridgeEventType.GAMEPLAY_EVENT, null, tooMany)));
    }

    @Test
    void discordChatNeedsTextOrValidAttachments() throws ProtocolException {
        // An https attachment list with no text is accepted: validate returns without throwing.
        codec.validate(envelope(BridgeEventType.DISCORD_CHAT, "global",
                Map.of("attachments", "[\"https://cdn.example/a.png\"]")));
        // A message of one space counts as no text and an empty array as no attachments, so
        // neither condition is met.
        assertEquals("Discord chat must contain text or attachments",
                refusal(envelope(BridgeEventType.DISCORD_CHAT, "global", Map.of("message", " ", "attachments", "[]"))));
        // Each list fails for its own reason: a plain http url, an https url with user info, a
        // non-string element, an object instead of an array, and four urls. The list is passed as
        // the assertion's failure message.
        for (String attachments : new String[] {"[\"http://cdn.example/a.png\"]", "[\"https://user@cdn.example/a\"]",
                "[1]", "{}", "[\"https://a/1\",\"https://a/2\",\"https://a/3\",\"https://a/4\"]"}) {
            assertEquals("Invalid Discord attachments", refusal(envelope(BridgeEventType.DISCORD_CHAT, "global",
                    Map.of("message", "hi", "attachments", attachments))), attachments);
        }
    }
}
