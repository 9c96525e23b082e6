/*
 * Drives each of the four lock puzzles from the player's side with simulated keys, clicks and
 * ticks until the locked double chest opens, and also calls the puzzle classes directly to check
 * which actions are rejected, counted as mistakes, advanced or solved. Play holds the shared
 * setup: it locks the chest, opens the lock screen with an iron wrench, reads the screen's game,
 * puzzle and layout fields through TestWorld.field, and empties the sound log so later checks see
 * only sounds caused by the test's own input.
 */
package com.zalralio.lockscontinue;

import static com.zalralio.lockscontinue.lock.puzzle.PipePuzzle.PipeType.CROSS;
import static com.zalralio.lockscontinue.lock.puzzle.PipePuzzle.PipeType.ELBOW;
import static com.zalralio.lockscontinue.lock.puzzle.PipePuzzle.PipeType.EMPTY;
import static com.zalralio.lockscontinue.lock.puzzle.PipePuzzle.PipeType.END_CAP;
import static com.zalralio.lockscontinue.lock.puzzle.PuzzleActionResult.MISTAKE;
import static com.zalralio.lockscontinue.lock.puzzle.PuzzleActionResult.PROGRESS;
import static com.zalralio.lockscontinue.lock.puzzle.PuzzleActionResult.REJECTED;
import static com.zalralio.lockscontinue.lock.puzzle.PuzzleActionResult.SOLVED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralio.lockscontinue.client.LockScreen;
import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockInstance;
import com.zalralio.lockscontinue.lock.LockType;
import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;
import com.zalralio.lockscontinue.lock.definition.LockDefinitionManager;
import com.zalralio.lockscontinue.lock.puzzle.LockAction;
import com.zalralio.lockscontinue.lock.puzzle.MemoryPuzzle;
import com.zalralio.lockscontinue.lock.puzzle.PinPuzzle;
import com.zalralio.lockscontinue.lock.puzzle.PipePuzzle;
import com.zalralio.lockscontinue.lock.puzzle.PipePuzzle.PipeType;
import com.zalralio.lockscontinue.lock.puzzle.PipeSolveResult;
import com.zalralio.lockscontinue.lock.puzzle.PipeSolver;
import com.zalralio.lockscontinue.lock.puzzle.PuzzleActionResult;
import com.zalralio.lockscontinue.lock.puzzle.RotaryPuzzle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LockGameTest {
    /** A double chest locked (normal) through the selection screen, then its lock screen opened with an iron wrench. */
    static final class Play {
        final TestWorld w = TestWorld.create();
        final BlockPos pos = w.doubleChest(new BlockPos(2, 64, 0));
        final LockScreen screen;
        final Object game;
        final Object puzzle;
        final int left, top, width, height;

        Play(String lockType) {
            w.installLock(pos, lockType);
            w.hold(ModItems.IRON_WRENCH.get());
            w.mc.useItemOn(InteractionHand.MAIN_HAND, pos);
            screen = assertInstanceOf(LockScreen.class, w.mc.f_91080_);
            game = get(screen, "game");
            puzzle = get(game, "puzzle");
            left = get(screen, "gameLeft");
            top = get(screen, "gameTop");
            width = get(screen, "gameWidth");
            height = get(screen, "gameHeight");
            w.mc.m_91106_().played().clear();
        }

        void key(int key) {
            w.mc.pressKey(key);
            w.mc.releaseKey(key);
        }

        /**
         * Keeps only the path of each sound location, so assertions name sounds like lock_rattle
         * without the namespace.
         */
        List<String> sounds() {
            return w.mc.m_91106_().played().stream().map(s -> s.sound().getLocation().m_135815_()).toList();
        }

        void assertShows(String... texts) {
            List<String> shown = w.screenTexts();
            assertTrue(shown.containsAll(List.of(texts)), shown.toString());
        }

        /**
         * Success means the chest screen replaced the lock screen, neither half still has a lock,
         * and lock_open played at the left half's x centre; after Escape, using the right half
         * must open the chest directly.
         */
        void assertOpened() {
            assertInstanceOf(ContainerScreen.class, w.mc.f_91080_);
            assertFalse(LockData.hasLock(w.level.m_7702_(pos)));
            assertFalse(LockData.hasLock(w.level.m_7702_(pos.offset(1, 0, 0))));
            assertTrue(w.mc.m_91106_().played().stream().anyMatch(s -> s.sound().getLocation().m_135815_().equals("lock_open")
                    && s.position().f_82479_ == pos.m_123341_() + 0.5));
            assertInstanceOf(ChestMenu.class, w.player.f_36096_);
            w.mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
            w.mc.useItemOn(InteractionHand.MAIN_HAND, pos.offset(1, 0, 0));
            assertInstanceOf(ContainerScreen.class, w.mc.f_91080_);
            assertInstanceOf(ChestMenu.class, w.player.f_36096_);
        }
    }

    static <T> T get(Object owner, String name) {
        return TestWorld.field(owner, name);
    }

    static LockChallengeSnapshot challenge(LockType type, String difficulty) {
        LockInstance lock = LockInstance.create(type, new ResourceLocation("lockscontinue", difficulty), 1L, null, List.of());
        return LockChallengeSnapshot.from(lock, LockDefinitionManager.INSTANCE, new ItemStack(ModItems.IRON_WRENCH.get()));
    }

    @Test
    void pinLockIsPickedWithKeys() {
        Play p = new Play("Pin Lock");
        PinPuzzle puzzle = (PinPuzzle) p.puzzle;
        int tolerance = get(puzzle, "setToleranceTicks");
        float pick = 17;
        boolean mistakeShown = false;
        while (p.w.mc.f_91080_ == p.screen) {
            int pin = IntStream.range(0, puzzle.pinCount()).filter(i -> !puzzle.isLocked(i)).findFirst().orElseThrow();
            // The test tracks the pick itself: pin n's slot sits at x 17 + 9n, and each A or D
            // press moves the pick 1.875, stopping within 1 of the slot; going from 17 to pin 2 at
            // 35 takes ten presses and ends at 35.75.
            for (float slot = 17 + 9 * pin; Math.abs(pick - slot) > 1; pick += pick < slot ? 1.875F : -1.875F) {
                p.key(pick < slot ? GLFW.GLFW_KEY_D : GLFW.GLFW_KEY_A);
            }
            p.w.mc.tick(10);
            p.w.frame();
            p.w.mc.m_91106_().played().clear();
            p.key(GLFW.GLFW_KEY_W);
            assertEquals(List.of("lock_rattle"), p.sounds());
            // As the test models it, a good set falls between rise minus tolerance and end ticks
            // after the lift tick, so waiting round(rise) ticks lands inside that window.
            long lifted = get(p.game, "clientTick");
            double rise = puzzle.activeRiseTicks();
            double end = rise + puzzle.activeHoldTicks() + tolerance;
            long wait = Math.round(rise);
            int locked = puzzle.lockedCount();
            // Once two pins are set and no mistake has happened yet, the wait moves to the first
            // tick under 40 that lies outside the window while the lift is still active, forcing
            // one mistake; if there is no such tick the wait stays at round(rise).
            if (!mistakeShown && locked >= 2) {
                wait = LongStream.range(0, 40).filter(e -> (e < rise - tolerance || e > end) && puzzle.isLiftActive(lifted + e))
                        .findFirst().orElse(wait);
            }
            p.w.mc.tick((int) wait);
            p.w.mc.m_91106_().played().clear();
            p.key(GLFW.GLFW_KEY_S);
            if (wait != Math.round(rise)) {
                mistakeShown = true;
                // A mistimed set unsets two pins and shows one mistake and 63 attempts left, plus
                // the controls hint when no pins remain or the set count out of five otherwise.
                assertEquals(locked - 2, puzzle.lockedCount());
                assertEquals(List.of("pin_fail"), p.sounds());
                p.assertShows("The lock resists!", "Mistakes: 1", "Attempts left: 63",
                        locked == 2 ? "A/D move, W lift, S set" : "Pins set: " + (locked - 2) + " / 5");
            } else {
                assertTrue(p.sounds().contains("pin_finish"), p.sounds().toString());
            }
        }
        // The loop ends only when the lock screen is gone, and the flag proves the mistake branch
        // ran along the way.
        assertTrue(mistakeShown);
        p.assertOpened();
    }

    @Test
    void rotaryLockIsPickedByDragging() {
        Play p = new Play("Rotary Lock");
        RotaryPuzzle puzzle = (RotaryPuzzle) p.puzzle;
        List<double[]> hits = new ArrayList<>();
        List<double[]> misses = new ArrayList<>();
        // Points on a 60-pixel circle around the game area's centre, swept from 222 to 339
        // degrees, are sorted into hits and misses after being turned back into an angle with
        // atan2, whose result lies between -180 and 180, so 270 degrees comes back as -90.
        for (int degrees = 222; degrees < 340; degrees++) {
            double x = p.left + p.width / 2.0 + 60 * Math.cos(Math.toRadians(degrees));
            double y = p.top + p.height / 2.0 + 60 * Math.sin(Math.toRadians(degrees));
            float angle = (float) Math.toDegrees(Math.atan2(y - p.top - p.height / 2.0, x - p.left - p.width / 2.0));
            (puzzle.isWithinTolerance(angle) ? hits : misses).add(new double[]{x, y});
        }
        double[] miss = misses.get(0);
        double[] hit = hits.get(0);
        p.w.mc.click(miss[0], miss[1], 0);
        p.w.frame();
        p.w.mc.release(miss[0], miss[1], 0);
        p.assertShows("The lock resists!", "Mistakes: 1", "Attempts left: 63");
        assertEquals(List.of("lock_cut"), p.sounds());
        // Pressing on a miss and releasing on a hit still opens the lock, so the test expects the
        // release point to decide the attempt.
        p.w.mc.click(miss[0], miss[1], 0);
        p.w.mc.moveMouse(hit[0], hit[1]);
        p.w.frame();
        p.w.mc.release(hit[0], hit[1], 0);
        p.assertOpened();
    }

    @Test
    void pipeLockIsPickedByTurningCells() {
        Play p = new Play("Pipe Lock");
        PipePuzzle puzzle = (PipePuzzle) p.puzzle;
        // Mirrors the board layout: the board is the smaller game dimension less 12, capped at
        // 300, cells are at least 12 pixels, and the grid is centred and then raised 12; a 200 by
        // 180 area with a 5 by 5 grid gives a 168 board and 33.6-pixel cells.
        float board = Math.min(Math.min(p.width - 12.0F, p.height - 12.0F), 300.0F);
        float cell = Math.max(12, Math.min(board / puzzle.width(), board / puzzle.height()));
        double left = p.left + (p.width - cell * puzzle.width()) / 2.0;
        double top = p.top + (p.height - cell * puzzle.height()) / 2.0 - 12;
        p.assertShows("Timer starts with your first turn");
        // The first pass turns the hinted cell against its hint direction; every later pass
        // follows the hint until the lock screen closes.
        for (boolean wrongWay = true; p.w.mc.f_91080_ == p.screen; wrongWay = false) {
            int index = puzzle.hintIndex();
            // The > is evaluated before !=, so this is (direction > 0) XOR wrongWay; clockwise
            // turns use mouse button 0 and counterclockwise turns use button 1.
            boolean clockwise = puzzle.hintDirection(index) > 0 != wrongWay;
            // A cell index maps to column index % width and row index / width, and the click lands
            // on that cell's centre.
            p.w.mc.click(left + (index % puzzle.width() + 0.5) * cell, top + (index / puzzle.width() + 0.5) * cell, clockwise ? 0 : 1);
            if (wrongWay) {
                // Twenty ticks after the first turn the timer must read 59s, and H reveals a hint,
                // leaving zero hints.
                p.w.mc.tick(20);
                p.key(GLFW.GLFW_KEY_H);
                p.assertShows("Time left: 59s", "Connect the pipes (left/right click to turn)", "Hints: 0 - showing for 3s");
            }
        }
        p.assertOpened();
    }

    @Test
    void memoryLockIsPickedFromThePreview() {
        Play p = new Play("Memory Lock");
        Map<String, List<double[]>> cards = new LinkedHashMap<>();
        // Every rendered item below the game area's top is taken as a card; cards are grouped by
        // item, each centre is the item's corner plus 8, and eight groups mean eight pairs.
        p.w.frame().items().stream().filter(item -> item.y() > p.top).forEach(item -> cards
                .computeIfAbsent(item.stack().m_41720_().toString(), k -> new ArrayList<>()).add(new double[]{item.x() + 8, item.y() + 8}));
        assertEquals(8, cards.size());
        p.assertShows("Memorize the cards...");
        // Fifty-five ticks end the preview, matching the 55-tick gap the direct test below finds
        // between its start value and the first accepted tick.
        p.w.mc.tick(55);
        List<double[]> centres = cards.values().stream().flatMap(List::stream).toList();
        // The top-left card has the smallest x + y, and the pitch is the gap to the nearest card
        // further right, so a click half a pitch left of it hits no card and plays nothing.
        double[] first = centres.stream().min(Comparator.comparingDouble(c -> c[0] + c[1])).orElseThrow();
        double pitch = centres.stream().mapToDouble(c -> c[0]).filter(x -> x > first[0]).min().orElseThrow() - first[0];
        p.w.mc.click(first[0] - pitch / 2, first[1], 0);
        assertEquals(List.of(), p.sounds());
        List<List<double[]>> pairs = new ArrayList<>(cards.values());
        // The first cards of two different groups never match, giving one mistake and the flip,
        // flip, fail sounds.
        p.w.mc.click(pairs.get(0).get(0)[0], pairs.get(0).get(0)[1], 0);
        p.w.mc.click(pairs.get(1).get(0)[0], pairs.get(1).get(0)[1], 0);
        p.assertShows("The lock resists!", "No match", "Mistakes: 1", "Attempts left: 63");
        assertEquals(List.of("card_flip", "card_flip", "card_fail"), p.sounds());
        p.w.mc.tick(12);
        for (List<double[]> pair : pairs) {
            p.w.mc.click(pair.get(0)[0], pair.get(0)[1], 0);
            p.w.mc.click(pair.get(1)[0], pair.get(1)[1], 0);
        }
        p.assertOpened();
    }

    @Test
    void pinRotaryAndMemoryPuzzlesJudgeEachStep() {
        // Setting without a lift is rejected, a set round(rise) ticks after its lift advances, a
        // locked pin cannot be lifted again, and setting an already locked pin is rejected.
        PinPuzzle pin = new PinPuzzle(7L, challenge(LockType.PIN_LOCK, "normal"));
        assertEquals(REJECTED, pin.apply(LockAction.pinSet(0), 0));
        long time = 0;
        for (int i = 0; i < 4; i++) {
            assertEquals(PuzzleActionResult.UPDATED, pin.apply(LockAction.pinLift(i), time));
            time += Math.round(pin.activeRiseTicks());
            assertEquals(PROGRESS, pin.apply(LockAction.pinSet(i), time));
        }
        assertEquals(REJECTED, pin.apply(LockAction.pinLift(1), time));
        pin.apply(LockAction.pinLift(4), time);
        assertEquals(REJECTED, pin.apply(LockAction.pinSet(3), time));
        // Setting pin 4 forty ticks late is a mistake that drops the locked pins from four to two.
        assertEquals(MISTAKE, pin.apply(LockAction.pinSet(4), time + 40));
        assertEquals(List.of(true, true, false, false, false), IntStream.range(0, 5).mapToObj(pin::isLocked).toList());

        RotaryPuzzle rotary = new RotaryPuzzle(7L, challenge(LockType.ROTARY_LOCK, "normal"));
        // Normal rotary tolerance is 9.75 degrees; NaN and 200 are rejected outright instead of
        // costing a mistake.
        assertEquals(9.75F, rotary.tolerance());
        assertEquals(REJECTED, rotary.apply(LockAction.rotaryAttempt(Float.NaN)));
        assertEquals(REJECTED, rotary.apply(LockAction.rotaryAttempt(200F)));
        // Scans 0 to 359.75 in quarter degrees, takes the middle of the accepted run as the target
        // and aims 11 degrees off, past the 9.75 tolerance, for a mistake; target - 360 then
        // solves, so the same direction given below zero is accepted.
        List<Double> within = IntStream.range(0, 1440).mapToObj(a -> a / 4.0).filter(a -> rotary.isWithinTolerance(a.floatValue())).toList();
        float target = (float) (within.get(0) + within.get(within.size() - 1)) / 2;
        assertEquals(MISTAKE, rotary.apply(LockAction.rotaryAttempt(target < 280 ? target + 11 : target - 11)));
        assertFalse(rotary.isComplete());
        assertEquals(SOLVED, rotary.apply(LockAction.rotaryAttempt(target - 360)));

        MemoryPuzzle memory = new MemoryPuzzle(7L, challenge(LockType.MEMORY_LOCK, "normal"), 100L);
        // partner[a] is the other tile whose pair id equals tile a's.
        int[] partner = IntStream.range(0, 16).map(a -> IntStream.range(0, 16)
                .filter(b -> b != a && memory.pairAt(b) == memory.pairAt(a)).findFirst().orElseThrow()).toArray();
        // Created with 100, the puzzle rejects pairs at tick 154 and accepts them at 155, a
        // 55-tick preview; picking the same tile twice is rejected, a wrong partner is a mistake,
        // and a matched tile cannot be picked again.
        assertEquals(REJECTED, memory.apply(LockAction.memoryPair(0, partner[0]), 154L));
        assertEquals(REJECTED, memory.apply(LockAction.memoryPair(0, 0), 155L));
        int other = partner[0] == 1 ? 2 : 1;
        assertEquals(MISTAKE, memory.apply(LockAction.memoryPair(0, other), 155L));
        assertEquals(PROGRESS, memory.apply(LockAction.memoryPair(0, partner[0]), 155L));
        assertEquals(REJECTED, memory.apply(LockAction.memoryPair(partner[0], other), 155L));
        List<PuzzleActionResult> results = new ArrayList<>();
        // Each remaining pair is taken once through tile < partner; seven remain after the first
        // match, so six advance and the last solves.
        for (int tile = 1; tile < 16; tile++) {
            if (tile < partner[tile]) {
                results.add(memory.apply(LockAction.memoryPair(tile, partner[tile]), 155L));
            }
        }
        assertEquals(List.of(PROGRESS, PROGRESS, PROGRESS, PROGRESS, PROGRESS, PROGRESS, SOLVED), results);

        MemoryPuzzle master = new MemoryPuzzle(7L, challenge(LockType.MEMORY_LOCK, "master"));
        // The master board has 64 tiles drawn from 32 distinct items.
        assertEquals(32, new HashSet<>(IntStream.range(0, 64).mapToObj(t -> master.itemAt(t).m_41720_()).toList()).size());
    }

    @Test
    void pipeBoardsAreSolvableByFollowingTheHints() {
        // Source, an empty cell and a cross over an elbow and an end cap (the two terminals) and a third cell:
        // off-path leaks close without blocking the board, and turning the spare elbow is no second optimum.
        int[] rotations = {2, 0, 0, 0, 3, 0};
        // Arguments are cell types, rotations, width 3, height 2, source index 0 and terminal
        // indices 3 and 4, with both flags false.
        PipeSolveResult leak = PipeSolver.solve(new PipeType[]{END_CAP, EMPTY, CROSS, ELBOW, END_CAP, EMPTY}, rotations, 3, 2, 0, new int[]{3, 4}, false, false);
        assertTrue(leak.solvable() && leak.minimumRotations() == 0);
        assertEquals(1, PipeSolver.solve(new PipeType[]{END_CAP, EMPTY, EMPTY, ELBOW, END_CAP, ELBOW}, rotations, 3, 2, 0, new int[]{3, 4}, false, false).solutionCount());
        // Creating the world with this file adds a strict difficulty whose pipe settings turn on
        // forbid_leaks, which the snapshot must expose.
        TestWorld.create(Map.of("data/lockscontinue/lockscontinue/difficulties/strict.json",
                "{\"rank\": 3, \"pipe\": {\"size\": 5, \"require_all_connected\": true, \"forbid_leaks\": true}}"));
        assertTrue(challenge(LockType.PIPE_LOCK, "strict").pipeForbidLeaks());
        for (String difficulty : List.of("simple", "normal", "master", "strict")) {
            LockChallengeSnapshot challenge = challenge(LockType.PIPE_LOCK, difficulty);
            for (long seed = 0; seed < 20; seed++) {
                PipePuzzle puzzle = new PipePuzzle(seed, challenge);
                // Every generated board has a fixed cell, and turning it, or turning the hinted
                // cell by 2, is rejected.
                int fixed = IntStream.range(0, puzzle.cellCount()).filter(i -> !puzzle.isRotatable(i)).findFirst().orElseThrow();
                int free = puzzle.hintIndex();
                assertEquals(REJECTED, puzzle.apply(LockAction.pipeRotate(fixed, 1)));
                assertEquals(REJECTED, puzzle.apply(LockAction.pipeRotate(free, 2)));
                int turns = 0;
                // The loop is seeded with PROGRESS and counts a turn after every apply, including
                // the one that solves.
                for (PuzzleActionResult result = PROGRESS; result == PROGRESS; turns++) {
                    int index = puzzle.hintIndex();
                    result = puzzle.apply(LockAction.pipeRotate(index, puzzle.hintDirection(index)));
                    assertTrue(result == PROGRESS || result == SOLVED);
                }
                assertTrue(puzzle.isConnected());
                // Following the hints never takes more than the minimum solution's turns, and with
                // one terminal or fewer it takes exactly that many.
                assertTrue(turns > 0 && turns <= puzzle.minimumSolutionRotations());
                assertTrue(puzzle.terminalCount() > 1 || turns == puzzle.minimumSolutionRotations());
            }
        }
    }
}
