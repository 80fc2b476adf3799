// Stand-in for Forge 1.18.2 net.minecraftforge.client.settings.KeyConflictContext: where a key binding applies.
package net.minecraftforge.client.settings;

public enum KeyConflictContext {
    IN_GAME
}
