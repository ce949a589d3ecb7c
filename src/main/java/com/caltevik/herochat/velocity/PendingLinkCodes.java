/*
 * Gives each player account at most one live link code. The code is random, eight characters long,
 * drawn from a 32-character alphabet and prefixed "AV-". It stays valid for five minutes. Every
 * request first purges expired codes, then reuses the player's current code or makes a new one
 * that no other active code shares.
 */
package com.caltevik.herochat.velocity;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Reuses one active code per player until it expires or is cleared. */
final class PendingLinkCodes {
    /**
     * 32 symbols give 5 bits per character, so 8 characters give 40 random bits per code.
     */
    private static final String CHARACTERS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Duration CODE_TTL = Duration.ofMinutes(5);

    record PendingCode(String code, Instant expiresAt) {}

    private final Map<UUID, PendingCode> codes = new HashMap<>();

    synchronized PendingCode getOrCreate(UUID account, Instant now) {
        // A code counts as expired from its expiresAt instant onward, since isBefore is false when
        // the two are equal.
        codes.values().removeIf(pendingCode -> !now.isBefore(pendingCode.expiresAt()));
        PendingCode existing = codes.get(account);
        if (existing != null) {
            return existing;
        }

        String code;
        // The code is redrawn until no other active player holds it, so codes map to one account
        // at a time.
        do {
            StringBuilder builder = new StringBuilder("AV-");
            for (int i = 0; i < 8; i++) {
                builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
            }
            code = builder.toString();
        } while (containsCode(code));

        PendingCode pending = new PendingCode(code, now.plus(CODE_TTL));
        codes.put(account, pending);
        return pending;
    }

    private boolean containsCode(String code) {
        return codes.values().stream().anyMatch(pending -> pending.code().equals(code));
    }

    /**
     * Removes the account's code whether or not it has expired.
     */
    synchronized void clear(UUID account) {
        codes.remove(account);
    }
}
