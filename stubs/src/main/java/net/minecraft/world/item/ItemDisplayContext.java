// Stand-in for Minecraft's ItemDisplayContext: how an item model is posed when drawn.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    FIRST_PERSON_RIGHT_HAND,
    GUI,
    FIXED
}
