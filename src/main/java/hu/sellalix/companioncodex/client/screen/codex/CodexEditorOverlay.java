package hu.sellalix.companioncodex.client.screen.codex;

import com.mojang.blaze3d.vertex.PoseStack;

import hu.sellalix.companioncodex.companion.CodexExtraTemporals;

import iskallia.vault.client.gui.screen.CompanionHomeScreen;
import iskallia.vault.container.CompanionHomeContainer;
import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Renders the companion's extra temporals as a small grid of modifier icons
 * directly on the base game's companion screen, to the right of the
 * altar-selection card, never expanding the GUI. Hovering an icon shows the
 * modifier's name; there is no click handling.
 */
public final class CodexEditorOverlay {
    /**
     * Static-only holder for the draw hook and its per-stack cache.
     */
    private CodexEditorOverlay() {}

    /** Position and size of the main temporal card: x=116, y=20, 32×32. */
    private static final int MAIN_TEMPORAL_X = 116;
    private static final int MAIN_TEMPORAL_Y = 20;
    private static final int MAIN_TEMPORAL_SIZE = 32;

    private static final int EXTRA_ICON = 10;
    private static final int EXTRA_CELL = 11;
    private static final int EXTRA_COLUMNS = 2;

    private static final int EXTRA_LEFT_GAP = 2;
    private static final int MAX_EXTRAS = 4;

    /**
     * Cache key for extrasOf. It starts as, and resets to, this same value, so the identity check
     * there can only hit after a real read.
     */
    private static ItemStack cachedFor = ItemStack.f_41583_;
    private static List<ResourceLocation> cachedExtras = List.of();

    @SubscribeEvent
    public static void onScreenDrawn(ScreenEvent.DrawScreenEvent.Post event) {
        if (event.getScreen() instanceof CompanionHomeScreen screen) {
            CompanionHomeContainer menu = screen.m_6262_();
            ItemStack companion = menu.getCompanionStack();

            List<ResourceLocation> extras = extrasOf(companion);
            if (extras.isEmpty()) return;

            // Small icons laid out in a grid to the right of the main temporal
            // card, starting level with its top edge.
            int extX = screen.getGuiLeft() + MAIN_TEMPORAL_X + MAIN_TEMPORAL_SIZE + EXTRA_LEFT_GAP;
            // Example: the first icon sits at guiLeft + 116 + 32 + 2 = guiLeft + 150, level with
            // the card's top.
            int extY = screen.getGuiTop() + MAIN_TEMPORAL_Y;

            // Draw the icons and remember which one the mouse is over.
            ResourceLocation hovered = null;
            for (int i = 0; i < extras.size(); i++) {
                int ix = extX + (i % EXTRA_COLUMNS) * EXTRA_CELL;
                int iy = extY + (i / EXTRA_COLUMNS) * EXTRA_CELL;
                CodexDraw.drawModifierIcon(event.getPoseStack(), extras.get(i), ix, iy, EXTRA_ICON);
                // Half-open bounds over the 10px icon only, so the 1px gap between 11px cells
                // hovers nothing.
                if (event.getMouseX() >= ix && event.getMouseX() < ix + EXTRA_ICON
                        && event.getMouseY() >= iy && event.getMouseY() < iy + EXTRA_ICON) {
                    hovered = extras.get(i);
                }
            }

            // Replicate the stock hover tooltip for the companion extras.
            if (hovered != null) {
                renderModifierTooltip(screen, event.getPoseStack(), hovered, event.getMouseX(), event.getMouseY());
            }
        } else {
            // Any other screen clears the cache, so reopening the companion screen reads the stack
            // again.
            cachedFor = ItemStack.f_41583_;
            cachedExtras = List.of();
        }
    }

    private static List<ResourceLocation> extrasOf(ItemStack companion) {
        // Compared by identity, not equals. The same stack object reuses the list every frame,
        // while a different stack object is read again.
        if (companion == cachedFor) return cachedExtras;
        List<ResourceLocation> extras = CodexExtraTemporals.read(companion);
        // Capped at MAX_EXTRAS (4). With 2 columns of 11px cells this fills at most a 2×2 block,
        // 21px square.
        if (extras.size() > MAX_EXTRAS) extras = List.copyOf(extras.subList(0, MAX_EXTRAS));
        cachedFor = companion;
        cachedExtras = extras;
        return extras;
    }

    /**
     * Show a base-game style hover tooltip with the modifier's name in its
     * display color.
     */
    private static void renderModifierTooltip(CompanionHomeScreen screen, com.mojang.blaze3d.vertex.PoseStack pose,
                                              ResourceLocation modId, int mouseX, int mouseY) {
        try {
            // An id missing from the registry shows no tooltip.
            VaultModifierRegistry.getOpt(modId).ifPresent(mod -> {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(new TextComponent(mod.getDisplayName())
                        .m_130938_(style -> style.m_131148_(mod.getDisplayTextColor())));
                screen.renderComponentTooltip(pose, tooltip, mouseX, mouseY, Minecraft.m_91087_().f_91062_);
            });
        } catch (Throwable ignored) { /* rendering must never break the screen */ }
    }
}
