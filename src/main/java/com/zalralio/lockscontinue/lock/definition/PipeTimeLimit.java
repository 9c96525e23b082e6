/*
 * Keeps the pipe puzzle's time limit rules in ticks, where -1 means no limit. validate checks
 * configured values, normalize coerces computed doubles, and resolve merges the difficulty limit
 * with a time-based reward failure point. remainingTicks and reached report progress against the
 * resolved limit.
 */
package com.zalralio.lockscontinue.lock.definition;

public final class PipeTimeLimit {
    /**
     * 20 * 60 = 1200 ticks.
     */
    public static final int DEFAULT_TICKS = 20 * 60;
    public static final int MIN_TICKS = 20;
    public static final int MAX_TICKS = 7200;

    private PipeTimeLimit() {}

    public static int validate(int ticks) {
        if (ticks != -1 && (ticks < MIN_TICKS || ticks > MAX_TICKS)) {
            throw new IllegalArgumentException(
                    "pipe.time_limit_ticks must be -1 or between "
                            + MIN_TICKS + " and " + MAX_TICKS);
        }
        return ticks;
    }

    /**
     * Non-finite input gives the default. A value that rounds to exactly -1 stays unlimited.
     * Everything else is clamped to 20..7200, so -3 and 0.4 both become 20.
     */
    public static int normalize(double ticks) {
        if (!Double.isFinite(ticks)) return DEFAULT_TICKS;
        long rounded = Math.round(ticks);
        if (rounded == -1L) return -1;
        return (int) Math.max(MIN_TICKS, Math.min(MAX_TICKS, rounded));
    }

    /**
     * The reward limit applies only for the TIME_TICKS metric with a positive failure point. When
     * both limits apply, the stricter one wins: difficulty 1200 with reward 600 gives 600. When
     * neither applies the result is -1.
     */
    public static int resolve(int difficultyTicks, RewardMetric rewardMetric, int rewardFailureAt) {
        int rewardTicks = rewardMetric == RewardMetric.TIME_TICKS && rewardFailureAt > 0
                ? rewardFailureAt : -1;
        if (difficultyTicks < 0) return rewardTicks;
        if (rewardTicks < 0) return difficultyTicks;
        return Math.min(difficultyTicks, rewardTicks);
    }

    public static int remainingTicks(int limitTicks, long elapsedTicks) {
        // A negative elapsed time counts as 0, and the result never drops below 0: limit 1200 with
        // 1500 elapsed gives 0.
        return limitTicks < 0 ? -1 : (int) Math.max(0L, limitTicks - Math.max(0L, elapsedTicks));
    }

    /**
     * Never true without a limit, or before the attempt's metric has started.
     */
    public static boolean reached(int limitTicks, RewardAttemptState attempt, long gameTime) {
        return limitTicks >= 0 && attempt.metricStarted()
                && attempt.elapsedTicks(gameTime) >= limitTicks;
    }
}
