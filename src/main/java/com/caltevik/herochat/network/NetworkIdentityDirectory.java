package com.caltevik.herochat.network;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The current identity of each online account; thread-safe. */
public final class NetworkIdentityDirectory {
    private final Map<UUID, NetworkIdentity> identities = new ConcurrentHashMap<>();

    public NetworkIdentity get(UUID account) {
        return identities.get(account);
    }

    public void upsert(NetworkIdentity identity) {
        identities.put(identity.accountUuid(), identity);
    }

    /**
     * A null generation removes whatever is stored. Otherwise only an identity of that generation
     * is removed, so a late REMOVE of an older profile keeps the newer one.
     */
    public void remove(UUID account, Long generation) {
        if (generation == null) {
            identities.remove(account);
        } else {
            identities.computeIfPresent(account,
                    (key, stored) -> generation.equals(stored.generation()) ? null : stored);
        }
    }

    public List<NetworkIdentity> snapshot() {
        return List.copyOf(identities.values());
    }
}
