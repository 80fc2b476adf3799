// Stand-in for Minecraft 1.18.2 com.mojang.blaze3d.systems.RenderSystem: render state calls, all no-ops except the model-view stack.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the model-view getter and task runner do anything here; the game's RenderSystem sets real
 * GL state.
 */
public final class RenderSystem {
    private static final PoseStack MODEL_VIEW = new PoseStack();

    private RenderSystem() {}

    public static void m_69478_() {}

    public static void m_69453_() {}

    public static void m_69482_() {}

    public static void m_157427_(Supplier<ShaderInstance> shader) {}

    public static void m_157429_(float r, float g, float b, float a) {}

    public static void m_157456_(int unit, ResourceLocation texture) {}

    public static void m_69488_(int x, int y, int width, int height) {}

    public static void m_69471_() {}

    public static PoseStack m_157191_() {
        return MODEL_VIEW;
    }

    public static void m_157182_() {}

    public static void m_157450_(Vector3f light0, Vector3f light1) {}

    public static void m_69890_(Runnable task) {
        task.run();
    }
}
