// Stand-in for Minecraft 1.18.2 net.minecraft.client.renderer.entity.EntityRenderDispatcher: entity models draw nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /**
     * Both setters discard their value, while the real dispatcher keeps them for later draws.
     */
    public void m_114412_(Quaternion cameraOrientation) {}

    public void m_114468_(boolean renderShadow) {}

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                              PoseStack pose, MultiBufferSource buffers, int light) {}
}
