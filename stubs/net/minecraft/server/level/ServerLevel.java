// Stand-in for Minecraft 1.18.2 net.minecraft.server.level.ServerLevel: a level owned by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** getServer */
    public MinecraftServer m_142572_() { return server; }

    /** One game tick: game time advances and every entity but the players ticks (plain helper). */
    public void tick() {
        gameTime++;
        for (Entity e : getEntities()) {
            if (!(e instanceof Player) && e.m_6084_()) e.m_8119_();
        }
    }

    /**
     * A player breaks the block at pos (plain helper): the block hears it, the block's drops fall
     * into the level (not for a creative player) and the position is cleared. Returns the drops.
     */
    public List<ItemStack> destroyBlock(BlockPos pos, Player player) {
        BlockState state = m_8055_(pos);
        if (state.isAir()) return List.of();
        state.m_60734_().m_5707_(this, pos, state, player);
        List<ItemStack> drops = new ArrayList<>();
        if (player == null || !player.m_150110_().f_35937_) {
            drops.addAll(state.m_60734_().m_7381_(state, new LootContext.Builder(this)));
        }
        removeBlock(pos);
        droppedItems.addAll(drops);
        return drops;
    }
}
