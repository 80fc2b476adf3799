// Stand-in for Minecraft 1.18.2 net.minecraft.client.Options: the key bindings (inventory key E plus registered ones).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.client.settings.KeyConflictContext;

public class Options {
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 69, "key.categories.inventory");

    /** Every key binding the game knows, the inventory key first; ClientRegistry adds more. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(f_92092_));

    /** Host helper: the binding with the given name, or null. */
    public KeyMapping keyMapping(String name) {
        for (KeyMapping k : keyMappings) if (k.getName().equals(name)) return k;
        return null;
    }
}
