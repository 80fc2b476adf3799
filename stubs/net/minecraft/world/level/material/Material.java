// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.material.Material: a block's material kind.
package net.minecraft.world.level.material;

public class Material {
    /** The material the mod's blocks use. */
    public static final Material f_76320_ = new Material();
}
