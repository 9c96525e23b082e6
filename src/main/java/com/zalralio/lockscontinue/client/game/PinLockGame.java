/*
 * Runs a client-side pin-tumbler minigame: A/D or the arrow keys slide a pick along a row of pins,
 * W/Up lifts the pin under the pick, and S/Down/Space/Enter tries to set that pin while its lift
 * is active. Each lift and set is applied to the local PinPuzzle and sent through the
 * LockActionSender. After a set, input is frozen until one of the onServer callbacks reports
 * progress, failure or rejection. tick applies held-key movement and advances the PinLockAnimation
 * and the puzzle's clock. render draws the lock body, pins and pick in a logical space 50 units
 * high, scaled to fit the available area.
 */
package com.zalralio.lockscontinue.client.game;

import com.zalralio.lockscontinue.client.LockScreen;
import com.zalralio.lockscontinue.client.LockSoundHelper;
import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;
import com.zalralio.lockscontinue.lock.puzzle.LockAction;
import com.zalralio.lockscontinue.lock.puzzle.PinPuzzle;
import com.zalralio.lockscontinue.sound.ModSounds;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class PinLockGame implements LockGame {
    /**
     * Height of the logical drawing space; the width is computed per lock into logicalWidth, and
     * render scales both together to fit.
     */
    private static final int LOGICAL_HEIGHT = 50;
    private static final int BODY_X = 8;
    private static final int BODY_Y = 2;
    private static final int BODY_HEIGHT = 35;
    private static final int BODY_LEFT_WIDTH = 13;
    private static final int BODY_SLOT_SOURCE_X = 13;
    private static final int BODY_SLOT_WIDTH = 9;
    private static final int BODY_RIGHT_SOURCE_X = 22;
    private static final int BODY_RIGHT_WIDTH = 32;
    /**
     * X of pin 0's centre; pins sit BODY_SLOT_WIDTH apart, so slotX gives 17, 26, 35 and so on.
     */
    private static final int FIRST_SLOT_X = 17;
    private static final int PICK_WIDTH = 70;
    /**
     * Distance from the pick sprite's left edge to its tip, so the sprite is drawn at pickX - 69
     * and its tip lands on the tracked pick position.
     */
    private static final int PICK_CONTACT_OFFSET_X = 69;
    /**
     * Single step on the first press of a move key; while the key stays held, tick adds
     * PICK_HOLD_STEP_X more each tick.
     */
    private static final float PICK_STEP_X = 1.875F;
    private static final float PICK_LIFT_PIXELS = 2.0F;
    private static final float PICK_HORIZONTAL_RESPONSE = 0.78F;
    private static final float PICK_INPUT_NUDGE = 0.35F;
    private static final float PICK_HOLD_STEP_X = 1.6875F;
    private static final float PICK_BOUNCE_DURATION_TICKS = 8.0F / 3.0F;
    private static final float PIN_TRANSITION_DURATION_TICKS = 4.0F / 3.0F;
    /**
     * The pick counts as under pin i when within 3 units of slotX(i), and it is clamped to 3 units
     * beyond the outermost pins.
     */
    private static final float PIN_RANGE_HALF_WIDTH = 3.0F;

    private final PinPuzzle puzzle;
    private final LockActionSender sender;
    private final PinLockAnimation animation;
    private final float soundVolumeMultiplier;
    private final int insight;
    private final int bodyWidth;
    private final int logicalWidth;

    /**
     * Index and rendered height of the pin frozen at the moment of a set; -1 means no set is
     * waiting, and while awaitingResult render draws that pin at the frozen height.
     */
    private float pendingPinPosition;
    private int pendingPin = -1;
    /**
     * Counts tick calls; lift timing in the puzzle and the render time are both measured in these
     * ticks.
     */
    private long clientTick;
    private boolean awaitingResult;
    /**
     * Rise and hold timings shown during a lift, built only when insight is above 0.
     */
    private Component speedHint;

    /**
     * Held-key flags stop key repeats from repeating the single step, lift or set; keyReleased
     * clears them even while input is frozen.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean liftKeyHeld;
    private boolean setKeyHeld;

    public PinLockGame(long seed, LockActionSender sender) {
        this(seed, null, sender);
    }

    public PinLockGame(long seed, LockChallengeSnapshot challenge, LockActionSender sender) {
        this.puzzle = new PinPuzzle(seed, challenge);
        this.sender = sender;
        // Speed raises both response factors: at speed 0 the horizontal response is
        // animationResponse(0.78) ≈ 0.90 and the nudge ≈ 0.48; at speed 2 the horizontal input
        // becomes 0.86, giving ≈ 0.95.
        int speed = challenge == null ? 0 : challenge.toolStats().speed();
        float horizontalResponse =
                animationResponse(Math.min(0.96F, PICK_HORIZONTAL_RESPONSE + speed * 0.04F));
        float inputNudge = animationResponse(Math.min(1.0F, PICK_INPUT_NUDGE + speed * 0.1F));
        this.soundVolumeMultiplier = challenge != null && challenge.hasFlag("sound_reduced")
                ? 0.35F : 1.0F;
        this.insight = challenge == null ? 0 : challenge.toolStats().insight();
        // One 9-unit slot is added per pin beyond four, and the right section shrinks below four:
        // 5 pins give 13 + 9 + 32 = 54 (logical width 70), and 3 pins give 13 + 0 + 23 = 36
        // (logical width 52).
        this.bodyWidth = BODY_LEFT_WIDTH
                + middleSlotCount() * BODY_SLOT_WIDTH
                + rightSectionWidth();
        this.logicalWidth = BODY_X + bodyWidth + BODY_X;
        // Built last because it takes the pin count and slotX(0) from the puzzle and layout set up
        // above.
        this.animation = new PinLockAnimation(
                puzzle.pinCount(),
                slotX(0),
                horizontalResponse,
                inputNudge,
                PICK_BOUNCE_DURATION_TICKS,
                PIN_TRANSITION_DURATION_TICKS);
    }

    @Override
    public void tick() {
        // Held-direction movement pauses while a set awaits the server; holding both keys sums to
        // zero.
        if (!awaitingResult) {
            float direction = (leftHeld ? -1.0F : 0.0F) + (rightHeld ? 1.0F : 0.0F);
            if (direction != 0.0F) {
                movePickX(direction * PICK_HOLD_STEP_X);
            }
        }
        // The clock is incremented before finishExpiredLift, so lift expiry is checked against the
        // new tick count.
        animation.tick();
        clientTick++;
        puzzle.finishExpiredLift(clientTick);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, int left, int top, int width, int height) {
        // Fit and centre the logical lock in the area; everything below is drawn in logical units
        // inside this pushed pose, which is popped at the end of the method.
        float scale = scale(width, height, logicalWidth);
        int originX = originX(left, width, scale, logicalWidth);
        int originY = originY(top, height, scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(originX, originY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        renderLockBody(graphics);

        // Adding the fractional tick lets pin heights and the animation move smoothly between
        // ticks.
        double renderTick = clientTick + partialTick;
        animation.beginFrame(renderTick);

        for (int i = 0; i < puzzle.pinCount(); i++) {
            int x = slotX(i);
            // The pin awaiting a set result stays at the height recorded in attemptSet rather than
            // the puzzle's live position.
            float puzzlePosition = awaitingResult && i == pendingPin
                    ? pendingPinPosition
                    : puzzle.position(i, renderTick);
            // pinY maps position 0 to y 16 and position 1 to y 5, so a higher position draws the
            // pin higher.
            float currentY = pinY(animation.pinPosition(i, puzzlePosition));
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x - PIN_RANGE_HALF_WIDTH, 5.0F, 0.0F);
            // The 18-unit stem sprite is stretched vertically to currentY units, floored at 1 so
            // the scale never reaches zero.
            graphics.m_280168_().m_85841_(1.0F, Math.max(1.0F, currentY) / 18.0F, 1.0F);
            graphics.m_280411_(LockScreen.LOCKS_TEXTURE, 0, 0, 6, 18, 55.0F, 0.0F, 6, 18, 70, 70);
            graphics.m_280168_().m_85849_();
            // Locked pins get a grey tint, which is reset to white after the head is drawn so
            // later draws are untinted.
            if (puzzle.isLocked(i)) {
                graphics.m_280246_(0.55F, 0.55F, 0.55F, 1.0F);
            }
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, currentY, 0.0F);
            graphics.m_280411_(LockScreen.LOCKS_TEXTURE, x - 3, 0, 6, 10, 55.0F, 18.0F, 6, 10, 70, 70);
            graphics.m_280168_().m_85849_();
            graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        }

        // As the bounce goes from 0 to 1, pickY raises the pick by PICK_LIFT_PIXELS, from y 25 to
        // y 23.
        float bouncePosition = animation.bouncePosition();
        float renderPickX = animation.pickPosition(partialTick);
        float pickY = pickY(bouncePosition);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(renderPickX - PICK_CONTACT_OFFSET_X, pickY, 0.0F);
        graphics.m_280411_(LockScreen.LOCKS_TEXTURE, 0, 0, PICK_WIDTH, 8, 0.0F, 35.0F, PICK_WIDTH, 8, 70, 70);
        graphics.m_280168_().m_85849_();
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button, int left, int top, int width, int height) {
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button, int left, int top, int width, int height) {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While a set awaits the server, every key is left unhandled, so no move, lift or set can
        // start.
        if (awaitingResult) {
            return false;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> {
                // Only the first press steps the pick; repeats just keep leftHeld set, and tick
                // supplies continuous movement.
                if (!leftHeld) {
                    movePickX(-PICK_STEP_X);
                }
                leftHeld = true;
                return true;
            }
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> {
                if (!rightHeld) {
                    movePickX(PICK_STEP_X);
                }
                rightHeld = true;
                return true;
            }
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> {
                if (!liftKeyHeld) {
                    beginLift();
                }
                liftKeyHeld = true;
                return true;
            }
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER -> {
                if (!setKeyHeld) {
                    attemptSet();
                }
                setKeyHeld = true;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Releases are handled even while awaiting a result, so held flags cannot get stuck.
        switch (keyCode) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> {
                leftHeld = false;
                return true;
            }
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> {
                rightHeld = false;
                return true;
            }
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> {
                liftKeyHeld = false;
                return true;
            }
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER -> {
                setKeyHeld = false;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public float progress() {
        // Fraction of pins locked; for example, 2 of 5 gives 0.4.
        return puzzle.lockedCount() / (float) puzzle.pinCount();
    }

    @Override
    public Component status() {
        return Component.m_237110_("lock.lockscontinue.pin_status", puzzle.lockedCount(), puzzle.pinCount());
    }

    @Override
    public void renderStatus(GuiGraphics graphics, Font font, int centerX, int centerY) {
        Component message;
        // Priority order: waiting for the server, then the insight timing hint during a lift, then
        // the generic timing prompt, then the controls before any pin is locked, and otherwise the
        // locked count.
        if (awaitingResult) {
            message = Component.m_237115_("lock.lockscontinue.waiting");
        } else if (speedHint != null && puzzle.isLiftActive(clientTick)) {
            message = speedHint;
        } else if (puzzle.isLiftActive(clientTick)) {
            message = Component.m_237115_("lock.lockscontinue.pin_timing");
        } else if (puzzle.lockedCount() == 0) {
            message = Component.m_237115_("lock.lockscontinue.pin_controls");
        } else {
            message = status();
        }
        graphics.m_280653_(font, message, centerX, centerY - 9, 0xFFE8E8E8);
    }

    @Override
    public void onServerProgress() {
        // Only a pending set is confirmed and sounded, but the pending state is cleared either
        // way.
        if (pendingPin >= 0) {
            animation.transitionPins();
            puzzle.confirmSet(pendingPin);
            LockSoundHelper.playUi(ModSounds.PIN_FINISH.get(), soundVolumeMultiplier, 1.0F);
        }
        pendingPin = -1;
        awaitingResult = false;
    }

    @Override
    public void onServerFailure() {
        // Failure resets the puzzle and plays the fail sound, whereas rejection below only cancels
        // the lift and is silent.
        animation.transitionPins();
        awaitingResult = false;
        pendingPin = -1;
        puzzle.resetAfterFailure();
        LockSoundHelper.playUi(ModSounds.PIN_FAIL.get(), soundVolumeMultiplier, 1.0F);
    }

    @Override
    public void onServerRejected() {
        animation.transitionPins();
        awaitingResult = false;
        pendingPin = -1;
        puzzle.rejectLift();
    }

    private static float scale(int width, int height, int logicalWidth) {
        // Takes the tighter of width and height after a 6-unit margin on each side, never below 1:
        // a 200x100 area with logical width 70 gives min(188/70, 88/50) = 1.76.
        return Math.max(1.0F, Math.min((width - 12.0F) / logicalWidth, (height - 12.0F) / LOGICAL_HEIGHT));
    }

    private static int originX(int left, int width, float scale, int logicalWidth) {
        // Centres horizontally; with the same numbers this gives left + round((200 - 123.2) / 2) =
        // left + 38.
        return left + Math.round((width - logicalWidth * scale) / 2.0F);
    }

    private static int originY(int top, int height, float scale) {
        return top + Math.round((height - LOGICAL_HEIGHT * scale) / 2.0F);
    }

    private void beginLift() {
        int pin = pinUnderPick();
        // A lift needs an unlocked pin under the pick and no lift already running.
        if (awaitingResult || puzzle.isLiftActive(clientTick) || pin < 0 || puzzle.isLocked(pin)) {
            return;
        }
        if (puzzle.beginLift(pin, clientTick)) {
            // Times the pin's visual move to reach the apex with the puzzle: 0.5 ticks left gives
            // a 0.5-tick transition, more than 4/3 is capped at 4/3, and an apex already passed
            // gives 0.
            double untilApex = clientTick + puzzle.activeRiseTicks() - animation.renderTime();
            animation.transitionPin(pin, Math.min(PIN_TRANSITION_DURATION_TICKS, Math.max(0.0, untilApex)));
            animation.startBounce();
            if (insight > 0) {
                speedHint = Component.m_237110_(
                        "lock.lockscontinue.pin_speed_hint",
                        String.format(Locale.ROOT, "%.1f", puzzle.activeRiseTicks()),
                        String.format(Locale.ROOT, "%.1f", puzzle.activeHoldTicks()));
            }
            LockSoundHelper.playUi(ModSounds.LOCK_RATTLE.get(), soundVolumeMultiplier, 1.0F);
            // Sent only when the local puzzle accepted the lift, after the animation and sound
            // have started.
            sender.send(LockAction.pinLift(pin));
        }
    }

    private void attemptSet() {
        // A set counts only for the pin currently lifted, only while the pick is still under it,
        // and only before the lift expires.
        if (awaitingResult
                || puzzle.activePin() < 0
                || puzzle.activePin() != pinUnderPick()
                || !puzzle.isLiftActive(clientTick)) {
            return;
        }
        pendingPin = puzzle.activePin();
        // The rendered height is captured before the transition is restarted, so render holds the
        // pin there until the server answers.
        pendingPinPosition = animation.renderedPinPosition(pendingPin);
        animation.transitionPin(pendingPin, 0.0F);
        awaitingResult = true;
        sender.send(LockAction.pinSet(pendingPin));
    }

    private void movePickX(float delta) {
        // Clamps the pick to 3 units outside the first and last pin centres; with 5 pins that is
        // 14 to 56.
        animation.movePick(delta, slotX(0) - PIN_RANGE_HALF_WIDTH, slotX(puzzle.pinCount() - 1) + PIN_RANGE_HALF_WIDTH);
    }

    private static float animationResponse(float response) {
        // Eases a per-tick response as 1 - (1 - r)^1.5, so 0.78 becomes about 0.90, and r = 1
        // stays 1.
        return 1.0F - (float) Math.pow(1.0F - response, 1.5D);
    }

    private int pinUnderPick() {
        // Returns the first pin within 3 units of the rendered pick; pin 0 covers 14 to 20 and pin
        // 1 covers 23 to 29, so positions strictly between 20 and 23 give -1.
        for (int i = 0; i < puzzle.pinCount(); i++) {
            if (Math.abs(animation.renderedPickX() - slotX(i)) <= PIN_RANGE_HALF_WIDTH) {
                return i;
            }
        }
        return -1;
    }

    private static float pickY(float position) {
        return 25.0F - PICK_LIFT_PIXELS * position;
    }

    private static float pinY(float position) {
        return 16.0F - 11.0F * position;
    }

    private int slotX(int index) {
        return FIRST_SLOT_X + index * BODY_SLOT_WIDTH;
    }

    private void renderLockBody(GuiGraphics graphics) {
        // Drawn left to right from the 70x70 atlas: the left cap, one repeated 9-unit slot per pin
        // beyond four, then the right section.
        graphics.m_280411_(LockScreen.LOCKS_TEXTURE, BODY_X, BODY_Y, BODY_LEFT_WIDTH, BODY_HEIGHT, 0.0F, 0.0F, BODY_LEFT_WIDTH, BODY_HEIGHT, 70, 70);
        int slotCount = middleSlotCount();
        for (int slot = 0; slot < slotCount; slot++) {
            graphics.m_280411_(
                    LockScreen.LOCKS_TEXTURE,
                    21 + slot * BODY_SLOT_WIDTH,
                    BODY_Y,
                    BODY_SLOT_WIDTH,
                    BODY_HEIGHT,
                    BODY_SLOT_SOURCE_X,
                    0.0F,
                    BODY_SLOT_WIDTH,
                    BODY_HEIGHT,
                    70,
                    70);
        }
        // 21 is BODY_X + BODY_LEFT_WIDTH, where the left cap ends.
        int rightX = 21 + slotCount * BODY_SLOT_WIDTH;
        int rightWidth = rightSectionWidth();
        graphics.m_280411_(LockScreen.LOCKS_TEXTURE, rightX, BODY_Y, rightWidth, BODY_HEIGHT, BODY_RIGHT_SOURCE_X, 0.0F, rightWidth, BODY_HEIGHT, 70, 70);
    }

    private int middleSlotCount() {
        // The base body art holds four pins, so only extra pins add slots.
        return Math.max(0, puzzle.pinCount() - 4);
    }

    private int rightSectionWidth() {
        // Each pin short of four trims 9 units from the right section, which is kept at least 1
        // unit wide; for example, 2 pins give 32 - 18 = 14.
        int clippedSlots = Math.max(0, 4 - puzzle.pinCount());
        return Math.max(1, BODY_RIGHT_WIDTH - clippedSlots * BODY_SLOT_WIDTH);
    }
}
