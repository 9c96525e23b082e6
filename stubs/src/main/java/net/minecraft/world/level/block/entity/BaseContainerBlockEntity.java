// Stand-in for Minecraft's BaseContainerBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * A container block entity, whose item handler capability (Forge) wraps its slots.
 */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected BaseContainerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER && !remove) {
            // Forge keeps one LazyOptional and invalidates it on removal; this stub builds a fresh
            // one on every call.
            return LazyOptional.of(() -> new InvWrapper(this)).cast();
        }
        return super.getCapability(capability, side);
    }
}
