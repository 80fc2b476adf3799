package hu.sellalix.companioncodex.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.client.hud.CompanionHudConfig;
import hu.sellalix.companioncodex.client.screen.codex.CodexDraw;
import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;
import hu.sellalix.companioncodex.network.codex.ServerboundActivatePartyTemporalPacket;

import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;
import iskallia.vault.core.vault.modifier.spi.VaultModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Full-screen selection wheel listing the temporals of the party's companions in a ring
 * around the screen centre. Releasing the left mouse button over an icon activates that
 * temporal; releasing over the hub or a gap between icons cancels.
 */
public class CompanionTemporalWheelScreen extends Screen {

    /** One temporal entry. {@code spent} = can't be used right now. */
    public record Entry(UUID companion, int slot, ResourceLocation modifier, String companionName, int ticks,
                        boolean leader, boolean spent) {}

    private final List<Entry> entries;
    /** Index into {@link #entries} currently hovered, or -1 (none / center). */
    private int hovered = -1;

    /** Base icon-centre ring radius in GUI px; grows with entry count and is clamped to the screen. */
    private static final float BASE_RADIUS = 70.0f;
    /** Maximum angular deviation from an icon that still counts as hovering it. */
    private static final double MAX_HOVER_DEVIATION = Math.toRadians(60.0);
    /** Base radius of the central hub, which always cancels. */
    private static final double BASE_DEAD_ZONE = 26.0;
    /** Angular weight between neighbouring entries of the same companion. */
    private static final double W_WITHIN = 1.0;
    /** Angular weight between different companions, so each companion's group stands apart. */
    private static final double W_BETWEEN = 2.2;
    /** Colour of the separator line between companion groups. */
    private static final int COLOR_SEPARATOR = 0x66B9AE93;
    /** Edge length of the temporal icons in px. */
    private static final int ICON = 16;

    public CompanionTemporalWheelScreen(List<Entry> entries) {
        super(new TranslatableComponent("screen.companioncodex.temporal_wheel"));
        // A null list becomes an empty mutable list, so no later code needs a null check.
        this.entries = entries == null ? new ArrayList<>() : entries;
    }

    /** The wheel does not pause the game. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    // ------------------------------------------------------------- entries & geometry

    /** Builds every temporal of the party's companions.
     *  @param vaultId the current Vault id, used to mark temporals already spent in this Vault. */
    public static List<Entry> buildEntries(UUID vaultId) {
        List<Entry> out = new ArrayList<>();
        // Entries come out grouped by companion, in party order: the main temporal first as slot
        // 0, then extras as slots 1 and up. The slot number is what the activation packet carries.
        UUID leader = CodexClientCache.leader;
        for (UUID cuid : CodexClientCache.partyMembers) {
            ItemStack stack = CodexClientCache.companionIndex.get(cuid);
            if (stack == null || stack.m_41619_()) continue;
            boolean isLeader = cuid.equals(leader);
            String name = petName(stack);
            // A companion with 0 "hearts" or a "cooldownExpiry" still in the future marks every
            // one of its temporals spent.
            boolean retired = stack.m_41784_().m_128451_("hearts") == 0
                    || stack.m_41784_().m_128454_("cooldownExpiry") > System.currentTimeMillis();
            int ticks = stack.m_41784_().m_128451_("CodexEffTemporalTicks");
            ResourceLocation main = null;
            CompoundTag tag = stack.m_41783_();
            if (tag != null && tag.m_128441_("temporal")) {
                main = ResourceLocation.m_135820_(tag.m_128461_("temporal"));
            }
            if (main != null) {
                // With no vault id, only retired companions count as spent.
                boolean spent = retired || (vaultId != null && usedMain(stack, vaultId));
                out.add(new Entry(cuid, 0, main, name, ticks, isLeader, spent));
            }
            List<ResourceLocation> extras = CodexExtraTemporals.read(stack);
            for (int i = 0; i < extras.size(); i++) {
                boolean spent = retired || (vaultId != null && CodexExtraTemporals.hasExtraUsed(stack, vaultId, i));
                out.add(new Entry(cuid, i + 1, extras.get(i), name, ticks, isLeader, spent));
            }
        }
        return out;
    }

    private static boolean usedMain(ItemStack stack, UUID vaultId) {
        try {
            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128441_("lastTemporalVault")) return false;
            // A malformed UUID string throws here and is treated as not used.
            return vaultId.equals(UUID.fromString(tag.m_128461_("lastTemporalVault")));
        } catch (Throwable t) {
            return false;
        }
    }

    private static String petName(ItemStack stack) {
        try {
            CompoundTag tag = stack.m_41783_();
            if (tag != null && tag.m_128441_("PetName")) {
                String n = tag.m_128461_("PetName");
                // A blank PetName falls back to the stack's name.
                if (!n.isBlank()) return n;
            }
        } catch (Throwable ignored) {}
        return stack.m_41786_().getString();
    }

    private int centerX() {
        return this.f_96543_ / 2;
    }

    private int centerY() {
        return this.f_96544_ / 2;
    }

    private float radius() {
        int n = Math.max(1, entries.size());
        // The ring grows by 11 px per entry once past 70, then is clamped to fit the shorter
        // screen side minus 16, but never below 24. Example: 10 entries at scale 1 give max(70,
        // 110) = 110 px.
        float r = Math.max(BASE_RADIUS, n * 11.0f) * scale();
        float limit = Math.min(this.f_96543_, this.f_96544_) / 2.0f - 16.0f;
        return Math.max(24.0f, Math.min(r, limit));
    }

    private double deadZone() {
        // The hub is capped at 45% of the radius so it never swallows the ring. It never shrinks
        // below 12 px.
        return Math.max(12.0, Math.min(BASE_DEAD_ZONE * scale(), radius() * 0.45));
    }

    /** Configured wheel scale; falls back to 1 if the config can't be read. */
    private static float scale() {
        try {
            return CompanionHudConfig.clampWheel(CompanionHudConfig.temporalWheelScale);
        } catch (Throwable t) {
            return 1.0f;
        }
    }

    /**
     * Start offset (from North, clockwise radians) of each slot, with weighted gaps:
     * cumulative weight 1.0 within a companion, {@link #W_BETWEEN} at group boundaries.
     * Pure function of the entry order — the same table renders icons, separators and
     * hover hit-testing, so they can never disagree.
     */
    private double[] slotOffsets() {
        int n = Math.max(1, entries.size());
        double[] weights = new double[n];
        double total = 0.0;
        for (int i = 0; i < n; i++) {
            int prev = (i - 1 + n) % n;
            // The n > 1 check also stops the lookup when the list is empty and n was forced to 1.
            // A single entry gets weight 2.2 and offset 0.
            boolean same = n > 1 && entries.get(prev).companion()
                    .equals(entries.get(i).companion());
            weights[i] = same ? W_WITHIN : W_BETWEEN;
            total += weights[i];
        }
        double[] out = new double[n];
        double acc = 0.0;
        for (int i = 0; i < n; i++) {
            acc += weights[i];
            // Subtracting weights[0] puts slot 0 at offset 0, so it sits at the top.
            out[i] = 2.0 * Math.PI * (acc - weights[0]) / total;
        }
        return out;
    }

    /** Screen angle of slot {@code i}, going clockwise with slot 0 at the top. */
    private double slotAngle(int i) {
        double[] off = slotOffsets();
        int n = Math.max(1, off.length);
        return -Math.PI / 2.0 + off[Math.floorMod(i, n)];
    }

    // ------------------------------------------------------------- interaction

    private void updateHovered(double mouseX, double mouseY) {
        double dx = mouseX - centerX();
        double dy = mouseY - centerY();
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (entries.isEmpty()) {
            hovered = -1;
            return;
        }
        float r = radius();
        // The hub always cancels; the inner edge of the ring follows the radius.
        double innerBand = Math.max(deadZone(), r - 24.0 * scale());
        if (dist < innerBand) {
            hovered = -1; // Center / hub hovered — cancel on click.
            return;
        }
        int n = entries.size();
        // Screen angle: 0 = up, clockwise.
        double angle = Math.atan2(dy, dx) + Math.PI / 2.0;
        angle = ((angle % (2.0 * Math.PI)) + 2.0 * Math.PI) % (2.0 * Math.PI);
        double[] off = slotOffsets();
        int slot = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double d = Math.abs(angle - off[i]);
            // Take the shorter way round the circle so that 350° and 10° count as 20° apart.
            if (d > Math.PI) d = 2.0 * Math.PI - d;
            if (d < best) { best = d; slot = i; }
        }
        // Deviation is measured from the icon centre.
        double iconAngle = off[slot];
        double deviation = Math.abs(angle - iconAngle);
        if (deviation > Math.PI) deviation = 2.0 * Math.PI - deviation;
        // Adjacency gate: hovered only when closer to this icon than to either neighbour,
        // i.e. within half the gap to the nearest other icon.
        double halfGapTolerance = MAX_HOVER_DEVIATION;
        if (n > 1) {
            double nearest = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                if (i == slot) continue;
                double d = Math.abs(off[i] - iconAngle);
                if (d > Math.PI) d = 2.0 * Math.PI - d;
                nearest = Math.min(nearest, d);
            }
            halfGapTolerance = nearest / 2.0;
        }
        // The hover band is the smaller of 60° and half the gap to the nearest other icon. In the
        // A, A, B example, slot 0's nearest neighbour is 66.7° away, so its band is ±33.3°.
        if (deviation > Math.min(MAX_HOVER_DEVIATION, halfGapTolerance)) {
            hovered = -1; // outside the icon's band means cancel
            return;
        }
        // Spent entries are visible but not selectable.
        hovered = entries.get(slot).spent() ? -1 : slot;
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        updateHovered(mouseX, mouseY);
    }

    /** Left-button release selects from the current aim: hovering an icon = that temporal,
     *  hovering the hub/center or a gap = cancel. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The left button consumes the release. Other buttons go to the default handling.
        if (button == 0) {
            updateHovered(mouseX, mouseY);
            confirmSelection();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    public void confirmSelection() {
        if (hovered >= 0 && hovered < entries.size()) {
            Entry e = entries.get(hovered);
            if (!e.spent()) {
                CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundActivatePartyTemporalPacket(
                        e.companion(), e.slot()));
            }
        }
        m_7379_();
    }

    // ------------------------------------------------------------- rendering

    @Override
    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTick) {
        // Recompute hover from this frame's mouse position.
        updateHovered(mouseX, mouseY);

        this.m_7333_(pose); // translucent dim

        int cx = centerX();
        int cy = centerY();
        float r = radius();
        // Minute labels only while the slots are spaced widely enough to read them.
        double gap = 2.0 * Math.PI * r / Math.max(1, entries.size());
        // This is the arc length per slot. With r = 70, 16 entries give 27.5 px and show labels;
        // 17 give 25.9 px and hide them.
        boolean showLabels = gap >= 26.0;

        // Separator line in the gap between two different companions' groups.
        double[] off = slotOffsets();
        if (entries.size() > 1) {
            for (int i = 0; i < entries.size(); i++) {
                int prev = (i - 1 + entries.size()) % entries.size();
                if (entries.get(prev).companion().equals(entries.get(i).companion())) continue;
                double a0 = off[prev], a1 = off[i];
                double delta = a1 - a0;
                // The boundary between the last and first slot wraps past 2π, so one full turn is
                // added.
                if (delta <= 0.0) delta += 2.0 * Math.PI;
                double mid = -Math.PI / 2.0 + a0 + delta / 2.0;
                // The separator runs radially just outside the icon ring, from r + 11.2 to r +
                // 18.4.
                int x0 = (int) Math.round(cx + Math.cos(mid) * (r + 11.2));
                int y0 = (int) Math.round(cy + Math.sin(mid) * (r + 11.2));
                int x1 = (int) Math.round(cx + Math.cos(mid) * (r + 18.4));
                int y1 = (int) Math.round(cy + Math.sin(mid) * (r + 18.4));
                drawLine(pose, x0, y0, x1, y1, COLOR_SEPARATOR);
            }
        }

        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            double ang = slotAngle(i);
            int x = (int) Math.round(cx + Math.cos(ang) * r) - ICON / 2;
            int y = (int) Math.round(cy + Math.sin(ang) * r) - ICON / 2;
            boolean isHover = i == hovered;
            if (isHover) {
                m_93172_(pose, x - 4, y - 4, x + ICON + 4, y + ICON + 4, 0x66FFFFFF);
            }
            drawModifierIcon(pose, e.modifier(), x, y);
            if (e.spent()) {
                m_93172_(pose, x, y, x + ICON, y + ICON, 0xB0000000); // darken
                m_93172_(pose, x + 2, y + ICON / 2, x + ICON - 2, y + ICON / 2 + 1, 0xFFFF4040); // red strike line
            }
            // Gold 1px frame for the leader's companion, minutes label under the icon.
            if (e.leader()) drawFrame(pose, x - 3, y - 3, x + ICON + 3, y + ICON + 3, 1, 0xFFFFAA00);
            if (showLabels && !e.spent() && e.ticks() > 0) {
                String label = formatMinutes(e.ticks());
                pose.m_85836_();
                // The label is drawn at half scale, so a quarter of its unscaled width is half its
                // drawn width, which centres it under the icon.
                pose.m_85837_(x + ICON / 2.0f - f_96547_.m_92895_(label) * 0.25f, y + ICON + 2.0f, 0.0);
                pose.m_85841_(0.5f, 0.5f, 1.0f);
                f_96547_.m_92750_(pose, label, 0.0f, 0.0f, 0xFFFFFFFF);
                pose.m_85849_();
            }
        }

        if (hovered >= 0 && hovered < entries.size()) {
            Entry e = entries.get(hovered);
            drawCentered(pose, modifierName(e.modifier()), cx, cy - 12);
            Component who = new TextComponent(e.companionName())
                    .m_130940_(e.leader() ? ChatFormatting.GOLD : ChatFormatting.GRAY);
            if (e.leader()) {
                // An empty parent holds the name and " (Leader)" as siblings, so each keeps its
                // own colour.
                who = new TextComponent("").m_7220_(who)
                        .m_7220_(new TextComponent(" (Leader)").m_130940_(ChatFormatting.GOLD));
            }
            drawCentered(pose, who, cx, cy - 1);
            if (e.ticks() > 0) {
                drawCentered(pose, new TextComponent(formatMinutes(e.ticks()))
                        .m_130940_(ChatFormatting.AQUA), cx, cy + 10);
            }
        } else {
            drawCentered(pose, new TranslatableComponent("screen.companioncodex.temporal_wheel.cancel")
                    .m_130940_(ChatFormatting.RED), cx, cy - 4);
            if (entries.isEmpty()) {
                drawCentered(pose, new TextComponent("No temporals available")
                        .m_130940_(ChatFormatting.DARK_GRAY), cx, cy + 8);
            }
        }

        super.m_6305_(pose, mouseX, mouseY, partialTick);
    }

    /** Bresenham line drawn with 1px fills. */
    private static void drawLine(PoseStack pose, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        // This caps the walk at 512 pixels. Separator segments are about 7 px long.
        for (int guard = 0; guard < 512; guard++) {
            m_93172_(pose, x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    private void drawCentered(PoseStack pose, Component text, int cx, int cy) {
        RenderSystem.m_69478_();
        f_96547_.m_92763_(pose, text, cx - f_96547_.m_92852_(text) / 2.0f, cy, 0xFFFFFF);
    }

    private static Component modifierName(ResourceLocation id) {
        try {
            Optional<VaultModifier<?>> opt = VaultModifierRegistry.getOpt(id);
            if (opt.isPresent()) {
                VaultModifier<?> mod = opt.get();
                return new TextComponent(mod.getDisplayName())
                        .m_130938_(s -> s.m_131148_(mod.getDisplayTextColor()));
            }
        } catch (Throwable ignored) {}
        return new TextComponent(String.valueOf(id)).m_130940_(ChatFormatting.WHITE);
    }

    private static void drawModifierIcon(PoseStack pose, ResourceLocation id, int x, int y) {
        CodexDraw.drawModifierIcon(pose, id, x, y, ICON);
    }

    private static void drawFrame(PoseStack pose, int x0, int y0, int x1, int y1, int t, int color) {
        m_93172_(pose, x0, y0, x1, y0 + t, color);
        m_93172_(pose, x0, y1 - t, x1, y1, color);
        m_93172_(pose, x0, y0 + t, x0 + t, y1 - t, color);
        m_93172_(pose, x1 - t, y0 + t, x1, y1 - t, color);
    }

    private static String formatMinutes(int ticks) {
        // 1200 ticks make one minute. 2400 gives "2m", 1800 gives "1.5m", and 2430 (2.025) rounds
        // to "2m". Locale.ROOT keeps the decimal point a dot.
        double m = ticks / 1200.0;
        if (Math.abs(m - Math.rint(m)) < 0.05) return (int) Math.rint(m) + "m";
        return String.format(Locale.ROOT, "%.1fm", m);
    }
}
