/*
 * Bundles one player move as a type plus generic slots; each static factory fills the slots its
 * puzzle reads and leaves the others at zero with an empty sequence.
 */
package com.zalralio.lockscontinue.lock.puzzle;

/**
 * first holds a pin, node or tile index; second holds quarter turns or the second tile; value
 * carries the rotary angle.
 */
public record LockAction(LockActionType type, int first, int second, float value, int[] sequence) {
    public static LockAction pinLift(int pin) {
        return new LockAction(LockActionType.PIN_LIFT, pin, 0, 0F, new int[0]);
    }

    public static LockAction pinSet(int pin) {
        return new LockAction(LockActionType.PIN_SET, pin, 0, 0F, new int[0]);
    }

    public static LockAction pipeRotate(int node, int quarterTurns) {
        return new LockAction(LockActionType.PIPE_ROTATE, node, quarterTurns, 0F, new int[0]);
    }

    public static LockAction rotaryAttempt(float normalizedAngle) {
        return new LockAction(LockActionType.ROTARY_ATTEMPT, 0, 0, normalizedAngle, new int[0]);
    }

    public static LockAction memoryPair(int firstTile, int secondTile) {
        return new LockAction(LockActionType.MEMORY_PAIR, firstTile, secondTile, 0F, new int[0]);
    }
}
