package com.caltevik.herochat.network;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renders a presence event's Discord line from a backend's templates. */
public final class DiscordPresenceFormatter {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(player|account|server|from|to)}");

    private DiscordPresenceFormatter() {}

    /**
     * Placeholders are filled in one pass, so a name that looks like a placeholder stays as it
     * is. A null value fills in as an empty string, and other event types render empty.
     */
    public static String render(BridgeEventType type, NetworkIdentity identity, String from, String to,
            DiscordPresenceTemplates templates) {
        String template = switch (type) {
            case PLAYER_JOIN -> templates.join();
            case PLAYER_QUIT -> templates.quit();
            case PLAYER_TRANSFER -> templates.transfer();
            default -> "";
        };
        Map<String, String> values = Map.of(
                "player", text(identity.displayName()),
                "account", text(identity.accountName()),
                "server", text(identity.serverId()),
                "from", text(from),
                "to", text(to));
        return PLACEHOLDER.matcher(template)
                .replaceAll(match -> Matcher.quoteReplacement(values.get(match.group(1))));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
