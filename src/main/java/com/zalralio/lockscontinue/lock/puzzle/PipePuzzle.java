/*
 * Holds a rotatable pipe puzzle on a grid of 3 to 8 cells per side. Each cell has a pipe type and
 * a rotation, and its open sides form a four-bit mask: 1 up, 2 right, 4 down, 8 left. The
 * constructor fixes the rules, then runs generation once from the salted seed: carve a tree, pick
 * the start and terminals, scramble, score with PipeSolver, and keep a candidate. Play goes
 * through apply or rotate, which turn one rotatable non-endpoint cell and bump a revision counter.
 * isConnected rechecks the win rules by breadth-first search from the start, and hints are cached
 * against that revision counter.
 */
package com.zalralio.lockscontinue.lock.puzzle;

import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Rotatable pipe network puzzle.
 *
 * <p>The generator carves a seeded spanning tree through the grid, prunes it, picks a start and
 * terminals among its leaves and scrambles the pipe rotations towards the requested rotation
 * range. Within bounded attempts it keeps the first candidate that matches the challenge, or the
 * best solvable candidate found, with a fixed fallback layout as a last resort.
 */
public final class PipePuzzle implements LockPuzzle {
    /**
     * Default width and height, used when no challenge is given; actual puzzles may be any size
     * from MIN_SIZE to MAX_SIZE.
     */
    public static final int SIZE = 5;
    /**
     * Cell count of the default 5 by 5 grid only; instances use the cellCount field for their real
     * size.
     */
    public static final int CELL_COUNT = SIZE * SIZE;
    public static final int MIN_SIZE = 3;
    public static final int MAX_SIZE = 8;

    /**
     * Upper bound on candidate builds in generate. Each build may itself carve up to
     * TOPOLOGY_ATTEMPTS trees, so a fully failed run carves at most 64 * 48 trees before the
     * fallback layout.
     */
    private static final int MAX_GENERATION_ATTEMPTS = 64;
    /**
     * Tree carvings tried per candidate before generateTopology gives up and returns null.
     */
    private static final int TOPOLOGY_ATTEMPTS = 48;
    /**
     * XORed with the caller's seed before the Random is built, so every draw in generation depends
     * on both values.
     */
    private static final long RANDOM_SALT = 0x504950454c4f434bL;

    /**
     * Each constant stores its openings at rotation 0 as a mask, the number of distinct
     * orientations a player can cycle through, and whether the player may never turn it. END_CAP
     * and CROSS are marked fixed, so only STRAIGHT, ELBOW and T_JUNCTION can be rotated in play.
     */
    public enum PipeType {
        EMPTY(0, 1, true),
        END_CAP(0b0001, 1, true),
        STRAIGHT(0b0101, 2, false),
        CROSS(0b1111, 1, true),
        ELBOW(0b0011, 4, false),
        T_JUNCTION(0b1011, 4, false);

        private final int baseMask;
        private final int uniqueRotationCount;
        private final boolean fixed;

        PipeType(int baseMask, int uniqueRotationCount, boolean fixed) {
            this.baseMask = baseMask;
            this.uniqueRotationCount = uniqueRotationCount;
            this.fixed = fixed;
        }

        /**
         * Rotates the base mask one quarter turn clockwise per step, with rotation taken mod 4 so
         * negative or large values work. For example, ELBOW 0b0011 (up and right) at rotation 1
         * becomes 0b0110 (right and down).
         */
        public int mask(int rotation) {
            int result = baseMask;
            for (int step = 0; step < Math.floorMod(rotation, 4); step++) {
                // Shifts each opening one side clockwise, and moves the left bit (8) back around
                // to up (1).
                result = ((result << 1) & 0b1111) | ((result >> 3) & 1);
            }
            return result;
        }

        public int uniqueRotationCount() {
            return uniqueRotationCount;
        }

        public boolean fixed() {
            return fixed;
        }

        /**
         * Only types that are not fixed and have at least two distinct orientations qualify;
         * endpoint cells are excluded separately by the puzzle.
         */
        public boolean rotatable() {
            return !fixed && uniqueRotationCount > 1;
        }
    }

    private final int width;
    private final int height;
    private final int cellCount;
    /**
     * Pipe types never change after generation; only the rotations array below changes during
     * play.
     */
    private final PipeType[] types;
    private final int[] rotations;
    /**
     * Target rotations from generation: the solver's answer, the shared route solution, or the
     * desired layout in the guaranteed fallback.
     */
    private final int[] solutionRotations;
    private final int startIndex;
    /**
     * Terminals are leaves of the generated tree chosen apart from the start. The start is not in
     * this array but counts as an endpoint.
     */
    private final int[] terminalIndices;
    private final int configuredMinimumTurns;
    /**
     * Always at least 1 and at least the configured minimum, as enforced in the constructor.
     */
    private final int configuredMaximumTurns;
    private final int minimumRouteCells;
    private final int minimumFilledCells;
    private final int minimumJunctions;
    private final int minimumDeadEnds;
    private final int hintCount;
    private final boolean requireAllConnected;
    private final boolean forbidLeaks;
    /**
     * Solver result captured at generation time; the public difficulty getters read from it and
     * never re-solve.
     */
    private final PipeSolveResult initialSolveResult;
    private final int initialRouteCells;
    private final int guaranteedMinimumRouteRotations;
    /**
     * Incremented on every successful rotation so that ensureHintSolution can tell when its cached
     * answer is stale.
     */
    private int rotationRevision;
    /**
     * Starts at -1, unlike rotationRevision's 0, so the first hint request always runs
     * ensureHintSolution's refresh.
     */
    private int hintRevision = -1;
    /**
     * Target rotations that hints steer towards. It is replaced, not modified, when a new solve
     * succeeds.
     */
    private int[] hintSolution;

    /**
     * Uses the same defaults as a null challenge in the constructor below.
     */
    public PipePuzzle(long seed) {
        this(seed, null);
    }

    /** Builds a puzzle from the challenge settings, using defaults when no challenge is given. */
    public PipePuzzle(long seed, LockChallengeSnapshot challenge) {
        // Without a challenge the puzzle is 5 by 5 with one terminal, 6 to 10 turns, at least 8
        // route cells and 20 filled cells. It has no junction or dead-end demands, no connect-all
        // or leak rule, and no hints.
        this(seed,
                challenge == null ? SIZE : challenge.pipeWidth(),
                challenge == null ? SIZE : challenge.pipeHeight(),
                challenge == null ? 1 : challenge.pipeTerminalCount(),
                challenge == null ? 6 : challenge.pipeMinimumTurns(),
                challenge == null ? 10 : challenge.pipeMaximumTurns(),
                challenge == null ? 8 : challenge.pipeMinimumRouteCells(),
                challenge == null ? 20 : challenge.pipeMinimumFilledCells(),
                challenge == null ? 0 : challenge.pipeMinimumJunctions(),
                challenge == null ? 0 : challenge.pipeMinimumDeadEnds(),
                challenge != null && challenge.pipeRequireAllConnected(),
                challenge != null && challenge.pipeForbidLeaks(),
                challenge == null ? 0 : challenge.pipeHintCount());
    }

    /**
     * Every requested value is clamped or raised to a usable range here. Callers can pass
     * out-of-range numbers without getting an exception.
     */
    PipePuzzle(long seed, int requestedWidth, int requestedHeight, int requestedTerminals,
               int minimumTurns, int maximumTurns, int requestedMinimumRouteCells,
               int requestedMinimumFilledCells, int requestedMinimumJunctions,
               int requestedMinimumDeadEnds, boolean requireAllConnected, boolean forbidLeaks,
               int hintCount) {
        // All generation draws come from this single Random in a fixed order. Adding or reordering
        // any draw changes the layout produced for a given seed.
        Random random = new Random(seed ^ RANDOM_SALT);
        this.width = clamp(requestedWidth, MIN_SIZE, MAX_SIZE);
        this.height = clamp(requestedHeight, MIN_SIZE, MAX_SIZE);
        this.cellCount = width * height;
        this.configuredMinimumTurns = Math.max(0, minimumTurns);
        // Keeps the range non-empty. For example, minimum 6 with maximum 4 becomes 6 to 6, and 0
        // with 0 becomes 0 to 1.
        this.configuredMaximumTurns = Math.max(Math.max(1, configuredMinimumTurns), maximumTurns);
        // At least two cells, because a route needs a start and a terminal; at most the whole
        // grid.
        this.minimumRouteCells = clamp(requestedMinimumRouteCells, 2, cellCount);
        this.minimumFilledCells = clamp(requestedMinimumFilledCells, 2, cellCount);
        this.minimumJunctions = Math.max(0, requestedMinimumJunctions);
        this.minimumDeadEnds = Math.max(0, requestedMinimumDeadEnds);
        this.hintCount = Math.max(0, hintCount);
        this.requireAllConnected = requireAllConnected;
        this.forbidLeaks = forbidLeaks;

        // Must run after all the fields above are assigned, because generation reads width, height
        // and every difficulty setting.
        GeneratedNetwork generated = generate(random, requestedTerminals);
        this.types = generated.types;
        this.rotations = generated.rotations;
        this.solutionRotations = generated.solutionRotations;
        this.startIndex = generated.startIndex;
        this.terminalIndices = generated.terminals;
        this.initialSolveResult = generated.solveResult;
        this.initialRouteCells = generated.routeCells;
        this.guaranteedMinimumRouteRotations = generated.guaranteedMinimumRouteRotations;
        // A separate copy, so hint refreshes never alias the stored solution array.
        this.hintSolution = solutionRotations.clone();
        this.rotationRevision = 0;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int cellCount() {
        return cellCount;
    }

    public PipeType type(int index) {
        return types[index];
    }

    public int rotation(int index) {
        return rotations[index];
    }

    /**
     * Open sides of the cell in its current rotation, using the bit layout 1 up, 2 right, 4 down,
     * 8 left.
     */
    public int mask(int index) {
        return types[index].mask(rotations[index]);
    }

    /**
     * Bounds-checked, so invalid indices give false rather than an exception. The start and
     * terminals are never rotatable even if their type would be.
     */
    public boolean isRotatable(int index) {
        return index >= 0 && index < cellCount && !isEndpoint(index) && types[index].rotatable();
    }

    public int startIndex() {
        return startIndex;
    }

    /**
     * The first chosen terminal; on multi-terminal puzzles the others are reachable only through
     * terminalCount and isTerminal.
     */
    public int endIndex() {
        return terminalIndices[0];
    }

    public int terminalCount() {
        return terminalIndices.length;
    }

    /**
     * True for the start cell as well as for every entry in terminalIndices.
     */
    public boolean isTerminal(int index) {
        if (index == startIndex) {
            return true;
        }
        for (int terminal : terminalIndices) {
            if (terminal == index) {
                return true;
            }
        }
        return false;
    }

    public boolean isEndpoint(int index) {
        return isTerminal(index);
    }

    public int minimumTurns() {
        return configuredMinimumTurns;
    }

    public int maximumTurns() {
        return configuredMaximumTurns;
    }

    public int minimumRouteCells() {
        return minimumRouteCells;
    }

    /**
     * Cells on the tree paths from the start to the terminals, counted once at generation; it does
     * not follow the player's rotations.
     */
    public int routeCellCount() {
        return initialRouteCells;
    }

    /**
     * Counts non-empty types, which are fixed after generation, so the result never changes during
     * play.
     */
    public int filledCellCount() {
        int count = 0;
        for (PipeType type : types) {
            if (type != PipeType.EMPTY) {
                count++;
            }
        }
        return count;
    }

    /** Measured minimum rotation count stored at generation time. */
    public int minimumSolutionRotations() {
        return initialSolveResult.minimumRotations();
    }

    /** Same value as {@link #minimumSolutionRotations()}, measured at generation time. */
    public int expectedSolutionRotations() {
        return initialSolveResult.minimumRotations();
    }

    public int guaranteedMinimumRouteRotations() {
        return guaranteedMinimumRouteRotations;
    }

    /**
     * For plain multi-terminal puzzles and the guaranteed fallback this is always 1, because those
     * results are built with a count of 1 rather than by a full solve.
     */
    public int solutionCount() {
        return initialSolveResult.solutionCount();
    }

    public int hintCount() {
        return hintCount;
    }

    /**
     * Scans cells in row-major order and returns the first rotatable cell whose current openings
     * differ from the hint target, or -1 when none differ. It compares masks rather than rotation
     * numbers.
     */
    public int hintIndex() {
        ensureHintSolution();
        for (int index = 0; index < cellCount; index++) {
            if (isRotatable(index) && types[index].mask(rotations[index]) != types[index].mask(hintSolution[index])) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns 1 when turning clockwise reaches the hint state in no more steps than
     * counter-clockwise, -1 otherwise, and 0 when the cell is not rotatable or already matches.
     * For example, ELBOW at 3 with target 0: clockwise 1, counter-clockwise 3, so 1. A tie, as
     * with STRAIGHT one step away, also gives 1.
     */
    public int hintDirection(int index) {
        if (!isRotatable(index)) {
            return 0;
        }
        ensureHintSolution();
        int stateCount = types[index].uniqueRotationCount();
        int clockwise = Math.floorMod(hintSolution[index] - rotations[index], stateCount);
        int counterClockwise = Math.floorMod(rotations[index] - hintSolution[index], stateCount);
        if (clockwise == 0 && counterClockwise == 0) {
            return 0;
        }
        return clockwise <= counterClockwise ? 1 : -1;
    }

    /**
     * An index outside the grid counts as a leak. Otherwise the cell leaks if any of its open
     * sides faces the grid edge or a neighbour that does not open back. Empty cells have mask 0
     * and never leak.
     */
    public boolean hasLeakAt(int current) {
        if (current < 0 || current >= cellCount) {
            return true;
        }
        int x = current % width;
        int y = current / width;
        int currentMask = mask(current);
        // Visits up, right, down and left; the two lines below turn each bit into a one-cell step
        // in x or y.
        for (int bit : new int[]{1, 2, 4, 8}) {
            if ((currentMask & bit) == 0) {
                continue;
            }
            int nx = x + (bit == 2 ? 1 : bit == 8 ? -1 : 0);
            int ny = y + (bit == 4 ? 1 : bit == 1 ? -1 : 0);
            if (!inside(nx, ny) || (mask(index(nx, ny)) & opposite(bit)) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Invalid cells or directions are ignored silently. Rotation is taken mod the type's distinct
     * states, so STRAIGHT alternates 0 and 1 while ELBOW cycles 0 to 3.
     */
    public void rotate(int index, int direction) {
        if (!isRotatable(index) || (direction != 1 && direction != -1)) {
            return;
        }
        int states = types[index].uniqueRotationCount();
        rotations[index] = Math.floorMod(rotations[index] + direction, states);
        rotationRevision++;
    }

    /**
     * A terminal counts only if it can be reached from the start through sides that are open on
     * both cells. With requireAllConnected, every cell with openings must also be reached. With
     * forbidLeaks, no cell may have an open side without a matching neighbour.
     */
    public boolean isConnected() {
        boolean[] visited = reachable();
        for (int terminal : terminalIndices) {
            if (!visited[terminal]) {
                return false;
            }
        }
        if (requireAllConnected) {
            for (int index = 0; index < visited.length; index++) {
                if (mask(index) != 0 && !visited[index]) {
                    return false;
                }
            }
        }
        return !forbidLeaks || !hasLeak();
    }

    /**
     * Accepts only PIPE_ROTATE actions on a rotatable cell with direction 1 or -1. Anything else
     * is REJECTED without changing state, and after a rotation the full win check decides between
     * SOLVED and PROGRESS.
     */
    @Override
    public PuzzleActionResult apply(LockAction action) {
        if (action.type() != LockActionType.PIPE_ROTATE
                || action.first() < 0 || action.first() >= cellCount
                || !isRotatable(action.first())
                || (action.second() != 1 && action.second() != -1)) {
            return PuzzleActionResult.REJECTED;
        }
        rotate(action.first(), action.second());
        return isConnected() ? PuzzleActionResult.SOLVED : PuzzleActionResult.PROGRESS;
    }

    @Override
    public boolean isComplete() {
        return isConnected();
    }

    /**
     * Recomputes at most once per rotation revision. A failed solve still records the revision, so
     * it is not retried until the player turns another cell.
     */
    private void ensureHintSolution() {
        if (hintRevision == rotationRevision) {
            return;
        }
        PipeSolveResult result;
        // Plain multi-terminal puzzles reuse the generated solution rather than re-solving from
        // the current state.
        if (!requireAllConnected && !forbidLeaks && terminalIndices.length > 1) {
            hintSolution = solutionRotations.clone();
            hintRevision = rotationRevision;
            return;
        }
        // Solves from the player's current rotations, so the hint follows whichever solution is
        // reachable from where the player is now.
        result = PipeSolver.solve(types, rotations, width, height,
                startIndex, terminalIndices, requireAllConnected, forbidLeaks);
        // Keeps the previous target when the solver fails or returns an array of the wrong size.
        if (result.solvable() && result.rotations().length == cellCount) {
            hintSolution = result.rotations();
        }
        hintRevision = rotationRevision;
    }

    /**
     * Breadth-first search from the start. The returned array marks every cell joined to it
     * through mutually open sides.
     */
    private boolean[] reachable() {
        boolean[] visited = new boolean[cellCount];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(startIndex);
        visited[startIndex] = true;
        while (!queue.isEmpty()) {
            int current = queue.removeFirst();
            int x = current % width;
            int y = current / width;
            int currentMask = mask(current);
            for (int bit : new int[]{1, 2, 4, 8}) {
                if ((currentMask & bit) == 0) {
                    continue;
                }
                int nx = x + (bit == 2 ? 1 : bit == 8 ? -1 : 0);
                int ny = y + (bit == 4 ? 1 : bit == 1 ? -1 : 0);
                if (!inside(nx, ny)) {
                    continue;
                }
                int next = index(nx, ny);
                // The edge is crossed only if the neighbour opens back towards this cell; a
                // one-sided opening does not connect.
                if (!visited[next] && (mask(next) & opposite(bit)) != 0) {
                    visited[next] = true;
                    queue.addLast(next);
                }
            }
        }
        return visited;
    }

    /**
     * Stops at the first leaking cell in row-major order.
     */
    private boolean hasLeak() {
        for (int current = 0; current < cellCount; current++) {
            if (hasLeakAt(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The terminal count is held between 1 and min(16, cellCount - 1): a request of 20 on 8 by 8
     * gives 16, and 0 gives 1. Candidates that fail to build are skipped without counting against
     * the best.
     */
    private GeneratedNetwork generate(Random random, int requestedTerminals) {
        int terminalLimit = Math.max(1, Math.min(requestedTerminals,
                Math.min(16, cellCount - 1)));
        Candidate best = null;
        for (int attempt = 0; attempt < MAX_GENERATION_ATTEMPTS; attempt++) {
            Topology topology = generateTopology(random, terminalLimit);
            if (topology == null) {
                continue;
            }
            Candidate candidate = buildCandidate(topology, random);
            if (candidate == null) {
                continue;
            }
            // Lower penalty wins; on equal penalty the candidate needing more rotations is kept.
            if (best == null || candidate.penalty() < best.penalty()
                    || candidate.penalty() == best.penalty()
                    && candidate.actualMinimum() > best.actualMinimum()) {
                best = candidate;
            }
            // A candidate that is already solved as scrambled is never returned early, even if the
            // turn range allows zero.
            if (matchesDifficulty(candidate) && candidate.actualMinimum() > 0) {
                return candidate.network();
            }
        }
        if (best != null) {
            return best.network();
        }
        // Reached only when all 64 attempts produced no solvable candidate; the comb layout is
        // then tried through the normal candidate path.
        Topology fallback = fallbackTopology(terminalLimit);
        Candidate fallbackCandidate = buildCandidate(fallback, random);
        if (fallbackCandidate != null) {
            return fallbackCandidate.network();
        }
        // Last resort: builds the network without asking the solver, so it always returns.
        return guaranteedFallback(fallback, random);
    }

    /**
     * Returns null after TOPOLOGY_ATTEMPTS tries if none passes the junction, dead-end,
     * leaf-count, terminal and route-length checks. Filled-cell shortfalls are not rejected here
     * and only raise the penalty later.
     */
    private Topology generateTopology(Random random, int terminalLimit) {
        for (int attempt = 0; attempt < TOPOLOGY_ATTEMPTS; attempt++) {
            int[] masks = carveRandomGrowthTree(random, terminalLimit);
            int junctions = countJunctions(masks);
            int deadEnds = countDeadEnds(masks);
            int filledCells = countFilledCells(masks);
            // Dead ends include the start and terminals, since all of them are leaves of the tree.
            if (junctions < minimumJunctions || deadEnds < minimumDeadEnds) {
                continue;
            }
            List<Integer> leaves = new ArrayList<>();
            for (int current = 0; current < cellCount; current++) {
                if (Integer.bitCount(masks[current]) == 1) {
                    leaves.add(current);
                }
            }
            // Needs one leaf for the start plus one per terminal, because endpoints are only ever
            // chosen among leaves.
            if (leaves.size() < terminalLimit + 1) {
                continue;
            }
            int start = chooseStart(leaves, random);
            int[] terminals = chooseTerminals(masks, leaves, start, terminalLimit, random);
            if (terminals == null) {
                continue;
            }
            // Only the tree paths joining the start to the terminals count, not side branches.
            int routeCells = countRequiredRouteCells(masks, start, terminals);
            if (routeCells < minimumRouteCells) {
                continue;
            }
            return new Topology(masks, start, terminals, junctions, deadEnds,
                    routeCells, filledCells);
        }
        return null;
    }

    /**
     * Grows a random spanning tree by repeatedly taking a random frontier edge from the joined
     * part to an unjoined cell. Both ends of the edge get matching bits, so every mask agrees with
     * its neighbours. The tree is then pruned to a random size.
     */
    private int[] carveRandomGrowthTree(Random random, int terminalLimit) {
        int[] masks = new int[cellCount];
        boolean[] connected = new boolean[cellCount];
        List<Edge> frontier = new ArrayList<>();
        int initial = random.nextInt(cellCount);
        connected[initial] = true;
        addFrontier(initial, connected, frontier);
        int connectedCount = 1;
        // The grid is connected, so the loop joins every cell before the frontier runs out.
        while (connectedCount < cellCount && !frontier.isEmpty()) {
            Edge edge = frontier.remove(random.nextInt(frontier.size()));
            // The frontier can hold several edges to the same cell; those that became stale once
            // it joined are discarded.
            if (connected[edge.to()]) {
                continue;
            }
            masks[edge.from()] |= edge.direction();
            masks[edge.to()] |= opposite(edge.direction());
            connected[edge.to()] = true;
            connectedCount++;
            addFrontier(edge.to(), connected, frontier);
        }
        // The pruned tree must still fit the start, all terminals, the route minimum and the
        // filled minimum. With the defaults on 5 by 5 this is max(2, 8, 20) = 20, so the target is
        // drawn from 20 to 25.
        int minimumActive = Math.max(
                terminalLimitForActiveCells(terminalLimit),
                Math.max(minimumRouteCells, minimumFilledCells));
        int maximumActive = cellCount;
        minimumActive = Math.min(minimumActive, maximumActive);
        int targetActive = minimumActive;
        if (maximumActive > minimumActive) {
            targetActive += random.nextInt(maximumActive - minimumActive + 1);
        }
        pruneLeaves(masks, targetActive, random);
        return masks;
    }

    private int terminalLimitForActiveCells(int terminalLimit) {
        return Math.min(Math.max(1, terminalLimit) + 1, cellCount);
    }

    /**
     * Removing only leaves keeps the tree connected. Each step clears the leaf and the matching
     * bit on its neighbour, so masks stay consistent.
     */
    private void pruneLeaves(int[] masks, int targetActive, Random random) {
        int active = 0;
        for (int mask : masks) {
            if (mask != 0) {
                active++;
            }
        }
        // Leaves are recollected every round because each removal can turn the neighbour into a
        // new leaf.
        while (active > targetActive) {
            List<Integer> leaves = new ArrayList<>();
            for (int index = 0; index < masks.length; index++) {
                if (Integer.bitCount(masks[index]) == 1) {
                    leaves.add(index);
                }
            }
            if (leaves.isEmpty()) {
                return;
            }
            int leaf = leaves.get(random.nextInt(leaves.size()));
            int direction = masks[leaf];
            int neighbor = neighborIndex(leaf, direction);
            if (neighbor < 0) {
                return;
            }
            masks[leaf] = 0;
            masks[neighbor] &= ~opposite(direction);
            active--;
        }
    }

    /**
     * Adds one candidate edge per in-grid unjoined neighbour, tagged with the direction bit that
     * points from current towards it.
     */
    private void addFrontier(int current, boolean[] connected, List<Edge> frontier) {
        int x = current % width;
        int y = current / width;
        if (inside(x, y - 1) && !connected[index(x, y - 1)]) {
            frontier.add(new Edge(current, index(x, y - 1), 1));
        }
        if (inside(x + 1, y) && !connected[index(x + 1, y)]) {
            frontier.add(new Edge(current, index(x + 1, y), 2));
        }
        if (inside(x, y + 1) && !connected[index(x, y + 1)]) {
            frontier.add(new Edge(current, index(x, y + 1), 4));
        }
        if (inside(x - 1, y) && !connected[index(x - 1, y)]) {
            frontier.add(new Edge(current, index(x - 1, y), 8));
        }
    }

    /**
     * Prefers leaves in the leftmost column and falls back to any leaf when there are none.
     */
    private int chooseStart(List<Integer> leaves, Random random) {
        List<Integer> borderLeaves = leaves.stream()
                .filter(value -> value % width == 0)
                .toList();
        List<Integer> pool = borderLeaves.isEmpty() ? leaves : borderLeaves;
        return pool.get(random.nextInt(pool.size()));
    }

    /**
     * Picks terminals greedily, each as far as possible along the tree from the start and from the
     * terminals already picked. Returns null when too few leaves remain after removing the start.
     */
    private int[] chooseTerminals(int[] masks, List<Integer> leaves, int start,
                                  int terminalLimit, Random random) {
        List<Integer> available = new ArrayList<>(leaves);
        available.removeIf(value -> value == start);
        if (available.size() < terminalLimit) {
            return null;
        }
        List<Integer> selected = new ArrayList<>();
        // Spacing target along the tree. A single terminal aims for minimumRouteCells - 1 steps,
        // for example 7 for an 8-cell route. Several terminals share the length, for example
        // max(3, 12 / 4) = 3 for three terminals and a minimum of 12.
        int preferredDistance = terminalLimit == 1
                ? Math.max(2, minimumRouteCells - 1)
                : Math.max(3, minimumRouteCells / (terminalLimit + 1));
        for (int count = 0; count < terminalLimit; count++) {
            // Keeps leaves that meet the spacing from the start and from every terminal already
            // chosen. When none do, the whole available list is used instead.
            List<Integer> separated = available.stream()
                    .filter(value -> treeDistance(masks, value, start) >= preferredDistance
                            && selected.stream().allMatch(other ->
                            treeDistance(masks, value, other) >= Math.max(2, preferredDistance)))
                    .toList();
            List<Integer> pool = separated.isEmpty() ? available : separated;
            // The first terminal prefers the rightmost column, opposite the start's preferred
            // column, when the pool has such leaves.
            if (count == 0) {
                List<Integer> rightBorder = pool.stream()
                        .filter(value -> value % width == width - 1)
                        .toList();
                if (!rightBorder.isEmpty()) {
                    pool = rightBorder;
                }
            }
            int best = pool.get(0);
            int bestScore = Integer.MIN_VALUE;
            for (int candidate : pool) {
                int nearest = treeDistance(masks, candidate, start);
                for (int other : selected) {
                    nearest = Math.min(nearest, treeDistance(masks, candidate, other));
                }
                // The random part is below 8 while distance is weighted by 100, so it only breaks
                // ties between equally distant leaves.
                int score = nearest * 100 + random.nextInt(8);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            selected.add(best);
            final int selectedTerminal = best;
            available.removeIf(value -> value == selectedTerminal);
        }
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Turns the tree into pipe types with their solved rotations, scrambles copies of those
     * rotations and measures the result. Returns null when the scramble cannot be solved.
     */
    private Candidate buildCandidate(Topology topology, Random random) {
        PipeType[] generatedTypes = new PipeType[cellCount];
        int[] desiredRotations = new int[cellCount];
        int[] scrambledRotations = new int[cellCount];
        for (int current = 0; current < cellCount; current++) {
            PipeType type = generatedPipeType(topology, current);
            generatedTypes[current] = type;
            // Empty cells get rotation 0; others get the first rotation whose openings match the
            // carved mask.
            desiredRotations[current] = type == PipeType.EMPTY
                    ? 0
                    : findRotation(type, topology.masks()[current]);
            scrambledRotations[current] = desiredRotations[current];
        }

        // Changes only scrambledRotations; desiredRotations keeps the carved layout for measuring
        // and for the shared solution.
        scrambleForDifficulty(generatedTypes, desiredRotations, scrambledRotations, topology, random);
        TerminalAssessment assessment = assessCandidate(generatedTypes, scrambledRotations,
                desiredRotations, topology);
        PipeSolveResult result = assessment.result();
        // The penalty below is computed only for solvable candidates, so unsolvable scrambles
        // never become the best.
        if (!result.solvable()) {
            return null;
        }
        int actualMinimum = result.minimumRotations();
        long penalty = difficultyPenalty(actualMinimum, topology.routeCells(),
                topology.filledCells(), topology.junctions(), topology.deadEnds(),
                assessment.guaranteedMinimum(), topology.terminals().length);
        GeneratedNetwork network = new GeneratedNetwork(generatedTypes, scrambledRotations,
                result.rotations(), topology.start(), topology.terminals(), result,
                topology.routeCells(), assessment.guaranteedMinimum());
        return new Candidate(network, actualMinimum, topology.routeCells(),
                topology.filledCells(), topology.junctions(), topology.deadEnds(),
                assessment.guaranteedMinimum(), penalty);
    }

    /**
     * Returns the solve result used for scoring together with the largest single-route minimum.
     * That minimum is -1 whenever any route cannot be solved.
     */
    private TerminalAssessment assessCandidate(PipeType[] generatedTypes, int[] scrambledRotations,
                                               int[] desiredRotations, Topology topology) {
        // Connect-all, leak rules or a single terminal all need one exact solve over the whole
        // network; its minimum then serves as both values.
        if (requireAllConnected || forbidLeaks || topology.terminals().length == 1) {
            PipeSolveResult exact = PipeSolver.solve(
                    generatedTypes, scrambledRotations, width, height, topology.start(),
                    topology.terminals(), requireAllConnected, forbidLeaks);
            return new TerminalAssessment(exact, exact.solvable() ? exact.minimumRotations() : -1);
        }

        // Plain multi-terminal tasks: each terminal route is solved on its own, and the cost is
        // taken as the rotations needed to bring every required route cell to its generated state.
        int guaranteedMinimum = 0;
        long visited = 0;
        long branches = 0;
        long backtracks = 0;
        for (int terminal : topology.terminals()) {
            PipeSolveResult route = PipeSolver.solve(generatedTypes, scrambledRotations,
                    width, height, topology.start(), new int[]{terminal}, false, false);
            if (!route.solvable()) {
                return new TerminalAssessment(PipeSolveResult.unsolvable(visited + route.visitedNodes(),
                        branches + route.branchNodes(), backtracks + route.backtracks()), -1);
            }
            guaranteedMinimum = Math.max(guaranteedMinimum, route.minimumRotations());
            visited += route.visitedNodes();
            branches += route.branchNodes();
            backtracks += route.backtracks();
        }

        boolean[] routeCells = requiredRouteCells(topology.masks(), topology.start(), topology.terminals());
        int expectedRotations = 0;
        // Off-route cells keep their scrambled rotations in the shared solution, since they do not
        // affect reaching terminals in this mode.
        int[] sharedSolution = scrambledRotations.clone();
        for (int index = 0; index < cellCount; index++) {
            if (routeCells[index]) {
                expectedRotations += rotationDistance(
                        generatedTypes[index], scrambledRotations[index], desiredRotations[index]);
                sharedSolution[index] = desiredRotations[index];
            }
        }
        // Reports the summed per-cell distance back to the carved layout as the minimum, with a
        // solution count of 1 and the accumulated solver statistics.
        PipeSolveResult result = new PipeSolveResult(
                true, expectedRotations, 1, visited, branches, backtracks, sharedSolution);
        return new TerminalAssessment(result, guaranteedMinimum);
    }

    /**
     * Spreads a random number of rotation steps, drawn from the turn range, over the cells that
     * matter. The farthest terminal's route gets its share first, then the rest goes to any
     * difficulty cell with room left.
     */
    private void scrambleForDifficulty(PipeType[] types, int[] desired, int[] current,
                                       Topology topology, Random random) {
        boolean[] requiredRoute = requiredRouteCells(topology.masks(), topology.start(), topology.terminals());
        boolean strictNetwork = requireAllConnected || forbidLeaks;
        List<Integer> difficultyCells = new ArrayList<>();
        int capacity = 0;
        for (int index = 0; index < cellCount; index++) {
            // Endpoints and fixed types are never scrambled, so they always stay in their solved
            // rotation.
            if (isEndpoint(topology, index) || !types[index].rotatable()) {
                continue;
            }
            // Under connect-all or leak rules every rotatable cell affects the result, so all of
            // them count towards difficulty.
            if (strictNetwork || requiredRoute[index]) {
                difficultyCells.add(index);
                capacity += maximumRotationDistance(types[index]);
            } else {
                // Cells off the required route get a random orientation.
                current[index] = random.nextInt(types[index].uniqueRotationCount());
            }
        }
        if (difficultyCells.isEmpty()) {
            return;
        }
        // Both bounds are capped by what the cells can absorb, because a cell can be at most half
        // its state count away from its target.
        int lower = Math.min(capacity, Math.max(1, configuredMinimumTurns));
        int upper = Math.min(capacity, configuredMaximumTurns);
        // A maximum of 1000 or more is treated as open-ended, and the range is narrowed to lower +
        // max(3, lower / 2). For example, lower 6 gives an upper limit of 9.
        if (configuredMaximumTurns >= 1_000) {
            upper = Math.min(upper, lower + Math.max(3, lower / 2));
        }
        upper = Math.max(lower, upper);
        int target = lower + (upper > lower ? random.nextInt(upper - lower + 1) : 0);
        // The first terminal wins ties on tree distance.
        int farthestTerminal = topology.terminals()[0];
        int farthestDistance = -1;
        for (int terminal : topology.terminals()) {
            int distance = treeDistance(topology.masks(), topology.start(), terminal);
            if (distance > farthestDistance) {
                farthestDistance = distance;
                farthestTerminal = terminal;
            }
        }
        boolean[] primaryRoute = requiredRouteCells(topology.masks(), topology.start(),
                new int[]{farthestTerminal});
        List<Integer> primaryCells = difficultyCells.stream()
                .filter(index -> primaryRoute[index])
                .toList();
        int[] assignedDistances = new int[cellCount];
        // The primary route gets the per-route floor first, so that the costliest single route can
        // reach independentRouteFloor.
        int primaryBudget = Math.min(target, independentRouteFloor(topology.terminals().length));
        int assigned = allocateRotationBudget(primaryCells, primaryBudget, types, assignedDistances, random);
        // The leftover target goes over all difficulty cells, including primary ones that still
        // have capacity.
        allocateRotationBudget(difficultyCells, target - assigned, types, assignedDistances, random);

        for (int index : difficultyCells) {
            int distance = assignedDistances[index];
            if (distance <= 0) {
                continue;
            }
            // When the distance is exactly half the state count both directions give the same
            // state, so the sign is fixed at +1. For example, ELBOW desired 1, distance 1, sign -1
            // gives current 0.
            int sign = distance * 2 == types[index].uniqueRotationCount()
                    ? 1 : (random.nextBoolean() ? 1 : -1);
            current[index] = Math.floorMod(desired[index] + sign * distance,
                    types[index].uniqueRotationCount());
        }
    }

    /**
     * Assigns exactly min(budget, free capacity) steps across the shuffled cells and returns that
     * amount. It adds to assignedDistances, so a second call on overlapping cells only uses their
     * remaining room.
     */
    private int allocateRotationBudget(List<Integer> cells, int budget, PipeType[] types,
                                       int[] assignedDistances, Random random) {
        if (budget <= 0 || cells.isEmpty()) {
            return 0;
        }
        List<Integer> shuffled = new ArrayList<>(cells);
        Collections.shuffle(shuffled, random);
        int remainingCapacity = 0;
        for (int index : shuffled) {
            remainingCapacity += maximumRotationDistance(types[index]) - assignedDistances[index];
        }
        int remaining = Math.min(budget, remainingCapacity);
        int target = remaining;
        for (int index : shuffled) {
            int cellCapacity = maximumRotationDistance(types[index]) - assignedDistances[index];
            // Forces enough steps here that the later cells can still absorb the rest. For
            // example, a budget of 3 over two cells with room 2 each: the first takes 1 or 2, then
            // the last must take the remainder.
            int minimumHere = Math.max(0, remaining - (remainingCapacity - cellCapacity));
            int maximumHere = Math.min(cellCapacity, remaining);
            int distance = minimumHere + (maximumHere > minimumHere
                    ? random.nextInt(maximumHere - minimumHere + 1)
                    : 0);
            assignedDistances[index] += distance;
            remaining -= distance;
            remainingCapacity -= cellCapacity;
        }
        // The remainder always reaches 0, because the last cell's lower bound equals what is left.
        return target - remaining;
    }

    /**
     * Weighted shortfalls: 100 per turn outside the range, 40 per missing route cell, 30 per
     * missing filled cell, 20 per missing junction or dead end, and 50 per turn the costliest
     * route is below its floor. For example, a minimum of 6 with 4 measured adds 200.
     */
    private long difficultyPenalty(int actualMinimum, int routeCells, int filledCells,
                                   int junctions, int deadEnds, int guaranteedMinimum,
                                   int terminalCount) {
        long penalty = 0;
        penalty += Math.max(0, configuredMinimumTurns - actualMinimum) * 100L;
        penalty += Math.max(0, actualMinimum - configuredMaximumTurns) * 100L;
        penalty += Math.max(0, minimumRouteCells - routeCells) * 40L;
        penalty += Math.max(0, minimumFilledCells - filledCells) * 30L;
        penalty += Math.max(0, minimumJunctions - junctions) * 20L;
        penalty += Math.max(0, minimumDeadEnds - deadEnds) * 20L;
        penalty += Math.max(0, independentRouteFloor(terminalCount) - guaranteedMinimum)
                * 50L;
        // A scramble that needs no rotation gets a penalty far above any other, so it only wins
        // when nothing else is solvable.
        if (actualMinimum <= 0) {
            penalty += 100_000;
        }
        return penalty;
    }

    /**
     * Every condition that difficultyPenalty can penalise must hold; a match means a penalty of 0
     * apart from the zero-rotation case, which generate rejects separately.
     */
    private boolean matchesDifficulty(Candidate candidate) {
        return candidate.actualMinimum() >= configuredMinimumTurns
                && candidate.actualMinimum() <= configuredMaximumTurns
                && candidate.routeCells() >= minimumRouteCells
                && candidate.filledCells() >= minimumFilledCells
                && candidate.junctions() >= minimumJunctions
                && candidate.deadEnds() >= minimumDeadEnds
                && candidate.guaranteedMinimum()
                >= independentRouteFloor(candidate.network().terminals.length);
    }

    /**
     * For example, a minimum of 6 gives (6 + 2) / 3 = 2 for several terminals, and a minimum of 12
     * gives 4.
     */
    private int independentRouteFloor(int terminalCount) {
        // A single route must reach the full minimum; with several terminals the costliest route
        // needs only about a third of it, but at least two turns.
        return terminalCount == 1
                ? configuredMinimumTurns
                : Math.max(2, (configuredMinimumTurns + 2) / 3);
    }

    /**
     * Builds the network without calling the solver and treats the carved layout as the solution.
     * Its cost is the summed step distance of every cell from that layout.
     */
    private GeneratedNetwork guaranteedFallback(Topology topology, Random random) {
        PipeType[] types = new PipeType[cellCount];
        int[] desired = new int[cellCount];
        int[] current = new int[cellCount];
        for (int index = 0; index < cellCount; index++) {
            types[index] = generatedPipeType(topology, index);
            desired[index] = types[index] == PipeType.EMPTY
                    ? 0
                    : findRotation(types[index], topology.masks()[index]);
            // Rotatable cells start from a random orientation before scrambling; fixed types and
            // endpoints start solved.
            current[index] = !types[index].fixed() && !isEndpoint(topology, index)
                    ? random.nextInt(types[index].uniqueRotationCount())
                    : desired[index];
        }
        scrambleForDifficulty(types, desired, current, topology, random);
        // Fixed types have one state, so rotationDistance adds 0 for them.
        int cost = 0;
        for (int index = 0; index < cellCount; index++) {
            cost += rotationDistance(types[index], current[index], desired[index]);
        }
        // Reports a solution count of 1 and zero search statistics, since no search ran.
        PipeSolveResult result = new PipeSolveResult(true, cost, 1, 0, 0, 0, desired);
        return new GeneratedNetwork(types, current, desired, topology.start(),
                topology.terminals(), result, topology.routeCells(), 0);
    }

    /**
     * Builds a comb: every row joined left to right, plus the left column joined top to bottom,
     * which gives a tree reaching every cell. It uses its own fixed-seed Random instances, so the
     * layout is the same for every puzzle seed of a given configuration.
     */
    private Topology fallbackTopology(int terminalLimit) {
        int[] masks = new int[cellCount];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width - 1; x++) {
                int current = index(x, y);
                masks[current] |= 2;
                masks[current + 1] |= 8;
            }
        }
        for (int y = 0; y < height - 1; y++) {
            int current = index(0, y);
            masks[current] |= 4;
            masks[current + width] |= 1;
        }
        // The size floor includes a two-thirds share of the grid, for example (25 * 2 + 2) / 3 =
        // 17 on 5 by 5.
        int minimumActive = Math.max(
                Math.max(terminalLimit + 1, minimumRouteCells),
                Math.max(8, (cellCount * 2 + 2) / 3));
        // Usually settles on cellCount - 1, so pruning removes a single leaf unless the floor
        // requires the whole grid.
        int targetActive = Math.min(cellCount, Math.max(minimumActive, cellCount - 1));
        pruneLeaves(masks, targetActive, new Random(49329L));
        List<Integer> leaves = new ArrayList<>();
        for (int current = 0; current < cellCount; current++) {
            if (Integer.bitCount(masks[current]) == 1) {
                leaves.add(current);
            }
        }
        int start = chooseStart(leaves, new Random(49329L));
        // Caps the terminal count so that at least one leaf stays free for the start.
        int count = Math.min(terminalLimit, Math.max(1, leaves.size() - 1));
        int[] terminals = chooseTerminals(masks, leaves, start, count, new Random(49329L));
        return new Topology(masks, start, terminals, countJunctions(masks), countDeadEnds(masks),
                countRequiredRouteCells(masks, start, terminals), countFilledCells(masks));
    }

    /**
     * The cell's type follows from how many sides its carved mask opens and, for two openings,
     * whether they are opposite.
     */
    private PipeType generatedPipeType(Topology topology, int current) {
        return pipeTypeFor(topology.masks()[current]);
    }

    private int countFilledCells(int[] masks) {
        int count = 0;
        for (int mask : masks) {
            if (mask != 0) {
                count++;
            }
        }
        return count;
    }

    private int countRequiredRouteCells(int[] masks, int start, int[] terminals) {
        boolean[] required = requiredRouteCells(masks, start, terminals);
        int count = 0;
        for (boolean value : required) {
            if (value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Breadth-first search from the start records each cell's parent. Each terminal then walks
     * back towards the start, marking cells, and stops at the first cell already marked because
     * the rest of that path is shared.
     */
    private boolean[] requiredRouteCells(int[] masks, int start, int[] terminals) {
        int[] parents = new int[cellCount];
        Arrays.fill(parents, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        parents[start] = start;
        queue.add(start);
        while (!queue.isEmpty()) {
            int current = queue.removeFirst();
            for (int direction : new int[]{1, 2, 4, 8}) {
                if ((masks[current] & direction) == 0) {
                    continue;
                }
                int next = neighborIndex(current, direction);
                if (next < 0 || parents[next] >= 0) {
                    continue;
                }
                parents[next] = current;
                queue.addLast(next);
            }
        }
        boolean[] required = new boolean[cellCount];
        required[start] = true;
        for (int terminal : terminals) {
            int current = terminal;
            while (current >= 0 && !required[current]) {
                required[current] = true;
                if (current == start || parents[current] == current) {
                    break;
                }
                current = parents[current];
            }
        }
        return required;
    }

    /**
     * Breadth-first step count along the carved openings between two cells. Returns
     * Integer.MAX_VALUE when the second cannot be reached from the first.
     */
    private int treeDistance(int[] masks, int first, int second) {
        int[] distances = new int[cellCount];
        Arrays.fill(distances, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        distances[first] = 0;
        queue.add(first);
        while (!queue.isEmpty()) {
            int current = queue.removeFirst();
            if (current == second) {
                return distances[current];
            }
            for (int direction : new int[]{1, 2, 4, 8}) {
                if ((masks[current] & direction) == 0) {
                    continue;
                }
                int next = neighborIndex(current, direction);
                if (next < 0 || distances[next] >= 0) {
                    continue;
                }
                distances[next] = distances[current] + 1;
                queue.addLast(next);
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Counts cells with three or four openings, so T junctions and crosses both count.
     */
    private int countJunctions(int[] masks) {
        int count = 0;
        for (int mask : masks) {
            if (Integer.bitCount(mask) >= 3) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts cells with exactly one opening; on a carved tree these are its leaves, including the
     * chosen endpoints.
     */
    private int countDeadEnds(int[] masks) {
        int count = 0;
        for (int mask : masks) {
            if (Integer.bitCount(mask) == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Masks use only four bits, so bit counts 0 to 4 cover every value the generator produces.
     */
    private static PipeType pipeTypeFor(int mask) {
        return switch (Integer.bitCount(mask)) {
            case 0 -> PipeType.EMPTY;
            case 1 -> PipeType.END_CAP;
            // Two opposite openings (up-down or left-right) are a straight; any other pair is an
            // elbow.
            case 2 -> mask == 0b0101 || mask == 0b1010 ? PipeType.STRAIGHT : PipeType.ELBOW;
            case 3 -> PipeType.T_JUNCTION;
            case 4 -> PipeType.CROSS;
            default -> throw new IllegalArgumentException("Pipe graph contains an empty cell");
        };
    }

    /**
     * Tries rotations 0 to 3 and returns the first whose openings equal the mask. It falls back to
     * 0 only when the type cannot produce that mask. For example, STRAIGHT with 0b1010 gives 1.
     */
    private static int findRotation(PipeType type, int desiredMask) {
        for (int rotation = 0; rotation < 4; rotation++) {
            if (type.mask(rotation) == desiredMask) {
                return rotation;
            }
        }
        return 0;
    }

    /**
     * The fewest steps either way around the type's distinct states. For example, ELBOW from 3 to
     * 0 is min(1, 3) = 1, and fixed types always give 0.
     */
    private static int rotationDistance(PipeType type, int current, int target) {
        int stateCount = type.uniqueRotationCount();
        int currentState = Math.floorMod(current, stateCount);
        int targetState = Math.floorMod(target, stateCount);
        int clockwise = Math.floorMod(targetState - currentState, stateCount);
        int counterClockwise = Math.floorMod(currentState - targetState, stateCount);
        return Math.min(clockwise, counterClockwise);
    }

    /**
     * Half the states: 1 for STRAIGHT, 2 for ELBOW and T_JUNCTION, 0 for fixed types.
     */
    private static int maximumRotationDistance(PipeType type) {
        return type.uniqueRotationCount() / 2;
    }

    /**
     * The same rule as isTerminal, but applied to a topology still being built, before startIndex
     * and terminalIndices are assigned.
     */
    private boolean isEndpoint(Topology topology, int index) {
        if (topology.start() == index) {
            return true;
        }
        for (int terminal : topology.terminals()) {
            if (terminal == index) {
                return true;
            }
        }
        return false;
    }

    private boolean inside(int x, int y) {
        return x >= 0 && x < width && y >= 0 && y < height;
    }

    /**
     * Returns -1 when the step in the given direction leaves the grid.
     */
    private int neighborIndex(int current, int direction) {
        int x = current % width;
        int y = current / width;
        int nextX = x + (direction == 2 ? 1 : direction == 8 ? -1 : 0);
        int nextY = y + (direction == 4 ? 1 : direction == 1 ? -1 : 0);
        return inside(nextX, nextY) ? index(nextX, nextY) : -1;
    }

    private int index(int x, int y) {
        return y * width + x;
    }

    /**
     * Maps each direction bit to the side facing back. Any value other than 1, 2 or 4 maps to 2.
     */
    private static int opposite(int bit) {
        return switch (bit) {
            case 1 -> 4;
            case 2 -> 8;
            case 4 -> 1;
            default -> 2;
        };
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A possible tree edge while carving: the joined cell, the unjoined neighbour, and the
     * direction bit from the first to the second.
     */
    private record Edge(int from, int to, int direction) {
    }

    /**
     * One scored generation result. The extra fields repeat the topology and solve figures so that
     * ranking and matching do not need to unpack the network.
     */
    private record Candidate(
            GeneratedNetwork network,
            int actualMinimum,
            int routeCells,
            int filledCells,
            int junctions,
            int deadEnds,
            int guaranteedMinimum,
            long penalty) {
    }

    /**
     * guaranteedMinimum is the costliest single route's rotation count, or -1 when any route
     * cannot be solved.
     */
    private record TerminalAssessment(PipeSolveResult result, int guaranteedMinimum) {
    }

    private record Topology(
            int[] masks,
            int start,
            int[] terminals,
            int junctions,
            int deadEnds,
            int routeCells,
            int filledCells) {
        /**
         * Copies both arrays, so later changes to the arrays passed in do not alter a recorded
         * topology.
         */
        Topology {
            masks = masks.clone();
            terminals = terminals.clone();
        }
    }

    /**
     * The immutable result of generation that the puzzle constructor copies into its fields.
     */
    private static final class GeneratedNetwork {
        private final PipeType[] types;
        private final int[] rotations;
        private final int[] solutionRotations;
        private final int startIndex;
        private final int[] terminals;
        private final PipeSolveResult solveResult;
        private final int routeCells;
        private final int guaranteedMinimumRouteRotations;

        private GeneratedNetwork(PipeType[] types, int[] rotations, int[] solutionRotations,
                                 int startIndex, int[] terminals, PipeSolveResult solveResult,
                                 int routeCells, int guaranteedMinimumRouteRotations) {
            // Every array is copied, so a network does not share storage with the arrays it was
            // built from.
            this.types = types.clone();
            this.rotations = rotations.clone();
            this.solutionRotations = solutionRotations.clone();
            this.startIndex = startIndex;
            this.terminals = terminals.clone();
            this.solveResult = solveResult;
            this.routeCells = routeCells;
            this.guaranteedMinimumRouteRotations = guaranteedMinimumRouteRotations;
        }
    }
}
