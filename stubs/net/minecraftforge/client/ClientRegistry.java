// Stand-in for Forge 1.18.2 net.minecraftforge.client.ClientRegistry: adds key bindings to the client's options.
package net.minecraftforge.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class ClientRegistry {
    private ClientRegistry() {}

    public static void registerKeyBinding(KeyMapping key) {
        Minecraft.m_91087_().f_91066_.keyMappings.add(key);
    }
}
