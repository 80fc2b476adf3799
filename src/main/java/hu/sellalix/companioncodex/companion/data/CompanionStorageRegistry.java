/*
 * Keeps one PlayerCompanionStorage per player UUID in a concurrent map, loaded lazily from the
 * overworld on first request and shared by every caller after that. getActive first asks an
 * optional installed resolver for the storage to use and falls back to that cache when the
 * resolver returns null or throws. Login preloads the player's entry and schedules a config sync
 * and a codex state push two ticks later. Logout despawns party pets, then evicts and flushes the
 * entry; server stop flushes every cached entry, clears the cache and pets, and shuts down the
 * save executor.
 */
package hu.sellalix.companioncodex.companion.data;

import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-player companion storage cache, loaded from the overworld.
 */
public final class CompanionStorageRegistry {

    private static final Logger LOGGER = LogManager.getLogger("CompanionCodex/Codex");

    /**
     * computeIfAbsent on this map runs the loader at most once per key, so concurrent first
     * requests for one player receive the same storage instance.
     */
    private static final Map<UUID, PlayerCompanionStorage> CACHE = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface StorageResolver {
        /**
         * @return the storage the player should currently access,
         * or {@code null} to fall back to the normal overworld
         * cache.
         */
        PlayerCompanionStorage resolve(ServerPlayer player);
    }

    /**
     * Volatile so that a resolver installed on one thread is seen by server threads calling
     * getActive.
     */
    private static volatile StorageResolver resolver = null;

    /**
     * Installs the resolver, replacing any previous one.
     */
    public static void setResolver(StorageResolver r) {
        resolver = r;
    }

    /**
     * Resolver-aware getter — returns the storage the player
     * currently operates against, or the normal overworld storage
     * when the resolver yields nothing or fails.
     */
    public static PlayerCompanionStorage getActive(ServerPlayer player) {
        // Read once into a local so that a concurrent setResolver cannot swap the resolver between
        // the null check and the call.
        StorageResolver r = resolver;
        if (r != null) {
            try {
                PlayerCompanionStorage s = r.resolve(player);
                if (s != null) return s;
            } catch (Throwable t) {
                LOGGER.warn("Storage resolver threw for {} - falling back to normal storage: {}",
                        player.m_142081_(), t.toString());
            }
        }
        return getOrLoad(player);
    }

    private CompanionStorageRegistry() {}

    /**
     * Only reads the cache and never loads; returns null for a player whose storage has not been
     * loaded or has already been evicted.
     */
    public static PlayerCompanionStorage peek(UUID playerUUID) {
        return CACHE.get(playerUUID);
    }

    public static PlayerCompanionStorage getOrLoad(MinecraftServer server, UUID playerUUID) {
        return CACHE.computeIfAbsent(playerUUID, uuid -> {
            ServerLevel overworld = server.m_129783_();
            return PlayerCompanionStorage.loadOrEmpty(overworld, uuid);
        });
    }

    public static PlayerCompanionStorage getOrLoad(ServerPlayer player) {
        return getOrLoad(player.m_20194_(), player.m_142081_());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;

        // wrap each step in its own try/catch so one
        // failing piece doesn't take down the login handshake.
        try {
            // Failures in this preload and in the deferred push are logged separately, so a push
            // error two ticks later is not reported as a preload error.
            getOrLoad(sp);
            // send config and codex state two ticks after login.
            sp.m_20194_().m_6937_(new net.minecraft.server.TickTask(
                    sp.m_20194_().m_129921_() + 2,
                    () -> {
                        try {
                            hu.sellalix.companioncodex.network.codex.ClientboundConfigSyncPacket.sendTo(sp);
                            CompanionCodexMenu.pushStateToClient(sp);
                        } catch (Throwable t1) {
                            LOGGER.warn("Login state push failed for {}: {}", sp.m_142081_(), t1.getMessage());
                        }
                    }));
        } catch (Throwable t) {
            LOGGER.warn("Codex preload on login failed for {}: {}", sp.m_142081_(), t.getMessage());
        }
    }

    /**
     * LOWEST priority makes this run after logout handlers registered at higher priorities.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        // despawn pets before evicting the storage from the cache.
        try {
            hu.sellalix.companioncodex.companion.pet.PartyPetManager.onPlayerLogout(sp);
        } catch (Throwable t) {
            LOGGER.warn("Pet despawn on logout failed for {}: {}", sp.m_142081_(), t.getMessage());
        }
        // A player with no cached entry returns here, so nothing is flushed for them.
        PlayerCompanionStorage s = CACHE.remove(sp.m_142081_());
        if (s == null) return;
        try {
            s.flushIfNeeded(sp.m_183503_().m_142572_().m_129783_());
        } catch (Throwable t) {
            LOGGER.warn("Final flush on logout failed for {}: {}", sp.m_142081_(), t.getMessage());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.m_129783_();
        // Each entry gets its own try/catch, so one failed flush does not skip the remaining
        // players.
        for (Map.Entry<UUID, PlayerCompanionStorage> e : CACHE.entrySet()) {
            try {
                e.getValue().flushIfNeeded(overworld);
            } catch (Throwable t) {
                LOGGER.warn("Stop-time flush failed for {}: {}", e.getKey(), t.getMessage());
            }
        }
        CACHE.clear();
        hu.sellalix.companioncodex.companion.pet.PartyPetManager.clearAll();
        PlayerCompanionStorage.shutdownSaveExecutor();
    }
}
