package hu.sellalix.companioncodex.companion.data;

import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.config.CodexConfig;

import iskallia.vault.item.CompanionItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-player companion archive, persisted as one
 * {@code &lt;world&gt;/data/&lt;subdir&gt;/&lt;uuid&gt;.dat} NBT file per owner.
 *
 * <p>Thread-safety: every public mutating method takes {@link #lock}.</p>
 *
 * <p>Schema (v1):
 * <pre>
 *   {
 *     Version: 1,
 *     Owner: UUID,                // for sanity check on load
 *     Companions: ListTag[CompoundTag] // ItemStack.save
 *     Party: CompoundTag (optional; PartyData.writeNbt)
 *     LastModified: LongTag (epoch ms)
 *     CraftedCodex: ByteTag (0/1)
 *     LastCodexPos: LongTag (only when a codex marker is set; BlockPos.asLong)
 *     LastCodexDim: StringTag (only when a codex marker is set; ResourceLocation)
 *     SavedParties: ListTag[CompoundTag] // SavedParty.writeNbt
 *   }
 * </pre>
 */
public final class PlayerCompanionStorage {

    private static final Logger LOGGER = LogManager.getLogger("CompanionCodex/Codex"); private static final int CURRENT_VERSION = 1;
    public static final String DEFAULT_SUBDIR = "companion_codex";
    private static final String EXT = ".dat";

    private static final String KEY_VERSION = "Version";
    private static final String KEY_OWNER = "Owner";
    private static final String KEY_COMPANIONS = "Companions";
    private static final String KEY_PARTY = "Party";
    private static final String KEY_LAST_MODIFIED = "LastModified";
    private static final String KEY_CRAFTED = "CraftedCodex";
    private static final String KEY_PRESETS = "SavedParties";
    /** BlockPos (LongTag) of the last codex the player opened; only meaningful
     *  together with {@link #KEY_LAST_CODEX_DIM}. */
    private static final String KEY_LAST_CODEX_POS = "LastCodexPos";
    /** {@code ResourceLocation.toString()} of the dimension the codex was last
     *  opened in. */
    private static final String KEY_LAST_CODEX_DIM = "LastCodexDim";

    /** Owner of this storage (server-side UUID). */
    private final UUID owner;
    /**
     * World-save data sub-directory storing this player's .dat files. Defaults
     * to {@link #DEFAULT_SUBDIR} when null or empty.
     */
    private final String subdir;
    /**
     * Whether this player may use the manual paste-an-item deposit path.
     * Defaults to {@code true}; sync writes go through {@link #upsertSynced}
     * regardless of this flag.
     */
    private final boolean manualDepositAllowed;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Insertion order is kept. Every entry has a companion UUID, no UUID appears twice, and
     * uuidIndex maps each UUID to its current position in this list.
     */
    private final List<ItemStack> companions = new ArrayList<>();
    /** Index from {@link CompanionItem#getCompanionUUID} -> index into companions. Always rebuilt on load. */
    private final Map<UUID, Integer> uuidIndex = new HashMap<>();
    private PartyData party;
    /**
     * Saved party formations (up to 32).
     * Independent from the live {@link #party}.
     */
    private final java.util.List<SavedParty> savedParties = new java.util.ArrayList<>();
    /**
     * Set to {@code true} the first time the player crafts a codex. Never cleared.
     */
    private boolean craftedCodex = false;
    /** Last codex totem the player opened. Both nullable; valid only when set together. */
    private BlockPos lastCodexPos = null;
    private ResourceLocation lastCodexDim = null;

    private PlayerCompanionStorage(UUID owner) {
        this(owner, DEFAULT_SUBDIR, true);
    }

    private PlayerCompanionStorage(UUID owner, String subdir, boolean manualDepositAllowed) {
        this.owner = owner;
        // A null or empty subdir falls back to the default, so files go under
        // data/companion_codex.
        this.subdir = subdir == null || subdir.isEmpty() ? DEFAULT_SUBDIR : subdir;
        this.manualDepositAllowed = manualDepositAllowed;
    }

    /** {@code true} when manual paste-a-companion deposits are permitted. See field doc. */
    public boolean allowsManualDeposit() { return manualDepositAllowed; }

    /** Sub-directory under {@code <world>/data/} backing this storage. */
    public String getSubdir() { return subdir; }

    /**
     * Resolve the on-disk file under {@code subdir}. This is the single path
     * helper every save/load path resolves through.
     */
    private static File pathFor(ServerLevel level, UUID playerUuid, String subdir) {
        File worldRoot = level.m_142572_().m_129843_(LevelResource.f_78182_).toFile();
        // The subdir is joined as given, so a value containing a separator nests deeper under
        // data.
        File dir = new File(worldRoot, "data/" + subdir);
        return new File(dir, playerUuid.toString() + EXT);
    }

    /**
     * Load the storage for {@code playerUuid} from disk, creating an empty in-memory
     * instance if the file is missing or corrupt.
     */
    public static PlayerCompanionStorage loadOrEmpty(ServerLevel overworld, UUID playerUuid) {
        return loadOrEmpty(overworld, playerUuid, DEFAULT_SUBDIR, true);
    }

    /**
     * Full loader: resolve the on-disk file under {@code subdir} and stamp the
     * result with {@code manualDepositAllowed}.
     */
    public static PlayerCompanionStorage loadOrEmpty(ServerLevel overworld, UUID playerUuid,
                                                     String subdir, boolean manualDepositAllowed) {
        PlayerCompanionStorage storage = new PlayerCompanionStorage(playerUuid, subdir, manualDepositAllowed);
        File file = pathFor(overworld, playerUuid, storage.subdir);
        // A missing file is the normal first-use case and is not logged.
        if (!file.exists()) {
            return storage;
        }

        // Any read or parse failure still returns a usable storage instead of throwing to the
        // caller.
        try {
            CompoundTag tag = NbtIo.m_128937_(file);
            storage.deserialize(tag);
        } catch (IOException ioe) {
            LOGGER.warn("Failed to read codex file {} - starting empty: {}", file.getName(), ioe.getMessage());
        } catch (RuntimeException re) {
            LOGGER.warn("Corrupt codex file {} - starting empty: {}", file.getName(), re.getMessage());
        }
        return storage;
    }

    private void deserialize(CompoundTag tag) {
        if (tag.m_128403_(KEY_OWNER)) {
            UUID stored = tag.m_128342_(KEY_OWNER);
            if (!stored.equals(owner)) {
                // The instance stays empty because nothing has been read yet. A file without an
                // Owner tag skips this check and loads.
                LOGGER.warn("Codex file owner mismatch (expected {}, found {}); refusing load", owner, stored);
                return;
            }
        }

        companions.clear();
        uuidIndex.clear();
        // 10 = compound tag type
        ListTag list = tag.m_128437_(KEY_COMPANIONS, 10);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            // Empty stacks are dropped without a warning.
            if (stack.m_41619_()) {
                continue;
            }
            UUID cuid = readCompanionUUID(stack);
            if (cuid == null) {
                LOGGER.warn("Codex companion at index {} has no CompanionUUID - skipping", i);
                continue;
            }
            // The first occurrence wins, so every UUID maps to exactly one position.
            if (uuidIndex.containsKey(cuid)) {
                LOGGER.warn("Codex companion UUID {} duplicated - keeping first occurrence", cuid);
                continue;
            }
            // Record the position before adding: companions.size() is the index the stack is about
            // to take, e.g. 3 when three are already kept.
            uuidIndex.put(cuid, companions.size());
            companions.add(stack);
        }

        // Restored after the companion list so members can be checked against uuidIndex; members
        // whose companions were skipped above are dropped.
        if (tag.m_128425_(KEY_PARTY, 10)) {
            PartyData restored = PartyData.readNbt(tag.m_128469_(KEY_PARTY));
            // Drop members that no longer exist in the companion list.
            boolean changed = false;
            for (UUID member : restored.members()) {
                if (!uuidIndex.containsKey(member)) {
                    restored.removeMember(member);
                    changed = true;
                }
            }
            // A party left empty after pruning is not kept, so party is null rather than an empty
            // object.
            if (!restored.isEmpty()) {
                party = restored;
            } else if (changed) {
                LOGGER.info("Pruned stale party members on load for {}", owner);
            }
        }
        // Absent KEY_CRAFTED -> false.
        craftedCodex = tag.m_128471_(KEY_CRAFTED);
        // Both must be present for the codex marker to be valid; otherwise reset to "absent".
        lastCodexPos = null;
        lastCodexDim = null;
        // 4 = long tag, 8 = string tag
        if (tag.m_128425_(KEY_LAST_CODEX_POS, 4) && tag.m_128425_(KEY_LAST_CODEX_DIM, 8)) {
            ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_(KEY_LAST_CODEX_DIM));
            if (dim != null) {
                lastCodexPos = BlockPos.m_122022_(tag.m_128454_(KEY_LAST_CODEX_POS));
                lastCodexDim = dim;
            }
        }
        savedParties.clear();
        // 9 = list tag
        if (tag.m_128425_(KEY_PRESETS, 9)) {
            ListTag presets = tag.m_128437_(KEY_PRESETS, 10);
            for (int i = 0; i < presets.size(); i++) {
                // Presets that readNbt returns as null are skipped, not kept as placeholders.
                SavedParty sp = SavedParty.readNbt(presets.m_128728_(i));
                if (sp != null) {
                    savedParties.add(sp);
                }
            }
        }
    }

    // -- Saved party presets --

    /** Read-only copy of saved party formations. */
    public java.util.List<SavedParty> savedParties() {
        lock.lock();
        try {
            return java.util.List.copyOf(savedParties);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Persist {@code preset}, replacing any existing entry with the same id.
     * Returns {@code false} when {@code preset} is null or the storage is
     * already at the cap of 32 presets.
     */
    public boolean saveParty(ServerLevel overworld, SavedParty preset) {
        if (preset == null) return false;
        lock.lock();
        try {
            // Replace by id if exists (matches "save with same name" semantics).
            savedParties.removeIf(p -> p.id().equals(preset.id()));
            // The cap is checked after the same-id entry is removed, so overwriting an existing
            // preset succeeds even at 32; only a new id is refused there.
            if (savedParties.size() >= SavedParty.MAX_PRESETS) return false;
            savedParties.add(preset);
            scheduleFlush(overworld);
            return true;
        } finally {
            lock.unlock();
        }
    }

    /** Delete the preset with the given {@code id}. Returns whether anything was removed. */
    public boolean deleteParty(ServerLevel overworld, String id) {
        if (id == null) return false;
        lock.lock();
        try {
            boolean removed = savedParties.removeIf(p -> p.id().equals(id));
            if (removed) scheduleFlush(overworld);
            return removed;
        } finally {
            lock.unlock();
        }
    }

    public java.util.Optional<SavedParty> findPreset(String id) {
        if (id == null) return java.util.Optional.empty();
        lock.lock();
        try {
            for (SavedParty p : savedParties) {
                // The first preset with a matching id is returned as stored, not copied.
                if (p.id().equals(id)) return java.util.Optional.of(p);
            }
            return java.util.Optional.empty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Process-global, single-threaded writer for the codex disk writes. The
     * thread is a daemon so it doesn't block JVM exit. Mutations put a
     * snapshot + destination into the pending slots; the executor writes the
     * latest one via a temp file and move. Torn down by
     * {@link #shutdownSaveExecutor}.
     */
    private static final java.util.concurrent.ExecutorService SAVE_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                // As a daemon it does not keep the JVM alive, so writes still queued at exit are
                // dropped unless shutdownSaveExecutor ran first.
                Thread t = new Thread(r, "Codex-Saver");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    /**
     * Slot for the most-recent pending write request. Each enqueue overwrites
     * the slot ("last writer wins"); a drain that finds it empty does nothing.
     */
    private final java.util.concurrent.atomic.AtomicReference<CompoundTag> pendingSnapshot
            = new java.util.concurrent.atomic.AtomicReference<>();
    private final java.util.concurrent.atomic.AtomicReference<File> pendingTarget
            = new java.util.concurrent.atomic.AtomicReference<>();

    /**
     * Every caller holds the lock, so serialize() sees a consistent state and later mutations
     * cannot change the snapshot after capture. The GUI push runs first, on the calling thread.
     */
    private void scheduleFlush(ServerLevel overworld) {
        // Push fresh state to the owner's open codex GUI, if any, so no edit
        // path can forget to refresh the client view.
        notifyOwnerCodex(overworld);
        // Capture state on the calling thread so further mutations on this
        // storage don't race with the writer thread. If a previously-scheduled
        // write hasn't run yet, this overwrite is harmless - the executor
        // always reads the latest slot contents.
        CompoundTag snapshot = serialize();
        File target = pathFor(overworld, owner, subdir);
        // The target is set first, so a drain that takes this snapshot also finds its target.
        pendingTarget.set(target);
        pendingSnapshot.set(snapshot);
        try {
            // One task is enqueued per call, but the tasks share the single pending slot: the
            // first to run writes the newest snapshot and the rest find the slot empty and return,
            // so a burst of edits collapses into few writes.
            SAVE_EXECUTOR.execute(this::drainPendingWrite);
        } catch (java.util.concurrent.RejectedExecutionException ree) {
            // Executor shut down - fall back to a synchronous write so the
            // in-memory edit isn't lost.
            drainPendingWrite();
        }
    }

    /**
     * Best-effort push of the current state to the player's open
     * {@link CompanionCodexMenu}. No-op when the owner is offline or no
     * codex GUI is open. Any failure is swallowed.
     */
    private void notifyOwnerCodex(ServerLevel overworld) {
        try {
            if (overworld == null || overworld.m_142572_() == null) return;
            net.minecraft.server.level.ServerPlayer sp =
                    overworld.m_142572_().m_6846_().m_11259_(owner);
            if (sp == null) return;
            // Pushes only when the player's open menu is the codex menu.
            if (!(sp.f_36096_ instanceof CompanionCodexMenu)) return;
            CompanionCodexMenu.pushStateToClient(sp);
        } catch (Throwable ignored) {
            // Never propagate a codex-push failure back into storage logic.
        }
    }

    /**
     * Refresh the owner's open codex GUI, if any. {@code overworld} may be
     * {@code null}, in which case nothing is pushed.
     */
    public void notifyCodexDirty(ServerLevel overworld) {
        notifyOwnerCodex(overworld);
    }

    /** Drain the most-recent pending write request to disk. */
    private void drainPendingWrite() {
        // The snapshot slot is taken and cleared so a later task finds nothing to write. The
        // target is only read, so a newer snapshot set meanwhile still finds it.
        CompoundTag snapshot = pendingSnapshot.getAndSet(null);
        File target = pendingTarget.get();
        if (snapshot == null || target == null) {
            // Another task already drained this slot.
            return;
        }
        File parent = target.getParentFile();
        // The temp file sits in the target's own directory so the rename stays on one filesystem,
        // where an atomic replace is possible and a reader never sees a half-written file.
        File tmp = new File(parent, target.getName() + ".tmp");
        try {
            if (!parent.exists()) {
                // mkdirs also returns false when another thread created the directory first, so
                // existence is checked again before failing.
                if (!parent.mkdirs() && !parent.exists()) {
                    throw new IOException("Could not create data dir " + parent);
                }
            }
            NbtIo.m_128944_(snapshot, tmp);
            try {
                Files.move(tmp.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFail) {
                // Used when the filesystem refuses an atomic move; this replace may not be atomic,
                // but the finished temp file still overwrites the target in one step.
                Files.move(tmp.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable t) {
            LOGGER.error("Async codex save failed for {} - in-memory state is still correct: {}",
                    owner, t.toString());
        }
    }

    /**
     * Block the calling thread until any pending write has been flushed to
     * disk, waiting at most {@code maxMillis}.
     */
    void awaitPendingWrite(long maxMillis) {
        // Enqueue a sentinel after whatever the most-recent
        // scheduleFlush() pushed; once it runs, every prior task on the
        // executor has drained.
        java.util.concurrent.CompletableFuture<Void> barrier =
                new java.util.concurrent.CompletableFuture<>();
        try {
            // The executor is single-threaded and runs tasks in submission order, so when this
            // task finishes every write queued before it has also finished.
            SAVE_EXECUTOR.execute(() -> {
                try { drainPendingWrite(); }
                finally { barrier.complete(null); }
            });
        } catch (java.util.concurrent.RejectedExecutionException ree) {
            // Executor already shut down - do a synchronous drain so we
            // never lose an in-memory edit.
            drainPendingWrite();
            return;
        }
        try {
            // On timeout the failure is only logged; the queued write still runs later on the
            // saver thread.
            barrier.get(maxMillis, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            LOGGER.warn("Codex pending writes did not drain in time for {}: {}",
                    owner, t.toString());
        }
    }

    /**
     * Tear down the process-global save executor. Subsequent
     * {@link #scheduleFlush} calls are routed through
     * {@link #drainPendingWrite} synchronously (the
     * {@code RejectedExecutionException} branch).
     */
    static void shutdownSaveExecutor() {
        // Queued writes still run after shutdown(); shutdownNow interrupts whatever is left after
        // the 10 s wait.
        SAVE_EXECUTOR.shutdown();
        try {
            if (!SAVE_EXECUTOR.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.warn("Codex save executor did not terminate within 10 s; forcing shutdownNow");
                SAVE_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException ie) {
            // Restore the interrupt flag for the caller after forcing the shutdown.
            Thread.currentThread().interrupt();
            SAVE_EXECUTOR.shutdownNow();
        }
    }

    /**
     * Build an NBT snapshot of the current state.
     */
    private CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(KEY_VERSION, CURRENT_VERSION);
        tag.m_128362_(KEY_OWNER, owner);

        ListTag list = new ListTag();
        for (ItemStack stack : companions) {
            list.add(stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_(KEY_COMPANIONS, list);

        if (party != null && !party.isEmpty()) {
            tag.m_128365_(KEY_PARTY, party.writeNbt());
        }

        // The timestamp is taken when the snapshot is built, not when it reaches disk.
        tag.m_128356_(KEY_LAST_MODIFIED, System.currentTimeMillis());
        tag.m_128379_(KEY_CRAFTED, craftedCodex);
        // Written only as a pair, mirroring the check on load.
        if (lastCodexPos != null && lastCodexDim != null) {
            tag.m_128356_(KEY_LAST_CODEX_POS, lastCodexPos.m_121878_());
            tag.m_128359_(KEY_LAST_CODEX_DIM, lastCodexDim.toString());
        }
        ListTag presets = new ListTag();
        for (SavedParty sp : savedParties) {
            presets.add(sp.writeNbt());
        }
        tag.m_128365_(KEY_PRESETS, presets);
        return tag;
    }

    // -- Public API --

    public UUID getOwner() { return owner; }

    public int size() {
        lock.lock();
        try {
            return companions.size();
        } finally {
            lock.unlock();
        }
    }

    /** Snapshot of the list of stored companions (copies, safe to mutate). */
    public List<ItemStack> snapshot() {
        lock.lock();
        try {
            List<ItemStack> out = new ArrayList<>(companions.size());
            for (ItemStack s : companions) {
                out.add(s.m_41777_());
            }
            return out;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Order-sensitive fingerprint of the stored companion set (and their
     * attached NBT). Not a cryptographic hash; collisions are acceptable.
     */
    public long contentChecksum() {
        lock.lock();
        try {
            // Long arithmetic wraps on overflow. With no companions the result is 31 *
            // 1125899906842597 + 0 = 34902897112120507.
            long h = 1125899906842597L;
            for (ItemStack s : companions) {
                net.minecraft.nbt.CompoundTag tag = s.m_41783_();
                h = 31L * h + (tag == null ? 0 : tag.hashCode());
            }
            // Mixing in the count makes the result depend on the number of entries as well as on
            // their tags.
            return 31L * h + companions.size();
        } finally {
            lock.unlock();
        }
    }

    /** All currently-stored companion UUIDs (unordered copy). */
    public Set<UUID> storedUUIDs() {
        lock.lock();
        try {
            return new HashSet<>(uuidIndex.keySet());
        } finally {
            lock.unlock();
        }
    }

    /** O(1) lookup by UUID. Returns a copy of the stored ItemStack. */
    public Optional<ItemStack> findByCompanionUUID(UUID cuid) {
        if (cuid == null) return Optional.empty();
        lock.lock();
        try {
            Integer idx = uuidIndex.get(cuid);
            // Returns a copy so callers cannot change the stored stack.
            return idx == null ? Optional.empty() : Optional.of(companions.get(idx).m_41777_());
        } finally {
            lock.unlock();
        }
    }

    /** The owner's current party, or empty. Caller must not mutate. */
    public Optional<PartyData> getParty() {
        lock.lock();
        try {
            // Returns the live party object, not a copy.
            return Optional.ofNullable(party);
        } finally {
            lock.unlock();
        }
    }

    /** Add a companion. No-op if the stack is not a companion item, its UUID is already stored, or the cap is reached. */
    public boolean addCompanion(ServerLevel overworld, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (!(stack.m_41720_() instanceof CompanionItem)) return false;
        UUID cuid = readCompanionUUID(stack);
        if (cuid == null) return false;
        // A companion bound to a DIFFERENT player must not land in this
        // player's codex. An unowned stack (owner null) is accepted.
        UUID stackOwner = CompanionItem.getOwner(stack);
        if (stackOwner != null && !stackOwner.equals(owner)) return false;
        lock.lock();
        try {
            if (uuidIndex.containsKey(cuid)) return false;
            // A negative value means no cap; 0 refuses every new companion. Replacing an existing
            // entry is not counted against it.
            int max = CodexConfig.get().codex.maxCompanionsPerPlayer;
            if (max >= 0 && companions.size() >= max) return false;
            // The stored stack is a copy, so later changes to the caller's stack do not reach the
            // archive.
            ItemStack copy = stack.m_41777_();
            copy.m_41764_(1);
            int idx = companions.size();
            companions.add(copy);
            uuidIndex.put(cuid, idx);
            scheduleFlush(overworld);
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Remove a companion by UUID. If the UUID belongs to a party member, it is
     * automatically removed from the party too. Returns the removed stack, or
     * empty if not found.
     *
     * <p>Throws {@link IllegalStateException} when the target is in a
     * {@linkplain PartyData#boundVaultId() vault-bound} party.</p>
     */
    public ItemStack removeCompanion(ServerLevel overworld, UUID cuid) {
        if (cuid == null) return ItemStack.f_41583_;
        lock.lock();
        try {
            Integer idx = uuidIndex.get(cuid);
            if (idx == null) return ItemStack.f_41583_;
            // Thrown before anything changes, so the list, index and party stay as they were.
            if (isMemberOfBoundPartyLocked(cuid)) {
                throw new IllegalStateException("Companion is bound to an active vault party");
            }
            // The cast matters: with an Integer argument Java would pick remove(Object) and look
            // for an equal element, while the int form removes by position and shifts every later
            // entry down by one.
            ItemStack removed = companions.remove((int) idx);
            // Removal shifts positions, so every index past the removed one is stale; e.g.
            // removing slot 1 of [A,B,C] leaves C at 1 while the map still says 2. A full rebuild
            // restores the mapping.
            rebuildIndexLocked();
            // Strip from party
            if (party != null && party.contains(cuid)) {
                party.removeMember(cuid);
                if (party.isEmpty()) party = null;
            }
            scheduleFlush(overworld);
            return removed;
        } finally {
            lock.unlock();
        }
    }

    /** Replace a stored companion's ItemStack (e.g. after XP change). Index unchanged. */
    public boolean updateCompanion(ServerLevel overworld, ItemStack newStack) {
        if (newStack == null || newStack.m_41619_()) return false;
        UUID cuid = readCompanionUUID(newStack);
        if (cuid == null) return false;
        lock.lock();
        try {
            Integer idx = uuidIndex.get(cuid);
            if (idx == null) return false;
            ItemStack copy = newStack.m_41777_();
            copy.m_41764_(1);
            companions.set(idx, copy);
            scheduleFlush(overworld);
            return true;
        } finally {
            lock.unlock();
        }
    }

    /** {@code true} once the player has ever crafted a codex; never reset. */
    public boolean hasCraftedCodex() {
        lock.lock();
        try {
            return craftedCodex;
        } finally {
            lock.unlock();
        }
    }

    /** Last-opened codex BlockPos, or {@code null} if never opened. Guaranteed to be set together with {@link #getLastCodexDim()}. */
    public BlockPos getLastCodexPos() {
        lock.lock();
        try {
            return lastCodexPos;
        } finally {
            lock.unlock();
        }
    }

    /** Last-opened codex dimension; pairs with {@link #getLastCodexPos()}. */
    public ResourceLocation getLastCodexDim() {
        lock.lock();
        try {
            return lastCodexDim;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Record the codex the player just opened. Triggers a flush only when the
     * (dim, pos) tuple actually changed - same-codex re-opens are no-ops.
     * A {@code null} dim or pos is ignored.
     */
    public void markCodexUsed(ServerLevel overworld, ResourceLocation dim, BlockPos pos) {
        if (dim == null || pos == null) return;
        lock.lock();
        try {
            // On the first call both fields are null, so equals is false and the marker is always
            // recorded and flushed.
            if (dim.equals(lastCodexDim) && pos.equals(lastCodexPos)) return;
            lastCodexDim = dim;
            lastCodexPos = pos.m_7949_();
            scheduleFlush(overworld);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Mark that the player has crafted a codex. Idempotent; cheap on hot path.
     */
    public void markCraftedCodex(ServerLevel overworld) {
        lock.lock();
        try {
            if (craftedCodex) return;
            craftedCodex = true;
            scheduleFlush(overworld);
        } finally {
            lock.unlock();
        }
    }

    /** Set or clear the party. All provided UUIDs must exist in storage. */
    public boolean setParty(ServerLevel overworld, Collection<UUID> memberUUIDs) {
        lock.lock();
        try {
            PartyData prev = this.party;
            // Clearing schedules a flush even when there was no party.
            if (memberUUIDs == null || memberUUIDs.isEmpty()) {
                this.party = null;
            } else {
                PartyData fresh = new PartyData();
                for (UUID u : memberUUIDs) {
                    // One unknown UUID rejects the whole request: the previous party stays and
                    // nothing is flushed.
                    if (!uuidIndex.containsKey(u)) {
                        this.party = prev;
                        return false;
                    }
                    fresh.addMember(u);
                }
                this.party = fresh;
            }
            scheduleFlush(overworld);
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drop the current party entirely. Idempotent — no-op (and no flush)
     * when there is no current party.
     */
    public void disbandParty(ServerLevel overworld) {
        lock.lock();
        try {
            if (party == null) return;
            this.party = null;
            scheduleFlush(overworld);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Run {@code mutation} against the live party object. No-op when no
     * party is set. After the consumer returns the party is disbanded
     * if it has become empty, and a flush is scheduled.
     *
     * @return {@code true} if there was a party and {@code mutation} ran;
     *         {@code false} otherwise.
     */
    public boolean mutateParty(ServerLevel overworld, java.util.function.Consumer<PartyData> mutation) {
        lock.lock();
        try {
            if (party == null) return false;
            // Runs under the lock. The lock is reentrant, so the consumer may call other methods
            // of this storage on the same thread.
            mutation.accept(party);
            // Keeps the rule that a party object is never left empty; a flush is scheduled even
            // when the consumer changed nothing.
            if (party.isEmpty()) party = null;
            scheduleFlush(overworld);
            return true;
        } finally {
            lock.unlock();
        }
    }

    private void rebuildIndexLocked() {
        uuidIndex.clear();
        for (int i = 0; i < companions.size(); i++) {
            // Entries without a UUID are left out of the index.
            UUID u = readCompanionUUID(companions.get(i));
            if (u != null) uuidIndex.put(u, i);
        }
    }

    private boolean isMemberOfBoundPartyLocked(UUID cuid) {
        return party != null && party.boundVaultId().isPresent() && party.contains(cuid);
    }

    public boolean isMemberOfBoundParty(UUID cuid) {
        lock.lock();
        try {
            return isMemberOfBoundPartyLocked(cuid);
        } finally {
            lock.unlock();
        }
    }

    private static UUID readCompanionUUID(ItemStack stack) {
        try {
            // Any exception from the helper counts as "no UUID", so callers reject the stack
            // rather than fail.
            return CompanionItem.getCompanionUUID(stack);
        } catch (Throwable t) {
            // Treat any failure of the helper as "no UUID".
            return null;
        }
    }

    /**
     * Insert or replace a synced companion by its UUID. Replacing an existing
     * entry always succeeds; a new entry is rejected once the
     * {@code maxCompanionsPerPlayer} cap is reached. Does not check the item
     * type or owner.
     */
    public boolean upsertSynced(ServerLevel overworld, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        UUID cuid = readCompanionUUID(stack);
        if (cuid == null) return false;
        lock.lock();
        try {
            // Copied before the branch so both the replace and insert paths store a private stack.
            ItemStack copy = stack.m_41777_();
            copy.m_41764_(1);
            Integer idx = uuidIndex.get(cuid);
            if (idx != null) {
                companions.set(idx, copy);
            } else {
                // Same cap rule as addCompanion, applied only to UUIDs not yet stored.
                int max = CodexConfig.get().codex.maxCompanionsPerPlayer;
                if (max >= 0 && companions.size() >= max) return false;
                uuidIndex.put(cuid, companions.size());
                companions.add(copy);
            }
            scheduleFlush(overworld);
            return true;
        } finally {
            lock.unlock();
        }
    }

    /** Schedule a write and wait up to 3 s for it to reach disk. */
    void flushIfNeeded(ServerLevel overworld) {
        lock.lock();
        try {
            scheduleFlush(overworld);
        } finally {
            lock.unlock();
        }
        // Waits outside the lock so other threads can keep mutating this storage during the
        // up-to-3 s wait.
        awaitPendingWrite(3_000L);
    }

    /** Accessor used by sub-systems that need read-only access without duplicating copies. */
    List<ItemStack> companionsUnsafe() {
        // A read-only view backed by the live list, not a copy, so it shows later changes.
        return Collections.unmodifiableList(companions);
    }

    @Override
    public String toString() {
        return "PlayerCompanionStorage[owner=" + owner + ", size=" + size()
                + ", party=" + (party == null ? "none" : party.size() + " members") + "]";
    }

    /**
     * Returns the server's overworld.
     */
    static ServerLevel overworldOf(MinecraftServer server) {
        return server.m_129783_();
    }
}
