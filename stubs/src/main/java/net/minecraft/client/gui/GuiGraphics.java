// Stand-in for Minecraft's GuiGraphics.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Draws no pixels, but keeps the text and the items it was asked to draw and where, after its
 * pose.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();

    public GuiGraphics(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public List<DrawnText> texts() {
        return texts;
    }

    public List<DrawnItem> items() {
        return items;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public void m_280262_() {
        bufferSource.endBatch();
    }

    /**
     * The colour tint is ignored, so recorded texts keep the colour passed when they were drawn.
     */
    public void m_280246_(float red, float green, float blue, float alpha) {
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    private int[] transform(int x, int y) {
        Vector3f point = pose.pose().transformPosition(new Vector3f(x, y, 0.0F));
        return new int[]{Math.round(point.x), Math.round(point.y)};
    }

    private int text(Font font, String text, int x, int y, int color) {
        int[] at = transform(x, y);
        texts.add(new DrawnText(text, at[0], at[1], color));
        return x + font.width(text);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return text(font, text.getString(), x, y, color);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return text(font, text, x, y, color);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return text(font, text.text(), x, y, color);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        text(font, string, x - font.width(string) / 2, y, color);
    }

    /**
     * Lines sit 12 right of and 12 above the given point, 10 apart; vanilla's tooltip also moves
     * to stay on screen and draws a background, which this skips.
     */
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        for (int line = 0; line < lines.size(); line++) {
            text(font, lines.get(line).getString(), x + 12, y - 12 + line * 10, 0xFFFFFFFF);
        }
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        int[] at = transform(x, y);
        items.add(new DrawnItem(stack.m_41777_(), at[0], at[1]));
    }

    public void m_280203_(ItemStack stack, int x, int y) {
        m_280480_(stack, x, y);
    }

    /**
     * The stack count in the corner when above one, as vanilla; the durability bar is not drawn.
     */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        if (stack.m_41613_() > 1) {
            String count = String.valueOf(stack.m_41613_());
            text(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF);
        }
    }

    public record DrawnText(String text, int x, int y, int color) {
    }

    public record DrawnItem(ItemStack stack, int x, int y) {
    }
}
