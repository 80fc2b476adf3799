// Stand-in for Vault Hunters iskallia.vault.item.CompanionPetManager: spawns, keeps and despawns the pet of a player's companion.
package iskallia.vault.item;

import iskallia.vault.entity.entity.PetEntity;
import iskallia.vault.init.ModEntities;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class CompanionPetManager {
    /** Player UUID to the entity id of the pet last spawned for them. */
    private static final Map<UUID, Integer> SPAWNED_PETS = new ConcurrentHashMap<>();

    /** Spawns a pet for the companion beside the player and records it as the player's pet. */
    public static void spawnPet(ServerPlayer player, ItemStack stack) {
        ServerLevel level = player.m_183503_();
        PetEntity pet = ModEntities.PET.m_20615_(level);
        if (pet == null) return;
        pet.setOwner(player);
        pet.setCompanionData(stack);
        applySkinsToEntity(pet, stack);
        pet.m_6034_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_() + 1.0);
        level.addFreshEntity(pet);
        SPAWNED_PETS.put(player.m_142081_(), pet.m_142049_());
    }

    public static Integer getSpawnedPetId(UUID playerUUID) {
        return SPAWNED_PETS.get(playerUUID);
    }

    /** Removes the player's recorded pet. */
    public static void despawnPet(ServerPlayer player) {
        Integer id = SPAWNED_PETS.remove(player.m_142081_());
        if (id == null) return;
        Entity entity = player.m_183503_().m_6815_(id);
        if (entity instanceof PetEntity) entity.m_142687_(Entity.RemovalReason.DISCARDED);
    }

    /** Spawns the companion's pet unless the player's recorded pet is still alive. */
    public static void ensurePetExists(ServerPlayer player, ItemStack stack) {
        Integer id = SPAWNED_PETS.get(player.m_142081_());
        if (id != null && player.m_183503_().m_6815_(id) instanceof PetEntity pet && pet.m_6084_()) return;
        spawnPet(player, stack);
    }

    /** Puts the stack's "Skins" data on the pet. */
    public static void applySkinsToEntity(PetEntity pet, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("Skins", 10)) pet.setSkins(tag.m_128469_("Skins"));
    }
}
