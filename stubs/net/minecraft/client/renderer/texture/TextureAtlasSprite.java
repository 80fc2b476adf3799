// Stand-in for Minecraft 1.18.2 net.minecraft.client.renderer.texture.TextureAtlasSprite: a sprite's UV rectangle (here the whole atlas, 0..1).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    public float m_118409_() { return 0f; }

    public float m_118411_() { return 0f; }

    public float m_118412_() { return 1f; }
}
