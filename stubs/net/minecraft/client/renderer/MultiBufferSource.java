// Stand-in for Minecraft 1.18.2 net.minecraft.client.renderer.MultiBufferSource: vertex buffers, which draw nothing.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void m_109911_() {}
    }
}
