// Stand-in for Minecraft's LevelChunk: a chunk loaded in a level.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    /**
     * A generated chunk becomes a level chunk with the same states and block entities.
     */
    public LevelChunk(Level level, ProtoChunk proto) {
        this(level, proto.m_7697_());
        getBlockStates().putAll(proto.getBlockStates());
        proto.m_62954_().values().forEach(this::setBlockEntity);
        m_8092_(proto.isUnsaved());
    }

    /**
     * As vanilla: each block entity is built from its saved tag (its load runs with no level
     * yet), then joins the chunk and gets the level.
     */
    public static LevelChunk load(Level level, CompoundTag tag) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(tag.m_128451_("xPos"), tag.m_128451_("zPos")));
        chunk.loadStates(tag);
        for (Tag element : tag.m_128437_("block_entities", 10)) {
            CompoundTag entityTag = (CompoundTag) element;
            BlockPos pos = new BlockPos(entityTag.m_128451_("x"), entityTag.m_128451_("y"), entityTag.m_128451_("z"));
            BlockEntity blockEntity = BlockEntity.loadStatic(pos, chunk.getBlockState(pos), entityTag);
            if (blockEntity != null) {
                chunk.setBlockEntity(blockEntity);
            }
        }
        return chunk;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        super.setBlockEntity(blockEntity);
    }

    public void clearAllBlockEntities() {
        new ArrayList<>(m_62954_().values()).forEach(BlockEntity::setRemoved);
    }
}
