package hu.sellalix.companioncodex.companion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Reads the "extra temporal modifier" NBT stored on companion items and tracks which of
 * those extras have been spent per vault.
 *
 * Tag path: {@link #NBT_KEY} on the item root, a {@code ListTag} of plain
 * {@code StringTag} ids (one entry per extra).
 *
 * Read defensively: every accessor catches Throwable and degrades to "no extras" so the
 * codex still runs if this key is absent or malformed.
 */
public final class CodexExtraTemporals {

    /** Root-level key on the item's stored CompoundTag. */
    public static final String NBT_KEY = "LotusExtraTemporals";

    /** Root-level key on the item's stored CompoundTag: which extras have been spent.
     *  A CompoundTag keyed by the vault's UUID string, each value a ListTag of IntTag
     *  indices into {@link #read(ItemStack)}. Scoping by vault UUID means entries for
     *  other vaults are simply ignored. */
    public static final String USED_KEY = "CodexExtraTemporalUsed";

    /** NBT tag type ids. */
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;
    private static final int TAG_LIST = 9;
    private static final int TAG_INT = 3;

    private CodexExtraTemporals() {}

    /** True iff {@code stack} carries a non-empty extra-temporals list. Safe on any stack. */
    public static boolean has(ItemStack stack) {
        return count(stack) > 0;
    }

    /** Number of stored extras (each entry is one extra instance). */
    public static int count(ItemStack stack) {
        try {
            if (stack == null || stack.m_41619_()) return 0;
            CompoundTag tag = stack.m_41783_();
            // A key holding a non-list tag is treated as no extras.
            if (tag == null || !tag.m_128425_(NBT_KEY, TAG_LIST)) return 0;
            // Counts raw stored entries, including ones that read() later skips as empty or
            // unparsable.
            return tag.m_128437_(NBT_KEY, TAG_STRING).size();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Whether extra {@code extraIndex} has been spent for {@code vaultId}, via NBT.
     */
    public static boolean hasExtraUsed(ItemStack stack, UUID vaultId, int extraIndex) {
        try {
            // A negative index is never reported as spent.
            if (stack == null || stack.m_41619_() || vaultId == null || extraIndex < 0) return false;
            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128425_(USED_KEY, TAG_COMPOUND)) return false;
            CompoundTag used = tag.m_128469_(USED_KEY);
            String key = vaultId.toString();
            if (!used.m_128425_(key, TAG_LIST)) return false;
            ListTag list = used.m_128437_(key, TAG_INT);
            for (int i = 0; i < list.size(); i++) {
                if (list.m_128763_(i) == extraIndex) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * How many of the stored list's extra slots have been spent for {@code vaultId},
     * via NBT. Values are list indices into the stored list (unique by construction).
     */
    public static int countUsedExtras(ItemStack stack, UUID vaultId) {
        try {
            if (stack == null || stack.m_41619_() || vaultId == null) return 0;
            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128425_(USED_KEY, TAG_COMPOUND)) return 0;
            CompoundTag used = tag.m_128469_(USED_KEY);
            String key = vaultId.toString();
            if (!used.m_128425_(key, TAG_LIST)) return 0;
            // The size equals the number of distinct spent indices, because markExtraUsed never
            // stores the same index twice.
            return used.m_128437_(key, TAG_INT).size();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Marks extra {@code extraIndex} as spent for {@code vaultId}. No-op if already
     * marked. The entry is scoped to one vault UUID.
     */
    public static void markExtraUsed(ItemStack stack, UUID vaultId, int extraIndex) {
        try {
            if (stack == null || stack.m_41619_() || vaultId == null || extraIndex < 0) return;
            // Creates the root tag if it is missing, unlike the read paths, which return early on
            // a null tag.
            CompoundTag tag = stack.m_41784_();
            CompoundTag used = tag.m_128425_(USED_KEY, TAG_COMPOUND)
                    ? tag.m_128469_(USED_KEY) : new CompoundTag();
            String key = vaultId.toString();
            // The lists and compounds are written back at both levels below, so containers created
            // here get attached to the item.
            ListTag list = used.m_128425_(key, TAG_LIST) ? used.m_128437_(key, TAG_INT) : new ListTag();
            for (int i = 0; i < list.size(); i++) {
                // Rejecting repeats keeps the indices unique, which countUsedExtras relies on.
                if (list.m_128763_(i) == extraIndex) return; // already spent
            }
            list.add(IntTag.m_128679_(extraIndex));
            used.m_128365_(key, list);
            tag.m_128365_(USED_KEY, used);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Merges the main applied temporal with the stored extra list so repeated entries
     * stack visually. ORDER-PRESERVING: the main comes first, a modifier's first
     * appearance fixes its row position and later duplicates only bump the count.
     */
    public static java.util.LinkedHashMap<ResourceLocation, Integer> consolidate(
            ResourceLocation main, List<ResourceLocation> extras) {
        java.util.LinkedHashMap<ResourceLocation, Integer> out = new java.util.LinkedHashMap<>();
        try {
            // Seeding the main modifier first fixes its position; e.g. main A with extras [B, A,
            // B] gives {A=2, B=2}.
            if (main != null) out.put(main, 1);
            if (extras != null) {
                for (ResourceLocation id : extras) {
                    // Null entries are skipped and do not add to any count.
                    if (id == null) continue;
                    out.merge(id, 1, Integer::sum);
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** Returns the stored extra modifier ids, in stored order. Empty on any failure/absence. */
    public static List<ResourceLocation> read(ItemStack stack) {
        List<ResourceLocation> out = new ArrayList<>();
        try {
            if (stack == null || stack.m_41619_()) return out;
            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128425_(NBT_KEY, TAG_LIST)) return out;
            ListTag list = tag.m_128437_(NBT_KEY, TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                String s = list.m_128778_(i);
                // Empty strings and ids that fail to parse are skipped, so the result can be
                // shorter than count().
                if (s == null || s.isEmpty()) continue;
                ResourceLocation id = ResourceLocation.m_135820_(s);
                if (id != null) out.add(id);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }
}
