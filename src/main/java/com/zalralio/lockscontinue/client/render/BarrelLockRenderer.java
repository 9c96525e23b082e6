/*
 * Handles barrels and lifts the lock slightly, while keeping the default distance and orientation
 * from the base renderer.
 */
package com.zalralio.lockscontinue.client.render;

import com.zalralio.lockscontinue.client.LockManager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class BarrelLockRenderer extends AbstractLockRenderer {
    private static final double HEIGHT_OFFSET = 0.1D;

    @Override
    public boolean supports(BlockState state) {
        return state.m_60734_() instanceof BarrelBlock;
    }

    @Override
    protected Vec3 getWorldOffset(ClientLevel level, LockManager.LockRecord lock, BlockState state) {
        // The lift is in world space, so it stays vertical whatever way the barrel faces.
        return new Vec3(0.0D, HEIGHT_OFFSET, 0.0D);
    }
}
