// Stand-in for Minecraft's Inventory: 36 main slots, the selected hotbar slot and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public ItemStack offhand = ItemStack.f_41583_;
    public int selected;

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /**
     * Fills only the first empty slot, never merging into matching stacks as Minecraft's does.
     */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).m_41619_()) {
                items.set(slot, stack);
                return true;
            }
        }
        return false;
    }

    public void copyFrom(Inventory other) {
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, other.items.get(slot).m_41777_());
        }
        offhand = other.offhand.m_41777_();
        selected = other.selected;
    }
}
