// Stand-in for Vault Hunters iskallia.vault.entity.entity.pet.PetHelper: pet variants by pet type, each with its declared traits.
package iskallia.vault.entity.entity.pet;

import iskallia.vault.entity.entity.PetEntity;
import iskallia.vault.entity.entity.pet.trait.PetTraitRegistry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;

public class PetHelper {
    /** A variant's declared traits: trait id to its data. */
    public record PetTraits(Map<String, CompoundTag> traits) {
        /** Adds every declared trait the registry can create to the pet. */
        public void apply(PetEntity pet) {
            for (Map.Entry<String, CompoundTag> entry : traits.entrySet()) {
                PetTraitRegistry.createTrait(entry.getKey(), pet, entry.getValue())
                        .ifPresent(trait -> pet.addTrait(entry.getKey(), trait));
            }
        }
    }

    /** A pet variant: its type and declared traits (may be null). */
    public record PetVariant(String type, PetTraits traits) {}

    private static final Map<String, PetVariant> VARIANTS = new ConcurrentHashMap<>();

    /** Host: declares a variant with the given trait ids and data. */
    public static void registerVariant(String type, Map<String, CompoundTag> traits) {
        VARIANTS.put(type, new PetVariant(type, new PetTraits(new LinkedHashMap<>(traits))));
    }

    public static Optional<PetVariant> getVariant(String type) {
        return type == null ? Optional.empty() : Optional.ofNullable(VARIANTS.get(type));
    }
}
