// Stand-in for Forge 1.18.2 net.minecraftforge.registries.DeferredRegister: collects named suppliers and registers them when the registry event fires.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modId;
    private final List<Entry<? extends T>> entries = new ArrayList<>();

    private record Entry<I>(ResourceLocation id, RegistryObject<I> object, Supplier<? extends I> supplier) {}

    private DeferredRegister(ForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(ForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        ResourceLocation id = new ResourceLocation(modId, name);
        RegistryObject<I> obj = new RegistryObject<>(id);
        // A repeated name is accepted here and only fails when the event adds it to the registry;
        // Forge's DeferredRegister throws at this call.
        entries.add(new Entry<>(id, obj, supplier));
        return obj;
    }

    public void register(IEventBus bus) {
        bus.register(new Listener());
    }

    public class Listener {
        @SubscribeEvent
        public void onRegister(RegisterEvent event) {
            if (event.getRegistry() != registry) return;
            for (Entry<? extends T> e : entries) add(e);
        }
    }

    private <I extends T> void add(Entry<I> e) {
        I value = e.supplier().get();
        registry.register(e.id(), value);
        e.object().bind(value);
    }
}
