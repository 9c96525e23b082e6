package com.zalralio.lockscontinue.lock.puzzle;

import com.zalralio.lockscontinue.lock.LockType;
import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;

public final class LockPuzzleFactory {

    private LockPuzzleFactory() {
    }

    /**
     * With no challenge, each puzzle uses its built-in default stats.
     */
    public static LockPuzzle create(LockType type, long seed) {
        return create(type, seed, null);
    }

    /** Creates puzzle from default stats adjusted by the active challenge profile. */
    public static LockPuzzle create(LockType type, long seed, LockChallengeSnapshot challenge) {
        return create(type, seed, challenge, 0L);
    }

    /** Creates a puzzle whose time-based mechanics start from the supplied game tick. */
    public static LockPuzzle create(LockType type, long seed, LockChallengeSnapshot challenge, long startGameTime) {
        // This switch expression has no default, so every LockType constant needs its own case.
        // Only the memory puzzle uses startGameTime.
        return switch (type) {
            case PIN_LOCK -> new PinPuzzle(seed, challenge);
            case PIPE_LOCK -> new PipePuzzle(seed, challenge);
            case ROTARY_LOCK -> new RotaryPuzzle(seed, challenge);
            case MEMORY_LOCK -> new MemoryPuzzle(seed, challenge, startGameTime);
        };
    }
}
