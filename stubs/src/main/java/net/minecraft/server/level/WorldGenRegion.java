// Stand-in for Minecraft's WorldGenRegion: the view structure pieces get of a chunk being generated.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

public class WorldGenRegion implements LevelAccessor {
    private final ServerLevel level;
    private final ProtoChunk chunk;
    private final RandomSource random;

    public WorldGenRegion(ServerLevel level, ProtoChunk chunk, long seed) {
        this.level = level;
        this.chunk = chunk;
        this.random = RandomSource.create(seed);
    }

    public ServerLevel m_6018_() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public ChunkAccess m_6325_(int x, int z) {
        if (chunk.m_7697_().x() != x || chunk.m_7697_().z() != z) {
            throw new IllegalStateException("Requested chunk unavailable during world generation: " + x + ", " + z);
        }
        return chunk;
    }

    /**
     * Only the chunk being generated counts as inside here, so reads elsewhere give air or null
     * and writes are refused. Vanilla's region also spans neighbouring chunks.
     */
    private boolean contains(BlockPos pos) {
        return pos.m_123341_() >> 4 == chunk.m_7697_().x() && pos.m_123343_() >> 4 == chunk.m_7697_().z();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return contains(pos) ? chunk.m_7702_(pos) : null;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return contains(pos) ? chunk.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state) {
        if (!contains(pos)) {
            return false;
        }
        chunk.setBlockState(pos, state);
        return true;
    }
}
