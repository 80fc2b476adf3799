package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.companion.CodexModifiers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Plain POJO carrying a small party snapshot across the wire. It is a
 * self-contained record: party size limit plus one flat entry per member.
 */
public final class SharedPartySnapshot {

	public final int max;
	public final List<Member> members;

	public SharedPartySnapshot(int max, List<Member> members) {
		this.max = max;
		// Null becomes an empty list; otherwise the list is copied, and List.copyOf rejects null
		// elements.
		this.members = members == null ? List.of() : List.copyOf(members);
	}

	public boolean isEmpty() {
		return members.isEmpty();
	}

	/** Per-member wire payload. Kept flat for stable, simple codec. */
	public static final class Member {
		public final String name;
		public final int level;
		public final boolean leader;
		/** Whether the member's stack was actually found on the target player. */
		public final boolean present;
		public final net.minecraft.resources.ResourceLocation temporal;
		public final java.util.List<net.minecraft.resources.ResourceLocation> relics;
		/** Count of challenge wrapper ids found in the relic and ancient relic lists. */
		public final int challengeOccurrences;
		/** Extra temporals read via {@link hu.sellalix.companioncodex.companion.CodexExtraTemporals}. */
		public final java.util.List<net.minecraft.resources.ResourceLocation> extraTemporals;

		public Member(String name, int level, boolean leader, boolean present,
		              net.minecraft.resources.ResourceLocation temporal,
		              java.util.List<net.minecraft.resources.ResourceLocation> relics,
		              int challengeOccurrences) {
			this(name, level, leader, present, temporal, relics, challengeOccurrences, java.util.List.of());
		}
		public Member(String name, int level, boolean leader, boolean present,
		              net.minecraft.resources.ResourceLocation temporal,
		              java.util.List<net.minecraft.resources.ResourceLocation> relics,
		              int challengeOccurrences,
		              java.util.List<net.minecraft.resources.ResourceLocation> extraTemporals) {
			this.name = name == null ? "" : name;
			this.level = level;
			this.leader = leader;
			this.present = present;
			this.temporal = temporal;
			this.relics = relics == null ? java.util.List.of() : java.util.List.copyOf(relics);
			// Negative counts are clamped, e.g. -3 is stored as 0.
			this.challengeOccurrences = Math.max(0, challengeOccurrences);
			this.extraTemporals = extraTemporals == null ? java.util.List.of() : java.util.List.copyOf(extraTemporals);
		}
	}

	/**
	 * Build a snapshot Member from a Vault companion stack. Returns a
	 * "missing" member when the stack is null/empty.
	 *
	 * <p>Challenge wrapper ids found in the relic and ancient relic lists are
	 * not listed as relics; instead their total number is carried in
	 * {@code challengeOccurrences}.
	 */
	public static Member memberFromStack(String name, int level, boolean leader, ItemStack stack) {
		// Relic id of the challenge wrapper; counted separately, never listed.
		final net.minecraft.resources.ResourceLocation challengeId = CodexModifiers.COMPANION_CHALLENGE;
		boolean present = stack != null && !stack.m_41619_();
		// A missing member carries no temporal, no relics, no extra temporals and a count of 0.
		if (!present) return new Member(name, level, leader, false, null, java.util.List.of(), 0);
		net.minecraft.resources.ResourceLocation temporal = null;
		try { temporal = iskallia.vault.item.CompanionItem.getTemporalModifier(stack).orElse(null); }
		catch (Throwable ignored) {}
		java.util.List<net.minecraft.resources.ResourceLocation> relicList = new java.util.ArrayList<>();
		// One-element array so the lambdas below can increment it.
		final int[] challenge = {0};
		// If reading throws part-way, the relics and count gathered so far are kept.
		try {
			iskallia.vault.item.CompanionItem.getAllRelics(stack).values().forEach(pair -> {
				for (net.minecraft.resources.ResourceLocation rid : pair.getSecond()) {
					if (rid == null) continue;
					// Example: relics [a, challenge, b] plus ancient [challenge] give relics [a,
					// b] and challengeOccurrences 2.
					if (rid.equals(challengeId)) challenge[0]++;
					else relicList.add(rid);
				}
			});
			iskallia.vault.item.CompanionItem.getAncientRelic(stack).ifPresent(pair -> {
				for (net.minecraft.resources.ResourceLocation rid : pair.getSecond()) {
					if (rid == null) continue;
					if (rid.equals(challengeId)) challenge[0]++;
					else relicList.add(rid);
				}
			});
		} catch (Throwable ignored) {}
		java.util.List<net.minecraft.resources.ResourceLocation> extraTemporals =
				java.util.List.of();
		try { extraTemporals = hu.sellalix.companioncodex.companion.CodexExtraTemporals.read(stack); }
		catch (Throwable ignored) {}
		return new Member(name, level, leader, true, temporal, relicList, challenge[0], extraTemporals);
	}

	/**
	 * Field order must match decode exactly. Decode accepts at most 64 members and 256 relics or
	 * extra temporals per member, and strings up to 256 chars.
	 */
	public void encode(FriendlyByteBuf buf) {
		buf.m_130130_(max);
		buf.m_130130_(members.size());
		for (Member m : members) {
			buf.m_130072_(m.name, 256);
			buf.m_130130_(m.level);
			buf.writeBoolean(m.leader);
			buf.writeBoolean(m.present);
			buf.writeBoolean(m.temporal != null);
			// The temporal string is written only after a true presence flag; decode reads it only
			// then.
			if (m.temporal != null) buf.m_130072_(m.temporal.toString(), 256);
			buf.m_130130_(m.relics.size());
			for (net.minecraft.resources.ResourceLocation r : m.relics) buf.m_130072_(r.toString(), 256);
			buf.m_130130_(m.challengeOccurrences);
			// Extra temporals are appended after challengeOccurrences;
			// the decoder treats this tail as optional.
			buf.m_130130_(m.extraTemporals.size());
			for (net.minecraft.resources.ResourceLocation r : m.extraTemporals) buf.m_130072_(r.toString(), 256);
		}
	}

	public static SharedPartySnapshot decode(FriendlyByteBuf buf) {
		int max = buf.m_130242_();
		int n = buf.m_130242_();
		// The count is checked before allocating, so an out-of-range value throws instead of
		// sizing a huge list.
		if (n < 0 || n > 64) throw new IllegalArgumentException("Party snapshot size out of range: " + n);
		List<Member> ms = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			String name = buf.m_130136_(256);
			int lvl = buf.m_130242_();
			boolean leader = buf.readBoolean();
			boolean present = buf.readBoolean();
			net.minecraft.resources.ResourceLocation temporal =
					buf.readBoolean() ? new net.minecraft.resources.ResourceLocation(buf.m_130136_(256)) : null;
			int rc = buf.m_130242_();
			// Same bound check for the relic list, 0 to 256.
			if (rc < 0 || rc > 256) throw new IllegalArgumentException("Relic count out of range: " + rc);
			java.util.List<net.minecraft.resources.ResourceLocation> relics = new ArrayList<>(rc);
			for (int r = 0; r < rc; r++) relics.add(new net.minecraft.resources.ResourceLocation(buf.m_130136_(256)));
			int challenge = buf.m_130242_();
			java.util.List<net.minecraft.resources.ResourceLocation> extras = java.util.List.of();
			// Tolerate senders that didn't include the extras tail.
			// If readable bytes remain we expect the extras count + IDs.
			if (buf.readableBytes() > 0) {
				int ec = buf.m_130242_();
				if (ec < 0 || ec > 256) throw new IllegalArgumentException("Extra temporal count out of range: " + ec);
				extras = new ArrayList<>(ec);
				for (int x = 0; x < ec; x++) extras.add(new net.minecraft.resources.ResourceLocation(buf.m_130136_(256)));
			}
			ms.add(new Member(name, lvl, leader, present, temporal, relics, challenge, extras));
		}
		return new SharedPartySnapshot(max, ms);
	}

	/**
	 * An empty snapshot reports max 0.
	 */
	public static SharedPartySnapshot empty() {
		return new SharedPartySnapshot(0, List.of());
	}
}
