/*
 * Client cache of shared party snapshots keyed by owner. put stores snapshots as they arrive, and
 * getOrRequest returns what is held while asking the server for fresh data when the entry is
 * missing or stale. Requests are throttled per owner, and clear empties both maps on logout.
 */
package hu.sellalix.companioncodex.client;

import hu.sellalix.companioncodex.network.CompanionCodexNetwork;
import hu.sellalix.companioncodex.network.codex.ServerboundRequestPartySnapshotPacket;
import hu.sellalix.companioncodex.network.codex.SharedPartySnapshot;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SharedPartyCache {

    /**
     * A snapshot older than 30 seconds is stale and triggers a new request.
     */
    private static final long TTL_MS = 30_000L;

    /**
     * At most one request per owner per second, measured from the last send.
     */
    private static final long REQUEST_COOLDOWN_MS = 1_000L;

    private record Entry(SharedPartySnapshot snapshot, long writtenAt) {}

    private static final ConcurrentHashMap<UUID, Entry> CACHE = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    private SharedPartyCache() {}

    public static SharedPartySnapshot getOrRequest(UUID owner) {
        if (owner == null) return null;
        long now = System.currentTimeMillis();

        Entry hit = CACHE.get(owner);
        if (hit != null && now - hit.writtenAt < TTL_MS) return hit.snapshot;

        Long last = LAST_REQUEST.get(owner);
        // E.g. last sent at t=1000: a call at t=1800 sends nothing, while one at t=2001 sends
        // again.
        if (last == null || now - last > REQUEST_COOLDOWN_MS) {
            // The time is recorded before sending, so a send that throws still holds off retries
            // for the cooldown.
            LAST_REQUEST.put(owner, now);
            try {
                CompanionCodexNetwork.CHANNEL.sendToServer(
                        new ServerboundRequestPartySnapshotPacket(owner));
            } catch (Throwable ignored) {}
        }

        // A stale snapshot is still returned while a refresh is pending; callers get null only
        // when nothing is cached.
        return hit == null ? null : hit.snapshot;
    }

    public static void put(UUID owner, SharedPartySnapshot snap) {
        if (owner == null || snap == null) return;
        CACHE.put(owner, new Entry(snap, System.currentTimeMillis()));
    }

    public static void clear() {
        CACHE.clear();
        LAST_REQUEST.clear();
    }
}
