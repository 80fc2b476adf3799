// Stand-in for Forge 1.18.2 net.minecraftforge.client.event.ClientPlayerNetworkEvent: the client joining or leaving a world.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggedInEvent extends ClientPlayerNetworkEvent {}

    public static class LoggedOutEvent extends ClientPlayerNetworkEvent {}
}
