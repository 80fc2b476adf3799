// Stand-in for Forge 1.18.2 net.minecraftforge.api.distmarker.Dist: the physical side a JVM runs as.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
