// Stand-in for Minecraft's DefaultedRegistry: unknown ids and values answer the default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends Registry<T> {
    private final ResourceLocation defaultId;

    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, String defaultId) {
        super(key);
        this.defaultId = new ResourceLocation(defaultId);
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        T value = super.m_7745_(id);
        return value == null ? super.m_7745_(defaultId) : value;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = super.m_7981_(value);
        return id == null ? defaultId : id;
    }
}
