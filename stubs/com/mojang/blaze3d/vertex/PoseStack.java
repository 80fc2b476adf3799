// Stand-in for Minecraft 1.18.2 com.mojang.blaze3d.vertex.PoseStack: a stack of translate/scale poses (rotations are not tracked).
package com.mojang.blaze3d.vertex;

import com.mojang.math.Quaternion;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** One pose: screen point = (tx + x * sx, ty + y * sy). */
    private static final class Pose {
        double tx, ty, tz;
        float sx = 1f, sy = 1f, sz = 1f;

        Pose copy() {
            Pose p = new Pose();
            p.tx = tx; p.ty = ty; p.tz = tz; p.sx = sx; p.sy = sy; p.sz = sz;
            return p;
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose());
    }

    public void m_85836_() {
        stack.push(stack.peek().copy());
    }

    public void m_85849_() {
        stack.pop();
    }

    public void m_85837_(double x, double y, double z) {
        Pose p = stack.peek();
        p.tx += x * p.sx;
        p.ty += y * p.sy;
        p.tz += z * p.sz;
    }

    public void m_85841_(float x, float y, float z) {
        Pose p = stack.peek();
        p.sx *= x;
        p.sy *= y;
        p.sz *= z;
    }

    public void m_85845_(Quaternion rotation) {
        // Rotations only matter for drawing, which is not rebuilt.
    }

    /** Host helper: the screen x of a point drawn at (x, y) under the current pose. */
    public int screenX(float x, float y) {
        Pose p = stack.peek();
        return (int) Math.round(p.tx + x * p.sx);
    }

    /** Host helper: the screen y of a point drawn at (x, y) under the current pose. */
    public int screenY(float x, float y) {
        Pose p = stack.peek();
        return (int) Math.round(p.ty + y * p.sy);
    }
}
