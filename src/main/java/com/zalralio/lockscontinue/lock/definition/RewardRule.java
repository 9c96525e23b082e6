/*
 * Matches a lock by its type and difficulty and maps a metric value to a reward tier; an empty
 * type set or difficulty set acts as a wildcard.
 */
package com.zalralio.lockscontinue.lock.definition;

import com.zalralio.lockscontinue.lock.LockType;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record RewardRule(Set<ResourceLocation> lockTypes, Set<ResourceLocation> difficulties, RewardMetric metric, int failureAt, List<RewardTier> tiers) {
    public RewardRule {
        lockTypes = lockTypes == null ? Set.of() : Set.copyOf(lockTypes);
        difficulties = difficulties == null ? Set.of() : Set.copyOf(difficulties);
        tiers = tiers == null ? List.of() : List.copyOf(tiers);
    }

    public boolean matches(LockType type, ResourceLocation difficulty) {
        // A null type or difficulty never matches, even when both sets are wildcards.
        if (type == null || difficulty == null) return false;
        return (lockTypes.isEmpty() || lockTypes.contains(type.resourceId()))
                && (difficulties.isEmpty() || difficulties.contains(difficulty));
    }

    public RewardTier tierFor(int value) {
        // This is the same first-fit scan as the snapshot uses; an empty tier list is allowed here
        // and always yields the safe tier.
        for (RewardTier tier : tiers) if (value <= tier.max()) return tier;
        return RewardTier.safe();
    }
}
