// Stand-in for Minecraft's ChunkPos and its long packing.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public static long asLong(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    public static long m_151388_(BlockPos pos) {
        return asLong(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public long m_45588_() {
        return asLong(x, z);
    }
}
