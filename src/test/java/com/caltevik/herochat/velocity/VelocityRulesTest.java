/*
 * Checks the proxy's stand-alone rules, each by building its helper directly and passing explicit
 * times, as millisecond numbers or Instants, so every deadline can be traced exactly. Nothing here
 * starts the proxy.
 */
package com.caltevik.herochat.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.BridgeOrigin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VelocityRulesTest {
    /**
     * Flattens a component to its text, so markup that was kept literal can be compared as a
     * string.
     */
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void deliveryQueueKeepsItsCapacityExpiresAndRequeuesWithTheFirstDeadline() {
        // Capacity 2 and a 1,000 ms lifetime: lobby, offered at 5,000, expires at 6,000 and
        // avatar, offered at 5,500, at 6,500.
        BoundedDeliveryQueue queue = new BoundedDeliveryQueue(2, Duration.ofMillis(1_000));
        assertTrue(queue.offer("lobby", new byte[] {1}, 5_000));
        assertTrue(queue.offer("avatar", new byte[] {2}, 5_500));
        assertFalse(queue.offer("survival", new byte[] {3}, 5_500));
        BoundedDeliveryQueue.Delivery first = queue.poll(5_900);
        assertEquals("lobby", first.server());
        // After the requeue avatar is polled next, and at 6,000 lobby is gone: a requeue keeps the
        // deadline from the first offer (6,000, not 5,900 + 1,000), and a delivery counts as
        // expired at its deadline.
        queue.requeue(first);
        assertEquals("avatar", queue.poll(5_900).server());
        assertNull(queue.poll(6_000), "the requeued delivery expired at its first deadline");
    }

    @Test
    void presenceTrackerReportsOnlyMovesBetweenTwoServers() {
        PlayerPresenceTracker tracker = new PlayerPresenceTracker();
        UUID player = UUID.randomUUID();
        // joined is true only the first time for a player.
        assertTrue(tracker.joined(player));
        assertFalse(tracker.joined(player));
        // A first connection has no earlier server, and reconnecting to the same server is no
        // move, so both return null; only lobby to avatar yields a Transfer.
        assertNull(tracker.connected(player, "lobby"));
        assertNull(tracker.connected(player, "lobby"));
        assertEquals(new PlayerPresenceTracker.Transfer("lobby", "avatar"), tracker.connected(player, "avatar"));
        assertEquals("avatar", tracker.disconnected(player));
    }

    @Test
    void linkCodesAreReusedUntilTheyExpireOrAreCleared() {
        PendingLinkCodes codes = new PendingLinkCodes();
        UUID player = UUID.randomUUID();
        Instant now = Instant.now();
        PendingLinkCodes.PendingCode code = codes.getOrCreate(player, now);
        assertTrue(code.code().matches("AV-[2-9A-HJ-NP-Z]{8}"));
        // Still reused 299 seconds later; at exactly expiresAt a new code is made.
        assertEquals(code, codes.getOrCreate(player, now.plusSeconds(299)));
        PendingLinkCodes.PendingCode renewed = codes.getOrCreate(player, code.expiresAt());
        assertNotEquals(code.code(), renewed.code());
        // After clear, even the same instant yields a different code.
        codes.clear(player);
        assertNotEquals(renewed.code(), codes.getOrCreate(player, code.expiresAt()).code());
    }

    @Test
    void messageSettingsAreBoundedAndPlaceholderValuesStayLiteral() {
        MinecraftBridgeMessages messages = MinecraftBridgeMessages.parse("{\"linkSuccess\":\"Hi {player}, you are @{discord_tag}\"}");
        // The player value's markup stays literal text, and the "{code}" inside the tag value is
        // not expanded again.
        assertEquals("Hi <red>x</red>, you are @{code}", plain(messages.render("linkSuccess", "<red>x</red>", "{code}")));
        // playerOnly is not in the parsed JSON, so its default text is used.
        assertEquals("Only players can link their Discord account.", plain(messages.render("playerOnly", "", "")));
        // Refused in turn: an unknown key, a blank value, a number value, a 501-character value
        // and an input of 16,385 characters.
        for (String invalid : new String[] {"{\"nope\":\"x\"}", "{\"linkSuccess\":\" \"}", "{\"linkSuccess\":1}",
                "{\"playerOnly\":\"" + "x".repeat(501) + "\"}", " ".repeat(16_385)}) {
            assertThrows(IllegalArgumentException.class, () -> MinecraftBridgeMessages.parse(invalid), invalid);
        }
    }

    @Test
    void pendingEnvelopesKeepTheirFirstCopyUntilAcknowledgedOrExpired() {
        // Capacity 2 and a 1,000 ms lifetime, so envelope 0, offered at 0, expires at 1,000.
        PendingEnvelopeQueue queue = new PendingEnvelopeQueue(2, Duration.ofMillis(1_000));
        BridgeEnvelopeV1[] envelopes = new BridgeEnvelopeV1[3];
        for (int index = 0; index < 3; index++) {
            envelopes[index] = new BridgeEnvelopeV1(2, UUID.randomUUID().toString(), BridgeEventType.SERVER_START, 1L,
                    "b", BridgeOrigin.VELOCITY, "velocity", null, null, null, null, null, Map.of());
        }
        assertTrue(queue.offer(envelopes[0], 0));
        assertTrue(queue.offer(envelopes[0], 500), "a repeated id counts as queued");
        // Envelope 1 still fits, so the repeat of envelope 0 took no second slot; envelope 2 finds
        // the queue full.
        assertTrue(queue.offer(envelopes[1], 500));
        assertFalse(queue.offer(envelopes[2], 500));
        assertTrue(queue.acknowledge(envelopes[1].messageId()));
        assertFalse(queue.acknowledge(envelopes[1].messageId()));
        // At 999 envelope 0 is still pending; at 1,000 it is gone, whereas its repeat at 500 would
        // have moved the deadline to 1,500.
        assertEquals(List.of(envelopes[0]), queue.snapshot(999));
        assertEquals(List.of(), queue.snapshot(1_000), "the repeat did not extend the first deadline");
    }

    @Test
    void botSettingsAreWrittenDisabledOwnerOnlyAndCheckedWhenEnabled(@TempDir Path directory) throws IOException {
        Path data = directory.resolve("data");
        Path file = data.resolve("penguin-bridge.properties");
        // Loading from a missing folder writes disabled settings; the permission checks below need
        // a POSIX file system.
        assertFalse(VelocityBotSettings.load(data).enabled());
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(data)));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        String valid = "enabled=true\nendpoint=wss://localhost/b\nbridge-id=b\nretry-window-seconds=2\ninstallation-token=" + "t".repeat(40);
        // Refused in turn: ws in place of wss, a 39-character token, a blank bridge id and a queue
        // capacity of 0.
        for (String invalid : new String[] {valid.replace("wss:", "ws:"), valid.replace("t".repeat(40), "t".repeat(39)),
                valid.replace("bridge-id=b", "bridge-id= "), valid + "\nqueue-capacity=0"}) {
            Files.writeString(file, invalid);
            assertThrows(IOException.class, () -> VelocityBotSettings.load(data), invalid);
        }
        Files.writeString(file, valid);
        // retry-window-seconds=2 is read as 2,000 ms.
        assertEquals(2_000, VelocityBotSettings.load(data).retryWindowMillis());
    }

    /**
     * One public player whose profile name is the only text of varying length, so that name sets
     * how long the snapshot JSON is.
     */
    private static ServerStatusSnapshot.Snapshot snapshot(String profileName) {
        return new ServerStatusSnapshot.Snapshot(1L, 1L, 10, List.of(),
                List.of(new ServerStatusSnapshot.PublicPlayer("id", "a", profileName, "lobby", "PUBLIC")));
    }

    @Test
    void statusSnapshotsSplitIntoWholeCharactersWithinTheChunkLimit() {
        // Four thousand characters followed by a surrogate pair.
        String name = "x".repeat(4_000) + "\ud83d\ude00";
        String json = ServerStatusSnapshot.chunks("b", 1, snapshot(name)).stream()
                .map(chunk -> chunk.payload().get("data")).collect(Collectors.joining());
        // Moves the emoji's high surrogate to the last place of the second chunk.
        List<BridgeEnvelopeV1> chunks = ServerStatusSnapshot.chunks("b", 7, snapshot(name.substring(json.indexOf('\ud83d') - 3_999)));
        // The second chunk stops one character short, at 1,999, so that the pair starts the third
        // chunk.
        assertEquals(1_999, chunks.get(1).payload().get("data").length(), "the surrogate pair stays in one chunk");
        // The count and the caller's sequence number, 7, are carried on each chunk.
        assertEquals("3", chunks.get(2).payload().get("count"));
        assertEquals("7", chunks.get(2).payload().get("sequence"));
        // A name of 512,001 characters is refused outright.
        assertThrows(IllegalArgumentException.class, () -> ServerStatusSnapshot.chunks("b", 1, snapshot("x".repeat(512_001))));
    }
}
