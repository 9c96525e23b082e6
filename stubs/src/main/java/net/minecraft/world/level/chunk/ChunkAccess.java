// Stand-in for Minecraft's ChunkAccess: a chunk's block states and block entities, and its save form.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class ChunkAccess {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public Map<BlockPos, BlockState> getBlockStates() {
        return states;
    }

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Returns the old state. A new block drops the old block entity and makes its own, as
     * vanilla does; a new state of the same block keeps the block entity.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        // Vanilla returns null when the state is unchanged and runs the old block's removal and
        // the new one's placement hooks; this stub does neither and always marks the chunk
        // unsaved.
        BlockState old = getBlockState(pos);
        if (state.isAir()) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null && old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(pos).setRemoved();
            blockEntity = null;
        }
        if (blockEntity != null) {
            blockEntity.setBlockState(state);
        } else {
            BlockEntity created = state.m_60734_().newBlockEntity(pos, state);
            if (created != null) {
                setBlockEntity(created);
            }
        }
        unsaved = true;
        return old;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        // Vanilla's LevelChunk first checks that the block there takes a block entity, gives it
        // the level, clears its removed flag and marks any old one at that spot removed; this stub
        // only stores it.
        blockEntities.put(blockEntity.m_58899_(), blockEntity);
    }

    /**
     * The chunk in the form vanilla's chunk serializer gives it: block states and the full
     * metadata tag of each block entity.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", pos.x());
        tag.m_128405_("zPos", pos.z());
        ListTag blocks = new ListTag();
        states.forEach((blockPos, state) -> {
            CompoundTag block = new CompoundTag();
            block.m_128405_("x", blockPos.m_123341_());
            block.m_128405_("y", blockPos.m_123342_());
            block.m_128405_("z", blockPos.m_123343_());
            block.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.m_128359_(property.getName(), name(property, value)));
            block.m_128365_("Properties", properties);
            blocks.add(block);
        });
        tag.m_128365_("blocks", blocks);
        ListTag entities = new ListTag();
        blockEntities.values().forEach(blockEntity -> entities.add(blockEntity.m_187480_()));
        tag.m_128365_("block_entities", entities);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /**
     * Reads the block states of a saved chunk; block entities are left to the caller.
     */
    protected void loadStates(CompoundTag tag) {
        for (Tag element : tag.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) element;
            Block type = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(block.m_128461_("Name")));
            BlockState state = type.defaultBlockState();
            CompoundTag properties = block.m_128469_("Properties");
            for (Property<?> property : type.getProperties()) {
                state = withValue(state, property, properties.m_128461_(property.getName()));
            }
            states.put(new BlockPos(block.m_128451_("x"), block.m_128451_("y"), block.m_128451_("z")), state);
        }
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        T value = property.getValue(name);
        return value == null ? state : state.setValue(property, value);
    }
}
