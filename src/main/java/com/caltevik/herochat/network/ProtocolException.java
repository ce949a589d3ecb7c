package com.caltevik.herochat.network;

/** An envelope that breaks the bridge protocol's rules. */
public final class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
