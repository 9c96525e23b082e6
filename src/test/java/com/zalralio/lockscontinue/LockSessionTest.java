/*
 * Drives a simulated client and server through TestWorld to check how a lock-picking session
 * starts, ends and charges the wrench. Each test installs locks with lock, then calls open, which
 * holds a new iron wrench after passing wrenchDamage to m_41721_; the attempts counter then reads
 * 64 minus that value, so 0 shows 64 and 62 shows 2. Tests press keys, tick and click through
 * w.mc, then read screen text, private screen fields and the static SESSIONS map of
 * LockSessionManager by reflection. pinMistake reads the live PinPuzzle from the current screen,
 * so it needs a pin LockScreen to be showing.
 */
package com.zalralio.lockscontinue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.zalralio.lockscontinue.client.LockScreen;
import com.zalralio.lockscontinue.interaction.LockSessionManager;
import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.puzzle.LockActionType;
import com.zalralio.lockscontinue.lock.puzzle.PinPuzzle;
import com.zalralio.lockscontinue.lock.puzzle.PipePuzzle;
import com.zalralio.lockscontinue.network.LockNetwork;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LockSessionTest {
    private static final BlockPos POS = new BlockPos(2, 64, 0);

    @Test
    void lockedChestRefusesTheHandAndTheWrenchOpensTheLockScreen() {
        TestWorld w = TestWorld.create();
        lock(w, POS, "Pin Lock");
        w.hold(ItemStack.f_41583_);
        // Holding ItemStack.f_41583_ rather than a tool, the use on a locked chest fails, posts
        // one chat line and plays the rattle sound, with no screen and no chest menu opened.
        assertEquals(InteractionResult.FAIL, w.mc.useItemOn(InteractionHand.MAIN_HAND, POS));
        assertEquals(List.of("This container is locked. You need a lockpick."), w.messages());
        assertEquals("lockscontinue:lock_rattle", w.mc.m_91106_().played().get(0).sound().toString());
        assertNull(w.mc.f_91080_);
        assertFalse(w.player.f_36096_ instanceof ChestMenu);

        // The same chest used with an unworn wrench shows the full 64 attempts and the pin
        // controls, and the pipe lock at x = -2 shows its timer notice instead.
        open(w, POS, 0);
        assertTrue(w.screenTexts().containsAll(List.of("Pin Lock", "Attempts left: 64", "Mistakes: 0", "A/D move, W lift, S set")));
        w.mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
        BlockPos pipe = lock(w, new BlockPos(-2, 64, 0), "Pipe Lock");
        open(w, pipe, 0);
        assertTrue(w.screenTexts().containsAll(List.of("Pipe Lock", "Attempts left: 64", "Timer starts with your first turn")));
        assertFalse(w.player.f_36096_ instanceof ChestMenu);
    }

    @Test
    void closingReplacingWalkingSwitchingIdlingAndLeavingEndTheSession() {
        TestWorld w = TestWorld.create();
        lock(w, POS, "Pin Lock");
        BlockPos other = lock(w, new BlockPos(-2, 64, 0), "Pin Lock");
        open(w, POS, 0);
        // Escape closes the screen and also removes the session entry, leaving SESSIONS empty.
        w.mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(w.mc.f_91080_);
        assertTrue(sessions().isEmpty());

        // Opening a second lock while a screen is up marks the first screen closing and leaves
        // exactly one session, the one whose id equals the second screen's sessionId.
        LockScreen first = open(w, POS, 0);
        LockScreen second = open(w, other, 0);
        assertNotSame(first, second);
        assertEquals(true, field(first, "closing"));
        assertEquals(List.of(field(second, "sessionId")), sessions().values().stream().map(s -> field(s, "id")).toList());

        // Standing at x = 12.5 puts the player ten blocks along x from the chest centre at 2.5,
        // and one tick later the screen is gone; the player is then moved back so the next case
        // starts within reach.
        w.mc.moveTo(12.5, 64, 0.5);
        w.mc.tick();
        assertNull(w.mc.f_91080_);
        w.mc.moveTo(0.5, 64, 0.5);

        open(w, POS, 0);
        // Selecting slot 1, which holds a stick instead of the wrench, ends the session on the
        // next tick.
        w.mc.setSlot(1, new ItemStack(Items.STICK));
        w.mc.selectSlot(1);
        w.mc.tick();
        assertNull(w.mc.f_91080_);
        w.mc.selectSlot(0);

        open(w, POS, 0);
        // The W press at tick 11000 restarts the idle count: the screen is still up 11999 ticks
        // after the press and closes on the 12000th.
        w.mc.tick(11000);
        w.mc.pressKey(GLFW.GLFW_KEY_W);
        w.mc.tick(11999);
        assertInstanceOf(LockScreen.class, w.mc.f_91080_);
        w.mc.tick();
        assertNull(w.mc.f_91080_);

        open(w, POS, 0);
        // Leaving the world with a session open empties SESSIONS.
        w.mc.leave();
        assertTrue(sessions().isEmpty());
    }

    @Test
    void mistakesChargeTheWrenchCarryOverAndFailTheAttemptWhenItBreaks() {
        TestWorld w = TestWorld.create();
        lock(w, POS, "Pin Lock");
        // Starting from 62 leaves two attempts; each mistake moves m_41773_ up by one, so 62
        // becomes 63 and the counter drops to 1.
        LockScreen screen = open(w, POS, 62);
        assertTrue(w.screenTexts().containsAll(List.of("Attempts left: 2", "Mistakes: 0")));
        pinMistake(w);
        assertEquals(63, w.mc.player.getInventory().getSelected().m_41773_());
        assertTrue(w.screenTexts().containsAll(List.of("Attempts left: 1", "Mistakes: 1", "The lock resists!")));
        w.mc.pressKey(GLFW.GLFW_KEY_W);
        w.mc.releaseKey(GLFW.GLFW_KEY_W);
        PinPuzzle puzzle = (PinPuzzle) field(field(screen, "game"), "puzzle");
        // A hand-built PIN_SET for the active pin, using the screen's current sessionId and
        // nextActionSequence, is sent straight over the channel after a W lift; it costs no
        // attempt, so the value stays 63 and the screen stays open.
        LockNetwork.CHANNEL.sendToServer(new LockNetwork.LockActionPacket((long) field(screen, "sessionId"),
                (long) field(screen, "nextActionSequence"), LockActionType.PIN_SET, puzzle.activePin(), 0, 0, new int[0]));
        w.mc.runNetwork();
        assertEquals(63, w.mc.player.getInventory().getSelected().m_41773_());
        assertInstanceOf(LockScreen.class, w.mc.f_91080_);
        w.mc.pressKey(GLFW.GLFW_KEY_ESCAPE);

        // Reopening with the same wrench keeps both counts, so mistakes carry over between screens
        // on one lock.
        w.mc.useItemOn(InteractionHand.MAIN_HAND, POS);
        assertTrue(w.screenTexts().containsAll(List.of("Attempts left: 1", "Mistakes: 1")));
        // The second mistake brings m_41773_ to 64, the m_41776_ value StartTest expects for the
        // iron wrench, so the stack reports m_41619_, the screen closes and the session ends.
        pinMistake(w);
        assertNull(w.mc.f_91080_);
        assertTrue(w.mc.player.getInventory().getSelected().m_41619_());
        assertTrue(sessions().isEmpty());

        // A new wrench then finds the lock reset to 64 attempts and no mistakes, so breaking the
        // wrench fails the attempt instead of keeping its tally.
        open(w, POS, 0);
        assertTrue(w.screenTexts().containsAll(List.of("Attempts left: 64", "Mistakes: 0")));
    }

    @Test
    void aRewardProfileFailureThresholdEndsTheAttempt() {
        // The data pack sets failure_at 3 on mistakes_used for pin locks, which adds " / 3" to the
        // mistakes line.
        TestWorld w = TestWorld.create(Map.of("data/lockscontinue/lockscontinue/rewards/default.json", """
                {"rules": [{"match": {"lock_types": ["lockscontinue:pin"]}, "metric": "mistakes_used", "failure_at": 3,
                  "tiers": [{"max": 0}]}]}"""));
        lock(w, POS, "Pin Lock");
        open(w, POS, 0);
        assertTrue(w.screenTexts().contains("Mistakes: 0 / 3"));
        pinMistake(w);
        pinMistake(w);
        // Two mistakes cost two attempts, 64 down to 62; the third reaches the threshold, closes
        // the screen and leaves m_41773_ at 3, one per mistake.
        assertTrue(w.screenTexts().containsAll(List.of("Attempts left: 62", "Mistakes: 2 / 3")));
        pinMistake(w);
        assertNull(w.mc.f_91080_);
        assertEquals(3, w.mc.player.getInventory().getSelected().m_41773_());

        // The next attempt starts at 61, which is 64 minus the 3 spent, with the mistake count
        // back at 0.
        w.mc.useItemOn(InteractionHand.MAIN_HAND, POS);
        assertTrue(w.screenTexts().containsAll(List.of("Attempts left: 61", "Mistakes: 0 / 3")));
    }

    @Test
    void thePipeTimerFailsTheSessionOnTheServerTickAndChargesOnce() {
        TestWorld w = TestWorld.create();
        lock(w, POS, "Pipe Lock");
        LockScreen screen = open(w, POS, 0);
        // A hundred idle ticks do not start the pipe countdown.
        w.mc.tick(100);
        assertTrue(w.screenTexts().contains("Timer starts with your first turn"));
        PipePuzzle puzzle = (PipePuzzle) field(field(screen, "game"), "puzzle");
        // Scans for the first cell the puzzle lets turn; the loop has no bound, so it needs the
        // puzzle to contain at least one such cell.
        int cell = 0;
        while (!puzzle.isRotatable(cell)) {
            cell++;
        }
        int left = (int) field(screen, "gameLeft");
        int top = (int) field(screen, "gameTop");
        int width = (int) field(screen, "gameWidth");
        int height = (int) field(screen, "gameHeight");
        // Computes the cell size the click assumes: the smallest of width - 12, height - 12 and
        // 300, split over the longer grid side, and at least 12. For a 200 by 150 area and a 5 by
        // 5 grid, min(188, 138, 300) = 138 and 138 / 5 = 27.6.
        float size = Math.max(12F, Math.min(Math.min(width - 12F, height - 12F), 300F) / Math.max(puzzle.width(), puzzle.height()));
        // Clicks the centre of that cell, with the grid centred in the area and shifted up 12, at
        // column cell % width and row cell / width, each offset by half a cell.
        w.mc.click(left + (width - size * puzzle.width()) / 2 + (cell % puzzle.width() + 0.5) * size,
                top + (height - size * puzzle.height()) / 2 - 12 + (cell / puzzle.width() + 0.5) * size, 0);
        // The first turn starts a 60 s countdown; 1199 ticks later it reads 1 s, and the 1200th
        // tick ends the session.
        assertTrue(w.screenTexts().contains("Time left: 60s"));
        w.mc.tick(1199);
        assertTrue(w.screenTexts().contains("Time left: 1s"));
        w.mc.tick();
        assertNull(w.mc.f_91080_);
        // Twenty more ticks still leave m_41773_ at 1, so the timeout is charged once, and the
        // next attempt starts from 63.
        w.mc.tick(20);
        assertEquals(1, w.mc.player.getInventory().getSelected().m_41773_());

        w.mc.useItemOn(InteractionHand.MAIN_HAND, POS);
        assertTrue(w.screenTexts().containsAll(List.of("Attempts left: 63", "Timer starts with your first turn")));
    }

    private static BlockPos lock(TestWorld w, BlockPos pos, String type) {
        w.installLock(w.chest(pos), type);
        return pos;
    }

    /**
     * Returns the open LockScreen and fails the test if another screen or none is showing after
     * the use.
     */
    private static LockScreen open(TestWorld w, BlockPos pos, int wrenchDamage) {
        ItemStack wrench = new ItemStack(ModItems.IRON_WRENCH.get());
        wrench.m_41721_(wrenchDamage);
        w.hold(wrench);
        w.mc.useItemOn(InteractionHand.MAIN_HAND, pos);
        return assertInstanceOf(LockScreen.class, w.mc.f_91080_);
    }

    /**
     * Lifts a pin whose rise outlasts the set tolerance and sets it at once, moving the pick right
     * until such a pin is found.
     */
    private static void pinMistake(TestWorld w) {
        PinPuzzle puzzle = (PinPuzzle) field(field(w.mc.f_91080_, "game"), "puzzle");
        for (int pin = 0; pin < puzzle.pinCount(); pin++) {
            w.mc.pressKey(GLFW.GLFW_KEY_W);
            w.mc.releaseKey(GLFW.GLFW_KEY_W);
            if (puzzle.activeRiseTicks() > (int) field(puzzle, "setToleranceTicks")) {
                w.mc.pressKey(GLFW.GLFW_KEY_S);
                w.mc.releaseKey(GLFW.GLFW_KEY_S);
                return;
            }
            // Otherwise waits 30 ticks, holds D for 4 ticks, waits 10 more and renders a frame
            // before the next lift.
            w.mc.tick(30);
            w.mc.pressKey(GLFW.GLFW_KEY_D);
            w.mc.tick(4);
            w.mc.releaseKey(GLFW.GLFW_KEY_D);
            w.mc.tick(10);
            w.frame();
        }
        // Reached only when each pin was lifted once and none rose longer than the tolerance.
        fail("no pin slow enough to mistime");
    }

    /**
     * Read by reflection; the tests only check whether it is empty or which session ids it holds.
     */
    private static Map<?, ?> sessions() {
        return TestWorld.field(LockSessionManager.class, "SESSIONS");
    }

    private static Object field(Object owner, String name) {
        return TestWorld.field(owner, name);
    }
}
