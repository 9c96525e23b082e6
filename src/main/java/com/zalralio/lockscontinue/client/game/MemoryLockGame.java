/*
 * Runs a card-matching lock on the client: cards from a `MemoryPuzzle` are shown face up for a
 * preview period, then the player flips two at a time and each pair choice is sent to the server.
 * A correct pair is marked matched right away and a wrong one stays visible briefly, but input is
 * blocked until a server callback settles the result and clears `awaitingResult`. `tick` drives
 * the timers and eases each card's flip animation, while `render` and `mouseClicked` share one
 * grid layout from `cardSide`. Limited hints highlight one unmatched pair for a few seconds.
 */
package com.zalralio.lockscontinue.client.game;

import com.zalralio.lockscontinue.client.LockScreen;
import com.zalralio.lockscontinue.client.LockSoundHelper;
import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;
import com.zalralio.lockscontinue.lock.puzzle.LockAction;
import com.zalralio.lockscontinue.lock.puzzle.MemoryPuzzle;
import com.zalralio.lockscontinue.sound.ModSounds;

import java.util.Arrays;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class MemoryLockGame implements LockGame {
    private static final int PREVIEW_TICKS = 50;
    private static final int MISMATCH_TICKS = 12;
    private static final int HINT_DURATION_TICKS = 60;

    private final MemoryPuzzle puzzle;
    private final LockActionSender sender;
    private final float soundVolumeMultiplier;
    private final int hintPairSeed;
    /**
     * Cards turned up by the player but not yet settled; matched cards are tracked separately in
     * `matched`.
     */
    private final boolean[] revealed;
    private final boolean[] matched;
    /**
     * Card indices in the order they were matched; `matchedOrderSize` counts the valid entries,
     * two per pair, and drives progress.
     */
    private final int[] matchedOrder;
    /**
     * Per-card flip state from 0 (face down) to 1 (face up), eased towards its target in `tick`.
     */
    private final float[] flipProgress;
    private final float flipResponse;
    private int hintsRemaining;
    private int activeHintPair = -1;
    private int hintTicks;
    private int matchedOrderSize;
    private int previewTicks = PREVIEW_TICKS;
    private int mismatchTicks;
    private int firstCard = -1;
    private int secondCard = -1;
    /**
     * The indices of a pair shown as matched but not yet confirmed, kept so a mistake or rejection
     * can undo it; -1 when none is pending.
     */
    private int pendingMatchFirst = -1;
    private int pendingMatchSecond = -1;
    /**
     * Set after each pair is sent, it blocks clicks and hints until one of the server callbacks
     * clears it.
     */
    private boolean awaitingResult;

    public MemoryLockGame(long seed, LockActionSender sender) {
        this(seed, null, sender);
    }

    public MemoryLockGame(long seed, LockChallengeSnapshot challenge, LockActionSender sender) {
        this.puzzle = new MemoryPuzzle(seed, challenge);
        this.sender = sender;
        // The `sound_reduced` flag scales every card sound in this class to 35% volume.
        this.soundVolumeMultiplier = challenge != null && challenge.hasFlag("sound_reduced") ? 0.35F : 1.0F;
        int hints = challenge == null
                ? 0
                : challenge.memoryHintCount() + challenge.toolStats().insight();
        this.hintsRemaining = Math.max(0, hints);
        // Folds the 64-bit seed into an int and reduces it to a starting pair index, so the hint
        // order stays fixed for a given seed. It is -1 when there are no hints, and `nextHintPair`
        // is then never reached.
        this.hintPairSeed = hintsRemaining <= 0
                ? -1
                : Math.floorMod((int) (seed ^ (seed >>> 32)), puzzle.pairCount());
        int speed = challenge == null ? 0 : challenge.toolStats().speed();
        // A higher speed stat makes flips settle faster: speed 0 gives 0.24 per tick, speed 2
        // gives 0.46, and speed 6 reaches the 0.90 cap.
        this.flipResponse = Math.min(0.90F, 0.24F + speed * 0.11F);
        // The preview grows with the board; for example a base of 40 ticks plus 8 pairs at 5 ticks
        // each gives 80 ticks. A null challenge uses the fixed default instead.
        this.previewTicks = challenge == null
                ? PREVIEW_TICKS
                : Math.max(
                        0,
                        challenge.memoryPreviewTicks()
                                + puzzle.pairCount() * challenge.memoryPreviewTicksPerPair());
        this.revealed = new boolean[puzzle.cardCount()];
        this.matched = new boolean[puzzle.cardCount()];
        this.matchedOrder = new int[puzzle.cardCount()];
        this.flipProgress = new float[puzzle.cardCount()];
        // Cards start fully face up so the preview opens without a flip.
        Arrays.fill(flipProgress, 1.0F);
    }

    @Override
    public void tick() {
        if (previewTicks > 0) {
            previewTicks--;
        }
        // When the mismatch delay runs out, both wrongly chosen cards turn face down and the
        // selection clears.
        if (mismatchTicks > 0 && --mismatchTicks == 0) {
            if (firstCard >= 0) {
                revealed[firstCard] = false;
            }
            if (secondCard >= 0) {
                revealed[secondCard] = false;
            }
            firstCard = -1;
            secondCard = -1;
        }
        if (hintTicks > 0 && --hintTicks == 0) {
            activeHintPair = -1;
        }
        // Drops a hint early once both cards of its pair are matched, so the highlight and the
        // "active" status never outlive the pair.
        if (activeHintPair >= 0 && !hasUnmatchedCardForPair(activeHintPair)) {
            activeHintPair = -1;
            hintTicks = 0;
        }

        boolean preview = previewTicks > 0;
        // Each card moves a fixed fraction of its remaining gap per tick and snaps to the target
        // once the gap before the step was under 0.01, so the animation always ends exactly at 0
        // or 1.
        for (int i = 0; i < flipProgress.length; i++) {
            boolean faceUp = preview || revealed[i] || matched[i];
            float target = faceUp ? 1.0F : 0.0F;
            float delta = target - flipProgress[i];
            flipProgress[i] += delta * flipResponse;
            if (Math.abs(delta) < 0.01F) {
                flipProgress[i] = target;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks,
                       int left, int top, int width, int height) {
        int cardSize = cardSide(width, height);
        // `mouseClicked` repeats this layout; any change here must be mirrored there or clicks
        // will miss the drawn cards.
        int spacing = Math.max(3, cardSize / 12);
        int gridWidth = cardSize * puzzle.columns() + spacing * (puzzle.columns() - 1);
        int gridHeight = cardSize * puzzle.rows() + spacing * (puzzle.rows() - 1);
        int gridLeft = left + (width - gridWidth) / 2;
        // Shifts the grid 12 pixels up to leave room for the status lines below it.
        int gridTop = top + (height - gridHeight) / 2 - 12;
        boolean preview = previewTicks > 0;
        int hintPair = preview ? -1 : activeHintPair;
        for (int index = 0; index < puzzle.cardCount(); index++) {
            int x = gridLeft + (index % puzzle.columns()) * (cardSize + spacing);
            int y = gridTop + (index / puzzle.columns()) * (cardSize + spacing);
            boolean faceUp = preview || revealed[index] || matched[index];
            float flip = Math.max(0.0F, Math.min(1.0F, flipProgress[index]));
            // Card narrows towards the middle of the flip to fake a 3D turn
            float widthFactor = Math.max(0.06F, Math.abs(flip * 2.0F - 1.0F));
            int drawWidth = Math.max(1, Math.round(cardSize * widthFactor));
            int drawX = x + (cardSize - drawWidth) / 2;
            // Switches between two texture regions once the flip crosses 0.5, so the card face and
            // back swap at the narrowest point of the turn.
            graphics.m_280411_(
                    LockScreen.GUI_TEXTURE,
                    drawX, y, drawWidth, cardSize,
                    flip >= 0.5F ? 0.0F : 19.0F, 49.0F,
                    17, 17, 48, 66
            );
            // The item is drawn only while the card is at least half its full width, which hides
            // it during the middle of the turn.
            if (faceUp && flip >= 0.5F && drawWidth >= cardSize / 2) {
                int itemX = x + cardSize / 2 - 8;
                int itemY = y + cardSize / 2 - 8;
                graphics.m_280203_(puzzle.itemAt(index), itemX, itemY);
            }
            // Draws a one-pixel outline around every unmatched card of the hinted pair; hints are
            // hidden while the preview runs.
            if (hintPair >= 0 && !matched[index] && puzzle.pairAt(index) == hintPair) {
                int color = 0xFF72D6FF;
                graphics.m_280509_(x, y, x + cardSize, y + 1, color);
                graphics.m_280509_(x, y + cardSize - 1, x + cardSize, y + cardSize, color);
                graphics.m_280509_(x, y, x + 1, y + cardSize, color);
                graphics.m_280509_(x + cardSize - 1, y, x + cardSize, y + cardSize, color);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button,
                                int left, int top, int width, int height) {
        // Only the first mouse button counts, and no clicks are taken during the preview, the
        // mismatch delay, or while a pair awaits the server.
        if (button != 0 || previewTicks > 0 || mismatchTicks > 0 || awaitingResult) {
            return false;
        }
        int cardSize = cardSide(width, height);
        int spacing = Math.max(3, cardSize / 12);
        int gridWidth = cardSize * puzzle.columns() + spacing * (puzzle.columns() - 1);
        int gridHeight = cardSize * puzzle.rows() + spacing * (puzzle.rows() - 1);
        int gridLeft = left + (width - gridWidth) / 2;
        int gridTop = top + (height - gridHeight) / 2 - 12;
        // `Math.floor` keeps positions left of or above the grid negative, so they fail the range
        // check instead of rounding to column or row 0.
        int column = (int) Math.floor((mouseX - gridLeft) / (cardSize + spacing));
        int row = (int) Math.floor((mouseY - gridTop) / (cardSize + spacing));
        if (column < 0 || column >= puzzle.columns() || row < 0 || row >= puzzle.rows()) {
            return false;
        }
        int localX = (int) (mouseX - gridLeft) - column * (cardSize + spacing);
        int localY = (int) (mouseY - gridTop) - row * (cardSize + spacing);
        // Rejects clicks in the spacing gap to the right of or below a card.
        if (localX >= cardSize || localY >= cardSize) {
            return false;
        }
        int index = row * puzzle.columns() + column;
        if (matched[index] || revealed[index]) {
            return false;
        }

        revealed[index] = true;
        LockSoundHelper.playUi(
                ModSounds.CARD_FLIP.get(),
                5.0F * soundVolumeMultiplier,
                1.0F
        );
        if (firstCard < 0) {
            firstCard = index;
            return true;
        }

        secondCard = index;
        // A match is shown at once and both cards leave `revealed` for `matched`; the pair is kept
        // pending so `onServerMistake` or `onServerRejected` can roll it back.
        if (puzzle.pairAt(firstCard) == puzzle.pairAt(secondCard)) {
            LockSoundHelper.playUi(
                    ModSounds.CARD_WIN.get(),
                    0.8F * soundVolumeMultiplier,
                    1.0F
            );
            matched[firstCard] = true;
            matched[secondCard] = true;
            matchedOrder[matchedOrderSize++] = firstCard;
            matchedOrder[matchedOrderSize++] = secondCard;
            pendingMatchFirst = firstCard;
            pendingMatchSecond = secondCard;
            revealed[firstCard] = false;
            revealed[secondCard] = false;
            firstCard = -1;
            secondCard = -1;
            awaitingResult = true;
            sender.send(LockAction.memoryPair(pendingMatchFirst, pendingMatchSecond));
        } else {
            // A mismatch leaves both cards face up until `tick` counts `mismatchTicks` down. It
            // records no pending match, so a later mistake callback has nothing to roll back.
            mismatchTicks = MISMATCH_TICKS;
            awaitingResult = true;
            sender.send(LockAction.memoryPair(firstCard, secondCard));
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button,
                                 int left, int top, int width, int height) {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != GLFW.GLFW_KEY_H) {
            return false;
        }
        // The H key is consumed even when no hint can start now, and only one hint runs at a time.
        if (previewTicks > 0 || mismatchTicks > 0 || awaitingResult
                || activeHintPair >= 0 || hintsRemaining <= 0) {
            return true;
        }
        // A hint is spent only if some pair still has an unmatched card.
        int hintPair = nextHintPair();
        if (hintPair >= 0) {
            hintsRemaining--;
            activeHintPair = hintPair;
            hintTicks = HINT_DURATION_TICKS;
        }
        return true;
    }

    @Override
    public float progress() {
        // The share of cards matched; for example 4 of 16 gives 0.25, and all matched gives 1.0,
        // which the interface treats as completed.
        return matchedOrderSize / (float) puzzle.cardCount();
    }

    @Override
    public Component status() {
        // Reports pairs found (two matched cards per pair) against the total pair count.
        return Component.m_237110_(
                "lock.lockscontinue.memory_status",
                matchedOrderSize / 2,
                puzzle.pairCount()
        );
    }

    @Override
    public void renderStatus(GuiGraphics graphics, Font font, int centerX, int centerY) {
        Component text;
        int color;
        if (previewTicks > 0) {
            text = Component.m_237115_("lock.lockscontinue.memory_preview");
            color = 0xFFE8E8E8;
        } else if (mismatchTicks > 0) {
            text = Component.m_237115_("lock.lockscontinue.memory_mismatch");
            color = 0xFFFFB0A0;
        } else {
            text = status();
            color = 0xFFD8C8B0;
        }
        graphics.m_280653_(font, text, centerX, centerY - font.f_92710_, color);

        Component hint = Component.m_237110_(
                activeHintPair >= 0 ? "lock.lockscontinue.memory_hint_active" : "lock.lockscontinue.memory_hint",
                hintsRemaining,
                hintSeconds()
        );
        graphics.m_280653_(
                font,
                hint,
                centerX,
                centerY + 2,
                activeHintPair >= 0 ? 0xFF72D6FF : 0xFFB9B0A0
        );
    }

    @Override
    public void onServerFailure() {
        awaitingResult = false;
        activeHintPair = -1;
        hintTicks = 0;
        pendingMatchFirst = -1;
        pendingMatchSecond = -1;
        LockSoundHelper.playUi(
                ModSounds.CARD_FAIL.get(),
                0.75F * soundVolumeMultiplier,
                1.0F
        );
        previewTicks = 0;
        mismatchTicks = 0;
        firstCard = -1;
        secondCard = -1;
        matchedOrderSize = 0;
        for (int i = 0; i < puzzle.cardCount(); i++) {
            revealed[i] = false;
            matched[i] = false;
            flipProgress[i] = 0.0F;
        }
    }

    @Override
    public void onServerProgress() {
        pendingMatchFirst = -1;
        pendingMatchSecond = -1;
        awaitingResult = false;
    }

    @Override
    public void onServerMistake() {
        if (pendingMatchFirst >= 0) {
            rollbackPendingMatch();
        }
        pendingMatchFirst = -1;
        pendingMatchSecond = -1;
        awaitingResult = false;
        activeHintPair = -1;
        hintTicks = 0;
        LockSoundHelper.playUi(
                ModSounds.CARD_FAIL.get(),
                0.75F * soundVolumeMultiplier,
                1.0F
        );
    }

    @Override
    public void onServerRejected() {
        if (pendingMatchFirst >= 0) {
            rollbackPendingMatch();
        }
        pendingMatchFirst = -1;
        pendingMatchSecond = -1;
        awaitingResult = false;
        if (firstCard >= 0) {
            revealed[firstCard] = false;
        }
        if (secondCard >= 0) {
            revealed[secondCard] = false;
        }
        firstCard = -1;
        secondCard = -1;
        mismatchTicks = 0;
    }

    /**
     * Bounds checks keep a bad index from throwing, and the matched count drops by one pair but
     * never below zero.
     */
    private void rollbackPendingMatch() {
        if (pendingMatchFirst >= 0 && pendingMatchFirst < matched.length) {
            matched[pendingMatchFirst] = false;
        }
        if (pendingMatchSecond >= 0 && pendingMatchSecond < matched.length) {
            matched[pendingMatchSecond] = false;
        }
        matchedOrderSize = Math.max(0, matchedOrderSize - 2);
    }

    /**
     * Fits the grid inside the area after an 18-pixel margin and 3-pixel gaps. For example, width
     * 200 with 4 columns gives (200 - 18 - 9) / 4 = 43, and height 150 with 4 rows gives 30, so
     * cards are 30 pixels. Sides are capped at 58 pixels, or 34 when either dimension has 8 or
     * more cards, and never go below 12.
     */
    private int cardSide(int width, int height) {
        int columns = puzzle.columns();
        int rows = puzzle.rows();
        int widthSide = Math.max(1, (width - 18 - (columns - 1) * 3) / columns);
        int heightSide = Math.max(1, (height - 18 - (rows - 1) * 3) / rows);
        int maximum = columns < 8 && rows < 8 ? 58 : 34;
        return Math.max(12, Math.min(Math.min(widthSide, heightSide), maximum));
    }

    /**
     * Walks the pairs in a ring from `hintPairSeed` and returns the first one with an unmatched
     * card; for example seed 5 with 8 pairs checks 5, 6, 7, 0, 1 and so on. It returns -1 when
     * every pair is matched.
     */
    private int nextHintPair() {
        for (int offset = 0; offset < puzzle.pairCount(); offset++) {
            int pair = Math.floorMod(hintPairSeed + offset, puzzle.pairCount());
            boolean remaining = false;
            for (int index = 0; index < puzzle.cardCount(); index++) {
                if (!matched[index] && puzzle.pairAt(index) == pair) {
                    remaining = true;
                    break;
                }
            }
            if (remaining) {
                return pair;
            }
        }
        return -1;
    }

    private boolean hasUnmatchedCardForPair(int pair) {
        for (int index = 0; index < puzzle.cardCount(); index++) {
            if (!matched[index] && puzzle.pairAt(index) == pair) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds the remaining ticks up to whole seconds at 20 ticks per second, so 60 ticks show 3
     * and a single tick still shows 1.
     */
    private int hintSeconds() {
        return Math.max(0, (hintTicks + 19) / 20);
    }
}
