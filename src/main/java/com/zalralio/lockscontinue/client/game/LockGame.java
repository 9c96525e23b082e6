/*
 * Defines the contract between a lock screen and one puzzle: the screen drives `tick` and `render`
 * with the puzzle area's bounds, forwards mouse and key input, and reads `progress` and `status`,
 * while server replies arrive through the `onServer` callbacks. The defaults leave keys unhandled,
 * count progress at or above 1.0 as completion, never report failure, and route a mistake to the
 * failure handler.
 */
package com.zalralio.lockscontinue.client.game;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface LockGame {
    void tick();

    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, int left, int top, int width, int height);

    boolean mouseClicked(double mouseX, double mouseY, int button, int left, int top, int width, int height);

    boolean mouseReleased(double mouseX, double mouseY, int button, int left, int top, int width, int height);

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    float progress();

    Component status();

    default void renderStatus(GuiGraphics graphics, Font font, int centerX, int centerY) {
        // Subtracts half of `font.f_92710_` from `centerY` so the single status line sits around
        // the given center.
        graphics.m_280653_(font, status(), centerX, centerY - font.f_92710_ / 2, 0xFFD8C8B0);
    }

    default boolean isCompleted() {
        return progress() >= 1.0F;
    }

    default boolean isFailed() {
        return false;
    }

    default void onServerFailure() {
    }

    default void onServerMistake() {
        onServerFailure();
    }

    default void onServerProgress() {
    }

    default void onServerUpdated() {
    }

    default void onServerRejected() {
    }
}
