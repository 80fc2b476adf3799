// Stand-in for Minecraft 1.18.2 net.minecraft.world.phys.shapes.CollisionContext: who a shape is asked for (unused here).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
