/*
 * Serializes a server status snapshot to JSON and splits it into STATUS_SNAPSHOT envelopes that
 * the receiver can reassemble by sequence, index and count.
 */
package com.caltevik.herochat.velocity;

import com.caltevik.herochat.network.BridgeEnvelopeV1;
import com.caltevik.herochat.network.BridgeEventType;
import com.caltevik.herochat.network.BridgeOrigin;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ServerStatusSnapshot {
    record Backend(String id, String status, int maxPlayers, Long startedAt) {}

    record PublicPlayer(String accountUuid, String accountName, String profileName, String server,
            String visibility) {}

    record Snapshot(long sampledAt, long proxyStartedAt, int maxPlayers, List<Backend> servers,
            List<PublicPlayer> players) {}

    /**
     * Every chunk carries the same sequence and count, plus its own index. For example, a
     * 4,500-char JSON becomes three chunks of 2,000, 2,000 and 500 chars, indexed 0 to 2.
     */
    static List<BridgeEnvelopeV1> chunks(String bridgeId, long sequence, Snapshot snapshot) {
        // Nulls are serialized so that unknown values stay explicit in the JSON.
        String json = new GsonBuilder().serializeNulls().create().toJson(snapshot);
        List<String> pieces = new ArrayList<>();
        int size = 2_000;
        for (int offset = 0; offset < json.length(); ) {
            int end = Math.min(offset + size, json.length());
            // If a cut would fall between the two halves of a surrogate pair, the cut moves back
            // one char so the pair stays in the next chunk.
            if (end < json.length() && Character.isHighSurrogate(json.charAt(end - 1))) {
                end--;
            }
            pieces.add(json.substring(offset, end));
            offset = end;
        }
        // 256 chunks of up to 2,000 chars allow about 512,000 chars of JSON; anything larger
        // throws before any envelope is built.
        if (pieces.size() > 256) {
            throw new IllegalArgumentException("Server status snapshot exceeds chunk limit");
        }
        List<BridgeEnvelopeV1> envelopes = new ArrayList<>();
        for (int index = 0; index < pieces.size(); index++) {
            envelopes.add(new BridgeEnvelopeV1(2, UUID.randomUUID().toString(),
                    BridgeEventType.STATUS_SNAPSHOT, snapshot.sampledAt(), bridgeId,
                    BridgeOrigin.VELOCITY, "velocity", null, null, null, null, null,
                    Map.of("sequence", Long.toString(sequence), "index", Integer.toString(index),
                            "count", Integer.toString(pieces.size()), "data", pieces.get(index))));
        }
        return envelopes;
    }
}
