// Stand-in for Forge 1.18.2 net.minecraftforge.event.entity.player.PlayerInteractEvent: a player's click, cancelable with a result.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerInteractEvent extends PlayerEvent {
    private final BlockPos pos;
    private final ItemStack itemStack;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    public PlayerInteractEvent(Player player, BlockPos pos, ItemStack itemStack) {
        super(player);
        this.pos = pos;
        this.itemStack = itemStack;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The very stack in the interacting hand, so a listener may shrink it. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    /** Host helper: the result a canceled interaction reports. */
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    /** Posted before a block's own use handling; canceling it skips that. */
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, BlockPos pos, ItemStack itemStack) {
            super(player, pos, itemStack);
        }
    }
}
