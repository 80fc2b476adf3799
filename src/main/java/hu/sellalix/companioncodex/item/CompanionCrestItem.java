package hu.sellalix.companioncodex.item;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.client.SharedPartyCache;
import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.pet.PartyPetManager;
import hu.sellalix.companioncodex.config.CodexConfig;
import hu.sellalix.companioncodex.network.codex.SharedPartySnapshot;
import hu.sellalix.companioncodex.registry.ModCreativeTabs;
import hu.sellalix.companioncodex.registry.ModItems;

import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * "The Companion Crest" — a curio bound to a single owner that gates the companion party.
 *
 * - Only the bound owner can equip it.
 * - It can't be equipped or removed inside a vault.
 * - While equipped the party is kept summoned; removing it despawns the party.
 * - Its tooltip shows the owner and a preview of the party.
 */
public class CompanionCrestItem extends Item implements ICurioItem {

    private static final String KEY_OWNER      = "Owner";
    private static final String KEY_OWNER_NAME = "OwnerName";

    public static final String MOD_ID = "companioncodex";

    public CompanionCrestItem() {
        // Not stackable.
        super(new Item.Properties()
                .m_41491_(ModCreativeTabs.COMPANION_TAB)
                .m_41487_(1));
    }

    /** Creates a Crest bound to {@code player}. */
    public static ItemStack createFor(Player player) {
        ItemStack stack = new ItemStack(ModItems.COMPANION_CREST.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(KEY_OWNER, player.m_142081_());
        // The owner's name is kept for the tooltip.
        tag.m_128359_(KEY_OWNER_NAME, player.m_36316_().getName());
        return stack;
    }

    /** The UUID this Crest is bound to, or null if unbound. */
    @Nullable
    public static UUID getBoundOwner(ItemStack stack) {
        if (stack.m_41619_()) return null;
        CompoundTag tag = stack.m_41783_();
        // An empty stack, a missing tag or a missing owner entry all read as unbound.
        return (tag != null && tag.m_128403_(KEY_OWNER)) ? tag.m_128342_(KEY_OWNER) : null;
    }

    /** The stored owner name, or "" if none. */
    public static String getBoundOwnerName(ItemStack stack) {
        // Unlike getBoundOwner, this does not check for an empty stack first.
        CompoundTag tag = stack.m_41783_();
        return (tag != null && tag.m_128441_(KEY_OWNER_NAME)) ? tag.m_128461_(KEY_OWNER_NAME) : "";
    }

    /**
     * Whether this Crest is bound to {@code player}. Unbound crests belong to no one.
     */
    public static boolean isBoundTo(ItemStack stack, Player player) {
        UUID owner = getBoundOwner(stack);
        // An unbound crest never matches any player.
        return owner != null && owner.equals(player.m_142081_());
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Non-player wearers can never equip the Crest.
        if (!(slotContext.entity() instanceof Player player)) return false;
        // The Crest can't be equipped inside a vault.
        try {
            if (ServerVaults.get(player.f_19853_).isPresent()) return false;
        } catch (Throwable ignored) { /* unknown gamestate — allow equip */ }
        // Only the bound owner can equip it.
        return isBoundTo(stack, player);
    }

    @Override
    public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        ICurioItem.super.onEquip(slotContext, prevStack, stack);
        // The remaining steps run only for server players, so client-side equips stop here.
        if (!(slotContext.entity() instanceof ServerPlayer player)) return;
        // Sync the codex state to the client.
        try {
            // A failed sync is ignored so the party is still spawned below.
            CompanionCodexMenu.pushStateToClient(player);
        } catch (Throwable ignored) {}
        // Spawn the party right away.
        PartyPetManager.tick(player);
    }

    @Override
    public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        // Non-player wearers follow the default Curios unequip rule.
        if (!(slotContext.entity() instanceof Player player)) return ICurioItem.super.canUnequip(slotContext, stack);
        // The Crest can't be removed inside a vault.
        try {
            if (ServerVaults.get(player.f_19853_).isPresent()) return false;
        } catch (Throwable ignored) { /* unknown gamestate — allow unequip */ }
        return ICurioItem.super.canUnequip(slotContext, stack);
    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        ICurioItem.super.onUnequip(slotContext, newStack, stack);
        // The party is despawned only for server players.
        if (!(slotContext.entity() instanceof ServerPlayer player)) return;
        // Removing the Crest despawns the party.
        PartyPetManager.despawnAll(player);
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        ICurioItem.super.curioTick(slotContext, stack);
        if (!(slotContext.entity() instanceof ServerPlayer player)) return;
        if (player.f_19853_.f_46443_) return;

        // While the Crest is equipped, keep the party summoned; checked every 10 ticks.
        if ((player.f_19797_ % 10) != 0) return;
        PartyPetManager.tick(player);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        String ownerName = getBoundOwnerName(stack);
        // A stored name takes precedence, so the owner line appears even if no owner UUID is
        // present.
        if (!ownerName.isEmpty()) {
            tooltip.add(new TranslatableComponent("item.companioncodex.companion_crest.tooltip.owner", ownerName)
                    .m_130940_(ChatFormatting.GRAY));
        } else if (getBoundOwner(stack) != null) {
            // Bound, but no owner name stored.
            tooltip.add(new TranslatableComponent("item.companioncodex.companion_crest.tooltip.bound")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            // Unbound Crest.
            tooltip.add(new TranslatableComponent("item.companioncodex.companion_crest.tooltip.unbound")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }

        // Party preview on the client.
        UUID stackOwner = getBoundOwner(stack);
        // Client-only references stay inside the nested class, which the JVM loads only on first
        // use. So a dedicated server never resolves them.
        if (FMLEnvironment.dist.isClient()) {
            ClientPreview.appendParty(tooltip, stackOwner);
        } else {
            // Elsewhere only unbound crests get the usage hint.
            if (stackOwner == null) {
                // Bound crests add no party preview here, only the owner line above.
                tooltip.add(new TranslatableComponent("item.companioncodex.companion_crest.tooltip.usage").m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    /**
     * Client-only code kept in a nested class; it is only invoked when
     * {@code FMLEnvironment.dist.isClient()} is true.
     */
    private static final class ClientPreview {
        static void appendParty(List<Component> tooltip, @Nullable UUID stackOwner) {
            // The local codex state is only shown for the local player's own Crest.
            boolean isLocalPlayer = false;
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91074_ != null && stackOwner != null) {
                isLocalPlayer = stackOwner.equals(mc.f_91074_.m_142081_());
            }

            // A local player whose cached party is null or empty drops to the empty-party hint. No
            // shared snapshot is requested for their own crest.
            boolean hasLocalParty = isLocalPlayer
                    && CodexClientCache.partyMembers != null
                    && !CodexClientCache.partyMembers.isEmpty();

            if (hasLocalParty) {
                appendPartyPreview(tooltip);
                return;
            }

            // Another player's Crest: use their shared party snapshot, requesting it if not cached.
            if (!isLocalPlayer && stackOwner != null) {
                try {
                    // A null result means the snapshot is not cached yet. A present but empty
                    // snapshot or an exception falls through to the hints below.
                    SharedPartySnapshot snap = SharedPartyCache.getOrRequest(stackOwner);
                    if (snap != null && !snap.isEmpty()) {
                        appendSharedSnapshotPreview(tooltip, snap);
                        return;
                    }
                    // Not loaded yet: show a placeholder.
                    if (snap == null) {
                        // The blank line separates the loading text from the owner line.
                        tooltip.add(new TextComponent(""));
                        tooltip.add(new TextComponent("Loading party…").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                        return;
                    }
                    // fall through if present but empty
                } catch (Throwable ignored) {}
            }

            // Empty party hint, plus the usage hint if unbound.
            if (isLocalPlayer) {
                tooltip.add(new TranslatableComponent("item.companioncodex.companion_crest.tooltip.party_empty").m_130940_(ChatFormatting.GOLD));
            }
            if (stackOwner == null) {
                tooltip.add(new TranslatableComponent("item.companioncodex.companion_crest.tooltip.usage").m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    /**
     * Renders the tooltip preview from a {@link SharedPartySnapshot} of another player's party.
     */
    @OnlyIn(Dist.CLIENT)
    private static void appendSharedSnapshotPreview(List<Component> tooltip, SharedPartySnapshot snap) {
        appendPartyTooltip(tooltip, snap.max, snap.members);
    }

    /**
     * Renders the tooltip preview from the local codex cache.
     */
    @OnlyIn(Dist.CLIENT)
    private static void appendPartyPreview(List<Component> tooltip) {
        List<UUID> partyMembers = CodexClientCache.partyMembers;
        List<ItemStack> companions = CodexClientCache.companions;
        int partyMax = CodexClientCache.partySizeMax;

        // Nothing to show without party members.
        if (partyMembers == null || partyMembers.isEmpty()) {
            return;
        }

        // Map companion stacks by their companion UUID.
        Map<UUID, ItemStack> byUuid = new HashMap<>();
        // If two stacks share a companion UUID, the later one replaces the earlier. Stacks without
        // a readable UUID are left out.
        for (ItemStack cs : companions) {
            try {
                UUID cuid = CompanionItem.getCompanionUUID(cs);
                if (cuid != null) byUuid.put(cuid, cs);
            } catch (Throwable ignored) {}
        }

        // Convert the party into snapshot members, in party order.
        List<SharedPartySnapshot.Member> views = new ArrayList<>();
        for (UUID memberId : partyMembers) {
            ItemStack stack = byUuid.get(memberId);
            boolean present = stack != null && !stack.m_41619_();
            // Members with no matching companion stack get a placeholder name and level 0.
            String name = present ? readPetName(stack) : "(missing)";
            int lvl = present ? readLevel(stack) : 0;
            // The stack is null for members without a matching companion.
            views.add(SharedPartySnapshot.memberFromStack(name, lvl, false, stack));
        }

        appendPartyTooltip(tooltip, partyMax, views);
    }

    /**
     * Builds the party section of the tooltip: members, temporals, relics, the combined
     * Companion Challenge and the resulting curses.
     */
    @OnlyIn(Dist.CLIENT)
    private static void appendPartyTooltip(List<Component> tooltip, int partyMax, List<SharedPartySnapshot.Member> members) {
        // Nothing to render without members.
        if (members == null || members.isEmpty()) return;

        // The Companion Challenge relic is counted separately from the other relics.
        ResourceLocation challengeId = new ResourceLocation("the_vault", "companion_challenge");

        // Accumulators (linked to keep insertion order)
        LinkedHashMap<ResourceLocation, Integer> modifierTotal = new LinkedHashMap<>();       // Sum of relic instances
        LinkedHashMap<ResourceLocation, Integer> modifierCompanions = new LinkedHashMap<>(); // Count of companions providing the id
        LinkedHashMap<ResourceLocation, Integer> temporalCount = new LinkedHashMap<>();      // Sum of temporal instances
        LinkedHashMap<ResourceLocation, Integer> temporalCompanions = new LinkedHashMap<>(); // Count of companions providing the id
        int challengeTotal = 0;                                                               // Sum of Challenge relic occurrences
        int activeMembers = 0;                                                                // Count of present party members

        // Render Party Members
        tooltip.add(new TextComponent(""));
        // The count includes missing members, and the shown maximum is never below 1. For example,
        // 3 members with a max of 0 render as "(3/1)".
        tooltip.add(new TextComponent("Party" + " (" + members.size() + "/" + Math.max(1, partyMax) + "):")
                .m_130940_(ChatFormatting.GOLD));
        for (SharedPartySnapshot.Member m : members) {
            // Missing members are listed but skipped for every total, so they add no temporals,
            // relics, challenge or party size.
            if (m == null || !m.present) {
                tooltip.add(new TextComponent("  • (missing)").m_130940_(ChatFormatting.RED));
                continue;
            }
            tooltip.add(new TextComponent("  • " + m.name + " §7lvl " + m.level).m_130940_(ChatFormatting.WHITE));
            activeMembers++;

            // --- Accumulate Temporals, consolidated per member ---
            // Primary and extra temporals are merged so each id is counted once per member.
            LinkedHashMap<ResourceLocation, Integer> memberTemporals =
                    CodexExtraTemporals.consolidate(m.temporal, m.extraTemporals);
            for (var te : memberTemporals.entrySet()) {
                temporalCount.merge(te.getKey(), te.getValue(), Integer::sum);
                // Each member adds at most 1 per temporal id, because consolidation already merged
                // that member's primary and extra temporals.
                temporalCompanions.merge(te.getKey(), 1, Integer::sum);
            }

            // Relic ids this member provides, for counting companions per relic
            LinkedHashSet<ResourceLocation> seenThisMember = new LinkedHashSet<>();

            // --- Accumulate Modifiers ---
            for (ResourceLocation rid : m.relics) {
                // Skip nulls and leave the Challenge relic out of the relic list
                if (rid == null || rid.equals(challengeId)) continue;
                modifierTotal.merge(rid, 1, Integer::sum);
                seenThisMember.add(rid);
            }

            for (ResourceLocation rid : seenThisMember) {
                modifierCompanions.merge(rid, 1, Integer::sum);
            }
            // Challenge relics are left out of the relic list above, but their occurrences still
            // count here through the member's own counter.
            challengeTotal += m.challengeOccurrences;
        }

        // Render Aggregated Temporals (skipped if there are none)
        if (!temporalCount.isEmpty()) {
            tooltip.add(new TextComponent("Temporals:").m_130940_(ChatFormatting.AQUA));
            for (var e : temporalCount.entrySet()) {
                MutableComponent line = new TextComponent("  • " + displayName(e.getKey())).m_130940_(ChatFormatting.AQUA);
                // Suffix ×N only when there is more than one instance
                if (e.getValue() > 1) {
                    line = line.m_7220_(new TextComponent(" ×" + e.getValue()).m_130940_(ChatFormatting.WHITE));
                }
                tooltip.add(line);
            }
        }

        // Render Aggregated Modifiers (skipped if there are none)
        if (!modifierTotal.isEmpty()) {
            tooltip.add(new TextComponent("Relics:").m_130940_(ChatFormatting.GREEN));
            for (var e : modifierTotal.entrySet()) {
                MutableComponent line = new TextComponent("  • " + displayName(e.getKey())).m_130940_(ChatFormatting.GREEN);
                if (e.getValue() > 1) {
                    line = line.m_7220_(new TextComponent(" ×" + e.getValue()).m_130940_(ChatFormatting.WHITE));
                }
                tooltip.add(line);
            }
        }

        // Calculate combined Companion Challenge
        // relicChallenge counts Challenge relics on the companions.
        // partyChallenge adds the configured stacks for every member beyond the first.
        int relicChallenge = challengeTotal;
        // Only present members count toward party size, and the first one is free. With 4 present
        // members and 2 stacks per extra companion, extras is 3 and partyChallenge is 6. Adding 1
        // challenge relic gives a challengeSum of 7. A negative config value is clamped to 0.
        int extras = Math.max(0, activeMembers - 1);
        int cfgPerExtra = Math.max(0, CodexConfig.get().codex.challengeStacksPerExtraCompanion);
        int partyChallenge = extras * cfgPerExtra;
        int challengeSum = relicChallenge + partyChallenge;

        // Render combined challenge rows if present
        if (challengeSum > 0) {
            // All three rows appear whenever the sum is positive, even if one of the parts is 0.
            tooltip.add(new TextComponent("Companion Challenge: ").m_130940_(ChatFormatting.YELLOW)
                    .m_7220_(new TextComponent("×" + challengeSum).m_130940_(ChatFormatting.WHITE)));
            tooltip.add(new TextComponent("  • Companion").m_130940_(ChatFormatting.YELLOW)
                    .m_7220_(new TextComponent(" ×" + relicChallenge).m_130940_(ChatFormatting.WHITE)));
            tooltip.add(new TextComponent("  • Party size").m_130940_(ChatFormatting.YELLOW)
                    .m_7220_(new TextComponent(" ×" + partyChallenge).m_130940_(ChatFormatting.WHITE)));
        }

        // Calculate Party Curses
        // Counts modifier ids and temporal ids provided by two or more companions.
        int dupeModifiers = 0;
        // Only ids held by two or more companions count, not the instance totals. A single
        // companion with the same relic twice adds no duplicate.
        for (int c : modifierCompanions.values()) if (c > 1) dupeModifiers++;
        int dupeTemporals = 0;
        for (int c : temporalCompanions.values()) if (c > 1) dupeTemporals++;

        // The curse mode gets the duplicate counts and the combined challenge, including the
        // party-size share.
        int curses = CodexConfig.get().codex.curseMode().curseCount(dupeModifiers, dupeTemporals, challengeSum);

        // Render curse row if present
        if (curses > 0) {
            tooltip.add(new TextComponent("Curses: ").m_130940_(ChatFormatting.RED)
                    .m_7220_(new TextComponent("×" + curses).m_130940_(ChatFormatting.WHITE)));
        }
    }

    /** Reads the pet's name, falling back to the stack's hover name. */
    @OnlyIn(Dist.CLIENT)
    private static String readPetName(ItemStack stack) {
        try {
            String n = CompanionItem.getPetName(stack);
            if (n != null && !n.isEmpty()) return n;
        } catch (Throwable ignored) {}

        // Used when the pet name is null, empty or throws.
        return stack.m_41786_().getString();
    }

    /** Reads the pet's level safely (returns 0 on failure). */
    @OnlyIn(Dist.CLIENT)
    private static int readLevel(ItemStack stack) {
        try {
            return CompanionItem.getCompanionLevel(stack);
        } catch (Throwable t) {
            // Any failure reads as level 0, the same as a missing member.
            return 0;
        }
    }

    /** Resolves a modifier id to its display name, falling back to the id's path. */
    @OnlyIn(Dist.CLIENT)
    private static String displayName(ResourceLocation id) {
        try {
            // A modifier that is unregistered, has no display name or throws is shown by its id
            // path.
            return VaultModifierRegistry.getOpt(id)
                    .map(m -> m.getDisplayName())
                    .filter(s -> s != null && !s.isEmpty())
                    .orElse(id.m_135815_());
        } catch (Throwable t) {
            return id.m_135815_();
        }
    }

    // ------------------------------------------------------------------
    // Helpers for the rest of the mod to look up the player's crest.
    // ------------------------------------------------------------------

    /**
     * Returns the Companion Crest item stack equipped in one of the player's
     * Curios slots, or {@link Optional#empty()} if none is worn.
     */
    public static Optional<ItemStack> findEquipped(Player player) {
        // Only the first crest found is returned, even if several are worn.
        return CuriosApi.getCuriosHelper()
                .findFirstCurio(player, ModItems.COMPANION_CREST.get())
                .map(SlotResult::stack);
    }

    /** True if the player is wearing a Companion Crest that is bound to them. */
    public static boolean hasValidCrest(Player player) {
        // The check applies only to the first equipped crest. If that one belongs to someone else
        // this returns false, even when a second, bound crest is worn.
        return findEquipped(player).map(stack -> isBoundTo(stack, player)).orElse(false);
    }
}
