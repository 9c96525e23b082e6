// Stand-in for Minecraft's PreparableReloadListener: prepares from a resource manager, then applies.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);
}
