// Stand-in for Minecraft 1.18.2 net.minecraft.world.item.BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Registry;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        block.setItem(this);
    }

    /** The block this item places (plain helper). */
    public Block getBlock() { return block; }

    /** "block.<namespace>.<path>", named after the item's id as the block shares it (plain helper). */
    public String getDescriptionId() {
        ResourceLocation id = Registry.f_122827_.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    /**
     * Places the block where the context points (plain helper): only into an air space; the
     * block picks its state, the level stores it (with its block entity), the block hears who
     * placed it, and one item is used up unless the player builds instantly.
     */
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.m_8055_(pos).isAir()) return InteractionResult.PASS;
        BlockState state = block.m_5573_(context);
        if (state == null) return InteractionResult.PASS;
        level.setBlock(pos, state);
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        block.m_6402_(level, pos, state, player, stack);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.SUCCESS;
    }
}
