// Stand-in for Vault Hunters iskallia.vault.entity.entity.PetEntity: a companion's pet following its owner; it goes when its companion stack is gone or its owner has left its level.
package iskallia.vault.entity.entity;

import com.mojang.authlib.GameProfile;

import iskallia.vault.entity.entity.pet.trait.IPetTrait;
import iskallia.vault.entity.scale.EntityScaleData;
import iskallia.vault.init.ModCapabilities;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.CompanionParticleTrailItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PetEntity extends LivingEntity {
    /** Beyond this distance (squared) the pet jumps back beside its owner. */
    private static final double FOLLOW_DISTANCE_SQ = 10.0 * 10.0;

    private UUID ownerUUID;
    private UUID companionUUID;
    private String petType = "";
    private String name = "";
    private int companionLevel = 1;
    private final Map<String, IPetTrait> traits = new LinkedHashMap<>();
    private CompoundTag vanillaEntityData;
    private List<Integer> particleColours = new ArrayList<>();
    private List<CompanionParticleTrailItem.TrailType> particleTrailTypes = new ArrayList<>();
    private GameProfile gameProfile;
    private CompoundTag skins;
    private final EntityScaleData scaleData = new EntityScaleData();

    public PetEntity(EntityType<? extends PetEntity> type, Level level) {
        super(type, level);
    }

    public void setOwner(Player owner) {
        this.ownerUUID = owner == null ? null : owner.m_142081_();
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /** The owning player while online in this server, else null. */
    @Nullable
    public Player getOwner() {
        if (ownerUUID == null || !(f_19853_ instanceof ServerLevel level) || level.m_142572_() == null) return null;
        return level.m_142572_().m_6846_().m_11259_(ownerUUID);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        scaleData.tick();
        if (!(f_19853_ instanceof ServerLevel)) return;
        // An owner gone to another level has left this pet behind: it counts as ownerless here.
        ServerPlayer owner = getOwner() instanceof ServerPlayer sp && sp.f_19853_ == f_19853_ ? sp : null;
        ItemStack stack = this.findCompanionStack(owner);
        if (stack.m_41619_()) {
            m_142687_(RemovalReason.DISCARDED);
            return;
        }
        if (owner != null && owner.f_19853_ == f_19853_
                && m_20275_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_()) > FOLLOW_DISTANCE_SQ) {
            m_6034_(owner.m_20185_() + 1.0, owner.m_20186_(), owner.m_20189_() + 1.0);
        }
    }

    /** The owner's worn companion that this pet belongs to, or the empty stack. */
    public ItemStack findCompanionStack(ServerPlayer player) {
        if (player == null || companionUUID == null) return ItemStack.f_41583_;
        return CompanionItem.getCompanion(player)
                .filter(stack -> companionUUID.equals(CompanionItem.getCompanionUUID(stack)))
                .orElse(ItemStack.f_41583_);
    }

    /** Takes the companion's identity, type, name and level from its stack. */
    public void setCompanionData(ItemStack stack) {
        this.companionUUID = CompanionItem.getCompanionUUID(stack);
        this.petType = CompanionItem.getPetType(stack);
        this.name = CompanionItem.getPetName(stack);
        this.companionLevel = CompanionItem.getCompanionLevel(stack);
    }

    /** getName: the companion's name. */
    @Override
    public Component m_7755_() {
        return new TextComponent(name);
    }

    @Nullable
    public UUID getCompanionUUID() {
        return companionUUID;
    }

    public String getPetType() {
        return petType;
    }

    public int getCompanionLevel() {
        return companionLevel;
    }

    public Collection<IPetTrait> getTraits() {
        return traits.values();
    }

    public void addTrait(String id, IPetTrait trait) {
        traits.put(id, trait);
    }

    public void setVanillaEntityData(CompoundTag data) {
        this.vanillaEntityData = data;
    }

    public CompoundTag getVanillaEntityData() {
        return vanillaEntityData;
    }

    public void setParticleColours(List<Integer> colours) {
        this.particleColours = new ArrayList<>(colours);
    }

    public List<Integer> getParticleColours() {
        return particleColours;
    }

    public void setParticleTrailTypes(List<CompanionParticleTrailItem.TrailType> types) {
        this.particleTrailTypes = new ArrayList<>(types);
    }

    public List<CompanionParticleTrailItem.TrailType> getParticleTrailTypes() {
        return particleTrailTypes;
    }

    public void setGameProfile(GameProfile profile) {
        this.gameProfile = profile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public void setSkins(CompoundTag skins) {
        this.skins = skins;
    }

    public CompoundTag getSkins() {
        return skins;
    }

    /** The pet's data for a capability key: only the entity scale here. */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getCapability(ModCapabilities.Capability<T> capability) {
        return capability == ModCapabilities.ENTITY_SCALE ? Optional.of((T) scaleData) : Optional.empty();
    }
}
