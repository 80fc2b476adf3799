// Stand-in for Vault Hunters iskallia.vault.item.gear.TemporalShardItem: the temporal shard item and its time formatting.
package iskallia.vault.item.gear;

import net.minecraft.world.item.Item;

public class TemporalShardItem extends Item {
    public TemporalShardItem(Item.Properties properties) {
        super(properties);
    }

    /** Seconds as m:ss, or h:mm:ss from an hour up. */
    public static String formatTime(int seconds) {
        int s = Math.max(0, seconds);
        if (s >= 3600) return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
