// Stand-in for Minecraft's IntegratedServer: the server of a single-player world, in the client's JVM.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    /**
     * Chunks loaded around the spawn point, in chunks from the centre.
     */
    public static final int SPAWN_RADIUS = 5;

    public IntegratedServer(Path worldPath) {
        super(worldPath);
    }

    /**
     * Loads the data packs, then the chunks around spawn.
     */
    public void start() {
        reloadResources();
        for (int x = -SPAWN_RADIUS; x <= SPAWN_RADIUS; x++) {
            for (int z = -SPAWN_RADIUS; z <= SPAWN_RADIUS; z++) {
                overworld().loadChunk(x, z);
            }
        }
    }
}
