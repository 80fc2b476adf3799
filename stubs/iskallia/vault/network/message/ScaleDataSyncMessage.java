// Stand-in for Vault Hunters iskallia.vault.network.message.ScaleDataSyncMessage: tells clients an entity's new target scale.
package iskallia.vault.network.message;

import net.minecraft.world.entity.Entity;

public class ScaleDataSyncMessage {
    private final int entityId;
    private final float scale;
    private final int ticks;

    public ScaleDataSyncMessage(Entity entity, float scale, int ticks) {
        this.entityId = entity.m_142049_();
        this.scale = scale;
        this.ticks = ticks;
    }

    public int getEntityId() {
        return entityId;
    }

    public float getScale() {
        return scale;
    }

    public int getTicks() {
        return ticks;
    }
}
