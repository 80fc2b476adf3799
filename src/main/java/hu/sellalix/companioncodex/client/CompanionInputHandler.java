/*
 * Per-tick handling of the party key, polling the window directly instead of the KeyMapping's
 * pressed state so that a held key can be tracked. Inside an active vault, holding the key with a
 * valid crest opens the temporal wheel, which confirms its selection when the key is released.
 * Outside a vault, a fresh press asks the server to open the codex. wasDown carries the key state
 * from one tick to the next for edge detection.
 */
package hu.sellalix.companioncodex.client;

import com.mojang.blaze3d.platform.InputConstants;

import hu.sellalix.companioncodex.client.screen.CompanionTemporalWheelScreen;
import hu.sellalix.companioncodex.item.CompanionCrestItem;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;
import hu.sellalix.companioncodex.network.codex.ServerboundOpenCodexPacket;

import iskallia.vault.core.vault.ClientVaults;
import iskallia.vault.core.vault.Vault;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CompanionInputHandler {

    private CompanionInputHandler() {}

    /**
     * Key state seen on the previous handled tick; cleared whenever there is no player or level.
     */
    private static boolean wasDown = false;

    private static boolean rawKeyDown(Minecraft mc) {
        try {
            InputConstants.Key key = ModKeybinds.ACTIVATE_PARTY_TEMPORAL.getKey();
            // Only keyboard bindings with a non-negative code are polled; a mouse binding or an
            // unbound key reads as up, so it never opens the wheel or the codex.
            if (key == null || key.m_84868_() != InputConstants.Type.KEYSYM || key.m_84873_() < 0) return false;
            return InputConstants.m_84830_(mc.m_91268_().m_85439_(), key.m_84873_());
        } catch (Throwable t) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handled once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) { wasDown = false; return; }

        Screen screen = mc.f_91080_;
        boolean down = rawKeyDown(mc);
        // The wheel stays open while the key is held and confirms on release
        if (screen instanceof CompanionTemporalWheelScreen wheel) {
            if (!down) {
                wheel.confirmSelection();
                wasDown = false;
            }
            return;
        }
        // With any other screen open, nothing fires but the state is still tracked, so a key held
        // while that screen closes does not count as a fresh press.
        if (screen != null) {
            wasDown = down;
            return;
        }

        // True only on the tick the key goes from up to down, e.g. down=true with wasDown=false.
        boolean pressedThisTick = down && !wasDown;
        wasDown = down;

        UUID vaultId = activeVaultId();
        if (vaultId != null) {
            // Tests down, not pressedThisTick, so a held key opens the wheel on a later tick once
            // a crest is valid and entries exist.
            if (down && hasCrest(mc)) {
                List<CompanionTemporalWheelScreen.Entry> entries =
                        CompanionTemporalWheelScreen.buildEntries(vaultId);
                if (!entries.isEmpty()) {
                    mc.m_91152_(new CompanionTemporalWheelScreen(entries));
                }
            }
            // Inside a vault the codex request is never sent, even on a fresh press.
            return;
        }

        if (pressedThisTick) {
            CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundOpenCodexPacket());
        }
    }

    private static boolean hasCrest(Minecraft mc) {
        try { return mc.f_91074_ != null && CompanionCrestItem.hasValidCrest(mc.f_91074_); }
        catch (Throwable t) { return false; }
    }

    private static UUID activeVaultId() {

        try {
            Minecraft mc = Minecraft.m_91087_();
            // Any dimension whose chained key lookup does not give "the_vault" counts as being
            // outside a vault.
            if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().m_135827_().equals("the_vault")) {
                return null;
            }
            Optional<Vault> activeOpt = ClientVaults.getActive();
            if (!activeOpt.isPresent()) return null;
            return activeOpt.get().get(Vault.ID);
        } catch (Throwable ignored) {}
        return null;
    }
}
