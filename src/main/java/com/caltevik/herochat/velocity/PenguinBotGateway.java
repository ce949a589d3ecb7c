/*
 * Keeps a single WebSocket open to the configured bridge endpoint, sends this proxy's envelopes
 * over it, and passes the bridge's envelopes to the inbound consumer. publish and hello put each
 * envelope in the pending queue before trying to send it. The 2-second flush resends whatever the
 * queue returns until an ACKNOWLEDGEMENT or ERROR from the peer removes it. Every sendText is
 * chained onto lastSend, so only one send is in flight at a time. The Listener sets and clears
 * socket and the capability flags, and each close or error leads to a reconnect with a growing
 * delay. start must run before anything connects, and close stops all activity.
 */
package com.caltevik.herochat.velocity;

import com.caltevik.herochat.network.BridgeEnvelopeCodec;
import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.BridgeOrigin;
import com.caltevik.herochat.network.ExpiringMessageIds;
import com.caltevik.herochat.network.ProtocolException;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;

final class PenguinBotGateway implements AutoCloseable {
    private final VelocityBotSettings settings;
    private final Logger logger;
    private final BridgeEnvelopeCodec codec = new BridgeEnvelopeCodec();
    private final PendingEnvelopeQueue pending;
    /**
     * Inbound message ids already handled, so an envelope delivered twice is processed once; it is
     * built with a 100,000-entry limit and a 24-hour lifetime.
     */
    private final ExpiringMessageIds received = new ExpiringMessageIds(100_000, Duration.ofHours(24));
    private final ScheduledExecutorService scheduler;
    /**
     * One core thread, at most two threads, and 128 queued tasks. With CallerRunsPolicy, a task
     * that finds the pool and queue full runs on the submitting thread instead of being rejected.
     * The HttpClient uses this pool, so the Listener callbacks run on it too.
     */
    private final ThreadPoolExecutor networkExecutor;
    private final HttpClient client;
    private final Consumer<BridgeEnvelopeV1> inbound;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Ensures only one reconnect task is waiting, even when a failed connect, onError and onClose
     * all ask for one.
     */
    private final AtomicBoolean reconnectScheduled = new AtomicBoolean();
    /**
     * The currently open socket, or null between connections; only onOpen sets it, and only a
     * close or error on that same socket clears it.
     */
    private volatile WebSocket socket;
    /**
     * Both capability flags come from the peer's BACKEND_HELLO on the current connection. They are
     * reset on every open, close and error, so a new connection never inherits the old one's
     * answers.
     */
    private volatile boolean statusCapable;
    private volatile boolean eventRoutingCapable;
    /**
     * Tail of the send chain; each new send starts only after this future settles.
     */
    private volatile CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);
    /**
     * Delay before the next reconnect attempt, doubled by each scheduled attempt.
     */
    private volatile long reconnectSeconds = 5;

    PenguinBotGateway(VelocityBotSettings settings, Logger logger, Consumer<BridgeEnvelopeV1> inbound) {
        this.settings = settings;
        this.logger = logger;
        this.inbound = inbound;
        pending = new PendingEnvelopeQueue(settings.queueCapacity(),
                Duration.ofMillis(settings.retryWindowMillis()));
        networkExecutor = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(128), daemonFactory("Herochat-Penguin-Net"),
                new ThreadPoolExecutor.CallerRunsPolicy());
        scheduler = Executors.newSingleThreadScheduledExecutor(daemonFactory("Herochat-Penguin-Retry"));
        client = HttpClient.newBuilder()
                .executor(networkExecutor)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Does nothing when disabled. Otherwise it starts the first connection attempt, then schedules
     * a flush every 2 seconds and a hello every 60 seconds, both on the single retry thread.
     */
    void start() {
        if (!settings.enabled()) {
            return;
        }
        connect();
        scheduler.scheduleWithFixedDelay(
                this::flush, 2, 2, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(
                this::hello, 60, 60, TimeUnit.SECONDS);
    }

    boolean publish(BridgeEnvelopeV1 source) {
        if (!settings.enabled() || closed.get()) {
            return false;
        }
        // Re-stamps the envelope as protocol version 2 from this proxy's bridge ID with VELOCITY
        // origin. The message ID, event, routing fields and payload are kept, so a later
        // acknowledgement still matches.
        var envelope = new BridgeEnvelopeV1(2, source.messageId(), source.eventType(),
                source.timestamp(), settings.bridgeId(), BridgeOrigin.VELOCITY,
                source.sourceServer(), source.targetServer(), source.channelId(),
                source.accountUuid(), source.profileUuid(), source.displayName(),
                source.payload());
        // The envelope is queued before the send, so one published while disconnected is delivered
        // by a later flush. A true result means queued, not delivered.
        if (!pending.offer(envelope, System.currentTimeMillis())) {
            logger.error("Penguin bridge retry queue is full; rejected message {}",
                    envelope.messageId());
            return false;
        }
        send(envelope);
        return true;
    }

    int queueDepth() { return pending.size(); }

    boolean supportsEventRouting() { return eventRoutingCapable; }

    /**
     * Status chunks skip the pending queue and are never retried. They are sent only after the
     * peer has announced status capability on this connection.
     */
    synchronized boolean publishStatus(List<BridgeEnvelopeV1> chunks) {
        if (!statusCapable || socket == null || socket.isOutputClosed() || closed.get()) {
            return false;
        }
        // Each chunk is bound to the socket current at this moment, so after a reconnect the
        // remaining chunks are dropped rather than sent in part on the new connection.
        var owner = socket;
        for (var chunk : chunks) {
            send(chunk, owner);
        }
        return true;
    }

    /**
     * Every attempt gets a new Listener, with its own fragment buffer. A failed handshake
     * schedules the next attempt, and a successful one continues in onOpen.
     */
    private void connect() {
        if (closed.get()) {
            return;
        }
        client.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + settings.installationToken())
                .header("X-Herochat-Bridge-Id", settings.bridgeId())
                .buildAsync(settings.endpoint(), new Listener())
                .whenComplete((connected, failure) -> {
                    if (failure != null) {
                        scheduleReconnect();
                    }
                });
    }

    private void scheduleReconnect() {
        if (closed.get() || !reconnectScheduled.compareAndSet(false, true)) {
            return;
        }
        // With the initial value of 5 the attempts wait 5, 10, 20, 40, 60, 60… seconds. onOpen
        // resets the delay to 5 only after a connection has stayed up for 30 seconds.
        long delay = reconnectSeconds;
        reconnectSeconds = Math.min(60, reconnectSeconds * 2);
        scheduler.schedule(() -> {
            // The flag is cleared before connecting so that a failure of this attempt can schedule
            // the next one.
            reconnectScheduled.set(false);
            connect();
        }, delay, TimeUnit.SECONDS);
    }

    private void flush() {
        // Resends each envelope that the pending queue returns for the current time. They stay
        // queued until the peer acknowledges them or reports an error.
        for (var pending : pending.snapshot(System.currentTimeMillis())) {
            send(pending);
        }
    }

    private synchronized void send(BridgeEnvelopeV1 envelope) {
        send(envelope, null);
    }

    /**
     * A null expectedSocket sends on whichever socket is current when the send runs. A non-null
     * one skips the send if the connection has changed by then.
     */
    private synchronized void send(BridgeEnvelopeV1 envelope, WebSocket expectedSocket) {
        var current = socket;
        // While disconnected nothing is sent; queued envelopes wait in the pending queue for a
        // flush after the next onOpen.
        if (current == null || current.isOutputClosed()) {
            return;
        }
        String payload;
        try {
            payload = new String(codec.encode(envelope), StandardCharsets.UTF_8);
        } catch (ProtocolException exception) {
            // An envelope the codec refuses is removed from the pending queue so flush does not
            // retry it forever.
            pending.acknowledge(envelope.messageId());
            logger.error("Rejected outbound Penguin bridge envelope {}: {}",
                    envelope.messageId(), exception.getMessage());
            return;
        }
        // handle discards the previous send's outcome, so one failed send does not break the
        // chain. The socket is read again when the step runs because it may have changed since the
        // send was queued.
        lastSend = lastSend.handle((ignored, error) -> null).thenCompose(ignored -> {
            var active = socket;
            if (active == null || active.isOutputClosed()
                    || expectedSocket != null && active != expectedSocket) {
                return CompletableFuture.completedFuture(null);
            }
            try {
                return active.sendText(payload, true).toCompletableFuture();
            } catch (RuntimeException ex) {
                // The output closed after the check above; onError/onClose will reconnect.
                return CompletableFuture.completedFuture(null);
            }
        }).exceptionally(error -> null);
    }

    /**
     * The hello goes through the pending queue, so it is retried until acknowledged. When the
     * queue is full this round's hello is skipped.
     */
    private void hello() {
        var hello = new BridgeEnvelopeV1(2, UUID.randomUUID().toString(),
                BridgeEventType.BACKEND_HELLO, Instant.now().toEpochMilli(), settings.bridgeId(),
                BridgeOrigin.VELOCITY, "velocity", null, null, null, null, null,
                Map.of("component", "herochat-velocity", "statusCapability", "1"));
        if (pending.offer(hello, System.currentTimeMillis())) {
            send(hello);
        }
    }

    private void receive(String json) {
        BridgeEnvelopeV1 envelope;
        try {
            envelope = codec.decode(json.getBytes(StandardCharsets.UTF_8));
        } catch (ProtocolException exception) {
            logger.warn("Rejected malformed Penguin bridge response: {}", exception.getMessage());
            return;
        }
        // Only DISCORD-origin envelopes carrying this proxy's bridge ID are accepted; the rest are
        // dropped silently.
        if (envelope.origin() != BridgeOrigin.DISCORD
                || !settings.bridgeId().equals(envelope.bridgeId())) {
            return;
        }
        if (!received.firstSeen(envelope.messageId())) {
            return;
        }
        if (envelope.eventType() == BridgeEventType.ACKNOWLEDGEMENT) {
            // The ack removes the referenced outbound message so flush stops resending it.
            pending.acknowledge(envelope.payload().get("ackMessageId"));
        } else if (envelope.eventType() == BridgeEventType.ERROR) {
            var failed = envelope.payload().get("errorMessageId");
            if (failed != null) {
                // A delivery the peer rejected is also removed from the queue, so it is not
                // resent.
                pending.acknowledge(failed);
            }
            logger.warn("Penguin bridge rejected a delivery: {}", envelope.payload().get("code"));
        } else {
            // A hello addressed to "velocity" updates both capability flags before it is passed
            // on, together with every other event type.
            if (envelope.eventType() == BridgeEventType.BACKEND_HELLO
                    && "velocity".equals(envelope.targetServer())) {
                statusCapable = "1".equals(envelope.payload().get("statusCapability"));
                eventRoutingCapable = "1".equals(envelope.payload().get("eventRoutingCapability"));
            }
            inbound.accept(envelope);
        }
    }

    @Override
    public void close() {
        // Only the first call runs. Later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        var current = socket;
        if (current != null) {
            try {
                // Give the last queued send a short time to finish before closing.
                lastSend.get(750, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag; the close frame is still sent.
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException ignored) {
            }
            current.sendClose(WebSocket.NORMAL_CLOSURE, "Proxy shutting down");
        }
        // shutdownNow stops the flush, hello and reconnect tasks and any pool threads still
        // running.
        scheduler.shutdownNow();
        networkExecutor.shutdownNow();
    }

    /**
     * Reassembles fragmented text messages and keeps the gateway's socket and capability state in
     * step with this connection.
     */
    private final class Listener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override public void onOpen(WebSocket webSocket) {
            statusCapable = false;
            eventRoutingCapable = false;
            socket = webSocket;
            reconnectScheduled.set(false);
            logger.info("Penguin Bot bridge authenticated transport connected for bridge {}",
                    settings.bridgeId());
            // The WebSocket delivers only the messages requested; each onText asks for the next
            // one.
            webSocket.request(1);
            hello();
            flush();
            // After 30 seconds, if this socket is still current and open both ways, the connection
            // counts as stable and the reconnect delay goes back to 5 seconds.
            scheduler.schedule(() -> {
                if (socket == webSocket && !webSocket.isInputClosed() && !webSocket.isOutputClosed()) {
                    reconnectSeconds = 5;
                }
            }, 30, TimeUnit.SECONDS);
        }

        @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data,
                boolean last) {
            // Messages from a socket that is no longer current are ignored.
            if (socket != webSocket) {
                return CompletableFuture.completedFuture(null);
            }
            // Caps an assembled message at the codec's 30,000 limit, counted in chars, and closes
            // with 1009. No further fragments are requested.
            if (text.length() + data.length() > BridgeEnvelopeCodec.MAX_PAYLOAD_BYTES) {
                text.setLength(0);
                webSocket.sendClose(1009, "Frame too large");
                return CompletableFuture.completedFuture(null);
            }
            text.append(data);
            if (last) {
                String complete = text.toString();
                text.setLength(0);
                receive(complete);
            }
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data,
                boolean last) {
            // Binary data is refused with close code 1003, and no further messages are requested.
            webSocket.sendClose(1003, "Binary frames unsupported");
            return CompletableFuture.completedFuture(null);
        }

        @Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode,
                String reason) {
            // Shared state is cleared only if the closing socket is still the current one, so a
            // late close of an old socket cannot clear a newer connection.
            if (socket == webSocket) {
                socket = null;
                statusCapable = false;
                eventRoutingCapable = false;
            }
            if (statusCode != WebSocket.NORMAL_CLOSURE) {
                logger.warn("Penguin Bot bridge transport closed (code {}: {})",
                        statusCode,
                        reason.isEmpty() ? "no reason provided" : reason);
            }
            if (statusCode == 4002) {
                // Close code 4002 discards every unacknowledged envelope, so none are resent on
                // the next connection.
                pending.clear();
            }
            // Runs for every close code, including a normal closure; once close has run,
            // scheduleReconnect returns without scheduling.
            scheduleReconnect();
            return CompletableFuture.completedFuture(null);
        }

        @Override public void onError(WebSocket webSocket, Throwable error) {
            // Same rule as onClose: only the current socket's state is cleared.
            if (socket == webSocket) {
                socket = null;
                statusCapable = false;
                eventRoutingCapable = false;
            }
            logger.warn("Penguin Bot bridge transport error: {}", error.getMessage());
            scheduleReconnect();
        }
    }

    /**
     * Daemon threads do not keep the JVM alive at shutdown. Every thread a factory makes gets the
     * same name.
     */
    private static ThreadFactory daemonFactory(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
