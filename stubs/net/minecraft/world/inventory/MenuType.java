// Stand-in for Minecraft 1.18.2 net.minecraft.world.inventory.MenuType: a registered kind of menu with its factory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    /** Builds a (client-side) menu of this type (plain name). */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }

    private final MenuSupplier<T> supplier;

    public MenuType(MenuSupplier<T> supplier) {
        this.supplier = supplier;
    }

    /** The factory this type was made with (plain helper). */
    public MenuSupplier<T> getSupplier() { return supplier; }

    /** Builds a menu with the plain factory (plain helper). */
    public T create(int containerId, Inventory inventory) {
        return supplier.create(containerId, inventory);
    }
}
