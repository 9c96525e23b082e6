/*
 * Wraps the client's sound playback in one static call that builds a sound instance from an event,
 * volume and pitch, then plays it.
 */
package com.zalralio.lockscontinue.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

public final class LockSoundHelper {
    private LockSoundHelper() {
    }

    public static void playUi(SoundEvent sound, float volume, float pitch) {
        // Passes pitch before volume, reversing this method's parameter order.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }
}
