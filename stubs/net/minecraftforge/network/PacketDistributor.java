// Stand-in for Forge 1.18.2 net.minecraftforge.network.PacketDistributor: picks which players a server packet goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** Exactly the supplied player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> input) {
        // Applies the supplier at once; in Forge the player supplier is only read when the packet
        // is sent.
        return new PacketTarget(players.apply(input.get()));
    }

    public static class PacketTarget {
        private final List<ServerPlayer> players;

        PacketTarget(List<ServerPlayer> players) {
            this.players = players;
        }

        public List<ServerPlayer> getPlayers() {
            return players;
        }
    }
}
