// Stand-in for Vault Hunters iskallia.vault.item.CompanionItem: the companion item; all companion data lives in the stack's NBT.
package iskallia.vault.item;

import com.mojang.datafixers.util.Pair;

import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;
import iskallia.vault.core.vault.modifier.spi.VaultModifier;
import iskallia.vault.init.ModConfigs;
import iskallia.vault.init.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public class CompanionItem extends Item {
    // NBT keys on the stack's root tag. "CompanionUUID", "PetName", "PetSeries", "hearts", "cooldownExpiry",
    // "temporal" and "lastTemporalVault" are also read raw by the mod.
    private static final String UUID_KEY = "CompanionUUID";
    private static final String NAME = "PetName";
    private static final String TYPE = "PetType";
    private static final String SERIES = "PetSeries";
    private static final String OWNER = "Owner";
    private static final String HEARTS = "hearts";
    private static final String MAX_HEARTS = "maxHearts";
    private static final String LEVEL = "level";
    private static final String XP = "xp";
    private static final String VAULT_RUNS = "vaultRuns";
    private static final String COOLDOWN_EXPIRY = "cooldownExpiry";
    private static final String BASE_COOLDOWN = "baseCooldown";
    private static final String TEMPORAL = "temporal";
    private static final String TEMPORAL_DURATION = "temporalDuration";
    private static final String LAST_TEMPORAL_VAULT = "lastTemporalVault";
    private static final String RELICS = "relics";
    private static final String ANCIENT_RELIC = "ancientRelic";
    private static final String RELIC_VALUE = "Value";
    private static final String RELIC_MODIFIERS = "Modifiers";
    private static final String COSMETICS = "cosmetics";
    private static final String HATCHED = "HatchedDate";
    private static final String SPAWN_DATA = "SpawnData";
    private static final String PROFILE = "UserProfile";
    private static final String ACTIVE = "active";

    private static final Random RANDOM = new Random();

    public CompanionItem(Item.Properties properties) {
        super(properties);
    }

    /** Host: a new companion stack with a fresh UUID, name, pet type, owner, full hearts and level 1. */
    public static ItemStack create(String petName, String petType, @Nullable UUID owner, int maxHearts) {
        ItemStack stack = new ItemStack(ModItems.COMPANION);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(UUID_KEY, UUID.randomUUID().toString());
        tag.m_128359_(NAME, petName);
        tag.m_128359_(TYPE, petType);
        tag.m_128359_(SERIES, CompanionSeries.PET.name());
        if (owner != null) tag.m_128362_(OWNER, owner);
        tag.m_128405_(MAX_HEARTS, maxHearts);
        tag.m_128405_(HEARTS, maxHearts);
        tag.m_128405_(LEVEL, 1);
        tag.m_128405_(BASE_COOLDOWN, 10);
        tag.m_128359_(HATCHED, java.time.LocalDate.now().toString());
        return stack;
    }

    // ---- the equipped companion (Curios head slot) ----

    public static Optional<ItemStack> getCompanion(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        return CuriosApi.getCuriosHelper().findFirstCurio(entity, ModItems.COMPANION).map(SlotResult::stack);
    }

    /** Gives vault completion XP to the equipped companion. */
    public static void grantVaultCompletionXP(Player player, int experience) {
        getCompanion(player).ifPresent(stack -> {
            if (getCompanionHearts(stack) > 0) addCompanionXP(stack, experience);
        });
    }

    // ---- identity ----

    @Nullable
    public static UUID getCompanionUUID(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(UUID_KEY)) return null;
        try {
            return UUID.fromString(tag.m_128461_(UUID_KEY));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    public static UUID getOwner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    public static String getPetName(ItemStack stack) {
        return readString(stack, NAME);
    }

    public static String getPetType(ItemStack stack) {
        return readString(stack, TYPE);
    }

    public static CompanionSeries getPetSeries(ItemStack stack) {
        try {
            return CompanionSeries.valueOf(readString(stack, SERIES));
        } catch (IllegalArgumentException e) {
            return CompanionSeries.PET;
        }
    }

    public static String getHatchedDate(ItemStack stack) {
        return readString(stack, HATCHED);
    }

    @Nullable
    public static CompoundTag getSpawnData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(SPAWN_DATA, 10) ? tag.m_128469_(SPAWN_DATA) : null;
    }

    /** The player profile (skin) the companion shows, from the "UserProfile" tag {Id, Name}. */
    public static Optional<GameProfile> getUserProfile(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(PROFILE, 10)) return Optional.empty();
        CompoundTag p = tag.m_128469_(PROFILE);
        UUID id = p.m_128403_("Id") ? p.m_128342_("Id") : null;
        return Optional.of(new GameProfile(id, p.m_128461_("Name")));
    }

    public static void setActive(ItemStack stack, boolean active) {
        stack.m_41784_().m_128379_(ACTIVE, active);
    }

    public static boolean isActive(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(ACTIVE);
    }

    // ---- hearts, level, XP, runs, cooldown ----

    public static int getCompanionHearts(ItemStack stack) {
        return readInt(stack, HEARTS);
    }

    public static void setCompanionHearts(ItemStack stack, int hearts) {
        stack.m_41784_().m_128405_(HEARTS, Math.max(0, hearts));
    }

    public static int getCompanionMaxHearts(ItemStack stack) {
        return readInt(stack, MAX_HEARTS);
    }

    public static int getCompanionLevel(ItemStack stack) {
        return Math.max(1, readInt(stack, LEVEL));
    }

    public static int getCompanionXP(ItemStack stack) {
        return readInt(stack, XP);
    }

    /** XP needed to go from the current level to the next: 100 per level. */
    public static int getXPRequiredForNextLevel(ItemStack stack) {
        return 100 * getCompanionLevel(stack);
    }

    /** Adds XP, levelling up while the XP reaches the requirement. */
    public static void addCompanionXP(ItemStack stack, int amount) {
        if (amount <= 0) return;
        CompoundTag tag = stack.m_41784_();
        int xp = getCompanionXP(stack) + amount;
        int level = getCompanionLevel(stack);
        while (xp >= 100 * level) {
            xp -= 100 * level;
            level++;
        }
        tag.m_128405_(XP, xp);
        tag.m_128405_(LEVEL, level);
    }

    public static int getVaultRuns(ItemStack stack) {
        return readInt(stack, VAULT_RUNS);
    }

    public static void incrementVaultRuns(ItemStack stack) {
        stack.m_41784_().m_128405_(VAULT_RUNS, getVaultRuns(stack) + 1);
    }

    /** Base rest cooldown in minutes. */
    public static int getBaseCooldown(ItemStack stack) {
        return readInt(stack, BASE_COOLDOWN);
    }

    /** Resting while the raw "cooldownExpiry" (wall-clock millis) lies in the future. */
    public static boolean isOnCooldown(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128454_(COOLDOWN_EXPIRY) > System.currentTimeMillis();
    }

    // ---- temporal modifier ----

    public static Optional<ResourceLocation> getTemporalModifier(ItemStack stack) {
        String id = readString(stack, TEMPORAL);
        if (id.isEmpty()) return Optional.empty();
        return Optional.ofNullable(ResourceLocation.m_135820_(id));
    }

    /** Sets the temporal modifier; a stack without a duration gets the configured one. */
    public static void setTemporalModifier(ItemStack stack, ResourceLocation id) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TEMPORAL, id.toString());
        if (tag.m_128451_(TEMPORAL_DURATION) <= 0) {
            tag.m_128405_(TEMPORAL_DURATION, ModConfigs.COMPANIONS.temporalDurationTicks);
        }
    }

    /** Temporal duration in ticks. */
    public static int getTemporalDuration(ItemStack stack) {
        return readInt(stack, TEMPORAL_DURATION);
    }

    /** A random registered modifier from the configured temporal pool, or null when none is registered. */
    @Nullable
    public static VaultModifier<?> getRandomTemporalModifier() {
        List<VaultModifier<?>> pool = new ArrayList<>();
        for (ResourceLocation id : ModConfigs.COMPANIONS.temporalModifierPool) {
            VaultModifier<?> modifier = VaultModifierRegistry.get(id);
            if (modifier != null) pool.add(modifier);
        }
        return pool.isEmpty() ? null : pool.get(RANDOM.nextInt(pool.size()));
    }

    /** Records the vault the main temporal was used in, in the raw "lastTemporalVault" tag. */
    public static void markTemporalUsed(ItemStack stack, UUID vaultId) {
        stack.m_41784_().m_128359_(LAST_TEMPORAL_VAULT, vaultId.toString());
    }

    public static boolean hasUsedTemporalIn(ItemStack stack, UUID vaultId) {
        return vaultId != null && vaultId.toString().equals(readString(stack, LAST_TEMPORAL_VAULT));
    }

    // ---- relics ----

    /** Relics by slot: "relics" [{Slot, Value, Modifiers: [ids]}]. */
    public static Map<Integer, Pair<Integer, List<ResourceLocation>>> getAllRelics(ItemStack stack) {
        Map<Integer, Pair<Integer, List<ResourceLocation>>> out = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(RELICS, 9)) return out;
        ListTag relics = tag.m_128437_(RELICS, 10);
        for (int i = 0; i < relics.size(); i++) {
            CompoundTag relic = relics.m_128728_(i);
            out.put(relic.m_128451_("Slot"), readRelic(relic));
        }
        return out;
    }

    public static Optional<Pair<Integer, List<ResourceLocation>>> getAncientRelic(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(ANCIENT_RELIC, 10)) return Optional.empty();
        return Optional.of(readRelic(tag.m_128469_(ANCIENT_RELIC)));
    }

    /** Host: adds a relic in a slot. */
    public static void addRelic(ItemStack stack, int slot, int value, List<ResourceLocation> modifiers) {
        CompoundTag tag = stack.m_41784_();
        ListTag relics = tag.m_128425_(RELICS, 9) ? tag.m_128437_(RELICS, 10) : new ListTag();
        CompoundTag relic = writeRelic(value, modifiers);
        relic.m_128405_("Slot", slot);
        relics.add(relic);
        tag.m_128365_(RELICS, relics);
    }

    /** Host: stores the ancient relic. */
    public static void setAncientRelic(ItemStack stack, int value, List<ResourceLocation> modifiers) {
        stack.m_41784_().m_128365_(ANCIENT_RELIC, writeRelic(value, modifiers));
    }

    private static Pair<Integer, List<ResourceLocation>> readRelic(CompoundTag relic) {
        List<ResourceLocation> ids = new ArrayList<>();
        ListTag list = relic.m_128437_(RELIC_MODIFIERS, 8);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null) ids.add(id);
        }
        return Pair.of(relic.m_128451_(RELIC_VALUE), ids);
    }

    private static CompoundTag writeRelic(int value, List<ResourceLocation> modifiers) {
        CompoundTag relic = new CompoundTag();
        relic.m_128405_(RELIC_VALUE, value);
        ListTag list = new ListTag();
        for (ResourceLocation id : modifiers) list.add(StringTag.m_129297_(id.toString()));
        relic.m_128365_(RELIC_MODIFIERS, list);
        return relic;
    }

    // ---- cosmetic particle trails: "cosmetics" [{Colour, Trail}] ----

    public static List<Integer> getAllCosmeticColours(ItemStack stack) {
        List<Integer> out = new ArrayList<>();
        for (CompoundTag c : cosmetics(stack)) out.add(c.m_128451_("Colour"));
        return out;
    }

    public static List<CompanionParticleTrailItem.TrailType> getAllCosmeticTrailTypes(ItemStack stack) {
        List<CompanionParticleTrailItem.TrailType> out = new ArrayList<>();
        for (CompoundTag c : cosmetics(stack)) {
            try {
                out.add(CompanionParticleTrailItem.TrailType.valueOf(c.m_128461_("Trail")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /** Host: adds a cosmetic trail. */
    public static void addCosmetic(ItemStack stack, int colour, CompanionParticleTrailItem.TrailType type) {
        CompoundTag tag = stack.m_41784_();
        ListTag list = tag.m_128425_(COSMETICS, 9) ? tag.m_128437_(COSMETICS, 10) : new ListTag();
        CompoundTag c = new CompoundTag();
        c.m_128405_("Colour", colour);
        c.m_128359_("Trail", type.name());
        list.add(c);
        tag.m_128365_(COSMETICS, list);
    }

    private static List<CompoundTag> cosmetics(ItemStack stack) {
        List<CompoundTag> out = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(COSMETICS, 9)) return out;
        ListTag list = tag.m_128437_(COSMETICS, 10);
        for (int i = 0; i < list.size(); i++) out.add(list.m_128728_(i));
        return out;
    }

    // ---- tooltip ----

    /** The companion is shown by its pet name when it has one. */
    @Override
    public Component getName(ItemStack stack) {
        String name = getPetName(stack);
        return name.isEmpty() ? super.getName(stack) : new TextComponent(name);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(new TextComponent("Level: " + getCompanionLevel(stack)));
        tooltip.add(new TextComponent("Hearts: " + getCompanionHearts(stack) + " / " + getCompanionMaxHearts(stack)));
        getTemporalModifier(stack).ifPresent(id -> {
            tooltip.add(new TextComponent("Temporal Modifier"));
            tooltip.add(VaultModifierRegistry.getOpt(id)
                    .map(m -> m.getChatDisplayNameComponent(1))
                    .orElse(new TextComponent(id.toString())));
        });
    }

    private static String readString(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128461_(key) : "";
    }

    private static int readInt(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128451_(key) : 0;
    }
}
