// Stand-in for Forge 1.18.2 net.minecraftforge.fml.loading.FMLEnvironment: the physical side of this JVM (the host runs a client).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The host may set this before constructing the mod. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
