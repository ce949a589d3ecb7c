/*
 * Whether a presence envelope stores its identity or removes it.
 */
package com.caltevik.herochat.network;

public enum PresenceUpdate {
    UPSERT,
    REMOVE
}
