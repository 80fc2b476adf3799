// Stand-in for Minecraft 1.18.2 net.minecraft.network.protocol.Packet: marker for a vanilla packet object (delivered in-process).
package net.minecraft.network.protocol;

public interface Packet {
}
