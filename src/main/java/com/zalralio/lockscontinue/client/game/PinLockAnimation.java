/*
 * Holds the animation state for a pin lock: the pick's horizontal position is smoothed once per
 * tick and interpolated between ticks, while pin heights and a bounce are eased against a render
 * clock. `beginFrame` must advance that clock before the per-frame queries, and `transitionPin`
 * starts each pin's ease from whatever `pinPosition` last returned for it, so pin positions need
 * reading every frame.
 */
package com.zalralio.lockscontinue.client.game;

final class PinLockAnimation {
    private final float horizontalResponse;
    private final float inputNudge;
    private final double bounceDuration;
    private final double transitionDuration;
    private final float[] pinPositions;
    private final float[] transitionFrom;
    private final double[] transitionStarts;
    private final double[] transitionDurations;

    private float previousPickX;
    private float pickX;
    private float targetPickX;
    private float renderedPickX;
    private boolean targetChanged;
    private double renderTime;
    private double bounceStart;

    PinLockAnimation(int pinCount, float initialPickX, float horizontalResponse, float inputNudge,
                     double bounceDuration, double transitionDuration) {
        this.horizontalResponse = horizontalResponse;
        this.inputNudge = inputNudge;
        this.bounceDuration = bounceDuration;
        this.transitionDuration = transitionDuration;
        this.pinPositions = new float[pinCount];
        this.transitionFrom = new float[pinCount];
        this.transitionStarts = new double[pinCount];
        this.transitionDurations = new double[pinCount];
        this.renderedPickX = initialPickX;
        this.targetPickX = initialPickX;
        this.pickX = initialPickX;
        this.previousPickX = initialPickX;
        // Starting one full duration in the past makes `bouncePosition` return 0 until
        // `startBounce` is called.
        this.bounceStart = -bounceDuration;
    }

    /**
     * Only the target moves, clamped to the given range; the visible pick catches up in `tick`.
     * Any real change flags the next tick for a faster response.
     */
    void movePick(float delta, float minX, float maxX) {
        float next = Math.max(minX, Math.min(maxX, targetPickX + delta));
        targetChanged |= next != targetPickX;
        targetPickX = next;
    }

    void tick() {
        previousPickX = pickX;
        // Combines both rates after input; for example a nudge of 0.5 and a response of 0.3 give 1
        // - 0.5 * 0.7 = 0.65 of the gap covered this tick.
        float response = targetChanged
                ? 1.0F - (1.0F - inputNudge) * (1.0F - horizontalResponse)
                : horizontalResponse;
        pickX += (targetPickX - pickX) * response;
        // Snaps once the gap is under 0.001 so the pick settles exactly on the target.
        if (Math.abs(targetPickX - pickX) < 0.001F) {
            pickX = targetPickX;
        }
        targetChanged = false;
    }

    /**
     * Keeps the render clock from going backwards, so in-flight eases and bounces never rewind.
     */
    void beginFrame(double tickTime) {
        renderTime = Math.max(renderTime, tickTime);
    }

    double renderTime() {
        return renderTime;
    }

    /**
     * Blends the last two tick positions by the partial tick, clamped to 0 to 1, and stores the
     * result for `renderedPickX`.
     */
    float pickPosition(float partialTick) {
        float alpha = Math.max(0.0F, Math.min(1.0F, partialTick));
        renderedPickX = previousPickX + (pickX - previousPickX) * alpha;
        return renderedPickX;
    }

    float renderedPickX() {
        return renderedPickX;
    }

    void startBounce() {
        bounceStart = renderTime;
    }

    /**
     * Follows a sine-squared curve over the bounce duration: it is 0 at both ends and peaks at 1
     * halfway through.
     */
    float bouncePosition() {
        double elapsed = renderTime - bounceStart;
        if (elapsed <= 0.0 || elapsed >= bounceDuration) {
            return 0.0F;
        }
        double sine = Math.sin(Math.PI * elapsed / bounceDuration);
        return (float) (sine * sine);
    }

    void transitionPins() {
        for (int index = 0; index < pinPositions.length; index++) {
            transitionPin(index, transitionDuration);
        }
    }

    /**
     * Starts from the last rendered position, not the target. A zero or negative duration makes
     * the pin jump on the next read.
     */
    void transitionPin(int index, double duration) {
        transitionFrom[index] = pinPositions[index];
        transitionStarts[index] = renderTime;
        transitionDurations[index] = Math.max(0.0, duration);
    }

    /**
     * The target is clamped to 0 to 1, and smoothstep easing gives a quarter of the way through
     * the transition about 0.16 of the distance and halfway exactly 0.5.
     */
    float pinPosition(int index, float puzzlePosition) {
        float target = Math.max(0.0F, Math.min(1.0F, puzzlePosition));
        double duration = transitionDurations[index];
        double elapsed = renderTime - transitionStarts[index];
        if (duration > 0.0 && elapsed < duration) {
            // Smoothstep easing between the previous and the new pin position
            double t = Math.max(0.0, elapsed / duration);
            float eased = (float) (t * t * (3.0 - 2.0 * t));
            target = transitionFrom[index] + (target - transitionFrom[index]) * eased;
        } else {
            // Clearing the duration marks the transition finished, so later reads return the
            // target directly.
            transitionDurations[index] = 0.0;
        }
        pinPositions[index] = target;
        return target;
    }

    float renderedPinPosition(int index) {
        return pinPositions[index];
    }
}
