// Stand-in for Minecraft's client Main, the host's start and no more.
package net.minecraft.client.main;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.fml.ModLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the mod as Forge does, starts a single-player world, joins it, runs a few ticks and says
 * what loaded.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");

    private Main() {
    }

    public static void main(String[] args) {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        ModLoader.load(gameDir);
        Minecraft minecraft = Minecraft.m_91087_();
        IntegratedServer server = minecraft.startSingleplayer(gameDir.resolve("saves").resolve("world"));
        minecraft.tick(20);
        LOGGER.info("World {}: {} chunks loaded, game time {}, {} player(s)", server.getWorldPath(),
                server.overworld().loadedChunks().size(), server.overworld().m_46467_(), server.m_6846_().getPlayers().size());
        minecraft.leave();
        LOGGER.info("Stopped");
    }
}
