// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.block.entity.BlockEntity: data kept at a block position, saved to NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    /** level (null until the level holds it) */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    private BlockState blockState;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getType */
    public BlockEntityType<?> m_58903_() { return type; }

    /** getBlockState */
    public BlockState m_58900_() { return blockState; }

    /** setChanged: marks it as needing a save. */
    public void m_6596_() { changed = true; }

    /** load */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
    }

    /** getUpdateTag: what the client is sent; empty by default. */
    public CompoundTag m_5995_() { return new CompoundTag(); }

    /** getUpdatePacket: none by default. */
    public Packet m_183216_() { return null; }

    /** Forge: the client loads the update packet's tag. */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        if (packet.m_131708_() != null) m_142466_(packet.m_131708_());
    }

    // ---- plain helpers for the level and the host ----

    /** The level holding it (plain helper). */
    public Level getLevel() { return f_58857_; }

    public void setLevel(Level level) { this.f_58857_ = level; }

    public BlockPos getBlockPos() { return f_58858_; }

    public void setBlockState(BlockState state) { this.blockState = state; }

    /** Whether m_6596_ was called since the last save (plain helper). */
    public boolean isChanged() { return changed; }

    /** Its saved form: the saveAdditional data plus x, y, z (plain helper). */
    public CompoundTag saveToTag() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        tag.m_128405_("x", f_58858_.getX());
        tag.m_128405_("y", f_58858_.getY());
        tag.m_128405_("z", f_58858_.getZ());
        changed = false;
        return tag;
    }
}
