// Stand-in for Forge 1.18.2 net.minecraftforge.api.distmarker.OnlyIn: a marker naming the side a member belongs to (no stripping here).
package net.minecraftforge.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
