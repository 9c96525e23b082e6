/*
 * Finds the cheapest set of pipe rotations, measured in rotation steps, that links a start cell to
 * terminal cells on a width-by-height grid. It reports the rotations, the cost, a solution count
 * capped at two and search statistics. solve picks one of two searches: a Dijkstra search over
 * single paths (solveRoute) for one terminal with no connectivity or leak rule on at most 64
 * cells, or else a row-by-row dynamic program. That program builds each row's rotation patterns
 * once, then advance folds one row at a time into a frontier state that records which open
 * downward ports share a connected component and which endpoint tags each component holds. Port
 * sides are bits: 1 up, 2 right, 4 down, 8 left.
 */
package com.zalralio.lockscontinue.lock.puzzle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class PipeSolver {
	/**
	 * Solution counts saturate here, so any count of two or more is reported as 2.
	 */
	private static final int MAX_SOLUTION_COUNT = 2;

	private PipeSolver() {
	}

	/**
	 * Returns the minimum total rotation distance, the number of cheapest solutions (capped), and
	 * one full rotation array with the same length as types, row-major with index y * width + x.
	 */
	public static PipeSolveResult solve(
			PipePuzzle.PipeType[] types,
			int[] currentRotations,
			int width,
			int height,
			int startIndex,
			int[] terminalIndices,
			boolean requireAllConnected,
			boolean forbidLeaks) {
		// Malformed input returns unsolvable with all statistics at zero, before any search work.
		if (types == null
				|| currentRotations == null
				|| types.length != width * height
				|| currentRotations.length != types.length
				|| width < 1
				|| height < 1
				|| startIndex < 0
				|| startIndex >= types.length) {
			return PipeSolveResult.unsolvable(0, 0, 0);
		}
		// A single terminal on a small board is solved as a shortest path; visited cells fit in a long bitmask.
		if (!requireAllConnected
				&& !forbidLeaks
				&& terminalIndices != null
				&& terminalIndices.length == 1
				&& types.length <= Long.SIZE) {
			return solveRoute(types, currentRotations, width, height, startIndex, terminalIndices[0]);
		}
		// Bit 0 is the start cell's tag and bit i + 1 is terminal i's tag; a finished component
		// must hold all of them.
		int requiredMask = requiredMask(terminalIndices);
		@SuppressWarnings("unchecked")
		List<RowPattern>[] patterns = new ArrayList[height];
		SolverStats stats = new SolverStats();

		// Patterns depend only on the row, so they are built once and reused for every frontier
		// state; a row with no pattern makes the whole board unsolvable.
		for (int row = 0; row < height; row++) {
			patterns[row] = rowPatterns(types, currentRotations, width, height, startIndex, terminalIndices, row, forbidLeaks);
			if (patterns[row].isEmpty()) {
				return PipeSolveResult.unsolvable(stats.visitedNodes, stats.branchNodes, stats.backtracks);
			}
		}

		// Row-by-row dynamic programming over the connectivity of the open ports between rows.
		Map<FrontierState, SearchNode> frontier = new LinkedHashMap<>();
		// The state above row 0 has no open ports, and reaching it counts as one way with cost 0.
		frontier.put(FrontierState.empty(width), SearchNode.initial());
		for (int row = 0; row < height; row++) {
			Map<FrontierState, SearchNode> next = new LinkedHashMap<>();
			boolean lastRow = row == height - 1;
			for (Map.Entry<FrontierState, SearchNode> entry : frontier.entrySet()) {
				stats.visitedNodes++;
				FrontierState state = entry.getKey();
				SearchNode node = entry.getValue();
				// Every pattern of the row is tried against every surviving state; advance returns
				// null when the combination breaks a rule.
				for (RowPattern pattern : patterns[row]) {
					stats.branchNodes++;
					FrontierState nextState = advance(
							state,
							pattern,
							width,
							lastRow,
							requireAllConnected,
							forbidLeaks,
							requiredMask);
					if (nextState == null) {
						stats.backtracks++;
						continue;
					}
					// Costs add up along the rows, because each pattern's cost covers only its own
					// cells.
					int cost = node.minimumCost + pattern.cost;
					SearchNode existing = next.get(nextState);
					if (existing == null) {
						// A state reached for the first time inherits the predecessor's count and
						// keeps it as the back pointer for reconstruct.
						next.put(nextState, new SearchNode(
								cost,
								node.solutionCount,
								node,
								pattern));
					} else {
						// The count adds only the paths at the cheapest cost into this state, and
						// the back pointer follows the cheapest. On a cost tie the first pattern
						// inserted is kept.
						if (cost < existing.minimumCost) {
							existing.minimumCost = cost;
							existing.solutionCount = node.solutionCount;
							existing.previous = node;
							existing.pattern = pattern;
						} else if (cost == existing.minimumCost) {
							existing.solutionCount = cappedAdd(existing.solutionCount, node.solutionCount);
						}
					}
				}
			}
			// No state survives this row, so no full board can satisfy the rules.
			if (next.isEmpty()) {
				return PipeSolveResult.unsolvable(stats.visitedNodes, stats.branchNodes, stats.backtracks);
			}
			frontier = next;
		}

		SearchNode best = null;
		int totalCount = 0;
		// On the last row advance collapses every accepted board into one fixed end state per
		// mode, so this loop usually sees one node; equal-cost end states still add their counts.
		for (SearchNode node : frontier.values()) {
			if (best == null || node.minimumCost < best.minimumCost) {
				best = node;
				totalCount = node.solutionCount;
			} else if (node.minimumCost == best.minimumCost) {
				totalCount = cappedAdd(totalCount, node.solutionCount);
			}
		}
		if (best == null) {
			return PipeSolveResult.unsolvable(stats.visitedNodes, stats.branchNodes, stats.backtracks);
		}
		// Only the cheapest chain of patterns is rebuilt, even when totalCount is 2.
		int[] solution = reconstruct(best, width, height);
		return new PipeSolveResult(
				true,
				best.minimumCost,
				totalCount,
				stats.visitedNodes,
				stats.branchNodes,
				stats.backtracks,
				solution);
	}

	/**
	 * Dijkstra search over states (cell, entry side, rotation, visited cells). The visited set is
	 * a long bitmask, which is why solve only routes here on boards of at most 64 cells. Only the
	 * cells on the path are rotated; every other cell keeps its current rotation.
	 */
	private static PipeSolveResult solveRoute(
			PipePuzzle.PipeType[] types,
			int[] currentRotations,
			int width,
			int height,
			int sourceIndex,
			int targetIndex) {
		// A route needs two distinct cells inside the board.
		if (sourceIndex == targetIndex
				|| sourceIndex < 0
				|| targetIndex < 0
				|| sourceIndex >= types.length
				|| targetIndex >= types.length) {
			return PipeSolveResult.unsolvable(0, 0, 0);
		}

		List<RouteNode> nodes = new ArrayList<>();
		// The queue holds indexes into nodes, ordered by each node's cost, so the cheapest state
		// is expanded first.
		PriorityQueue<Integer> queue = new PriorityQueue<>(Comparator.comparingInt(index -> nodes.get(index).cost()));
		Map<RouteKey, Integer> bestCosts = new HashMap<>();
		PipePuzzle.PipeType sourceType = types[sourceIndex];
		int sourceRotation = fixedRotation(sourceType, currentRotations[sourceIndex]);
		// The source keeps its current rotation at cost 0; entry 0 means it was entered from no
		// side, so every one of its ports may be followed.
		RouteNode source = new RouteNode(sourceIndex, 0, sourceRotation, 0, -1, 1L << sourceIndex);
		nodes.add(source);
		queue.add(0);
		bestCosts.put(new RouteKey(sourceIndex, 0, sourceRotation, source.visitedMask()), 0);
		long visitedNodes = 0;
		long branchNodes = 0;

		while (!queue.isEmpty()) {
			int nodeIndex = queue.remove();
			RouteNode node = nodes.get(nodeIndex);
			RouteKey key = new RouteKey(node.cell(), node.entry(), node.rotation(), node.visitedMask());
			// Skip stale queue entries superseded by a cheaper path to the same state.
			if (node.cost() != bestCosts.getOrDefault(key, node.cost())) {
				continue;
			}
			visitedNodes++;
			// The first time the target leaves the queue its cost is minimal, so the search stops
			// with a count of 1 and does not look for other routes of equal cost.
			if (node.cell() == targetIndex && node.parent() >= 0) {
				return new PipeSolveResult(
						true,
						node.cost(),
						1,
						visitedNodes,
						branchNodes,
						0L,
						reconstructRoute(nodes, nodeIndex, currentRotations));
			}
			branchNodes++;
			int nodeMask = node.mask(types);
			for (int side : new int[] { 1, 2, 4, 8 }) {
				// A side is followed only if the pipe has a port there, and never back through the
				// side it was entered from.
				if ((nodeMask & side) == 0 || node.entry() != 0 && side == node.entry()) {
					continue;
				}
				int nextCell = neighbor(node.cell(), side, width, height);
				// The visited mask stops the path from reentering a cell and so from looping.
				if (nextCell < 0 || (node.visitedMask() & (1L << nextCell)) != 0) {
					continue;
				}
				PipePuzzle.PipeType nextType = types[nextCell];
				if (nextType == PipePuzzle.PipeType.EMPTY) {
					continue;
				}
				int requiredEntry = opposite(side);
				int[] candidateRotations;
				// Endpoint cells and fixed pipes may only keep their current rotation; every other
				// pipe tries each distinct rotation.
				if (nextCell == targetIndex || nextCell == sourceIndex || nextType.fixed()) {
					candidateRotations = new int[] { fixedRotation(nextType, currentRotations[nextCell]) };
				} else {
					candidateRotations = uniqueRotations(nextType);
				}
				for (int rotation : candidateRotations) {
					// The next pipe must open back toward this cell. For example, leaving through
					// side 2 (right) gives requiredEntry 8, so the next pipe needs a left port.
					if ((nextType.mask(rotation) & requiredEntry) == 0) {
						continue;
					}
					int cost = node.cost() + rotationDistance(nextType, currentRotations[nextCell], rotation);
					long visitedMask = node.visitedMask() | (1L << nextCell);
					RouteKey nextKey = new RouteKey(nextCell, requiredEntry, rotation, visitedMask);
					// Only a strictly cheaper arrival at the same state is queued; an older,
					// dearer queue entry is then skipped as stale.
					if (cost >= bestCosts.getOrDefault(nextKey, Integer.MAX_VALUE)) {
						continue;
					}
					bestCosts.put(nextKey, cost);
					nodes.add(new RouteNode(nextCell, requiredEntry, rotation, cost, nodeIndex, visitedMask));
					queue.add(nodes.size() - 1);
				}
			}
		}
		return PipeSolveResult.unsolvable(visitedNodes, branchNodes, 0L);
	}

	/**
	 * Walks the parent indexes from the target back to the source (parent -1) and writes each path
	 * cell's chosen rotation over a copy of the current rotations.
	 */
	private static int[] reconstructRoute(List<RouteNode> nodes, int finalIndex, int[] currentRotations) {
		int[] solution = currentRotations.clone();
		int nodeIndex = finalIndex;
		while (nodeIndex >= 0) {
			RouteNode node = nodes.get(nodeIndex);
			solution[node.cell()] = node.rotation();
			nodeIndex = node.parent();
		}
		return solution;
	}

	/**
	 * Moves one step from index on the given side, or returns -1 off the board. Example: width 3,
	 * index 4 (x 1, y 1), side 2 gives x 2, so 5.
	 */
	private static int neighbor(int index, int side, int width, int height) {
		int x = index % width;
		int y = index / width;
		x += side == 2 ? 1 : side == 8 ? -1 : 0;
		y += side == 4 ? 1 : side == 1 ? -1 : 0;
		return x >= 0 && x < width && y >= 0 && y < height ? y * width + x : -1;
	}

	private static int opposite(int side) {
		// Any value other than 1, 2 or 4 is treated as 8 and maps to 2.
		return switch (side) {
			case 1 -> 4;
			case 2 -> 8;
			case 4 -> 1;
			default -> 2;
		};
	}

	/**
	 * Fixed pipes are reduced modulo 4, and rotatable ones modulo their count of distinct
	 * rotations.
	 */
	private static int fixedRotation(PipePuzzle.PipeType type, int rotation) {
		return type.fixed() ? Math.floorMod(rotation, 4) : Math.floorMod(rotation, type.uniqueRotationCount());
	}

	private static List<RowPattern> rowPatterns(
			PipePuzzle.PipeType[] types,
			int[] currentRotations,
			int width,
			int height,
			int sourceIndex,
			int[] terminalIndices,
			int row,
			boolean forbidLeaks) {
		// Starts the depth-first walk at column 0 with no right port on the left, no ports and
		// zero cost; the three scratch arrays are shared by all branches.
		List<RowPattern> result = new ArrayList<>();
		enumerateRow(
				result,
				types,
				currentRotations,
				width,
				height,
				sourceIndex,
				terminalIndices,
				row,
				0,
				false,
				0,
				0,
				0,
				forbidLeaks,
				new int[width],
				new int[width],
				new int[width]);
		return result;
	}

	/**
	 * Builds every rotation combination for one row depth-first, left to right. topPorts and
	 * bottomPorts hold one bit per column, so width must stay at 32 or less or the bits collide.
	 * With forbidLeaks set, ports facing the board edge are pruned here. A left port that
	 * doesn't meet the previous cell's right port is pruned too.
	 */
	private static void enumerateRow(
			List<RowPattern> result,
			PipePuzzle.PipeType[] types,
			int[] currentRotations,
			int width,
			int height,
			int sourceIndex,
			int[] terminalIndices,
			int row,
			int column,
			boolean previousRight,
			int topPorts,
			int bottomPorts,
			int cost,
			boolean forbidLeaks,
			int[] rotations,
			int[] masks,
			int[] tags) {
		if (column == width) {
			// The scratch arrays are overwritten by later branches, so the finished row is stored
			// as copies.
			result.add(new RowPattern(
					rotations.clone(),
					masks.clone(),
					tags.clone(),
					topPorts,
					bottomPorts,
					cost));
			return;
		}

		int cell = row * width + column;
		// The start cell and the terminal cells keep their current rotation, like fixed pipes.
		boolean terminal = cell == sourceIndex || contains(terminalIndices, cell);
		boolean fixed = terminal || types[cell].fixed();
		int[] options = fixed
				? new int[] { Math.floorMod(currentRotations[cell], 4) }
				: uniqueRotations(types[cell]);
		for (int rotation : options) {
			int mask = types[cell].mask(rotation);
			if (forbidLeaks) {
				if (column == 0 && hasLeft(mask)) {
					continue;
				}
				if (column == width - 1 && hasRight(mask)) {
					continue;
				}
				if (row == 0 && hasUp(mask)) {
					continue;
				}
				if (row == height - 1 && hasDown(mask)) {
					continue;
				}
				if (column > 0 && hasLeft(mask) != previousRight) {
					continue;
				}
			}
			rotations[column] = rotation;
			masks[column] = mask;
			tags[column] = endpointTag(cell, sourceIndex, terminalIndices);
			enumerateRow(
					result,
					types,
					currentRotations,
					width,
					height,
					sourceIndex,
					terminalIndices,
					row,
					column + 1,
					hasRight(mask),
					topPorts | (hasUp(mask) ? 1 << column : 0),
					bottomPorts | (hasDown(mask) ? 1 << column : 0),
					cost + rotationDistance(types[cell], currentRotations[cell], rotation),
					forbidLeaks,
					rotations,
					masks,
					tags);
			tags[column] = 0;
		}
	}

	private static FrontierState advance(
			FrontierState previous,
			RowPattern row,
			int width,
			boolean lastRow,
			boolean requireAllConnected,
			boolean forbidLeaks,
			int requiredMask) {
		// Frontier labels run from 1 without gaps, so the largest label is the number of previous
		// components.
		int previousCount = maxLabel(previous.labels);
		// Union-find nodes: one per column of this row, followed by one per component label of the previous frontier.
		int totalNodes = width + previousCount;
		int[] parent = new int[totalNodes];
		int[] nodeTags = new int[totalNodes];
		for (int i = 0; i < totalNodes; i++) {
			parent[i] = i;
		}
		for (int column = 0; column < width; column++) {
			nodeTags[column] = row.tags[column];
		}
		for (int label = 1; label <= previousCount; label++) {
			nodeTags[width + label - 1] = previous.tags[label - 1];
		}
		// Adjacent cells join only when the left cell's right port and the right cell's left port
		// are both open.
		for (int column = 1; column < width; column++) {
			if (hasRight(row.masks[column - 1]) && hasLeft(row.masks[column])) {
				union(parent, column - 1, column);
			}
		}
		// Without forbidLeaks, a port with no partner above or below is left open and joins
		// nothing.
		for (int column = 0; column < width; column++) {
			int previousLabel = previous.labels[column];
			boolean previousOpen = previousLabel > 0;
			boolean currentOpen = (row.topMask & (1 << column)) != 0;
			// With forbidLeaks set, an open port above must meet an open port in this row, and
			// the reverse.
			if (forbidLeaks && previousOpen != currentOpen) {
				return null;
			}
			if (previousOpen && currentOpen) {
				union(parent, column, width + previousLabel - 1);
			}
		}

		// Marks, by final root, each previous component that reaches into this row through at
		// least one matched vertical port; the others end above this row.
		boolean[] previousLabelHasCurrent = new boolean[totalNodes];
		for (int column = 0; column < width; column++) {
			int previousLabel = previous.labels[column];
			if (previousLabel > 0 && (row.topMask & (1 << column)) != 0) {
				previousLabelHasCurrent[find(parent, width + previousLabel - 1)] = true;
			}
		}

		// Each root gathers the endpoint tags of all the cells and previous components merged into
		// it.
		int[] componentTags = new int[totalNodes];
		for (int node = 0; node < totalNodes; node++) {
			int root = find(parent, node);
			componentTags[root] |= nodeTags[node];
		}

		boolean requiredClosed = previous.completedRequired;
		boolean[] seenPreviousRoots = new boolean[totalNodes];
		boolean[] seenCurrentRoots = new boolean[totalNodes];
		boolean[] currentRootHasBottom = new boolean[totalNodes];
		int currentRootCount = 0;
		// Every non-empty cell of the row counts toward the component total, even one joined to
		// nothing.
		for (int column = 0; column < width; column++) {
			int mask = row.masks[column];
			if (mask == 0) {
				continue;
			}
			int root = find(parent, column);
			if (!seenCurrentRoots[root]) {
				seenCurrentRoots[root] = true;
				currentRootCount++;
			}
			if ((row.bottomMask & (1 << column)) != 0) {
				currentRootHasBottom[root] = true;
			}
		}
		// A previous component with no port into this row is closed for good. It must already hold
		// every required tag, since it can gain no more; as in this row, one holding none is
		// allowed unless requireAllConnected is set.
		for (int label = 1; label <= previousCount; label++) {
			int root = find(parent, width + label - 1);
			if (seenPreviousRoots[root]) {
				continue;
			}
			seenPreviousRoots[root] = true;
			if (previousLabelHasCurrent[root]) {
				continue;
			}
			if ((componentTags[root] & requiredMask) != requiredMask) {
				if (requireAllConnected || componentTags[root] != 0) {
					return null;
				}
				continue;
			}
			requiredClosed = true;
		}

		// With requireAllConnected, once a complete component has closed, any pipe in this row
		// would form a second component.
		if (requireAllConnected && requiredClosed && currentRootCount > 0) {
			return null;
		}
		boolean requiredOpen = false;
		// Components of this row with no downward port end here and get the same check as ended
		// previous components.
		for (int root = 0; root < totalNodes; root++) {
			if (!seenCurrentRoots[root] || currentRootHasBottom[root]) {
				continue;
			}
			if (requireAllConnected) {
				if ((componentTags[root] & requiredMask) != requiredMask) {
					return null;
				}
				requiredOpen = true;
			} else if ((componentTags[root] & requiredMask) != requiredMask) {
				if (componentTags[root] != 0) {
					return null;
				}
			} else {
				requiredClosed = true;
			}
		}
		// A component closing in this row under requireAllConnected must be the only one in the
		// row.
		if (requireAllConnected && requiredOpen) {
			if (currentRootCount != 1) {
				return null;
			}
			requiredClosed = true;
		}

		// The last row has no frontier to pass on: the move succeeds when some component, closed
		// or still open, holds every required tag; with requireAllConnected there must also be at
		// most one component.
		if (lastRow) {
			if (requireAllConnected) {
				if (currentRootCount == 0) {
					return requiredClosed ? FrontierState.empty(width) : null;
				}
				return currentRootCount == 1 && requiredClosed ? FrontierState.empty(width) : null;
			}
			boolean required = requiredClosed;
			for (int root = 0; root < totalNodes; root++) {
				if (seenCurrentRoots[root] && (componentTags[root] & requiredMask) == requiredMask) {
					required = true;
					break;
				}
			}
			return required ? FrontierState.completed(width) : null;
		}

		// Labels are given in order of the first downward port from the left, so equal
		// connectivity yields equal states. Example: ports at columns 0, 2 and 3, with 0 and 3
		// joined, give labels 1, 0, 2, 1.
		int[] labels = new int[width];
		int[] tags = new int[width];
		int[] labelByRoot = new int[totalNodes];
		int nextLabel = 1;
		for (int column = 0; column < width; column++) {
			if ((row.bottomMask & (1 << column)) == 0) {
				continue;
			}
			int root = find(parent, column);
			if (labelByRoot[root] == 0) {
				labelByRoot[root] = nextLabel++;
			}
			int label = labelByRoot[root];
			labels[column] = label;
			tags[label - 1] = componentTags[root];
		}
		return new FrontierState(labels, tags, requiredClosed);
	}

	/**
	 * Follows the back pointers from the bottom row upward, copying each node's pattern into its
	 * row; the initial node has no pattern and ends the walk.
	 */
	private static int[] reconstruct(SearchNode finalNode, int width, int height) {
		int[] result = new int[width * height];
		int row = height - 1;
		SearchNode node = finalNode;
		while (row >= 0 && node != null && node.pattern != null) {
			System.arraycopy(node.pattern.rotations, 0, result, row * width, width);
			node = node.previous;
			row--;
		}
		return result;
	}

	private static int[] uniqueRotations(PipePuzzle.PipeType type) {
		int count = type.uniqueRotationCount();
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = i;
		}
		return result;
	}

	/**
	 * Counts the fewest steps in either direction from the current rotation to any rotation with
	 * the same port mask as the target, modulo the distinct rotation count. Example: count 4,
	 * current 3, target 0 gives clockwise 1 and counterclockwise 3, so 1.
	 */
	private static int rotationDistance(PipePuzzle.PipeType type, int currentRotation, int targetRotation) {
		int best = Integer.MAX_VALUE;
		int count = type.uniqueRotationCount();
		int current = Math.floorMod(currentRotation, count);
		int target = Math.floorMod(targetRotation, count);
		for (int rotation = 0; rotation < count; rotation++) {
			if (type.mask(rotation) != type.mask(target)) {
				continue;
			}
			int clockwise = Math.floorMod(rotation - current, count);
			int counterClockwise = Math.floorMod(current - rotation, count);
			best = Math.min(best, Math.min(clockwise, counterClockwise));
		}
		return best == Integer.MAX_VALUE ? 0 : best;
	}

	private static int requiredMask(int[] terminalIndices) {
		// Example: two terminals give three tags and a mask of 7 (binary 111).
		int tagCount = 1 + (terminalIndices == null ? 0 : terminalIndices.length);
		// From 32 tags on, the mask is -1 with all bits set, since a shift by 32 would wrap to 1.
		return tagCount >= 32 ? -1 : (1 << tagCount) - 1;
	}

	/**
	 * The start cell gets bit 0 and terminal i gets bit i + 1, matching requiredMask.
	 */
	private static int endpointTag(int cell, int sourceIndex, int[] terminalIndices) {
		if (cell == sourceIndex) {
			return 1;
		}
		if (terminalIndices != null) {
			for (int i = 0; i < terminalIndices.length; i++) {
				if (terminalIndices[i] == cell) {
					return 1 << (i + 1);
				}
			}
		}
		return 0;
	}

	private static boolean contains(int[] values, int target) {
		if (values == null) {
			return false;
		}
		for (int value : values) {
			if (value == target) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasUp(int mask) {
		return (mask & 1) != 0;
	}

	private static boolean hasRight(int mask) {
		return (mask & 2) != 0;
	}

	private static boolean hasDown(int mask) {
		return (mask & 4) != 0;
	}

	private static boolean hasLeft(int mask) {
		return (mask & 8) != 0;
	}

	private static int maxLabel(int[] labels) {
		int result = 0;
		for (int label : labels) {
			result = Math.max(result, label);
		}
		return result;
	}

	/**
	 * Finds the root, then points every node on the path straight at it so later lookups are
	 * short.
	 */
	private static int find(int[] parent, int value) {
		int root = value;
		while (parent[root] != root) {
			root = parent[root];
		}
		while (parent[value] != value) {
			int next = parent[value];
			parent[value] = root;
			value = next;
		}
		return root;
	}

	/**
	 * The right root is hung under the left root, so the root reached from the left node stays the
	 * root.
	 */
	private static void union(int[] parent, int left, int right) {
		int leftRoot = find(parent, left);
		int rightRoot = find(parent, right);
		if (leftRoot != rightRoot) {
			parent[rightRoot] = leftRoot;
		}
	}

	/**
	 * Both arguments are already at most 2, so the sum cannot overflow before the cap.
	 */
	private static int cappedAdd(int left, int right) {
		return Math.min(MAX_SOLUTION_COUNT, left + right);
	}

	/**
	 * Counters for the row search: frontier states expanded, pattern transitions tried, and
	 * transitions advance rejected.
	 */
	private static final class SolverStats {
		private long visitedNodes;
		private long branchNodes;
		private long backtracks;
	}

	/**
	 * One full row of choices: per-column rotations, port masks and endpoint tags, plus bit masks
	 * of the columns with an up port (topMask) or a down port (bottomMask), and the row's rotation
	 * cost.
	 */
	private record RowPattern(
			int[] rotations,
			int[] masks,
			int[] tags,
			int topMask,
			int bottomMask,
			int cost) {
		private RowPattern {
			rotations = rotations.clone();
			masks = masks.clone();
			tags = tags.clone();
		}
	}

	/**
	 * The visited mask is part of the key, so reaching the same cell over different sets of cells
	 * counts as a separate state.
	 */
	private record RouteKey(int cell, int entry, int rotation, long visitedMask) {
	}

	/**
	 * parent is the index of the previous node in the route's node list, -1 for the source; entry
	 * is the side this cell was entered from, 0 for the source.
	 */
	private record RouteNode(int cell, int entry, int rotation, int cost, int parent, long visitedMask) {
		private int mask(PipePuzzle.PipeType[] types) {
			return types[cell].mask(rotation);
		}
	}

	/**
	 * Mutable, because solve merges cheaper or equally cheap paths into the node already stored
	 * for a state.
	 */
	private static final class SearchNode {
		private int minimumCost;
		private int solutionCount;
		private SearchNode previous;
		private RowPattern pattern;

		private SearchNode(int minimumCost, int solutionCount, SearchNode previous, RowPattern pattern) {
			this.minimumCost = minimumCost;
			this.solutionCount = solutionCount;
			this.previous = previous;
			this.pattern = pattern;
		}

		private static SearchNode initial() {
			return new SearchNode(0, 1, null, null);
		}
	}

	/**
	 * labels has one entry per column, 0 for no open downward port; tags[label - 1] holds that
	 * component's endpoint bits; completedRequired records that a component with every required
	 * tag has already closed.
	 */
	private static final class FrontierState {
		private final int[] labels;
		private final int[] tags;
		private final boolean completedRequired;

		private FrontierState(int[] labels, int[] tags, boolean completedRequired) {
			this.labels = labels.clone();
			this.tags = tags.clone();
			this.completedRequired = completedRequired;
		}

		private static FrontierState empty(int width) {
			return new FrontierState(new int[width], new int[width], false);
		}

		private static FrontierState completed(int width) {
			return new FrontierState(new int[width], new int[width], true);
		}

		/**
		 * Value equality lets the LinkedHashMap in solve merge equal frontiers from different
		 * paths into one search node.
		 */
		@Override
		public boolean equals(Object object) {
			if (!(object instanceof FrontierState state)) {
				return false;
			}
			return completedRequired == state.completedRequired
					&& Arrays.equals(labels, state.labels)
					&& Arrays.equals(tags, state.tags);
		}

		@Override
		public int hashCode() {
			int result = Arrays.hashCode(labels);
			result = 31 * result + Arrays.hashCode(tags);
			return 31 * result + Boolean.hashCode(completedRequired);
		}
	}
}
