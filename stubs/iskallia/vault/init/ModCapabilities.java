// Stand-in for Vault Hunters iskallia.vault.init.ModCapabilities: capability keys; an entity answers getCapability(key) with an Optional.
package iskallia.vault.init;

import iskallia.vault.entity.scale.EntityScaleData;

public class ModCapabilities {
    /** A capability key naming the data type an entity may carry. */
    public static final class Capability<T> {
        private final String name;

        public Capability(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final Capability<EntityScaleData> ENTITY_SCALE = new Capability<>("entity_scale");
}
