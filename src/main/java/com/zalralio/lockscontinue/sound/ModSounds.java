/*
 * Declares eight sound events for the "lockscontinue" namespace through a Forge DeferredRegister.
 * Each public field is a RegistryObject handle made by the private helper. The sounds themselves
 * are only created once register(IEventBus) has attached SOUNDS to an event bus, so the handles
 * must not be resolved before then.
 */
package com.zalralio.lockscontinue.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "lockscontinue");

    public static final RegistryObject<SoundEvent> PIN_FAIL = register("pin_fail");
    public static final RegistryObject<SoundEvent> PIN_FINISH = register("pin_finish");
    /**
     * The registry name is lock_cut, not rotary_fail, so sound definitions and playback resolve
     * under lockscontinue:lock_cut.
     */
    public static final RegistryObject<SoundEvent> ROTARY_FAIL = register("lock_cut");
    public static final RegistryObject<SoundEvent> LOCK_RATTLE = register("lock_rattle");
    public static final RegistryObject<SoundEvent> LOCK_OPEN = register("lock_open");
    public static final RegistryObject<SoundEvent> CARD_FAIL = register("card_fail");
    public static final RegistryObject<SoundEvent> CARD_FLIP = register("card_flip");
    public static final RegistryObject<SoundEvent> CARD_WIN = register("card_win");

    private ModSounds() {
    }

    /**
     * The id is built at once, but the supplier handed to SOUNDS runs later, when the register
     * fires its entries.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        ResourceLocation id = new ResourceLocation("lockscontinue", name);
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(id));
    }

    public static void register(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }
}
