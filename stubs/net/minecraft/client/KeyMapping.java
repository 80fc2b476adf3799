// Stand-in for Minecraft 1.18.2 net.minecraft.client.KeyMapping (with Forge's additions): a named binding to one key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private InputConstants.Key key;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.key(keyCode);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isActiveAndMatches(InputConstants.Key other) {
        return other != null && key != InputConstants.f_84822_ && key == other;
    }

    /** Host helper: the binding's translation key, e.g. "key.inventory". */
    public String getName() {
        return name;
    }

    /** Host helper: bind this mapping to a keyboard key code (-1 unbinds it). */
    public void bind(int keyCode) {
        this.key = InputConstants.Type.KEYSYM.key(keyCode);
    }

    /** Host helper: hold (true) or release (false) the bound key in the window. */
    public void setDown(boolean down) {
        if (key != InputConstants.f_84822_) InputConstants.setKeyDown(key.m_84873_(), down);
    }
}
