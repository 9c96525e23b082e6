/*
 * Holds a lockpick's stat bonuses as an immutable record. The compact constructor clamps every
 * value on creation, including results of add. add merges two stat sets so that EMPTY leaves the
 * other set unchanged.
 */
package com.zalralio.lockscontinue.lock.definition;

public record LockpickStats(int strength, int precision, int stability, int insight,
                             int speed, float durabilityMultiplier) {
    public static final LockpickStats EMPTY = new LockpickStats(0, 0, 0, 0, 0, 1.0F);

    /**
     * Negative stats become 0. A negative multiplier becomes 0.0, and a NaN or infinite one
     * becomes 1.0.
     */
    public LockpickStats {
        strength = Math.max(0, strength);
        precision = Math.max(0, precision);
        stability = Math.max(0, stability);
        insight = Math.max(0, insight);
        speed = Math.max(0, speed);
        durabilityMultiplier = Float.isFinite(durabilityMultiplier)
                ? Math.max(0.0F, durabilityMultiplier) : 1.0F;
    }

    /**
     * Integer stats are summed, while multipliers are multiplied, so 1.5 combined with 0.5 gives
     * 0.75. EMPTY's 1.0 is the identity.
     */
    public LockpickStats add(LockpickStats other) {
        return new LockpickStats(
                strength + other.strength,
                precision + other.precision,
                stability + other.stability,
                insight + other.insight,
                speed + other.speed,
                durabilityMultiplier * other.durabilityMultiplier);
    }
}
