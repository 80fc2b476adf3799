// Stand-in for Vault Hunters iskallia.vault.util.Alignment: a horizontal and vertical anchor pair.
package iskallia.vault.util;

public class Alignment {
    public enum Horizontal { LEFT, CENTER, RIGHT }

    public enum Vertical { TOP, MIDDLE, BOTTOM }

    private final Horizontal horizontal;
    private final Vertical vertical;

    public Alignment(Horizontal horizontal, Vertical vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public Horizontal getHorizontal() {
        return horizontal;
    }

    public Vertical getVertical() {
        return vertical;
    }
}
