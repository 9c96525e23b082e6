/*
 * Describes one data-driven rule for locking loot containers. fromJson parses match criteria, lock
 * and affix chances, weight maps for lock types and difficulties, affix count bounds, and optional
 * affix pool and reward profile ids. The constructor clamps the chances and affix bounds and
 * stores read-only, insertion-ordered copies of the maps. matches checks a container against the
 * criteria. chooseType and chooseDifficulty then draw from the weight maps through the shared
 * weighted helper.
 */
package com.zalralio.lockscontinue.lock.definition;

import com.google.gson.JsonObject;
import com.zalralio.lockscontinue.lock.LockType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class LootLockRule {
    private final ResourceLocation id;
    private final int priority;
    private final Match match;
    private final double lockChance;
    private final double affixChance;
    private final Map<ResourceLocation, Integer> lockTypes;
    private final Map<ResourceLocation, Integer> difficulties;
    private final int affixMin;
    private final int affixMax;
    private final ResourceLocation affixPool;
    private final ResourceLocation rewardProfile;

    public LootLockRule(ResourceLocation id, int priority, Match match, double lockChance,
            double affixChance, Map<ResourceLocation, Integer> lockTypes,
            Map<ResourceLocation, Integer> difficulties, int affixMin, int affixMax,
            ResourceLocation affixPool, ResourceLocation rewardProfile) {
        this.id = id;
        this.priority = priority;
        this.match = match;
        // The constructors are public, so chances are clamped to 0..1 here as well as being
        // validated in fromJson.
        this.lockChance = Math.max(0.0D, Math.min(1.0D, lockChance));
        this.affixChance = Math.max(0.0D, Math.min(1.0D, affixChance));
        // LinkedHashMap keeps JSON order. weighted walks entries in this order, so the same draw
        // always selects the same entry.
        this.lockTypes = Collections.unmodifiableMap(new LinkedHashMap<>(lockTypes));
        this.difficulties = Collections.unmodifiableMap(new LinkedHashMap<>(difficulties));
        // affixMax is raised to at least affixMin, so min 3 with max 1 becomes 3..3.
        this.affixMin = Math.max(0, affixMin);
        this.affixMax = Math.max(this.affixMin, affixMax);
        this.affixPool = affixPool;
        this.rewardProfile = rewardProfile;
    }

    /**
     * Same as the full constructor, with rewardProfile left null.
     */
    public LootLockRule(ResourceLocation id, int priority, Match match, double lockChance,
                        double affixChance, Map<ResourceLocation, Integer> lockTypes,
                        Map<ResourceLocation, Integer> difficulties, int affixMin, int affixMax,
                        ResourceLocation affixPool) {
        this(id, priority, match, lockChance, affixChance, lockTypes, difficulties,
                affixMin, affixMax, affixPool, null);
    }

    public ResourceLocation id() { return id; }
    public int priority() { return priority; }
    public double lockChance() { return lockChance; }
    public double affixChance() { return affixChance; }
    public Map<ResourceLocation, Integer> lockTypes() { return lockTypes; }
    public Map<ResourceLocation, Integer> difficulties() { return difficulties; }
    public int affixMin() { return affixMin; }
    public int affixMax() { return affixMax; }
    public ResourceLocation affixPool() { return affixPool; }
    public ResourceLocation rewardProfile() { return rewardProfile; }

    /**
     * Criteria are combined with AND, and entries inside one list with OR. An empty list places no
     * restriction. A null loot table or dimension fails any criterion that needs it.
     */
    public boolean matches(ResourceLocation lootTable, ResourceLocation dimension, BlockState state) {
        if (!match.lootTables().isEmpty() && (lootTable == null
                || match.lootTables().stream().noneMatch(pattern -> matchesPattern(lootTable, pattern)))) return false;
        if (!match.namespaces().isEmpty() && (lootTable == null
                || !match.namespaces().contains(lootTable.m_135827_()))) return false;
        if (!match.dimensions().isEmpty() && (dimension == null
                || !match.dimensions().contains(dimension.toString()))) return false;
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Container blocks compare against the block id's full string form, so entries need their
        // namespace, as in "minecraft:chest".
        if (!match.containerBlocks().isEmpty() && !match.containerBlocks().contains(blockId.toString())) return false;
        // Tag strings for which m_135820_ returns null are skipped rather than throwing, so a
        // malformed tag simply never matches.
        if (!match.containerTags().isEmpty() && match.containerTags().stream().noneMatch(tag -> {
            ResourceLocation tagId = ResourceLocation.m_135820_(tag);
            return tagId != null && state.m_204336_(TagKey.m_203882_(Registries.f_256747_, tagId));
        })) return false;
        return true;
    }

    public LockType chooseType(RandomSource random) {
        // With no positive weights, the memory lock type is returned.
        ResourceLocation selected = weighted(random, lockTypes, LockType.MEMORY_LOCK.resourceId());
        return LockType.fromResourceId(selected);
    }

    public ResourceLocation chooseDifficulty(RandomSource random, ResourceLocation fallback) {
        return weighted(random, difficulties, fallback);
    }

    public static LootLockRule fromJson(ResourceLocation id, JsonObject root) {
        JsonObject match = root.has("match") && root.get("match").isJsonObject()
                ? root.getAsJsonObject("match") : new JsonObject();
        JsonObject affixCount = root.has("affix_count") && root.get("affix_count").isJsonObject()
                ? root.getAsJsonObject("affix_count") : new JsonObject();
        // maximum_affixes is used only when affix_count has no max of its own.
        int maximumAffixes = boundedInteger(root, "maximum_affixes", 0, 0, 100);
        ResourceLocation affixPool = root.has("affix_pool")
                ? ResourceLocation.m_135820_(root.get("affix_pool").getAsString()) : null;
        ResourceLocation rewardProfile = root.has("reward_profile")
                ? ResourceLocation.m_135820_(root.get("reward_profile").getAsString()) : null;
        int affixMin = boundedInteger(affixCount, "min", 0, 0, 100);
        // For example, {"affix_count":{"min":1},"maximum_affixes":3} gives 1..3, and with neither
        // key set the range is 0..0.
        int affixMax = affixCount.has("max")
                ? boundedInteger(affixCount, "max", 0, 0, 100) : maximumAffixes;
        if (affixMax < affixMin) throw new IllegalArgumentException("affix_count.max must be >= min");
        // priority is read without a range check.
        return new LootLockRule(id, integer(root, "priority", 0),
                new Match(!strings(match, "loot_tables").isEmpty() ? strings(match, "loot_tables")
                : strings(root, "loot_tables"),
                strings(match, "namespaces"), strings(match, "dimensions"),
                strings(match, "container_blocks"), strings(match, "container_tags")),
                decimal(root, "lock_chance", 1.0D), decimal(root, "affix_chance", 1.0D),
                weights(root, "lock_types", "lock_type_weights"),
                weights(root, "difficulties", "difficulty_weights"), affixMin, affixMax,
                affixPool, rewardProfile);
    }

    public record Match(List<String> lootTables, List<String> namespaces, List<String> dimensions,
            List<String> containerBlocks, List<String> containerTags) {
        /**
         * List.copyOf gives immutable lists and throws on a null list or a null element.
         */
        public Match {
            lootTables = List.copyOf(lootTables);
            namespaces = List.copyOf(namespaces);
            dimensions = List.copyOf(dimensions);
            containerBlocks = List.copyOf(containerBlocks);
            containerTags = List.copyOf(containerTags);
        }
    }

    /**
     * Sums only positive weights and walks the entries, subtracting each positive weight from the
     * draw until it drops below zero. With {a:3, b:0, c:1} the total is 4. A draw of 2 gives 2-3 =
     * -1, which selects a. A draw of 3 gives 0 after a, skips b, then reaches -1 at c. A zero
     * total returns the fallback without drawing.
     */
    private static ResourceLocation weighted(RandomSource random, Map<ResourceLocation, Integer> values,
                                             ResourceLocation fallback) {
        int total = values.values().stream().filter(value -> value > 0).mapToInt(Integer::intValue).sum();
        if (total <= 0) return fallback;
        int pick = random.m_188503_(total);
        for (Map.Entry<ResourceLocation, Integer> entry : values.entrySet()) {
            if (entry.getValue() <= 0) continue;
            pick -= entry.getValue();
            if (pick < 0) return entry.getKey();
        }
        return fallback;
    }

    private static boolean matchesPattern(ResourceLocation id, String pattern) {
        if (pattern.equals("*")) return true;
        int separator = pattern.indexOf(':');
        String namespace = separator < 0 ? "minecraft" : pattern.substring(0, separator);
        String path = separator < 0 ? pattern : pattern.substring(separator + 1);
        return (namespace.equals("*") || namespace.equals(id.m_135827_()))
                && (path.equals("*") || (path.endsWith("*")
                        ? id.m_135815_().startsWith(path.substring(0, path.length() - 1))
                        : path.equals(id.m_135815_())));
    }

    /**
     * A missing or non-array key yields an empty list, which switches that match criterion off.
     */
    private static List<String> strings(JsonObject root, String key) {
        List<String> result = new ArrayList<>();
        if (root.has(key) && root.get(key).isJsonArray()) {
            root.getAsJsonArray(key).forEach(element -> result.add(element.getAsString()));
        }
        return result;
    }

    /**
     * When the primary key is present it is used even if its value is not an object; the alias is
     * then ignored and the map stays empty. Weights of zero are stored but never drawn.
     */
    private static Map<ResourceLocation, Integer> weights(JsonObject root, String key, String alias) {
        Map<ResourceLocation, Integer> result = new LinkedHashMap<>();
        String selectedKey = root.has(key) ? key : alias;
        if (root.has(selectedKey) && root.get(selectedKey).isJsonObject()) {
            root.getAsJsonObject(selectedKey).entrySet().forEach(entry -> {
                ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
                if (id == null) throw new IllegalArgumentException(selectedKey + " contains an invalid resource location: " + entry.getKey());
                int weight = entry.getValue().getAsInt();
                if (weight < 0 || weight > 100000) throw new IllegalArgumentException(selectedKey + " weights must be between 0 and 100000");
                result.put(id, weight);
            });
        }
        return result;
    }

    /**
     * Unlike boundedInteger, no range is enforced.
     */
    private static int integer(JsonObject root, String key, int fallback) {
        return root.has(key) ? root.get(key).getAsInt() : fallback;
    }

    /**
     * Used only for the two chances, so the range is 0..1, and NaN and infinities are rejected.
     */
    private static double decimal(JsonObject root, String key, double fallback) {
        if (!root.has(key)) return fallback;
        double value = root.get(key).getAsDouble();
        if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException(key + " must be between 0 and 1");
        }
        return value;
    }

    private static int boundedInteger(JsonObject root, String key, int fallback, int min, int max) {
        if (!root.has(key)) return fallback;
        int value = root.get(key).getAsInt();
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }
}
