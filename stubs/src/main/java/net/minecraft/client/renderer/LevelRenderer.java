// Stand-in for Minecraft's LevelRenderer. The stand-in has no lighting engine: every block is lit
// as in full daylight with no block light.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public final class LevelRenderer {
    private static final int SKY_LIGHT = 15;

    private LevelRenderer() {
    }

    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return SKY_LIGHT << 20;
    }
}
