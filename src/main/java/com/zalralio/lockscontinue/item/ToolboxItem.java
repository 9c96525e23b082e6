package com.zalralio.lockscontinue.item;

import net.minecraft.world.item.Item;

/**
 * The lock item players install on containers. Its behaviour lives in the interaction handlers,
 * which match it by identity, so it adds nothing to Item.
 */
public class ToolboxItem extends Item {
    public ToolboxItem(Item.Properties properties) {
        super(properties);
    }
}
