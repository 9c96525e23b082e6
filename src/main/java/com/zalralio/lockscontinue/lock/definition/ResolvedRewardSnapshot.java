/*
 * Holds the reward settings picked for one lock as an immutable value that is written to and read
 * back from NBT. The compact constructor fills a default profile and metric when they are null,
 * clamps failureAt to -1 or above, and turns a null or empty tier list into a single catch-all
 * tier, so a snapshot always has at least one tier. tierFor picks the first tier whose max covers
 * a value. load drops tiers it cannot read and returns null when the metric is missing or unknown.
 */
package com.zalralio.lockscontinue.lock.definition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public record ResolvedRewardSnapshot(ResourceLocation profileId, RewardMetric metric, int failureAt, List<RewardTier> tiers) {
    public ResolvedRewardSnapshot {
        profileId = profileId == null ? new ResourceLocation("lockscontinue", "default") : profileId;
        metric = metric == null ? RewardMetric.MISTAKES_USED : metric;
        // -1 means there is no finite failure threshold, and any lower value collapses to it.
        failureAt = failureAt < -1 ? -1 : failureAt;
        tiers = tiers == null || tiers.isEmpty() ? List.of(RewardTier.safe()) : List.copyOf(tiers);
    }

    public RewardTier tierFor(int value) {
        // Tiers are scanned in list order, so they must be sorted by max; with maxes 2 and 5, a
        // value of 3 gives the second tier and a value of 6 falls through to the safe tier.
        for (RewardTier tier : tiers) if (value <= tier.max()) return tier;
        return RewardTier.safe();
    }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        root.m_128405_("schema", 1);
        root.m_128359_("profile", profileId.toString());
        root.m_128359_("metric", metric.id());
        root.m_128405_("failure_at", failureAt);
        ListTag list = new ListTag();
        for (RewardTier t : tiers) list.add(t.save());
        root.m_128365_("tiers", list);
        return root;
    }

    public static ResolvedRewardSnapshot load(CompoundTag root) {
        // tag type ids: 8 = string, 10 = compound, 3 = int
        if (root == null || !root.m_128425_("metric", 8)) return null;
        ResourceLocation profile = root.m_128425_("profile", 8) ? ResourceLocation.m_135820_(root.m_128461_("profile")) : null;
        RewardMetric metric;
        // fromId throws on an unknown id, and the whole snapshot is then treated as unreadable.
        try { metric = RewardMetric.fromId(root.m_128461_("metric")); }
        catch (RuntimeException e) { return null; }
        List<RewardTier> tiers = new ArrayList<>();
        ListTag list = root.m_128437_("tiers", 10);
        for (int i = 0; i < list.size(); i++) {
            RewardTier t = RewardTier.load(list.m_128728_(i));
            if (t != null) tiers.add(t);
        }
        // A missing failure_at loads as -1, which means no failure threshold.
        return new ResolvedRewardSnapshot(profile, metric, root.m_128425_("failure_at", 3) ? root.m_128451_("failure_at") : -1, tiers);
    }
}
