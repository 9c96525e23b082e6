/*
 * Exercises installing locks through the selection screen: a chosen type and difficulty lock both
 * halves of a double chest with one shared instance and use up one lock item, while an already
 * locked container, a player too far away and a creative player each take their own path.
 */
package com.zalralio.lockscontinue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralio.lockscontinue.client.LockSelectionScreen;
import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.lock.LockData;
import com.zalralio.lockscontinue.lock.LockInstance;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class LockInstallTest {
    private static void sneakUseLock(TestWorld world, BlockPos pos) {
        world.mc.setSneaking(true);
        world.mc.useItemOn(InteractionHand.MAIN_HAND, pos);
    }

    private static LockInstance lock(TestWorld world, BlockPos pos) {
        return LockData.getLockInstance(world.level.m_7702_(pos));
    }

    @Test
    void installingThroughTheScreenLocksBothHalvesOfADoubleChest() {
        TestWorld world = TestWorld.create();
        BlockPos left = world.doubleChest(new BlockPos(2, 64, 0));
        // Two locks are held, so the single one left afterwards shows exactly one was consumed.
        ItemStack held = world.hold(new ItemStack(ModItems.LOCK.get(), 2));

        sneakUseLock(world, left);
        assertInstanceOf(LockSelectionScreen.class, world.mc.f_91080_);
        assertTrue(world.screenTexts().containsAll(List.of("Simple", "Normal", "Hard", "Expert", "Master")));
        world.clickText("Rotary Lock");
        world.clickText("Hard");
        world.clickText("Install");

        assertNull(world.mc.f_91080_);
        LockInstance instance = lock(world, left);
        assertEquals(new ResourceLocation("lockscontinue", "rotary"), instance.lockType());
        assertEquals(new ResourceLocation("lockscontinue", "hard"), instance.difficulty());
        assertNotNull(instance.rewardSnapshot());
        // The right half returns an equal instance, so one install covers both halves.
        assertEquals(instance, lock(world, left.offset(1, 0, 0)));
        assertEquals(1, held.m_41613_());
    }

    @Test
    void lockedContainersAndFarPlayersAreRefusedAndCreativeKeepsTheLockItem() {
        TestWorld world = TestWorld.create();
        world.mc.setCreative(true);
        BlockPos barrel = world.barrel(new BlockPos(-2, 64, 0), Direction.UP);
        BlockPos shulker = world.shulkerBox(new BlockPos(1, 64, 0));
        ItemStack held = world.hold(ModItems.LOCK.get());

        sneakUseLock(world, barrel);
        // Clicking Install with no other choice gives the pin type.
        world.clickText("Install");
        assertEquals(new ResourceLocation("lockscontinue", "pin"), lock(world, barrel).lockType());
        sneakUseLock(world, barrel);
        // A second sneak-use on a locked container opens no screen and only sends the refusal
        // message.
        assertNull(world.mc.f_91080_);
        assertEquals("This container is already locked.", world.messages().get(world.messages().size() - 1));

        sneakUseLock(world, shulker);
        // Standing at x 10.5 puts the player nine blocks along x from the shulker box's centre;
        // the install fails, the screen stays open with an error, and no lock is written.
        world.mc.moveTo(10.5, 64, 0.5);
        world.clickText("Install");
        assertInstanceOf(LockSelectionScreen.class, world.mc.f_91080_);
        assertTrue(world.screenTexts().contains("The lock could not be installed"));
        assertNull(lock(world, shulker));

        // Back beside the box, the same open screen installs successfully.
        world.mc.moveTo(0.5, 64, 0.5);
        world.clickText("Install");
        assertNull(world.mc.f_91080_);
        assertNotNull(lock(world, shulker));
        // The creative player still holds the one lock item.
        assertEquals(1, held.m_41613_());
    }
}
