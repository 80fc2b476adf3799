// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.block.Blocks: the one vanilla block needed, air.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Material;

public class Blocks {
    /** Air: what an unset position holds (plain name). */
    public static final Block AIR = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76320_));
}
