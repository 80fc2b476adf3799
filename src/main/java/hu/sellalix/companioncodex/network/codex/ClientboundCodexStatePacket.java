/*
 * Carries the server's codex view to one client: companion stacks, party member ids, temporal
 * selection, slot, leader, size limit, deposit mode, checksum, saved presets, editor and heal
 * flags, and an optional block position. encode writes these in a fixed order, and decode reads
 * them back with count checks. Everything from the deposit flag onward is optional, so a shorter
 * buffer still decodes. handle queues ClientDispatch on the main thread, which copies every field
 * into static CodexClientCache state and refreshes the codex screen if it is open.
 */
package hu.sellalix.companioncodex.network.codex;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.client.screen.CompanionCodexScreen;
import hu.sellalix.companioncodex.companion.data.SavedParty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Server → Client: codex + party state. */
public class ClientboundCodexStatePacket {

    public final List<ItemStack> companions;
    public final List<UUID> partyMembers;
    public final UUID selectedTemporal;
    public final UUID leader;
    public final int partySizeMax;
    public final boolean manualDeposit;
    /** State checksum, stored by the client as its last seen value. */
    public final long checksum;
    /** Party presets the current player has saved. */
    public final List<SavedParty> savedParties;
    public final boolean editorAvailable;
    public final boolean healAvailable;
    /** Where the editor block lives, or null. */
    public final BlockPos editorCodexPos;

    /**
     * Shorter form for callers that have no preset or editor data. It delegates with an empty
     * preset list, both availability flags false and no editor position.
     */
    public ClientboundCodexStatePacket(List<ItemStack> companions,
                                       List<UUID> partyMembers,
                                       UUID selectedTemporal,
                                       int selectedSlot,
                                       UUID leader,
                                       int partySizeMax,
                                       boolean manualDeposit,
                                       long checksum) {
        this(companions, partyMembers, selectedTemporal, selectedSlot, leader, partySizeMax,
                manualDeposit, checksum, java.util.List.of(),
                /*editorAvailable*/ false, /*healAvailable*/ false, /*editorCodexPos*/ null);
    }

    public ClientboundCodexStatePacket(List<ItemStack> companions,
                                       List<UUID> partyMembers,
                                       UUID selectedTemporal,
                                       int selectedSlot,
                                       UUID leader,
                                       int partySizeMax,
                                       boolean manualDeposit,
                                       long checksum,
                                       List<SavedParty> savedParties,
                                       boolean editorAvailable,
                                       boolean healAvailable,
                                       BlockPos editorCodexPos) {
        this.editorAvailable = editorAvailable;
        this.healAvailable = healAvailable;
        this.editorCodexPos = editorCodexPos;
        // A null preset list becomes an empty unmodifiable one, so encode can always take its
        // size.
        this.savedParties = savedParties == null ? java.util.List.of() : savedParties;
        this.companions = companions;
        this.partyMembers = partyMembers;
        this.selectedTemporal = selectedTemporal;
        // Negative slots are clamped, so -3 is stored as 0, and encode never writes a negative
        // slot.
        this.selectedSlot = Math.max(0, selectedSlot);
        this.leader = leader;
        this.partySizeMax = partySizeMax;
        this.manualDeposit = manualDeposit;
        this.checksum = checksum;
    }

    /** Currently selected slot index, never negative. */
    public final int selectedSlot;

    public static void encode(ClientboundCodexStatePacket p, FriendlyByteBuf b) {
        // The field order must match decode exactly: stack count and stacks, member count and ids,
        // selection, leader, size limit, deposit flag, slot, checksum, presets, the two
        // availability flags and the position.
        b.m_130130_(p.companions.size());
        for (ItemStack s : p.companions) b.m_130055_(s);
        b.m_130130_(p.partyMembers.size());
        for (UUID u : p.partyMembers) b.m_130077_(u);
        // A boolean precedes each nullable value so decode knows whether one follows; with a null
        // selectedTemporal only the false flag is written.
        b.writeBoolean(p.selectedTemporal != null);
        if (p.selectedTemporal != null) b.m_130077_(p.selectedTemporal);
        b.writeBoolean(p.leader != null);
        if (p.leader != null) b.m_130077_(p.leader);
        b.m_130130_(p.partySizeMax);
        b.writeBoolean(p.manualDeposit);
        b.m_130130_(p.selectedSlot);
        b.writeLong(p.checksum);
        // Saved parties
        b.m_130130_(p.savedParties.size());
        for (SavedParty sp : p.savedParties) b.m_130079_(sp.writeNbt());
        b.writeBoolean(p.editorAvailable);
        b.writeBoolean(p.healAvailable);
        b.writeBoolean(p.editorCodexPos != null);
        if (p.editorCodexPos != null) b.m_130064_(p.editorCodexPos);
    }

    public static ClientboundCodexStatePacket decode(FriendlyByteBuf b) {
        int n = b.m_130242_();
        // Each count is bounded before a list is sized, so a stack count below zero or above 4096
        // fails decode before any allocation or loop.
        if (n < 0 || n > 4096) {
            throw new IllegalArgumentException("Codex state stack count out of range: " + n);
        }
        List<ItemStack> stacks = new ArrayList<>(n);
        for (int i = 0; i < n; i++) stacks.add(b.m_130267_());
        int m = b.m_130242_();
        if (m < 0 || m > 256) {
            throw new IllegalArgumentException("Codex state party count out of range: " + m);
        }
        List<UUID> members = new ArrayList<>(m);
        for (int i = 0; i < m; i++) members.add(b.m_130259_());
        UUID sel = b.readBoolean() ? b.m_130259_() : null;
        UUID lead = b.readBoolean() ? b.m_130259_() : null;
        int max = b.m_130242_();
        // Trailing fields are optional; missing ones fall back to defaults
        boolean manual = b.readableBytes() > 0 ? b.readBoolean() : true;
        int selSlot = b.readableBytes() > 0 ? b.m_130242_() : 0;
        long checksum = b.readableBytes() > 0 ? b.readLong() : 0L;
        java.util.List<SavedParty> presets = new java.util.ArrayList<>();
        if (b.readableBytes() > 0) {
            int pc = b.m_130242_();
            if (pc < 0 || pc > 256) {
                throw new IllegalArgumentException("Codex preset count out of range: " + pc);
            }
            for (int i = 0; i < pc; i++) {
                SavedParty sp = SavedParty.readNbt(b.m_130260_());
                // Entries whose readNbt returns null are dropped, so the decoded list can be
                // shorter than pc.
                if (sp != null) presets.add(sp);
            }
        }
        // The && short-circuits, so an exhausted buffer yields false without any read.
        boolean editor = b.readableBytes() > 0 && b.readBoolean();
        boolean heal   = b.readableBytes() > 0 && b.readBoolean();
        BlockPos editorPos = (b.readableBytes() > 0 && b.readBoolean())
                ? b.m_130135_() : null;
        return new ClientboundCodexStatePacket(stacks, members, sel, selSlot, lead, max, manual, checksum,
                presets, editor, heal, editorPos);
    }

    public static void handle(ClientboundCodexStatePacket p, Supplier<NetworkEvent.Context> ctxs) {
        NetworkEvent.Context ctx = ctxs.get();
        // The packet is marked handled at once, and applying the state waits for the main thread.
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> ClientDispatch.applyState(p));
    }

    /**
     * Inner class keeps the client-only references out of the main class,
     * so they are resolved only when {@code applyState} is first invoked.
     */
    private static final class ClientDispatch {
        static void applyState(ClientboundCodexStatePacket p) {
            CodexClientCache.update(p.companions, p.partyMembers, p.selectedTemporal, p.selectedSlot, p.leader, p.partySizeMax, p.manualDeposit);
            // The checksum, presets, flags and position go straight onto the cache fields rather
            // than through update.
            CodexClientCache.lastChecksum = p.checksum;
            CodexClientCache.savedParties = p.savedParties;
            CodexClientCache.editorAvailable = p.editorAvailable;
            CodexClientCache.healAvailable = p.healAvailable;
            CodexClientCache.editorCodexPos = p.editorCodexPos;
            // With any other screen open, or none, only the cache changes. The codex screen is not
            // passed the deposit mode, presets or flags here.
            if (Minecraft.m_91087_().f_91080_ instanceof CompanionCodexScreen screen) {
                screen.acceptServerState(p.companions, p.partyMembers, p.selectedTemporal, p.selectedSlot, p.leader, p.partySizeMax);
            }
        }
    }
}
