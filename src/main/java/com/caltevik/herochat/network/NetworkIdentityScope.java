package com.caltevik.herochat.network;

/** Whether a backend names players by account or by the profile they play. */
public enum NetworkIdentityScope {
    ACCOUNT,
    PROFILE
}
