// Stand-in for Minecraft 1.18.2 net.minecraft.core.Registry: id <-> object lookup; ITEM reads the Forge item registry (one source of truth).
package net.minecraft.core;

import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public class Registry<T> {
    /** ITEM: the items registered in ForgeRegistries.ITEMS. */
    public static final Registry<Item> f_122827_ =
            new Registry<>(id -> ForgeRegistries.ITEMS.getValue(id), item -> ForgeRegistries.ITEMS.getKey(item));

    private final Function<ResourceLocation, T> byId;
    private final Function<T, ResourceLocation> byValue;

    /** A registry view answering through the two lookups (plain constructor). */
    public Registry(Function<ResourceLocation, T> byId, Function<T, ResourceLocation> byValue) {
        this.byId = byId;
        this.byValue = byValue;
    }

    /** get(id): the registered object, or null for an id it doesn't hold. */
    public T m_7745_(ResourceLocation id) { return byId.apply(id); }

    /** The id of value, or null when it isn't registered (plain helper). */
    public ResourceLocation getKey(T value) { return byValue.apply(value); }
}
