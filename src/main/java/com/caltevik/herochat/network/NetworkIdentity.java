package com.caltevik.herochat.network;

import java.util.UUID;

/**
 * Who a player is on the network: the account, and the profile a PROFILE-scope backend plays it
 * as. The generation orders a backend's successive profiles of one account.
 */
public record NetworkIdentity(UUID accountUuid, String accountName, UUID profileUuid,
        String profileName, String serverId, Long generation, NetworkIdentityScope scope,
        PresenceVisibility visibility) {
    public String displayName() {
        return profileName != null && !profileName.isBlank() ? profileName : accountName;
    }
}
