// Stand-in for Vault Hunters iskallia.vault.entity.scale.EntityScaleData: an entity's render scale, eased to a target over some ticks.
package iskallia.vault.entity.scale;

public class EntityScaleData {
    private float scale = 1.0F;
    private float targetScale = 1.0F;
    private int transitionTicks;

    public float getScale() {
        return scale;
    }

    public float getTargetScale() {
        return targetScale;
    }

    /** Sets the target scale, reached after the given ticks. */
    public void setScale(float target, int ticks) {
        this.targetScale = target;
        this.transitionTicks = Math.max(0, ticks);
        if (transitionTicks == 0) scale = target;
    }

    /** Moves the scale one tick toward the target. */
    public void tick() {
        if (transitionTicks > 0) {
            scale += (targetScale - scale) / transitionTicks;
            transitionTicks--;
        } else {
            scale = targetScale;
        }
    }
}
