// Stand-in for Minecraft's BlockHitResult: where a block was clicked.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final BlockPos pos;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
