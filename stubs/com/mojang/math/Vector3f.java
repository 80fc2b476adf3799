// Stand-in for Mojang's com.mojang.math.Vector3f (Minecraft 1.18.2): a mutable float 3-vector.
package com.mojang.math;

public class Vector3f {
    /** XP: the +X unit axis */
    public static final Vector3f f_122223_ = new Vector3f(1.0F, 0.0F, 0.0F);
    /** ZP: the +Z unit axis */
    public static final Vector3f f_122227_ = new Vector3f(0.0F, 0.0F, 1.0F);

    private float x, y, z;

    public Vector3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public float x() { return x; }
    public float y() { return y; }
    public float z() { return z; }

    /** normalize: scales to unit length; false when the vector is (near) zero. */
    public boolean m_122278_() {
        float len2 = x * x + y * y + z * z;
        if (len2 < 1.0E-5F) return false;
        float inv = (float) (1.0 / Math.sqrt(len2));
        x *= inv; y *= inv; z *= inv;
        return true;
    }

    /** rotationDegrees: the rotation by angle degrees about this axis. */
    public Quaternion m_122240_(float degrees) { return new Quaternion(this, degrees, true); }

    public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
