// Stand-in for Minecraft's SimpleSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public record SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, Vec3 position)
        implements SoundInstance {
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        // No position here; Minecraft's plays it relative at 0,0,0.
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, null);
    }
}
