/*
 * Stand-in for the Penguin Bot bridge service, the Discord bot's server that the plug-in connects
 * to over wss, which can't be had here. It listens on 127.0.0.1 only, with a key pair for
 * localhost that it makes with the JDK's keytool when its key store does not exist, and accepts a
 * connection only with its bridge id and installation token in the headers. It prints every
 * envelope it receives ("bridge <= json"), acknowledges them, answers the proxy's hello with its
 * own, remembers link codes, puts status snapshots back together, and sends what standard input
 * gives it, one line at a time (see README.md). The tests use it as their host.
 */
package com.caltevik.herochat.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class BridgeStandIn extends WebSocketServer {
    /** The key store's password; the proxy's JVM trusts the key store with it. */
    public static final String PASSWORD = "changeit";
    private static final Gson GSON = new Gson();
    private final String bridgeId;
    private final String token;
    /** Link codes the proxy registered, with their account. */
    private final Map<String, String> linkCodes = new ConcurrentHashMap<>();
    /** Status snapshot chunks by sequence, until every index is in. */
    private final Map<String, String[]> statusChunks = new ConcurrentHashMap<>();
    private final CountDownLatch listening = new CountDownLatch(1);
    private volatile boolean acknowledging = true;

    public BridgeStandIn(int port, String bridgeId, String token, Path keyStore) throws Exception {
        super(new InetSocketAddress("127.0.0.1", port));
        this.bridgeId = bridgeId;
        this.token = token;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls(keyStore)));
    }

    /** Arguments: port, bridge id, installation token, and optionally the key store (bridge.p12). */
    public static void main(String[] args) throws Exception {
        BridgeStandIn bridge = new BridgeStandIn(Integer.parseInt(args[0]), args[1], args[2],
                Path.of(args.length > 3 ? args[3] : "bridge.p12"));
        bridge.startListening();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            bridge.handle(line);
        }
        bridge.stop(1_000);
        System.exit(0);
    }

    private static SSLContext tls(Path keyStore) throws Exception {
        if (Files.notExists(keyStore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "bridge", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keyStore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            store.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Starts the server and returns once it listens. */
    public void startListening() throws InterruptedException {
        start();
        listening.await();
    }

    @Override
    public void onStart() {
        say("bridge listening on wss://localhost:" + getPort() + " for bridge " + bridgeId);
        listening.countDown();
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        if (!("Bearer " + token).equals(request.getFieldValue("Authorization"))
                || !bridgeId.equals(request.getFieldValue("X-Herochat-Bridge-Id"))) {
            say("bridge refused a connection without its bridge id and token");
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Unknown bridge or token");
        }
        return super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        say("bridge: proxy connected");
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        say("bridge: connection closed (code " + code + ")");
    }

    @Override
    public void onError(WebSocket connection, Exception error) {
        say("bridge: " + error);
    }

    @Override
    public void onMessage(WebSocket connection, String json) {
        say("bridge <= " + json);
        JsonObject envelope = JsonParser.parseString(json).getAsJsonObject();
        JsonObject payload = envelope.has("payload") ? envelope.getAsJsonObject("payload") : new JsonObject();
        switch (envelope.get("eventType").getAsString()) {
            case "ACKNOWLEDGEMENT" -> {
                return;
            }
            case "STATUS_SNAPSHOT" -> {
                collect(payload);
                return;
            }
            case "ACCOUNT_LINK_CODE_REGISTER" ->
                    linkCodes.put(payload.get("code").getAsString(), envelope.get("accountUuid").getAsString());
            case "BACKEND_HELLO" -> connection.send(GSON.toJson(complete(envelope("BACKEND_HELLO", null,
                    Map.of("statusCapability", "1")), "velocity")));
            default -> { }
        }
        if (acknowledging) {
            connection.send(GSON.toJson(complete(envelope("ACKNOWLEDGEMENT", null, Map.of(
                    "ackMessageId", envelope.get("messageId").getAsString(), "status", "delivered")), null)));
        }
    }

    /** Puts a snapshot's chunks together by sequence, index and count, and prints it once whole. */
    private void collect(JsonObject payload) {
        int count = payload.get("count").getAsInt();
        String[] pieces = statusChunks.computeIfAbsent(payload.get("sequence").getAsString(), sequence -> new String[count]);
        synchronized (pieces) {
            pieces[payload.get("index").getAsInt()] = payload.get("data").getAsString();
            for (String piece : pieces) {
                if (piece == null) {
                    return;
                }
            }
        }
        statusChunks.remove(payload.get("sequence").getAsString());
        say("bridge status: " + String.join("", pieces));
    }

    /** Carries out one line of standard input; one it cannot use prints why. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "link" -> {
                    String account = linkCodes.remove(words[1]);
                    if (account == null) {
                        throw new IllegalArgumentException("no account registered the code " + words[1]);
                    }
                    send(envelope("ACCOUNT_LINK_COMPLETED", account, Map.of("discordTag", words[2])));
                }
                case "unlink" -> send(envelope("ACCOUNT_UNLINK_COMPLETED", UUID.fromString(words[1]).toString(), Map.of()));
                case "acks" -> acknowledging = "on".equals(words[1]);
                case "close" -> getConnections().forEach(connection -> connection.close(Integer.parseInt(words[1]), "closed by the bridge"));
                case "" -> { }
                default -> {
                    if (!line.trim().startsWith("{")) {
                        throw new IllegalArgumentException("unknown command: " + words[0]
                                + " (a JSON envelope, link, unlink, acks, close)");
                    }
                    send(JsonParser.parseString(line).getAsJsonObject());
                }
            }
        } catch (ArrayIndexOutOfBoundsException missing) {
            say("missing arguments: " + line);
        } catch (RuntimeException refused) {
            say("bridge cannot use that: " + refused.getMessage());
        }
    }

    private JsonObject envelope(String type, String account, Map<String, String> payload) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("eventType", type);
        envelope.addProperty("accountUuid", account);
        envelope.add("payload", GSON.toJsonTree(payload));
        return envelope;
    }

    /** Fills in what the bot sets on every envelope, where the line leaves it out. */
    private JsonObject complete(JsonObject envelope, String target) {
        Map<String, Object> defaults = Map.of("protocolVersion", 2, "messageId", UUID.randomUUID().toString(),
                "timestamp", System.currentTimeMillis(), "bridgeId", bridgeId, "origin", "DISCORD",
                "sourceServer", "discord");
        defaults.forEach((key, value) -> {
            if (!envelope.has(key)) {
                envelope.add(key, GSON.toJsonTree(value));
            }
        });
        if (target != null) {
            envelope.addProperty("targetServer", target);
        }
        return envelope;
    }

    private void send(JsonObject envelope) {
        if (getConnections().isEmpty()) {
            throw new IllegalStateException("no proxy is connected");
        }
        String json = GSON.toJson(complete(envelope, null));
        say("bridge => " + json);
        broadcast(json);
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
