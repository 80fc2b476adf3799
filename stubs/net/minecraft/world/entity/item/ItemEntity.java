// Stand-in for Minecraft 1.18.2 net.minecraft.world.entity.item.ItemEntity: an item stack lying on the ground in a level.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack stack;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(null, level);
        this.stack = stack;
        width = 0.25F;
        height = 0.25F;
        m_6034_(x, y, z);
    }

    /** getItem */
    public ItemStack m_32055_() { return stack; }

    /** getName: the stack's name. */
    @Override
    public Component m_7755_() { return stack.m_41786_(); }

    /** playerTouch: the player takes what fits; once all is taken the item leaves the level. */
    public void m_6123_(Player player) {
        player.m_150109_().m_36054_(stack);
        if (stack.m_41619_()) m_142687_(RemovalReason.DISCARDED);
    }
}
