// Stand-in for Minecraft 1.18.2 net.minecraft.world.item.Items: the vanilla items the mod and its codex recipe name.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    /** AIR: the item of an empty stack. */
    public static final Item f_41852_ = new Item(new Item.Properties());
    /** A plain vanilla item (used by the mod only as some non-empty stack). */
    public static final Item f_41905_ = new Item(new Item.Properties());
    /** The vanilla items the codex recipe names (plain names). */
    public static final Item BOOK = new Item(new Item.Properties());
    public static final Item GOLD_INGOT = new Item(new Item.Properties());

    /** Host, once per JVM, as Minecraft's bootstrap does: registers those vanilla items as minecraft:*. */
    public static void register() {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", "book"), BOOK);
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", "gold_ingot"), GOLD_INGOT);
    }
}
