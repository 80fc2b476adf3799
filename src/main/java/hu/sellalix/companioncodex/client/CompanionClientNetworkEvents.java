/*
 * Ties the client connection to the mod's client state: login calls requestAuth, and logout clears
 * auth, shared party snapshots and the codex cache, so nothing from one server survives into the
 * next.
 */
package hu.sellalix.companioncodex.client;

import hu.sellalix.companioncodex.network.CompanionAuthNetwork;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CompanionClientNetworkEvents {

    private CompanionClientNetworkEvents() {}

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggedInEvent event) {
        CompanionAuthNetwork.requestAuth();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        CompanionAuthNetwork.reset();
        SharedPartyCache.clear();
        CodexClientCache.reset();
    }
}
