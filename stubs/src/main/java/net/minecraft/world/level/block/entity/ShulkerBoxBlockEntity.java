// Stand-in for Minecraft's ShulkerBoxBlockEntity: a 27-slot container.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlockEntity extends RandomizableContainerBlockEntity {
    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        // Unlike vanilla's, this box is no WorldlyContainer that refuses nested shulker boxes.
        super(pos, state, 27);
    }
}
