// Stand-in for Minecraft 1.18.2 net.minecraft.server.level.ServerLevel: a level owned by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.registries.ForgeRegistries;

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
     * on the ground at its centre (not for a creative player) and the position is cleared. Returns the drops.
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
        for (ItemStack drop : drops) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
        return drops;
    }

    /**
     * Its blocks, as Minecraft saves chunks (plain helper): each position with its block id and
     * property values, and its block entity's own save.
     */
    public CompoundTag saveBlocks() {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : getBlocks().entrySet()) {
            BlockState state = e.getValue();
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("x", e.getKey().getX());
            tag.m_128405_("y", e.getKey().getY());
            tag.m_128405_("z", e.getKey().getZ());
            tag.m_128359_("Name", ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
            CompoundTag properties = new CompoundTag();
            for (Property<?> p : state.m_60734_().m_49965_().getProperties()) properties.m_128359_(p.getName(), String.valueOf(state.getValue(p)));
            tag.m_128365_("Properties", properties);
            BlockEntity be = m_7702_(e.getKey());
            if (be != null) tag.m_128365_("BlockEntity", be.saveToTag());
            list.add(tag);
        }
        CompoundTag out = new CompoundTag();
        out.m_128365_("Blocks", list);
        return out;
    }

    /** Puts saved blocks back (plain helper); each block entity loads its own data. Unknown blocks are skipped. */
    public void loadBlocks(CompoundTag saved) {
        ListTag list = saved.m_128437_("Blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tag.m_128461_("Name")));
            if (block == null) continue;
            BlockState state = block.m_49966_();
            for (Property<?> p : block.m_49965_().getProperties()) state = withValue(state, p, tag.m_128469_("Properties").m_128461_(p.getName()));
            BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
            setBlock(pos, state);
            BlockEntity be = m_7702_(pos);
            if (be != null && tag.m_128441_("BlockEntity")) be.m_142466_(tag.m_128469_("BlockEntity"));
        }
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        for (T value : property.getPossibleValues()) {
            if (String.valueOf(value).equals(name)) return state.m_61124_(property, value);
        }
        return state;
    }
}
