// Stand-in for Forge's mod loading.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads mods.toml, finds @Mod and @Mod.EventBusSubscriber classes by scanning class files,
 * constructs the mod, registers its subscribers, fires the registry events and loads its configs.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    /**
     * Only these four registries get a RegisterEvent, in this fixed order, whereas Forge posts one
     * for every registry.
     */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.f_256747_, Registries.ITEM, Registries.SOUND_EVENT, Registries.f_279569_);
    private static String modId;

    private ModLoader() {
    }

    public static String modId() {
        return modId;
    }

    /**
     * Loads the mod once per JVM, as the game does once per start, and its configs from the game
     * folder.
     */
    public static synchronized void load(Path gameDir) {
        if (modId != null) {
            loadConfigs(gameDir);
            return;
        }
        // Touching the vanilla holders fills the registries, as vanilla's bootstrap does.
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(Items.f_41852_);
        LOGGER.info("Bootstrap: {} vanilla blocks, {} vanilla items", BuiltInRegistries.f_256975_.m_6566_().size(),
                BuiltInRegistries.f_257033_.m_6566_().size());
        try {
            URL modsToml = ClassLoader.getSystemResource("META-INF/mods.toml");
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            CommentedConfig toml;
            try (Reader reader = new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            List<Config> mods = toml.get("mods");
            // Only the first mods entry is read, whereas Forge loads every mod a mods.toml lists.
            modId = mods.get(0).get("modId");
            LOGGER.info("Found mod {} {} in {}", modId, mods.get(0).<Object>get("version"), root);
            List<String> skipped = mixinPackages(root);
            List<ScannedClass> scanned = scan(root, skipped);
            EventBus modBus = new EventBus();
            FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
            ModLoadingContext.get().setActiveModId(modId);
            for (ScannedClass mod : scanned) {
                if (modId.equals(mod.modValue)) {
                    Class.forName(mod.name).getConstructor().newInstance();
                    LOGGER.info("Constructed mod {} ({})", modId, mod.name);
                }
            }
            for (ScannedClass subscriber : scanned) {
                if (subscriber.subscriber && (subscriber.subscriberModId.isEmpty() || modId.equals(subscriber.subscriberModId))) {
                    boolean modBusSubscriber = "MOD".equals(subscriber.bus);
                    (modBusSubscriber ? modBus : MinecraftForge.EVENT_BUS).register(Class.forName(subscriber.name));
                    LOGGER.info("Registered {} on the {} bus", subscriber.name, modBusSubscriber ? "mod" : "Forge");
                }
            }
            for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) {
                modBus.post(new RegisterEvent(key));
                long count = BuiltInRegistries.byKey(key).m_6566_().stream().filter(id -> modId.equals(id.m_135827_())).count();
                LOGGER.info("Registry {}: {} entries of {}", key.location(), count, modId);
            }
            for (SimpleChannel channel : NetworkRegistry.channels()) {
                LOGGER.info("Channel {} (protocol {}) with {} packets: {}", channel.name(), channel.version(),
                        channel.messageTypes().size(), channel.messageTypes().stream().map(Class::getSimpleName).toList());
            }
        } catch (IOException | URISyntaxException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load the mod", exception);
        }
        loadConfigs(gameDir);
    }

    /**
     * Loads each registered config from the game's config folder, as Forge does at start.
     */
    public static void loadConfigs(Path gameDir) {
        // Every config type, SERVER included, is read from the config folder at start, whereas
        // Forge loads SERVER configs per world.
        for (ModConfig config : ModLoadingContext.get().configs()) {
            Path file = gameDir.resolve("config").resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
            config.spec().load(file);
            config.spec().values().forEach(value -> LOGGER.info("Config {}: {} = {}", file, value.getPath(), value.get()));
        }
    }

    private static List<String> mixinPackages(Path root) throws IOException {
        List<String> packages = new ArrayList<>();
        try (Stream<Path> files = Files.list(root)) {
            for (Path config : files.filter(file -> file.getFileName().toString().endsWith(".mixins.json")).toList()) {
                try (Reader reader = Files.newBufferedReader(config)) {
                    packages.add(JsonParser.parseReader(reader).getAsJsonObject().get("package").getAsString().replace('.', '/') + "/");
                }
            }
        }
        return packages;
    }

    private static List<ScannedClass> scan(Path root, List<String> skippedPackages) throws IOException {
        List<ScannedClass> result = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String internalName = root.relativize(file).toString().replace('\\', '/');
                if (skippedPackages.stream().anyMatch(internalName::startsWith)) {
                    continue;
                }
                try (InputStream input = Files.newInputStream(file)) {
                    ScannedClass scanned = new ScannedClass();
                    new ClassReader(input).accept(scanned, ClassReader.SKIP_CODE);
                    if (scanned.modValue != null || scanned.subscriber) {
                        result.add(scanned);
                    }
                }
            }
        }
        return result;
    }

    private static final class ScannedClass extends ClassVisitor {
        private String name;
        private String modValue;
        private boolean subscriber;
        private String subscriberModId = "";
        private String bus = "FORGE";

        ScannedClass() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.name = name.replace('/', '.');
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (MOD.equals(descriptor)) {
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        modValue = (String) value;
                    }
                };
            }
            if (!SUBSCRIBER.equals(descriptor)) {
                return null;
            }
            subscriber = true;
            // The Dist list of EventBusSubscriber is never read, so the class is registered on
            // either side, whereas Forge registers it only when the running side is listed.
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String key, Object value) {
                    if ("modid".equals(key)) {
                        subscriberModId = (String) value;
                    }
                }

                @Override
                public void visitEnum(String key, String descriptor, String value) {
                    if ("bus".equals(key)) {
                        bus = value;
                    }
                }
            };
        }
    }
}
