package com.caltevik.herochat.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.Test;

class VelocityRulesTest {
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void deliveryQueueKeepsItsCapacityExpiresAndRequeuesWithTheFirstDeadline() {
        BoundedDeliveryQueue queue = new BoundedDeliveryQueue(2, Duration.ofMillis(1_000));
        assertTrue(queue.offer("lobby", new byte[] {1}, 5_000));
        assertTrue(queue.offer("avatar", new byte[] {2}, 5_500));
        assertFalse(queue.offer("survival", new byte[] {3}, 5_500));
        BoundedDeliveryQueue.Delivery first = queue.poll(5_900);
        assertEquals("lobby", first.server());
        queue.requeue(first);
        assertEquals("avatar", queue.poll(5_900).server());
        assertNull(queue.poll(6_000), "the requeued delivery expired at its first deadline");
    }

    @Test
    void presenceTrackerReportsOnlyMovesBetweenTwoServers() {
        PlayerPresenceTracker tracker = new PlayerPresenceTracker();
        UUID player = UUID.randomUUID();
        assertTrue(tracker.joined(player));
        assertFalse(tracker.joined(player));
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
        assertEquals(code, codes.getOrCreate(player, now.plusSeconds(299)));
        PendingLinkCodes.PendingCode renewed = codes.getOrCreate(player, code.expiresAt());
        assertNotEquals(code.code(), renewed.code());
        codes.clear(player);
        assertNotEquals(renewed.code(), codes.getOrCreate(player, code.expiresAt()).code());
    }

    @Test
    void messageSettingsAreBoundedAndPlaceholderValuesStayLiteral() {
        MinecraftBridgeMessages messages = MinecraftBridgeMessages.parse("{\"linkSuccess\":\"Hi {player}, you are @{discord_tag}\"}");
        assertEquals("Hi <red>x</red>, you are @{code}", plain(messages.render("linkSuccess", "<red>x</red>", "{code}")));
        assertEquals("Only players can link their Discord account.", plain(messages.render("playerOnly", "", "")));
        for (String invalid : new String[] {"{\"nope\":\"x\"}", "{\"linkSuccess\":\" \"}", "{\"linkSuccess\":1}",
                "{\"playerOnly\":\"" + "x".repeat(501) + "\"}", " ".repeat(16_385)}) {
            assertThrows(IllegalArgumentException.class, () -> MinecraftBridgeMessages.parse(invalid), invalid);
        }
    }
}
