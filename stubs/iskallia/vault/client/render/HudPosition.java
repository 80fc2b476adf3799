// Stand-in for Vault Hunters iskallia.vault.client.render.HudPosition: a HUD module's screen anchor and offset.
package iskallia.vault.client.render;

import iskallia.vault.util.Alignment;

public class HudPosition {
    private final Alignment screenAnchor;
    private final float offsetX;
    private final float offsetY;

    private HudPosition(Alignment screenAnchor, float offsetX, float offsetY) {
        this.screenAnchor = screenAnchor;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public static HudPosition of(Alignment.Horizontal horizontal, Alignment.Vertical vertical, float offsetX, float offsetY) {
        return new HudPosition(new Alignment(horizontal, vertical), offsetX, offsetY);
    }

    public Alignment getScreenAnchor() {
        return screenAnchor;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }
}
