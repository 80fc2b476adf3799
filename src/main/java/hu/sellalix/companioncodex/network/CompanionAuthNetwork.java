/*
 * Tracks on the client whether the connected server has answered a handshake on this separate
 * channel. register builds the channel, requestAuth sends an empty hello through it, and an empty
 * auth packet coming back runs handle. handle sets the shared static flag, which isAuthorized
 * reports until reset clears it. Neither packet carries any payload, so the arrival of the auth
 * packet is the only signal.
 */
package hu.sellalix.companioncodex.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Client-side handshake that decides whether the local player is authorized.
 * The client sends a hello packet; an auth packet from the server flips the
 * cached flag.
 */
public final class CompanionAuthNetwork {

    private static final String PROTOCOL = "1";

    public static SimpleChannel CHANNEL = null;

    private static boolean serverHasVaultHelper = false;

    private CompanionAuthNetwork() {}

    public static void register() {
        // Outside the client dist the method returns early, so CHANNEL stays null and requestAuth
        // sends nothing.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // Repeat calls return here, so the two messages are registered once.
        if (CHANNEL != null) return;
        // Both version predicates return true, so a peer reporting any version string is accepted,
        // not only PROTOCOL "1".
        CHANNEL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("companioncodex", "auth"),
                () -> PROTOCOL,
                s -> true,
                s -> true);
        CHANNEL.registerMessage(0, CompanionAuthPacket.class, CompanionAuthPacket::encode,
                CompanionAuthPacket::decode, CompanionAuthNetwork::handle);
        // Hello is registered so its id 1 is known on this side; if one arrives here, it is only
        // marked handled.
        CHANNEL.registerMessage(1, CompanionHelloPacket.class, CompanionHelloPacket::encode,
                CompanionHelloPacket::decode, (msg, ctx) -> ctx.get().setPacketHandled(true));
    }

    public static boolean isAuthorized() {
        return serverHasVaultHelper;
    }

    public static void requestAuth() {
        if (CHANNEL != null) CHANNEL.sendToServer(new CompanionHelloPacket());
    }

    public static void handle(CompanionAuthPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The flag is set on the main thread through enqueueWork, not on the thread that decoded
        // the packet.
        ctx.get().enqueueWork(() -> serverHasVaultHelper = true);
        ctx.get().setPacketHandled(true);
    }

    /** Clears the cached auth flag. */
    public static void reset() {
        serverHasVaultHelper = false;
    }

    public static class CompanionAuthPacket {
        public static void encode(CompanionAuthPacket m, FriendlyByteBuf b) {}
        public static CompanionAuthPacket decode(FriendlyByteBuf b) { return new CompanionAuthPacket(); }
    }

    public static class CompanionHelloPacket {
        public static void encode(CompanionHelloPacket m, FriendlyByteBuf b) {}
        public static CompanionHelloPacket decode(FriendlyByteBuf b) { return new CompanionHelloPacket(); }
    }
}
