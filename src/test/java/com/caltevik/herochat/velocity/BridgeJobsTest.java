/*
 * Runs the Velocity plugin in Host against a local TLS WebSocket bridge, BridgeStandIn, and checks
 * what the bridge and each backend receive through Host's "bridge <=" and "<server> <=" lines.
 * Before each test, a fresh bridge starts on the port it reports, and the plugin's presence and
 * bridge settings are written into a temporary plugins folder. Alice, Bob and Cara then log in on
 * lobby, avatar and survival, and a status line is awaited before the test acts. The JVM trusts
 * the same PKCS#12 file that the bridge serves its certificate from.
 */
package com.caltevik.herochat.velocity;

import static com.caltevik.herochat.network.BridgeEventType.BACKEND_HELLO;
import static com.caltevik.herochat.network.BridgeEventType.CHANNEL_CHAT;
import static com.caltevik.herochat.network.BridgeEventType.PLAYER_ADVANCEMENT;
import static com.caltevik.herochat.network.BridgeEventType.PLAYER_JOIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltevik.herochat.stubs.BridgeStandIn;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each Discord-side job, with the proxy stand-in and the bridge stand-in on 127.0.0.1. */
class BridgeJobsTest {
    /**
     * One keystore is both BridgeStandIn's certificate source and the JVM trust store, so the wss
     * connection to localhost can verify.
     */
    private static final Path KEYS = Path.of("target", "bridge-test.p12");
    /**
     * Given to BridgeStandIn and written as installation-token, so the plugin's credentials match
     * the bridge's.
     */
    private static final String TOKEN = "herochat-test-installation-token-0123456789";
    /**
     * Left open after statusCapability so each test appends its own payload fields and closing
     * braces.
     */
    private static final String HELLO = "{\"eventType\":\"BACKEND_HELLO\",\"targetServer\":\"velocity\",\"payload\":{\"statusCapability\":\"1\"";
    /** The bridge's envelopes are handled in order, so this one's arrival shows that those before it were handled. */
    private static final String SYNC = "{\"eventType\":\"DISCORD_CHAT\",\"channelId\":\"g\",\"targetServer\":\"lobby\",\"payload\":{\"message\":\"sync\"}}";
    @TempDir
    Path plugins;
    Path settings;
    BridgeStandIn bridge;
    Host host;

    @BeforeAll
    static void trustTheBridge() {
        // Set before any test opens a connection, so the default trust settings include the
        // bridge's certificate.
        System.setProperty("javax.net.ssl.trustStore", KEYS.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", BridgeStandIn.PASSWORD);
    }

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port; getPort gives the one chosen for the endpoint
        // setting.
        bridge = new BridgeStandIn(0, "herochat-test", TOKEN, KEYS);
        bridge.startListening();
        Path data = Files.createDirectories(plugins.resolve("herochat-network"));
        // Both settings files are written before Host is built, so they exist when the plugin
        // starts.
        Files.writeString(data.resolve("server-presence.properties"), "servers=lobby\nstatus-servers=lobby\n");
        // settings is kept so a test can rewrite the file and start a new Host on it.
        settings = Files.writeString(data.resolve("penguin-bridge.properties"), "enabled=true\nendpoint=wss://localhost:"
                + bridge.getPort() + "/bridge\nbridge-id=herochat-test\ninstallation-token=" + TOKEN + "\n");
        // Each backend is a name and its max players; the status test expects 100 for lobby and 50
        // for avatar.
        host = new Host(plugins, "lobby:100", "survival:100", "avatar:50");
        for (String login : new String[] {"login Alice lobby", "login Bob avatar", "login Cara survival"}) {
            host.proxy.handle(login);
        }
        host.await("bridge status:");
    }

    @AfterEach
    void stop() throws InterruptedException {
        host.close();
        bridge.stop(1_000);
    }

    private void awaitQueueDepth(int depth) throws Exception {
        Field field = HerochatVelocity.class.getDeclaredField("botGateway");
        field.setAccessible(true);
        // Takes the first plugin Host loaded to be HerochatVelocity.
        PenguinBotGateway gateway = (PenguinBotGateway) field.get(host.proxy.plugins().get(0));
        // Polls every 50 ms for up to 100 tries, about five seconds, then asserts, so a depth that
        // never arrives fails with the last value read.
        for (int tries = 0; tries < 100 && gateway.queueDepth() != depth; tries++) {
            Thread.sleep(50);
        }
        assertEquals(depth, gateway.queueDepth());
    }

    @Test
    void connectsWithItsCredentialsOrStaysDisabledOnABadConfiguration() throws Exception {
        // The hello names herochat-velocity, and a network-scope SERVER_START follows it.
        host.await("bridge <=", "\"eventType\":\"BACKEND_HELLO\"", "herochat-velocity");
        host.await("bridge <=", "SERVER_START", "\"scope\":\"network\"");
        host.close();
        // Changing wss to ws makes the endpoint invalid. The new Host reads the changed file, so
        // the bridge stays disabled and linking reports unavailable.
        Files.writeString(settings, Files.readString(settings).replace("wss:", "ws:"));
        host = new Host(plugins, "lobby:100");
        host.await("Penguin Bot gateway configuration is invalid; external bridge is disabled");
        host.send("login Alice lobby", "run Alice link").await("Alice sees: Account linking is temporarily unavailable");
    }

    @Test
    void relaysGameEventsAndPublicPresenceUntilAcknowledged() throws Exception {
        // Bob joins HIDDEN, so neither his join nor his quit may reach the bridge, while Alice's
        // and Cara's public presence does.
        host.send(Host.command("lobby", CHANNEL_CHAT, "Alice", "global", "message", "hi discord"),
                Host.command("lobby", PLAYER_ADVANCEMENT, "Alice", null, "advancement", "Stone Age"),
                Host.command("lobby", PLAYER_JOIN, "Alice", null, "accountName", "Alice"),
                Host.command("avatar", PLAYER_JOIN, "Bob", null, "accountName", "Bob", "visibility", "HIDDEN"),
                Host.command("survival", PLAYER_JOIN, "Cara", null, "accountName", "Cara"),
                "quit Bob", "move Alice survival", "quit Cara");
        host.await("bridge <=", "CHANNEL_CHAT", "hi discord");
        host.await("bridge <=", "PLAYER_ADVANCEMENT", "Stone Age");
        // Alice's join on lobby goes out as a subserver copy from lobby, while Cara's join on
        // survival goes out from velocity with the default network line.
        host.await("bridge <=", "PLAYER_JOIN", "\"sourceServer\":\"lobby\"", "\"scope\":\"subserver\"");
        host.await("bridge <=", "PLAYER_JOIN", "\"sourceServer\":\"velocity\"", "Cara joined the network");
        // Alice's move from lobby also goes out as lobby's own copy, with the default transfer
        // line.
        host.await("bridge <=", "PLAYER_TRANSFER", "\"sourceServer\":\"lobby\"", "Alice moved from lobby to survival");
        host.await("bridge <=", "PLAYER_QUIT", "Cara left the network");
        assertFalse(host.seen("bridge <=", "Bob"), "a hidden player is never announced");
        // Depth 0 means every delivery above was acknowledged and none stays queued.
        awaitQueueDepth(0);
    }

    @Test
    void linkCodeIsRegisteredReusedAndCompletedByTheBot() throws Exception {
        host.send("run Alice link");
        // The code is cut from the player's message, so later steps can look for the same value.
        String code = host.await("/link code: AV-").substring("/link code: ".length());
        host.await("Expires in 4:5");
        host.await("bridge <=", "ACCOUNT_LINK_CODE_REGISTER", code);
        // A second request before completion returns the same code.
        host.send("run Alice link").await("/link code: " + code);
        // The bridge completes that code with a Discord name, which the player is then told.
        host.send(bridge::handle, "link " + code + " alice#0001");
        host.await("Alice sees: Your Minecraft account is linked to @alice#0001.");
        host.await("lobby <=", "ACCOUNT_LINK_COMPLETED", "alice#0001");
        // After completion, a new request gets a new code.
        assertFalse(host.send("run Alice link").await("/link code: AV-").contains(code));
        host.send(bridge::handle, "unlink " + Host.uuid("Alice"));
        host.await("Alice sees: Your Minecraft account has been disconnected from Discord.");
        // A completion aimed at avatar with stateSync must reach only avatar, and no player sees a
        // message for it.
        host.send(bridge::handle, "{\"eventType\":\"ACCOUNT_LINK_COMPLETED\",\"targetServer\":\"avatar\",\"accountUuid\":\""
                + Host.uuid("Bob") + "\",\"payload\":{\"stateSync\":\"true\"}}");
        host.await("avatar <=", "ACCOUNT_LINK_COMPLETED", "stateSync");
        assertFalse(host.seen("lobby <=", "ACCOUNT_LINK_COMPLETED") || host.seen("Bob sees"));
    }

    @Test
    void discordChatReachesBackendsTakingItsChannelOrOnlyItsTarget() throws Exception {
        // survival's hello lists only trade, so Discord chat on global skips it while lobby and
        // avatar get it.
        host.backend("survival", BACKEND_HELLO, null, null, "channels", "trade");
        host.send(bridge::handle, "{\"eventType\":\"DISCORD_CHAT\",\"channelId\":\"global\",\"payload\":{\"message\":\"from discord\"}}");
        host.await("lobby <=", "DISCORD_CHAT", "from discord");
        host.await("avatar <=", "DISCORD_CHAT", "from discord");
        assertFalse(host.seen("survival <=", "from discord"));
        // targetServer limits the chat to avatar.
        host.send(bridge::handle, "{\"eventType\":\"DISCORD_CHAT\",\"channelId\":\"global\",\"targetServer\":\"avatar\",\"payload\":{\"message\":\"to avatar\"}}");
        host.await("avatar <=", "to avatar");
        assertFalse(host.seen("lobby <=", "to avatar"));
        // An http attachment is refused at the proxy with the same message BridgeEnvelopeCodecTest
        // expects from the codec.
        host.send(bridge::handle, "{\"eventType\":\"DISCORD_CHAT\",\"channelId\":\"global\",\"payload\":{\"attachments\":\"[\\\"http://cdn/a.png\\\"]\"}}");
        host.await("Rejected malformed Penguin bridge response: Invalid Discord attachments");
    }

    @Test
    void botSettingsChangeWhatPlayersSeeAndAnInvalidOneChangesNeither() throws Exception {
        host.send(bridge::handle, HELLO + ",\"accountLinkingEnabled\":\"false\",\"minecraftMessages\":\"{\\\"linkDisabled\\\":\\\"<red>Paused, {player}</red>\\\"}\"}}", SYNC);
        // Seeing sync at lobby shows the settings hello was handled before the link command runs.
        host.await("lobby <=", "sync");
        host.send("run Alice link").await("Alice sees: Paused, Alice");
        // The unknown key nope makes the whole hello invalid. Linking stays off and the old
        // message stays, even though accountLinkingEnabled is true.
        host.send(bridge::handle, HELLO + ",\"accountLinkingEnabled\":\"true\",\"minecraftMessages\":\"{\\\"nope\\\":\\\"x\\\"}\"}}");
        host.await("Rejected invalid Minecraft bridge message settings");
        host.send("run Alice link").await("Alice sees: Paused, Alice");
    }

    @Test
    void backendGoingDownAndComingBackIsPublished() throws Exception {
        HerochatVelocity plugin = (HerochatVelocity) host.proxy.plugins().get(0);
        Thread.sleep(3_200);
        host.send("down avatar");
        // Each state change is followed by a direct poll, which publishes avatar's SERVER_STOP and
        // then its SERVER_START.
        plugin.pollBackendServerHealth();
        host.await("bridge <=", "SERVER_STOP", "\"sourceServer\":\"avatar\"", "\"scope\":\"subserver\"");
        host.send("up avatar");
        plugin.pollBackendServerHealth();
        host.await("bridge <=", "SERVER_START", "\"sourceServer\":\"avatar\"", "\"scope\":\"subserver\"");
    }

    @Test
    void statusSnapshotShowsOnlyReportingVerifiedBackendsOnline() throws Exception {
        // Alice's join on lobby carries profile Katara, which the snapshot lists as her
        // profileName with server lobby.
        host.backend("lobby", PLAYER_JOIN, "Alice", null, "accountName", "Alice", "profileName", "Katara");
        // avatar reports a start time yet is listed UNAVAILABLE, while lobby, which sent a join,
        // is ONLINE; survival sent nothing and is UNAVAILABLE.
        host.backend("avatar", BACKEND_HELLO, null, null, "statusCapability", "1", "processStartedAt", "1700000000000");
        // The status line is awaited until it carries avatar's start time, so the snapshot
        // includes avatar's hello.
        String status = host.send(bridge::handle, HELLO + "}}").await("bridge status:", "\"startedAt\":1700000000000");
        assertTrue(status.contains("{\"id\":\"lobby\",\"status\":\"ONLINE\",\"maxPlayers\":100"), status);
        assertTrue(status.contains("{\"id\":\"avatar\",\"status\":\"UNAVAILABLE\",\"maxPlayers\":50,\"startedAt\":1700000000000}"), status);
        assertTrue(status.contains("{\"id\":\"survival\",\"status\":\"UNAVAILABLE\""), status);
        assertTrue(status.contains("\"accountName\":\"Alice\",\"profileName\":\"Katara\",\"server\":\"lobby\""), status);
    }

    @Test
    void retryQueueAnswersErrorsAndA4002CloseThenReconnects() throws Exception {
        awaitQueueDepth(0);
        // With acknowledgements off, the chat stays queued at depth 1.
        host.send(bridge::handle, "acks off");
        String chat = Host.json("lobby", CHANNEL_CHAT, "Alice", "global", "message", "unanswered");
        host.send("backend lobby " + chat).await("bridge <=", "unanswered");
        awaitQueueDepth(1);
        // The messageId is cut out of the JSON so the ERROR can name it.
        String id = chat.replaceAll(".*\"messageId\":\"([^\"]+)\".*", "$1");
        // An ERROR naming the queued id takes it out of the queue, so the depth falls back to 0.
        host.send(bridge::handle, "{\"eventType\":\"ERROR\",\"payload\":{\"code\":\"REFUSED\",\"errorMessageId\":\"" + id + "\"}}");
        host.await("Penguin bridge rejected a delivery: REFUSED");
        awaitQueueDepth(0);
        host.backend("lobby", CHANNEL_CHAT, "Alice", "global", "message", "dropped").await("bridge <=", "dropped");
        awaitQueueDepth(1);
        // A close with code 4002 empties the queue, dropping the second chat, and the plugin then
        // connects again.
        host.send(bridge::handle, "close 4002").await("Penguin Bot bridge transport closed (code 4002");
        awaitQueueDepth(0);
        host.await("Penguin Bot bridge authenticated transport connected");
    }

    @Test
    void shutdownPublishesServerStopAndClosesTheConnection() throws Exception {
        // Stopping publishes a network SERVER_STOP and then closes the connection with code 1000.
        host.send("stop").await("bridge <=", "SERVER_STOP", "\"scope\":\"network\"");
        host.await("bridge: connection closed (code 1000)");
    }
}
