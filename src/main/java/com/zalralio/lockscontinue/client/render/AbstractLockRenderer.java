/*
 * Places a lock model on the face of a locked container block. A subclass is chosen through
 * supports, getRenderCenter gives the point passed to applyContainerTransform, which moves the
 * pose stack to that point relative to the camera, pushes out along the lock's facing, rotates
 * toward that face and ends with applyFaceTransform. Subclasses adjust placement by overriding the
 * protected hooks.
 */
package com.zalralio.lockscontinue.client.render;

import com.zalralio.lockscontinue.client.LockManager;
import com.zalralio.lockscontinue.lock.LockData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractLockRenderer {
    /**
     * Both defaults push along the facing, so the net shift from the center is 0.53 - 0.06 = 0.47
     * blocks, just past the half-block face.
     */
    private static final double DEFAULT_FACING_OFFSET = -0.06D;
    private static final double DEFAULT_FACE_DISTANCE = 0.53D;

    public abstract boolean supports(BlockState state);

    public Vec3 getRenderCenter(ClientLevel level, LockManager.LockRecord lock, BlockState state) {
        BlockPos pos = lock.pos();
        // A null result means the block stands alone, so its own center is used.
        BlockPos connected = LockData.getConnectedPos(pos, state);
        if (connected == null) {
            return Vec3.m_82512_(pos);
        }
        // The midpoint of both blocks is used so a double container's lock sits between them; for
        // example, (10,64,5) with (11,64,5) gives (11.0, 64.5, 5.5).
        return new Vec3(
            (pos.m_123341_() + connected.m_123341_()) * 0.5D + 0.5D,
            (pos.m_123342_() + connected.m_123342_()) * 0.5D + 0.5D,
            (pos.m_123343_() + connected.m_123343_()) * 0.5D + 0.5D
        );
    }

    public void applyContainerTransform(PoseStack poseStack, ClientLevel level, Vec3 cameraPosition, Vec3 renderCenter,
        LockManager.LockRecord lock, BlockState state) {
        Direction facing = lock.facing();
        Vec3 worldOffset = getWorldOffset(level, lock, state);
        double facingOffset = getFacingOffset(level, lock, state);
        // Subtracting the camera position puts the translation in camera-relative space, which the
        // pose stack expects.
        poseStack.m_85837_(
            renderCenter.f_82479_ + worldOffset.f_82479_ + facing.m_122429_() * facingOffset - cameraPosition.f_82479_,
            renderCenter.f_82480_ + worldOffset.f_82480_ + facing.m_122430_() * facingOffset - cameraPosition.f_82480_,
            renderCenter.f_82481_ + worldOffset.f_82481_ + facing.m_122431_() * facingOffset - cameraPosition.f_82481_
        );
        // getFaceDistance is called once per axis, so an override should return the same value
        // each time.
        poseStack.m_85837_(
            facing.m_122429_() * getFaceDistance(level, lock, state),
            facing.m_122430_() * getFaceDistance(level, lock, state),
            facing.m_122431_() * getFaceDistance(level, lock, state)
        );
        orientToFacing(poseStack, facing);
        applyFaceTransform(poseStack, level, lock, state, facing);
    }

    protected Vec3 getWorldOffset(ClientLevel level, LockManager.LockRecord lock, BlockState state) {
        return Vec3.f_82478_;
    }

    protected double getFacingOffset(ClientLevel level, LockManager.LockRecord lock, BlockState state) {
        return DEFAULT_FACING_OFFSET;
    }

    protected double getFaceDistance(ClientLevel level, LockManager.LockRecord lock, BlockState state) {
        return DEFAULT_FACE_DISTANCE;
    }

    protected void applyFaceTransform(PoseStack poseStack, ClientLevel level, LockManager.LockRecord lock,
        BlockState state, Direction facing) {
    }

    private static void orientToFacing(PoseStack poseStack, Direction facing) {
        if (facing.m_122434_().m_122479_()) {
            // Horizontal faces turn about Y by 180 minus 90 per step of the 2D index; for example,
            // north (index 2) gives 0 degrees and south (index 0) gives 180.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - facing.m_122416_() * 90.0F));
            return;
        }
        poseStack.m_252781_(Axis.f_252529_.m_252977_(facing == Direction.UP ? -90.0F : 90.0F));
    }
}
