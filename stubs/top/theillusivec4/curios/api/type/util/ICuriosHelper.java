// Stand-in for Curios (1.18.2) top.theillusivec4.curios.api.type.util.ICuriosHelper: lookups of a wearer's curios.
package top.theillusivec4.curios.api.type.util;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public interface ICuriosHelper {
    /** The wearer's curios handler; empty for an entity without curios (only players have them here). */
    Optional<ICuriosItemHandler> getCuriosHandler(LivingEntity entity);

    /** The first worn stack of item, if any. */
    Optional<SlotResult> findFirstCurio(LivingEntity entity, Item item);

    /** The first worn stack matching filter, if any. */
    Optional<SlotResult> findFirstCurio(LivingEntity entity, Predicate<ItemStack> filter);
}
