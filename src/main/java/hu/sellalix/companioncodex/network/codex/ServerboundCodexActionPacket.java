package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.companion.CodexSnackHealing;
import hu.sellalix.companioncodex.companion.block.CodexEditorAccess;
import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.data.SavedParty;
import hu.sellalix.companioncodex.companion.party.PartySizeProvider;
import hu.sellalix.companioncodex.companion.pet.PartyPetManager;
import hu.sellalix.companioncodex.item.CompanionCrestItem;

import iskallia.vault.item.CompanionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One packet carries every codex grid action. Fields an action doesn't use are still encoded with
 * their defaults.
 */
public class ServerboundCodexActionPacket {

    private static final Logger LOGGER = LogManager.getLogger("CompanionCodex/Codex/Net");

    public enum Action {
        ADD_FROM_INV,     // intArg = source slot in player inventory
        TAKE_TO_INV,      // uuidArg = companion UUID to remove
        SET_PARTY,        // uuidList = new party order
        GRANT_CREST,      // puts a new crest into the player inventory
        SELECT_TEMPORAL,  // uuidArg = companion UUID whose temporal becomes the active one
        TOGGLE_FAVOURITE, // uuidArg = companion to mark / unmark as favourite
        SAVE_PARTY,       // uuidList = preset party order; uuidArg = preset leader; stringArg = name + buttonIcon
        DELETE_PARTY,     // stringArg = preset id
        OPEN_EDITOR,      // uuidArg = companion to open in the Codex Editor
        HEAL_COMPANION    // uuidArg = companion to heal
    }

    /** NBT marker for favourited companions in the codex grid. */
    public static final String FAVOURITE_TAG = "CodexFavourite";

    public final Action action;
    public final int intArg;
    public final UUID uuidArg;
    public final List<UUID> uuidList;
    /**
     * Free-form String argument used by SAVE_PARTY (preset name) and DELETE_PARTY (preset id).
     *
     * <p>Layout for SAVE_PARTY: characters up to the first NUL (0x00) are the preset NAME; everything
     * after the first NUL is the preset's BUTTON ICON ResourceLocation
     * ({@code namespace:path} or just {@code path}).
     * DELETE_PARTY callers send the preset id with no NUL separator.
     */
    public final String stringArg;

    public ServerboundCodexActionPacket(Action action, int intArg, UUID uuidArg, List<UUID> uuidList) {
        this(action, intArg, uuidArg, uuidList, "");
    }

    public ServerboundCodexActionPacket(Action action, int intArg, UUID uuidArg, List<UUID> uuidList, String stringArg) {
        this.action = action;
        this.intArg = intArg;
        this.uuidArg = uuidArg;
        // A null list becomes empty so encode can always write a size followed by the entries.
        this.uuidList = uuidList == null ? List.of() : uuidList;
        this.stringArg = stringArg == null ? "" : stringArg;
    }

    public static void encode(ServerboundCodexActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.intArg);
        buf.writeBoolean(msg.uuidArg != null);
        if (msg.uuidArg != null) buf.m_130077_(msg.uuidArg);
        buf.m_130130_(msg.uuidList.size());
        for (UUID u : msg.uuidList) buf.m_130077_(u);
        // The same 128 limit is passed when decoding. For SAVE_PARTY it covers the name, the NUL
        // and the icon together.
        buf.m_130072_(msg.stringArg, 128);
    }

    public static ServerboundCodexActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        int intArg = buf.m_130242_();
        UUID uuidArg = buf.readBoolean() ? buf.m_130259_() : null;
        int n = buf.m_130242_();
        // The count is range-checked before it is used as the ArrayList capacity. Out-of-range
        // counts throw during decode.
        if (n < 0 || n > 256) throw new IllegalArgumentException("Codex packet uuidList size out of range: " + n);
        List<UUID> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(buf.m_130259_());
        // stringArg may be absent; treat no remaining bytes as empty.
        String stringArg = buf.readableBytes() > 0 ? buf.m_130136_(128) : "";
        return new ServerboundCodexActionPacket(action, intArg, uuidArg, list, stringArg);
    }

    public static void handle(ServerboundCodexActionPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Every action, including OPEN_EDITOR, requires the codex menu to be the player's open
            // container.
            AbstractContainerMenu open = player.f_36096_;
            if (!(open instanceof CompanionCodexMenu)) {
                // No live codex menu - reject.
                return;
            }
            CompanionCodexMenu menu = (CompanionCodexMenu) open;
            if (!menu.m_6875_(player)) return;

            PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
            ServerLevel overworld = player.m_20194_().m_129783_();

            // Inventory-moving actions (ADD_FROM_INV, TAKE_TO_INV) and HEAL_COMPANION
            // are only allowed when the storage allows manual deposit.
            if ((msg.action == Action.ADD_FROM_INV
                    || msg.action == Action.TAKE_TO_INV
                    || msg.action == Action.HEAL_COMPANION)
                    && !storage.allowsManualDeposit()) {
                return;
            }

            // OPEN_EDITOR is handled outside the try/catch below and skips the state refresh.
            if (msg.action == Action.OPEN_EDITOR) {
                CodexEditorAccess.open(player, msg.uuidArg);
                return;
            }

            try {
                switch (msg.action) {
                    case ADD_FROM_INV -> addFromInv(player, storage, overworld, msg.intArg);
                    case TAKE_TO_INV -> takeToInv(player, storage, overworld, msg.uuidArg);
                    case SET_PARTY -> setParty(player, storage, overworld, msg.uuidList);
                    case GRANT_CREST -> grantCrest(player);
                    case SELECT_TEMPORAL -> selectTemporal(player, storage, overworld, msg.uuidArg);
                    case TOGGLE_FAVOURITE -> toggleFavourite(player, storage, overworld, msg.uuidArg);
                    case SAVE_PARTY -> savePartyPreset(player, storage, overworld, msg);
                    case DELETE_PARTY -> storage.deleteParty(overworld, msg.stringArg);
                    case HEAL_COMPANION -> CodexSnackHealing.heal(player, msg.uuidArg);
                    default -> {}
                }
            } catch (Throwable err) {
                LOGGER.warn("Codex action {} failed for {}: {}", msg.action, player.m_36316_().getName(), err.getMessage());
            }

            // Refresh cached pet state and push updates so the client menu reflects the new
            // storage/party state.
            PartyPetManager.invalidate(player);
            menu.broadcastState();
        });
    }

    /**
     * SAVE_PARTY: read the uuidList/uuidArg/stringArg fields, build a {@link SavedParty}
     * under a freshly generated id, and store it.
     */
    private static void savePartyPreset(ServerPlayer player, PlayerCompanionStorage storage,
                                        ServerLevel overworld, ServerboundCodexActionPacket msg) {
        // Keep only non-null UUIDs present in the codex; require at least one.
        List<UUID> valid = new ArrayList<>();
        // Null or unknown UUIDs are dropped and the order of the rest is kept. Duplicates are not
        // removed here.
        for (UUID uuid : msg.uuidList) {
            if (uuid != null && storage.findByCompanionUUID(uuid).isPresent()) valid.add(uuid);
        }
        if (valid.isEmpty()) {
            player.m_6352_(new TextComponent("§7Nothing to save - the party is empty."), player.m_142081_());
            return;
        }
        // Split off the optional buttonIcon that follows a NUL character.
        String rawString = msg.stringArg == null ? "" : msg.stringArg;
        String presetName = rawString;
        ResourceLocation buttonIcon = null;
        // For example, "Boss run\0minecraft:diamond_sword" gives the name "Boss run" and that
        // icon. Without a NUL the whole string is the name and the icon stays null.
        int sep = rawString.indexOf('\0');
        if (sep >= 0) {
            presetName = rawString.substring(0, sep);
            buttonIcon = ResourceLocation.m_135820_(rawString.substring(sep + 1));
        }
        // Pick a sensible leader: the packet's chosen leader if it's part of the list, else the first entry.
        UUID leader = msg.uuidArg != null && valid.contains(msg.uuidArg) ? msg.uuidArg : valid.get(0);
        // Each save gets a new random id, so saving never replaces an existing preset. The same
        // name saved twice makes two presets.
        String id = UUID.randomUUID().toString();
        SavedParty preset = new SavedParty(id, presetName, valid, leader, buttonIcon);
        if (!storage.saveParty(overworld, preset)) {
            // Any false return is reported as the limit. The 32 appears only in this message.
            player.m_6352_(new TextComponent("§7Preset limit reached (32)."), player.m_142081_());
        }
    }

    /**
     * Toggle the {@link #FAVOURITE_TAG} NBT marker on the named companion and update the
     * codex storage so the change persists.
     */
    private static void toggleFavourite(ServerPlayer player, PlayerCompanionStorage storage, ServerLevel overworld, UUID companionUUID) {
        if (companionUUID == null) return;
        Optional<ItemStack> match = storage.findByCompanionUUID(companionUUID);
        if (match.isEmpty()) return;
        ItemStack stack = match.get();
        CompoundTag companionTag = stack.m_41784_();
        // Unfavouriting removes the key instead of writing false.
        if (companionTag.m_128471_(FAVOURITE_TAG)) {
            companionTag.m_128473_(FAVOURITE_TAG);
        } else {
            companionTag.m_128379_(FAVOURITE_TAG, true);
        }
        // The tag was changed on the stack in place, so it must be written back for the change to
        // persist.
        storage.updateCompanion(overworld, stack);
    }

    private static void addFromInv(ServerPlayer player, PlayerCompanionStorage storage, ServerLevel overworld, int srcSlot) {
        Inventory inv = player.m_150109_();
        // Out-of-range slot indexes are ignored silently.
        if (srcSlot < 0 || srcSlot >= inv.m_6643_()) return;
        ItemStack stack = inv.m_8020_(srcSlot);
        if (stack.m_41619_()) return;
        if (!(stack.m_41720_() instanceof CompanionItem)) {
            player.m_6352_(new TextComponent("§cThat item is not a companion."), player.m_142081_());
            return;
        }
        UUID owner = CompanionItem.getOwner(stack);
        // Companions with no owner are accepted. Only a different owner is refused.
        if (owner != null && !owner.equals(player.m_142081_())) {
            player.m_6352_(new TextComponent("§cThat companion is bound to another player."), player.m_142081_());
            return;
        }
        boolean accepted = storage.addCompanion(overworld, stack);
        if (accepted) {
            // Clear the whole stack from the source slot.
            inv.m_8016_(srcSlot);
            inv.m_6596_();
        }
    }

    private static void takeToInv(ServerPlayer player, PlayerCompanionStorage storage, ServerLevel overworld, UUID companionUUID) {
        if (companionUUID == null) return;
        // Refuse while this companion is a member of a vault-bound party.
        if (storage.isMemberOfBoundParty(companionUUID)) {
            player.m_6352_(new TextComponent(
                    "§cThat companion is currently in your active vault party."),
                    player.m_142081_());
            return;
        }
        ItemStack removed;
        try {
            removed = storage.removeCompanion(overworld, companionUUID);
        } catch (IllegalStateException ise) {
            // Storage refused the removal; relay its message and abort.
            player.m_6352_(new TextComponent("§c" + ise.getMessage()), player.m_142081_());
            return;
        }
        // An empty result means nothing was removed, and no message is sent.
        if (removed.m_41619_()) return;
        // Prefer to keep in player inventory; if full, drop near player.
        if (!player.m_150109_().m_36054_(removed)) {
            // If the inventory can't take it, the companion is dropped in the world rather than
            // lost.
            player.m_36176_(removed, false);
        }
    }

    private static void setParty(ServerPlayer player, PlayerCompanionStorage storage, ServerLevel overworld, List<UUID> uuids) {
        // Filter to only codex-contained UUIDs, then cap to the player's party size.
        List<UUID> validated = new ArrayList<>();
        for (UUID u : uuids) {
            // Unknown entries are filtered before capping so they don't take party slots. For
            // example, with cap 3, [A, X, B, C, D] where X is unknown becomes [A, B, C].
            if (storage.findByCompanionUUID(u).isPresent()) validated.add(u);
        }
        int cap = PartySizeProvider.compute(player);
        List<UUID> capped = validated.size() <= cap ? validated : validated.subList(0, cap);
        storage.setParty(overworld, capped);
    }

    private static void grantCrest(ServerPlayer player) {
        // One crest per player.
        if (CompanionCrestItem.hasValidCrest(player)) {
            player.m_6352_(new TextComponent(
                    "§7You are already wearing a Companion Crest."), player.m_142081_());
            return;
        }
        ItemStack crest = CompanionCrestItem.createFor(player);
        // With a full inventory the crest is dropped at the player instead.
        if (!player.m_150109_().m_36054_(crest)) player.m_36176_(crest, false);
    }

    private static void selectTemporal(ServerPlayer player, PlayerCompanionStorage storage, ServerLevel overworld, UUID companionUUID) {
        if (companionUUID == null) return;
        // Only the companion is stored and selectedSlot is left as it was. The activation packet
        // looks this UUID up in the codex when it is used.
        storage.mutateParty(overworld, p -> p.setSelectedTemporal(companionUUID));
    }
}
