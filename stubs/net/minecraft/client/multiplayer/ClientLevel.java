// Stand-in for Minecraft 1.18.2 net.minecraft.client.multiplayer.ClientLevel: the client's own level (client side), used for previews; its blocks are those the integrated server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The blocks the integrated server sends this client: those of its own level of this dimension. */
    private Level served() {
        MinecraftServer server = Minecraft.m_91087_().singleplayerServer;
        return server == null ? null : server.getLevel(m_46472_());
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        Level served = served();
        return served != null ? served.m_8055_(pos) : super.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        Level served = served();
        return served != null ? served.m_7702_(pos) : super.m_7702_(pos);
    }
}
