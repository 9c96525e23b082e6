/*
 * Runs the client side of a rotary lock minigame. The pointer's angle around the play area's
 * center sets a lockpick angle, and holding the left button turns the lock core as far as
 * RotaryPuzzle allows at that angle. Mouse handlers start and end a drag, and render re-reads the
 * pointer each frame and advances the core while dragging. tick springs the core back after
 * release and counts down the miss wobble. Releasing sends the attempt through LockActionSender,
 * and the server failure and rejection callbacks reset the state.
 */
package com.zalralio.lockscontinue.client.game;

import com.zalralio.lockscontinue.client.LockScreen;
import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.definition.LockChallengeSnapshot;
import com.zalralio.lockscontinue.lock.puzzle.LockAction;
import com.zalralio.lockscontinue.lock.puzzle.RotaryPuzzle;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class RotaryLockGame implements LockGame {
    private static final float LOCKPICK_OFFSET_X = 0.13F;
    private static final float LOCKPICK_OFFSET_Y = 0.1F;
    private static final float LOCKPICK_OFFSET_Z = -0.45F;
    private static final float LOCKPICK_ROTATION_X = -65.3F;
    private static final float LOCKPICK_ROTATION_Y = -59.4F;
    private static final float LOCKPICK_ROTATION_Z = 58.5F;
    private static final float SCREWDRIVER_OFFSET_X = -0.25F;
    private static final float SCREWDRIVER_OFFSET_Y = -0.55F;
    private static final float SCREWDRIVER_OFFSET_Z = -0.67F;
    private static final float SCREWDRIVER_ROTATION_X = 180.0F;
    private static final float SCREWDRIVER_ROTATION_Y = 152.3F;
    private static final float SCREWDRIVER_ROTATION_Z = 180.0F;
    private static final float SCREWDRIVER_ORBIT_X = 54.0F;
    private static final float SCREWDRIVER_ORBIT_Y = -18.0F;
    private final RotaryPuzzle puzzle;
    private final ItemStack lockPickModel;
    private final ItemStack screwdriverModel;
    private final LockActionSender sender;
    /**
     * Degrees the core advances per rendered frame while dragging: speed 0 gives 1.5, speed 5
     * gives 3.25, and from speed 10 on it is capped at 5.
     */
    private final float coreTurnStep;
    /**
     * Per-tick multiplier that decays the core angle when not dragging: speed 0 gives 0.84, speed
     * 5 gives 0.69, and from speed 10 on it stays at 0.55, so faster tools return quicker.
     */
    private final float springBackFactor;
    private float pickAngle = 270.0F;
    private float coreAngle = 0.0F;
    private int bounceTicks;
    private boolean dragging;
    /**
     * While true, the pick no longer follows the pointer and clicks are ignored, until
     * onServerFailure or onServerRejected clears it.
     */
    private boolean awaitingResult;

    public RotaryLockGame(long seed, ItemStack tool, LockActionSender sender) {
        this(seed, tool, null, sender);
    }

    public RotaryLockGame(long seed, ItemStack tool, LockChallengeSnapshot challenge, LockActionSender sender) {
        this.puzzle = new RotaryPuzzle(seed, challenge);
        this.lockPickModel = tool.m_41777_();
        this.screwdriverModel = new ItemStack(ModItems.SCREWDRIVER_RENDER.get());
        this.sender = sender;
        // Without a challenge the speed counts as 0, which gives the smallest step and the slowest
        // spring-back.
        int speed = challenge == null ? 0 : challenge.toolStats().speed();
        this.coreTurnStep = Math.min(5.0F, 1.5F + speed * 0.35F);
        this.springBackFactor = Math.max(0.55F, 0.84F - speed * 0.03F);
    }

    @Override
    public void tick() {
        // Example: a core at 40 degrees with factor 0.84 falls to 33.6 on the next tick and keeps
        // shrinking toward 0.
        if (!this.dragging) {
            this.coreAngle *= this.springBackFactor;
        }
        if (this.bounceTicks > 0) {
            --this.bounceTicks;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, int left, int top, int width, int height) {
        int centerX = left + width / 2;
        int centerY = top + height / 2;
        // Wobble in degrees is sin(ticks * 0.75) * 10, about 9.4 at 10 ticks, swinging both ways
        // as the count falls and ending at 0.
        float bounce = this.bounceTicks > 0 ? (float)Math.sin(this.bounceTicks * 0.75F) * 10.0F : 0.0F;
        // While a result is pending, the pick stays where it was released; otherwise both branches
        // set it from the clamped pointer angle every frame.
        if (!this.awaitingResult) {
            float pointerAngle = pointerAngle(mouseX, mouseY, left, top, width, height);
            if (this.dragging) {
                this.updateAngle(mouseX, mouseY, left, top, width, height);
            } else {
                this.pickAngle = RotaryPuzzle.clampPickAngle(pointerAngle);
            }
        }
        float allowance = this.puzzle.rotationAllowance(this.pickAngle);
        // The core grows per frame, not per tick, and never passes the allowance for the current
        // pick angle, so a wrong angle stops it short.
        if (this.dragging) {
            this.coreAngle = Math.min(allowance, this.coreAngle + this.coreTurnStep);
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY, 0.0F);
        // Lock face: a 22 by 22 region of the 70 by 70 texture drawn at 132 by 132, six times
        // scale. The core that follows is drawn one unit in front and turned by coreAngle.
        graphics.m_280411_(LockScreen.LOCKS_TEXTURE, -66, -66, 132, 132, 14.0F, 44.0F, 22, 22, 70, 70);
        graphics.m_280168_().m_85849_();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY, 1.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(this.coreAngle));
        graphics.m_280411_(LockScreen.LOCKS_TEXTURE, -42, -42, 84, 84, 0.0F, 45.0F, 14, 14, 70, 70);
        graphics.m_280168_().m_85849_();
        // The lockpick circles the center with the pick angle plus the wobble; the screwdriver
        // follows the core angle at a higher depth, so it draws over the pick.
        renderItemModel(graphics, this.lockPickModel, centerX, centerY, 140.0F, this.pickAngle + bounce, 54.0F, 0.0F, LOCKPICK_OFFSET_X, LOCKPICK_OFFSET_Y, LOCKPICK_OFFSET_Z, LOCKPICK_ROTATION_X, LOCKPICK_ROTATION_Y, LOCKPICK_ROTATION_Z);
        renderItemModel(graphics, this.screwdriverModel, centerX, centerY, 150.0F, this.coreAngle, SCREWDRIVER_ORBIT_X, SCREWDRIVER_ORBIT_Y, SCREWDRIVER_OFFSET_X, SCREWDRIVER_OFFSET_Y, SCREWDRIVER_OFFSET_Z, SCREWDRIVER_ROTATION_X, SCREWDRIVER_ROTATION_Y, SCREWDRIVER_ROTATION_Z);
    }

    /**
     * Moves to the center at depth z, rotates by orbitAngle, then steps out by the orbit offset,
     * so changing the angle swings the model around the center. Each later transform applies in
     * the frame of the ones before it, so their order fixes the final pose.
     */
    private static void renderItemModel(GuiGraphics graphics, ItemStack stack, int centerX, int centerY, float z, float orbitAngle, float orbitX, float orbitY, float offsetX, float offsetY, float offsetZ, float rotationX, float rotationY, float rotationZ) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY, z);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(orbitAngle));
        graphics.m_280168_().m_252880_(orbitX, orbitY, 0.0F);
        // Flip Y so the item model is drawn upright in screen space
        graphics.m_280168_().m_252931_((new Matrix4f()).scaling(1.0F, -1.0F, 1.0F));
        graphics.m_280168_().m_85841_(160.0F, 160.0F, 160.0F);
        graphics.m_280168_().m_252880_(offsetX, offsetY, offsetZ);
        graphics.m_280168_().m_252781_(Axis.f_252529_.m_252977_(rotationX));
        graphics.m_280168_().m_252781_(Axis.f_252436_.m_252977_(rotationY));
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotationZ));
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91291_().m_269128_(stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, 15728880, OverlayTexture.f_118083_, graphics.m_280168_(), graphics.m_280091_(), minecraft.f_91073_, 0);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button, int left, int top, int width, int height) {
        // Only the left button starts a drag, and not while a result is pending; a click outside
        // the area returns false and is left for other handlers.
        if (!this.awaitingResult && button == 0) {
            if (!insideGameArea(mouseX, mouseY, left, top, width, height)) {
                return false;
            }
            this.dragging = true;
            this.pickAngle = RotaryPuzzle.clampPickAngle(pointerAngle(mouseX, mouseY, left, top, width, height));
            this.updateAngle(mouseX, mouseY, left, top, width, height);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button, int left, int top, int width, int height) {
        if (this.dragging && button == 0) {
            this.updateAngle(mouseX, mouseY, left, top, width, height);
            this.dragging = false;
            // On release the core jumps to the full allowance for the final angle, which progress
            // then reports.
            this.coreAngle = this.puzzle.rotationAllowance(this.pickAngle);
            this.sender.send(LockAction.rotaryAttempt(this.pickAngle));
            // The local tolerance check only chooses the feedback: a near hit freezes input until
            // the server answers, while a miss plays the 10-tick wobble and leaves the player free
            // to retry.
            if (this.puzzle.isWithinTolerance(this.pickAngle)) {
                this.awaitingResult = true;
            } else {
                this.bounceTicks = 10;
            }
            return true;
        } else {
            return false;
        }
    }

    private void updateAngle(double mouseX, double mouseY, int left, int top, int width, int height) {
        this.pickAngle = RotaryPuzzle.clampPickAngle(pointerAngle(mouseX, mouseY, left, top, width, height));
    }

    /**
     * Angle in degrees from the area's center to the pointer in screen coordinates, where y grows
     * downward: a point 30 right and 30 below gives 45, and straight above gives -90.
     */
    private static float pointerAngle(double mouseX, double mouseY, int left, int top, int width, int height) {
        float centerX = left + width / 2.0F;
        float centerY = top + height / 2.0F;
        return (float)Math.toDegrees(Math.atan2(mouseY - centerY, mouseX - centerX));
    }

    private static boolean insideGameArea(double mouseX, double mouseY, int left, int top, int width, int height) {
        return mouseX >= left && mouseX <= left + width && mouseY >= top && mouseY <= top + height;
    }

    @Override
    public float progress() {
        // A core at 50 degrees reports 0.5; at 100 or more it reports 1.
        return Math.min(1.0F, this.coreAngle / 100.0F);
    }

    @Override
    public Component status() {
        return Component.m_237115_("lock.lockscontinue.rotary_status");
    }

    @Override
    public void renderStatus(GuiGraphics graphics, Font font, int centerX, int centerY) {
    }

    @Override
    public void onServerFailure() {
        // A failure unfreezes input, drops the core to 0 and plays the miss wobble; a rejection
        // does the same without the wobble.
        this.awaitingResult = false;
        this.dragging = false;
        this.bounceTicks = 10;
        this.coreAngle = 0.0F;
    }

    @Override
    public void onServerRejected() {
        this.awaitingResult = false;
        this.dragging = false;
        this.coreAngle = 0.0F;
    }
}
