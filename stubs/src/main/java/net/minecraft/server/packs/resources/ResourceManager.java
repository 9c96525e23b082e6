// Stand-in for Minecraft's ResourceManager over data packs: the classpath's packs, then the world's.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private static List<Path> classpathRoots;
    private final List<Path> packs;

    public ResourceManager(List<Path> packs) {
        this.packs = List.copyOf(packs);
    }

    /**
     * The roots of the classpath entries that hold a pack.mcmeta, in classpath order.
     */
    public static synchronized List<Path> classpathRoots() {
        // Vanilla's ResourceManager has no such lookup; here the roots are found once per JVM and
        // cached, so packs that join the classpath later are never seen.
        if (classpathRoots == null) {
            List<Path> roots = new ArrayList<>();
            try {
                for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("pack.mcmeta"))) {
                    URI uri = url.toURI();
                    if ("jar".equals(uri.getScheme())) {
                        try {
                            FileSystems.newFileSystem(uri, Map.of());
                        } catch (FileSystemAlreadyExistsException ignored) {
                            // Already open; the path below reuses it.
                        }
                    }
                    roots.add(Path.of(uri).getParent());
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            } catch (URISyntaxException exception) {
                throw new IllegalStateException(exception);
            }
            classpathRoots = List.copyOf(roots);
        }
        return classpathRoots;
    }

    /**
     * Every file below data/&lt;namespace&gt;/&lt;folder&gt; whose id passes the filter; a later pack
     * replaces an earlier pack's file of the same id.
     */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        for (Path pack : packs) {
            Path data = pack.resolve("data");
            if (!Files.isDirectory(data)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                    String namespace = namespaceDir.getFileName().toString().replace("/", "");
                    Path root = namespaceDir.resolve(folder);
                    if (!Files.isDirectory(root)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String relative = namespaceDir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + relative);
                            if (id != null && filter.test(id)) {
                                result.put(id, new Resource(file));
                            }
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return result;
    }
}
