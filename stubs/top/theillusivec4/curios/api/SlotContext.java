// Stand-in for Curios (1.18.2) top.theillusivec4.curios.api.SlotContext: which slot (identifier, index) of which wearer.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index) {
}
