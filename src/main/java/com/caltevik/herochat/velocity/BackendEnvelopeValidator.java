/*
 * Accepts an envelope from a backend only when it declares PAPER origin and its sourceServer
 * equals, ignoring case, the server it actually arrived from. A null sourceServer yields false.
 */
package com.caltevik.herochat.velocity;

import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeOrigin;

/** Validates that a backend is both the actual sending server and the self-declared source. */
final class BackendEnvelopeValidator {
    private BackendEnvelopeValidator() {}

    static boolean isTrusted(String actualServer, BridgeEnvelopeV1 envelope) {
        return envelope.origin() == BridgeOrigin.PAPER
            && actualServer.equalsIgnoreCase(envelope.sourceServer());
    }
}
