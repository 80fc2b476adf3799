// Stand-in for Vault Hunters iskallia.vault.core.vault.player.Listener: a player taking part in a vault.
package iskallia.vault.core.vault.player;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public class Listener {
    private final ServerPlayer player;

    public Listener(ServerPlayer player) {
        this.player = player;
    }

    public Optional<ServerPlayer> getPlayer() {
        return Optional.ofNullable(player);
    }
}
