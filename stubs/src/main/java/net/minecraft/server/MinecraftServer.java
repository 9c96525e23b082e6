// Stand-in for Minecraft's MinecraftServer: one level, its players, its data packs and its ticks.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;

public abstract class MinecraftServer {
    private final Path worldPath;
    private final PlayerList playerList = new PlayerList();
    private final LootDataManager lootData = new LootDataManager();
    private final ServerLevel overworld;

    protected MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.overworld = new ServerLevel(this);
    }

    public Path getWorldPath() {
        return worldPath;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public LootDataManager m_278653_() {
        return lootData;
    }

    /**
     * What /reload does: the mod's and the classpath's packs, then each folder pack in the world's
     * datapacks folder, feed the loot tables, the block tags and every reload listener.
     */
    public void reloadResources() {
        List<Path> packs = new ArrayList<>(ResourceManager.classpathRoots());
        Path datapacks = worldPath.resolve("datapacks");
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> folders = Files.list(datapacks)) {
                folders.filter(folder -> Files.isRegularFile(folder.resolve("pack.mcmeta"))).sorted().forEach(packs::add);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        ResourceManager resourceManager = new ResourceManager(packs);
        lootData.reload(resourceManager);
        reloadBlockTags(resourceManager);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reload(resourceManager);
        }
    }

    private static void reloadBlockTags(ResourceManager resourceManager) {
        Block.TAGS.clear();
        resourceManager.m_214159_("tags/blocks", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation tag = new ResourceLocation(file.m_135827_(), path.substring("tags/blocks/".length(), path.length() - 5));
            Set<Block> blocks = Block.TAGS.computeIfAbsent(tag, ignored -> new HashSet<>());
            try (Reader reader = resource.m_215508_()) {
                // Only plain id strings are taken here. A '#' tag reference fails to parse and is
                // skipped, an object entry aborts the rest of the file, and only the last pack's
                // file for a tag is read. Vanilla resolves nested tags and optional entries, and
                // merges the same tag across packs.
                for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                    ResourceLocation id = ResourceLocation.m_135820_(value.getAsString());
                    // An unknown block id is dropped here, while vanilla fails a tag whose
                    // required entry is missing.
                    if (id != null && BuiltInRegistries.f_256975_.m_7804_(id)) {
                        blocks.add(BuiltInRegistries.f_256975_.m_7745_(id));
                    }
                }
            } catch (IOException | RuntimeException exception) {
                org.slf4j.LoggerFactory.getLogger(MinecraftServer.class).error("Couldn't read block tag {}: {}", tag, exception.getMessage());
            }
        });
    }

    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}
