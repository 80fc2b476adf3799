// Stand-in for Vault Hunters iskallia.vault.container.CompanionHomeContainer: the companion editor menu over a Companion Home's companion slot.
package iskallia.vault.container;

import iskallia.vault.block.entity.CompanionHomeTileEntity;
import iskallia.vault.init.ModContainers;
import iskallia.vault.item.CompanionItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CompanionHomeContainer extends AbstractContainerMenu {
    /** Opens the editor for the Companion Home (or a block entity extending it) at a position. */
    public static class Provider implements MenuProvider {
        private final BlockPos pos;

        public Provider(BlockPos pos) {
            this.pos = pos;
        }

        @Override
        public Component getDisplayName() {
            return new TranslatableComponent("container.the_vault.companion_home");
        }

        @Override
        public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
            return new CompanionHomeContainer(containerId, inventory, pos);
        }
    }

    /** The companion slot, read from and written to the block entity. */
    private class CompanionSlotContainer implements Container {
        @Override
        public int m_6643_() {
            return 1;
        }

        @Override
        public ItemStack m_8020_(int slot) {
            return getCompanionStack();
        }

        @Override
        public ItemStack m_7407_(int slot, int count) {
            return m_8016_(slot);
        }

        @Override
        public ItemStack m_8016_(int slot) {
            ItemStack stack = getCompanionStack();
            setItem(slot, ItemStack.f_41583_);
            return stack;
        }

        @Override
        public void m_6596_() {
            CompanionHomeTileEntity tile = getTile();
            if (tile != null) tile.m_6596_();
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            CompanionHomeTileEntity tile = getTile();
            if (tile != null) tile.setCompanion(stack);
        }
    }

    private final BlockPos pos;
    private final Level level;

    public CompanionHomeContainer(int containerId, Inventory inventory, BlockPos pos) {
        super(ModContainers.COMPANION_HOME, containerId);
        this.pos = pos;
        this.level = inventory.f_35978_.f_19853_;
        m_38897_(new Slot(new CompanionSlotContainer(), 0, 80, 35));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    public BlockPos getPos() {
        return pos;
    }

    public ItemStack getCompanionStack() {
        CompanionHomeTileEntity tile = getTile();
        return tile == null ? ItemStack.f_41583_ : tile.getCompanion();
    }

    private CompanionHomeTileEntity getTile() {
        return level != null && level.m_7702_(pos) instanceof CompanionHomeTileEntity tile ? tile : null;
    }

    /** Valid while the block entity is there and the player is within 8 blocks of its centre. */
    @Override
    public boolean m_6875_(Player player) {
        if (getTile() == null) return false;
        return player.m_20275_(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    /** Shift-click: the companion goes to the inventory; a companion from the inventory fills an empty slot. */
    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        Slot slot = f_38839_.get(slotIndex);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack moved = stack.m_41777_();
        if (slotIndex == 0) {
            if (!player.m_150109_().m_36054_(stack.m_41777_())) return ItemStack.f_41583_;
            slot.set(ItemStack.f_41583_);
        } else {
            Slot companionSlot = f_38839_.get(0);
            if (!(stack.m_41720_() instanceof CompanionItem) || companionSlot.m_6657_()) return ItemStack.f_41583_;
            companionSlot.set(stack.m_41777_());
            slot.set(ItemStack.f_41583_);
        }
        return moved;
    }
}
