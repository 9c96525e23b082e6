/*
 * Entry point that sets the mod up when constructed. It registers the config, the network channel,
 * and the item, sound and creative-tab registries. The last three are registered on the mod event
 * bus taken from the loading context.
 */
package com.zalralio.lockscontinue;

import com.zalralio.lockscontinue.config.LocksContinueConfig;
import com.zalralio.lockscontinue.item.ModCreativeModeTabs;
import com.zalralio.lockscontinue.item.ModItems;
import com.zalralio.lockscontinue.network.LockNetwork;
import com.zalralio.lockscontinue.sound.ModSounds;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(LocksContinue.MODID)
public class LocksContinue {
    public static final String MODID = "lockscontinue";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public LocksContinue() {
        LocksContinueConfig.register();

        // The bus is fetched once and shared by the three registries that need it. The config and
        // network registrations take no bus.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        LockNetwork.register();
        ModItems.register(modEventBus);
        ModSounds.register(modEventBus);
        ModCreativeModeTabs.register(modEventBus);
    }
}
