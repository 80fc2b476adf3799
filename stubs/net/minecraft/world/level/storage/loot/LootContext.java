// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.storage.loot.LootContext: the setting of a loot roll (a block's drops).
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;

public class LootContext {
    /** What a block's getDrops is handed. */
    public static class Builder {
        private final ServerLevel level;

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }
    }
}
