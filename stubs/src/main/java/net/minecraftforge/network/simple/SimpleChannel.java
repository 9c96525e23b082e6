// Stand-in for Forge's SimpleChannel.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Every message is encoded to bytes with its discriminator and decoded and handled on the other
 * side of the connection.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();
    private final List<Class<?>> messageTypes = new ArrayList<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public ResourceLocation name() {
        return name;
    }

    public String version() {
        return version;
    }

    public List<Class<?>> messageTypes() {
        return messageTypes;
    }

    public <MSG> void registerMessage(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Duplicate discriminator " + index + " on channel " + name);
        }
        Codec<MSG> codec = new Codec<>(index, type, encoder, decoder, handler);
        byType.put(type, codec);
        byIndex.put(index, codec);
        messageTypes.add(type);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        ServerPlayer player = target.player();
        byte[] bytes = encode(message);
        // No packet crosses a real network: the bytes are decoded and handled in a task given to
        // the player's connection, and the receiving handler gets a null sender, as Forge's
        // getSender gives on the client.
        player.connection.sendToClient(() -> handle(bytes, null));
    }

    public <MSG> void sendToServer(MSG message) {
        Minecraft minecraft = Minecraft.m_91087_();
        byte[] bytes = encode(message);
        // The sender is the integrated server's player taken from the client, so this works only
        // in single player, not over a remote connection as Forge's does.
        ServerPlayer sender = minecraft.serverPlayer();
        minecraft.getConnection().sendToServer(() -> handle(bytes, sender));
    }

    @SuppressWarnings("unchecked")
    private <MSG> byte[] encode(MSG message) {
        Codec<MSG> codec = (Codec<MSG>) byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on channel " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(codec.index());
        codec.encoder().accept(message, buffer);
        byte[] bytes = new byte[buffer.source().readableBytes()];
        buffer.source().readBytes(bytes);
        return bytes;
    }

    private void handle(byte[] bytes, ServerPlayer sender) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        Codec<?> codec = byIndex.get(buffer.m_130242_());
        codec.handle(buffer, new NetworkEvent.Context(sender));
    }

    private record Codec<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, MSG> decoder,
                              BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        void handle(FriendlyByteBuf buffer, NetworkEvent.Context context) {
            MSG message = decoder.apply(buffer);
            handler.accept(message, () -> context);
        }
    }
}
