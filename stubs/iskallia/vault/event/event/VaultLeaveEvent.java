// Stand-in for Vault Hunters iskallia.vault.event.event.VaultLeaveEvent: posted on MinecraftForge.EVENT_BUS when a player leaves a vault.
package iskallia.vault.event.event;

import iskallia.vault.core.vault.Vault;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class VaultLeaveEvent extends Event {
    private final ServerPlayer player;
    private final Vault vault;

    public VaultLeaveEvent(ServerPlayer player, Vault vault) {
        this.player = player;
        this.vault = vault;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Vault getVault() {
        return vault;
    }
}
