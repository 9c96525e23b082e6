/*
 * Tracks one player's progress on a reward attempt as an immutable record, so each change returns
 * a new instance. start records the game time once, elapsedTicks measures from that time,
 * addMistake and fail update the outcome, and save and load carry the fields through NBT.
 */
package com.zalralio.lockscontinue.lock.definition;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record RewardAttemptState(UUID playerId, boolean metricStarted, long startedAt, int mistakesUsed, boolean failed) {
    public static RewardAttemptState fresh(UUID player) { return new RewardAttemptState(player, false, 0L, 0, false); }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        root.m_128362_("player", playerId);
        root.m_128379_("metric_started", metricStarted);
        root.m_128356_("started_at", startedAt);
        root.m_128405_("mistakes_used", Math.max(0, mistakesUsed));
        root.m_128379_("failed", failed);
        return root;
    }

    public static RewardAttemptState load(CompoundTag root, UUID fallbackPlayer) {
        if (root == null) return null;
        // The stored player id takes precedence; fallbackPlayer is used only when the tag has
        // none, and null is returned when neither is present.
        UUID player = root.m_128403_("player") ? root.m_128342_("player") : fallbackPlayer;
        if (player == null) return null;
        return new RewardAttemptState(player, root.m_128471_("metric_started"), root.m_128454_("started_at"),
                Math.max(0, root.m_128451_("mistakes_used")), root.m_128471_("failed"));
    }

    public RewardAttemptState start(long gameTime) {
        // Calling start again keeps the first start time, so elapsed time is not reset partway
        // through an attempt.
        return metricStarted ? this : new RewardAttemptState(playerId, true, gameTime, mistakesUsed, failed);
    }

    public long elapsedTicks(long gameTime) {
        // The result is clamped at zero, so a game time of 90 against a startedAt of 100 gives 0
        // rather than -10.
        return metricStarted ? Math.max(0L, gameTime - startedAt) : 0L;
    }

    public RewardAttemptState addMistake() {
        return new RewardAttemptState(playerId, metricStarted, startedAt, mistakesUsed + 1, failed);
    }

    public RewardAttemptState fail() {
        return new RewardAttemptState(playerId, metricStarted, startedAt, mistakesUsed, true);
    }
}
