// Stand-in for Minecraft 1.18.2 net.minecraft.world.item.Item: an item kind with stack size, creative tab and tooltip.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    /** Builder of an item's settings. */
    public static class Properties {
        int maxStackSize = 64;
        CreativeModeTab tab;

        /** tab */
        public Properties m_41491_(CreativeModeTab tab) { this.tab = tab; return this; }

        /** stacksTo */
        public Properties m_41487_(int max) { this.maxStackSize = max; return this; }
    }

    private final int maxStackSize;
    private final CreativeModeTab tab;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.tab = properties.tab;
    }

    public Item asItem() { return this; }

    /** Most items one stack holds (plain helper). */
    public int getMaxStackSize() { return maxStackSize; }

    /** The creative tab, or null (plain helper). */
    public CreativeModeTab getCreativeTab() { return tab; }

    /** "item.<namespace>.<path>" from the item registry id (plain helper). */
    public String getDescriptionId() {
        ResourceLocation id = Registry.f_122827_.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    /** The stack's shown name (plain helper, read by ItemStack.m_41786_). */
    public Component getName(ItemStack stack) {
        return new TranslatableComponent(getDescriptionId());
    }

    /** appendHoverText: extra tooltip lines; none by default. */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }
}
