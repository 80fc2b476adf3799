// Stand-in for Minecraft 1.18.2 net.minecraft.client.renderer.entity.ItemRenderer: item icons draw nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    public float f_115093_;

    public void m_115218_(ItemStack stack, int x, int y) {}
}
