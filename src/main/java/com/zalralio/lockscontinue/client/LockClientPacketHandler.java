/*
 * Receives decoded packets on the client. open and openSelection replace the current screen with a
 * new LockScreen or LockSelectionScreen built from the packet. result and selectionResult pass the
 * reply on only if the matching screen is still showing.
 */
package com.zalralio.lockscontinue.client;

import com.zalralio.lockscontinue.network.LockNetwork;

import net.minecraft.client.Minecraft;

public final class LockClientPacketHandler {
    private LockClientPacketHandler() {
    }

    public static void open(LockNetwork.OpenLockPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new LockScreen(packet));
    }

    public static void openSelection(LockNetwork.OpenLockSelectionPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new LockSelectionScreen(packet));
    }

    public static void result(LockNetwork.LockResultPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // If the player has closed or switched screens, the result is dropped silently.
        if (minecraft.f_91080_ instanceof LockScreen screen) {
            screen.handleServerResult(packet);
        }
    }

    public static void selectionResult(LockNetwork.LockSelectionResultPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof LockSelectionScreen screen) {
            screen.handleServerResult(packet);
        }
    }
}
