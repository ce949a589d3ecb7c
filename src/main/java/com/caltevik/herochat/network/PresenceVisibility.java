package com.caltevik.herochat.network;

/** A HIDDEN player counts for status but is never listed or announced to Discord. */
public enum PresenceVisibility {
    PUBLIC,
    HIDDEN
}
