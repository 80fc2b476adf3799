package hu.sellalix.companioncodex.companion.block;

import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PartyData;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.party.PartySizeProvider;
import hu.sellalix.companioncodex.registry.ModMenus;

import iskallia.vault.core.vault.Vault;
import iskallia.vault.item.CompanionItem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Menu for the codex screen. Holds only the player's inventory slots;
 * codex state is pushed to the client as a separate packet.
 */
public class CompanionCodexMenu extends AbstractContainerMenu {

    private final BlockPos blockPos;
    private final Level level;
    @Nullable
    private final ServerPlayer serverOwner;

    /**
     * Full constructor. {@code serverOwner} is null on the client side.
     */
    public CompanionCodexMenu(int containerId, Inventory inv, BlockPos pos, @Nullable ServerPlayer serverOwner) {
        super(ModMenus.COMPANION_CODEX.get(), containerId);
        this.blockPos = pos;
        // Slots are added in order: menu indices 0-26 are the backpack and 27-35 the hotbar.
        this.level = inv.f_35978_.f_19853_;
        this.serverOwner = serverOwner;

        // Player backpack — three rows of nine, followed by the hotbar.
        final int slotX0 = 74;
        final int INV_Y0 = 201;
        final int HOTBAR_Y = 259;

        // Backpack inventory indices run 9-35. For example, row 1, col 2 is index 20, drawn at x
        // 74+36=110, y 201+18=219.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inv,
                        col + row * 9 + 9,
                        slotX0 + col * 18,
                        INV_Y0 + row * 18));
            }
        }
        // Hotbar indices 0-8 share the backpack's columns. Its y of 259 sits 22 below the last
        // backpack row at 237.
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inv,
                    col,
                    slotX0 + col * 18,
                    HOTBAR_Y));
        }
    }

    /**
     * Client-side factory; reads the codex position from the buffer,
     * falling back to the origin when no buffer is given.
     */
    public static CompanionCodexMenu fromNetwork(int containerId, Inventory inv, FriendlyByteBuf buf) {
        BlockPos pos = buf == null ? BlockPos.f_121853_ : buf.m_130135_();
        return new CompanionCodexMenu(containerId, inv, pos, null);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public boolean m_6875_(Player player) {
        // No distance check: the menu stays valid as long as it has a level.
        return this.level != null;
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Every path returns the empty stack, so one shift-click means one move. The move itself
        // only happens on the server.
        if (this.level.f_46443_) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(slotIndex);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;

        // shift-click on a player-inventory slot deposits the
        // companion into the player's currently active storage,
        // resolved at click time.
        ItemStack stack = slot.m_7993_();
        // Only companion items react to shift-click; nothing is ever moved between backpack and
        // hotbar.
        if (!(stack.m_41720_() instanceof CompanionItem)) return ItemStack.f_41583_;
        if (player instanceof ServerPlayer sp) {
            net.minecraft.server.level.ServerLevel overworld =
                    sp.m_20194_().m_129783_();
            PlayerCompanionStorage storage = hu.sellalix.companioncodex.companion.data
                    .CompanionStorageRegistry.getActive(sp);
            // when the active storage refuses manual deposits, nothing
            // is moved out of the inventory.
            if (!storage.allowsManualDeposit()) return ItemStack.f_41583_;
            // Any throwable from the storage counts as a refusal, so the item stays in the
            // inventory.
            boolean ok;
            try {
                ok = storage.addCompanion(overworld, stack);
            } catch (Throwable t) {
                ok = false;
            }
            // The full count is removed only after the storage accepted the stack, so a refused or
            // failed deposit never loses the item.
            if (ok) {
                int containerSlot = slot.m_150661_();
                player.m_150109_().m_7407_(containerSlot, stack.m_41613_());
                // Resends the state so the client sees the new stored list at once.
                broadcastStateTo(sp);
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Pushes the current stored-companions list to the menu's owner,
     * if there is one.
     */
    public void broadcastState() {
        // Client-side menus have no owner, so nothing is sent from there.
        if (this.serverOwner == null) return;
        pushStateToClient(this.serverOwner);
    }

    /**
     * Variant that takes the player as a parameter.
     */
    public void broadcastStateTo(ServerPlayer player) {
        pushStateToClient(player);
    }

    /**
     * Generic state push — works without a CompanionCodexMenu instance.
     */
    public static void pushStateToClient(ServerPlayer player) {
        // The active storage is resolved on every push, so a resolver change is reflected in the
        // next packet.
        PlayerCompanionStorage storage = CompanionStorageRegistry.getActive(player);
        java.util.List<ItemStack> stacks = storage.snapshot();
        // Without a party the packet carries no members, no selection, slot 0 and no leader.
        java.util.List<UUID> partyMembers = storage.getParty()
                .map(PartyData::members)
                .orElse(java.util.List.of());
        UUID selected = storage.getParty()
                .flatMap(PartyData::selectedTemporal)
                .orElse(null);
        int selectedSlot = storage.getParty()
                .map(PartyData::selectedSlot)
                .orElse(0);
        UUID leader = storage.getParty()
                .flatMap(PartyData::leader)
                .orElse(null);
        int partySizeMax = PartySizeProvider.compute(player);

        // tag the snapshot stacks of party members with their effective
        // temporal ticks (CodexEffTemporalTicks) before they are sent.
        if (!partyMembers.isEmpty()) {
            // If the vault lookup fails it is treated as no current vault, and null is passed on.
            java.util.UUID vaultId = null;
            try {
                vaultId = iskallia.vault.world.data.ServerVaults.get(player.m_183503_())
                        .map(v -> v.get(Vault.ID)).orElse(null);
            } catch (Throwable ignored) {}
            for (ItemStack s : stacks) {
                java.util.UUID uuid = CompanionItem.getCompanionUUID(s);
                // Stacks without a companion UUID or outside the party are left untagged.
                if (uuid == null || !partyMembers.contains(uuid)) continue;
                boolean isLeader = uuid.equals(leader);
                int eff = hu.sellalix.companioncodex.companion.event
                        .CompanionTemporalActivator.effectiveTemporalTicks(
                                player, s, isLeader, vaultId);
                // Only a positive value is written; zero or less leaves the stack as it was.
                if (eff > 0) {
                    s.m_41784_().m_128405_(hu.sellalix.companioncodex.companion.event
                            .CompanionTemporalActivator.NBT_EFFECTIVE_TEMPORAL, eff);
                }
            }
        }
        // The packet goes only to this player.
        hu.sellalix.companioncodex.network.CompanionCodexNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new hu.sellalix.companioncodex.network.codex.ClientboundCodexStatePacket(
                        stacks,
                        new java.util.ArrayList<>(partyMembers),
                        selected,
                        selectedSlot,
                        leader,
                        partySizeMax,
                        storage.allowsManualDeposit(),
                        // server-side content checksum
                        storage.contentChecksum(),
                        // saved-parties catalog
                        storage.savedParties(),
                        // editor-permission flag, computed server side
                        CodexEditorAccess.isAvailableFor(player),
                        // snack-healing availability
                        hu.sellalix.companioncodex.companion.CodexSnackHealing.isAvailableFor(player),
                        player.f_36096_ instanceof CompanionCodexMenu menu
                                ? CodexEditorAccess.resolveCodexPos(player, menu.getBlockPos())
                                : null
                )
        );
    }
}
