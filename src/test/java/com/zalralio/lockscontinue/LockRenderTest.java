/*
 * Checks that locks installed on the server reach the client's LockManager and are drawn as lock
 * items on the front of chests, barrels and shulker boxes, that drawing follows chunk unloads and
 * reloads and ends on leaving the level, and that a wrong click plays a rattle and a short swing.
 */
package com.zalralio.lockscontinue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zalralio.lockscontinue.client.LockManager;
import com.zalralio.lockscontinue.client.render.AbstractLockRenderer;
import com.zalralio.lockscontinue.client.render.BarrelLockRenderer;
import com.zalralio.lockscontinue.client.render.ChestLockRenderer;
import com.zalralio.lockscontinue.client.render.ShulkerLockRenderer;
import com.zalralio.lockscontinue.lock.LockData;

import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.AxisAngle4f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class LockRenderTest {
    @Test
    void locksSyncToTheClientAndAreDrawnAtTheirContainersFront() {
        TestWorld world = TestWorld.create();
        BlockPos doubleChest = world.doubleChest(new BlockPos(-3, 64, 3));
        BlockPos chest = world.chest(new BlockPos(0, 64, 3));
        BlockPos barrel = world.barrel(new BlockPos(2, 64, 3), Direction.UP);
        BlockPos shulker = world.shulkerBox(new BlockPos(4, 64, 3));
        // This unlocked barrel beside the others must draw nothing.
        world.barrel(new BlockPos(6, 64, 3), Direction.UP);
        // The far chest is locked from beside it, then the player returns to the origin; only the
        // four nearby locks are expected in the frame, with the double chest's two halves drawn
        // once.
        BlockPos far = world.chest(new BlockPos(65, 64, 0));
        Map<BlockPos, String> locks = Map.of(doubleChest, "Pin Lock", chest, "Rotary Lock", barrel, "Pipe Lock", shulker, "Memory Lock");
        locks.forEach(world::installLock);
        world.mc.moveTo(64.5D, 64.0D, 0.5D);
        world.installLock(far, "Rotary Lock");
        world.mc.moveTo(0.5D, 64.0D, 0.5D);

        ClientLevel client = world.mc.f_91073_;
        // The east half of the double chest also reports a lock on the client.
        assertTrue(LockData.hasLock(client.m_7702_(doubleChest.m_121945_(Direction.EAST))));
        world.frame();
        List<ItemRenderer.RenderedItem> drawn = world.mc.m_91291_().rendered();
        assertEquals(4, drawn.size());
        locks.forEach((pos, type) -> {
            Vector3f expected = placement(client, pos, world);
            ItemRenderer.RenderedItem lock = drawn.stream()
                    .filter(d -> d.pose().getTranslation(new Vector3f()).distance(expected) < 1.0E-4F).findFirst().orElseThrow();
            // Each lock item's id is the type name lowercased with spaces turned into underscores,
            // so Pin Lock expects lockscontinue:pin_lock.
            assertEquals(new ResourceLocation("lockscontinue", type.toLowerCase().replace(' ', '_')),
                    BuiltInRegistries.f_257033_.m_7981_(lock.stack().m_41720_()));
        });

        // Picking the rotary chest with no mistakes removes its lock, leaving three to draw.
        world.pickRotary(chest, 0);
        world.mc.tick();
        world.frame();
        assertEquals(3, world.mc.m_91291_().rendered().size());
    }

    @Test
    void theRegistryFollowsChunksAndLevelsAndAWrongClickShakesTheLock() {
        TestWorld world = TestWorld.create();
        BlockPos chest = world.doubleChest(new BlockPos(2, 64, 3));
        world.installLock(chest, "Rotary Lock");
        Matrix4f still = drawnPose(world);

        // Shifting by 4 turns block coordinates into 16-block chunk coordinates, so the chest at x
        // 2, z 3 is in chunk 0, 0, the same chunk the server then unloads and reloads.
        world.mc.f_91073_.unloadChunk(new ChunkPos(chest.m_123341_() >> 4, chest.m_123343_() >> 4));
        world.frame();
        assertTrue(world.mc.m_91291_().rendered().isEmpty());
        world.level.unloadChunk(0, 0);
        world.level.loadChunk(0, 0);
        world.mc.runNetwork();
        // After the reload reaches the client the lock is drawn at exactly its earlier pose.
        assertTrue(still.equals(drawnPose(world), 1.0E-5F));

        world.hold(ItemStack.f_41583_);
        // An empty hand on the east half is a wrong click.
        world.mc.useItemOn(InteractionHand.MAIN_HAND, chest.m_121945_(Direction.EAST));
        assertTrue(world.mc.m_91106_().played().stream()
                .anyMatch(sound -> sound.sound().getLocation().toString().equals("lockscontinue:lock_rattle")));
        world.mc.tick();
        AxisAngle4f turn = new AxisAngle4f(new Matrix4f(still).invert().mul(drawnPose(world)).getNormalizedRotation(new Quaternionf()));
        // The swing turns about the z axis only; 65 × 2 × 0.75 × 0.25 is 24.375 degrees after one
        // tick.
        assertEquals(1.0F, Math.abs(turn.z), 1.0E-5F);
        // One tick of eight: the Bezier swing towards 65 degrees at t = 1/4.
        assertEquals(65.0D * 2 * 0.75D * 0.25D, Math.toDegrees(turn.angle), 1.0E-3D);
        // Seven more ticks finish the eight-tick swing and return the lock to its resting pose.
        world.mc.tick(7);
        assertTrue(still.equals(drawnPose(world), 1.0E-5F));

        world.mc.leave();
        assertTrue(LockManager.lockedPositions().isEmpty());
    }

    /**
     * Each call expects exactly one drawn lock and returns its pose.
     */
    private static Matrix4f drawnPose(TestWorld world) {
        world.frame();
        List<ItemRenderer.RenderedItem> drawn = world.mc.m_91291_().rendered();
        assertEquals(1, drawn.size());
        return drawn.get(0).pose();
    }

    /**
     * Picks the renderer that supports the block state and replays its transform with eyes at
     * player Y + 1.62, then shifts the pose translation by the eye-to-centre difference and
     * requires its dot product with the container's facing to exceed 0.45, so the lock sits on the
     * front.
     */
    private static Vector3f placement(ClientLevel client, BlockPos pos, TestWorld world) {
        LockManager.LockRecord record = LockManager.getLoadedLock(client, pos);
        BlockState state = client.m_8055_(pos);
        AbstractLockRenderer renderer = List.of(new ChestLockRenderer(), new BarrelLockRenderer(), new ShulkerLockRenderer())
                .stream().filter(r -> r.supports(state)).findFirst().orElseThrow();
        Vec3 center = renderer.getRenderCenter(client, record, state);
        Vec3 eyes = new Vec3(world.mc.player.getX(), world.mc.player.getY() + 1.62D, world.mc.player.getZ());
        PoseStack pose = new PoseStack();
        renderer.applyContainerTransform(pose, client, eyes, center, record, state);
        Vector3f placed = pose.pose().getTranslation(new Vector3f());
        Vector3f front = new Vector3f(placed).add((float) (eyes.f_82479_ - center.f_82479_), (float) (eyes.f_82480_ - center.f_82480_),
                (float) (eyes.f_82481_ - center.f_82481_));
        Direction facing = LockData.getContainerFacing(state);
        assertTrue(front.dot(facing.m_122429_(), facing.m_122430_(), facing.m_122431_()) > 0.45F);
        return placed;
    }
}
