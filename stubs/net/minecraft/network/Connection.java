// Stand-in for Minecraft 1.18.2 net.minecraft.network.Connection: the network connection handle (no real networking here).
package net.minecraft.network;

public class Connection {
}
