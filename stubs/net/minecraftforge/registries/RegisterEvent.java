// Stand-in for Forge's registry event: posted on the mod bus once per registry so deferred registers fill it.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public ForgeRegistry<?> getRegistry() {
        return registry;
    }

    /** Host helper: posts the event for every registry, blocks first so later suppliers can get() them. */
    public static void fireAll(IEventBus modBus) {
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCK_ENTITIES));
        modBus.post(new RegisterEvent(ForgeRegistries.CONTAINERS));
    }
}
