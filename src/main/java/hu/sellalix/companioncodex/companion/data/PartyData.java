/*
 * Models a party of companion UUIDs kept in insertion order with duplicates ignored, along with a
 * selected member and slot, a leader, an optional vault id and a creation time. Getters repair
 * stale state: a selection that is not a member reads as empty, and a missing or foreign leader
 * reads as the first member. Mutators ignore null and non-member ids. Removing the selected member
 * or the leader hands that role to the first remaining member. readNbt reverses writeNbt, skips
 * malformed member strings, and applies the same repairs to a loaded selection and leader.
 */
package hu.sellalix.companioncodex.companion.data;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * A party: ordered member UUIDs plus the selected member, leader and
 * optional vault binding, with NBT persistence.
 */
public final class PartyData {

    private static final String KEY_MEMBERS = "Members";
    private static final String KEY_SELECTED = "Selected";
    private static final String KEY_SELECTED_SLOT = "SelectedSlot";
    private static final String KEY_LEADER = "Leader";
    private static final String KEY_VAULT_ID = "VaultId";
    private static final String KEY_ASSEMBLED_AT = "AssembledAt";

    /**
     * Insertion order defines the first member used by every fallback, and it also sets the order
     * that selection cycling walks.
     */
    private final LinkedHashSet<UUID> members = new LinkedHashSet<>();
    private UUID selectedTemporal;
    /**
     * Index into the selected member's slots; it is reset to 0 whenever the selection moves
     * without an explicit slot.
     */
    private int selectedSlot = 0;
    private UUID leader;
    private UUID boundVaultId;
    /**
     * Epoch milliseconds taken at construction; readNbt overwrites it only when the tag has the
     * key.
     */
    private long assembledAt;

    public PartyData() {
        this.assembledAt = System.currentTimeMillis();
    }

    // -- Accessors -----------------------------------------------------

    public List<UUID> members() {
        // Returns an immutable copy, so callers cannot change the membership through the list.
        return List.copyOf(members);
    }

    public int size() {
        return members.size();
    }

    public boolean isEmpty() {
        return members.isEmpty();
    }

    public boolean contains(UUID companionUUID) {
        return companionUUID != null && members.contains(companionUUID);
    }

    public Optional<UUID> selectedTemporal() {
        if (selectedTemporal == null) return Optional.empty();
        // The field is checked against current membership instead of being trusted as it stands.
        if (!members.contains(selectedTemporal)) return Optional.empty();
        return Optional.of(selectedTemporal);
    }

    /** Saved selection slot, never negative. */
    public int selectedSlot() {
        return Math.max(0, selectedSlot);
    }

    public Optional<UUID> leader() {
        if (members.isEmpty()) return Optional.empty();
        if (leader != null && members.contains(leader)) return Optional.of(leader);
        // With no valid leader stored, the earliest-added member serves as leader; for members [A,
        // B] and leader null, this yields A.
        return Optional.of(members.iterator().next());
    }

    public Optional<UUID> boundVaultId() {
        return Optional.ofNullable(boundVaultId);
    }

    public long assembledAt() {
        return assembledAt;
    }

    // -- Mutators ------------------------------------------------------

    public void addMember(UUID companionUUID) {
        if (companionUUID == null) return;
        boolean wasEmpty = members.isEmpty();
        members.add(companionUUID);
        // The first member added becomes the selection. The leader is set only when the party was
        // empty before this call.
        if (selectedTemporal == null) selectedTemporal = companionUUID;
        if (wasEmpty && leader == null) leader = companionUUID;
    }

    public boolean removeMember(UUID companionUUID) {
        if (companionUUID == null) return false;
        boolean wasSelected = companionUUID.equals(selectedTemporal);
        boolean wasLeader = companionUUID.equals(leader);
        boolean removed = members.remove(companionUUID);
        if (!removed) return false;
        if (wasSelected) {
            // For members A, B, C with B selected, removing B selects A at slot 0.
            selectedTemporal = members.isEmpty() ? null : members.iterator().next();
            selectedSlot = 0;
        }
        if (wasLeader) {
            leader = members.isEmpty() ? null : members.iterator().next();
        }
        return true;
    }

    public void setSelectedTemporal(UUID companionUUID) {
        if (companionUUID != null && members.contains(companionUUID)) {
            selectedTemporal = companionUUID;
            selectedSlot = 0; // selecting without a slot resets it
        }
    }

    /**
     * Marks companionUUID as the selected member and records its slot
     * (clamped to 0 or above). Ignored for non-members.
     */
    public void setSelected(UUID companionUUID, int slot) {
        if (companionUUID != null && members.contains(companionUUID)) {
            selectedTemporal = companionUUID;
            selectedSlot = Math.max(0, slot);
        }
    }

    /** Steps the (member, slot) selection one position forward, wrapping around. */
    public void cycleSelectionForward(Map<UUID, Integer> slotCounts) {
        cycleSelection(slotCounts, 1);
    }

    /** Steps the (member, slot) selection one position backward, wrapping around. */
    public void cycleSelectionBackward(Map<UUID, Integer> slotCounts) {
        cycleSelection(slotCounts, -1);
    }

    /**
     * Members in order, each spanning its slot count from slotCounts (1 when absent). With no
     * current selection, forward starts at the first position and backward at the last.
     */
    private void cycleSelection(Map<UUID, Integer> slotCounts, int step) {
        // Worked example with members A (2 slots), B (absent from the map, so 1) and C (3): total
        // is 6. With C at slot 1 selected, current is 3+1=4. Stepping forward gives target 5,
        // which passes A (5-2=3) and B (3-1=2) and lands on C at slot 2. Stepping backward from A
        // slot 0 gives floorMod(-1, 6)=5, the same C slot 2.
        int total = 0;
        int current = -1;
        UUID selected = selectedTemporal().orElse(null);
        for (UUID u : members) {
            int slots = Math.max(1, slotCounts.getOrDefault(u, 1));
            // A saved slot beyond the member's count is clamped to that member's last slot, so
            // current always lies inside that member's span.
            if (u.equals(selected)) current = total + Math.min(selectedSlot(), slots - 1);
            total += slots;
        }
        // total is zero only when there are no members, because each member contributes at least
        // one slot.
        if (total == 0) return;
        int target = current < 0 ? (step > 0 ? 0 : total - 1) : Math.floorMod(current + step, total);
        for (UUID u : members) {
            int slots = Math.max(1, slotCounts.getOrDefault(u, 1));
            if (target < slots) {
                setSelected(u, target);
                return;
            }
            target -= slots;
        }
    }

    public void setLeader(UUID companionUUID) {
        if (companionUUID != null && members.contains(companionUUID)) {
            leader = companionUUID;
        }
    }

    /**
     * No check is made here; any id is stored, and passing null has the same effect as
     * unbindFromVault.
     */
    public void bindToVault(UUID vaultId) {
        this.boundVaultId = vaultId;
    }

    public void unbindFromVault() {
        this.boundVaultId = null;
    }

    // -- Persistence ---------------------------------------------------

    public CompoundTag writeNbt() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (UUID u : members) {
            list.add(StringTag.m_129297_(u.toString()));
        }
        tag.m_128365_(KEY_MEMBERS, list);
        // The selection, leader and vault id are omitted when null, while SelectedSlot is always
        // written, clamped to 0 or above.
        if (selectedTemporal != null) tag.m_128362_(KEY_SELECTED, selectedTemporal);
        tag.m_128405_(KEY_SELECTED_SLOT, Math.max(0, selectedSlot));
        if (leader != null) tag.m_128362_(KEY_LEADER, leader);
        if (boundVaultId != null) tag.m_128362_(KEY_VAULT_ID, boundVaultId);
        tag.m_128356_(KEY_ASSEMBLED_AT, assembledAt);
        return tag;
    }

    public static PartyData readNbt(CompoundTag tag) {
        // The constructor stamps the current time, which stays in place when the tag has no
        // AssembledAt.
        PartyData p = new PartyData();
        p.members.clear();
        // Type 8 is the NBT string tag type, matching the StringTag entries that writeNbt
        // produces.
        ListTag list = tag.m_128437_(KEY_MEMBERS, 8);
        for (int i = 0; i < list.size(); i++) {
            String s = list.m_128778_(i);
            // Empty or unparseable entries are dropped, so the loaded party can be smaller than
            // the stored list.
            if (s == null || s.isEmpty()) continue;
            try {
                p.members.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed entries.
            }
        }
        if (tag.m_128403_(KEY_SELECTED)) p.selectedTemporal = tag.m_128342_(KEY_SELECTED);
        if (tag.m_128441_(KEY_SELECTED_SLOT)) p.selectedSlot = Math.max(0, tag.m_128451_(KEY_SELECTED_SLOT));
        if (tag.m_128403_(KEY_LEADER)) p.leader = tag.m_128342_(KEY_LEADER);
        if (tag.m_128403_(KEY_VAULT_ID)) p.boundVaultId = tag.m_128342_(KEY_VAULT_ID);
        if (tag.m_128441_(KEY_ASSEMBLED_AT)) p.assembledAt = tag.m_128454_(KEY_ASSEMBLED_AT);
        // A selection or leader that is not among the loaded members falls back to the first
        // member, or to null when the party is empty.
        if (p.selectedTemporal != null && !p.members.contains(p.selectedTemporal)) {
            p.selectedTemporal = p.members.isEmpty() ? null : p.members.iterator().next();
            p.selectedSlot = 0;
        }
        if (p.leader != null && !p.members.contains(p.leader)) {
            p.leader = p.members.isEmpty() ? null : p.members.iterator().next();
        }
        return p;
    }

    /** Checks that every member is contained in the given stored set. */
    public boolean allReferencedBy(Set<UUID> storedUUIDs) {
        // A null set fails the check, while an empty party passes for any non-null set.
        if (storedUUIDs == null) return false;
        for (UUID u : members) if (!storedUUIDs.contains(u)) return false;
        return true;
    }
}
