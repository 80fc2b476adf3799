// Stand-in for Vault Hunters iskallia.vault.block.entity.CompanionHomeTileEntity: the Companion Home's block entity, holding one companion stack.
package iskallia.vault.block.entity;

import iskallia.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CompanionHomeTileEntity extends BlockEntity {
    private static final String COMPANION = "companion";

    private ItemStack companion = ItemStack.f_41583_;

    public CompanionHomeTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.COMPANION_HOME_TILE_ENTITY, pos, state);
    }

    public ItemStack getCompanion() {
        return companion;
    }

    public void setCompanion(ItemStack stack) {
        this.companion = stack == null ? ItemStack.f_41583_ : stack;
        m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        companion = tag.m_128425_(COMPANION, 10) ? ItemStack.m_41712_(tag.m_128469_(COMPANION)) : ItemStack.f_41583_;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(COMPANION, companion.m_41739_(new CompoundTag()));
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet m_183216_() {
        return new ClientboundBlockEntityDataPacket(f_58858_, m_5995_());
    }
}
