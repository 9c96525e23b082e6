/*
 * Subscribes to the mod event bus but declares no handlers.
 */
package com.zalralio.lockscontinue.event;

import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lockscontinue", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEvent {

}
