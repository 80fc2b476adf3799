// Stand-in for Minecraft 1.18.2 net.minecraft.world.item.CreativeModeTab: a named creative inventory tab with an icon.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;

public abstract class CreativeModeTab {
    private final String label;

    public CreativeModeTab(String label) {
        this.label = label;
    }

    /** The tab's label (plain helper). */
    public String getLabel() { return label; }

    /** makeIcon */
    public abstract ItemStack m_6976_();

    /** getDisplayName */
    public Component m_40786_() {
        return new TranslatableComponent("itemGroup." + label);
    }
}
