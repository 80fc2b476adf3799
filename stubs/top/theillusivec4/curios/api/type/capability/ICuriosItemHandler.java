// Stand-in for Curios (1.18.2) top.theillusivec4.curios.api.type.capability.ICuriosItemHandler: a wearer's curio slots by slot identifier.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    /** Slot identifier ("head") to its stacks handler. */
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
}
