// Stand-in for Minecraft's SoundInstance: one playing of a sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public interface SoundInstance {
    SoundEvent sound();

    SoundSource source();

    float volume();

    float pitch();

    /**
     * Where the sound plays in the world, or null for a sound of the interface.
     */
    Vec3 position();
}
