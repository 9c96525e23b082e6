// Stand-in for Minecraft's ItemRenderer.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Draws no model, but keeps each stack it was asked to draw with its display context, light and
 * pose.
 */
public class ItemRenderer {
    private final List<RenderedItem> rendered = new ArrayList<>();

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                          MultiBufferSource buffers, Level level, int seed) {
        rendered.add(new RenderedItem(stack.m_41777_(), context, light, new Matrix4f(pose.pose())));
    }

    public List<RenderedItem> rendered() {
        return rendered;
    }

    public record RenderedItem(ItemStack stack, ItemDisplayContext context, int light, Matrix4f pose) {
    }
}
