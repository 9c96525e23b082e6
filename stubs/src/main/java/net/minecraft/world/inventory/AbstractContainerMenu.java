// Stand-in for Minecraft's AbstractContainerMenu: what a player has open.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
