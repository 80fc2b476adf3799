// Stand-in for Minecraft 1.18.2 net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: a block entity's position and update tag.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;

public class ClientboundBlockEntityDataPacket implements Packet {
    private final BlockPos pos;
    private final CompoundTag tag;

    /** Plain constructor for the block entity side (the tag may be null). */
    public ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    /** The block entity position (plain helper). */
    public BlockPos getPos() { return pos; }

    /** getTag */
    public CompoundTag m_131708_() { return tag; }
}
