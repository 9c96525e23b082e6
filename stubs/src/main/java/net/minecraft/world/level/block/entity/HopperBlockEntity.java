// Stand-in for Minecraft's HopperBlockEntity as Forge patches it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every 8 ticks it pushes one item into the container it faces (ejectItems) and pulls one item
 * from the container above (suckInItems).
 */
public class HopperBlockEntity extends RandomizableContainerBlockEntity implements Hopper {
    private int cooldownTime = -1;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 5);
    }

    @Override
    public double m_6343_() {
        return m_58899_().m_123341_() + 0.5D;
    }

    @Override
    public double m_6358_() {
        return m_58899_().m_123342_() + 0.5D;
    }

    @Override
    public double m_6446_() {
        return m_58899_().m_123343_() + 0.5D;
    }

    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        hopper.cooldownTime--;
        if (hopper.cooldownTime > 0) {
            return;
        }
        hopper.cooldownTime = 0;
        boolean moved = false;
        // Vanilla skips the move on the client and while the block's enabled property is off; this
        // stub has neither check.
        if (!hopper.isEmpty()) {
            moved = ejectItems(level, pos, state, hopper);
        }
        if (!hopper.isFull()) {
            moved |= suckInItems(level, hopper);
        }
        if (moved) {
            hopper.cooldownTime = 8;
        }
    }

    private boolean isFull() {
        for (int slot = 0; slot < m_6643_(); slot++) {
            ItemStack stack = m_8020_(slot);
            if (stack.m_41619_() || stack.m_41613_() < stack.m_41741_()) {
                return false;
            }
        }
        return true;
    }

    private static boolean ejectItems(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        Direction facing = state.m_61143_(HopperBlock.f_54021_);
        Container destination = getContainerAt(level, pos.m_121945_(facing));
        if (destination == null) {
            return false;
        }
        for (int slot = 0; slot < hopper.m_6643_(); slot++) {
            if (!hopper.m_8020_(slot).m_41619_() && moveOne(hopper, slot, destination)) {
                return true;
            }
        }
        return false;
    }

    public static boolean suckInItems(Level level, Hopper hopper) {
        // Vanilla also picks up item entities lying above when there is no container; this stub
        // does not.
        Container source = getContainerAt(level, BlockPos.m_274561_(hopper.m_6343_(), hopper.m_6358_() + 1.0D, hopper.m_6446_()));
        if (source == null) {
            return false;
        }
        for (int slot = 0; slot < source.m_6643_(); slot++) {
            if (!source.m_8020_(slot).m_41619_() && moveOne(source, slot, hopper)) {
                return true;
            }
        }
        return false;
    }

    private static Container getContainerAt(Level level, BlockPos pos) {
        // Vanilla also finds containers among entities and composters, and joins both halves of a
        // double chest; here only the block entity itself counts.
        return level.m_7702_(pos) instanceof Container container ? container : null;
    }

    /**
     * Moves one item of the slot into the first slot of the destination that can take it.
     */
    private static boolean moveOne(Container source, int sourceSlot, Container destination) {
        ItemStack moving = source.m_8020_(sourceSlot);
        for (int slot = 0; slot < destination.m_6643_(); slot++) {
            ItemStack existing = destination.m_8020_(slot);
            if (existing.m_41619_() && destination.m_7013_(slot, moving)) {
                destination.m_6836_(slot, moving.m_255036_(1));
            } else if (ItemStack.m_150942_(existing, moving) && existing.m_41613_() < existing.m_41741_()) {
                existing.m_41769_(1);
                destination.m_6596_();
            } else {
                continue;
            }
            moving.m_41774_(1);
            source.m_6596_();
            return true;
        }
        return false;
    }
}
