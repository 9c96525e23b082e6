/*
 * Runs a client-side pipe-rotation minigame on a PipePuzzle grid: clicking a rotatable cell turns
 * it by one step (left click +1, right click -1), applies the turn locally, and sends it through
 * the LockActionSender. Once the local puzzle reports itself connected, further clicks are blocked
 * until onServerFailure clears the wait. tick eases visualRotations toward the puzzle's rotations
 * and counts down a cell highlight. The highlight appears when H is pressed and spends one of the
 * hints granted by the challenge's hint count plus tool insight. render lays out square cells
 * centred in the area and draws each pipe in a 100-unit local space that is scaled and rotated per
 * cell.
 */
package com.zalralio.lockscontinue.client.game;

import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;
import com.zalralio.lockscontinue.lock.puzzle.LockAction;
import com.zalralio.lockscontinue.lock.puzzle.PipePuzzle;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class PipeLockGame implements LockGame {
    /**
     * A hint highlight lasts 60 ticks, which hintSeconds shows as 3 seconds.
     */
    private static final int HINT_DURATION_TICKS = 60;
    /**
     * Each pipe is drawn in a 100x100-unit box and scaled down to the cell size.
     */
    private static final int PIPE_LOCAL_SIZE = 100;
    /**
     * Cells never shrink below 12 pixels, even if the board then overflows the area.
     */
    private static final float MIN_CELL_SIZE = 12.0F;

    private final PipePuzzle puzzle;
    private final LockActionSender sender;
    private final float rotationResponse;
    /**
     * Displayed rotation of each cell in quarter turns, eased toward puzzle.rotation every tick;
     * it starts equal to the puzzle's rotation, so nothing animates when the screen opens.
     */
    private final float[] visualRotations;
    private int hintsRemaining;
    private int hintTicks;
    /**
     * -1 means no cell is highlighted.
     */
    private int activeHintIndex = -1;
    private boolean awaitingResult;

    public PipeLockGame(long seed, LockActionSender sender) {
        this(seed, null, sender);
    }

    public PipeLockGame(long seed, LockChallengeSnapshot challenge, LockActionSender sender) {
        this.puzzle = new PipePuzzle(seed, challenge);
        this.sender = sender;
        // Hints are the challenge's count plus tool insight, never negative; without a challenge
        // there are none.
        this.hintsRemaining = challenge == null
                ? 0
                : Math.max(0, challenge.pipeHintCount() + challenge.toolStats().insight());
        int speed = challenge == null ? 0 : challenge.toolStats().speed();
        // Fraction of the remaining turn covered each tick: 0.24 at speed 0, rising by 0.11 per
        // speed point, and capped at 0.9 from speed 6 onward.
        this.rotationResponse = Math.min(0.9F, 0.24F + speed * 0.11F);
        this.visualRotations = new float[puzzle.cellCount()];
        for (int index = 0; index < visualRotations.length; index++) {
            visualRotations[index] = puzzle.rotation(index);
        }
    }

    @Override
    public void tick() {
        // When the countdown reaches zero, the highlighted cell is cleared.
        if (hintTicks > 0 && --hintTicks == 0) {
            activeHintIndex = -1;
        }
        for (int index = 0; index < visualRotations.length; index++) {
            float target = puzzle.rotation(index);
            // The difference is wrapped into [-2, 2] quarter turns so the shorter way round is
            // taken: moving from 3 to target 0 gives -3 + 4 = 1, so the pipe turns forward toward
            // 4, which is the same angle as 0.
            float delta = target - visualRotations[index];
            while (delta > 2.0F) {
                delta -= 4.0F;
            }
            while (delta < -2.0F) {
                delta += 4.0F;
            }
            visualRotations[index] += delta * rotationResponse;
            // The snap uses the difference measured before this step and writes the target itself,
            // so a value approaching 4 ends as 0.
            if (Math.abs(delta) < 0.01F) {
                visualRotations[index] = target;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, int left, int top, int width, int height) {
        BoardLayout board = boardLayout(left, top, width, height, puzzle.width(), puzzle.height());
        // The highlight is hidden once the puzzle is connected, even if hint time remains.
        int hintIndex = !puzzle.isConnected() && hintTicks > 0 ? activeHintIndex : -1;

        for (int index = 0; index < puzzle.cellCount(); index++) {
            // Row-major grid; for example, index 7 on a board 5 wide is column 2, row 1.
            float x = board.left() + (index % puzzle.width()) * board.cell();
            float y = board.top() + (index / puzzle.width()) * board.cell();
            float cell = board.cell();
            boolean start = index == puzzle.startIndex();
            boolean end = puzzle.isTerminal(index) && !start;

            // The start cell is green, other terminals are red and the rest are dark, each inside
            // a 1-pixel border.
            fillFloat(graphics, x + 1, y + 1, x + cell - 1, y + cell - 1,
                    start ? 0xFF315D4B : (end ? 0xFF6B4444 : 0xFF24252B));
            fillFloat(graphics, x, y, x + cell, y + 1, 0xFF665E59);
            fillFloat(graphics, x, y + cell - 1, x + cell, y + cell, 0xFF665E59);
            fillFloat(graphics, x, y, x + 1, y + cell, 0xFF665E59);
            fillFloat(graphics, x + cell - 1, y, x + cell, y + cell, 0xFF665E59);
        }

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(board.left(), board.top(), 0.0F);
        // Scaling by cell/100 makes one 100-unit pipe box fill one cell.
        graphics.m_280168_().m_85841_(board.cell() / PIPE_LOCAL_SIZE, board.cell() / PIPE_LOCAL_SIZE, 1.0F);
        for (int index = 0; index < puzzle.cellCount(); index++) {
            int x = (index % puzzle.width()) * PIPE_LOCAL_SIZE;
            int y = (index / puzzle.width()) * PIPE_LOCAL_SIZE;
            boolean start = index == puzzle.startIndex();
            boolean end = puzzle.isTerminal(index) && !start;
            graphics.m_280168_().m_85836_();
            // Rotates about the cell centre by the eased angle: translate to the centre, rotate,
            // then translate back.
            graphics.m_280168_().m_252880_(x + PIPE_LOCAL_SIZE / 2.0F, y + PIPE_LOCAL_SIZE / 2.0F, 0.0F);
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(visualRotations[index] * 90.0F));
            graphics.m_280168_().m_252880_(-PIPE_LOCAL_SIZE / 2.0F, -PIPE_LOCAL_SIZE / 2.0F, 0.0F);
            // The shape comes from mask(0) while the pose supplies the angle, so the drawn turn
            // follows visualRotations; start and end pipes turn green once the puzzle is
            // connected.
            drawPipe(graphics, PIPE_LOCAL_SIZE, puzzle.type(index).mask(0),
                    puzzle.isConnected() && (start || end) ? 0xFF7CFFAE : 0xFFE1B66D);
            graphics.m_280168_().m_85849_();
        }
        graphics.m_280168_().m_85849_();

        if (hintIndex >= 0) {
            float x = board.left() + (hintIndex % puzzle.width()) * board.cell();
            float y = board.top() + (hintIndex / puzzle.width()) * board.cell();
            float cell = board.cell();
            // The hint outline is a 1-pixel frame inset 2 pixels, drawn over the pipes.
            fillFloat(graphics, x + 2, y + 2, x + cell - 2, y + 3, 0xFF72D6FF);
            fillFloat(graphics, x + 2, y + cell - 3, x + cell - 2, y + cell - 2, 0xFF72D6FF);
            fillFloat(graphics, x + 2, y + 2, x + 3, y + cell - 2, 0xFF72D6FF);
            fillFloat(graphics, x + cell - 3, y + 2, x + cell - 2, y + cell - 2, 0xFF72D6FF);
        }
    }

    // Mask bits: 1 = up, 2 = right, 4 = down, 8 = left.
    private static void drawPipe(GuiGraphics graphics, int cell, int mask, int color) {
        if (mask == 0) {
            return;
        }
        int centerX = cell / 2;
        int centerY = cell / 2;
        // Arms are at least 3 units thick; in a 100-unit cell the thickness is 20 and half is 10,
        // so the hub spans 40 to 61 around centre 50 and each arm runs from the hub to the cell
        // edge.
        int thickness = Math.max(3, cell / 5);
        int half = thickness / 2;
        graphics.m_280509_(centerX - half, centerY - half, centerX + half + 1, centerY + half + 1, color);
        if ((mask & 1) != 0) {
            graphics.m_280509_(centerX - half, 0, centerX + half + 1, centerY + 1, color);
        }
        if ((mask & 2) != 0) {
            graphics.m_280509_(centerX, centerY - half, cell, centerY + half + 1, color);
        }
        if ((mask & 4) != 0) {
            graphics.m_280509_(centerX - half, centerY, centerX + half + 1, cell, color);
        }
        if ((mask & 8) != 0) {
            graphics.m_280509_(0, centerY - half, centerX + 1, centerY + half + 1, color);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button, int left, int top, int width, int height) {
        // Only left and right clicks act, and not while a connected board is awaiting the server.
        if (awaitingResult || button != GLFW.GLFW_MOUSE_BUTTON_LEFT && button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return false;
        }
        BoardLayout board = boardLayout(left, top, width, height, puzzle.width(), puzzle.height());
        // Flooring makes clicks just left of or above the board negative so they are rejected;
        // with the board's left edge at 50 and a cell of 30, x 110 maps to column 2.
        int column = (int) Math.floor((mouseX - board.left()) / board.cell());
        int row = (int) Math.floor((mouseY - board.top()) / board.cell());
        if (column < 0 || column >= puzzle.width() || row < 0 || row >= puzzle.height()) {
            return false;
        }

        int index = row * puzzle.width() + column;
        // A click on a fixed cell is consumed but changes nothing.
        if (!puzzle.isRotatable(index)) {
            return true;
        }

        int direction = button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? -1 : 1;
        // The turn is applied locally before it is sent, so the board updates without waiting for
        // the server.
        puzzle.rotate(index, direction);
        sender.send(LockAction.pipeRotate(index, direction));
        if (puzzle.isConnected()) {
            awaitingResult = true;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button, int left, int top, int width, int height) {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only H is handled, and it is consumed even when no hint can be given.
        if (keyCode != GLFW.GLFW_KEY_H) {
            return false;
        }
        if (awaitingResult || hintTicks > 0 || hintsRemaining <= 0) {
            return true;
        }
        // A negative index gives no highlight and spends no hint.
        int index = puzzle.hintIndex();
        if (index >= 0) {
            hintsRemaining--;
            activeHintIndex = index;
            hintTicks = HINT_DURATION_TICKS;
        }
        return true;
    }

    @Override
    public float progress() {
        // Progress is all or nothing: 1 when connected, otherwise 0.
        return puzzle.isConnected() ? 1.0F : 0.0F;
    }

    @Override
    public Component status() {
        return Component.m_237115_(puzzle.isConnected()
                ? "lock.lockscontinue.pipe_connected"
                : "lock.lockscontinue.pipe_status");
    }

    @Override
    public void renderStatus(GuiGraphics graphics, Font font, int centerX, int centerY) {
        Component message = awaitingResult ? Component.m_237115_("lock.lockscontinue.waiting") : status();
        graphics.m_280653_(font, message, centerX, centerY - 9, 0xFFE8E8E8);
        // Shows the hints left and the seconds remaining, in blue while a hint is active.
        Component hintMessage = Component.m_237110_(
                hintTicks > 0 ? "lock.lockscontinue.pipe_hint_active" : "lock.lockscontinue.pipe_hint",
                hintsRemaining, hintSeconds());
        graphics.m_280653_(font, hintMessage, centerX, centerY + 2, hintTicks > 0 ? 0xFF72D6FF : 0xFFB9B0A0);
    }

    @Override
    public void onServerFailure() {
        // Clears the wait and any highlight; the puzzle itself is not changed here.
        awaitingResult = false;
        activeHintIndex = -1;
        hintTicks = 0;
    }

    private int hintSeconds() {
        // Rounds ticks up to whole seconds at 20 ticks per second: 60 gives 3, 1 gives 1 and 0
        // gives 0.
        return Math.max(0, (hintTicks + 19) / 20);
    }

    private static BoardLayout boardLayout(int left, int top, int width, int height, int columns, int rows) {
        // The board area is square, up to 300 pixels after a 6-pixel margin on each side, and the
        // cell size follows the tighter axis: a 200x150 area with a 5x5 grid gives a board size of
        // 138 and cells of 27.6.
        float boardSize = Math.min(Math.min(width - 12.0F, height - 12.0F), 300.0F);
        float cell = Math.max(MIN_CELL_SIZE, Math.min(boardSize / columns, boardSize / rows));
        float boardWidth = cell * columns;
        float boardHeight = cell * rows;
        // Centred in the area, then raised 12 pixels.
        return new BoardLayout(left + (width - boardWidth) / 2.0F, top + (height - boardHeight) / 2.0F - 12.0F, cell);
    }

    private static void fillFloat(GuiGraphics graphics, float minX, float minY, float maxX, float maxY, int color) {
        // Rounds to whole pixels and keeps every fill at least 1 pixel wide and high, so thin
        // borders at fractional cell sizes do not vanish.
        int left = Math.round(minX);
        int top = Math.round(minY);
        int right = Math.max(left + 1, Math.round(maxX));
        int bottom = Math.max(top + 1, Math.round(maxY));
        graphics.m_280509_(left, top, right, bottom, color);
    }

    /**
     * Screen-space top-left corner of the board and the side length of one square cell.
     */
    private record BoardLayout(float left, float top, float cell) {}
}
