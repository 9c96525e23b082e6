// Stand-in for Minecraft's BlockEntity with Forge's additions.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Persistent data saved under "ForgeData", update tags and packets, and capabilities.
 */
public abstract class BlockEntity {
    private final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;
    private CompoundTag customPersistentData;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    /**
     * Builds the block entity of the state's block and loads the saved tag into it, with no level.
     */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag) {
        // Vanilla chooses the type from the tag's id; this stub ignores the id and asks the
        // state's block.
        BlockEntity blockEntity = state.m_60734_().newBlockEntity(pos, state);
        if (blockEntity != null) {
            blockEntity.load(tag);
        }
        return blockEntity;
    }

    public BlockPos m_58899_() {
        return worldPosition;
    }

    public BlockState m_58900_() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level m_58904_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean m_58901_() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    public void m_6596_() {
        if (level != null) {
            // Vanilla also updates neighbouring comparators here; this stub does not.
            level.blockEntityChanged(worldPosition);
        }
    }

    public CompoundTag getPersistentData() {
        if (customPersistentData == null) {
            customPersistentData = new CompoundTag();
        }
        return customPersistentData;
    }

    public void load(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", 10)) {
            customPersistentData = tag.m_128469_("ForgeData");
        }
    }

    protected void saveAdditional(CompoundTag tag) {
    }

    public final CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        if (customPersistentData != null) {
            tag.m_128365_("ForgeData", customPersistentData.m_6426_());
        }
        return tag;
    }

    public final CompoundTag m_187480_() {
        CompoundTag tag = saveWithoutMetadata();
        // Vanilla writes the block entity type's id here; this stub writes the id of the block.
        tag.m_128359_("id", BuiltInRegistries.f_256975_.m_7981_(blockState.m_60734_()).toString());
        tag.m_128405_("x", worldPosition.m_123341_());
        tag.m_128405_("y", worldPosition.m_123342_());
        tag.m_128405_("z", worldPosition.m_123343_());
        return tag;
    }

    public CompoundTag getUpdateTag() {
        return new CompoundTag();
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /**
     * Forge's default: the client loads the tag a block entity data packet carries.
     */
    public void onDataPacket(ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            load(tag);
        }
    }

    /**
     * Forge's default: the client loads the update tag sent with its chunk.
     */
    public void handleUpdateTag(CompoundTag tag) {
        load(tag);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Forge also answers capabilities attached by other mods here; this stub has none, so the
        // result is always empty.
        return LazyOptional.empty();
    }
}
