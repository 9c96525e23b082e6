// Stand-in for the part of Forge's launcher that runs Mixin.
package net.minecraftforge.fml.loading.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.logging.Logger;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * A Java agent that boots the real Mixin with the stand-in's service, adds the mixin configs named
 * in its argument, and passes every class that loads through Mixin's transformer.
 */
public final class MixinAgent implements ClassFileTransformer {
    private static final Logger LOGGER = Logger.getLogger("MixinAgent");
    private static final List<String> SKIPPED = List.of("java/", "jdk/", "sun/", "org/spongepowered/", "org/objectweb/",
            "com/google/", MixinAgent.class.getPackageName().replace('.', '/') + "/");
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws ReflectiveOperationException {
        System.setProperty("mixin.service", MixinServiceStandIn.class.getName());
        System.setProperty("mixin.bootstrapService", MixinServiceStandIn.class.getName());
        // Verbose mode logs each mixin as it is applied ("Mixing ... into ...").
        System.setProperty("mixin.debug.verbose", "true");
        MixinBootstrap.init();
        for (String config : arguments.split(",")) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        LOGGER.info("Mixin " + MixinBootstrap.VERSION + " started with side " + MixinEnvironment.getDefaultEnvironment().getSide()
                + " and config(s) " + arguments);
        instrumentation.addTransformer(new MixinAgent(MixinServiceStandIn.createTransformer()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (internalName == null || SKIPPED.stream().anyMatch(internalName::startsWith)) {
            return null;
        }
        try {
            String name = internalName.replace('/', '.');
            byte[] transformed = transformer.transformClassBytes(name, name, bytes);
            if (transformed == null || transformed == bytes) {
                return null;
            }
            return transformed;
        } catch (Throwable throwable) {
            // The JVM drops exceptions thrown by a transformer without a word.
            throwable.printStackTrace();
            return null;
        }
    }
}
