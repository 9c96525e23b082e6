/*
 * Models a rotary lock pick: a seeded target angle inside the 220–340 degree pick arc, with a
 * tolerance window around it. The constructor fixes target, tolerance, falloff and stress from the
 * seed and the optional challenge. The query methods turn a pick angle into feedback, and apply
 * marks the puzzle complete on an in-tolerance attempt.
 */
package com.zalralio.lockscontinue.lock.puzzle;

import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;

import java.util.Random;

public final class RotaryPuzzle implements LockPuzzle {
    public static final float PICK_ANGLE_MIN = 220F;
    public static final float PICK_ANGLE_MAX = 340F;
    private static final float PICK_ANGLE_SPAN = PICK_ANGLE_MAX - PICK_ANGLE_MIN;

    private final float targetAngle;
    private final float tolerance;
    private final float feedbackFalloff;
    private final float stressMultiplier;
    private boolean complete;

    public RotaryPuzzle(long seed) {
        this(seed, null);
    }

    public RotaryPuzzle(long seed, LockChallengeSnapshot challenge) {
        // The seed is XORed with a fixed constant before seeding, so the same seed always
        // reproduces the same target angle.
        Random random = new Random(seed ^ 0x524f544152594bL);
        this.targetAngle = PICK_ANGLE_MIN + random.nextFloat() * PICK_ANGLE_SPAN;
        // Without a challenge this is 12–20 degrees; with one, each precision point adds 0.75
        // degrees. Either way the result is then clamped to 0–180.
        float configuredTolerance = challenge == null
                ? 12F + random.nextInt(9)
                : challenge.rotaryToleranceDegrees()
                        + challenge.toolStats().precision() * 0.75F;
        this.tolerance = Math.max(0F, Math.min(180F, configuredTolerance));
        this.feedbackFalloff = challenge == null
                ? 1.5F
                : Math.max(0.01F, Math.min(100F, challenge.rotaryFeedbackFalloff()));
        // Each stability point cuts stress by 4 percent, so stability 5 gives 0.8 times the
        // challenge multiplier. The 0.1 floor keeps the exponent positive.
        this.stressMultiplier = challenge == null
                ? 1F
                : Math.max(0.1F, challenge.rotaryStressMultiplier()
                        * (1F - challenge.toolStats().stability() * 0.04F));
    }

    public float tolerance() {
        return tolerance;
    }

    public float feedbackFalloff() {
        return feedbackFalloff;
    }

    public float rotationAllowance(float pickAngle) {
        float difference = angularDistance(pickAngle, targetAngle);
        if (difference <= tolerance) {
            return 100F;
        }

        // Example: a difference of 60 with falloff 1.5 and stress 1 gives 0.5 to the power 1.5,
        // about 0.354, so the allowance is about 40.5. At 120 degrees or more it bottoms out at 8.
        float closeness = Math.max(0F, 1F - difference / PICK_ANGLE_SPAN);
        // Outside the tolerance the allowance falls off along a curve shaped by falloff and stress.
        closeness = (float) Math.pow(closeness, feedbackFalloff * stressMultiplier);
        return Math.min(100F, 8F + closeness * 92F);
    }

    public float insightHeat(float pickAngle) {
        return Math.max(0F, Math.min(1F, 1F - angularDistance(pickAngle, targetAngle) / PICK_ANGLE_SPAN));
    }

    public float insightDirection(float pickAngle) {
        // Pick 350 and target 10 give 20, so the result is +1. Pick 10 and target 350 give 340,
        // which is shifted to -20, so the result is -1. Equal angles give 0.
        float difference = normalize(targetAngle - normalize(pickAngle));
        if (difference > 180F) {
            difference -= 360F;
        }

        return Math.signum(difference);
    }

    public boolean isWithinTolerance(float pickAngle) {
        return angularDistance(pickAngle, targetAngle) <= tolerance;
    }

    public static float normalize(float angle) {
        // Java's % keeps the dividend's sign, so -30 stays -30 and is then shifted to 330.
        float normalized = angle % 360F;
        return normalized < 0F ? normalized + 360F : normalized;
    }

    public static float clampPickAngle(float angle) {
        float normalized = normalize(angle);
        if (normalized >= PICK_ANGLE_MIN && normalized <= PICK_ANGLE_MAX) {
            return normalized;
        }

        // An angle of 0 lies 140 from 220 but only 20 from 340, so it snaps to 340; ties go to the
        // minimum.
        float distanceToMin = angularDistance(normalized, PICK_ANGLE_MIN);
        float distanceToMax = angularDistance(normalized, PICK_ANGLE_MAX);
        return distanceToMin <= distanceToMax ? PICK_ANGLE_MIN : PICK_ANGLE_MAX;
    }

    public static float angularDistance(float first, float second) {
        float difference = Math.abs(normalize(first) - normalize(second));
        return Math.min(difference, 360F - difference);
    }

    @Override
    public PuzzleActionResult apply(LockAction action) {
        if (action.type() != LockActionType.ROTARY_ATTEMPT) {
            return PuzzleActionResult.REJECTED;
        }

        float submittedAngle = action.value();
        float normalized = normalize(submittedAngle);
        // Normalizing first lets a wrapped 580 count as 220. NaN and infinite values fail the
        // finite check instead.
        if (!Float.isFinite(submittedAngle) || normalized < PICK_ANGLE_MIN || normalized > PICK_ANGLE_MAX) {
            return PuzzleActionResult.REJECTED;
        }
        if (isWithinTolerance(normalized)) {
            complete = true;
            return PuzzleActionResult.SOLVED;
        }

        return PuzzleActionResult.MISTAKE;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }
}
