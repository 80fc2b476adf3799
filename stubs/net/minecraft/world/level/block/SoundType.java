// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.block.SoundType: a block's sound set (silent here).
package net.minecraft.world.level.block;

public class SoundType {
    /** The sound set the mod's blocks use. */
    public static final SoundType f_56736_ = new SoundType();
}
