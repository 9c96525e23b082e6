// Stand-in for Minecraft's InventoryMenu: the menu a player has when nothing else is open.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
