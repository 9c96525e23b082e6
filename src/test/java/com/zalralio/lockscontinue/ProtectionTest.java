/*
 * Checks that an installed lock shields a container from breaking, explosions, hoppers and Forge
 * item handlers, and that picking the lock removes that protection. The test locks a single chest,
 * a second chest, a barrel and a double chest, and keeps an unlocked chest and an unlocked barrel
 * nearby for contrast. It then compares hopper contents after one tick. The helpers place a loaded
 * hopper, sum a container's item counts and read the item handler capability.
 */
package com.zalralio.lockscontinue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ProtectionTest {
    @Test
    void lockedContainersResistBreakingExplosionsHoppersAndItemHandlersUntilPicked() {
        TestWorld world = TestWorld.create();
        BlockPos chest = world.chest(new BlockPos(2, 65, 0));
        BlockPos openChest = world.chest(new BlockPos(2, 65, 3));
        BlockPos other = world.chest(new BlockPos(-2, 64, 0));
        BlockPos barrel = world.barrel(new BlockPos(-4, 64, 4), Direction.UP);
        BlockPos openBarrel = world.barrel(new BlockPos(-4, 64, 6), Direction.UP);
        BlockPos pair = world.doubleChest(new BlockPos(5, 64, -3));
        for (BlockPos pos : List.of(chest, other, barrel, pair)) {
            world.installLock(pos, "Rotary Lock");
        }

        // Neither survival nor creative breaks a locked chest; creative while sneaking does, and
        // that also removes its block entity.
        assertFalse(world.mc.breakBlock(chest));
        world.mc.setCreative(true);
        assertFalse(world.mc.breakBlock(chest));
        world.mc.setSneaking(true);
        assertTrue(world.mc.breakBlock(other));
        assertNull(world.level.m_7702_(other));
        world.mc.setSneaking(false);
        world.mc.setCreative(false);

        // Downward hoppers start with a count of 0, so any item in them was pulled from the chest
        // above; the others start with 3 sticks to push sideways into the container they face.
        Container under = hopper(world, chest.below(), Direction.DOWN);
        Container openUnder = hopper(world, openChest.below(), Direction.DOWN);
        Container beside = hopper(world, chest.m_121945_(Direction.NORTH), Direction.SOUTH);
        Container intoBarrel = hopper(world, barrel.m_121945_(Direction.WEST), Direction.EAST);
        Container intoOpenBarrel = hopper(world, openBarrel.m_121945_(Direction.WEST), Direction.EAST);
        for (BlockPos pos : List.of(chest, openChest)) {
            ((Container) world.level.m_7702_(pos)).m_6836_(0, new ItemStack(Items.STONE, 3));
        }
        world.mc.tick();
        // After one tick, nothing leaves the locked chest and one stone leaves the open one. The
        // hopper beside the locked chest and the one feeding the locked barrel keep all 3, and the
        // one feeding the open barrel pushes one. Only the open barrel and the open chest expose
        // an item handler.
        assertEquals(List.of(0, 1, 3, 3, 2), count(under, openUnder, beside, intoBarrel, intoOpenBarrel));
        assertEquals(List.of(false, true, false, false, false, true), List.of(handler(world, barrel), handler(world, openBarrel),
                handler(world, chest), handler(world, pair), handler(world, pair.m_121945_(Direction.EAST)), handler(world, openChest)));

        BlockPos stone = barrel.m_121945_(Direction.SOUTH);
        world.level.setBlock(stone, Blocks.STONE.defaultBlockState());
        // A blast of 2.5 at the stone between the two barrels clears the stone and the open barrel
        // but leaves the locked barrel.
        world.level.explode(Vec3.m_82512_(stone), 2.5F);
        assertNotNull(world.level.m_7702_(barrel));
        assertNull(world.level.m_7702_(openBarrel));
        assertTrue(world.level.m_8055_(stone).isAir());

        // Each lock is picked and its screen closed before the next; a tick later each hopper at
        // the chest moves one item, and handlers appear on the barrel and both halves of the pair.
        for (BlockPos pos : List.of(chest, barrel, pair)) {
            world.pickRotary(pos, 0);
            world.mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
        }
        world.mc.tick();
        assertEquals(List.of(1, 2), count(under, beside));
        assertTrue(handler(world, barrel) && handler(world, pair));
        ((Container) world.level.m_7702_(pair)).m_6836_(4, new ItemStack(Items.STONE, 2));
        var pairHandler = world.level.m_7702_(pair).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElse(null);
        // Asking for 5 from slot 4 of the pair through its top-side handler returns the 2 present
        // and empties the slot.
        assertEquals(2, pairHandler.extractItem(4, 5, false).m_41613_());
        assertTrue(((Container) world.level.m_7702_(pair)).m_8020_(4).m_41619_());
        // Creative mode was switched off above, so this break of the now-picked chest succeeds in
        // survival.
        assertTrue(world.mc.breakBlock(chest));
    }

    private static Container hopper(TestWorld world, BlockPos pos, Direction facing) {
        world.level.setBlock(pos, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.f_54021_, facing));
        Container hopper = (Container) world.level.m_7702_(pos);
        hopper.m_6836_(0, new ItemStack(Items.STICK, facing == Direction.DOWN ? 0 : 3));
        return hopper;
    }

    private static List<Integer> count(Container... containers) {
        return Arrays.stream(containers)
                .map(c -> IntStream.range(0, c.m_6643_()).map(slot -> c.m_8020_(slot).m_41613_()).sum()).toList();
    }

    private static boolean handler(TestWorld world, BlockPos pos) {
        BaseContainerBlockEntity container = (BaseContainerBlockEntity) world.level.m_7702_(pos);
        // Reads the capability with no side, then asserts that each of the six sides gives the
        // same answer, so one result covers them all.
        boolean present = container.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent();
        for (Direction side : Direction.values()) {
            assertEquals(present, container.getCapability(ForgeCapabilities.ITEM_HANDLER, side).isPresent());
        }
        return present;
    }
}
