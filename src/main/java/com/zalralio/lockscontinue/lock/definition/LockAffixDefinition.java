/*
 * Holds one affix's settings read from a JSON object. fromJson reads each key through small
 * helpers that supply a default for an absent key and reject an out-of-range or unparseable value,
 * then hands the results to the constructor. The constructor clamps weight and min rank, checks
 * the rank order and keeps unmodifiable copies of the lists and maps. appliesTo then filters the
 * affix by rank range and, optionally, by lock type, and the accessors return the stored
 * collections, which callers cannot modify.
 */
package com.zalralio.lockscontinue.lock.definition;

import com.google.gson.JsonObject;
import com.zalralio.lockscontinue.lock.LockType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Immutable definition of one lock affix, parsed from JSON. */
public final class LockAffixDefinition {
    private final ResourceLocation id;
    private final ResourceLocation pool;
    private final int weight, minRank, maxRank;
    private final List<ResourceLocation> lockTypes, conflicts;
    private final Map<String, Double> additions, multipliers;
    private final Map<String, Boolean> flags;

    public LockAffixDefinition(ResourceLocation id, ResourceLocation pool, int weight, int minRank, int maxRank,
            List<ResourceLocation> lockTypes, List<ResourceLocation> conflicts, Map<String, Double> additions,
            Map<String, Double> multipliers, Map<String, Boolean> flags) {
        this.id = id;
        this.pool = pool;
        // A negative weight becomes 0 rather than failing; weights from fromJson are already
        // limited to 0..100000, so this clamp only matters for direct construction.
        this.weight = Math.max(0, weight);
        this.minRank = Math.max(0, minRank);
        // Rejects a range whose top is below its bottom; through fromJson both lie in 0..100, so
        // min_rank 50 with max_rank absent (100) passes, while min_rank 50 with max_rank 40
        // throws.
        if (maxRank < minRank) throw new IllegalArgumentException("max_rank must be >= min_rank");
        this.maxRank = maxRank;
        // List.copyOf detaches the stored list from the caller's, so later changes to the argument
        // do not reach this definition, and it throws on null elements.
        this.lockTypes = List.copyOf(lockTypes);
        this.conflicts = List.copyOf(conflicts);
        // Each map is copied into a new HashMap before wrapping, so the unmodifiable view is not
        // backed by the caller's map.
        this.additions = Collections.unmodifiableMap(new HashMap<>(additions));
        this.multipliers = Collections.unmodifiableMap(new HashMap<>(multipliers));
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
    }

    public ResourceLocation id() { return id; }
    public ResourceLocation pool() { return pool; }
    public int weight() { return weight; }

    /**
     * Both bounds are inclusive: with min 0 and max 100, ranks 0 and 100 match and 101 does not.
     */
    public boolean appliesTo(int rank) { return rank >= minRank && rank <= maxRank; }

    /**
     * A null type or an out-of-range rank never matches; an empty lockTypes list accepts every
     * type, otherwise either the type's resourceId or a location built from m_135827_ of that id
     * and type.id() must be listed.
     */
    public boolean appliesTo(LockType type, int rank) {
        if (type == null || !appliesTo(rank)) return false;
        return lockTypes.isEmpty() || lockTypes.contains(type.resourceId())
                || lockTypes.contains(new ResourceLocation(type.resourceId().m_135827_(), type.id()));
    }

    public List<ResourceLocation> lockTypes() { return lockTypes; }
    public List<ResourceLocation> conflicts() { return conflicts; }
    public Map<String, Double> additions() { return additions; }
    public Map<String, Double> multipliers() { return multipliers; }
    public Map<String, Boolean> flags() { return flags; }

    public static LockAffixDefinition fromJson(ResourceLocation id, JsonObject root) {
        // A missing pool key falls back to "default" under m_135827_ of the affix id; a present
        // key must parse or loading fails.
        ResourceLocation pool = resource(root, "pool", new ResourceLocation(id.m_135827_(), "default"));
        List<ResourceLocation> lockTypes = resources(root, "lock_types");
        List<ResourceLocation> conflicts = resources(root, "conflicts");
        Map<String, Double> additions = numbers(root, "add");
        Map<String, Double> multipliers = numbers(root, "multiply");
        Map<String, Boolean> flags = booleans(root, "flags");
        // Defaults are weight 1, min_rank 0 and max_rank 100; a present value outside its range
        // (weight 0..100000, ranks 0..100) throws IllegalArgumentException naming the key.
        return new LockAffixDefinition(id, pool, integer(root, "weight", 1, 0, 100_000),
                integer(root, "min_rank", 0, 0, 100), integer(root, "max_rank", 100, 0, 100),
                lockTypes, conflicts, additions, multipliers, flags);
    }

    private static ResourceLocation resource(JsonObject root, String key, ResourceLocation fallback) {
        if (!root.has(key)) return fallback;
        ResourceLocation value = ResourceLocation.m_135820_(root.get(key).getAsString());
        // A string that m_135820_ turns into null is reported with the key name here rather than
        // failing later.
        if (value == null) throw new IllegalArgumentException(key + " must be a valid resource location");
        return value;
    }

    private static List<ResourceLocation> resources(JsonObject root, String key) {
        List<ResourceLocation> result = new ArrayList<>();
        // A missing key or a non-array value yields an empty list, which for lock_types means the
        // affix fits every type.
        if (!root.has(key) || !root.get(key).isJsonArray()) return result;
        root.getAsJsonArray(key).forEach(element -> {
            ResourceLocation value = ResourceLocation.m_135820_(element.getAsString());
            if (value == null) throw new IllegalArgumentException(key + " contains an invalid resource location: " + element);
            result.add(value);
        });
        return result;
    }

    private static Map<String, Double> numbers(JsonObject root, String key) {
        Map<String, Double> result = new HashMap<>();
        if (!root.has(key) || !root.get(key).isJsonObject()) return result;
        root.getAsJsonObject(key).entrySet().forEach(entry -> {
            double value = entry.getValue().getAsDouble();
            // NaN, infinities and magnitudes above 100000 are rejected; for example 250000 under
            // "add" throws with a message naming "add.<key>".
            if (!Double.isFinite(value) || Math.abs(value) > 100_000D) {
                throw new IllegalArgumentException(key + "." + entry.getKey() + " must be a finite number within +/-100000");
            }
            result.put(entry.getKey(), value);
        });
        return result;
    }

    private static Map<String, Boolean> booleans(JsonObject root, String key) {
        Map<String, Boolean> result = new HashMap<>();
        // A missing or non-object value yields an empty map; each entry is stored as Gson reads it
        // as a boolean, with no further check.
        if (!root.has(key) || !root.get(key).isJsonObject()) return result;
        root.getAsJsonObject(key).entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsBoolean()));
        return result;
    }

    private static int integer(JsonObject object, String key, int fallback, int min, int max) {
        if (!object.has(key)) return fallback;
        int value = object.get(key).getAsInt();
        // The range check runs after conversion, so a max_rank of 150 throws "max_rank must be
        // between 0 and 100".
        if (value < min || value > max) throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        return value;
    }
}
