// Stand-in for Minecraft's LootDataManager: the loot tables of the server's data packs.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class LootDataManager {
    private static final String FOLDER = LootDataType.f_278413_.directory();
    private Map<ResourceLocation, LootTable> tables = Map.of();

    public void reload(ResourceManager resourceManager) {
        Map<ResourceLocation, LootTable> loaded = new HashMap<>();
        resourceManager.m_214159_(FOLDER, id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(FOLDER.length() + 1, path.length() - 5));
            try (Reader reader = resource.m_215508_()) {
                loaded.put(id, LootTable.fromJson(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException exception) {
                org.slf4j.LoggerFactory.getLogger(LootDataManager.class).error("Couldn't parse loot table {}: {}", id, exception.getMessage());
            }
        });
        tables = Map.copyOf(loaded);
    }

    /**
     * The type argument is ignored here and every loaded table id is returned, where Minecraft
     * gives only the ids of data of the given type.
     */
    public Collection<ResourceLocation> m_278706_(LootDataType<?> type) {
        return tables.keySet();
    }

    public LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.EMPTY);
    }
}
