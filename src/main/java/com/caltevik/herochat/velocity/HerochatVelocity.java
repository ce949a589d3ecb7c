/*
 * Routes Herochat bridge envelopes between Velocity backend servers and an external bot gateway,
 * and keeps a network-wide view of player identities and backend health. Backends send plugin
 * messages on one channel. onPluginMessage decodes each message, checks that the sender matches
 * the claimed source, drops duplicates, forwards gateway-bound types, then dispatches by event
 * type; every path sends an acknowledgement back to the sender. Login, connect and disconnect
 * events drive the presence tracker and the shared identity directory, which the route methods
 * read and update. Scheduled tasks started in onInitialize retry queued deliveries, ping backends
 * and publish status snapshots. Events coming from the gateway enter through routeDiscord.
 */
package com.caltevik.herochat.velocity;

import com.google.inject.Inject;
import com.caltevik.herochat.network.BridgeEnvelopeCodec;
import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.BridgeOrigin;
import com.caltevik.herochat.network.DiscordPresenceFormatter;
import com.caltevik.herochat.network.DiscordPresenceTemplates;
import com.caltevik.herochat.network.ExpiringMessageIds;
import com.caltevik.herochat.network.NetworkIdentity;
import com.caltevik.herochat.network.NetworkIdentityCodec;
import com.caltevik.herochat.network.NetworkIdentityDirectory;
import com.caltevik.herochat.network.NetworkIdentityScope;
import com.caltevik.herochat.network.PresenceUpdate;
import com.caltevik.herochat.network.PresenceVisibility;
import com.caltevik.herochat.network.ProtocolException;
import com.caltevik.herochat.network.ServerPresence;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The plugin id and version are read by Velocity from this annotation.
 */
@Plugin(id = "herochat-network", name = "Herochat Network", version = "7.0.0", description = "Authoritative Velocity routing for Herochat", authors = "Example Team")
public final class HerochatVelocity {
    /**
     * Every inbound and outbound bridge message uses this single channel; messages on other
     * channels are ignored by onPluginMessage.
     */
    static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("herochat:network");
    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private final BridgeEnvelopeCodec codec = new BridgeEnvelopeCodec();
    /**
     * Records message ids that have been handled; it is built with a limit of 100,000 ids and a
     * 24-hour duration.
     */
    private final ExpiringMessageIds seen = new ExpiringMessageIds(100_000, Duration.ofHours(24));
    /**
     * Holds encoded deliveries that could not be sent at once; it is built with a limit of 2,048
     * entries and a 30-second duration, and drainQueue retries it every second.
     */
    private final BoundedDeliveryQueue queue = new BoundedDeliveryQueue(2_048, Duration.ofSeconds(30));
    private final PlayerPresenceTracker presence = new PlayerPresenceTracker();
    private final NetworkIdentityDirectory identities = new NetworkIdentityDirectory();
    /**
     * Fallback identity for the quit announcement when the directory no longer has an entry for
     * the account.
     */
    private final Map<UUID, NetworkIdentity> lastAnnouncedIdentity = new ConcurrentHashMap<>();
    /**
     * Keyed by backend name exactly as Velocity reports it in routeBackendHello, and read through
     * templatesFor.
     */
    private final Map<String, DiscordPresenceTemplates> discordTemplates = new ConcurrentHashMap<>();
    private final Map<String, NetworkIdentityScope> backendScopes = new ConcurrentHashMap<>();
    /**
     * Keyed by lower-cased backend name; an absent or empty set means the backend accepts every
     * channel.
     */
    private final Map<String, Set<String>> backendRegisteredChannels = new ConcurrentHashMap<>();
    /**
     * Accounts whose join has been announced in the current session; onDisconnect only announces a
     * quit for these.
     */
    private final Set<UUID> announcedJoins = ConcurrentHashMap.newKeySet();
    /**
     * Assigned once from server-presence.properties during initialisation, and empty when that
     * file is absent.
     */
    private Set<String> serverPresenceBackends = Set.of();
    /**
     * Last ping result per lower-cased backend name; absent means no ping has finished yet.
     */
    private final Map<String, Boolean> backendServerOnlineState = new ConcurrentHashMap<>();
    private final Map<String, String> backendDisplayNames = new ConcurrentHashMap<>();
    /**
     * Stays false until three seconds after the first health poll, so the first round of ping
     * results sets state without announcing lifecycle changes.
     */
    private volatile boolean initialPingCompleted = false;
    private PenguinBotGateway botGateway;
    private String botBridgeId;
    private LinkCommand linkCommand;
    /**
     * Replaced as a whole from gateway hello settings; volatile because the link command reads it
     * on other threads.
     */
    private volatile MinecraftBridgeMessages minecraftMessages = MinecraftBridgeMessages.defaults();
    private volatile boolean accountLinkingEnabled = true;
    private final Map<String, Integer> backendMaxPlayers = new ConcurrentHashMap<>();
    private final Map<String, Long> backendProcessStarts = new ConcurrentHashMap<>();
    /**
     * Backends whose status is reported; filled from configuration and from hellos that declare
     * the status capability.
     */
    private final Set<String> statusBackends = ConcurrentHashMap.newKeySet();
    /**
     * Accounts whose current backend has confirmed their identity since they last connected;
     * publishStatusSnapshot only counts these.
     */
    private final Set<UUID> verifiedStatusAccounts = ConcurrentHashMap.newKeySet();
    /**
     * Incremented once per snapshot so each published set of chunks has a higher sequence than the
     * previous one.
     */
    private final AtomicLong statusSequence = new AtomicLong();

    @Inject
    public HerochatVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        // The channel must be registered before backends can exchange messages with the proxy on
        // it.
        proxy.getChannelRegistrar().register(CHANNEL);
        // Retries queued deliveries every second, health pings every 30 seconds, and status
        // snapshots every 15 seconds.
        proxy.getScheduler().buildTask(this, this::drainQueue).repeat(1, TimeUnit.SECONDS).schedule();
        proxy.getScheduler().buildTask(this, this::pollBackendServerHealth).repeat(30, TimeUnit.SECONDS).schedule();
        proxy.getScheduler().buildTask(this, this::publishStatusSnapshot).repeat(15, TimeUnit.SECONDS).schedule();

        CommandManager commandManager = proxy.getCommandManager();
        CommandMeta linkMeta = commandManager.metaBuilder("link")
                .aliases("discordlink")
                .plugin(this)
                .build();
        // The suppliers let the command read the gateway, bridge id, messages and linking flag at
        // call time, because these are set later in this method or changed later by routeDiscord.
        linkCommand = new LinkCommand(
                identities,
                () -> botGateway,
                () -> botBridgeId,
                logger,
                () -> minecraftMessages,
                () -> accountLinkingEnabled);
        commandManager.register(linkMeta, linkCommand);

        // The logged version 2 matches the protocol version stamped on every envelope this class
        // builds.
        logger.info("Herochat registered {} protocol v{}", CHANNEL.getId(), 2);
        try {
            Path presenceConfig = dataDirectory.resolve("server-presence.properties");
            if (Files.exists(presenceConfig)) {
                Properties properties = new Properties();
                try (InputStream input = Files.newInputStream(presenceConfig)) {
                    properties.load(input);
                }
                // Parses a comma list, trimming, dropping empties and lower-casing; for example "
                // Lobby, ,Survival" becomes {"lobby", "survival"}.
                serverPresenceBackends = Arrays.stream(properties.getProperty("servers", "").split(","))
                        .map(String::trim).filter(value -> !value.isEmpty()).map(value -> value.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toUnmodifiableSet());
                for (String backend : serverPresenceBackends) {
                    // Each name must be 1 to 40 characters of lower-case letters, digits,
                    // underscore or hyphen and must be a server known to the proxy; a failure
                    // throws, which skips status configuration and gateway setup below and lands
                    // in the catch.
                    if (!backend.matches("[a-z0-9_-]{1,40}") || proxy.getServer(backend).isEmpty()) {
                        throw new IllegalArgumentException("Invalid server presence backend: " + backend);
                    }
                }
                configureStatusBackends(properties.getProperty("status-servers", ""));
            }

            // Gateway settings are loaded even when the presence file is absent; a failure here
            // also disables the bridge through the catch.
            VelocityBotSettings settings = VelocityBotSettings.load(dataDirectory);
            if (settings.enabled()) {
                // Gateway-originated events are handed to routeDiscord.
                botGateway = new PenguinBotGateway(settings, logger, this::routeDiscord);
                botBridgeId = settings.bridgeId();
                botGateway.start();
                // Announces the network start only after the gateway is started and the bridge id
                // is set, both of which publishSystemEvent requires.
                publishSystemEvent(BridgeEventType.SERVER_START);
            } else {
                logger.info("Penguin Bot gateway is disabled; configure {} to enable it",
                        dataDirectory.resolve("penguin-bridge.properties"));
            }
        } catch (Exception exception) {
            logger.error("Penguin Bot gateway configuration is invalid; external bridge is disabled", exception);
        }
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        if (botGateway != null) {
            // The stop event is published before close so it can still go through the gateway.
            publishSystemEvent(BridgeEventType.SERVER_STOP);
            botGateway.close();
        }
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        UUID accountId = event.getPlayer().getUniqueId();
        // Clearing the account from announcedJoins lets the next PLAYER_JOIN from a backend be
        // announced as a new join.
        presence.joined(accountId);
        announcedJoins.remove(accountId);
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        // Moving between backends drops the verified status until the new backend confirms the
        // identity through a join or presence update.
        verifiedStatusAccounts.remove(event.getPlayer().getUniqueId());
        String target = event.getServer().getServerInfo().getName();
        PlayerPresenceTracker.Transfer transfer = presence.connected(event.getPlayer().getUniqueId(), target);
        // A transfer is announced only when the tracker reports one; if the directory has no
        // identity, an account-only identity tagged with the previous server is used.
        if (transfer != null) {
            NetworkIdentity identity = identities.get(event.getPlayer().getUniqueId());
            if (identity == null) {
                identity = accountIdentity(event.getPlayer(), transfer.from());
            }
            publishPresence(BridgeEventType.PLAYER_TRANSFER, event.getPlayer(), identity,
                    transfer.from(), transfer.to());
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        UUID accountId = event.getPlayer().getUniqueId();
        verifiedStatusAccounts.remove(accountId);
        // The account is removed from announcedJoins whether or not a quit is published, so a
        // later login starts clean.
        boolean joinWasAnnounced = announcedJoins.remove(accountId);
        String source = presence.disconnected(accountId);
        if (joinWasAnnounced && source != null) {
            // Identity is chosen from the directory, then the last announced identity, then an
            // account-only identity for the source server.
            NetworkIdentity identity = identities.get(accountId);
            if (identity == null) {
                identity = lastAnnouncedIdentity.get(accountId);
            }
            if (identity == null) {
                identity = accountIdentity(event.getPlayer(), source);
            }
            // Backends that declared ACCOUNT scope in their hello get their identity converted to
            // the account form before the quit is announced.
            if (backendScopes.get(source) == NetworkIdentityScope.ACCOUNT) {
                identity = ServerPresence.accountIdentity(source, identity);
            }
            publishPresence(BridgeEventType.PLAYER_QUIT, event.getPlayer(), identity, source, null);
        }
        // Both entries are removed after publishing, because publishPresence above needs the
        // identity.
        identities.remove(accountId, null);
        lastAnnouncedIdentity.remove(accountId);
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!CHANNEL.equals(event.getIdentifier())) return;
        // The message is marked handled before any check, so it is never forwarded on to the other
        // side of the connection, even when rejected.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        // Only messages arriving from a backend connection are accepted; anything sent by a
        // player's client is dropped.
        if (!(event.getSource() instanceof ServerConnection backend)) {
            logger.warn("Rejected client-originated Herochat plugin message");
            return;
        }

        final BridgeEnvelopeV1 envelope;
        try {
            // Decoding failures are logged with the backend name and dropped without an
            // acknowledgement.
            envelope = codec.decode(event.getData());
        } catch (ProtocolException exception) {
            logger.warn("Rejected malformed Herochat message from {}: {}",
                    backend.getServerInfo().getName(),
                    exception.getMessage());
            return;
        }

        String actualSource = backend.getServerInfo().getName();
        // The validator compares the connection's real server name with the envelope's claimed
        // source; a mismatch is dropped without an acknowledgement.
        if (!BackendEnvelopeValidator.isTrusted(actualSource, envelope)) {
            logger.warn("Rejected spoofed Herochat source from {} claiming {}",
                    actualSource, envelope.sourceServer());
            return;
        }

        if (envelope.sourceServer() != null && !envelope.sourceServer().isBlank()) {
            // Remembers the source label the backend uses for itself, which
            // publishBackendLifecycleEvent later uses as its display name.
            backendDisplayNames.put(actualSource.toLowerCase(), envelope.sourceServer());
        }

        // A repeated message id is acknowledged as DUPLICATE and not routed again.
        if (!seen.firstSeen(envelope.messageId())) {
            acknowledge(backend.getServer(), envelope, "duplicate", "DUPLICATE");
            return;
        }

        // Profile updates are accepted only while the named account is currently connected to the
        // sending backend.
        if (envelope.eventType() == BridgeEventType.ACCOUNT_PROFILE_UPDATE
                && !isCurrentAccountSource(backend.getServer(), envelope.accountUuid())) {
            acknowledge(backend.getServer(), envelope, "rejected", "PLAYER_NOT_ON_SOURCE");
            return;
        }

        // These types are the ones published to the gateway before routing.
        boolean botEvent = envelope.eventType() == BridgeEventType.CHANNEL_CHAT
                || envelope.eventType() == BridgeEventType.PLAYER_DEATH
                || envelope.eventType() == BridgeEventType.PLAYER_ADVANCEMENT
                || envelope.eventType() == BridgeEventType.GAMEPLAY_EVENT
                || envelope.eventType() == BridgeEventType.SERVER_START
                || envelope.eventType() == BridgeEventType.SERVER_STOP
                || envelope.eventType() == BridgeEventType.ACCOUNT_PROFILE_UPDATE;
        // Gateway-bound types are published before backend routing. If the gateway refuses,
        // CHANNEL_CHAT is not routed either, and the id is forgotten, so a resend with the same
        // id is handled as new.
        if (botGateway != null && botEvent && !botGateway.publish(envelope)) {
            seen.forget(envelope.messageId());
            acknowledge(backend.getServer(), envelope, "rejected", "PENGUIN_QUEUE_FULL");
            return;
        }

        // Types already handled by the gateway publish above only need an ACCEPTED
        // acknowledgement, and they get it even when no gateway is configured.
        switch (envelope.eventType()) {
            case CHANNEL_CHAT -> routeChannel(backend.getServer(), envelope);
            case PRIVATE_MESSAGE_REQUEST -> routePrivateMessage(backend.getServer(), envelope);
            case PLAYER_JOIN -> routeProfileJoin(backend.getServer(), envelope);
            case PRESENCE_UPDATE -> routePresenceUpdate(backend.getServer(), envelope);
            case BACKEND_HELLO -> routeBackendHello(backend.getServer(), envelope);
            case PLAYER_DEATH,
                    PLAYER_ADVANCEMENT,
                    GAMEPLAY_EVENT,
                    SERVER_START,
                    SERVER_STOP,
                    ACCOUNT_PROFILE_UPDATE -> acknowledge(
                            backend.getServer(),
                            envelope,
                            "delivered",
                            "ACCEPTED");
            default -> acknowledge(backend.getServer(), envelope, "rejected", "UNSUPPORTED_EVENT");
        }
    }

    /**
     * Returns false for a missing or malformed account UUID and for a player who is offline or on
     * another backend.
     */
    private boolean isCurrentAccountSource(RegisteredServer source, String accountUuid) {
        try {
            Player player = proxy.getPlayer(UUID.fromString(accountUuid)).orElse(null);
            RegisteredServer current = player == null ? null : player.getCurrentServer()
                    .map(ServerConnection::getServer).orElse(null);
            return source.equals(current);
        } catch (IllegalArgumentException | NullPointerException invalid) {
            return false;
        }
    }

    /**
     * Decides whether a channel message may go to a backend. A blank channel always passes; "ooc"
     * only goes to the backend named "avatar"; otherwise the backend's registered channel set
     * decides, and no set means any channel passes. For example, channel " Trade " against
     * registered {"global", "trade"} normalises to "trade" and passes.
     */
    boolean shouldDeliverChannelToBackend(String backendName, String channelId) {
        if (channelId == null || channelId.isBlank()) return true;
        String normalizedChannel = channelId.trim().toLowerCase(Locale.ROOT);
        String normalizedBackend = backendName.trim().toLowerCase(Locale.ROOT);
        if ("ooc".equals(normalizedChannel) && !"avatar".equalsIgnoreCase(normalizedBackend)) return false;
        Set<String> channels = backendRegisteredChannels.get(normalizedBackend);
        if (channels == null || channels.isEmpty()) return true;
        return channels.contains(normalizedChannel);
    }

    /**
     * Forwards a chat message to every other occupied backend that accepts its channel, counting
     * deliveries that were sent or queued.
     */
    private void routeChannel(RegisteredServer source, BridgeEnvelopeV1 envelope) {
        int recipients = 0;
        for (RegisteredServer target : proxy.getAllServers()) {
            // The sender is skipped because its own players already saw the message, and empty
            // backends are skipped because a plugin message needs a connected player to travel.
            if (target.equals(source) || target.getPlayersConnected().isEmpty()) continue;
            if (!shouldDeliverChannelToBackend(target.getServerInfo().getName(), envelope.channelId())) continue;
            // The copy keeps the original message id so receivers can match it, names the original
            // source backend and the specific target, and marks the proxy as origin.
            BridgeEnvelopeV1 delivery = new BridgeEnvelopeV1(
                    2,
                    envelope.messageId(),
                    BridgeEventType.CHANNEL_CHAT,
                    envelope.timestamp(),
                    envelope.bridgeId(),
                    BridgeOrigin.VELOCITY,
                    source.getServerInfo().getName(),
                    target.getServerInfo().getName(),
                    envelope.channelId(),
                    envelope.accountUuid(),
                    envelope.profileUuid(),
                    envelope.displayName(),
                    envelope.payload());
            try {
                if (sendOrQueue(target, codec.encode(delivery))) recipients++;
            } catch (ProtocolException exception) {
                logger.warn("Rejected channel delivery to {}: {}", target.getServerInfo().getName(), exception.getMessage());
            }
        }
        // A message that reached no backend, including one filtered out by channel rules
        // everywhere, is acknowledged as rejected.
        acknowledge(source, envelope, recipients > 0 ? "delivered" : "rejected",
                recipients > 0 ? "FORWARDED" : "NO_CONNECTED_RECIPIENTS");
    }

    /**
     * Handles a backend's join report: it validates the account, confirms the player is on that
     * backend, then announces the join once per session to the gateway and to all occupied
     * backends.
     */
    private void routeProfileJoin(RegisteredServer source, BridgeEnvelopeV1 envelope) {
        final UUID accountId;
        try {
            accountId = UUID.fromString(envelope.accountUuid());
        } catch (IllegalArgumentException | NullPointerException invalid) {
            acknowledge(source, envelope, "rejected", "INVALID_ACCOUNT");
            return;
        }
        Player player = proxy.getPlayer(accountId).orElse(null);
        RegisteredServer current = player == null ? null : player.getCurrentServer().map(ServerConnection::getServer).orElse(null);
        // A join reported by a backend the player is not currently on is refused.
        if (current == null || !current.equals(source)) {
            acknowledge(source, envelope, "rejected", "PLAYER_NOT_ON_SOURCE");
            return;
        }

        final NetworkIdentity identity;
        try {
            identity = NetworkIdentityCodec.identity(envelope);
        } catch (RuntimeException invalid) {
            acknowledge(source, envelope, "rejected", "INVALID_IDENTITY");
            return;
        }
        // The add happens only after the identity decodes, so a bad identity does not use up the
        // announcement; a repeat join in the same session is treated as a plain presence update.
        if (!announcedJoins.add(accountId)) {
            routePresenceUpdate(source, withEvent(envelope, BridgeEventType.PRESENCE_UPDATE));
            return;
        }
        // Storing the identity and marking it verified lets status snapshots count this player.
        identities.upsert(identity);
        verifiedStatusAccounts.add(accountId);
        lastAnnouncedIdentity.put(accountId, identity);
        // The payload carries the encoded identity plus a player name and a pre-rendered Discord
        // line built with the templates of the identity's server.
        Map<String, String> payload = new HashMap<>(NetworkIdentityCodec.payload(
                envelope.payload(), identity, PresenceUpdate.UPSERT));
        payload.put("player", identity.displayName());
        payload.put("discordMessage", DiscordPresenceFormatter.render(
                BridgeEventType.PLAYER_JOIN, identity, null, null,
                templatesFor(identity.serverId())));
        // The announcement reuses the backend's message id but names the proxy as source and has
        // no target, since it goes to every backend.
        BridgeEnvelopeV1 presenceEnvelope = new BridgeEnvelopeV1(
                2,
                envelope.messageId(),
                BridgeEventType.PLAYER_JOIN,
                envelope.timestamp(),
                envelope.bridgeId(),
                BridgeOrigin.VELOCITY,
                "velocity",
                null,
                null,
                envelope.accountUuid(),
                envelope.profileUuid(),
                identity.displayName(),
                payload);
        publishDiscordPresence(presenceEnvelope, identity);
        broadcastPresence(presenceEnvelope);
        acknowledge(source, envelope, "delivered", "JOIN_ANNOUNCED");
    }

    /**
     * Applies an identity change reported by the backend the player is currently on, then sends
     * the change to every occupied backend, including the sender.
     */
    private void routePresenceUpdate(RegisteredServer source, BridgeEnvelopeV1 envelope) {
        final NetworkIdentity identity;
        final PresenceUpdate operation;
        try {
            identity = NetworkIdentityCodec.identity(envelope);
            operation = NetworkIdentityCodec.operation(envelope);
        } catch (RuntimeException invalid) {
            acknowledge(source, envelope, "rejected", "INVALID_IDENTITY");
            return;
        }
        Player player = proxy.getPlayer(identity.accountUuid()).orElse(null);
        RegisteredServer current = player == null ? null
                : player.getCurrentServer().map(ServerConnection::getServer).orElse(null);
        if (current == null || !current.equals(source)) {
            acknowledge(source, envelope, "rejected", "PLAYER_NOT_ON_SOURCE");
            return;
        }
        if (operation == PresenceUpdate.UPSERT) {
            identities.upsert(identity);
            verifiedStatusAccounts.add(identity.accountUuid());
            lastAnnouncedIdentity.put(identity.accountUuid(), identity);
        } else if (operation == PresenceUpdate.REMOVE) {
            // Removal passes the identity's generation to the directory, and the account loses its
            // verified status.
            identities.remove(identity.accountUuid(), identity.generation());
            verifiedStatusAccounts.remove(identity.accountUuid());
        } else {
            acknowledge(source, envelope, "rejected", "INVALID_OPERATION");
            return;
        }
        broadcastIdentity(identity, operation);
        acknowledge(source, envelope, "delivered", "IDENTITY_UPDATED");
    }

    /**
     * Records what a backend declares about itself, then sends it every identity in the directory
     * as an UPSERT so a newly started backend learns the current network state.
     */
    private void routeBackendHello(RegisteredServer source, BridgeEnvelopeV1 envelope) {
        String backend = source.getServerInfo().getName();
        // The process start time must be a number in the range from 1 to the current time in
        // milliseconds; for example "abc" or a future value is only logged, and the hello still
        // continues.
        if ("1".equals(envelope.payload().get("statusCapability"))) {
            try {
                long started = Long.parseLong(envelope.payload().get("processStartedAt"));
                if (started <= 0L || started > System.currentTimeMillis()) throw new IllegalArgumentException();
                statusBackends.add(backend.toLowerCase(Locale.ROOT));
                backendProcessStarts.put(backend.toLowerCase(Locale.ROOT), started);
            } catch (RuntimeException invalid) {
                logger.warn("Rejected invalid backend process start time for {}", backend);
            }
        }
        // Templates are stored before the scope check, so a hello rejected for its scope still
        // replaces the backend's templates.
        discordTemplates.put(backend, NetworkIdentityCodec.discordTemplates(envelope.payload()));
        try {
            // A missing scope defaults to ACCOUNT; an unknown name is rejected and the identity
            // snapshot is not sent.
            backendScopes.put(backend, NetworkIdentityScope.valueOf(
                    envelope.payload().getOrDefault("identityScope", NetworkIdentityScope.ACCOUNT.name())));
        } catch (IllegalArgumentException invalid) {
            acknowledge(source, envelope, "rejected", "INVALID_IDENTITY_SCOPE");
            return;
        }
        String channels = envelope.payload().get("channels");
        if (channels != null) {
            // For example "Global, trade,," becomes {"global", "trade"}; a hello without a
            // channels key keeps the previous set.
            Set<String> channelSet = Arrays.stream(channels.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(s -> s.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toSet());
            backendRegisteredChannels.put(backend.toLowerCase(Locale.ROOT), channelSet);
        }
        for (NetworkIdentity identity : identities.snapshot()) {
            sendIdentity(source, identity, PresenceUpdate.UPSERT);
        }
        acknowledge(source, envelope, "delivered", "SNAPSHOT_SENT");
    }

    /**
     * Builds a proxy-originated presence event with a fresh id, sends it to the gateway and to all
     * occupied backends.
     */
    private void publishPresence(BridgeEventType type, Player player, NetworkIdentity identity,
            String source, String target) {
        PresenceUpdate operation = type == BridgeEventType.PLAYER_QUIT
                ? PresenceUpdate.REMOVE : PresenceUpdate.UPSERT;
        Map<String, String> payload = new HashMap<>(NetworkIdentityCodec.payload(
                Map.of(), identity, operation));
        payload.put("player", identity.displayName());
        if (source != null) payload.put("fromServer", source);
        if (target != null) payload.put("toServer", target);
        // Templates come from the source backend when one is given, otherwise from the identity's
        // own server.
        payload.put("discordMessage", DiscordPresenceFormatter.render(
                type, identity, source, target,
                templatesFor(source == null ? identity.serverId() : source)));
        // The profile id falls back to the account id when the identity carries no profile.
        BridgeEnvelopeV1 envelope = new BridgeEnvelopeV1(
                2, UUID.randomUUID().toString(), type,
                Instant.now().toEpochMilli(), botBridgeId == null ? "velocity" : botBridgeId,
                BridgeOrigin.VELOCITY, "velocity", null, null,
                player.getUniqueId().toString(),
                identity.profileUuid() == null ? player.getUniqueId().toString() : identity.profileUuid().toString(),
                identity.displayName(), payload);
        publishDiscordPresence(envelope, identity);
        broadcastPresence(envelope);
    }

    /**
     * Only PUBLIC identities reach the gateway. If the gateway routes events itself it gets the
     * network event once; otherwise each configured presence backend may produce its own local
     * event, and the network event is sent only when none did.
     */
    private void publishDiscordPresence(BridgeEnvelopeV1 envelope, NetworkIdentity identity) {
        if (botGateway == null || identity.visibility() != PresenceVisibility.PUBLIC) return;
        if (botGateway.supportsEventRouting()) {
            if (!botGateway.publish(envelope)) {
                logger.warn("Penguin bridge queue rejected {}", envelope.eventType());
            }
            return;
        }
        boolean routed = false;
        for (String backend : serverPresenceBackends) {
            BridgeEnvelopeV1 local = ServerPresence.discordEvent(backend, envelope, identity);
            if (local == null) continue;
            routed = true;
            if (!botGateway.publish(local)) {
                logger.warn("Penguin bridge queue rejected server presence for {}", backend);
            }
        }
        if (!routed && !botGateway.publish(envelope)) {
            logger.warn("Penguin bridge queue rejected {}", envelope.eventType());
        }
    }

    private void broadcastIdentity(NetworkIdentity identity, PresenceUpdate operation) {
        for (RegisteredServer target : proxy.getAllServers()) {
            if (target.getPlayersConnected().isEmpty()) continue;
            sendIdentity(target, identity, operation);
        }
    }

    /**
     * Each target gets its own envelope with a fresh id and its name as target; whether it was
     * sent or queued is not checked.
     */
    private void sendIdentity(RegisteredServer target, NetworkIdentity identity, PresenceUpdate operation) {
        BridgeEnvelopeV1 delivery = new BridgeEnvelopeV1(
                2, UUID.randomUUID().toString(),
                BridgeEventType.PRESENCE_UPDATE, Instant.now().toEpochMilli(),
                botBridgeId == null ? "velocity" : botBridgeId,
                BridgeOrigin.VELOCITY, "velocity", target.getServerInfo().getName(), null,
                identity.accountUuid().toString(),
                identity.profileUuid() == null ? identity.accountUuid().toString() : identity.profileUuid().toString(),
                identity.displayName(), NetworkIdentityCodec.payload(Map.of(), identity, operation));
        try {
            sendOrQueue(target, codec.encode(delivery));
        } catch (ProtocolException exception) {
            logger.warn("Could not encode identity update for {}: {}",
                    identity.accountName(), exception.getMessage());
        }
    }

    /**
     * Builds a minimal identity from the player's account alone, with ACCOUNT scope and PUBLIC
     * visibility, using "unknown" when no server is known.
     */
    private NetworkIdentity accountIdentity(Player player, String server) {
        return new NetworkIdentity(player.getUniqueId(), player.getUsername(), null, null,
                server == null ? "unknown" : server, null, NetworkIdentityScope.ACCOUNT,
                PresenceVisibility.PUBLIC);
    }

    /**
     * Lookup is by exact key, so it matches the backend names stored from hellos; any other key
     * gets the default templates.
     */
    private DiscordPresenceTemplates templatesFor(String server) {
        return discordTemplates.getOrDefault(server, DiscordPresenceTemplates.defaults());
    }

    /**
     * Copies every field of the envelope except the event type, keeping its message id.
     */
    private static BridgeEnvelopeV1 withEvent(BridgeEnvelopeV1 source, BridgeEventType type) {
        return new BridgeEnvelopeV1(source.protocolVersion(), source.messageId(), type,
                source.timestamp(), source.bridgeId(), source.origin(), source.sourceServer(),
                source.targetServer(), source.channelId(), source.accountUuid(), source.profileUuid(),
                source.displayName(), source.payload());
    }

    /**
     * Sends one copy to each occupied backend, all with the same message id and each naming its
     * target.
     */
    private void broadcastPresence(BridgeEnvelopeV1 source) {
        for (RegisteredServer target : proxy.getAllServers()) {
            if (target.getPlayersConnected().isEmpty()) continue;
            BridgeEnvelopeV1 delivery = new BridgeEnvelopeV1(
                    2,
                    source.messageId(),
                    source.eventType(),
                    source.timestamp(),
                    source.bridgeId(),
                    BridgeOrigin.VELOCITY,
                    "velocity",
                    target.getServerInfo().getName(),
                    null,
                    source.accountUuid(),
                    source.profileUuid(),
                    source.displayName(),
                    source.payload());
            try {
                if (!sendOrQueue(target, codec.encode(delivery))) {
                    logger.warn("Presence delivery queue rejected {} for {}", source.eventType(), target.getServerInfo().getName());
                }
            } catch (ProtocolException exception) {
                logger.warn("Could not encode {} presence delivery: {}",
                        source.eventType(), exception.getMessage());
            }
        }
    }

    /**
     * Announces a network-wide event to the gateway, using the bridge id as server name and
     * display name.
     */
    private void publishSystemEvent(BridgeEventType type) {
        if (botGateway == null || botBridgeId == null) return;
        BridgeEnvelopeV1 envelope = new BridgeEnvelopeV1(
                2,
                UUID.randomUUID().toString(),
                type,
                Instant.now().toEpochMilli(),
                botBridgeId,
                BridgeOrigin.VELOCITY,
                "velocity",
                null,
                null,
                null,
                null,
                botBridgeId,
                Map.of("server", botBridgeId, "scope", "network"));
        if (!botGateway.publish(envelope)) {
            logger.warn("Penguin bridge queue rejected {} for {}", type, botBridgeId);
        }
    }

    /**
     * Handles events from the gateway. Only DISCORD-origin envelopes are accepted: settings hellos
     * aimed at the proxy update its messages and linking flag, link results notify the player and
     * go on to backends, and chat goes to backends.
     */
    void routeDiscord(BridgeEnvelopeV1 source) {
        if (source.origin() != BridgeOrigin.DISCORD) {
            logger.warn("Rejected unsupported Penguin Bot origin {}", source.origin());
            return;
        }
        if (source.eventType() == BridgeEventType.BACKEND_HELLO) {
            // Hellos addressed to anything other than "velocity" are ignored.
            if (!"velocity".equalsIgnoreCase(source.targetServer())) return;
            try {
                MinecraftBridgeMessages updated = source.payload().containsKey("minecraftMessages")
                        ? MinecraftBridgeMessages.parse(source.payload().get("minecraftMessages"))
                        : minecraftMessages;
                String enabled = source.payload().getOrDefault(
                        "accountLinkingEnabled", Boolean.toString(accountLinkingEnabled));
                // Only the exact strings "true" or "false" are accepted, so "TRUE" is rejected;
                // both settings are assigned only after validation, so a bad hello changes
                // neither.
                if (!"true".equals(enabled) && !"false".equals(enabled)) {
                    throw new IllegalArgumentException("Invalid account-linking enabled setting");
                }
                minecraftMessages = updated;
                accountLinkingEnabled = Boolean.parseBoolean(enabled);
                // A gateway that declares the status capability gets a snapshot at once instead of
                // waiting for the next 15-second run.
                if ("1".equals(source.payload().get("statusCapability"))) publishStatusSnapshot();
            } catch (RuntimeException invalid) {
                logger.warn("Rejected invalid Minecraft bridge message settings: {}", invalid.getMessage());
            }
            return;
        }
        if (source.eventType() == BridgeEventType.ACCOUNT_LINK_COMPLETED) {
            // State syncs skip the player notice; other link results clear the player's pending
            // code and tell them if they are online, and a malformed account id just skips this
            // step.
            if (!"true".equals(source.payload().get("stateSync")) && source.accountUuid() != null) {
                try {
                    UUID accountId = UUID.fromString(source.accountUuid());
                    if (linkCommand != null) {
                        linkCommand.clearCode(accountId);
                    }
                    Player player = proxy.getPlayer(accountId).orElse(null);
                    if (player != null) {
                        String discordTag = source.payload() != null ? source.payload().getOrDefault("discordTag", "Discord") : "Discord";
                        player.sendMessage(minecraftMessages.render("linkSuccess", player.getUsername(), discordTag));
                    }
                } catch (IllegalArgumentException ignored) {}
            }
            // The link result is passed to backends in every case, including state syncs and
            // malformed ids.
            broadcastToBackends(source);
            return;
        }
        if (source.eventType() == BridgeEventType.ACCOUNT_UNLINK_COMPLETED) {
            if (!"true".equals(source.payload().get("stateSync")) && source.accountUuid() != null) {
                try {
                    UUID accountId = UUID.fromString(source.accountUuid());
                    if (linkCommand != null) {
                        linkCommand.clearCode(accountId);
                    }
                    Player player = proxy.getPlayer(accountId).orElse(null);
                    if (player != null) {
                        player.sendMessage(minecraftMessages.render("unlinkSuccess", player.getUsername(), ""));
                    }
                } catch (IllegalArgumentException ignored) {}
            }
            broadcastToBackends(source);
            return;
        }
        // Anything other than chat at this point is logged and dropped.
        if (source.eventType() != BridgeEventType.DISCORD_CHAT) {
            logger.warn("Rejected unsupported Penguin Bot event {}", source.eventType());
            return;
        }
        broadcastToBackends(source);
    }

    /**
     * Sends a gateway event to occupied backends, limiting it to the named target when the
     * existing rule below applies and applying channel rules to chat.
     */
    private void broadcastToBackends(BridgeEnvelopeV1 source) {
        int recipients = 0;
        for (RegisteredServer target : proxy.getAllServers()) {
            // State syncs, and Discord chat naming a target server, only go to that named server
            boolean targeted = "true".equals(source.payload().get("stateSync"))
                    || source.eventType() == BridgeEventType.DISCORD_CHAT && source.targetServer() != null
                    && !source.targetServer().isBlank();
            boolean matchingTarget = source.targetServer() != null
                    && source.targetServer().equalsIgnoreCase(target.getServerInfo().getName());
            if (target.getPlayersConnected().isEmpty() || (targeted && !matchingTarget)) continue;
            if (source.eventType() == BridgeEventType.DISCORD_CHAT
                    && !shouldDeliverChannelToBackend(target.getServerInfo().getName(), source.channelId())) {
                continue;
            }
            // The copy keeps the gateway's message id and names a fixed gateway source label with
            // the current backend as target.
            BridgeEnvelopeV1 delivery = new BridgeEnvelopeV1(
                    2,
                    source.messageId(),
                    source.eventType(),
                    source.timestamp(),
                    source.bridgeId(),
                    BridgeOrigin.VELOCITY,
                    "penguin-bot",
                    target.getServerInfo().getName(),
                    source.channelId(),
                    source.accountUuid(),
                    source.profileUuid(),
                    source.displayName(),
                    source.payload());
            try {
                if (sendOrQueue(target, codec.encode(delivery))) recipients++;
            } catch (ProtocolException exception) {
                logger.warn("Rejected Discord bridge delivery: {}", exception.getMessage());
            }
        }
        // Only chat with no recipient is logged; link events that reach nobody are not.
        if (recipients == 0 && source.eventType() == BridgeEventType.DISCORD_CHAT) {
            logger.warn("Discord bridge message {} had no occupied Herochat backend recipient", source.messageId());
        }
    }

    /**
     * Looks up the recipient by the name in the payload and forwards the message to the backend
     * they are on; the sender learns whether it was routed or queued, or why not.
     */
    private void routePrivateMessage(RegisteredServer source, BridgeEnvelopeV1 request) {
        String targetName = request.payload().get("target");
        Player player = proxy.getPlayer(targetName).orElse(null);
        RegisteredServer target = player == null ? null : player.getCurrentServer()
                .map(ServerConnection::getServer).orElse(null);
        // An offline recipient, or one whose server reports no connected players, is refused as
        // PLAYER_OFFLINE.
        if (target == null || target.getPlayersConnected().isEmpty()) {
            acknowledge(source, request, "rejected", "PLAYER_OFFLINE");
            return;
        }
        // The delivery keeps the request's id and source server so the receiving backend can tell
        // where it came from.
        BridgeEnvelopeV1 delivery = new BridgeEnvelopeV1(
                2,
                request.messageId(),
                BridgeEventType.PRIVATE_MESSAGE_DELIVERY,
                request.timestamp(),
                request.bridgeId(),
                BridgeOrigin.VELOCITY,
                request.sourceServer(),
                target.getServerInfo().getName(),
                null,
                request.accountUuid(),
                request.profileUuid(),
                request.displayName(),
                request.payload());
        try {
            boolean accepted = sendOrQueue(target, codec.encode(delivery));
            acknowledge(source, request, accepted ? "delivered" : "rejected", accepted ? "ROUTED" : "QUEUE_FULL");
        } catch (ProtocolException exception) {
            acknowledge(source, request, "rejected", "INVALID_DELIVERY");
        }
    }

    /**
     * Returns true when the message was sent now or accepted by the queue, so true does not mean
     * delivered; false means the queue refused it.
     */
    private boolean sendOrQueue(RegisteredServer server, byte[] bytes) {
        if (server.sendPluginMessage(CHANNEL, bytes)) return true;
        return queue.offer(server.getServerInfo().getName(), bytes, System.currentTimeMillis());
    }

    /**
     * Replies to the given backend with the original message id, a status and a code, and targets
     * the original envelope's source server.
     */
    private void acknowledge(RegisteredServer server, BridgeEnvelopeV1 original, String status, String code) {
        BridgeEnvelopeV1 ack = new BridgeEnvelopeV1(
                2,
                UUID.randomUUID().toString(),
                BridgeEventType.ACKNOWLEDGEMENT,
                Instant.now().toEpochMilli(),
                original.bridgeId(),
                BridgeOrigin.VELOCITY,
                "velocity",
                original.sourceServer(),
                null,
                null,
                null,
                null,
                Map.of("ackMessageId", original.messageId(), "status", status, "code", code));
        try {
            sendOrQueue(server, codec.encode(ack));
        } catch (ProtocolException impossible) {
            logger.error("Could not encode Herochat acknowledgement", impossible);
        }
    }

    /**
     * The pass is limited to the queue size at the start, so requeued deliveries are not retried
     * again in the same pass; a null poll ends the pass early.
     */
    private void drainQueue() {
        long now = System.currentTimeMillis();
        int attempts = queue.size();
        for (int index = 0; index < attempts; index++) {
            BoundedDeliveryQueue.Delivery delivery = queue.poll(now);
            if (delivery == null) return;
            RegisteredServer server = proxy.getServer(delivery.server()).orElse(null);
            // A delivery is put back when its server is gone, has no players to carry the message,
            // or the send fails.
            if (server == null || server.getPlayersConnected().isEmpty()
                    || !server.sendPluginMessage(CHANNEL, delivery.payload())) {
                queue.requeue(delivery);
            }
        }
    }

    /**
     * Pings every backend without blocking. Success stores max players and marks it online;
     * failure drops its process start time and marks it offline. A change is announced to the
     * gateway only after the initial window has passed.
     */
    void pollBackendServerHealth() {
        for (RegisteredServer server : proxy.getAllServers()) {
            String serverKey = server.getServerInfo().getName();
            server.ping().thenAccept(ping -> {
                ping.getPlayers().ifPresent(players -> backendMaxPlayers.put(serverKey.toLowerCase(Locale.ROOT), players.getMax()));
                Boolean previous = backendServerOnlineState.put(serverKey.toLowerCase(), true);
                // A missing previous value counts as offline, so a backend first seen after the
                // initial window is announced as started.
                boolean wasOnline = previous != null && previous;
                if (!wasOnline && initialPingCompleted) {
                    logger.info("Backend sub-server {} is now ONLINE", serverKey);
                    publishBackendLifecycleEvent(serverKey, BridgeEventType.SERVER_START);
                }
            }).exceptionally(err -> {
                backendProcessStarts.remove(serverKey.toLowerCase(Locale.ROOT));
                Boolean previous = backendServerOnlineState.put(serverKey.toLowerCase(), false);
                boolean wasOnline = previous != null && previous;
                if (wasOnline && initialPingCompleted) {
                    logger.info("Backend sub-server {} is now OFFLINE", serverKey);
                    publishBackendLifecycleEvent(serverKey, BridgeEventType.SERVER_STOP);
                }
                return null;
            });
        }
        // Only the first poll schedules this, since the flag is already true by the time the
        // 30-second repeat comes round.
        if (!initialPingCompleted) {
            proxy.getScheduler().buildTask(this, () -> {
                initialPingCompleted = true;
            }).delay(3, TimeUnit.SECONDS).schedule();
        }
    }

    /**
     * Display name is the last source label the backend sent, or its key with the first letter
     * upper-cased, so "lobby" becomes "Lobby".
     */
    void publishBackendLifecycleEvent(String serverKey, BridgeEventType type) {
        if (botGateway == null || botBridgeId == null) return;
        String displayName = backendDisplayNames.getOrDefault(serverKey.toLowerCase(), formatDefaultServerName(serverKey));
        BridgeEnvelopeV1 envelope = new BridgeEnvelopeV1(
                2,
                UUID.randomUUID().toString(),
                type,
                Instant.now().toEpochMilli(),
                botBridgeId,
                BridgeOrigin.VELOCITY,
                serverKey,
                null,
                null,
                null,
                null,
                displayName,
                Map.of("server", displayName, "serverId", serverKey, "scope", "subserver"));
        if (!botGateway.publish(envelope)) {
            logger.warn("Penguin bridge queue rejected backend lifecycle event {} for {}", type, displayName);
        }
    }

    /**
     * Uses a wider name pattern than the presence list, 1 to 64 characters that may also include
     * dots and colons; names are added to any already present, and an empty string adds nothing.
     */
    void configureStatusBackends(String configured) {
        Set<String> backends = Arrays.stream(configured.split(","))
                .map(String::trim).filter(value -> !value.isEmpty())
                .map(value -> value.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        for (String backend : backends) {
            if (!backend.matches("[a-z0-9._:-]{1,64}") || proxy.getServer(backend).isEmpty()) {
                throw new IllegalArgumentException("Invalid status reporting backend: " + backend);
            }
        }
        statusBackends.addAll(backends);
    }

    /**
     * Synchronized because it runs both from the scheduler and from routeDiscord. A backend is
     * ONLINE only when its last ping succeeded, it reports status, its max players are known and
     * every connected player is verified on it; otherwise it is OFFLINE after a failed ping or
     * UNAVAILABLE.
     */
    synchronized void publishStatusSnapshot() {
        if (botGateway == null || botBridgeId == null) return;
        try {
            List<ServerStatusSnapshot.Backend> servers = new ArrayList<>();
            Map<String, ServerStatusSnapshot.PublicPlayer> players = new HashMap<>();
            for (RegisteredServer server : proxy.getAllServers()) {
                String id = server.getServerInfo().getName().toLowerCase(Locale.ROOT);
                Boolean online = backendServerOnlineState.get(id);
                boolean complete = statusBackends.contains(id) && backendMaxPlayers.containsKey(id);
                for (Player player : server.getPlayersConnected()) {
                    NetworkIdentity identity = identities.get(player.getUniqueId());
                    boolean current = player.getCurrentServer()
                            .map(connection -> connection.getServer().equals(server)).orElse(false);
                    // One unconfirmed player marks the backend incomplete, but the loop goes on so
                    // other confirmed PUBLIC players are still listed; for example a player whose
                    // new backend has not yet sent a join makes it UNAVAILABLE.
                    if (!current || identity == null || !identity.serverId().equalsIgnoreCase(id)
                            || !verifiedStatusAccounts.contains(player.getUniqueId())) {
                        complete = false;
                        continue;
                    }
                    if (identity.visibility() == PresenceVisibility.PUBLIC) {
                        players.put(identity.accountUuid().toString(), new ServerStatusSnapshot.PublicPlayer(
                                identity.accountUuid().toString(), identity.accountName(),
                                identity.profileName(), id, "PUBLIC"));
                    }
                }
                String state = online == null ? "UNAVAILABLE" : !online ? "OFFLINE" : complete ? "ONLINE" : "UNAVAILABLE";
                // The process start time is included only while the backend is marked online;
                // unknown max players are reported as 0.
                servers.add(new ServerStatusSnapshot.Backend(id, state,
                        backendMaxPlayers.getOrDefault(id, 0), Boolean.TRUE.equals(online) ? backendProcessStarts.get(id) : null));
            }
            long now = System.currentTimeMillis();
            // The snapshot carries the proxy JVM's start time and its show-max-players setting,
            // and is split into chunks under the next sequence number.
            ServerStatusSnapshot.Snapshot snapshot = new ServerStatusSnapshot.Snapshot(
                    now, ManagementFactory.getRuntimeMXBean().getStartTime(),
                    proxy.getConfiguration().getShowMaxPlayers(), servers, List.copyOf(players.values()));
            botGateway.publishStatus(ServerStatusSnapshot.chunks(botBridgeId,
                    statusSequence.incrementAndGet(), snapshot));
        } catch (RuntimeException failure) {
            logger.warn("Server status snapshot could not be published: {}", failure.getMessage());
        }
    }

    /**
     * Returns "Server" for a null or blank key, and otherwise upper-cases the first character, so
     * "a" becomes "A".
     */
    private static String formatDefaultServerName(String key) {
        if (key == null || key.isBlank()) return "Server";
        if (key.length() == 1) return key.toUpperCase();
        return Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }
}
