/*
 * Tests the identity codec, the Discord presence formatter, the identity directory, the message-id
 * memory and ServerPresence. They are checked against one fixed identity, AANG, which fills every
 * optional field: a profile uuid and name, generation 3, PROFILE scope and HIDDEN visibility.
 * carrying wraps a payload in a PLAYER_JOIN envelope from lobby for the shared ACCOUNT, so a
 * payload without serverId reads back as lobby.
 */
package com.caltevik.herochat.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NetworkIdentityTest {
    /**
     * Static, so every test in the class shares one random account uuid per run.
     */
    private static final UUID ACCOUNT = UUID.randomUUID();
    private static final NetworkIdentity AANG = new NetworkIdentity(ACCOUNT, "Alice", UUID.randomUUID(), "Aang",
            "avatar", 3L, NetworkIdentityScope.PROFILE, PresenceVisibility.HIDDEN);

    private static BridgeEnvelopeV1 carrying(String profileUuid, Map<String, String> payload) {
        // displayName is null, since identity takes names only from the payload.
        return new BridgeEnvelopeV1(2, UUID.randomUUID().toString(), BridgeEventType.PLAYER_JOIN, 1L, "b",
                BridgeOrigin.PAPER, "lobby", null, null, ACCOUNT.toString(), profileUuid, null, payload);
    }

    @Test
    void codecReadsBackWhatItWrites() {
        // The REMOVE operation and an extra base entry travel alongside the identity, and the
        // codec's copy keeps the extra one.
        Map<String, String> payload = NetworkIdentityCodec.payload(Map.of("extra", "kept"), AANG, PresenceUpdate.REMOVE);
        // The profile uuid is passed separately, because payload does not write it.
        BridgeEnvelopeV1 envelope = carrying(AANG.profileUuid().toString(), payload);
        assertEquals(AANG, NetworkIdentityCodec.identity(envelope));
        assertEquals(PresenceUpdate.REMOVE, NetworkIdentityCodec.operation(envelope));
        assertEquals("kept", payload.get("extra"));

        // With only accountName, every default shows: no profile, server lobby from the envelope,
        // no generation, ACCOUNT scope and PUBLIC visibility.
        NetworkIdentity plain = NetworkIdentityCodec.identity(carrying(null, Map.of("accountName", "Alice")));
        assertEquals(new NetworkIdentity(ACCOUNT, "Alice", null, null, "lobby", null, NetworkIdentityScope.ACCOUNT,
                PresenceVisibility.PUBLIC), plain);
        // With no profile name, displayName falls back to the account name.
        assertEquals("Alice", plain.displayName());
        assertEquals(PresenceUpdate.UPSERT, NetworkIdentityCodec.operation(carrying(null, Map.of())));
        // DELETE names no PresenceUpdate, so operation returns null instead of throwing.
        assertNull(NetworkIdentityCodec.operation(carrying(null, Map.of("operation", "DELETE"))));
    }

    @Test
    void codecRefusesMissingOrMalformedValues() {
        // Each payload breaks one rule: no accountName, a non-numeric generation x, scope WORLD
        // and visibility X, which name no constant.
        for (Map<String, String> payload : List.<Map<String, String>>of(Map.of(), Map.of("accountName", "A", "generation", "x"),
                Map.of("accountName", "A", "identityScope", "WORLD"), Map.of("accountName", "A", "visibility", "X"))) {
            assertThrows(IllegalArgumentException.class, () -> NetworkIdentityCodec.identity(carrying(null, payload)));
        }
        // A profile uuid that does not parse is refused even when the payload is valid.
        assertThrows(IllegalArgumentException.class,
                () -> NetworkIdentityCodec.identity(carrying("nope", Map.of("accountName", "A"))));
    }

    @Test
    void helloTemplatesKeepDefaultsForMissingOrBlankOnes() {
        // The blank quit template falls back to its default, while the join template is taken as
        // given.
        DiscordPresenceTemplates templates = NetworkIdentityCodec.discordTemplates(
                Map.of("discordJoinTemplate", "{player} ({account}) is on {server}", "discordQuitTemplate", " "));
        assertEquals(DiscordPresenceTemplates.defaults().quit(), templates.quit());
        // AANG fills player with its profile name Aang, account with Alice and server with avatar;
        // the null from and to are not used by this template.
        assertEquals("Aang (Alice) is on avatar",
                DiscordPresenceFormatter.render(BridgeEventType.PLAYER_JOIN, AANG, null, null, templates));
        // The account name looks like a placeholder and holds a regex group reference. The
        // one-pass replacement leaves {to} literal, and quoteReplacement keeps $1 from being read
        // as a group.
        NetworkIdentity tricky = new NetworkIdentity(ACCOUNT, "{to}$1", null, null, "x", null,
                NetworkIdentityScope.ACCOUNT, PresenceVisibility.PUBLIC);
        // The null to fills in as empty, so the line ends in "to " with a trailing space.
        assertEquals("{to}$1 moved from lobby to ", DiscordPresenceFormatter.render(BridgeEventType.PLAYER_TRANSFER,
                tricky, "lobby", null, DiscordPresenceTemplates.defaults()));
        // PLAYER_DEATH has no template, so the result is empty.
        assertEquals("", DiscordPresenceFormatter.render(BridgeEventType.PLAYER_DEATH, AANG, null, null, templates));
    }

    @Test
    void directoryRemovesOnlyTheNamedGeneration() {
        NetworkIdentityDirectory directory = new NetworkIdentityDirectory();
        directory.upsert(AANG);
        // AANG has generation 3, so removing generation 2 keeps it, as a late REMOVE for an older
        // profile would.
        directory.remove(ACCOUNT, 2L);
        assertEquals(AANG, directory.get(ACCOUNT));
        directory.remove(ACCOUNT, 3L);
        assertNull(directory.get(ACCOUNT));
        directory.upsert(AANG);
        // A null generation removes whatever is stored, whatever its generation.
        directory.remove(ACCOUNT, null);
        assertTrue(directory.snapshot().isEmpty());
    }

    @Test
    void messageIdsRepeatExpireAndStayWithinCapacity() throws InterruptedException {
        // Capacity 2 and a 200 ms time to live keep both the size rule and the expiry rule within
        // reach of one short test.
        ExpiringMessageIds ids = new ExpiringMessageIds(2, Duration.ofMillis(200));
        assertTrue(ids.firstSeen("a"));
        assertFalse(ids.firstSeen("a"));
        assertTrue(ids.firstSeen("b"));
        // c makes three ids, one past capacity, so a, the oldest, is dropped, leaving b and c.
        assertTrue(ids.firstSeen("c"));
        // Storing a again makes three ids, so b is dropped, leaving c and a.
        assertTrue(ids.firstSeen("a"), "the oldest id was dropped at capacity");
        // 250 ms passes the 200 ms time to live, so the next call purges c and a before looking c
        // up.
        Thread.sleep(250);
        assertTrue(ids.firstSeen("c"), "an expired id counts as new");
    }

    @Test
    void serverPresenceCopiesOnlyForTheBackendsConcerned() {
        // The transfer leaves lobby for avatar, so those two backends are concerned and survival
        // is not.
        Map<String, String> payload = new HashMap<>(Map.of("fromServer", "lobby", "toServer", "avatar"));
        BridgeEnvelopeV1 transfer = new BridgeEnvelopeV1(2, UUID.randomUUID().toString(), BridgeEventType.PLAYER_TRANSFER,
                1L, "b", BridgeOrigin.VELOCITY, "velocity", null, null, ACCOUNT.toString(), null, "Aang", payload);
        BridgeEnvelopeV1 lobby = ServerPresence.discordEvent("lobby", transfer, AANG);
        BridgeEnvelopeV1 avatar = ServerPresence.discordEvent("avatar", transfer, AANG);
        assertNull(ServerPresence.discordEvent("survival", transfer, AANG));
        assertEquals("lobby", lobby.sourceServer());
        assertEquals("subserver", lobby.payload().get("scope"));
        assertEquals("avatar", avatar.payload().get("serverId"));
        // Each copy's id is a name-based uuid of the original id plus the backend. Lobby and
        // avatar therefore differ, while a second build for lobby matches the first.
        assertNotEquals(lobby.messageId(), avatar.messageId());
        assertEquals(lobby.messageId(), ServerPresence.discordEvent("lobby", transfer, AANG).messageId());
        // The quit reuses the transfer's id but leaves avatar, so lobby gets no copy.
        BridgeEnvelopeV1 quit = new BridgeEnvelopeV1(2, transfer.messageId(), BridgeEventType.PLAYER_QUIT, 1L, "b",
                BridgeOrigin.VELOCITY, "velocity", null, null, null, null, null, Map.of("fromServer", "avatar"));
        assertNull(ServerPresence.discordEvent("lobby", quit, AANG));
        // As a join, the same envelope concerns only AANG's own server avatar, despite fromServer
        // lobby in its payload.
        assertNull(ServerPresence.discordEvent("lobby", withType(transfer, BridgeEventType.PLAYER_JOIN), AANG),
                "a join concerns the identity's own server");
        // The account form drops the profile and switches to ACCOUNT scope on the given server. It
        // keeps generation 3 and HIDDEN visibility.
        assertEquals(new NetworkIdentity(ACCOUNT, "Alice", null, null, "lobby", 3L, NetworkIdentityScope.ACCOUNT,
                PresenceVisibility.HIDDEN), ServerPresence.accountIdentity("lobby", AANG));
    }

    private static BridgeEnvelopeV1 withType(BridgeEnvelopeV1 source, BridgeEventType type) {
        // Only the id, type and payload are kept, because discordEvent decides only from the type,
        // the payload and the identity.
        return new BridgeEnvelopeV1(2, source.messageId(), type, 1L, "b", BridgeOrigin.VELOCITY, "velocity",
                null, null, null, null, null, source.payload());
    }
}
