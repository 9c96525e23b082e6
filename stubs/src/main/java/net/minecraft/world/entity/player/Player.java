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
    private boolean creative;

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

    public Abilities m_150110_() {
        return abilities;
    }

    public boolean m_7500_() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
        // Only this flag follows creative mode here; Minecraft's game-mode switch also sets the
        // flight and invulnerability flags.
        abilities.f_35937_ = creative;
    }

    /**
     * The luck attribute at its base value: the stand-in has no effects or items that change it.
     */
    public float m_36336_() {
        return 0.0F;
    }

    public abstract void m_5661_(Component message, boolean actionBar);

    public void openMenu(Container container) {
    }

    public void closeContainer() {
        f_36096_ = inventoryMenu;
    }
}
