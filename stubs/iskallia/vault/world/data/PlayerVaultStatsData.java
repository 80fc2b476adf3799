// Stand-in for Vault Hunters iskallia.vault.world.data.PlayerVaultStatsData: each player's vault stats (vault level), per server.
package iskallia.vault.world.data;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public class PlayerVaultStatsData {
    /** One player's vault stats. */
    public static class VaultStats {
        private int vaultLevel;

        public int getVaultLevel() {
            return vaultLevel;
        }

        public void setVaultLevel(int vaultLevel) {
            this.vaultLevel = vaultLevel;
        }
    }

    private static final Map<MinecraftServer, PlayerVaultStatsData> DATA = new WeakHashMap<>();

    private final Map<UUID, VaultStats> stats = new ConcurrentHashMap<>();

    /**
     * Only in memory per server here; the mod's class is SavedData, so vault levels persist with
     * the world.
     */
    public static synchronized PlayerVaultStatsData get(ServerLevel level) {
        return DATA.computeIfAbsent(level.m_142572_(), server -> new PlayerVaultStatsData());
    }

    public VaultStats getVaultStats(Player player) {
        return stats.computeIfAbsent(player.m_142081_(), id -> new VaultStats());
    }
}
