// Stand-in for Forge 1.18.2 net.minecraftforge.network.simple.SimpleChannel: packets encoded to a FriendlyByteBuf, decoded and handled at once in this JVM.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleChannel {
    private static final Logger LOGGER = LogManager.getLogger("SimpleChannel");

    /** direction is null when the message may travel either way. */
    private record Message<MSG>(int index, Class<MSG> type, NetworkDirection direction,
                                BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
                                BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <MSG> void registerMessage(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        // The index is stored but never read: messages are found by their class alone, whereas
        // Forge writes the index into each packet as its discriminator.
        messages.put(type, new Message<>(index, type, null, encoder, decoder, handler));
    }

    public <MSG> MessageBuilder<MSG> messageBuilder(Class<MSG> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /** Sent by the client's player, which in this JVM is the server player itself. Without a player nothing is sent. */
    public <MSG> void sendToServer(MSG msg) {
        ServerPlayer sender = clientPlayer();
        if (sender == null) return;
        deliver(msg, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Only the player that the local client plays as has a client to receive it; others get nothing. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG msg) {
        ServerPlayer local = clientPlayer();
        for (ServerPlayer p : target.getPlayers()) {
            if (p != null && p == local) deliver(msg, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    private static ServerPlayer clientPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        Object player = mc == null ? null : mc.f_91074_;
        // A local client player that is not also a ServerPlayer counts as no player here.
        return player instanceof ServerPlayer sp ? sp : null;
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG msg, NetworkDirection direction, ServerPlayer sender) {
        Message<MSG> m = (Message<MSG>) messages.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass().getName() + " on channel " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        m.encoder().accept(msg, buf);
        if (m.direction() != null && m.direction() != direction) {
            LOGGER.error("Dropped {} on {}: registered for {}, sent {}", m.type().getSimpleName(), name, m.direction(), direction);
            return;
        }
        // The receiving side reads its own copy of the bytes.
        MSG decoded = m.decoder().apply(new FriendlyByteBuf(buf.toByteArray()));
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        // The handler runs on the caller's thread before send or sendToServer returns; in Forge it
        // runs later, on the receiving side's network thread.
        m.handler().accept(decoded, () -> ctx);
    }

    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<MSG> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<MSG> consumer(BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            channel.messages.put(type, new Message<>(index, type, direction, encoder, decoder, consumer));
        }
    }
}
