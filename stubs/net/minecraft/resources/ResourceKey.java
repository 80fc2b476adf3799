// Stand-in for Minecraft 1.18.2 net.minecraft.resources.ResourceKey: a typed key (registry name + location), e.g. a level's dimension key.
package net.minecraft.resources;

public class ResourceKey<T> {
    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** Makes a key for location inside the registry named registry (plain helper). */
    public static <T> ResourceKey<T> create(ResourceLocation registry, ResourceLocation location) {
        return new ResourceKey<>(registry, location);
    }

    /** location */
    public ResourceLocation m_135782_() { return location; }

    /** The registry name (plain helper). */
    public ResourceLocation registry() { return registry; }

    public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
    public boolean equals(Object o) { return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.location.equals(location); }
    public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }
}
