// Stand-in for Minecraft's Level: loaded chunks of block states and block entities, and game time.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements LevelAccessor, BlockAndTintGetter {
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(new ResourceLocation("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, new ResourceLocation("overworld"));

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final RandomSource random = RandomSource.create();
    protected long gameTime;
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.f_46443_ = clientSide;
        this.dimension = dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public RandomSource m_213780_() {
        return random;
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    protected void addChunk(LevelChunk chunk) {
        chunks.put(chunk.m_7697_().m_45588_(), chunk);
    }

    protected LevelChunk removeChunk(ChunkPos pos) {
        return chunks.remove(pos.m_45588_());
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Unloaded chunks read as air here; Minecraft's loads the chunk and gives void air outside
        // the build height.
        LevelChunk chunk = getChunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = getChunkAt(pos);
        // Null for unloaded chunks; Minecraft's loads them, on the server thread.
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    /**
     * Sets a block in a loaded chunk, replacing or creating its block entity as the block needs.
     */
    public boolean setBlock(BlockPos pos, BlockState state) {
        LevelChunk chunk = getChunkAt(pos);
        if (chunk == null) {
            return false;
        }
        // No neighbour updates, client sync or lighting follow, unlike Minecraft's; subclasses get
        // only the blockChanged hook.
        BlockState old = chunk.setBlockState(pos, state);
        if (!old.equals(state)) {
            blockChanged(pos, old, state);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos) {
        // Always air here; Minecraft's leaves any fluid's own block.
        return setBlock(pos, Blocks.AIR.defaultBlockState());
    }

    protected void blockChanged(BlockPos pos, BlockState old, BlockState state) {
    }

    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = getChunkAt(pos);
        if (chunk != null) {
            chunk.m_8092_(true);
        }
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public abstract void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
}
