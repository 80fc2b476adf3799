package hu.sellalix.companioncodex.companion.pet;

import hu.sellalix.companioncodex.companion.CodexCompanionRules;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PartyData;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.config.CodexConfig;
import hu.sellalix.companioncodex.item.CompanionCrestItem;
import hu.sellalix.companioncodex.util.CompanionGate;

import iskallia.vault.core.vault.Vault;
import iskallia.vault.entity.entity.PetEntity;
import iskallia.vault.entity.entity.pet.PetHelper;
import iskallia.vault.entity.entity.pet.trait.IPetTrait;
import iskallia.vault.entity.entity.pet.trait.PetTraitRegistry;
import iskallia.vault.entity.scale.EntityScaleData;
import iskallia.vault.init.ModCapabilities;
import iskallia.vault.init.ModNetwork;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.CompanionPetManager;
import iskallia.vault.network.message.ScaleDataSyncMessage;
import iskallia.vault.world.data.ServerVaults;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Owns the entity-spawn side of party pets.
 *
 * <p>Maintains a per-player registry of "party-pet entity ids" that this
 * manager has spawned. On every reconcile pass it:
 * <ol>
 *   <li>Walks the player's party list.</li>
 *   <li>Despawns entities whose companion is no longer in the party
 *       (after swap, death, or party change).</li>
 *   <li>Spawns a {@link PetEntity} for every party-member UUID that is
 *       not yet represented.</li>
 * </ol>
 *
 * <p>Pets are spawned by delegating to Vault Hunters' {@code CompanionPetManager};
 * the resulting entity id is tracked here until the pet is despawned.
 */
public final class PartyPetManager {

    private static final Logger LOGGER = LogManager.getLogger("CompanionCodex/PartyPets");

    /**
     * Per-player map: companion-UUID -> pet-entity-id. Used for tracking
     * spawned entities so despawn can target by id without scanning the
     * world.
     */
    private static final Map<UUID, Map<UUID, Integer>> SPAWNED = new ConcurrentHashMap<>();

    /**
     * Last party-members hash we reconciled against, per player. Lets us
     * skip the despawn/respawn dance when the party really is the same.
     */
    private static final Map<UUID, Integer> LAST_PARTY_HASH = new ConcurrentHashMap<>();

    private PartyPetManager() {}

    /**
     * Spawn / despawn pass for one player.
     *
     * <p>Always reconciles when the cached entries are missing a tracked
     * entity (player swaps dimension, joins as a new instance, etc.), even
     * when the party hash itself is unchanged.
     */
    public static void tick(ServerPlayer player) {
        // Every early exit calls despawnAll, which also drops the hash and heartbeat. The first
        // tick that passes all gates therefore always runs a full reconcile.
        if (player.m_5833_()) {
            // Spectator etc - no pets.
            despawnAll(player);
            return;
        }
        // Crest gate: no crest -> no party -> despawn.
        if (!CompanionCrestItem.hasValidCrest(player)) {
            despawnAll(player);
            return;
        }
        // Crest-slot visibility: if the player has hidden their Curios crest slot
        // (the toggle button in their inventory), do NOT render any companions.
        // We still keep the crest in the slot - just not visible - so the
        // companions quietly fade away from the world while the crest
        // silently provides party data.
        if (!isCrestSlotRendered(player)) {
            despawnAll(player);
            return;
        }
        // Vault exclusion: when the player is in a vault that excludes
        // companions, despawn everything this mod manages. Without this
        // short-circuit the reconcile loop below would re-spawn them.
        Optional<Vault> vaultOpt = ServerVaults.get(player.f_19853_);
        if (vaultOpt.isPresent() && CodexCompanionRules.companionsExcluded(vaultOpt.get())) {
            despawnAll(player);
            return;
        }
        PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
        Optional<PartyData> partyOpt = storage.getParty();
        if (partyOpt.isEmpty() || partyOpt.get().isEmpty()) {
            despawnAll(player);
            return;
        }
        PartyData party = partyOpt.get();
        // Separation runs on every tick that passes the gates, before the heartbeat check. Pets
        // keep being nudged even when the reconcile is skipped; separatePets limits itself to
        // every 2 ticks.
        separatePets(player);

        // A List hash depends on order, so reordering the same members counts as a change and
        // triggers a reconcile.
        int partyHash = party.members().hashCode();
        Integer lastHash = LAST_PARTY_HASH.get(player.m_142081_());

        long now = player.m_20194_().m_129921_();

        // The null check must come first, because == against the int unboxes lastHash.
        boolean hashUnchanged = (lastHash != null && lastHash == partyHash);
        // When the party membership is unchanged, only re-verify every 100 ticks.
        if (hashUnchanged) {
            Long lastHeartbeat = LAST_HEARTBEAT_TICK.get(player.m_142081_());
            if (lastHeartbeat != null
                    && (now - lastHeartbeat) < 100L) return;
            LAST_HEARTBEAT_TICK.put(player.m_142081_(), now);
            if (allEntitiesAlive(player, party)) {
                // Pets are alive & tracked - nothing to reconcile.
                return;
            }
        }

        // A changed hash reaches this point at once, bypassing the 100-tick heartbeat.
        LAST_PARTY_HASH.put(player.m_142081_(), partyHash);
        LAST_HEARTBEAT_TICK.put(player.m_142081_(), now);
        reconcile(player, party, storage);
    }

    /** True iff every UUID in {@code party.members()} has a tracked-and-still-living pet. */
    private static boolean allEntitiesAlive(ServerPlayer player, PartyData party) {
        Map<UUID, Integer> mine = SPAWNED.get(player.m_142081_());
        // A missing map makes this return false, forcing a reconcile. In only-leader mode
        // non-leaders are never tracked, so every heartbeat runs a reconcile.
        if (mine == null || mine.isEmpty()) return false;
        ServerLevel level = (ServerLevel) player.f_19853_;
        for (UUID cuid : party.members()) {
            Integer entId = mine.get(cuid);
            if (entId == null) return false;
            // The lookup uses the player's current level. After a level change, the ids are not
            // found and the check fails.
            Entity e = level.m_6815_(entId);
            if (!(e instanceof PetEntity p) || !p.m_6084_()) return false;
        }
        return true;
    }

    /**
     * Is the crest in the player's Curios "head" slot rendered? When the player hides it
     * via the Curios UI toggle, we treat it as "no companions visible".
     *
     * <p>Reads the per-slot render flag returned by Curios:
     * {@code ICurioStacksHandler.getRenders()}. Returns {@code true} when the
     * Curios API is unavailable / has no head handler / holds no crest.
     */
    private static boolean isCrestSlotRendered(ServerPlayer player) {
        try {
            // A one-element array lets the lambda write the result. The default of true means no
            // handler, no head slot, or no crest all leave companions shown.
            final boolean[] rendered = {true};
            CuriosApi.getCuriosHelper().getCuriosHandler(player)
                    .ifPresent(handler -> {
                        try {
                            ICurioStacksHandler head = handler.getCurios().get("head");
                            // This return leaves only the lambda, keeping the flag at true.
                            if (head == null) return;
                            // Find our crest in the head handler and read the render flag.
                            for (int i = 0; i < head.getSlots(); i++) {
                                ItemStack s = head.getStacks().getStackInSlot(i);
                                if (!s.m_41619_() && s.m_41720_() instanceof CompanionCrestItem) {
                                    // The first crest found decides. The render list is indexed
                                    // like the stacks.
                                    rendered[0] = head.getRenders().get(i);
                                    return;
                                }
                            }
                        } catch (Throwable ignored) {
                            // Leave the flag as is so we don't hide their companions accidentally.
                        }
                    });
            return rendered[0];
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Despawn every party pet for this player. Removes the entities tracked in
     * this player's SPAWNED map, sweeps nearby pets still owned by the player,
     * and drops the player's entry from the vault manager's
     * {@code SPAWNED_PETS} map via reflection. With no pets tracked, only
     * the bookkeeping maps are cleared.
     */
    public static void despawnAll(ServerPlayer player) {
        if (player == null) return;
        // The tracking map is removed before the entities, so a failure below cannot leave stale
        // ids behind.
        Map<UUID, Integer> mine = SPAWNED.remove(player.m_142081_());
        LAST_PARTY_HASH.remove(player.m_142081_());
        LAST_HEARTBEAT_TICK.remove(player.m_142081_());
        LAST_SEPARATE_TICK.remove(player.m_142081_());
        // With no party pets tracked there is nothing to despawn, and the player's own companion
        // pet is left to Vault Hunters.
        if (mine == null) return;
        // Only the player's current level is searched, both for tracked ids and for the sweep.
        ServerLevel currentLevel = (ServerLevel) player.f_19853_;
        for (Integer entityId : mine.values()) {
            try {
                Entity e = currentLevel.m_6815_(entityId);
                // The type check skips an id that now belongs to some other kind of entity.
                if (e instanceof PetEntity) e.m_142687_(Entity.RemovalReason.DISCARDED);
            } catch (Throwable ignored) {}
        }
        // Belt-and-braces: sweep any PetEntity near the player that still
        // claims this player as owner. Catches untracked orphans.
        try {
            // The box is the player's bounding box grown by 96 blocks on every side. Pets farther
            // away are not reached.
            List<PetEntity> nearby = currentLevel.m_45976_(PetEntity.class,
                    player.m_142469_().m_82400_(96.0));
            for (PetEntity pet : nearby) {
                try {
                    // A null owner never equals the player, so ownerless pets are left alone.
                    if (player.equals(pet.getOwner())) {
                        pet.m_142687_(Entity.RemovalReason.DISCARDED);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            LOGGER.warn("Pet sweep on despawnAll failed for {}: {}",
                    player.m_142081_(), t.toString());
        }
        // Drop the player's entry from the vault manager's spawned-pet map.
        try {
            // The field is looked up by name. If it is missing or renamed, the exception is
            // swallowed and only the vault manager's entry remains.
            Field f = CompanionPetManager.class
                    .getDeclaredField("SPAWNED_PETS");
            f.setAccessible(true);
            Object map = f.get(null);
            // If the field holds something other than a Map, nothing is removed. The key used is
            // the player's UUID.
            if (map instanceof Map) {
                ((Map<?, ?>) map).remove(player.m_142081_());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Cleanup hook called when a player logs out. Despawns any pets this
     * manager has registered for them.
     */
    public static void onPlayerLogout(ServerPlayer player) {
        if (player == null) return;
        despawnAll(player);
    }

    /** Wipe the in-memory registry entirely. */
    public static void clearAll() {
        // No entities are discarded here; living pets simply stop being tracked.
        SPAWNED.clear();
        LAST_PARTY_HASH.clear();
        LAST_HEARTBEAT_TICK.clear();
        LAST_SEPARATE_TICK.clear();
    }

    /** Last-tick suppression-cooldown for {@link #separatePets} (per player). */
    private static final Map<UUID, Long> LAST_SEPARATE_TICK = new ConcurrentHashMap<>();

    /** Per-player heartbeat - last server tick we ran the full reconcile path. */
    private static final Map<UUID, Long> LAST_HEARTBEAT_TICK = new ConcurrentHashMap<>();

    /**
     * Drop the cached party hash for a player so the next {@link #tick} forces
     * a reconcile pass.
     */
    public static void invalidate(ServerPlayer player) {
        if (player == null) return;
        // Without a stored hash, hashUnchanged is false, so the next tick reconciles regardless of
        // the heartbeat.
        LAST_PARTY_HASH.remove(player.m_142081_());
    }

    /**
     * Push pets that are overlapping each other in the XZ plane
     * away from each other by moving their positions directly.
     *
     * <p>Algorithm: for each pet pair closer than one block, move both
     * apart along the XZ axis between them by a small bounded step.
     */
    private static void separatePets(ServerPlayer player) {
        Map<UUID, Integer> mine = SPAWNED.get(player.m_142081_());
        // With fewer than two tracked pets there is no pair to separate.
        if (mine == null || mine.size() < 2) return;
        // Pace separation: at most one push pass every 2 server ticks.
        long now = player.m_20194_().m_129921_();
        Long last = LAST_SEPARATE_TICK.get(player.m_142081_());
        // Example: a pass at tick 10 skips tick 11 and runs again at tick 12.
        if (last != null && (now - last) < 2L) return;
        LAST_SEPARATE_TICK.put(player.m_142081_(), now);

        ServerLevel level = (ServerLevel) player.f_19853_;
        List<PetEntity> pets = new ArrayList<>();
        for (Integer id : mine.values()) {
            if (id == null) continue;
            Entity e = level.m_6815_(id);
            // Dead pets and ids not found in the current level take no part in separation.
            if (e instanceof PetEntity p && p.m_6084_()) pets.add(p);
        }
        int n = pets.size();
        if (n < 2) return;

        final double MIN_SPACING = 1.0;
        final double MAX_STEP = 0.12;
        for (int i = 0; i < n; i++) {
            PetEntity a = pets.get(i);
            for (int j = i + 1; j < n; j++) {
                PetEntity b = pets.get(j);
                double dx = a.m_20185_() - b.m_20185_();
                double dz = a.m_20189_() - b.m_20189_();
                double d2 = dx * dx + dz * dz;
                // Only XZ distance counts, so pets at different heights over the same spot are
                // still pushed. Comparing squares avoids a sqrt for pairs already far enough
                // apart.
                if (d2 >= MIN_SPACING * MIN_SPACING) continue;
                double d = Math.sqrt(d2);
                double nx;
                double nz;
                // Below this distance, dividing by d would give no usable direction.
                if (d < 1.0E-4) {
                    // Exactly stacked - no direction to push along.
                    // Split them on a deterministic per-pet axis.
                    double ang = a.m_142049_() * 0.61803398875 * Math.PI * 2.0;
                    nx = Math.cos(ang);
                    nz = Math.sin(ang);
                    // Setting d to 0 gives full overlap: min(0.12, 0.5 + 0.02) = 0.12.
                    d = 0.0;
                } else {
                    nx = dx / d;
                    nz = dz / d;
                }
                // Step grows with the overlap, capped at MAX_STEP.
                double step = Math.min(MAX_STEP, (MIN_SPACING - d) * 0.5 + 0.02);
                // Both pets move by step, so the gap grows by up to twice the step per pass.
                // Positions are set directly, and Y is kept. Later pairs see positions already
                // moved by earlier pairs.
                a.m_6034_(a.m_20185_() + nx * step, a.m_20186_(), a.m_20189_() + nz * step);
                b.m_6034_(b.m_20185_() - nx * step, b.m_20186_(), b.m_20189_() - nz * step);
            }
        }
    }

    /**
     * Reconcile spawned pets with the given party.
     */
    private static void reconcile(ServerPlayer player, PartyData party, PlayerCompanionStorage storage) {
        ServerLevel level = (ServerLevel) player.f_19853_;
        // The inner map is created on the first reconcile and dropped whole by despawnAll.
        Map<UUID, Integer> mine = SPAWNED.computeIfAbsent(player.m_142081_(), k -> new HashMap<>());

        // "In a vault" = a vault is registered for the player's current level.
        boolean inVault = ServerVaults.get(level).isPresent();
        // Leader = the configured leader-companion-uuid, falling back to first party member.
        UUID leaderUuid = party.leader().orElse(party.members().isEmpty() ? null : party.members().get(0));

        // "Only leader" mode = in a vault + companions allowed here + config flag.
        // Only the leader spawns in this mode.
        boolean onlyLeader = inVault && CompanionGate.isAllowedHere()
                && CodexConfig.get().codex.onlyLeaderPet;
        List<UUID> spawnList;
        if (onlyLeader) {
            // With no leader the spawn list is empty, so every tracked pet is despawned below.
            spawnList = (leaderUuid == null) ? List.of() : List.of(leaderUuid);
        } else {
            spawnList = party.members();
        }
        Set<UUID> target = new HashSet<>(spawnList);

        // Shrink-non-leaders mode: when companions are allowed here and the configured
        // scale is below 1, non-leaders in a vault use nonLeaderPetScaleInVault.
        boolean allowedHere = CompanionGate.isAllowedHere();
        float configuredScale = CodexConfig.get().codex.nonLeaderPetScaleInVault;
        // Only in a vault, so pets outside one keep their level scaling.
        boolean shrinkNonLeaders = inVault && allowedHere && configuredScale < 1.0F;
        // Otherwise each pet is scaled by its companion level. Mutually exclusive
        // with the shrink modes.
        boolean levelScaleMode = !onlyLeader && !shrinkNonLeaders;

        // Despawn pets whose companions left the party (swap-out, kicked, etc.).
        mine.entrySet().removeIf(entry -> {
            // Removing through the entrySet iterator is what allows entries to be dropped
            // mid-iteration.
            if (!target.contains(entry.getKey())) {
                Entity e = level.m_6815_(entry.getValue());
                if (e instanceof PetEntity) e.m_142687_(Entity.RemovalReason.DISCARDED);
                return true;
            }
            return false;
        });

        // Spawn pets for any party member we don't yet have on the field.
        for (UUID cuid : spawnList) {
            // Per-iteration: does THIS companion render shrunk? True for every non-leader
            // in a vault when the shrink mode is on; false otherwise.
            boolean small = inVault && shrinkNonLeaders
                    && leaderUuid != null && !cuid.equals(leaderUuid);
            Integer entId = mine.get(cuid);
            if (entId != null) {
                Entity e = level.m_6815_(entId);
                // A live pet is kept and only rescaled; no respawn happens.
                if (e instanceof PetEntity p && p.m_6084_()) {
                    // Already on the field. Make sure its scale matches whatever state we're
                    // in NOW - shrunk, level-scaled, or the default.
                    // applyPetScale only sends when the scale actually changes.
                    applyPetScale(p, scaleTargetFor(p, small, levelScaleMode));
                    continue;
                }
                // Stale entry - fall through to re-spawn.
                if (e != null) e.m_142687_(Entity.RemovalReason.DISCARDED);
                // The stale entry is dropped so the spawn below records the new id.
                mine.remove(cuid);
            }
            // Locate the underlying companion item.
            Optional<ItemStack> stackOpt = storage.findByCompanionUUID(cuid);
            // A member missing from storage gets no tracking entry. This keeps allEntitiesAlive
            // false, so it is retried every heartbeat.
            if (stackOpt.isEmpty()) continue;
            ItemStack stack = stackOpt.get();
            // Companions with zero or fewer hearts are not spawned.
            if (CompanionItem.getCompanionHearts(stack) <= 0) continue;
            // Spawn a fresh pet. If spawn fails we skip the companion - a
            // later reconcile pass will retry.
            PetEntity spawned = spawnPetFor(level, player, stack);
            if (spawned != null) {
                mine.put(cuid, spawned.m_142049_());
                // Apply the right scale right away (normal / level / shrunk) rather than
                // waiting for the next reconcile - no one-frame size pop.
                applyPetScale(spawned, scaleTargetFor(spawned, small, levelScaleMode));
            }
        }
        // Final safety net - sweep nearby pets owned by this player that
        // our map no longer tracks.
        try {
            // The snapshot is taken after spawning, so freshly spawned pets are kept.
            Set<Integer> keep = new HashSet<>(mine.values());
            for (PetEntity pet : level.m_45976_(PetEntity.class,
                    player.m_142469_().m_82400_(96.0))) {
                if (keep.contains(pet.m_142049_())) continue;
                // Any owned PetEntity in range that is not tracked here is discarded, whoever
                // spawned it.
                if (player.equals(pet.getOwner())) {
                    pet.m_142687_(Entity.RemovalReason.DISCARDED);
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("Orphan pet sweep failed for {}: {}",
                    player.m_142081_(), t.toString());
        }
    }

    /**
     * The target scale for one pet: {@code small} shrinks it (vault follower),
     * {@code levelScale} grows it per its companion level,
     * otherwise it rests at the default (1.0).
     */
    private static float scaleTargetFor(PetEntity pet, boolean small, boolean levelScale) {
        // The configured scale is clamped to [0.15, 8.0].
        if (small) return clampScale(CodexConfig.get().codex.nonLeaderPetScaleInVault);
        return levelScale ? homeLevelScale(pet) : 1.0F;
    }

    /**
     * Apply a scale to a {@link PetEntity} by writing
     * through to vault-hunters' {@code ModCapabilities.ENTITY_SCALE} data
     * cap and syncing it to tracking clients.
     */
    private static void applyPetScale(PetEntity pet, float target) {
        float clamped = clampScale(target);
        try {
            pet.getCapability(ModCapabilities.ENTITY_SCALE).ifPresent((EntityScaleData data) -> {
                // Only resync when the target actually changes.
                if (Math.abs(data.getTargetScale() - clamped) > 0.001F) {
                    // The same 10 goes to the data and to the sync message, so server and clients
                    // agree.
                    data.setScale(clamped, 10);
                    ModNetwork.sendTrackingAndSelf(new ScaleDataSyncMessage(pet, clamped, 10), pet);
                }
            });
        } catch (Throwable ignored) {}
    }

    private static float homeLevelScale(PetEntity pet) {
        int level;
        String type;
        try {
            type = pet.getPetType();
            level = pet.getCompanionLevel();
        } catch (Throwable t) {
            return 1.0F;
        }
        // "giant"/"eternal" pets keep their own size.
        if (type != null && (type.equalsIgnoreCase("giant") || type.equalsIgnoreCase("eternal"))) return 1.0F;
        // A level below 1 is treated as 1, which gives scale 1.0.
        if (level < 1) level = 1;
        // Example: level 1 = 1.0, level 11 = 1.5, level 21 = 2.0. clampScale caps this at 8.0,
        // reached at level 141.
        return 1.0F + (level - 1) * 0.05F;
    }

    private static float clampScale(float s) {
        // Scales are kept within [0.15, 8.0].
        if (s < 0.15F) return 0.15F;
        if (s > 8.0F) return 8.0F;
        return s;
    }

    private static PetEntity spawnPetFor(ServerLevel level, ServerPlayer owner, ItemStack stack) {
        // Delegate to the official Vault Hunters pet manager and look up the
        // entity it spawned for this owner.
        try {
            CompanionPetManager.spawnPet(owner, stack);
            // The new pet is found by reading its id back by owner UUID right after spawnPet.
            Integer id = CompanionPetManager.getSpawnedPetId(owner.m_142081_());
            if (id == null) return null;
            Entity e = level.m_6815_(id);
            // Anything other than a PetEntity counts as a failed spawn, and nothing is tracked.
            if (!(e instanceof PetEntity pet)) return null;
            // Re-apply the variant's declared traits (e.g. coat tints) that
            // the entity is missing.
            applyVariantTraitsIfMissing(pet, stack);
            // Apply the skin data stored on the item stack.
            applySkinsToEntity(pet, stack);
            return pet;
        } catch (Throwable t) {
            LOGGER.warn("Failed to spawn party pet via vault delegation: {}", t.toString());
            return null;
        }
    }

    /**
     * Apply the skin data from an ItemStack onto a {@link PetEntity} via
     * {@code CompanionPetManager.applySkinsToEntity}.
     *
     * <p>Wrapped in {@code catch Throwable} so a vault-side failure
     * can never break the spawn pipeline - the entity is still
     * usable (just unskinned) on miss.
     */
    private static void applySkinsToEntity(PetEntity pet, ItemStack stack) {
        try {
            // A null pet, a null stack or an empty stack is skipped.
            if (pet == null || stack == null || stack.m_41619_()) return;
            CompanionPetManager.applySkinsToEntity(pet, stack);
        } catch (Throwable t) {
            LOGGER.warn("Failed to apply skin profile to party pet: {}", t.toString());
        }
    }

    /**
     * Re-apply variant traits (e.g. {@code wolf_silver_trait},
     * {@code wolf_dark_trait}, etc.) to a spawned {@link PetEntity}.
     * Skips traits already on the entity so we don't double-add them.
     */
    private static void applyVariantTraitsIfMissing(PetEntity pet, ItemStack stack) {
        try {
            String petType = CompanionItem.getPetType(stack);
            if (petType == null || petType.isEmpty()) return;
            PetHelper.getVariant(petType).ifPresent(variant -> {
                if (variant.traits() == null) return;
                // Trait types already on the entity are collected so none is added twice.
                Set<String> existing = new HashSet<>();
                for (IPetTrait t : pet.getTraits()) {
                    existing.add(t.getType());
                }
                for (Map.Entry<String, CompoundTag> entry :
                        variant.traits().traits().entrySet()) {
                    String id = entry.getKey();
                    if (existing.contains(id)) continue;
                    // Ids the registry cannot create are skipped silently.
                    PetTraitRegistry
                            .createTrait(id, pet, entry.getValue())
                            .ifPresent(t -> pet.addTrait(id, t));
                }
            });
        } catch (Throwable ignored) {
            // Side-effect-free - if anything breaks the pet still renders
            // (just without the coat tint).
        }
    }

    /**
     * Despawn every party pet of the player when their party is disbanded.
     */
    public static void notifyPartyDisbanded(ServerPlayer player) {
        despawnAll(player);
    }

    /**
     * Diagnostic helper - returns the number of currently-spawned pets
     * owned by the player.
     */
    public static int countSpawnedFor(UUID playerUUID) {
        Map<UUID, Integer> mine = SPAWNED.get(playerUUID);
        // This counts tracked entries, which can include pets that have died since the last
        // reconcile.
        return mine == null ? 0 : mine.size();
    }

    /** Snapshot of currently-spawned pet entity ids for a player. */
    public static List<Integer> getSpawnedEntityIds(UUID playerUUID) {
        Map<UUID, Integer> mine = SPAWNED.get(playerUUID);
        // A copy is returned, so callers cannot change the tracking map.
        return mine == null ? List.of() : new ArrayList<>(mine.values());
    }
}
