// Stand-in for Minecraft's LevelRenderer.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/**
 * The stand-in has no lighting engine: every block is lit as in full daylight with no block light.
 */
public final class LevelRenderer {
    private static final int SKY_LIGHT = 15;

    private LevelRenderer() {
    }

    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return SKY_LIGHT << 20;
    }
}
