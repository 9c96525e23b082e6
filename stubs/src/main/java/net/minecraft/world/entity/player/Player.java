// Stand-in for Minecraft's Player: inventory, abilities, luck and the open menu.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu f_36096_ = inventoryMenu;
    private float luck;

    protected Player(Level level, UUID uuid) {
        super(level, uuid);
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.items.set(inventory.selected, stack);
        } else {
            inventory.offhand = stack;
        }
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public abstract boolean m_7500_();

    public float m_36336_() {
        return luck;
    }

    public void setLuck(float luck) {
        this.luck = luck;
    }

    public abstract void m_5661_(Component message, boolean actionBar);

    public void openMenu(Container container) {
    }

    public void closeContainer() {
        f_36096_ = inventoryMenu;
    }
}
