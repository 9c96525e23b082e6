/*
 * Runs a pair-matching board. The constructor sizes the grid from the challenge, picks one
 * distinct registered item per pair with a seeded random, and shuffles two cards per pair into a
 * flat tile array. Moves arrive as MEMORY_PAIR actions naming two tiles. Matched tiles are
 * recorded so they cannot be picked again, and the board is solved once every tile is matched. The
 * timed apply overload refuses moves until a preview period after the start tick has passed, while
 * the untimed overload skips that check.
 */
package com.zalralio.lockscontinue.lock.puzzle;

import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MemoryPuzzle implements LockPuzzle {
    public static final int CARD_COUNT = 16;
    public static final int PAIR_COUNT = CARD_COUNT / 2;

    private final int rows;
    private final int columns;
    private final Item[] pairItems;
    private final int[] cards;
    private final boolean[] matched;
    private final long previewEndTick;
    private int matchedCount;
    private boolean complete;

    public MemoryPuzzle(long seed) {
        this(seed, null);
    }

    public MemoryPuzzle(long seed, LockChallengeSnapshot challenge) {
        this(seed, challenge, 0L);
    }

    public MemoryPuzzle(long seed, LockChallengeSnapshot challenge, long startGameTime) {
        // Each side is clamped to 2..8 and defaults to 4, so a board holds 4 to 64 cards; with no
        // challenge it is 4×4 = 16.
        this.rows = challenge == null ? 4 : Math.max(2, Math.min(8, challenge.memoryRows()));
        this.columns = challenge == null ? 4 : Math.max(2, Math.min(8, challenge.memoryColumns()));
        int cardCount = rows * columns;
        // An odd product such as 3×5 = 15 cannot be split into pairs, so construction fails; 3×4 =
        // 12 gives 6 pairs.
        if ((cardCount & 1) != 0) {
            throw new IllegalArgumentException("Memory board must contain an even number of cards");
        }
        int pairCount = cardCount / 2;
        this.pairItems = new Item[pairCount];
        this.cards = new int[cardCount];
        this.matched = new boolean[cardCount];
        // Preview length is a base plus a per-pair amount, floored at 0. For example, base 40 with
        // 5 per pair on 8 pairs gives 80 ticks, so moves are refused until startGameTime + 80.
        // Without a challenge there is no preview.
        int previewTicks = challenge == null ? 0 : Math.max(0, challenge.memoryPreviewTicks()
                + pairCount * challenge.memoryPreviewTicksPerPair());
        this.previewEndTick = startGameTime + previewTicks;
        // The same seed rebuilds the same board only while the candidate list is unchanged.
        // Candidates are shuffled before the cards, so reordering these random draws changes the
        // board that every seed produces.
        Random random = new Random(seed ^ 0x4D454D4F52594BL);
        List<Item> candidates = availableItems(pairCount);
        if (candidates.size() < pairCount) {
            throw new IllegalStateException("Not enough distinct items for memory board: " + pairCount
                    + " pairs require " + pairCount + " items, but only " + candidates.size() + " are registered");
        }
        Collections.shuffle(candidates, random);
        for (int pair = 0; pair < pairCount; pair++) {
            this.pairItems[pair] = candidates.get(pair);
            this.cards[pair * 2] = pair;
            this.cards[pair * 2 + 1] = pair;
        }
        // Fisher–Yates shuffle from the last index down. Cards start as 0,0,1,1,…, so each pair
        // index appears exactly twice.
        for (int i = cardCount - 1; i > 0; i--) {
            int swap = random.nextInt(i + 1);
            int value = this.cards[i];
            this.cards[i] = this.cards[swap];
            this.cards[swap] = value;
        }
    }

    public int rows() {
        return rows;
    }

    public int columns() {
        return columns;
    }

    public int cardCount() {
        return cards.length;
    }

    public int pairCount() {
        return pairItems.length;
    }

    public int matchedCount() {
        return matchedCount;
    }

    public ItemStack itemAt(int tile) {
        // Out-of-range tiles yield a constant stack instead of throwing; a valid tile gets a new
        // stack of its pair's item on each call.
        if (tile < 0 || tile >= cards.length) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(pairItems[cards[tile]]);
    }

    /**
     * No bounds check here, so an invalid tile throws ArrayIndexOutOfBoundsException.
     */
    public int pairAt(int tile) {
        return cards[tile];
    }

    @Override
    public PuzzleActionResult apply(LockAction action) {
        return applyAction(action);
    }

    @Override
    public PuzzleActionResult apply(LockAction action, long gameTime) {
        // Moves before previewEndTick are rejected without touching state; from previewEndTick on
        // they are accepted.
        if (gameTime < previewEndTick) {
            return PuzzleActionResult.REJECTED;
        }
        return applyAction(action);
    }

    private PuzzleActionResult applyAction(LockAction action) {
        if (action.type() != LockActionType.MEMORY_PAIR) {
            return PuzzleActionResult.REJECTED;
        }
        int first = action.first();
        int second = action.second();
        // Out-of-range, identical or already-matched tiles are rejected rather than counted as
        // mistakes.
        if (first < 0 || first >= cards.length || second < 0 || second >= cards.length
                || first == second || matched[first] || matched[second]) {
            return PuzzleActionResult.REJECTED;
        }
        // A mismatch leaves both tiles unmatched and changes no state.
        if (cards[first] != cards[second]) {
            return PuzzleActionResult.MISTAKE;
        }
        matched[first] = true;
        matched[second] = true;
        // matchedCount counts tiles, not pairs, so it is compared with cards.length; on a 16-card
        // board the eighth match brings it to 16 and returns SOLVED.
        matchedCount += 2;
        if (matchedCount == cards.length) {
            complete = true;
            return PuzzleActionResult.SOLVED;
        }
        return PuzzleActionResult.PROGRESS;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    /**
     * Returns every eligible item, not just required of them; required only decides whether the
     * fallback pass runs. Keys are sorted by their string form so the list, and with it the seeded
     * board, does not depend on registry iteration order.
     */
    private static List<Item> availableItems(int required) {
        List<ResourceLocation> keys = new ArrayList<>(BuiltInRegistries.f_257033_.m_6566_());
        keys.sort(Comparator.comparing(ResourceLocation::toString));
        List<Item> result = new ArrayList<>();
        Set<Item> selected = new LinkedHashSet<>();
        for (ResourceLocation key : keys) {
            String path = key.m_135815_();
            if (path.contains("debug") || path.contains("command") || path.contains("structure")
                    || path.contains("jigsaw") || path.equals("air") || path.equals("barrier")
                    || path.equals("light") || path.equals("knowledge_book")) {
                continue;
            }
            Item item = BuiltInRegistries.f_257033_.m_7745_(key);
            // An item is taken only if it resolves, is not the excluded item constant, passes its
            // default-stack check and was not already selected under an earlier key.
            if (item == null || item == Items.f_41852_ || item.m_7968_().m_41619_() || !selected.add(item)) {
                continue;
            }
            result.add(item);
        }
        // Fallback when too few items passed the filters. It walks the sorted keys again and adds
        // any resolved, not yet selected item other than the excluded one, ignoring the path and
        // default-stack filters. The constructor still throws if this is not enough.
        if (result.size() < required) {
            for (ResourceLocation key : keys) {
                Item item = BuiltInRegistries.f_257033_.m_7745_(key);
                if (item != null && item != Items.f_41852_ && selected.add(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
