// Stand-in for Minecraft's ChestBlock: FACING and TYPE, and double chests opened as one container.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends BaseEntityBlock {
    public static final DirectionProperty f_51478_ = DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.create("type", ChestType.class);

    public ChestBlock() {
        super(f_51478_, f_51479_);
    }

    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    @Override
    protected Container getContainer(BlockState state, Level level, BlockPos pos) {
        Container container = super.getContainer(state, level, pos);
        if (container == null || state.m_61143_(f_51479_) == ChestType.SINGLE) {
            return container;
        }
        BlockPos otherPos = pos.m_121945_(m_51584_(state));
        BlockState other = level.m_8055_(otherPos);
        // Vanilla also requires the neighbour to be the same block, with the opposite half and the
        // same facing, and gives one half alone when the chest is blocked; this stub checks only
        // that the neighbour is a chest that is not single.
        if (!(other.m_60734_() instanceof ChestBlock) || other.m_61143_(f_51479_) == ChestType.SINGLE
                || !(level.m_7702_(otherPos) instanceof Container otherContainer)) {
            return container;
        }
        // As in vanilla, the RIGHT half comes first in the combined container.
        return state.m_61143_(f_51479_) == ChestType.RIGHT
                ? new CompoundContainer(container, otherContainer)
                : new CompoundContainer(otherContainer, container);
    }
}
