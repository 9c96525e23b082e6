/*
 * Declares one creative mode tab in the "lockscontinue" namespace through a deferred register. The
 * tab's lambdas call get() on ModItems objects, so they must not run before items are registered.
 * Both this register and ModItems' register need attaching to the mod event bus through their
 * register methods.
 */
package com.zalralio.lockscontinue.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeModeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "lockscontinue");

    /**
     * The display lambda adds nine items in a fixed order, which is the order they appear in the
     * tab. Open variants, pipes and screwdriver_render are left out.
     */
    public static final RegistryObject<CreativeModeTab> LOCKS_CONTINUE_TAB =
            CREATIVE_MODE_TABS.register("locks_continue", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.lockscontinue"))
                    .m_257737_(() -> new ItemStack(ModItems.IRON_WRENCH.get()))
                    .m_257501_((parameters, output) -> {
                        output.m_246326_(ModItems.WOOD_COMB.get());
                        output.m_246326_(ModItems.IRON_WRENCH.get());
                        output.m_246326_(ModItems.DIAMOND_WRENCH.get());
                        output.m_246326_(ModItems.NETHERITE_PICK_GUN.get());
                        output.m_246326_(ModItems.LOCK.get());
                        output.m_246326_(ModItems.MEMORY_LOCK.get());
                        output.m_246326_(ModItems.PIN_LOCK.get());
                        output.m_246326_(ModItems.PIPE_LOCK.get());
                        output.m_246326_(ModItems.ROTARY_LOCK.get());
                    })
                    .m_257652_());

    private ModCreativeModeTabs() {
    }

    /**
     * Call once with the mod bus during setup. Without it the tab never reaches the registry, and
     * LOCKS_CONTINUE_TAB.get() has nothing to return.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
