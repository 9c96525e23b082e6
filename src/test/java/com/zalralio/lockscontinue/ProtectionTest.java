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

class ProtectionTest {
    @Test
    void lockedContainersResistBreakingExplosionsHoppersAndItemHandlersUntilPicked() {
        TestWorld world = TestWorld.create();
        BlockPos chest = world.chest(new BlockPos(2, 65, 0));
        BlockPos openChest = world.chest(new BlockPos(2, 65, 3));
        BlockPos other = world.chest(new BlockPos(-2, 64, 0));
        BlockPos barrel = world.barrel(new BlockPos(-4, 64, 4), Direction.UP);
        BlockPos openBarrel = world.barrel(new BlockPos(-4, 64, 6), Direction.UP);
        for (BlockPos pos : List.of(chest, other, barrel)) {
            world.installLock(pos, "Rotary Lock");
        }

        assertFalse(world.mc.breakBlock(chest));
        world.mc.setCreative(true);
        assertFalse(world.mc.breakBlock(chest));
        world.mc.setSneaking(true);
        assertTrue(world.mc.breakBlock(other));
        assertNull(world.level.m_7702_(other));
        world.mc.setSneaking(false);
        world.mc.setCreative(false);

        Container under = hopper(world, chest.below(), Direction.DOWN);
        Container openUnder = hopper(world, openChest.below(), Direction.DOWN);
        Container beside = hopper(world, chest.m_121945_(Direction.NORTH), Direction.SOUTH);
        Container intoBarrel = hopper(world, barrel.m_121945_(Direction.WEST), Direction.EAST);
        Container intoOpenBarrel = hopper(world, openBarrel.m_121945_(Direction.WEST), Direction.EAST);
        for (BlockPos pos : List.of(chest, openChest)) {
            ((Container) world.level.m_7702_(pos)).m_6836_(0, new ItemStack(Items.STONE, 3));
        }
        world.mc.tick();
        assertEquals(List.of(0, 1, 3, 3, 2), count(under, openUnder, beside, intoBarrel, intoOpenBarrel));
        assertEquals(List.of(false, true), List.of(handler(world, barrel), handler(world, openBarrel)));

        BlockPos stone = barrel.m_121945_(Direction.SOUTH);
        world.level.setBlock(stone, Blocks.STONE.defaultBlockState());
        world.level.explode(Vec3.m_82512_(stone), 2.5F);
        assertNotNull(world.level.m_7702_(barrel));
        assertNull(world.level.m_7702_(openBarrel));
        assertTrue(world.level.m_8055_(stone).isAir());

        world.pickRotary(chest, 0);
        world.pickRotary(barrel, 0);
        world.mc.tick();
        assertEquals(List.of(1, 2), count(under, beside));
        assertTrue(handler(world, barrel));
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
        boolean present = container.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent();
        for (Direction side : Direction.values()) {
            assertEquals(present, container.getCapability(ForgeCapabilities.ITEM_HANDLER, side).isPresent());
        }
        return present;
    }
}
