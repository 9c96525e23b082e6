/*
 * Captures one lock instance's resolved settings as an immutable record: difficulty values, tool
 * stats, affixes, numeric values and flags. The compact constructor replaces null collections and
 * stats with empty defaults and stores read-only copies. mistakesFor picks the mistake budget for
 * a lock type and can be overridden through numericValues.
 */
package com.zalralio.lockscontinue.lock.definition;

import com.zalralio.lockscontinue.lock.LockInstance;
import com.zalralio.lockscontinue.lock.LockType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record ResolvedLockContext(LockInstance instance,
                                  ResourceLocation difficultyId, int difficultyRank, int displayColor,
                                  int mistakesAllowed, int durabilityCost, int pinToleranceTicks,
                                  int pinMinHoldTicks, int pinResetLockedPins, int pipeMinimumTurns, int pipeHintCount,
                                  float rotaryToleranceDegrees, float rotaryStressMultiplier,
                                  int memoryPreviewTicks, int memoryMistakes, int memoryHintCount,
                                  LockpickStats toolStats,
                                  List<ResourceLocation> affixes, Map<String, Double> numericValues,
                                  Set<String> flags) {
    public ResolvedLockContext {
        toolStats = toolStats == null ? LockpickStats.EMPTY : toolStats;
        affixes = affixes == null ? List.of() : List.copyOf(affixes);
        numericValues = numericValues == null ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(numericValues));
        flags = flags == null ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(flags));
    }

    public int mistakesFor(LockType type) {
        // Memory locks use the "memory.mismatch_limit" numeric value, falling back to
        // memoryMistakes, rounded and at least 1: 2.6 gives 3 and 0.2 gives 1. Other types use
        // mistakesAllowed.
        return type == LockType.MEMORY_LOCK
                ? (int) Math.max(1, Math.round(numeric("memory.mismatch_limit", memoryMistakes)))
                : mistakesAllowed;
    }

    public double numeric(String key, double fallback) {
        return numericValues.getOrDefault(key, fallback);
    }

    public boolean hasFlag(String flag) {
        return flags.contains(flag);
    }
}
