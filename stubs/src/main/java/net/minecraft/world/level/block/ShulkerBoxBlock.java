// Stand-in for Minecraft's ShulkerBoxBlock; its menu is the stand-in's ChestMenu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class ShulkerBoxBlock extends BaseEntityBlock {
    public static final DirectionProperty f_56183_ = DirectionProperty.create("facing", Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    public ShulkerBoxBlock() {
        // Takes no dye colour, unlike vanilla's, so only the undyed box exists.
        super(f_56183_);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShulkerBoxBlockEntity(pos, state);
    }
}
