package hu.sellalix.companioncodex.companion.party;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tiny snapshot of party membership keyed by a player's UUID. A captured
 * list is held until it is consumed once via {@link #take}.
 */
public final class PartyXpSnapshot {

    private PartyXpSnapshot() {}

    private static final Map<UUID, List<UUID>> PENDING = new ConcurrentHashMap<>();

    /** Store the party membership for the given player. */
    public static void capture(UUID playerId, List<UUID> members) {
        // Null or empty lists are not stored, and an earlier capture for this player is left in
        // place.
        if (playerId == null || members == null || members.isEmpty()) return;
        // The list is copied, so later changes to the caller's list do not reach the snapshot.
        PENDING.put(playerId, new ArrayList<>(members));
    }

    /** Consume and return the captured membership. Returns null when nothing was captured. */
    public static List<UUID> take(UUID playerId) {
        if (playerId == null) return null;
        // Removing makes take single-use; a second call returns null until the next capture.
        return PENDING.remove(playerId);
    }
}
