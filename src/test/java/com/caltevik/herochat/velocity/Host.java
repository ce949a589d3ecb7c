package com.caltevik.herochat.velocity;

import static org.junit.jupiter.api.Assertions.fail;

import com.caltevik.herochat.network.BridgeEnvelopeCodec;
import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.BridgeOrigin;
import com.caltevik.herochat.network.ProtocolException;
import com.caltevik.herochat.stubs.ProxyStandIn;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/** Runs the plug-in in the proxy stand-in, as the README's start does, and reads what it prints. */
final class Host extends OutputStream implements AutoCloseable {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final List<String> lines = new ArrayList<>();
    private int mark;
    final ProxyStandIn proxy;

    Host(Path plugins, String... servers) throws Exception {
        System.setOut(new PrintStream(this, true, StandardCharsets.UTF_8));
        proxy = new ProxyStandIn(plugins, servers);
        proxy.start();
    }

    static String uuid(String player) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A backend's envelope as JSON; the payload is given as key, value, key, value. */
    static String json(String server, BridgeEventType type, String player, String channel, String... payload) throws ProtocolException {
        HashMap<String, String> values = new HashMap<>();
        for (int index = 0; index < payload.length; index += 2) {
            values.put(payload[index], payload[index + 1]);
        }
        return new String(new BridgeEnvelopeCodec().encode(new BridgeEnvelopeV1(2, UUID.randomUUID().toString(), type,
                System.currentTimeMillis(), "herochat", BridgeOrigin.PAPER, server, null, channel,
                player == null ? null : uuid(player), null, null, values)), StandardCharsets.UTF_8);
    }

    /** Runs proxy commands; await and seen then read only what came after them. */
    Host send(String... commands) {
        return send(proxy::handle, commands);
    }

    /** The same for the commands of another program in the run, such as the bridge stand-in. */
    Host send(Consumer<String> program, String... commands) {
        synchronized (this) {
            mark = lines.size();
        }
        for (String command : commands) {
            program.accept(command);
        }
        return this;
    }

    /** The proxy command by which a backend sends that envelope. */
    static String command(String server, BridgeEventType type, String player, String channel, String... payload) throws ProtocolException {
        return "backend " + server + " " + json(server, type, player, channel, payload);
    }

    Host backend(String server, BridgeEventType type, String player, String channel, String... payload) throws ProtocolException {
        return send(command(server, type, player, channel, payload));
    }

    /** The first line since the last send holding every part, waiting up to ten seconds for it. */
    synchronized String await(String... parts) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        for (long left = 10_000; left > 0; left = deadline - System.currentTimeMillis()) {
            String line = find(parts);
            if (line != null) {
                return line;
            }
            wait(left);
        }
        return fail("no line with " + List.of(parts) + " in:\n" + String.join("\n", lines.subList(mark, lines.size())));
    }

    synchronized boolean seen(String... parts) {
        return find(parts) != null;
    }

    private String find(String... parts) {
        return lines.subList(mark, lines.size()).stream()
                .filter(line -> Arrays.stream(parts).allMatch(line::contains)).findFirst().orElse(null);
    }

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            lines.add(pending.toString(StandardCharsets.UTF_8));
            pending.reset();
            notifyAll();
        } else {
            pending.write(b);
        }
    }

    @Override
    public void close() {
        proxy.stop();
        System.setOut(original);
    }
}
