/*
 * Runs a timing lock in which each lifted pin rises, holds at the shear line and falls back, and
 * the player must set it while it is up. beginLift starts a single active lift with a
 * rise/hold/fall profile drawn from the seed. A PIN_SET inside the tolerance window around the
 * hold locks that pin, while a miss unlocks some locked pins through resetAfterFailure. Profile
 * lengths are in animation ticks, which run ANIMATION_SPEED times faster than game ticks, so
 * position and the set window convert between the two. The puzzle is solved when every pin is
 * locked.
 */
package com.zalralio.lockscontinue.lock.puzzle;

import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;

import java.util.Random;

public final class PinPuzzle implements LockPuzzle {
    public static final int PIN_COUNT = 5;
    public static final int MIN_PIN_COUNT = 3;
    public static final int MAX_PIN_COUNT = 10;
    /**
     * Animation ticks advance 1.5 per game tick; profile lengths are divided by this to get game
     * ticks.
     */
    public static final float ANIMATION_SPEED = 1.5F;
    /**
     * Default tolerance in game ticks on each side of the set window when no challenge is given.
     */
    private static final int SET_TOLERANCE_TICKS = 2;

    private final long seed;
    private final int pinCount;
    private final int setToleranceTicks;
    private final int minHoldTicks;
    private final int resetLockedPins;
    private final float speedVariance;
    private final boolean variableSpeed;
    /**
     * Per-pin profiles built once at construction; null in variable-speed mode, where each lift
     * draws a new profile instead.
     */
    private final LiftProfile[] fixedProfiles;
    private final boolean[] locked;
    /**
     * Counts lifts in variable-speed mode, so each new lift of the same pin gets a different
     * profile.
     */
    private int liftSequence;
    /**
     * -1 means no lift is active, and activeProfile is null in that same state.
     */
    private int activePin = -1;
    private long activeStartTick;
    private LiftProfile activeProfile;

    /** Creates a pin puzzle with the default number of pins. */
    public PinPuzzle(long seed) {
        this(seed, null);
    }

    /** Creates a pin puzzle adjusted by challenge settings and tool stats. */
    public PinPuzzle(long seed, LockChallengeSnapshot challenge) {
        this.seed = seed;
        // Pin count is clamped to 3..10 and defaults to 5.
        this.pinCount = challenge == null ? PIN_COUNT : Math.max(MIN_PIN_COUNT,
                Math.min(MAX_PIN_COUNT, challenge.pinCount()));
        this.locked = new boolean[pinCount];
        // Adds half the tool precision using integer division: base 1 with precision 3 gives 1 + 1
        // = 2 ticks on each side. The result is never negative.
        this.setToleranceTicks = challenge == null ? SET_TOLERANCE_TICKS
                : Math.max(0, challenge.pinToleranceTicks() + challenge.toolStats().precision() / 2);
        this.minHoldTicks = challenge == null ? 1 : Math.max(0, challenge.pinMinHoldTicks());
        // Sets how many locked pins a failure unlocks. Without a challenge it is every pin.
        // Otherwise it is the configured count clamped to 0..pinCount, minus half the tool
        // stability, so 3 − 4/2 = 1.
        int configuredReset = challenge == null ? pinCount
                : Math.max(0, Math.min(pinCount, challenge.pinResetLockedPins()));
        this.resetLockedPins = challenge == null ? configuredReset
                : Math.max(0, configuredReset - challenge.toolStats().stability() / 2);
        // Variance 1.0 adds no spread to rise time; values are clamped to 0.1..10.
        this.speedVariance = challenge == null ? 1.0F
                : Math.max(0.1F, Math.min(10.0F, challenge.pinSpeedVariance()));
        this.variableSpeed = challenge != null && challenge.hasFlag("pin_variable_speed");
        // Fixed profiles use sequence 0, so a pin's timing is the same on every lift of this
        // puzzle.
        this.fixedProfiles = variableSpeed ? null : new LiftProfile[pinCount];
        if (fixedProfiles != null) {
            for (int pin = 0; pin < pinCount; pin++) {
                fixedProfiles[pin] = createLiftProfile(pin, 0L);
            }
        }
    }

    public boolean isLocked(int pinIndex) {
        return pinIndex >= 0 && pinIndex < pinCount && locked[pinIndex];
    }

    public int pinCount() {
        return pinCount;
    }

    /**
     * Recounts the array on each call; no running counter is kept.
     */
    public int lockedCount() {
        int count = 0;
        for (boolean value : locked) {
            if (value) {
                count++;
            }
        }
        return count;
    }

    public int activePin() {
        return activePin;
    }

    public double activeRiseTicks() {
        return activeProfile == null ? 0.0 : activeProfile.riseTicks() / (double) ANIMATION_SPEED;
    }

    public double activeHoldTicks() {
        return activeProfile == null ? 0.0 : activeProfile.holdTicks() / (double) ANIMATION_SPEED;
    }

    public boolean beginLift(int pinIndex, long gameTime) {
        // Locked or out-of-range pins cannot be lifted. A valid lift replaces any current lift
        // without locking it.
        if (pinIndex < 0 || pinIndex >= pinCount || locked[pinIndex]) {
            return false;
        }
        LiftProfile profile = variableSpeed ? createLiftProfile(pinIndex, liftSequence++) : fixedProfiles[pinIndex];
        activePin = pinIndex;
        activeStartTick = gameTime;
        activeProfile = profile;
        return true;
    }

    private LiftProfile createLiftProfile(int pinIndex, long sequence) {
        // Mixing seed, pin and sequence gives each pin, and each lift in variable mode, its own
        // reproducible random stream.
        Random random = new Random(seed ^ 0x50494E4C4F434BL ^ pinIndex * 0x9E3779B97F4A7C15L
                ^ sequence * 0xD1B54A32D192ED03L);
        int speedTier = random.nextInt(5);
        int baseRiseTicks = switch (speedTier) {
            case 0 -> 5;
            case 1 -> 7;
            case 2 -> 9;
            case 3 -> 12;
            default -> 15;
        };
        // Spreads rise time around the tier base. Variance 2.0 gives round(4) = 4, so the offset
        // is −4..4, and 1.0 gives no offset. Variance 0.1 gives round(−3.6) = −4, which after abs
        // is also ±4. Rise never drops below 3.
        int varianceTicks = Math.round((speedVariance - 1.0F) * 4.0F);
        int riseTicks = Math.max(3, baseRiseTicks + (varianceTicks == 0 ? 0
                : random.nextInt(Math.abs(varianceTicks) * 2 + 1) - Math.abs(varianceTicks)));
        // Small random hold on top of the minimum; the slower tiers get a wider range.
        int holdTicks = minHoldTicks + random.nextInt(speedTier >= 3 ? 3 : 2);
        // Fall is rise − 2 plus 0..4 ticks, and at least 5.
        int fallTicks = Math.max(5, riseTicks - 2 + random.nextInt(5));
        return new LiftProfile(riseTicks, holdTicks, fallTicks);
    }

    /** Returns the visual pin height: 0 is retracted, 1 is aligned with the shear line. */
    public float position(int pinIndex, double gameTime) {
        if (isLocked(pinIndex)) {
            return 1.0F;
        }
        if (pinIndex != activePin || activeProfile == null) {
            return 0.0F;
        }
        // Rise eases out as 1 − (1 − t)², so halfway through the rise the pin is at 0.75. Fall
        // eases in as 1 − t², starting slow and dropping fastest at the end.
        double elapsed = elapsedAnimationTicks(gameTime);
        if (elapsed < activeProfile.riseTicks()) {
            double t = elapsed / activeProfile.riseTicks();
            return (float) (1.0 - (1.0 - t) * (1.0 - t));
        }
        if (elapsed < activeProfile.riseTicks() + activeProfile.holdTicks()) {
            return 1.0F;
        }
        double falling = elapsed - activeProfile.riseTicks() - activeProfile.holdTicks();
        if (falling < activeProfile.fallTicks()) {
            double t = falling / activeProfile.fallTicks();
            return (float) Math.max(0.0, 1.0 - t * t);
        }
        return 0.0F;
    }

    public boolean isLiftActive(long gameTime) {
        // Compares in animation ticks against rise + hold + fall.
        return activePin >= 0 && activeProfile != null
                && elapsedAnimationTicks(gameTime) < activeProfile.totalTicks();
    }

    public void finishExpiredLift(long gameTime) {
        // Clears the lift only after its animation has run out; a running lift, or no lift, is
        // left alone.
        if (activePin < 0 || isLiftActive(gameTime)) {
            return;
        }
        clearLift();
    }

    /**
     * Locks the pin with no timing check and ends the current lift; an out-of-range index only
     * ends the lift.
     */
    public void confirmSet(int pinIndex) {
        if (pinIndex >= 0 && pinIndex < pinCount) {
            locked[pinIndex] = true;
        }
        clearLift();
    }

    public void resetAfterFailure() {
        int remaining = resetLockedPins;
        // Unlocks from the highest index downward until resetLockedPins pins are freed or none
        // remain. With pins 0, 2 and 4 locked and a reset of 2, pins 4 and 2 unlock.
        for (int pin = pinCount - 1; pin >= 0 && remaining > 0; pin--) {
            if (locked[pin]) {
                locked[pin] = false;
                remaining--;
            }
        }
        clearLift();
    }

    public void rejectLift() {
        clearLift();
    }

    public boolean isSolved() {
        return lockedCount() == pinCount;
    }

    @Override
    public PuzzleActionResult apply(LockAction action) {
        // Delegates with game tick 0 as the current time.
        return apply(action, 0L);
    }

    @Override
    public PuzzleActionResult apply(LockAction action, long gameTime) {
        if (action.type() == LockActionType.PIN_LIFT) {
            return beginLift(action.first(), gameTime) ? PuzzleActionResult.UPDATED : PuzzleActionResult.REJECTED;
        }
        // A set must name the pin that is currently lifting; anything else is rejected with no
        // penalty.
        if (action.type() != LockActionType.PIN_SET || action.first() < 0 || action.first() >= pinCount
                || action.first() != activePin || activeProfile == null) {
            return PuzzleActionResult.REJECTED;
        }
        // Elapsed time is in game ticks, and the window converts rise and hold by dividing by 1.5.
        // Rise 9 and hold 2 give 6 and about 1.33; with tolerance 2 the window is 4..9.33, so a
        // set 10 ticks after the lift began is a mistake.
        long elapsed = gameTime - activeStartTick;
        double windowStart = activeRiseTicks() - setToleranceTicks;
        double windowEnd = activeRiseTicks() + activeHoldTicks() + setToleranceTicks;
        if (elapsed < windowStart || elapsed > windowEnd) {
            // resetAfterFailure also ends the lift.
            resetAfterFailure();
            return PuzzleActionResult.MISTAKE;
        }
        locked[action.first()] = true;
        clearLift();
        return isSolved() ? PuzzleActionResult.SOLVED : PuzzleActionResult.PROGRESS;
    }

    @Override
    public boolean isComplete() {
        return isSolved();
    }

    private double elapsedAnimationTicks(double gameTime) {
        // Never negative, so a time before the lift's start reads as 0.
        return Math.max(0.0, gameTime - activeStartTick) * ANIMATION_SPEED;
    }

    private void clearLift() {
        activePin = -1;
        activeProfile = null;
    }

    /**
     * All three lengths are in animation ticks.
     */
    private record LiftProfile(int riseTicks, int holdTicks, int fallTicks) {
        private int totalTicks() {
            return riseTicks + holdTicks + fallTicks;
        }
    }
}
