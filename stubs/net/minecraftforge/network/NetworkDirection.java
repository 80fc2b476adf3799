// Stand-in for Forge 1.18.2 net.minecraftforge.network.NetworkDirection: which side receives a play packet.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
