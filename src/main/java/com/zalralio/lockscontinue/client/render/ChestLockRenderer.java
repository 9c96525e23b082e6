/*
 * Handles chests with every default placement, so double chests get the centered lock from the
 * base class.
 */
package com.zalralio.lockscontinue.client.render;

import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class ChestLockRenderer extends AbstractLockRenderer {
    @Override
    public boolean supports(BlockState state) {
        return state.m_60734_() instanceof ChestBlock;
    }
}
