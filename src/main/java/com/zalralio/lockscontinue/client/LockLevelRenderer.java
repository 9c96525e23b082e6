/*
 * Draws the lock item on every tracked locked container within 64 blocks of the camera, after
 * block entities are rendered. For each position from LockManager, it takes the first renderer
 * whose supports accepts the block state and lets that renderer position the item on the
 * container. It then adds a short two-way swing if shake has recorded one for that lock. Shakes
 * are kept in SHAKES, keyed by the lock's position, and are removed during rendering once their
 * time has run out.
 */
package com.zalralio.lockscontinue.client;

import com.zalralio.lockscontinue.LocksContinue;
import com.zalralio.lockscontinue.client.render.AbstractLockRenderer;
import com.zalralio.lockscontinue.client.render.BarrelLockRenderer;
import com.zalralio.lockscontinue.client.render.ChestLockRenderer;
import com.zalralio.lockscontinue.client.render.ShulkerLockRenderer;
import com.zalralio.lockscontinue.lock.LockData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = LocksContinue.MODID,
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class LockLevelRenderer {
    /**
     * Compared against squared distance, so no square root is needed per lock.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 64.0D * 64.0D;
    /**
     * Measured in level ticks. Partial ticks are added in getShakeAngle so the swing moves
     * smoothly between ticks.
     */
    private static final float SHAKE_DURATION_TICKS = 8.0F;
    private static final float SHAKE_ANGLE = 65.0F;
    /**
     * The key is the lock record's position, which is the same key that getShakeAngle looks up
     * when rendering.
     */
    private static final Map<BlockPos, ShakeState> SHAKES = new ConcurrentHashMap<>();
    /**
     * Order matters, because findRenderer returns the first renderer that supports the state.
     */
    private static final List<AbstractLockRenderer> CONTAINER_RENDERERS = List.of(
            new ChestLockRenderer(),
            new BarrelLockRenderer(),
            new ShulkerLockRenderer()
    );

    private LockLevelRenderer() {
    }

    public static void shake(BlockPos pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        LockManager.LockRecord lock = LockManager.getLoadedLock(level, pos);
        // A click on either half of a connected container maps to the tracked record's position,
        // so the rendered lock is the one that shakes. With no record, the clicked position is
        // used.
        BlockPos visualPos = lock == null ? pos : lock.pos();
        // The parity of the position's m_121878_ value picks the first swing direction, so a given
        // block always swings the same way first.
        float direction = (visualPos.m_121878_() & 1L) == 0L ? 1.0F : -1.0F;
        // Replaces any shake already running at that position, restarting its animation from the
        // current tick.
        SHAKES.put(visualPos.m_7949_(), new ShakeState(level.m_46467_(), direction));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            render(event.getPoseStack(), event.getPartialTick(), event.getCamera(),
                    Minecraft.m_91087_().m_91269_().m_110104_());
        }
    }

    public static void render(PoseStack poseStack, float partialTick, Camera camera,
                              MultiBufferSource.BufferSource bufferSource) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        Vec3 cameraPos = camera.m_90583_();
        // Keys are revalidated through getLoadedLock, which skips records from unloaded chunks or
        // from a level that is no longer current.
        for (BlockPos pos : LockManager.lockedPositions()) {
            LockManager.LockRecord lock = LockManager.getLoadedLock(level, pos);
            if (lock == null) {
                continue;
            }

            BlockState state = level.m_8055_(lock.pos());
            AbstractLockRenderer lockRenderer = findRenderer(state);
            if (lockRenderer == null) {
                continue;
            }

            Vec3 renderCenter = lockRenderer.getRenderCenter(level, lock, state);
            double dx = renderCenter.f_82479_ - cameraPos.f_82479_;
            double dy = renderCenter.f_82480_ - cameraPos.f_82480_;
            double dz = renderCenter.f_82481_ - cameraPos.f_82481_;
            // For example, a center 40 blocks away gives 1600, which is within 4096 and drawn. At
            // 65 blocks, 4225 is skipped.
            if (dx * dx + dy * dy + dz * dz <= MAX_RENDER_DISTANCE_SQR) {
                renderLock(minecraft, level, poseStack, partialTick, cameraPos, lock, state,
                        lockRenderer, renderCenter, bufferSource);
            }
        }
    }

    private static void renderLock(Minecraft minecraft, ClientLevel level, PoseStack poseStack,
                                   float partialTick, Vec3 cameraPos, LockManager.LockRecord lock,
                                   BlockState state, AbstractLockRenderer lockRenderer,
                                   Vec3 renderCenter, MultiBufferSource.BufferSource bufferSource) {
        BlockPos pos = lock.pos();
        ItemStack lockStack = new ItemStack(LockData.lockItem(lock.variant()));
        float shakeAngle = getShakeAngle(level, pos, partialTick);

        // The push and pop bracket every transform, so each lock starts from the same shared pose.
        poseStack.m_85836_();
        lockRenderer.applyContainerTransform(poseStack, level, cameraPos, renderCenter, lock, state);
        // Rotate around a pivot slightly above the item origin.
        poseStack.m_85837_(0.0D, 0.08D, 0.0D);
        // The swing is applied before scaling, so the 0.08 pivot offset is in unscaled units.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(shakeAngle));
        poseStack.m_85837_(0.0D, -0.08D, 0.0D);
        // The lock item is drawn at half its fixed-display size.
        poseStack.m_85841_(0.50F, 0.50F, 0.50F);

        // Light is sampled at the lock record's block, not at the computed render center.
        int light = LevelRenderer.m_109541_(level, pos);
        minecraft.m_91291_().m_269128_(
                lockStack,
                ItemDisplayContext.FIXED,
                light,
                OverlayTexture.f_118083_,
                poseStack,
                bufferSource,
                level,
                pos.hashCode()
        );
        poseStack.m_85849_();
    }

    private static AbstractLockRenderer findRenderer(BlockState state) {
        for (AbstractLockRenderer renderer : CONTAINER_RENDERERS) {
            if (renderer.supports(state)) {
                return renderer;
            }
        }
        return null;
    }

    private static float getShakeAngle(ClientLevel level, BlockPos pos, float partialTick) {
        ShakeState shake = SHAKES.get(pos);
        if (shake == null) {
            return 0.0F;
        }

        // For example, a shake started at tick 100, rendered at tick 103 with a partial tick of
        // 0.5, gives progress 3.5 / 8 = 0.4375.
        float progress = (level.m_46467_() - shake.startTick + partialTick) / SHAKE_DURATION_TICKS;
        // Expired shakes are removed lazily, only when their lock is next rendered.
        if (progress >= 1.0F) {
            SHAKES.remove(pos);
            return 0.0F;
        }

        // Swing one way during the first half, then the other way during the second half.
        if (progress < 0.5F) {
            // The curve runs from 0 through the control value and back to 0, peaking at t = 0.5
            // with 2 * 0.5 * 0.5 * 65 = 32.5 degrees. The visible swing is therefore half of
            // SHAKE_ANGLE.
            return quadraticBezier(0.0F, shake.direction * SHAKE_ANGLE, 0.0F, progress * 2.0F);
        }
        // The second half mirrors the first in the opposite direction and returns to 0 as progress
        // reaches 1.
        return quadraticBezier(0.0F, -shake.direction * SHAKE_ANGLE, 0.0F, (progress - 0.5F) * 2.0F);
    }

    private static float quadraticBezier(float start, float control, float end, float progress) {
        float inverse = 1.0F - progress;
        // Quadratic Bezier weighting: (1-t)^2 for start, 2(1-t)t for control and t^2 for end.
        return inverse * inverse * start + 2.0F * inverse * progress * control + progress * progress * end;
    }

    /**
     * startTick is the level's m_46467_ value when the shake began, and direction is +1 or -1.
     */
    private record ShakeState(long startTick, float direction) {
    }
}
