// Stand-in for Forge 1.18.2 net.minecraftforge.network.NetworkEvent: holds the Context handed to a packet handler.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The sending player for a to-server packet; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Delivery is already on the main thread, so the work runs at once. */
        public void enqueueWork(Runnable work) {
            work.run();
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

        /** Host helper: whether the handler marked the packet handled. */
        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
