// Stand-in for Minecraft 1.18.2 net.minecraft.world.entity.Entity: anything with an id, a UUID, a level and a position.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Entity {
    /** Why an entity left its level. */
    public enum RemovalReason {
        DISCARDED
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    /** level */
    public Level f_19853_;
    /** tickCount: ticks this entity has lived. */
    public int f_19797_;
    private double x, y, z;
    private float yRot, xRot;
    protected float width = 0.6F, height = 1.8F;
    private boolean shiftKeyDown;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
    }

    /** The entity's type (plain helper). */
    public EntityType<?> getEntityType() { return type; }

    /** getId */
    public int m_142049_() { return id; }

    /** getUUID */
    public UUID m_142081_() { return uuid; }

    /** getName: the kind of entity, unless it has a name of its own. */
    public Component m_7755_() { return new TextComponent(getClass().getSimpleName()); }

    /** getServer */
    public MinecraftServer m_20194_() { return f_19853_ == null ? null : f_19853_.m_142572_(); }

    /** tick */
    public void m_8119_() { f_19797_++; }

    /** getX */
    public double m_20185_() { return x; }

    /** getY */
    public double m_20186_() { return y; }

    /** getZ */
    public double m_20189_() { return z; }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** blockPosition */
    public BlockPos m_142538_() { return new BlockPos(x, y, z); }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getBoundingBox */
    public AABB m_142469_() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    /** getYRot */
    public float m_146908_() { return yRot; }

    /** getXRot */
    public float m_146909_() { return xRot; }

    /** setYRot */
    public void m_146922_(float yRot) { this.yRot = yRot; }

    /** setXRot */
    public void m_146926_(float xRot) { this.xRot = xRot; }

    /** isShiftKeyDown (sneaking) */
    public boolean m_6144_() { return shiftKeyDown; }

    /** Starts or stops sneaking (plain helper). */
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    /** sendMessage: an entity that is no player hears nothing. */
    public void m_6352_(Component message, UUID sender) {
    }

    /** isAlive */
    public boolean m_6084_() { return removalReason == null; }

    /** remove: leaves its level for good. */
    public void m_142687_(RemovalReason reason) {
        this.removalReason = reason;
        if (f_19853_ != null) f_19853_.removeEntity(this);
    }

    /** Whether it was removed (plain helper). */
    public boolean isRemoved() { return removalReason != null; }

    /** Moves the entity into a level at a position, leaving its old level (plain helper). */
    public void moveTo(Level level, double x, double y, double z) {
        if (f_19853_ != null && f_19853_ != level) f_19853_.removeEntity(this);
        m_6034_(x, y, z);
        if (level != null) level.addFreshEntity(this);
    }
}
