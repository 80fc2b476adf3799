package hu.sellalix.companioncodex.companion.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/**
 * One preset party: a name, an optional icon, an optional leader and the ordered member uuids.
 *
 * <p>Persisted as plain NBT (a {@code ListTag} of uuid strings + the leader uuid). Names are
 * sanitised on construction and on rename.</p>
 */
public final class SavedParty {

	private static final String KEY_ID = "Id";
	private static final String KEY_NAME = "Name";
	private static final String KEY_MEMBERS = "Members";
	private static final String KEY_LEADER = "Leader";
	private static final String KEY_ICON = "Icon";

	/** Hard cap on how many preset parties one player can keep. */
	public static final int MAX_PRESETS = 32;

	/** Longest sanitised party name; sanitizeName truncates to this. */
	public static final int MAX_NAME_LENGTH = 32;

	private final String id;
	private String name;
	/**
	 * The set keeps insertion order and drops duplicate uuids. The constructor also skips null
	 * entries, so members are unique, non-null and ordered.
	 */
	private final LinkedHashSet<UUID> members = new LinkedHashSet<>();
	private UUID leader;
	private ResourceLocation icon;

	public SavedParty(String id, String name, List<UUID> members, UUID leader, ResourceLocation icon) {
		// A null or blank id is replaced by a fresh random UUID string, so every party ends up
		// with a non-blank id.
		this.id = (id == null || id.isBlank()) ? UUID.randomUUID().toString() : id;
		this.name = sanitizeName(name);
		if (members != null) {
			for (UUID u : members) if (u != null) this.members.add(u);
		}
		this.leader = leader;
		this.icon = icon;
	}

	public String id() { return id; }
	public String name() { return name; }
	/**
	 * Callers get an unmodifiable copy, so membership cannot be changed through this list.
	 */
	public List<UUID> members() { return List.copyOf(members); }
	public UUID leader() { return leader; }
	public ResourceLocation icon() { return icon; }

	public void setName(String newName) { this.name = sanitizeName(newName); }

	public void setIcon(ResourceLocation newIcon) { this.icon = newIcon; }

	public void setLeader(UUID newLeader) { this.leader = newLeader; }

	/** Trim + length-cap a party name; null/blank falls back to "Party". */
	public static String sanitizeName(String raw) {
		String n = raw == null ? "" : raw.trim();
		// Truncation runs after the trim, so the result is at most 32 chars. A 40-char name keeps
		// its first 32, and a space that lands at the cut is kept.
		if (n.length() > MAX_NAME_LENGTH) n = n.substring(0, MAX_NAME_LENGTH);
		// Empty after trimming falls back to "Party", so a party name is never empty.
		return n.isEmpty() ? "Party" : n;
	}

	/** Serialises this party to NBT; leader and icon are written only when set. */
	public CompoundTag writeNbt() {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_(KEY_ID, this.id);
		tag.m_128359_(KEY_NAME, this.name);
		ListTag list = new ListTag();
		// Members are written in set order, so the order survives a write and read.
		for (UUID u : this.members) list.add(StringTag.m_129297_(u.toString()));
		tag.m_128365_(KEY_MEMBERS, list);
		if (this.leader != null) tag.m_128362_(KEY_LEADER, this.leader);
		if (this.icon != null) tag.m_128359_(KEY_ICON, this.icon.toString());
		return tag;
	}

	/** Null on a null tag; silently skips malformed uuids. */
	public static SavedParty readNbt(CompoundTag tag) {
		if (tag == null) return null;
		List<UUID> members = new ArrayList<>();
		ListTag list = tag.m_128437_(KEY_MEMBERS, 8 /* STRING */);
		for (int i = 0; i < list.size(); i++) {
			String s = list.m_128778_(i);
			// Empty entries are skipped before parsing. Unparseable ones are dropped by the catch,
			// and the rest keep their stored order.
			if (s == null || s.isEmpty()) continue;
			try { members.add(UUID.fromString(s)); }
			catch (IllegalArgumentException ignored) { /* drop malformed */ }
		}
		UUID leader = tag.m_128403_(KEY_LEADER) ? tag.m_128342_(KEY_LEADER) : null;
		ResourceLocation icon = null;
		if (tag.m_128425_(KEY_ICON, 8 /* STRING */)) {
			icon = ResourceLocation.m_135820_(tag.m_128461_(KEY_ICON));
		}
		// The constructor sanitises the stored name again and replaces a blank id, so a
		// hand-edited tag still yields a usable party.
		return new SavedParty(tag.m_128461_(KEY_ID), tag.m_128461_(KEY_NAME), members, leader, icon);
	}
}
