// Stand-in for Minecraft's MultiBufferSource; the stand-in builds no vertex buffers.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        private int batches;

        public void endBatch() {
            batches++;
        }

        public int batches() {
            return batches;
        }
    }
}
