// Stand-in for Minecraft 1.18.2 net.minecraft.world.entity.player.Abilities: a player's game-mode abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    /** instabuild: creative building (items are not used up). */
    public boolean f_35937_;
}
