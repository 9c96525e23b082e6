/*
 * Draws a resizable lock panel by nine-slicing the 48x48 region at the top of
 * LockScreen.GUI_TEXTURE, which is treated as a 48x66 texture. render hands that region to
 * blitNineSlice. blitNineSlice splits both target and source into corners, edges and a center and
 * passes each piece to blit. blit skips empty pieces and stretches the rest. headerHeight scales a
 * 15-pixel source header to the drawn panel height.
 */
package com.zalralio.lockscontinue.client;

import net.minecraft.client.gui.GuiGraphics;

public final class LockGuiRenderer {
    private static final int SOURCE_WIDTH = 48;
    /**
     * This is the full texture height used for UV scaling. Rows 48 to 65 lie outside the region
     * that render draws.
     */
    private static final int SOURCE_TEXTURE_HEIGHT = 66;
    private static final int SOURCE_GUI_HEIGHT = 48;
    private static final int CORNER_SIZE = 6;

    private LockGuiRenderer() {
    }

    public static int headerHeight(int panelHeight) {
        // For example, a 96-pixel panel gives round(96*15/48) = 30. A 2-pixel panel gives
        // round(0.625) = 1, and the max keeps the result at least 1.
        return Math.max(1, Math.round(panelHeight * 15.0F / SOURCE_GUI_HEIGHT));
    }

    public static void render(GuiGraphics graphics, int left, int top, int width, int height) {
        blitNineSlice(graphics, left, top, width, height, 0, 0, SOURCE_WIDTH, SOURCE_GUI_HEIGHT);
    }

    // Corners keep their size; edges and center are stretched to fill the target area.
    private static void blitNineSlice(GuiGraphics graphics, int left, int top, int width, int height,
                                      int sourceLeft, int sourceTop, int sourceWidth, int sourceHeight) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // The source corner is capped at half the smaller source side. For the 48x48 region it
        // stays at 6.
        int sourceCorner = Math.min(CORNER_SIZE, Math.min(sourceWidth, sourceHeight) / 2);
        // The left corner takes at most half the width and the right corner takes what remains.
        // For example, a 7-pixel-wide panel gets corners of 3 and 4 and no center, because
        // centerWidth becomes 0.
        int leftCorner = Math.min(sourceCorner, width / 2);
        int rightCorner = Math.min(sourceCorner, width - leftCorner);
        int topCorner = Math.min(sourceCorner, height / 2);
        int bottomCorner = Math.min(sourceCorner, height - topCorner);

        int centerWidth = Math.max(0, width - leftCorner - rightCorner);
        int centerHeight = Math.max(0, height - topCorner - bottomCorner);
        // For the 48x48 region the source center is 48 - 12 = 36 pixels each way. It is stretched
        // to whatever target center is left.
        int sourceCenterWidth = sourceWidth - sourceCorner * 2;
        int sourceCenterHeight = sourceHeight - sourceCorner * 2;

        // Corners are always drawn, possibly shrunk below their source size on tiny panels. Edges
        // and center follow only where space remains.
        blit(graphics, left, top, leftCorner, topCorner,
                sourceLeft, sourceTop, sourceCorner, sourceCorner);
        blit(graphics, left + width - rightCorner, top, rightCorner, topCorner,
                sourceLeft + sourceWidth - sourceCorner, sourceTop, sourceCorner, sourceCorner);
        blit(graphics, left, top + height - bottomCorner, leftCorner, bottomCorner,
                sourceLeft, sourceTop + sourceHeight - sourceCorner, sourceCorner, sourceCorner);
        blit(graphics, left + width - rightCorner, top + height - bottomCorner, rightCorner, bottomCorner,
                sourceLeft + sourceWidth - sourceCorner, sourceTop + sourceHeight - sourceCorner,
                sourceCorner, sourceCorner);

        if (centerWidth > 0) {
            blit(graphics, left + leftCorner, top, centerWidth, topCorner,
                    sourceLeft + sourceCorner, sourceTop, sourceCenterWidth, sourceCorner);
            blit(graphics, left + leftCorner, top + height - bottomCorner, centerWidth, bottomCorner,
                    sourceLeft + sourceCorner, sourceTop + sourceHeight - sourceCorner,
                    sourceCenterWidth, sourceCorner);
        }
        if (centerHeight > 0) {
            blit(graphics, left, top + topCorner, leftCorner, centerHeight,
                    sourceLeft, sourceTop + sourceCorner, sourceCorner, sourceCenterHeight);
            blit(graphics, left + width - rightCorner, top + topCorner, rightCorner, centerHeight,
                    sourceLeft + sourceWidth - sourceCorner, sourceTop + sourceCorner,
                    sourceCorner, sourceCenterHeight);
        }
        if (centerWidth > 0 && centerHeight > 0) {
            blit(graphics, left + leftCorner, top + topCorner, centerWidth, centerHeight,
                    sourceLeft + sourceCorner, sourceTop + sourceCorner,
                    sourceCenterWidth, sourceCenterHeight);
        }
    }

    private static void blit(GuiGraphics graphics, int left, int top, int width, int height,
                             int sourceLeft, int sourceTop, int sourceWidth, int sourceHeight) {
        // Skips zero-size targets and zero-size source pieces, so collapsed edges or a collapsed
        // center draw nothing.
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }

        graphics.m_280411_(LockScreen.GUI_TEXTURE,
                left,
                top,
                width,
                height,
                sourceLeft,
                sourceTop,
                sourceWidth,
                sourceHeight,
                SOURCE_WIDTH,
                SOURCE_TEXTURE_HEIGHT);
    }
}
