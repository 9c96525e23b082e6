// Stand-in for Minecraft's LootTable in its plainest form.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Pools of weighted item entries, each pool rolled a number of times, each entry with a count.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /**
     * Only item entries and the set_count function are read here; conditions, other functions,
     * bonus rolls and entries of any other type (which roll but add nothing) are ignored, where
     * Minecraft applies them all.
     */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        for (JsonElement poolElement : json.has("pools") ? json.getAsJsonArray("pools") : new com.google.gson.JsonArray()) {
            JsonObject pool = poolElement.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement entryElement : pool.getAsJsonArray("entries")) {
                JsonObject entry = entryElement.getAsJsonObject();
                boolean item = !entry.has("type") || "minecraft:item".equals(entry.get("type").getAsString());
                int[] count = {1, 1};
                if (entry.has("functions")) {
                    for (JsonElement function : entry.getAsJsonArray("functions")) {
                        if ("minecraft:set_count".equals(function.getAsJsonObject().get("function").getAsString())) {
                            count = range(function.getAsJsonObject().get("count"));
                        }
                    }
                }
                entries.add(new Entry(item ? new ResourceLocation(entry.get("name").getAsString()) : null,
                        entry.has("weight") ? entry.get("weight").getAsInt() : 1, count));
            }
            pools.add(new Pool(range(pool.get("rolls")), entries));
        }
        return new LootTable(pools);
    }

    private static int[] range(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            return new int[]{object.get("min").getAsInt(), object.get("max").getAsInt()};
        }
        return new int[]{element.getAsInt(), element.getAsInt()};
    }

    private static int roll(int[] range, Random random) {
        return range[0] + random.nextInt(range[1] - range[0] + 1);
    }

    /**
     * A seed of 0 rolls with a fresh random, as vanilla does.
     */
    public List<ItemStack> m_287214_(LootParams params, long seed) {
        // The params are not read by this roll, and stacks are not split to their max stack size
        // as Minecraft does.
        Random random = seed == 0L ? new Random() : new Random(seed);
        List<ItemStack> result = new ArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int rolls = roll(pool.rolls(), random); rolls > 0 && total > 0; rolls--) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        int count = roll(entry.count(), random);
                        if (entry.item() != null && count > 0) {
                            result.add(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(entry.item()), count));
                        }
                        break;
                    }
                }
            }
        }
        result.removeIf(stack -> stack.m_41720_() == Items.f_41852_);
        return result;
    }

    /**
     * Rolls the table and puts each stack into a random empty slot of the container.
     */
    public void fill(Container container, LootParams params, long seed) {
        Random random = seed == 0L ? new Random() : new Random(seed);
        List<Integer> emptySlots = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) {
                emptySlots.add(slot);
            }
        }
        Collections.shuffle(emptySlots, random);
        for (ItemStack stack : m_287214_(params, random.nextLong())) {
            if (emptySlots.isEmpty()) {
                return;
            }
            // Each stack goes whole into one slot and leftover stacks are dropped silently, where
            // Minecraft splits stacks over the empty slots and logs a warning on over-filling.
            container.m_6836_(emptySlots.remove(emptySlots.size() - 1), stack);
        }
    }

    private record Pool(int[] rolls, List<Entry> entries) {
    }

    private record Entry(ResourceLocation item, int weight, int[] count) {
    }
}
