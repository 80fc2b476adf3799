// Stand-in for Vault Hunters iskallia.vault.skill.prestige.helper.PrestigeHelper: each player's prestige powers.
package iskallia.vault.skill.prestige.helper;

import iskallia.vault.skill.tree.PrestigeTree;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class PrestigeHelper {
    private static final Map<UUID, PrestigeTree> PRESTIGE = new ConcurrentHashMap<>();

    public static PrestigeTree getPrestige(Player player) {
        return PRESTIGE.computeIfAbsent(player.m_142081_(), id -> new PrestigeTree());
    }
}
