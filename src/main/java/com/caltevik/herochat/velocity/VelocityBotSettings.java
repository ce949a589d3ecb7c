/*
 * Loads the bridge settings from a properties file in the given directory, writing a disabled
 * default file the first time and restricting the directory and file to their owner. The values
 * are checked only when the bridge is enabled.
 */
package com.caltevik.herochat.velocity;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

record VelocityBotSettings(boolean enabled, URI endpoint, String bridgeId, String installationToken,
        int queueCapacity, long retryWindowMillis) {
    /**
     * The directory is protected before the file is created inside it, and the file is protected
     * again on every load, including one that already existed.
     */
    static VelocityBotSettings load(Path directory) throws IOException {
        Files.createDirectories(directory);
        protect(directory);
        Path file = directory.resolve("penguin-bridge.properties");
        if (Files.notExists(file)) {
            Properties defaults = new Properties();
            defaults.setProperty("enabled", "false");
            defaults.setProperty("endpoint", "wss://bot.example.com/api/minecraft-bridge/v1/connect");
            defaults.setProperty("bridge-id", "replace-me");
            defaults.setProperty("installation-token", "");
            defaults.setProperty("queue-capacity", "2048");
            defaults.setProperty("retry-window-seconds", "300");
            // CREATE_NEW fails rather than overwriting if another process created the file after
            // the existence check.
            try (Writer writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE_NEW)) {
                defaults.store(writer,
                        "Herochat Penguin Bot bridge credentials - restrict this file to the proxy account");
            }
        }
        protect(file);
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            values.load(reader);
        }
        // Any value other than "true", ignoring case, leaves the bridge disabled.
        boolean enabled = Boolean.parseBoolean(values.getProperty("enabled", "false"));
        URI endpoint = URI.create(values.getProperty("endpoint", ""));
        String bridgeId = values.getProperty("bridge-id", "").trim();
        String token = values.getProperty("installation-token", "").trim();
        // A non-numeric capacity or window throws NumberFormatException, even when the bridge is
        // disabled.
        int capacity = Integer.parseInt(values.getProperty("queue-capacity", "2048"));
        // The file holds seconds while the record stores milliseconds; the default 300 becomes
        // 300,000.
        long retryWindow = Long.parseLong(values.getProperty("retry-window-seconds", "300"))
                * 1000L;
        // A disabled bridge skips these checks, so placeholder values load without error.
        if (enabled) {
            // Only encrypted WebSocket endpoints are accepted, and the scheme is compared without
            // regard to case.
            if (!"wss".equalsIgnoreCase(endpoint.getScheme())) {
                throw new IOException("Penguin bridge endpoint must use wss");
            }
            if (bridgeId.isEmpty() || token.length() < 40) {
                throw new IOException("Penguin bridge ID and installation token are required");
            }
            if (capacity < 1 || retryWindow < 1L) {
                throw new IOException("Penguin bridge queue bounds must be positive");
            }
        }
        return new VelocityBotSettings(enabled, endpoint, bridgeId, token, capacity, retryWindow);
    }

    /**
     * On POSIX file systems, directories get owner-only rwx and files owner-only rw. Otherwise, if
     * ACLs are supported, the ACL is replaced. If neither view exists, nothing changes.
     */
    private static void protect(Path path) throws IOException {
        PosixFileAttributeView posix = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (posix != null) {
            Files.setPosixFilePermissions(path, Files.isDirectory(path)
                    ? PosixFilePermissions.fromString("rwx------")
                    : PosixFilePermissions.fromString("rw-------"));
            return;
        }
        AclFileAttributeView acl = Files.getFileAttributeView(path, AclFileAttributeView.class);
        if (acl != null) {
            // Replace the ACL with a single entry granting the owner full access.
            UserPrincipal owner = Files.getOwner(path);
            // Every ACL permission is granted to the owner, and every earlier entry is dropped,
            // including entries for other users.
            Set<AclEntryPermission> permissions = EnumSet.allOf(AclEntryPermission.class);
            acl.setAcl(List.of(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(owner)
                    .setPermissions(permissions)
                    .build()));
        }
    }
}
