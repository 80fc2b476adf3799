/*
 * Client-side mirror of the server's codex state. update replaces the companion list, party,
 * selection, leader, size limit and deposit flag in one call and rebuilds a UUID lookup over the
 * companions. The checksum, saved parties, editor and heal flags and the editor position are
 * public and are never set by update. reset returns every field to its default and runs on logout.
 * Fields are separate volatile statics assigned without a lock, so a reader during update can see
 * a mix of old and new values.
 */
package hu.sellalix.companioncodex.client;

import hu.sellalix.companioncodex.companion.data.SavedParty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CodexClientCache {

    private CodexClientCache() {}

    /**
     * Lists and maps are replaced whole and not mutated here; the defaults are immutable empty
     * collections.
     */
    public static volatile List<ItemStack> companions = List.of();

    public static volatile List<UUID> partyMembers = List.of();

    public static volatile Map<UUID, ItemStack> companionIndex = Map.of();

    public static volatile UUID selectedTemporal = null;

    public static volatile int selectedSlot = 0;

    public static volatile UUID leader = null;

    /**
     * Party size limit of 2 until the first update, and again after reset.
     */
    public static volatile int partySizeMax = 2;

    public static volatile long lastSyncMs = 0L;

    public static volatile boolean manualDeposit = true;
    public static volatile long lastChecksum = 0L;

    public static volatile List<SavedParty> savedParties = List.of();

    public static volatile boolean editorAvailable = false;

    public static volatile boolean healAvailable = false;

    public static volatile BlockPos editorCodexPos = null;

    public static void update(List<ItemStack> companions, List<UUID> partyMembers,
                              UUID selectedTemporal, int selectedSlot, UUID leader,
                              int partySizeMax, boolean manualDeposit) {
        CodexClientCache.companions = companions;
        CodexClientCache.partyMembers = partyMembers;
        // companionIndex is derived from the same list, so it must be rebuilt on every update to
        // stay consistent with companions.
        CodexClientCache.companionIndex = buildIndex(companions);
        CodexClientCache.selectedTemporal = selectedTemporal;
        // Negative slots are clamped, e.g. -3 is stored as 0; values above the list size are kept
        // as given.
        CodexClientCache.selectedSlot = Math.max(0, selectedSlot);
        CodexClientCache.leader = leader;
        CodexClientCache.partySizeMax = partySizeMax;
        CodexClientCache.manualDeposit = manualDeposit;
        // Stamped with the client's own wall clock at the moment of the update.
        CodexClientCache.lastSyncMs = System.currentTimeMillis();
    }

    public static void reset() {
        companions = List.of();
        partyMembers = List.of();
        companionIndex = Map.of();
        selectedTemporal = null;
        selectedSlot = 0;
        leader = null;
        partySizeMax = 2;
        manualDeposit = true;
        lastChecksum = 0L;
        savedParties = List.of();
        editorAvailable = false;
        healAvailable = false;
        editorCodexPos = null;
        lastSyncMs = 0L;
    }

    private static Map<UUID, ItemStack> buildIndex(List<ItemStack> companions) {
        // Null or empty input yields an immutable empty map rather than a new HashMap.
        if (companions == null || companions.isEmpty()) return Map.of();
        HashMap<UUID, ItemStack> idx = new HashMap<>(companions.size() * 2);
        for (ItemStack s : companions) {
            CompoundTag tag = s.m_41783_();
            if (tag == null || !tag.m_128441_("CompanionUUID")) continue;
            try {
                // For a UUID that appears twice, putIfAbsent keeps the first stack; a malformed
                // UUID string makes fromString throw, and that stack is skipped without affecting
                // the rest.
                idx.putIfAbsent(UUID.fromString(tag.m_128461_("CompanionUUID")), s);
            } catch (Throwable ignored) {}
        }
        return idx;
    }

    public static boolean hasParty() {
        return !partyMembers.isEmpty();
    }
}
