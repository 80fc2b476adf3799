// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.Level: one dimension's blocks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Level implements BlockGetter {
    /** The overworld's dimension key (plain name). */
    public static final ResourceKey<Level> OVERWORLD = key(new ResourceLocation("minecraft", "overworld"));

    /** A dimension key for a location (plain helper). */
    public static ResourceKey<Level> key(ResourceLocation location) {
        return ResourceKey.create(new ResourceLocation("minecraft", "dimension"), location);
    }

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    protected long gameTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** getServer: none for a plain level. */
    public MinecraftServer m_142572_() { return null; }

    /** getGameTime */
    public long m_46467_() { return gameTime; }

    /** getGameRules */
    public GameRules m_46469_() { return gameRules; }

    /** isLoaded: every position is loaded here. */
    public boolean m_46805_(BlockPos pos) { return true; }

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.m_49966_();
    }

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** sendBlockUpdated: nothing to send in one process. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** getEntity(id) */
    public Entity m_6815_(int id) { return entities.get(id); }

    /** getEntitiesOfClass: live entities of that class whose box touches the area. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.m_6084_() && e.m_142469_().intersects(area)) out.add(type.cast(e));
        }
        return out;
    }

    // ---- plain helpers for the host and the other stand-ins ----

    /**
     * Puts a state at pos. A block entity is made when the block carries one; a different block
     * replaces the old block entity, the same block keeps it. Air clears the position.
     */
    public void setBlock(BlockPos pos, BlockState state) {
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        BlockEntity be = blockEntities.get(pos);
        if (be != null && old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(pos);
            be = null;
        }
        if (be != null) {
            be.setBlockState(state);
        } else if (state.m_60734_() instanceof EntityBlock eb) {
            BlockEntity made = eb.m_142194_(pos, state);
            if (made != null) {
                made.setLevel(this);
                blockEntities.put(pos, made);
            }
        }
    }

    /** Clears a position and its block entity. */
    public void removeBlock(BlockPos pos) {
        setBlock(pos, Blocks.AIR.m_49966_());
    }

    /** Adds an entity to this level (it takes the level as its own). */
    public void addFreshEntity(Entity entity) {
        entity.f_19853_ = this;
        entities.put(entity.m_142049_(), entity);
    }

    /** Takes an entity out of this level. */
    public void removeEntity(Entity entity) {
        entities.remove(entity.m_142049_(), entity);
    }

    /** Every entity in this level, in the order they were added. */
    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    /** Every placed block by its position. */
    public Map<BlockPos, BlockState> getBlocks() { return new HashMap<>(blocks); }

    /** Every block entity in this level. */
    public List<BlockEntity> getBlockEntities() { return new ArrayList<>(blockEntities.values()); }
}
