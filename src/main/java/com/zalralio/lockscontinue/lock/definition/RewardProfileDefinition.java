/*
 * Parses and validates a reward profile from JSON into an ordered list of rules. Each rule matches
 * lock types and difficulties and carries a metric, an optional failure threshold and ascending
 * tiers. fromJson rejects malformed input by throwing IllegalArgumentException rather than
 * skipping entries, and uses small helpers for typed field reads. find returns the first rule that
 * matches a lock, so rule order decides precedence. defaultProfile builds a fallback that grades
 * pin, rotary and memory locks by mistakes and pipe locks by time, each with a single tier.
 */
package com.zalralio.lockscontinue.lock.definition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zalralio.lockscontinue.lock.LockType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record RewardProfileDefinition(ResourceLocation id, List<RewardRule> rules) {
    public RewardProfileDefinition {
        rules = rules == null ? List.of() : List.copyOf(rules);
    }

    public RewardRule find(LockType lockType, ResourceLocation difficulty) {
        // Returns null when no rule matches; a rule with both match sets empty matches every
        // non-null lock type and difficulty.
        return rules.stream().filter(rule -> rule.matches(lockType, difficulty)).findFirst().orElse(null);
    }

    public static RewardProfileDefinition fromJson(ResourceLocation id, JsonObject root) {
        // A missing schema counts as 1, and any other value is rejected.
        int schema = root.has("schema") ? root.get("schema").getAsInt() : 1;
        if (schema != 1) throw new IllegalArgumentException("schema must be 1");
        if (!root.has("rules") || !root.get("rules").isJsonArray() || root.getAsJsonArray("rules").isEmpty())
            throw new IllegalArgumentException("rules must be a non-empty array");
        List<RewardRule> rules = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("rules")) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("rules entries must be objects");
            JsonObject item = element.getAsJsonObject();
            // A missing or non-object match is treated as empty, so the rule matches any lock type
            // and difficulty.
            JsonObject match = item.has("match") && item.get("match").isJsonObject() ? item.getAsJsonObject("match") : new JsonObject();
            Set<ResourceLocation> lockTypes = resourceSet(match, "lock_types");
            Set<ResourceLocation> difficulties = resourceSet(match, "difficulties");
            RewardMetric metric = RewardMetric.fromId(requiredString(item, "metric"));
            // failure_at defaults to -1, which means no finite failure threshold.
            int failureAt = integer(item, "failure_at", -1);
            validateFailure(metric, failureAt);
            if (!item.has("tiers") || !item.get("tiers").isJsonArray() || item.getAsJsonArray("tiers").isEmpty())
                throw new IllegalArgumentException("tiers must be a non-empty array");
            List<RewardTier> tiers = new ArrayList<>();
            // Starting at -1 lets the first tier use max 0; each later max must exceed the one
            // before it, so 0, 2, 5 passes and 0, 2, 2 fails.
            int previousMax = -1;
            for (JsonElement tierElement : item.getAsJsonArray("tiers")) {
                if (!tierElement.isJsonObject()) throw new IllegalArgumentException("tiers entries must be objects");
                JsonObject t = tierElement.getAsJsonObject();
                int max = integer(t, "max", -1);
                if (max < 0 || max <= previousMax) throw new IllegalArgumentException("tiers.max must be strictly increasing");
                int rolls = integer(t, "source_rolls", 1);
                if (rolls < 1 || rolls > 5) throw new IllegalArgumentException("source_rolls must be between 1 and 5");
                // The luck bonus defaults from the roll count: 2 when source_rolls is above 1,
                // otherwise 0.
                double sourceLuckBonus = decimal(t, "source_luck_bonus", RewardTier.defaultSourceLuckBonus(rolls));
                if (sourceLuckBonus < 0D || sourceLuckBonus > RewardTier.MAX_SOURCE_LUCK_BONUS)
                    throw new IllegalArgumentException("source_luck_bonus must be between 0 and 20");
                int bonusRolls = integer(t, "bonus_rolls", 0);
                if (bonusRolls < 0 || bonusRolls > 5) throw new IllegalArgumentException("bonus_rolls must be between 0 and 5");
                ResourceLocation bonus = t.has("bonus_loot_table") ? ResourceLocation.m_135820_(t.get("bonus_loot_table").getAsString()) : null;
                if (bonusRolls > 0 && bonus == null) throw new IllegalArgumentException("bonus_loot_table is required when bonus_rolls is greater than zero");
                // With a finite failure_at, every tier must end below it; failure_at 5 allows
                // maxes up to 4, so a value that reaches the failure point is never covered by a
                // listed tier.
                if (failureAt >= 0 && max >= failureAt) throw new IllegalArgumentException("tier.max must be smaller than failure_at for finite failures");
                tiers.add(new RewardTier(max, rolls, bonus, bonusRolls, sourceLuckBonus));
                previousMax = max;
            }
            rules.add(new RewardRule(lockTypes, difficulties, metric, failureAt, tiers));
        }
        return new RewardProfileDefinition(id, rules);
    }

    public static RewardProfileDefinition defaultProfile(ResourceLocation id) {
        // This single tier has max 0 and one source roll, and higher values fall through to the
        // safe tier, which has the same rolls and no bonus, so every outcome grants the same
        // reward.
        List<RewardTier> tiers = List.of(new RewardTier(0, 1, null, 0, 0D));
        List<RewardRule> rules = new ArrayList<>();
        rules.add(new RewardRule(Set.of(LockType.PIN_LOCK.resourceId(), LockType.ROTARY_LOCK.resourceId(), LockType.MEMORY_LOCK.resourceId()), Set.of(), RewardMetric.MISTAKES_USED, -1, tiers));
        rules.add(new RewardRule(Set.of(LockType.PIPE_LOCK.resourceId()), Set.of(), RewardMetric.TIME_TICKS, -1, tiers));
        return new RewardProfileDefinition(id, rules);
    }

    private static void validateFailure(RewardMetric metric, int failureAt) {
        // TIME_TICKS is capped at 72,000 and mistakes at 100,000; 0 is rejected, so a finite
        // threshold is at least 1.
        int max = metric == RewardMetric.TIME_TICKS ? 72_000 : 100_000;
        if (failureAt != -1 && (failureAt <= 0 || failureAt > max))
            throw new IllegalArgumentException("failure_at must be -1 or between 1 and " + max);
    }

    private static Set<ResourceLocation> resourceSet(JsonObject root, String name) {
        if (!root.has(name)) return Set.of();
        // An absent key gives an empty set, which matches everything, while a key that is present
        // but not an array is an error.
        if (!root.get(name).isJsonArray()) throw new IllegalArgumentException(name + " must be an array");
        Set<ResourceLocation> values = new LinkedHashSet<>();
        for (JsonElement element : root.getAsJsonArray(name)) {
            ResourceLocation value = ResourceLocation.m_135820_(element.getAsString());
            if (value == null) throw new IllegalArgumentException(name + " contains an invalid resource location");
            values.add(value);
        }
        // Duplicate entries collapse into one, and Set.copyOf then returns an immutable set whose
        // iteration order is unspecified.
        return Set.copyOf(values);
    }

    private static String requiredString(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonPrimitive() || !root.getAsJsonPrimitive(key).isString())
            throw new IllegalArgumentException(key + " must be a string");
        return root.get(key).getAsString();
    }

    private static int integer(JsonObject root, String key, int fallback) {
        // Missing or non-primitive values take the fallback without an error, but a primitive that
        // is not a number, such as a string, throws.
        if (!root.has(key) || !root.get(key).isJsonPrimitive()) return fallback;
        JsonPrimitive value = root.getAsJsonPrimitive(key);
        if (!value.isNumber()) throw new IllegalArgumentException(key + " must be an integer");
        // A fractional number such as 2.7 is truncated to 2 rather than rejected.
        return value.getAsInt();
    }

    private static double decimal(JsonObject root, String key, double fallback) {
        // Unlike integer, a value that is present but not a number is an error here instead of a
        // fallback, and NaN or infinite values are rejected as well.
        if (!root.has(key)) return fallback;
        JsonElement element = root.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException(key + " must be a number");
        double value = element.getAsDouble();
        if (!Double.isFinite(value)) throw new IllegalArgumentException(key + " must be finite");
        return value;
    }
}
