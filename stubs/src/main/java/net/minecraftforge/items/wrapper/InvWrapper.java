// Stand-in for Forge's InvWrapper: an item handler over a vanilla container.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class InvWrapper implements IItemHandler {
    private final Container container;

    public InvWrapper(Container container) {
        this.container = container;
    }

    @Override
    public int getSlots() {
        return container.m_6643_();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return container.m_8020_(slot);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack stack = container.m_8020_(slot);
        int count = Math.min(amount, stack.m_41613_());
        if (count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack extracted = stack.m_255036_(count);
        if (!simulate) {
            // The slot's stack is shrunk in place rather than through the container's removeItem,
            // which Forge's InvWrapper calls.
            stack.m_41774_(count);
            container.m_6596_();
        }
        return extracted;
    }
}
