// Stand-in for Vault Hunters iskallia.vault.world.data.PlayerExpertisesData: each player's expertises, per server.
package iskallia.vault.world.data;

import iskallia.vault.skill.tree.ExpertiseTree;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public class PlayerExpertisesData {
    /**
     * Only in memory here; the mod's class is SavedData saved with the world.
     */
    private static final Map<MinecraftServer, PlayerExpertisesData> DATA = new WeakHashMap<>();

    private final Map<UUID, ExpertiseTree> expertises = new ConcurrentHashMap<>();

    public static synchronized PlayerExpertisesData get(ServerLevel level) {
        return DATA.computeIfAbsent(level.m_142572_(), server -> new PlayerExpertisesData());
    }

    public ExpertiseTree getExpertises(Player player) {
        return expertises.computeIfAbsent(player.m_142081_(), id -> new ExpertiseTree());
    }
}
