// Stand-in for Forge's NetworkRegistry: creates the mod's named channels.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    private NetworkRegistry() {
    }

    /**
     * The integrated server and its client run the same mod, so both sides announce the same
     * version; a channel whose acceptors refuse its own version is refused at once.
     */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAcceptor, Predicate<String> serverAcceptor) {
        String announced = version.get();
        if (!clientAcceptor.test(announced) || !serverAcceptor.test(announced)) {
            throw new IllegalStateException("Channel " + name + " refuses its own version " + announced);
        }
        SimpleChannel channel = new SimpleChannel(name, announced);
        CHANNELS.add(channel);
        return channel;
    }

    public static List<SimpleChannel> channels() {
        return CHANNELS;
    }
}
