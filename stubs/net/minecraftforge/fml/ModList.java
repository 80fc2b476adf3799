// Stand-in for Forge 1.18.2 net.minecraftforge.fml.ModList: the ids of the mods loaded in this JVM.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host helper: records a mod id as loaded. */
    public void addLoadedMod(String modId) {
        loaded.add(modId);
    }
}
