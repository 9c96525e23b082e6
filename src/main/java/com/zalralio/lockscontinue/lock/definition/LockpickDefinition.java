/*
 * Reads a lockpick definition that ties a definition id to an item id and a set of tool stats.
 * Stats come from a nested stats object when one exists, otherwise straight from the root, so flat
 * files and nested files both parse. Each stat is range-checked and passed to LockpickStats.
 */
package com.zalralio.lockscontinue.lock.definition;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public record LockpickDefinition(ResourceLocation id, ResourceLocation item, LockpickStats stats) {
    public static LockpickDefinition fromJson(ResourceLocation id, JsonObject root) {
        // When item is absent, the definition id's own string form is used as the item id. A null
        // result from m_135820_ is rejected just below.
        ResourceLocation item = ResourceLocation.m_135820_(root.has("item")
                ? root.get("item").getAsString() : id.toString());
        if (item == null) {
            throw new IllegalArgumentException("item must be a valid resource location");
        }
        JsonObject stats = root.has("stats") && root.get("stats").isJsonObject()
                ? root.getAsJsonObject("stats") : root;
        return new LockpickDefinition(id, item,
                new LockpickStats(
                integer(stats, "strength", 0),
                integer(stats, "precision", 0),
                integer(stats, "stability", 0),
                integer(stats, "insight", 0),
                integer(stats, "speed", 0),
                (float) decimal(stats, "durability_multiplier", 1.0D)));
    }

    /**
     * Any present key is read, even one whose value is not a primitive, and must be 0..100.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        if (!object.has(key)) return fallback;
        int value = object.get(key).getAsInt();
        if (value < 0 || value > 100) throw new IllegalArgumentException(key + " must be between 0 and 100");
        return value;
    }

    /**
     * NaN and infinities fail the finiteness check, because range comparisons alone would let NaN
     * through. The default multiplier is 1.0.
     */
    private static double decimal(JsonObject object, String key, double fallback) {
        if (!object.has(key)) return fallback;
        double value = object.get(key).getAsDouble();
        if (!Double.isFinite(value) || value < 0.0D || value > 100.0D) {
            throw new IllegalArgumentException(key + " must be between 0 and 100");
        }
        return value;
    }
}
