// Stand-in for Curios (1.18.2) top.theillusivec4.curios.api.SlotResult: a found curio stack and the slot it sits in.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
