/*
 * Registers eighteen items under "lockscontinue". Plain items go through register(String), items
 * with a durability through registerTool, and the lock is built as a ToolboxItem. Each supplier
 * runs only when the deferred register fires on the event bus, so get() on these fields works only
 * after register(IEventBus) has been called and registration has happened.
 */
package com.zalralio.lockscontinue.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    /**
     * Must stay above every field that calls register or registerTool. Static fields initialise
     * top to bottom, so a field placed above this one would see ITEMS as null.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "lockscontinue");

    public static final RegistryObject<Item> CORNER_PIPE = register("corner_pipe");
    public static final RegistryObject<Item> CROSS_PIPE = register("cross_pipe");
    /**
     * Tool durabilities double from one to the next: wood comb 32, iron wrench 64, diamond wrench
     * 128, netherite pick gun 256.
     */
    public static final RegistryObject<Item> DIAMOND_WRENCH = registerTool("diamond_wrench", 128);
    public static final RegistryObject<Item> IRON_WRENCH = registerTool("iron_wrench", 64);
    public static final RegistryObject<Item> LOCK = ITEMS.register("lock", () -> new ToolboxItem(new Item.Properties()));
    public static final RegistryObject<Item> MEMORY_LOCK_OPEN = register("memory_lock_open");
    public static final RegistryObject<Item> MEMORY_LOCK = register("memory_lock");
    public static final RegistryObject<Item> NETHERITE_PICK_GUN = registerTool("netherite_pick_gun", 256);
    public static final RegistryObject<Item> PIN_LOCK_OPEN = register("pin_lock_open");
    public static final RegistryObject<Item> PIN_LOCK = register("pin_lock");
    public static final RegistryObject<Item> PIPE_LOCK_OPEN = register("pipe_lock_open");
    public static final RegistryObject<Item> PIPE_LOCK = register("pipe_lock");
    public static final RegistryObject<Item> ROTARY_LOCK_OPEN = register("rotary_lock_open");
    public static final RegistryObject<Item> ROTARY_LOCK = register("rotary_lock");
    public static final RegistryObject<Item> SCREWDRIVER_RENDER = register("screwdriver_render");
    public static final RegistryObject<Item> STRAIGHT_PIPE = register("straight_pipe");
    public static final RegistryObject<Item> T_PIPE = register("t_pipe");
    public static final RegistryObject<Item> WOOD_COMB = registerTool("wood_comb", 32);

    private ModItems() {
    }

    /**
     * This overloads the public register(IEventBus). It builds a plain item with default
     * properties, lazily inside the supplier.
     */
    private static RegistryObject<Item> register(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties()));
    }

    /**
     * Works like register(String) but passes durability to m_41503_ on the properties before the
     * item is built.
     */
    private static RegistryObject<Item> registerTool(String name, int durability) {
        return ITEMS.register(name, () -> new Item(new Item.Properties().m_41503_(durability)));
    }

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
