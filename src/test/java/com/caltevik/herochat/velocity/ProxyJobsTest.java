package com.caltevik.herochat.velocity;

import static com.caltevik.herochat.network.BridgeEventType.ACCOUNT_PROFILE_UPDATE;
import static com.caltevik.herochat.network.BridgeEventType.BACKEND_HELLO;
import static com.caltevik.herochat.network.BridgeEventType.CHANNEL_CHAT;
import static com.caltevik.herochat.network.BridgeEventType.DISCORD_CHAT;
import static com.caltevik.herochat.network.BridgeEventType.PLAYER_DEATH;
import static com.caltevik.herochat.network.BridgeEventType.PLAYER_JOIN;
import static com.caltevik.herochat.network.BridgeEventType.PRESENCE_UPDATE;
import static com.caltevik.herochat.network.BridgeEventType.PRIVATE_MESSAGE_REQUEST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltevik.herochat.stubs.ProxyStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each backend- and player-side job, driven through the proxy stand-in's commands. */
class ProxyJobsTest {
    @TempDir
    Path plugins;
    Host host;

    @BeforeEach
    void start() throws Exception {
        // Every test's backends are lobby, survival and avatar; the tests refer to them by these
        // names.
        host = new Host(plugins, "lobby:100", "survival:100", "avatar:50");
        // The logins go through proxy.handle directly rather than send, so the mark stays at zero
        // and a test's first await can still find lines printed during startup.
        for (String login : new String[] {"login Alice lobby", "login Bob avatar", "login Cara survival"}) {
            host.proxy.handle(login);
        }
    }

    @AfterEach
    void stop() {
        // Stops the proxy and restores System.out; when a test has replaced host with a second
        // one, this closes that second one.
        host.close();
    }

    @Test
    void startWritesDisabledBridgeSettingsAndRefusesAnUnknownPresenceBackend() throws Exception {
        // No command has been sent yet, so these awaits search the startup output.
        host.await("Herochat registered herochat:network protocol v2");
        host.await("Penguin Bot gateway is disabled");
        Path data = plugins.resolve("herochat-network");
        assertTrue(Files.readString(data.resolve("penguin-bridge.properties")).contains("enabled=false"));
        // The proxy is stopped before the presence file is written so that the next start reads
        // it; that start registers only lobby, which leaves nether unknown.
        host.close();
        Files.writeString(data.resolve("server-presence.properties"), "servers=lobby, nether\n");
        host = new Host(plugins, "lobby:100");
        host.await("Invalid server presence backend: nether");
    }

    @Test
    void stopEndsTheProxyStartedAsTheReadmeDoes() throws Exception {
        Process proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ProxyStandIn.class.getName(), "lobby:10")
                .directory(plugins.toFile()).redirectErrorStream(true).start();
        proxy.getOutputStream().write("login Alice lobby\nrun Alice link\nstop\n".getBytes(StandardCharsets.UTF_8));
        proxy.getOutputStream().flush();
        assertTrue(proxy.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, proxy.exitValue());
        assertTrue(new String(proxy.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("Alice sees: Account linking is temporarily unavailable"));
    }

    @Test
    void linkWithTheBridgeDisabledExplainsWhy() throws Exception {
        // The bridge settings are written with enabled=false, so a player is told the bridge is
        // offline, while the console is refused because it is not a player.
        host.send("run Alice discordlink", "run console link");
        host.await("Alice sees: Account linking is temporarily unavailable because the Discord bridge is offline.");
        host.await("console sees: Only players can link their Discord account.");
    }

    @Test
    void refusesMalformedClientAndSpoofedMessagesAndAnswersRepeats() throws Exception {
        // One envelope, with one random message id and lobby as its source, is sent five ways
        // below.
        String chat = Host.json("lobby", CHANNEL_CHAT, "Alice", "global", "message", "hi");
        // In order: a malformed body, the envelope over a client connection, from survival while
        // it claims lobby, and twice from lobby; only the second copy from lobby hits the repeat
        // check, because both copies share the message id.
        host.send("backend lobby {", "client Alice " + chat, "backend survival " + chat,
                "backend lobby " + chat, "backend lobby " + chat);
        host.await("Rejected malformed Herochat message from lobby");
        host.await("Rejected client-originated Herochat plugin message");
        host.await("Rejected spoofed Herochat source from survival claiming lobby");
        host.await("lobby <=", "\"status\":\"duplicate\"", "DUPLICATE");
    }

    @Test
    void channelChatReachesTheOtherBackendsThatTakeTheChannel() throws Exception {
        // Hellos declare which channels each backend takes: avatar takes global and OOC, survival
        // only trade, and lobby declares none.
        host.backend("avatar", BACKEND_HELLO, null, null, "channels", "global, OOC");
        host.backend("survival", BACKEND_HELLO, null, null, "channels", "trade");
        host.backend("lobby", CHANNEL_CHAT, "Alice", "global", "message", "hi all");
        host.await("avatar <=", "\"eventType\":\"CHANNEL_CHAT\"", "hi all");
        host.await("lobby <=", "FORWARDED");
        // Survival takes only trade, so the global message must not reach it.
        assertFalse(host.seen("survival <=", "hi all"));
        host.backend("lobby", CHANNEL_CHAT, "Alice", "local", "message", "hi");
        // No backend took the local channel, so nothing is sent and lobby is told so.
        host.await("lobby <=", "NO_CONNECTED_RECIPIENTS");
    }

    @Test
    void privateMessageIsDeliveredToTheTargetsBackend() throws Exception {
        // The target is written "bob" while the player logged in as Bob, so finding him on avatar
        // shows that the lookup ignores case.
        host.backend("lobby", PRIVATE_MESSAGE_REQUEST, "Alice", null, "message", "psst", "target", "bob");
        host.await("avatar <=", "PRIVATE_MESSAGE_DELIVERY", "psst");
        host.await("lobby <=", "ROUTED");
        // Zed never logged in.
        host.backend("lobby", PRIVATE_MESSAGE_REQUEST, "Alice", null, "message", "psst", "target", "Zed");
        host.await("lobby <=", "PLAYER_OFFLINE");
    }

    @Test
    void joinIsAnnouncedWithTheSourceBackendsTemplate() throws Exception {
        // The template's {player} and {server} become the joining player and the source backend,
        // giving "Alice arrived in lobby".
        host.backend("lobby", BACKEND_HELLO, null, null, "discordJoinTemplate", "{player} arrived in {server}");
        host.backend("lobby", PLAYER_JOIN, "Alice", null, "accountName", "Alice");
        host.await("survival <=", "PLAYER_JOIN", "Alice arrived in lobby");
        host.await("lobby <=", "JOIN_ANNOUNCED");
        // A repeated join that adds a profile name is treated as an identity change and sent on as
        // a presence update.
        host.backend("lobby", PLAYER_JOIN, "Alice", null, "accountName", "Alice", "profileName", "Katara");
        host.await("avatar <=", "PRESENCE_UPDATE", "Katara");
        host.await("lobby <=", "IDENTITY_UPDATED");
        // A join with no player UUID.
        host.backend("lobby", PLAYER_JOIN, null, null, "accountName", "Nobody");
        host.await("lobby <=", "INVALID_ACCOUNT");
        // Bob is on avatar, not on lobby, which sent the join.
        host.backend("lobby", PLAYER_JOIN, "Bob", null, "accountName", "Bob");
        host.await("lobby <=", "PLAYER_NOT_ON_SOURCE");
        // A payload with generation "x" and no accountName.
        host.backend("lobby", PLAYER_JOIN, "Alice", null, "generation", "x");
        host.await("lobby <=", "INVALID_IDENTITY");
    }

    @Test
    void presenceUpdatesAreAppliedAndSentToEveryOccupiedBackend() throws Exception {
        // No operation is given, and the update is sent on as an UPSERT.
        host.backend("avatar", PRESENCE_UPDATE, "Bob", null, "accountName", "Bob", "profileName", "Aang");
        host.await("survival <=", "PRESENCE_UPDATE", "Aang", "UPSERT");
        host.await("avatar <=", "IDENTITY_UPDATED");
        host.backend("avatar", PRESENCE_UPDATE, "Bob", null, "accountName", "Bob", "operation", "REMOVE");
        host.await("lobby <=", "PRESENCE_UPDATE", "REMOVE");
        // Lobby's hello makes the proxy send it every known identity; after Bob's REMOVE there is
        // none, so only SNAPSHOT_SENT follows.
        host.backend("lobby", BACKEND_HELLO, null, null);
        host.await("lobby <=", "SNAPSHOT_SENT");
        assertFalse(host.seen("lobby <=", "PRESENCE_UPDATE"), "the removed identity is no longer known");
        // DELETE is not an accepted operation, unlike UPSERT and REMOVE.
        host.backend("avatar", PRESENCE_UPDATE, "Bob", null, "accountName", "Bob", "operation", "DELETE");
        host.await("avatar <=", "INVALID_OPERATION");
    }

    @Test
    void helloSetsTheScopeAndReceivesEveryKnownIdentity() throws Exception {
        host.backend("avatar", PRESENCE_UPDATE, "Bob", null, "accountName", "Bob", "profileName", "Aang");
        // Bob's Aang identity, set just above, comes back to lobby in the hello's snapshot.
        host.backend("lobby", BACKEND_HELLO, null, null, "identityScope", "PROFILE");
        host.await("lobby <=", "PRESENCE_UPDATE", "Aang");
        host.await("lobby <=", "SNAPSHOT_SENT");
        // WORLD is not an accepted scope, unlike PROFILE.
        host.backend("lobby", BACKEND_HELLO, null, null, "identityScope", "WORLD");
        host.await("lobby <=", "INVALID_IDENTITY_SCOPE");
    }

    @Test
    void transferAndQuitReachEveryOccupiedBackend() throws Exception {
        host.backend("lobby", BACKEND_HELLO, null, null);
        // Alice's join carries the PROFILE scope and the profile name Katara.
        host.backend("lobby", PLAYER_JOIN, "Alice", null, "accountName", "Alice", "profileName", "Katara",
                "identityScope", "PROFILE");
        // Avatar, where Bob is, receives the transfer with both servers and the profile name.
        host.send("move Alice survival");
        host.await("avatar <=", "PLAYER_TRANSFER", "\"fromServer\":\"lobby\"", "\"toServer\":\"survival\"", "Katara");
        // Avatar never sent a hello, and its quit notice uses the ACCOUNT scope with the
        // account-name wording.
        host.send("move Alice lobby", "quit Alice");
        host.await("avatar <=", "PLAYER_QUIT", "\"identityScope\":\"ACCOUNT\"", "Alice left the network");
        assertFalse(host.seen("PLAYER_QUIT", "Katara"), "an ACCOUNT-scope backend's quit uses the account form");
    }

    @Test
    void gameEventsAreAcceptedAndProfileUpdatesOnlyFromTheCurrentBackend() throws Exception {
        host.backend("lobby", PLAYER_DEATH, "Alice", null, "message", "Alice fell");
        host.await("lobby <=", "ACCEPTED");
        // Alice is on lobby, so a profile update from survival is refused and the same update from
        // lobby is accepted.
        host.backend("survival", ACCOUNT_PROFILE_UPDATE, "Alice", null);
        host.await("survival <=", "PLAYER_NOT_ON_SOURCE");
        host.backend("lobby", ACCOUNT_PROFILE_UPDATE, "Alice", null);
        host.await("lobby <=", "ACCEPTED");
        // A DISCORD_CHAT event from a backend is answered as unsupported.
        host.backend("lobby", DISCORD_CHAT, "Alice", "global", "message", "hi");
        host.await("lobby <=", "UNSUPPORTED_EVENT");
    }
}
