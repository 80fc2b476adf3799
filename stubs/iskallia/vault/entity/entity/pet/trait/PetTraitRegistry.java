// Stand-in for Vault Hunters iskallia.vault.entity.entity.pet.trait.PetTraitRegistry: trait factories by id; empty for ids not registered.
package iskallia.vault.entity.entity.pet.trait;

import iskallia.vault.entity.entity.PetEntity;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.nbt.CompoundTag;

public class PetTraitRegistry {
    private static final Map<String, BiFunction<PetEntity, CompoundTag, IPetTrait>> FACTORIES = new ConcurrentHashMap<>();

    /** Host: a factory for the trait with this id. */
    public static void register(String id, BiFunction<PetEntity, CompoundTag, IPetTrait> factory) {
        FACTORIES.put(id, factory);
    }

    public static Optional<IPetTrait> createTrait(String id, PetEntity pet, CompoundTag data) {
        BiFunction<PetEntity, CompoundTag, IPetTrait> factory = FACTORIES.get(id);
        return factory == null ? Optional.empty() : Optional.ofNullable(factory.apply(pet, data));
    }
}
