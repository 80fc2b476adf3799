/*
 * Exposes one static check built from a client-side Minecraft lookup.
 */
package hu.sellalix.companioncodex.util;

import net.minecraft.client.Minecraft;

public class ClientHelper {
    public static boolean isSingleplayer() {
        // True only when m_91092_ returns a non-null value.
        return Minecraft.m_91087_().m_91092_() != null;
    }
}
