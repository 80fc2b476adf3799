package hu.sellalix.companioncodex.companion.party;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread-safe registry that lets other mods contribute
 * a per-player integer bonus to the party-size calculation.
 *
 * <p>Contributions are additive. Negative contributions are ignored for
 * each contributor, so the sum is never negative. The final
 * {@link PartySizeProvider} result is clamped to {@code [1, 50]} after
 * summing every contributor.
 *
 * <p>API contract:
 * <ul>
 *   <li>{@code id} is a unique contributor identifier. Re-registering the
 *       same id replaces the previous contributor.</li>
 *   <li>{@code contributor} receives the {@link ServerPlayer} and returns the
 *       contribution. Throwables are caught and logged; on failure the
 *       contribution is treated as 0.</li>
 *   <li>Contributors run every time
 *       {@link PartySizeProvider#compute} or {@link #sumBonuses}
 *       is called. They should be cheap (cache values, don't recompute ad-hoc).</li>
 * </ul>
 */
public final class PartySizeBonusRegistry {

    private static final Logger LOGGER =
            LogManager.getLogger("CompanionCodex/PartyBonus");

    private record Entry(String id, ToIntFunction<ServerPlayer> contributor) {}

    /**
     * Copy-on-write lets sumBonuses iterate a fixed snapshot while another thread registers. Each
     * write copies the whole list, which suits rare registration and frequent reads.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    private PartySizeBonusRegistry() {}

    /**
     * Register a contributor. Replaces any existing contributor with the same
     * {@code id}.
     */
    public static void register(String id, ToIntFunction<ServerPlayer> contributor) {
        // A null id or contributor is ignored and nothing is registered.
        if (id == null || contributor == null) return;
        // Replace if exists (copy-on-write list semantics).
        ENTRIES.removeIf(e -> e.id.equals(id));
        // The remove and the add are separate writes, so a reader iterating between them sees no
        // entry for this id. A replaced contributor moves to the end of the list.
        ENTRIES.add(new Entry(id, contributor));
    }

    /** Remove a contributor by id. No-op if not registered. */
    public static void unregister(String id) {
        if (id == null) return;
        ENTRIES.removeIf(e -> e.id.equals(id));
    }

    /**
     * Sum the bonuses of every registered contributor for the given player.
     * Negative contributions are ignored per-contributor.
     */
    public static int sumBonuses(ServerPlayer player) {
        if (player == null) return 0;
        int total = 0;
        for (Entry e : ENTRIES) {
            try {
                int v = e.contributor.applyAsInt(player);
                // Zero and negative values add nothing, so one contributor cannot cancel another's
                // bonus.
                if (v > 0) total += v;
            } catch (Throwable t) {
                // The catch includes Errors, so one failing contributor never stops the others
                // from being summed.
                LOGGER.warn("Party-size bonus contributor '{}' threw - treating as 0", e.id, t);
            }
        }
        return total;
    }

    /** Returns the current number of registered contributors. */
    public static int contributorCount() {
        return ENTRIES.size();
    }
}
