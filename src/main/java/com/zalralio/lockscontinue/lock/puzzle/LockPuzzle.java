/*
 * Puzzle contract: actions give results, and the timed overload ignores gameTime unless
 * overridden.
 */
package com.zalralio.lockscontinue.lock.puzzle;

public interface LockPuzzle {
    PuzzleActionResult apply(LockAction action);

    default PuzzleActionResult apply(LockAction action, long gameTime) {
        return apply(action);
    }

    boolean isComplete();
}
