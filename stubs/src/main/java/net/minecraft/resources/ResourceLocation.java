// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id with vanilla's character rules.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            // This throws IllegalArgumentException, where vanilla throws
            // ResourceLocationException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String id) {
        // A leading colon leaves an empty namespace, which fails the check here. Vanilla keeps
        // minecraft as the namespace in that case.
        this(id.indexOf(':') >= 0 ? id.substring(0, id.indexOf(':')) : "minecraft",
                id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id);
    }

    public static ResourceLocation m_135820_(String id) {
        try {
            return new ResourceLocation(id);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public String m_135815_() {
        return path;
    }

    public String m_135827_() {
        return namespace;
    }

    private static boolean isValidNamespace(String namespace) {
        return !namespace.isEmpty() && namespace.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    private static boolean isValidPath(String path) {
        return path.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int result = path.compareTo(other.path);
        return result != 0 ? result : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
