// Stand-in for Minecraft 1.18.2 net.minecraft.world.item.context.BlockPlaceContext: who places which item where.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
    }

    public Level getLevel() { return level; }

    public Player getPlayer() { return player; }

    public InteractionHand getHand() { return hand; }

    public ItemStack getItemInHand() { return stack; }

    /** Where the block goes: the clicked position itself when it is air, else the face's neighbour (plain helper). */
    public BlockPos getClickedPos() {
        BlockPos pos = hit.getBlockPos();
        return level.m_8055_(pos).isAir() ? pos : pos.m_142300_(hit.getDirection());
    }

    /** getHorizontalDirection: the way the player looks (yaw 0 = south, 90 = west). */
    public Direction m_8125_() {
        if (player == null) return Direction.NORTH;
        int quarter = Math.floorMod((int) Math.floor(player.m_146908_() / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }
}
