// Stand-in for Curios (1.18.2) top.theillusivec4.curios.api.type.capability.ICurioItem: hooks an Item implements to react to being worn.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurioItem {
    /** Called every tick while worn. */
    default void curioTick(SlotContext slotContext, ItemStack stack) {}

    /** Called when stack enters the slot (prevStack was there before). */
    default void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {}

    /** Called when stack leaves the slot (newStack replaces it). */
    default void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {}

    default boolean canEquip(SlotContext slotContext, ItemStack stack) { return true; }

    default boolean canUnequip(SlotContext slotContext, ItemStack stack) { return true; }
}
