// Stand-in for Minecraft's BuiltInRegistries; vanilla entries are added by Blocks and Items.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> f_256975_ = new DefaultedRegistry<>(Registries.f_256747_, "air");
    public static final DefaultedRegistry<Item> f_257033_ = new DefaultedRegistry<>(Registries.ITEM, "air");
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.f_279569_);

    private BuiltInRegistries() {
    }

    public static Registry<?> byKey(Object key) {
        if (key.equals(Registries.f_256747_)) {
            return f_256975_;
        }
        if (key.equals(Registries.ITEM)) {
            return f_257033_;
        }
        // Any other key gives the creative-tab registry here, where vanilla's registry of
        // registries gives null for a key it lacks.
        return key.equals(Registries.SOUND_EVENT) ? SOUND_EVENT : CREATIVE_MODE_TAB;
    }
}
