// Stand-in for Vault Hunters iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry: modifiers by id; null for ids not registered.
package iskallia.vault.core.vault.modifier.registry;

import iskallia.vault.core.vault.modifier.spi.VaultModifier;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class VaultModifierRegistry {
    private static final Map<ResourceLocation, VaultModifier<?>> MODIFIERS = new LinkedHashMap<>();

    /** Host: adds a modifier under its id. */
    public static void register(VaultModifier<?> modifier) {
        MODIFIERS.put(modifier.getId(), modifier);
    }

    public static VaultModifier<?> get(ResourceLocation id) {
        return MODIFIERS.get(id);
    }

    public static Optional<VaultModifier<?>> getOpt(ResourceLocation id) {
        return Optional.ofNullable(MODIFIERS.get(id));
    }
}
