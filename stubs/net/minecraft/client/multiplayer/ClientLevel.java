// Stand-in for Minecraft 1.18.2 net.minecraft.client.multiplayer.ClientLevel: the client's own level (client side), used for previews.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
