// Stand-in for Vault Hunters iskallia.vault.core.vault.player.Runner: a listener who runs the vault (not a spectator).
package iskallia.vault.core.vault.player;

import net.minecraft.server.level.ServerPlayer;

public class Runner extends Listener {
    public Runner(ServerPlayer player) {
        super(player);
    }
}
