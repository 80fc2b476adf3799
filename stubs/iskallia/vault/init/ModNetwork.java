// Stand-in for Vault Hunters iskallia.vault.init.ModNetwork: the mod's network sends. There is no entity sync here
// (the client shares the server's entities), so a sync message to an entity's trackers has nothing to update.
package iskallia.vault.init;

import net.minecraft.world.entity.Entity;

public class ModNetwork {
    public static void sendTrackingAndSelf(Object message, Entity entity) {
    }
}
