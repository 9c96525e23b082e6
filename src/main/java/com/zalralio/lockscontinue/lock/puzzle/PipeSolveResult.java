/*
 * Holds the outcome of a pipe-puzzle search: solvability, best rotation count, solution count,
 * search statistics and per-node rotations.
 */
package com.zalralio.lockscontinue.lock.puzzle;

public record PipeSolveResult(
        boolean solvable,
        int minimumRotations,
        int solutionCount,
        long visitedNodes,
        long branchNodes,
        long backtracks,
        int[] rotations
) {
    public PipeSolveResult {
        // A null rotations array becomes empty; any other array is cloned.
        rotations = rotations == null ? new int[0] : rotations.clone();
    }

    public static PipeSolveResult unsolvable(long visitedNodes, long branchNodes, long backtracks) {
        return new PipeSolveResult(false, -1, 0, visitedNodes, branchNodes, backtracks, new int[0]);
    }
}
