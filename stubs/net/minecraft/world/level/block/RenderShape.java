// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.block.RenderShape: how a block is drawn (not drawn here).
package net.minecraft.world.level.block;

public enum RenderShape {
    MODEL
}
