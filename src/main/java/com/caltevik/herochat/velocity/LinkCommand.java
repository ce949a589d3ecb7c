/*
 * Handles the link command for a player. It checks in turn the sender type, the enabled flag, and
 * that both a gateway and a bridge id are available; any failure sends a templated message. It
 * then gets or reuses the player's pending code and publishes it as an ACCOUNT_LINK_CODE_REGISTER
 * envelope with origin VELOCITY. Only after a successful publish does it show a clickable link
 * card with the remaining time. The suppliers are read on every run, so changed settings apply
 * without rebuilding the command.
 */
package com.caltevik.herochat.velocity;

import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.BridgeOrigin;
import com.caltevik.herochat.network.NetworkIdentity;
import com.caltevik.herochat.network.NetworkIdentityDirectory;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;

/** Creates or reuses a player's link code and publishes it through the bot gateway. */
public final class LinkCommand implements SimpleCommand {
    /**
     * Codes live per command instance; clearCode is the only way to drop a code before it expires.
     */
    private final PendingLinkCodes activeCodes = new PendingLinkCodes();
    private final NetworkIdentityDirectory identities;
    private final Supplier<PenguinBotGateway> gatewaySupplier;
    private final Supplier<String> bridgeIdSupplier;
    private final Logger logger;
    private final Supplier<MinecraftBridgeMessages> messages;
    private final Supplier<Boolean> enabled;

    public LinkCommand(NetworkIdentityDirectory identities,
                       Supplier<PenguinBotGateway> gatewaySupplier,
                       Supplier<String> bridgeIdSupplier,
                       Logger logger) {
        // Defaults to the built-in message templates and leaves linking always enabled.
        this(identities, gatewaySupplier, bridgeIdSupplier, logger, MinecraftBridgeMessages::defaults, () -> true);
    }

    LinkCommand(NetworkIdentityDirectory identities,
                Supplier<PenguinBotGateway> gatewaySupplier,
                Supplier<String> bridgeIdSupplier,
                Logger logger,
                Supplier<MinecraftBridgeMessages> messages,
                Supplier<Boolean> enabled) {
        this.identities = identities;
        this.gatewaySupplier = gatewaySupplier;
        this.bridgeIdSupplier = bridgeIdSupplier;
        this.logger = logger;
        this.messages = messages;
        this.enabled = enabled;
    }

    @Override
    public void execute(Invocation invocation) {
        if (!(invocation.source() instanceof Player player)) {
            invocation.source().sendMessage(messages.get().render("playerOnly", "", ""));
            return;
        }
        if (!enabled.get()) {
            player.sendMessage(messages.get().render("linkDisabled", player.getUsername(), ""));
            return;
        }
        PenguinBotGateway gateway = gatewaySupplier.get();
        String bridgeId = bridgeIdSupplier.get();
        if (gateway == null || bridgeId == null) {
            player.sendMessage(messages.get().render("linkUnavailable", player.getUsername(), ""));
            return;
        }

        // The code is created before publishing, so after a failed publish it stays pending and
        // the next attempt reuses the same code with its original expiry.
        PendingLinkCodes.PendingCode pending = activeCodes.getOrCreate(player.getUniqueId(), Instant.now());
        String code = pending.code();
        NetworkIdentity identity = identities.get(player.getUniqueId());
        // Falls back to the Minecraft username when the player has no entry in the identity
        // directory.
        String characterName = identity != null ? identity.displayName() : player.getUsername();
        Map<String, String> payload = Map.of(
            "code", code,
            "expiresAt", Long.toString(pending.expiresAt().toEpochMilli()),
            "character_name", characterName,
            "player_name", player.getUsername()
        );
        // The version argument is 2, the only value the codec's validate accepts.
        BridgeEnvelopeV1 envelope = new BridgeEnvelopeV1(
            2,
            UUID.randomUUID().toString(),
            BridgeEventType.ACCOUNT_LINK_CODE_REGISTER,
            Instant.now().toEpochMilli(),
            bridgeId,
            BridgeOrigin.VELOCITY,
            "velocity",
            null,
            null,
            player.getUniqueId().toString(),
            identity != null && identity.profileUuid() != null ? identity.profileUuid().toString() : null,
            characterName,
            payload
        );
        if (!gateway.publish(envelope)) {
            player.sendMessage(messages.get().render("linkSendFailed", player.getUsername(), ""));
            return;
        }

        // Example: 299.6 s left truncates to 299 and shows "4:59". 0.4 s left truncates to 0,
        // which Math.max raises to 1, so the card shows "0:01" rather than "0:00".
        long secondsLeft = Math.max(1, Duration.between(Instant.now(), pending.expiresAt()).toSeconds());
        player.sendMessage(messages.get().linkCard(code,
            String.format("%d:%02d", secondsLeft / 60, secondsLeft % 60),
            player.getUsername()));
    }

    /**
     * Lets the next execution for this account create a new code instead of reusing the current
     * one.
     */
    void clearCode(UUID account) {
        activeCodes.clear(account);
    }
}
