package com.caltevik.herochat.network;

/** The side that built an envelope. */
public enum BridgeOrigin {
    PAPER,
    VELOCITY,
    DISCORD
}
