package hu.sellalix.companioncodex.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.client.screen.codex.CodexDraw;
import hu.sellalix.companioncodex.companion.CodexCompanionRules;
import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.item.CompanionCrestItem;

import iskallia.vault.client.render.HudPosition;
import iskallia.vault.client.render.hud.InventoryHudHelper;
import iskallia.vault.client.render.hud.module.AbstractHudModule;
import iskallia.vault.client.render.hud.module.context.ModuleRenderContext;
import iskallia.vault.client.render.hud.module.settings.ButtonSetting;
import iskallia.vault.client.render.hud.module.settings.ModuleSetting;
import iskallia.vault.client.render.hud.module.settings.SliderSetting;
import iskallia.vault.core.vault.ClientVaults;
import iskallia.vault.core.vault.Vault;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.util.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class CompanionPartyHudModule extends AbstractHudModule<ModuleRenderContext> {

    private static final int ICON_SIZE = 16;
    private static final int ICON_GAP = 10;
    // Horizontal gap between entries of the same companion (its extra temporals).
    private static final int GAP_WITHIN = 4;
    // Slightly wider gap BETWEEN two different companions' icons, so they don't read as one
    // continuous row. A thin vertical divider is drawn in it.
    private static final int GAP_BETWEEN = 14;
    private static final int COLOR_SEPARATOR = 0x66B9AE93;
    private static final int PAD = 5;
    private static final int ROW_GAP = 8;

    // Used-temporal presentation
    private static final int COLOR_USED_OVERLAY = 0xA01A1A1A;
    private static final int COLOR_RETIRED_TINT = 0x66FF4040;

    public CompanionPartyHudModule() {
        super("companion_party", "Companion Party", "Shows the active Companion party.");
        // Loads the settings on first construction. The second check guarantees getPosition never
        // returns null.
        if (CompanionHudConfig.partyHudPos == null) CompanionHudConfig.load();
        if (CompanionHudConfig.partyHudPos == null)
            CompanionHudConfig.partyHudPos = HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.MIDDLE, 0, 0);
    }

    @Override
    protected void renderModule(ModuleRenderContext context) {
        // While the HUD editor is open the row still draws, so a disabled module can still be
        // placed.
        if (!CompanionHudConfig.partyHudEnabled && !context.isEditing()) return;
        List<UUID> party = CodexClientCache.partyMembers;
        UUID leader = CodexClientCache.leader;
        if (party.isEmpty() && !context.isEditing()) return;
        Minecraft mc = Minecraft.m_91087_();
        // In-world, only show the row while the player has a valid crest; while editing, always render
        // the preview so the draggable placeholders stay put.
        if (!context.isEditing() && (mc.f_91074_ == null || !CompanionCrestItem.hasValidCrest(mc.f_91074_))) return;

        PoseStack ps = context.getPoseStack();

        UUID currentVaultId = activeVaultId();
        boolean inVault = currentVaultId != null;

        // Hide the party row where companions are excluded, unless editing the HUD layout.
        if (inVault && !context.isEditing()) {
            // If the vault lookup fails, the row is shown rather than hidden.
            try {
                Optional<Vault> activeOpt = ClientVaults.getActive();
                if (activeOpt.isPresent() && CodexCompanionRules.companionsExcluded(activeOpt.get())) return;
            } catch (Throwable ignored) {}
        }

        // Build a flat entry list: each companion's primary (slot 0) is followed, inside a vault, by one
        // entry per extra temporal stack it holds. Each entry draws one icon.
        List<UUID> entCuid = new ArrayList<>();
        List<Integer> entSlot = new ArrayList<>();
        for (UUID cuid : party) {
            entCuid.add(cuid); entSlot.add(0);
            if (inVault) {
                // An unknown companion resolves to the empty stack, and the extra count is taken
                // from that.
                int ec = CodexExtraTemporals.count(findCompanion(cuid));
                for (int s = 1; s <= ec; s++) { entCuid.add(cuid); entSlot.add(s); }
            }
        }
        // While editing, always render at least 3 placeholder slots so there's something to drag.
        int slots = context.isEditing() ? Math.max(3, entCuid.size()) : entCuid.size();

        ps.m_85836_();
        // Lifts the row in z so the icons and overlays draw above other HUD layers. It is popped
        // at the end of the method.
        ps.m_85837_(0, 0, 200);

        // Caps the row length at the slot count, so a short party is not laid out as a full row.
        // For example, a per-row limit of 8 with 3 slots gives pr = 3. The max(1, …) keeps the i %
        // pr and i / pr below from dividing by zero.
        int pr = Math.min(perRow(), Math.max(1, slots));
        // Stack direction = anchor side (even in edit mode, where the anchor is still the pinned side).
        Alignment.Horizontal anchorH = CompanionHudConfig.partyHudAnchorH;
        if (anchorH == null) anchorH = Alignment.Horizontal.LEFT;

        // Per-entry horizontal gap to the entry before it (0 at the start of a row). Between a stack a
        // companion holds (GAP_WITHIN) and across two different companions (GAP_BETWEEN).
        int[] gapBefore = new int[slots];
        for (int i = 0; i < slots; i++) {
            if (i % pr == 0) { gapBefore[i] = 0; continue; }
            // Indices past the real entries are edit-mode placeholders. They compare as null, so
            // placeholders are always spaced with GAP_BETWEEN.
            UUID prev = (i - 1) < entCuid.size() ? entCuid.get(i - 1) : null;
            UUID cur = i < entCuid.size() ? entCuid.get(i) : null;
            boolean sameCompanion = prev != null && prev.equals(cur);
            gapBefore[i] = sameCompanion ? GAP_WITHIN : GAP_BETWEEN;
        }
        // LEFT-anchored x within a row, then block width (the widest row) and each row's width, so rows
        // can be placed inside one shared block and keep anchor edges flush.
        int[] xInRow = new int[slots];
        int blockW = 0;
        for (int i = 0; i < slots; i++) {
            // Running x within a row. For entries A, A, B this gives 0, 20 (16 + GAP_WITHIN) and
            // 50 (36 + GAP_BETWEEN), so blockW = 66.
            xInRow[i] = (i % pr == 0) ? 0 : xInRow[i - 1] + ICON_SIZE + gapBefore[i];
            blockW = Math.max(blockW, xInRow[i] + ICON_SIZE);
        }
        // Ceiling division: 10 slots with pr 8 make 2 rows.
        int[] rowW = new int[(slots + pr - 1) / pr];
        for (int i = 0; i < slots; i++) rowW[i / pr] = Math.max(rowW[i / pr], xInRow[i] + ICON_SIZE);

        for (int i = 0; i < slots; i++) {
            int row = i / pr;
            // Lines shorter rows up against the anchor side of the block. With blockW 66 and a
            // one-icon row (width 16), RIGHT shifts it by 50 and CENTER by 25.
            int xOff = (anchorH == Alignment.Horizontal.RIGHT) ? blockW - rowW[row]
                    : (anchorH == Alignment.Horizontal.CENTER) ? (blockW - rowW[row]) / 2 : 0;
            int x = xOff + xInRow[i];
            int top = PAD + row * (ICON_SIZE + ROW_GAP);
            // Thin divider between two different companions.
            if (gapBefore[i] == GAP_BETWEEN) {
                // Centres the 1-px divider in the gap. With GAP_BETWEEN 14 it sits 7 px left of
                // the icon.
                int sepX = x - gapBefore[i] / 2;
                GuiComponent.m_93172_(ps, sepX, top + 2, sepX + 1, top + ICON_SIZE - 2, COLOR_SEPARATOR);
            }
            boolean isEntry = i < entCuid.size();
            UUID cuid = isEntry ? entCuid.get(i) : null;
            int slot = isEntry ? entSlot.get(i) : 0;
            if (isEntry) {
                ItemStack stack = findCompanion(cuid);
                if (!stack.m_41619_()) {
                    boolean isUsed = false;
                    if (inVault && currentVaultId != null) {
                        try {
                            // Slot 0 is the primary temporal. An extra in slot s is looked up at
                            // index s - 1 of the stored extras.
                            if (slot <= 0) isUsed = CompanionItem.hasUsedTemporalIn(stack, currentVaultId);
                            else isUsed = CodexExtraTemporals.hasExtraUsed(stack, currentVaultId, slot - 1);
                        } catch (Throwable ignored) {}
                    }

                    if (inVault) {
                        if (slot <= 0) drawTemporalIcon(ps, stack, x, top);
                        else {
                            // Extra temporals are drawn from their stored modifier id.
                            List<ResourceLocation> exs = CodexExtraTemporals.read(stack);
                            // If the stored list is shorter than the counted extras, the id is
                            // null.
                            drawModifierIconAt(ps, slot - 1 < exs.size() ? exs.get(slot - 1) : null, x, top);
                        }
                        // A used temporal gets no duration label, only the darkened strikethrough
                        // overlay below.
                        if (!isUsed) drawDurationLabel(ps, stack, x, top);
                    } else {
                        InventoryHudHelper.renderScaledGuiItem(ps, stack, x, top, false);
                    }

                    // Zero hearts, including a missing tag, counts as retired. cooldownExpiry is
                    // compared against wall-clock milliseconds.
                    boolean isRetired = stack.m_41784_().m_128451_("hearts") == 0;
                    boolean isSleeping = stack.m_41784_().m_128454_("cooldownExpiry") > System.currentTimeMillis();

                    // The overlays stack in this order, so a used and retired icon shows both
                    // tints.
                    if (isUsed) {
                        GuiComponent.m_93172_(ps, x, top, x + ICON_SIZE, top + ICON_SIZE, 0xB0000000);
                        GuiComponent.m_93172_(ps, x + 2, top + 8, x + ICON_SIZE - 2, top + 8 + 1, 0xFFFF4040); // Strikethrough line
                    }
                    if (isRetired) GuiComponent.m_93172_(ps, x, top, x + ICON_SIZE, top + ICON_SIZE, COLOR_RETIRED_TINT);
                    if (isSleeping) GuiComponent.m_93172_(ps, x, top, x + ICON_SIZE, top + ICON_SIZE, 0x4040C0FF); // Ghostly overlay
                }
            } else if (context.isEditing()) {
                // Placeholder frame so a near-empty party is still visibly placeable/draggable in edit mode.
                int c = 0x55FFFFFF;
                GuiComponent.m_93172_(ps, x, top, x + ICON_SIZE, top + 1, c);
                GuiComponent.m_93172_(ps, x, top + ICON_SIZE - 1, x + ICON_SIZE, top + ICON_SIZE, c);
                GuiComponent.m_93172_(ps, x, top, x + 1, top + ICON_SIZE, c);
                GuiComponent.m_93172_(ps, x + ICON_SIZE - 1, top, x + ICON_SIZE, top + ICON_SIZE, c);
            }

            // Gold frame on the leader's slots (and on the first slot while editing).
            boolean isLeaderSlot = (isEntry && leader != null && cuid.equals(leader))
                    || (context.isEditing() && i == 0);
            // The frame sits 3 px outside the 16-px icon.
            if (isLeaderSlot) drawFrame(ps, x - 3, top - 3, x + ICON_SIZE + 3, top + ICON_SIZE + 3, 1, 0xFFFFAA00);
        }

        ps.m_85849_();
        RenderSystem.m_69478_();
    }

    /**
     * Draws the companion's temporal duration in minutes as a small label over the lower part of the
     * icon, read from the stack's "CodexEffTemporalTicks" tag.
     */
    private static void drawDurationLabel(PoseStack ps, ItemStack stack, int x, int top) {
        if (!CompanionHudConfig.showTemporalDuration) return;
        int ticks = stack.m_41784_().m_128451_("CodexEffTemporalTicks");
        // A missing tag reads as 0, so no label is drawn.
        if (ticks <= 0) return;
        String label = formatMinutes(ticks);
        int color = 0xFFFFFFFF;
        Font font = Minecraft.m_91087_().f_91062_;
        ps.m_85836_();
        // Half-size text near the icon's bottom edge, drawn above the item layer.
        ps.m_85837_(x + 1, top + ICON_SIZE - 4.5f, 250);
        ps.m_85841_(0.5f, 0.5f, 1f);
        font.m_92750_(ps, label, 0, 0, color);
        ps.m_85849_();
    }

    /** "3m" for whole minutes, else one decimal (e.g. "4.5m"). */
    private static String formatMinutes(int ticks) {
        // 1200 ticks make a minute. Within 0.05 of a whole minute prints whole, e.g. 3630 → "3m";
        // 5400 → "4.5m".
        double m = ticks / 1200.0;
        if (Math.abs(m - Math.rint(m)) < 0.05) return (int) Math.rint(m) + "m";
        return String.format(Locale.ROOT, "%.1fm", m);
    }

    /** Draws a hollow rectangle of `t` pixels (top/bottom/left/right) around the given icon bounds. */
    private static void drawFrame(PoseStack ps, int x0, int y0, int x1, int y1, int t, int color) {
        GuiComponent.m_93172_(ps, x0, y0, x1, y0 + t, color);
        GuiComponent.m_93172_(ps, x0, y1 - t, x1, y1, color);
        GuiComponent.m_93172_(ps, x0, y0 + t, x0 + t, y1 - t, color);
        GuiComponent.m_93172_(ps, x1 - t, y0 + t, x1, y1 - t, color);
    }

    private static void drawModifierIconAt(PoseStack ps, ResourceLocation id, int x, int y) {
        CodexDraw.drawModifierIcon(ps, id, x, y, ICON_SIZE);
    }

    private static void drawTemporalIcon(PoseStack ps, ItemStack stack, int x, int y) {
        try {
            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128441_("temporal")) {
                // A dim grey square stands in when no temporal is set. A different tint in the
                // catch marks a failed draw.
                GuiComponent.m_93172_(ps, x, y, x + ICON_SIZE, y + ICON_SIZE, 0x40666666); return;
            }
            ResourceLocation id = new ResourceLocation(tag.m_128461_("temporal"));
            CodexDraw.drawModifierIcon(ps, id, x, y, ICON_SIZE);
        } catch (Throwable ignored) { GuiComponent.m_93172_(ps, x, y, x + ICON_SIZE, y + ICON_SIZE, 0x40883333); }
    }

    private static ItemStack findCompanion(UUID cuid) {
        // Returns the empty stack instead of null, so callers only need the emptiness check.
        if (cuid == null) return ItemStack.f_41583_;
        // Looked up in the client-side companion index.
        ItemStack hit = CodexClientCache.companionIndex.get(cuid);
        return hit != null ? hit : ItemStack.f_41583_;
    }

    private static UUID activeVaultId() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return null;
            // Counts as in a vault only when the current dimension's namespace is "the_vault" and
            // an active vault exists.
            if (!mc.f_91073_.m_46472_().m_135782_().m_135827_().equals("the_vault")) return null;
            Optional<Vault> activeOpt = ClientVaults.getActive();
            if (!activeOpt.isPresent()) return null;
            return activeOpt.get().get(Vault.ID);
        } catch (Throwable e) { return null; }
    }

    /** Entry count = one per primary + one per held extra temporal stack. */
    private static int countEntries(boolean editing) {
        int n = 0;
        boolean inVault = activeVaultId() != null;
        for (UUID cuid : CodexClientCache.partyMembers) {
            n++;
            if (inVault) n += CodexExtraTemporals.count(findCompanion(cuid));
        }
        // The edit-mode minimum of 3 matches the placeholders drawn in renderModule. Outside
        // editing the floor of 1 keeps the size from reaching zero.
        return editing ? Math.max(3, n) : Math.max(1, n);
    }

    /**
     * Floor of 2, matching clampPerRow's lower bound.
     */
    private static int perRow() { return Math.max(2, CompanionHudConfig.partyHudMaxPerRow); }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        int n = countEntries(context.isEditing());
        int pr = Math.min(perRow(), Math.max(1, n));
        // Width of the WIDEST row, mirroring the render placement loop (incl. the between-companion gaps).
        List<UUID> ent = layoutEntries(context.isEditing());
        int widest = 0, x = 0;
        // Must stay in step with the gap and x rules in renderModule. Otherwise the module box and
        // the drawn icons drift apart.
        for (int i = 0; i < n; i++) {
            if (i % pr == 0) x = 0;
            else {
                UUID prev = (i - 1) < ent.size() ? ent.get(i - 1) : null;
                UUID cur = i < ent.size() ? ent.get(i) : null;
                x += ICON_SIZE + ((prev != null && prev.equals(cur)) ? GAP_WITHIN : GAP_BETWEEN);
            }
            widest = Math.max(widest, x + ICON_SIZE);
        }
        return Math.max(ICON_SIZE, widest);
    }

    /** Same entry order as {@link #renderModule} builds: each primary followed by its extras. */
    private static List<UUID> layoutEntries(boolean editing) {
        List<UUID> out = new ArrayList<>();
        boolean inVault = activeVaultId() != null;
        for (UUID cuid : CodexClientCache.partyMembers) {
            out.add(cuid);
            if (inVault) {
                int ec = CodexExtraTemporals.count(findCompanion(cuid));
                for (int s = 1; s <= ec; s++) out.add(cuid);
            }
        }
        return out;
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        // Outer box height: top and bottom pad plus every row of icons and the gaps between rows.
        int n = Math.max(1, countEntries(context.isEditing()));
        int pr = Math.min(perRow(), n);
        int rows = (n + pr - 1) / pr;
        // Example: 10 entries with pr 8 give 2 rows, so 10 + 32 + 8 = 50.
        return PAD * 2 + rows * ICON_SIZE + (rows - 1) * ROW_GAP;
    }

    public HudPosition getPosition()         { return CompanionHudConfig.partyHudPos; }
    /**
     * Every drag result is written to disk immediately.
     */
    public void setPosition(HudPosition pos) { CompanionHudConfig.partyHudPos = pos; CompanionHudConfig.save(); }
    public float getScale()                  { return CompanionHudConfig.partyHudScale; }

    /**
     * Resets only position and scale. The anchor side and other settings are kept.
     */
    public void resetToDefaultPosition() {
        CompanionHudConfig.partyHudPos = HudPosition.of(Alignment.Horizontal.CENTER, Alignment.Vertical.MIDDLE, 0, 0);
        CompanionHudConfig.partyHudScale = 1.0f;
        CompanionHudConfig.save();
    }

    protected Alignment getAnchorPoint() {
        // The recorded position point is the top corner (or top centre) on the anchor side.
        Alignment.Horizontal h = CompanionHudConfig.partyHudAnchorH;
        // Null falls back to LEFT, as in renderModule.
        if (h == null) h = Alignment.Horizontal.LEFT;
        return new Alignment(h, Alignment.Vertical.TOP);
    }

    public List<ModuleSetting> getSettings() {
        return List.of(
                new ButtonSetting("enabled", new TextComponent("Enabled"),
                        new TextComponent("Show the Companion party row on the HUD at all."),
                        () -> new TextComponent("Enabled: " + (CompanionHudConfig.partyHudEnabled ? "On" : "Off")),
                        () -> { CompanionHudConfig.partyHudEnabled = !CompanionHudConfig.partyHudEnabled; CompanionHudConfig.save(); }),
                new SliderSetting("wheelScale", new TextComponent("Temporal wheel size"),
                        new TextComponent("Scales the in-vault radial temporal wheel. Lower it if the wheel runs off the screen at your GUI scale."),
                        // Scroll value 0..1 maps to the 0.5f–1.5f multiplier; clamped on apply+save.
                        () -> new TextComponent("Wheel size"),
                        () -> CompanionHudConfig.temporalWheelScale - 0.5f,
                        v -> {
                            // Slider 0..1 maps to the 0.5f–1.5f multiplier, e.g. 0.5 → 1.0f.
                            CompanionHudConfig.temporalWheelScale = CompanionHudConfig.clampWheel(v + 0.5f);
                            CompanionHudConfig.save();
                        }),
                new SliderSetting("size", new TextComponent("Size"),
                        new TextComponent("Controls the size of the party row."),
                        () -> new TextComponent("Size"),
                        () -> CompanionHudConfig.partyHudScale - 0.5f,
                        v -> { CompanionHudConfig.partyHudScale = v + 0.5f; CompanionHudConfig.save(); }),
                new ButtonSetting("stack_dir", new TextComponent("Stacking"),
                        new TextComponent("Which way the party row grows as companions are added."),
                        () -> new TextComponent("Stacking: " + stackLabel(CompanionHudConfig.partyHudAnchorH)),
                        () -> {
                            // Cycles the anchor LEFT → CENTER → RIGHT → LEFT; the anchor fixes the stacking direction.
                            CompanionHudConfig.partyHudAnchorH = nextAnchor(CompanionHudConfig.partyHudAnchorH);
                            CompanionHudConfig.save();
                        }),
                new ButtonSetting("temporal_duration", new TextComponent("Temporal duration"),
                        new TextComponent("Show each companion's temporal duration (e.g. \"3m\") on the HUD."),
                        () -> new TextComponent("Temporal duration: " + (CompanionHudConfig.showTemporalDuration ? "On" : "Off")),
                        () -> { CompanionHudConfig.showTemporalDuration = !CompanionHudConfig.showTemporalDuration; CompanionHudConfig.save(); }),
                new SliderSetting("max_per_row", new TextComponent("Max per row"),
                        new TextComponent("How many temporal icons fit in one row before wrapping to a new line."),
                        () -> new TextComponent("Max per row: " + CompanionHudConfig.partyHudMaxPerRow),
                        () -> (CompanionHudConfig.partyHudMaxPerRow - 2) / 14f,
                        v -> { CompanionHudConfig.partyHudMaxPerRow = CompanionHudConfig.clampPerRow(Math.round(2 + v * 14)); CompanionHudConfig.save(); })
        );
    }

    private static Alignment.Horizontal nextAnchor(Alignment.Horizontal cur) {
        if (cur == Alignment.Horizontal.LEFT)   return Alignment.Horizontal.CENTER;
        if (cur == Alignment.Horizontal.CENTER) return Alignment.Horizontal.RIGHT;
        // Null or any other value wraps back to LEFT.
        return Alignment.Horizontal.LEFT;
    }

    private static String stackLabel(Alignment.Horizontal anchor) {
        if (anchor == Alignment.Horizontal.CENTER) return "Center";
        // Names the direction the row grows in, which is away from the anchor side.
        else if(anchor == Alignment.Horizontal.RIGHT) return "Left";
        // LEFT and null both read "Right", matching the LEFT fallback used when rendering.
        return "Right";
    }

}
