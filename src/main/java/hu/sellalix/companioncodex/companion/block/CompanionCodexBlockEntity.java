package hu.sellalix.companioncodex.companion.block;

import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.pet.PartyPetManager;
import hu.sellalix.companioncodex.registry.ModBlockEntities;

import iskallia.vault.block.entity.CompanionHomeTileEntity;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity backing {@link CompanionCodexBlock}. Extends
 * {@link CompanionHomeTileEntity} so a companion container can edit a stored companion
 * during an editor session; it also keeps the codex owner.
 */
public class CompanionCodexBlockEntity extends CompanionHomeTileEntity {

    private static final String KEY_OWNER = "Owner";
    private static final String KEY_OWNER_NAME = "OwnerName";
    private static final String KEY_COMPANION = "companion";

    /**
     * Null until a player places the block, or until a saved Owner entry loads.
     */
    @Nullable private UUID ownerUUID;
    private String ownerName = "";

    /**
     * While set, the companion slot reads and writes this companion in the editor's
     * storage (see {@link CodexEditorAccess}). Sessions are not persisted to NBT.
     */
    @Nullable private UUID editorPlayer;
    /**
     * Set together with editorPlayer. releaseSessionCompanion clears only this field, leaving the
     * session held by its player, with an empty slot, until endEditorSession.
     */
    @Nullable private UUID editorCompanion;

    public CompanionCodexBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public BlockEntityType<?> m_58903_() {
        return ModBlockEntities.COMPANION_CODEX.get();
    }

    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name != null ? name : "";
        m_6596_();
        // Clients are notified only from the server side.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Nullable
    public UUID getOwnerUUID() { return ownerUUID; }

    public String getOwnerName() { return ownerName; }

    public boolean canAccess(ServerPlayer player) {
        return true;
    }

    /**
     * Starts an editor session bound to this companion's stored item (looked up by UUID
     * in the player's storage). Refuses when absent or held by another player.
     */
    public boolean beginEditorSession(ServerPlayer player, UUID companionUUID) {
        if (player == null || companionUUID == null) return false;
        // The same player may begin again; this replaces the bound companion.
        if (this.editorPlayer != null && !this.editorPlayer.equals(player.m_142081_())) return false;
        PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
        ItemStack stack = storage.findByCompanionUUID(companionUUID).orElse(ItemStack.f_41583_);
        // No session starts and nothing changes when the companion is not in storage.
        if (stack.m_41619_()) return false;
        this.editorPlayer = player.m_142081_();
        this.editorCompanion = companionUUID;
        // super bypasses this class's setCompanion, so seeding never writes back to storage.
        super.setCompanion(stack); // seed; getCompanion() re-reads storage while bound
        return true;
    }

    public void endEditorSession(@Nullable UUID playerUUID) {
        if (this.editorPlayer == null) return;
        // Null ends anyone's session; a non-null id ends only that holder's session.
        if (playerUUID != null && !this.editorPlayer.equals(playerUUID)) return;
        this.editorPlayer = null;
        this.editorCompanion = null;
        // The fields are already cleared and super is used, so the empty stack resets only the
        // local copy. It never reaches the release path that removes the companion from storage.
        super.setCompanion(ItemStack.f_41583_);
    }

    @Nullable public UUID getEditorPlayer() { return editorPlayer; }

    public boolean isEditorFor(@Nullable UUID playerUUID) {
        return editorPlayer != null && editorPlayer.equals(playerUUID);
    }

    /** True when another player occupies the single editor slot. */
    public boolean isEditorBusyFor(UUID playerUUID) {
        return editorPlayer != null && !editorPlayer.equals(playerUUID);
    }

    @Override
    public ItemStack getCompanion() {
        // On the server, storage is the source of truth; the local copy is read only off the
        // server.
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            if (editorPlayer == null || editorCompanion == null) return ItemStack.f_41583_;
            // getOrLoad by the editor's UUID lets reads work even if the editor is offline.
            PlayerCompanionStorage storage = CompanionStorageRegistry.getOrLoad(serverLevel.m_142572_(), editorPlayer);
            return storage.findByCompanionUUID(editorCompanion).orElse(ItemStack.f_41583_);
        }
        return super.getCompanion();
    }

    @Override
    public void setCompanion(ItemStack stack) {
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            // Without a bound session every write is dropped, including the local copy.
            if (editorPlayer == null || editorCompanion == null) return;
            super.setCompanion(stack); // keep a local copy
            // Storage writes always go through the overworld, whatever dimension the codex is in.
            ServerLevel overworld = serverLevel.m_142572_().m_129783_();
            PlayerCompanionStorage storage = CompanionStorageRegistry.getOrLoad(serverLevel.m_142572_(), editorPlayer);
            ServerPlayer owner = serverLevel.m_142572_().m_6846_().m_11259_(editorPlayer);
            // Emptying the slot deletes the companion from storage, not just from the codex.
            if (stack.m_41619_()) {
                // Slot cleared: the companion is released from storage.
                releaseSessionCompanion(storage, overworld, owner);
                return;
            }
            // Only edits to the bound companion are written back — a stray slot change
            // must not become a storage duplicate.
            UUID stackUUID = CompanionItem.getCompanionUUID(stack);
            // A mismatched or unidentified stack still updates the local copy above but never
            // reaches storage.
            if (stackUUID == null || !stackUUID.equals(editorCompanion)) return;
            storage.updateCompanion(overworld, stack);
            storage.notifyCodexDirty(overworld);
            // Rebuild the owner's party pets from the edited item.
            if (owner != null) {
                PartyPetManager.invalidate(owner);
            }
            return;
        }
        super.setCompanion(stack);
    }

    /**
     * Removes the editor session's companion from storage, leaving its party first if it
     * is in a bound party.
     */
    private void releaseSessionCompanion(PlayerCompanionStorage storage, ServerLevel overworld,
                                         @Nullable ServerPlayer owner) {
        UUID companionUUID = editorCompanion;
        // Later slot writes hit the early return in setCompanion instead of touching a removed
        // companion.
        editorCompanion = null; // unbind before removal
        // The companion leaves its party before it is removed from storage.
        if (storage.isMemberOfBoundParty(companionUUID)) {
            storage.mutateParty(overworld, party -> party.removeMember(companionUUID));
        }
        storage.removeCompanion(overworld, companionUUID);
        storage.notifyCodexDirty(overworld);
        if (owner != null) {
            PartyPetManager.invalidate(owner);
        }
    }

    public void openMenuFor(ServerPlayer player) {
        if (refuseInVault(player)) return;
        MenuProvider provider = new SimpleMenuProvider(
                (containerId, inv, p) -> new CompanionCodexMenu(containerId, inv, this.f_58858_, (ServerPlayer) p),
                new TranslatableComponent("block.companioncodex.companion_codex"));
        NetworkHooks.openGui(player, provider, buf -> buf.m_130064_(this.f_58858_));
        // Push the initial state to the newly opened menu.
        if (player.f_36096_ instanceof CompanionCodexMenu menu) {
            menu.broadcastStateTo(player);
        }
    }

    /** Opens the codex menu without a block, positioned at the player. */
    public static void openFloatingMenuFor(ServerPlayer player) {
        if (refuseInVault(player)) return;
        MenuProvider provider = new SimpleMenuProvider(
                (containerId, inv, p) -> new CompanionCodexMenu(containerId, inv, p.m_142538_(), (ServerPlayer) p),
                new TranslatableComponent("block.companioncodex.companion_codex"));
        NetworkHooks.openGui(player, provider, buf -> buf.m_130064_(player.m_142538_()));
        if (player.f_36096_ instanceof CompanionCodexMenu menu) {
            menu.broadcastStateTo(player);
        }
    }

    /** The codex can't be opened while inside a vault instance. */
    private static boolean refuseInVault(ServerPlayer player) {
        if (ServerVaults.get(player.m_183503_()).isEmpty()) return false;
        player.m_6352_(new TextComponent(
                "§7The Companion Codex is not available inside a vault."), player.m_142081_());
        return true;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Missing keys leave the current owner values unchanged.
        if (tag.m_128403_(KEY_OWNER)) ownerUUID = tag.m_128342_(KEY_OWNER);
        if (tag.m_128441_(KEY_OWNER_NAME)) ownerName = tag.m_128461_(KEY_OWNER_NAME);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Overwrite the parent's "companion" entry with an empty tag; session companions
        // are not saved with the block.
        tag.m_128365_(KEY_COMPANION, new CompoundTag());
        writeOwner(tag);
    }

    private void writeOwner(CompoundTag tag) {
        if (ownerUUID != null) tag.m_128362_(KEY_OWNER, ownerUUID);
        if (ownerName != null) tag.m_128359_(KEY_OWNER_NAME, ownerName);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // This calls the parent's writer directly, so the update tag keeps the companion entry
        // that the saved form blanks. That is how the client receives the bound companion.
        super.m_183515_(tag);
        writeOwner(tag);
        return tag;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt) {
        // A packet without a tag is ignored. Otherwise it loads through m_142466_, applying both
        // parent data and owner.
        if (pkt.m_131708_() != null) this.m_142466_(pkt.m_131708_());
    }

    @Nullable
    @Override
    public Packet m_183216_() {
        return super.m_183216_();
    }
}
