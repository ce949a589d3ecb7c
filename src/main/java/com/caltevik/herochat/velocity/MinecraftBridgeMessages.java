/*
 * Keeps one MiniMessage template per message key; the default set also fixes which keys may exist.
 * parse lays JSON overrides over the defaults, with limits on total size, key names, value type
 * and length. Before rendering, each template has its {name} placeholders rewritten into
 * MiniMessage tags by tags, which are then filled by resolvers. render fills plain text values,
 * and linkCard adds click-to-copy components for the code.
 */
package com.caltevik.herochat.velocity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/** Player-facing notification templates used by the Discord bridge. */
record MinecraftBridgeMessages(Map<String, String> templates) {
    static final Map<String, String> DEFAULTS = Map.of(
        "linkCard", "<#D8C7A3><bold>Avatar Origins \u00b7 Discord</bold></#D8C7A3>\n<gray>In the server's Discord, use:</gray>\n<aqua>{discord_command}</aqua>\n<gray>Expires in {expires}. Click to copy, or enter it manually.</gray>\n<dark_gray>Keep this code private. Only enter it in Pengy's /link command.</dark_gray>",
        "playerOnly", "Only players can link their Discord account.",
        "linkUnavailable", "<red>Account linking is temporarily unavailable because the Discord bridge is offline.</red>",
        "linkSendFailed", "<red>Could not reach the Discord bridge service. Please try again shortly.</red>",
        "linkDisabled", "<gold>Discord account linking is currently paused. Please try again later.</gold>",
        "linkSuccess", "<green>Your Minecraft account is linked to <gold>@{discord_tag}</gold>.</green>",
        "unlinkSuccess", "<gray>Your Minecraft account has been disconnected from Discord.</gray>"
    );

    MinecraftBridgeMessages {
        // Map.copyOf makes the template map unmodifiable and refuses null keys or values.
        templates = Map.copyOf(templates);
    }

    static MinecraftBridgeMessages defaults() {
        return new MinecraftBridgeMessages(DEFAULTS);
    }

    /**
     * The whole input may be at most 16,384 characters. It must be a JSON object with no more
     * entries than DEFAULTS (seven). Each entry needs a known key and a non-blank string value of
     * at most 1,500 characters for linkCard, or 500 for the others. Malformed JSON or a non-object
     * surfaces as a Gson or IllegalStateException rather than this method's
     * IllegalArgumentException.
     */
    static MinecraftBridgeMessages parse(String json) {
        if (json == null || json.length() > 16_384) {
            throw new IllegalArgumentException("Invalid Minecraft message settings");
        }
        JsonObject values = JsonParser.parseString(json).getAsJsonObject();
        if (values.size() > DEFAULTS.size()) {
            throw new IllegalArgumentException("Too many Minecraft message settings");
        }
        // Starting from the defaults means any key missing from the JSON keeps its built-in
        // template, so linkCard is always present.
        Map<String, String> templates = new HashMap<>(DEFAULTS);
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            if (!DEFAULTS.containsKey(entry.getKey())
                || !entry.getValue().isJsonPrimitive()
                || !entry.getValue().getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("Invalid Minecraft message setting");
            }
            String template = entry.getValue().getAsString();
            if (template.length() > (entry.getKey().equals("linkCard") ? 1_500 : 500) || template.isBlank()) {
                throw new IllegalArgumentException("Invalid Minecraft message length");
            }
            templates.put(entry.getKey(), template);
        }
        return new MinecraftBridgeMessages(templates);
    }

    /**
     * An unknown key renders as empty. Player name and Discord tag go in as unparsed placeholders,
     * so any tag syntax they contain appears as literal text; null becomes an empty string.
     */
    Component render(String key, String player, String discordTag) {
        return MiniMessage.miniMessage().deserialize(tags(templates.getOrDefault(key, "")),
            Placeholder.unparsed("player", player == null ? "" : player),
            Placeholder.unparsed("discord_tag", discordTag == null ? "" : discordTag));
    }

    /**
     * Both the bare code and the full command copy the full "/link code: …" command when clicked.
     * expires and player are inserted unparsed.
     */
    Component linkCard(String code, String expires, String player) {
        String command = "/link code: " + code;
        ClickEvent copy = ClickEvent.copyToClipboard(command);
        Component codeComponent = Component.text(code).clickEvent(copy);
        Component commandComponent = Component.text(command).clickEvent(copy);
        return MiniMessage.miniMessage().deserialize(tags(templates.get("linkCard")),
            Placeholder.component("code", codeComponent),
            Placeholder.component("discord_command", commandComponent),
            Placeholder.unparsed("expires", expires),
            Placeholder.unparsed("player", player));
    }

    /**
     * Example: "{expires}" becomes "<expires>" for the resolvers to fill. Braces around any other
     * name are left unchanged.
     */
    private static String tags(String template) {
        for (String key : List.of("code", "expires", "discord_command", "discord_tag", "player")) {
            template = template.replace("{" + key + "}", "<" + key + ">");
        }
        return template;
    }
}
