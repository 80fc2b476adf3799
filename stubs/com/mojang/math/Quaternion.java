// Stand-in for Mojang's com.mojang.math.Quaternion (Minecraft 1.18.2): a mutable rotation quaternion.
package com.mojang.math;

public class Quaternion {
    private float i, j, k, r;

    public Quaternion(float i, float j, float k, float r) { this.i = i; this.j = j; this.k = k; this.r = r; }

    /** Rotation by angle about axis (degrees when degrees is true, else radians). */
    public Quaternion(Vector3f axis, float angle, boolean degrees) {
        if (degrees) angle *= (float) (Math.PI / 180.0);
        float s = (float) Math.sin(angle / 2.0F);
        this.i = axis.x() * s;
        this.j = axis.y() * s;
        this.k = axis.z() * s;
        this.r = (float) Math.cos(angle / 2.0F);
    }

    public float i() { return i; }
    public float j() { return j; }
    public float k() { return k; }
    public float r() { return r; }

    /** mul: this = this * other (Hamilton product). */
    public void m_80148_(Quaternion o) {
        float ni = r * o.i + i * o.r + j * o.k - k * o.j;
        float nj = r * o.j - i * o.k + j * o.r + k * o.i;
        float nk = r * o.k + i * o.j - j * o.i + k * o.r;
        float nr = r * o.r - i * o.i - j * o.j - k * o.k;
        i = ni; j = nj; k = nk; r = nr;
    }

    /** conj: negates the vector part in place. */
    public void m_80157_() { i = -i; j = -j; k = -k; }

    public String toString() { return "Quaternion[" + r + " + " + i + "i + " + j + "j + " + k + "k]"; }
}
