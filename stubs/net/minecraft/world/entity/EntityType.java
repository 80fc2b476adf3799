// Stand-in for Minecraft 1.18.2 net.minecraft.world.entity.EntityType: a registered kind of entity with its factory.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Makes an entity of a type in a level (plain name). */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    /** create(level): a new entity, not yet added to the level. */
    public T m_20615_(Level level) {
        return factory.create(this, level);
    }
}
