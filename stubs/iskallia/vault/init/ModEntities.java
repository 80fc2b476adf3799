// Stand-in for Vault Hunters iskallia.vault.init.ModEntities: the Vault Hunters entity types the mod uses.
package iskallia.vault.init;

import iskallia.vault.entity.entity.PetEntity;

import net.minecraft.world.entity.EntityType;

public class ModEntities {
    public static final EntityType<PetEntity> PET = new EntityType<>(PetEntity::new);
}
