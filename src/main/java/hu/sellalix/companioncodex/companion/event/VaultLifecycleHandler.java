package hu.sellalix.companioncodex.companion.event;

import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.companion.CodexModifiers;
import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PartyData;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.party.PartyXpSnapshot;
import hu.sellalix.companioncodex.companion.pet.PartyPetManager;
import hu.sellalix.companioncodex.config.CodexConfig;
import hu.sellalix.companioncodex.item.CompanionCrestItem;

import iskallia.vault.core.random.JavaRandom;
import iskallia.vault.core.vault.Modifiers;
import iskallia.vault.core.vault.Vault;
import iskallia.vault.core.vault.VaultUtils;
import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;
import iskallia.vault.core.vault.modifier.spi.VaultModifier;
import iskallia.vault.event.event.VaultJoinEvent;
import iskallia.vault.event.event.VaultLeaveEvent;
import iskallia.vault.init.ModConfigs;
import iskallia.vault.init.ModGameRules;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.skill.base.Skill;
import iskallia.vault.skill.expertise.type.CompanionCooldownExpertise;
import iskallia.vault.skill.tree.ExpertiseTree;
import iskallia.vault.world.VaultMode;
import iskallia.vault.world.data.PlayerExpertisesData;
import iskallia.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hooks Vault Hunters' join/leave/death events to apply Codex-specific companion
 * side-effects:
 * <ul>
 *   <li>Bind the player's party to the vault on join and copy companion-granted
 *       vault modifiers (relics, ancients, challenges, curses) into the vault's
 *       modifier list.</li>
 *   <li>Apply a per-companion sleep cooldown on vault exit and disband the party.</li>
 *   <li>Drain a heart from every alive bound party member on a vault death.</li>
 *   <li>Special and companionless vaults are skipped entirely.</li>
 * </ul>
 */
public class VaultLifecycleHandler {

    private static final Logger LOGGER = LogManager.getLogger("CompanionCodex/Vault");

    /**
     * HIGH priority runs this before normal-priority listeners of VaultJoinEvent.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onVaultJoin(VaultJoinEvent event) {
        ServerPlayer player = event.getPlayer();
        Vault vault = event.getVault();
        if (player == null || vault == null) return;

        // Debug logging: what kind of vault, and are we skipping companions?
        boolean special = false;
        boolean noComp = false;
        boolean cake = false;
        try {
            special = VaultUtils.isSpecialVault(vault);
            noComp = VaultUtils.hasNoCompanionModifier(vault);
            cake = VaultUtils.shouldDisableCompanionRelics(vault);
        } catch (Throwable ignored) {}
        // The flags stay false if any of the lookups above throws. They are used only for this log
        // line.
        LOGGER.info("onVaultJoin: player={} vault={} special={} companionless={} cake={}",
            player.m_36316_().getName(), vault.get(Vault.ID), special, noComp, cake);

        boolean skipCompanions = VaultUtils.isSpecialVault(vault)
            || VaultUtils.hasNoCompanionModifier(vault);
        if (skipCompanions) {
            LOGGER.info("onVaultJoin: NOT binding - companions excluded (special/companionless).");
            return;
        }

        // Only bind a party when the player holds a valid Companion Crest.
        // This is checked server-side.
        if (!CompanionCrestItem.hasValidCrest(player)) {
            LOGGER.info("onVaultJoin: NOT binding - no valid crest equipped on the server.");
            return;
        }
        PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);

        Optional<PartyData> partyOpt = storage.getParty();
        if (partyOpt.isEmpty()) {
            LOGGER.info("onVaultJoin: NOT binding - no party stored for this player on the server.");
            return;
        }
        PartyData party = partyOpt.get();
        if (party.isEmpty()) {
            LOGGER.info("onVaultJoin: NOT binding - party is empty on the server.");
            return;
        }
        // Bind the party to this vault so leave and death handling only
        // affect the party that entered this vault.
        ServerLevel overworld = player.m_20194_().m_129783_();
        UUID vaultId = vault.get(Vault.ID);
        // Leave and death handling compare against this stored id. The bind happens before the
        // relic step, so it holds even when relics are disabled or the vault has no modifier list.
        storage.mutateParty(overworld, p -> p.bindToVault(vaultId));
        LOGGER.info("onVaultJoin: bound party of {} members to vault {}.",
            party.members().size(), vaultId);

        // Some vault types disable relic application only; the party stays
        // bound, so hearts and cooldowns still apply.
        if (VaultUtils.shouldDisableCompanionRelics(vault)) {
            // Returning here skips relics, temporals-based curses, challenge stacks and the
            // per-extra-companion stacks. Only the binding remains.
            player.m_6352_(new TextComponent(
                "§7Your companions can't modify this vault."),
                player.m_142081_());
            return;
        }

        Modifiers vaultMods = vault.get(Vault.MODIFIERS);
        if (vaultMods == null) return;

        // Iterate every party member and sum up modifier rolls (relics + ancient).
        // Companion-challenge stacks are summed separately. Per-companion
        // counts are kept so duplicates across companions can be detected.
        LinkedHashMap<ResourceLocation, Integer> modifierTotal = new LinkedHashMap<>();
        LinkedHashMap<ResourceLocation, Integer> modifierCompanions = new LinkedHashMap<>();
        // Temporal modifiers - both the main slot and Codex extras, each
        // counted as one occurrence per companion.
        LinkedHashMap<ResourceLocation, Integer> temporalCompanions = new LinkedHashMap<>();
        int challengeTotal = 0;
        // Every active (awake, off-cooldown) member, whether or not they
        // rolled any relics.
        int memberCount = 0;

        // Members whose stack is missing from storage are skipped. Dead and cooldown members are
        // skipped too, and none of these count towards memberCount or the extra challenge stacks.
        for (UUID cuid : party.members()) {
            Optional<ItemStack> stackOpt = storage.findByCompanionUUID(cuid);
            if (stackOpt.isEmpty()) continue;
            ItemStack stack = stackOpt.get();

            // Dead or sleeping companions contribute no relics and no
            // challenge stacks.
            if (CompanionItem.getCompanionHearts(stack) <= 0) continue;
            if (CompanionItem.isOnCooldown(stack)) continue;

            memberCount++;
            // Track which modifier IDs this companion contributed so we bump
            // their "companion count" exactly once per companion.
            LinkedHashSet<ResourceLocation> seenThisCompanion = new LinkedHashSet<>();
            // If a read throws, the relics merged before the throw still count. The companion
            // still counts in memberCount and its challenge occurrences are still read.
            try {
                CompanionItem.getAllRelics(stack).values().forEach(pair -> {
                    for (ResourceLocation rid : pair.getSecond()) {
                        if (rid == null) continue;
                        // Challenge ids are left out of the relic totals because
                        // countChallengeOccurrences counts them into challengeTotal. Merging them
                        // here as well would apply them twice and could count them as a duplicate
                        // type.
                        if (rid.equals(CodexModifiers.COMPANION_CHALLENGE)) continue;
                        modifierTotal.merge(rid, 1, Integer::sum);
                        seenThisCompanion.add(rid);
                    }
                });
                CompanionItem.getAncientRelic(stack).ifPresent(pair -> {
                    for (ResourceLocation rid : pair.getSecond()) {
                        if (rid == null) continue;
                        if (rid.equals(CodexModifiers.COMPANION_CHALLENGE)) continue;
                        modifierTotal.merge(rid, 1, Integer::sum);
                        seenThisCompanion.add(rid);
                    }
                });
            } catch (Throwable t) {
                LOGGER.warn("Failed to read relics for party member {}: {}", cuid, t.getMessage());
            }
            // Count companion_challenge occurrences for stack-scaling too.
            challengeTotal += countChallengeOccurrences(stack, CodexModifiers.COMPANION_CHALLENGE);
            // This runs after the try, so ids collected before a failed read are still counted
            // once for this companion.
            for (ResourceLocation id : seenThisCompanion) {
                modifierCompanions.merge(id, 1, Integer::sum);
            }
            // Temporal modifiers - each companion contributes once per type,
            // so a single companion's temporals can't count as duplicates of
            // each other. Collected from both the main slot and the Codex's
            // extras list.
            LinkedHashSet<ResourceLocation> temporalsThisCompanion = new LinkedHashSet<>();
            // The main slot and the extras are read in separate trys, so a failure in one does not
            // drop the other.
            try {
                ResourceLocation main = CompanionItem.getTemporalModifier(stack).orElse(null);
                if (main != null) temporalsThisCompanion.add(main);
            } catch (Throwable ignored) {}
            try {
                for (ResourceLocation extra : CodexExtraTemporals.read(stack)) {
                    if (extra != null) temporalsThisCompanion.add(extra);
                }
            } catch (Throwable ignored) {}
            for (ResourceLocation id : temporalsThisCompanion) {
                temporalCompanions.merge(id, 1, Integer::sum);
            }
        }

        JavaRandom random = JavaRandom.ofNanoTime();

        // If the curse modifier is not registered, totalCurses is computed but nothing is applied.
        VaultModifier<?> curseModifier = VaultModifierRegistry.get(CodexModifiers.CURSE);

        // Count duplicate MODIFIER TYPES (same id rolled by ≥2 companions) -
        // not the total number of duplicate companion-rolls. E.g. if 2
        // companions both have Tribute and 1 has Fast, only Tribute is
        // "duplicated" → 1 duplicate type, regardless of how many companions
        // hold each.
        int dupeModifiers = 0;
        for (var entry : modifierCompanions.entrySet()) {
            if (entry.getValue() > 1) dupeModifiers++;
        }
        CodexConfig.Codex cfg = CodexConfig.get().codex;
        // Inject companion_challenge stacks per extra companion beyond the
        // first. memberCount includes only active (non-sleeping, non-cooldown)
        // members.
        int extras = Math.max(0, memberCount - 1);
        // For example, 3 active members with 2 stacks per extra companion give 2 * 2 = 4 extra
        // stacks. A negative config value is treated as 0.
        int extraChallengeStacks = extras * Math.max(0, cfg.challengeStacksPerExtraCompanion);
        challengeTotal += extraChallengeStacks;

        // Count dupe TYPES for temporals - same rule as dupeModifiers (count
        // modifier types rolled by ≥2 different companions, not total
        // instances). Two companions sharing Slowness is one dupe type.
        int dupeTemporals = 0;
        // Each companion adds a type at most once. So one companion with Slowness in both its main
        // slot and an extra gives no dupe, while two companions with Slowness give one dupe type.
        for (var entry : temporalCompanions.entrySet()) {
            if (entry.getValue() > 1) dupeTemporals++;
        }

        // The configured curse mode turns the duplicate and challenge counts
        // into the number of curses.
        CodexConfig.CurseMode curseMode = cfg.curseMode();
        // The mode receives duplicate relic types, duplicate temporal types and the full
        // challengeTotal, including the extra-companion stacks.
        int totalCurses = curseMode.curseCount(dupeModifiers, dupeTemporals, challengeTotal);

        // Apply each relic modifier with its party-wide count.
        for (var entry : modifierTotal.entrySet()) {
            // Each id goes in with its party-wide total. For example, two companions with Tribute
            // add one Tribute modifier with 2 stacks.
            applyVaultModifier(vaultMods, entry.getKey(), entry.getValue(), random);
        }

        // Apply all companion_challenge stacks in one call.
        if (challengeTotal > 0) {
            VaultModifier<?> challengeModifier =
                    VaultModifierRegistry.get(CodexModifiers.COMPANION_CHALLENGE);
            if (challengeModifier != null) {
                try {
                    // Each batch uses its own nano-time random rather than the shared one used for
                    // relics.
                    vaultMods.addModifier(challengeModifier, challengeTotal, true, JavaRandom.ofNanoTime());
                    LOGGER.debug("Applied {} companion_challenge stack(s) total ({} from relics + {} from extras)",
                        challengeTotal, challengeTotal - extraChallengeStacks, extraChallengeStacks);
                } catch (Throwable t) {
                    LOGGER.warn("Failed to add companion_challenge stacks: {}", t.getMessage());
                }
            }
        }

        // Apply all curses in one call.
        if (totalCurses > 0 && curseModifier != null) {
            try {
                vaultMods.addModifier(curseModifier, totalCurses, true, JavaRandom.ofNanoTime());
                LOGGER.debug("Applied {} curse(s) (mode {})",
                    totalCurses, curseMode.id());
            } catch (Throwable t) {
                LOGGER.warn("Failed to add curses: {}", t.getMessage());
            }
        }

    }

    /**
     * This runs only for vaults that allow companions, and only for the party bound to the vault
     * being left.
     */
    @SubscribeEvent
    public static void onVaultLeave(VaultLeaveEvent event) {
        ServerPlayer player = event.getPlayer();
        Vault vault = event.getVault();
        if (player == null || vault == null) return;
        if (VaultUtils.isSpecialVault(vault) || VaultUtils.hasNoCompanionModifier(vault)) return;

        PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);

        // If this player has no party bound to this vault, there's nothing
        // to rest.
        Optional<PartyData> partyOpt = storage.getParty();
        if (partyOpt.isEmpty()) return;
        PartyData party = partyOpt.get();
        if (party.isEmpty()) return;
        UUID vaultId = vault.get(Vault.ID);
        // A party bound to another vault, or never bound, is left untouched here. It gets no
        // cooldown, no run count and no disband.
        if (party.boundVaultId().filter(b -> b.equals(vaultId)).isEmpty()) {
            // Party isn't bound to this vault → not our vault.
            return;
        }

        ServerLevel overworld = player.m_20194_().m_129783_();
        long now = System.currentTimeMillis();
        // The member list is copied before disbandParty, so the rest loop and the XP snapshot both
        // work from the members present at exit.
        List<UUID> members = new ArrayList<>(party.members());
        int partySize = members.size();
        long perCompanionSeconds = Math.max(0,
                CodexConfig.get().codex.sleepTimePerCompanionSeconds);
        // Compute the "our" cooldown for this run (extended by party size).
        long ourCooldownMs = (long) partySize * perCompanionSeconds * 1000L;
        // Companion Loyalty expertise reduces the sleep duration. Reduction is
        // 0 when config is off or the player has no Loyalty points allocated.
        float loyaltyReduction = loyaltyCooldownReduction(player);

        // Per-member update: set the cooldown expiry to the LARGER of our
        // shared cooldown and Vault Hunters' per-companion formula (minus the
        // loyalty reduction), then increment vault runs.
        for (UUID cuid : members) {
            Optional<ItemStack> stackOpt = storage.findByCompanionUUID(cuid);
            if (stackOpt.isEmpty()) continue;
            ItemStack stack = stackOpt.get();
            // Skip dead companions (no cooldown to apply / extend).
            if (CompanionItem.getCompanionHearts(stack) <= 0) continue;
            // A failure is logged per member, and the loop goes on with the rest of the party.
            try {
                long restMs = Math.max(ourCooldownMs, vanillaCooldownMillis(stack));
                if (loyaltyReduction > 0f) {
                    // The reduction is taken from whichever cooldown won the max. For example,
                    // 1,800,000 ms with 0.25 loyalty loses 450,000 and becomes 1,350,000. A
                    // reduction of 1 gives an expiry of now.
                    restMs -= Math.round((double) restMs * loyaltyReduction);
                    if (restMs < 0) restMs = 0;
                }
                long expiry = now + restMs;
                // This stores an absolute wall-clock expiry. It replaces any earlier expiry,
                // including a later one. Members already on cooldown at join are rested again from
                // now and still get a vault run counted.
                stack.m_41784_().m_128356_("cooldownExpiry", expiry);
                CompanionItem.incrementVaultRuns(stack);
                storage.updateCompanion(overworld, stack);
            } catch (Throwable t) {
                LOGGER.warn("Failed to rest party member {}: {}", cuid, t.getMessage());
            }
        }

        // Capture per-member XP gained this run before the party is disbanded.
        PartyXpSnapshot.capture(player.m_142081_(), members);

        // Vault exit disbands the party and despawns the party pets.
        try {
            // If disbandParty throws, the pet despawn and the client push are skipped. A failure
            // in the pet despawn is caught on its own, so the client still gets the new state.
            storage.disbandParty(overworld);
            try {
                PartyPetManager.despawnAll(player);
            } catch (Throwable t) {
                LOGGER.warn("Failed to despawn party pets after vault leave for {}: {}",
                        player.m_142081_(), t.getMessage());
            }
            CompanionCodexMenu.pushStateToClient(player);
        } catch (Throwable t) {
            LOGGER.warn("Failed to disband party after vault leave for {}: {}",
                    player.m_142081_(), t.getMessage());
        }
    }

    /** Nothing to clean up on logout. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Intentionally empty.
    }

    /** Counts how many times the given modifier id appears in this stack's relics. */
    private static int countChallengeOccurrences(ItemStack stack, ResourceLocation challengeId) {
        // A one-element array is used because the lambdas can only capture effectively final
        // locals.
        final int[] total = {0};
        try {
            CompanionItem.getAllRelics(stack).values().forEach(pair -> {
                for (ResourceLocation rid : pair.getSecond()) {
                    // Comparing from challengeId avoids a NullPointerException on null relic ids.
                    if (challengeId.equals(rid)) total[0]++;
                }
            });
            CompanionItem.getAncientRelic(stack).ifPresent(pair -> {
                for (ResourceLocation rid : pair.getSecond()) {
                    if (challengeId.equals(rid)) total[0]++;
                }
            });
        } catch (Throwable ignored) {}
        return total[0];
    }

    // ──────────────────────────────────────────────────────────────────
    // Vault death → every alive party member bound to this vault loses a heart
    // ──────────────────────────────────────────────────────────────────

    /** Hooked on player death. Fires for any death — the vault check keeps it scoped. */
    @SubscribeEvent
    public static void onPlayerDeathInVault(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // Is the player inside a vault right now? If not, this isn't a vault death.
        java.util.UUID vaultId;
        try {
            // An empty result means the player's current level holds no vault. A throw during
            // lookup also counts as not in a vault.
            Optional<Vault> vaultOpt = ServerVaults.get(sp.f_19853_);
            if (vaultOpt.isEmpty()) return;
            vaultId = vaultOpt.get().get(Vault.ID);
        } catch (Throwable ignored) {
            return;
        }
        if (vaultId == null) return;

        // No heart loss in CASUAL mode.
        try {
            // Only CASUAL spares hearts. If the gamerule lookup throws, the code falls through and
            // hearts are drained.
            VaultMode mode = sp.m_183503_()
                    .m_46469_()
                    .m_46170_(ModGameRules.MODE).get();
            if (mode == VaultMode.CASUAL) return;
        } catch (Throwable ignored) {
            // Gamerule lookup failure — fail open (drain hearts).
        }

        ServerLevel overworld;
        try {
            overworld = sp.m_20194_().m_129783_();
        } catch (Throwable t) {
            // Level unavailable.
            return;
        }

        PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(sp);
        Optional<PartyData> partyOpt = storage.getParty();
        if (partyOpt.isEmpty()) return;
        PartyData party = partyOpt.get();

        // Only drain hearts if THIS party is bound to THIS vault. Parties that
        // were never bound (no crest, special or companionless vault) are spared.
        if (party.boundVaultId().filter(b -> b.equals(vaultId)).isEmpty()) return;

        boolean anyChanged = false;
        for (UUID memberId : party.members()) {
            Optional<ItemStack> stackOpt = storage.findByCompanionUUID(memberId);
            if (stackOpt.isEmpty()) continue;
            ItemStack stack = stackOpt.get();
            int hearts = CompanionItem.getCompanionHearts(stack);
            // Hearts never drop below 0. Each alive member loses exactly one heart per death,
            // whether it is sleeping or not.
            if (hearts <= 0) continue; // already dead, can't lose more
            int newHearts = hearts - 1;
            // Dead members are not drained. Sleeping or on-cooldown members are, as long as they
            // have hearts left.
            CompanionItem.setCompanionHearts(stack, newHearts);
            storage.updateCompanion(overworld, stack);
            anyChanged = true;
            LOGGER.info("Party companion {} lost a heart in vault death ({} → {})",
                    memberId, hearts, newHearts);
        }
        // The client is refreshed only when at least one heart changed.
        if (anyChanged) {
            // Refresh the client's Codex state so the heart row updates.
            CompanionCodexMenu.pushStateToClient(sp);
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Companion Loyalty expertise — fractional sleep cooldown reduction
    // ──────────────────────────────────────────────────────────────────

    /**
     * Returns the total cooldown-reduction fraction from all unlocked
     * Companion Loyalty expertises, clamped to [0, 1]. Returns 0 when the
     * config flag is off or the expertise data can't be read.
     */
    private static float loyaltyCooldownReduction(ServerPlayer player) {
        if (!CodexConfig.get().codex.useCompanionLoyaltyExpertise) return 0f;
        float reduction = 0f;
        try {
            ExpertiseTree expertises = PlayerExpertisesData
                    .get(player.m_183503_())
                    .getExpertises(player);
            // Reductions from all unlocked expertises add up. For example, 0.10 and 0.15 give
            // 0.25, and the total is clamped to [0, 1] below.
            for (CompanionCooldownExpertise exp : expertises.getAll(CompanionCooldownExpertise.class, Skill::isUnlocked)) {
                reduction += exp.getCooldownReduction();
            }
        } catch (Throwable t) {
            // Expertise data unavailable — fail open (no reduction).
            LOGGER.warn("Failed to read Companion Loyalty expertise for {}: {}",
                    player.m_142081_(), t.getMessage());
            return 0f;
        }
        if (reduction < 0f) return 0f;
        if (reduction > 1f) return 1f;
        return reduction;
    }

    // ──────────────────────────────────────────────────────────────────
    // Vault Hunters cooldown
    // ──────────────────────────────────────────────────────────────────

    /** Returns the Vault Hunters cooldown for this companion: base minutes scaled by level. */
    private static long vanillaCooldownMillis(ItemStack stack) {
        try {
            int base = CompanionItem.getBaseCooldown(stack);
            float mult = ModConfigs.COMPANIONS.getCooldownMultiplier();
            int level = CompanionItem.getCompanionLevel(stack);
            // Level 1 adds nothing. For example, base 10, multiplier 0.5 and level 5 give round(10
            // * 0.5 * 4) = 20, so 30 minutes or 1,800,000 ms. The max below keeps a level-0 result
            // from going negative.
            int extra = Math.round(base * mult * (level - 1));
            int totalMinutes = Math.max(0, base + extra);
            return (long) totalMinutes * 60L * 1000L;
        } catch (Throwable t) {
            // Returning 0 makes the caller fall back to the party-size cooldown through Math.max.
            return 0L;
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Vault modifier port
    // ──────────────────────────────────────────────────────────────────

    private static void applyVaultModifier(Modifiers vaultMods, ResourceLocation id,
                                              int amount, JavaRandom random) {
        // Zero or negative amounts and unregistered ids add nothing. Failures are logged rather
        // than thrown, so one bad id does not stop the remaining modifiers.
        if (amount <= 0) return;
        try {
            VaultModifier<?> modifier = VaultModifierRegistry.get(id);
            if (modifier == null) return;
            // Add the modifier with all N stacks in one call.
            vaultMods.addModifier(modifier, amount, true, random);
        } catch (Throwable t) {
            LOGGER.warn("Failed to add vault modifier {} x{}: {}", id, amount, t.getMessage());
        }
    }
}
