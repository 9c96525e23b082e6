// Stand-in for Minecraft's BaseEntityBlock, here for the chest, barrel and shulker box: using one opens its menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BaseEntityBlock extends Block {
    protected BaseEntityBlock(Property<?>... properties) {
        super(properties);
    }

    protected Container getContainer(BlockState state, Level level, BlockPos pos) {
        return level.m_7702_(pos) instanceof Container container ? container : null;
    }

    @Override
    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Vanilla's BaseEntityBlock defines no use; here it opens the container for chest, barrel
        // and shulker box alike, without the checks, stats and piglin anger those blocks add in
        // vanilla.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        Container container = getContainer(state, level, pos);
        if (container != null) {
            player.openMenu(container);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public abstract BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
