// Stand-in for Curios (1.18.2) top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler: one slot type's stacks and their render (visible) flags.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    /** Per-slot render flag, indexed like the stacks; false when the player hid the slot. */
    List<Boolean> getRenders();

    int getSlots();
}
