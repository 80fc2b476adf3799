// Stand-in for Forge 1.18.2 net.minecraftforge.registries.ForgeRegistry: a plain two-way map of ids and registered objects.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> {
    private final ResourceLocation registryName;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new HashMap<>();

    public ForgeRegistry(ResourceLocation registryName) {
        this.registryName = registryName;
    }

    public void register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + registryName);
        byId.put(id, value);
        byValue.put(value, id);
    }

    /** Null for an id this registry doesn't hold. */
    public V getValue(ResourceLocation id) {
        return byId.get(id);
    }

    /** Null for an object this registry doesn't hold. */
    public ResourceLocation getKey(V value) {
        return byValue.get(value);
    }
}
