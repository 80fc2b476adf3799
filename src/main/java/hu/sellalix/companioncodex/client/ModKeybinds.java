/*
 * Declares the single party key mapping, limited to in-game conflicts and assigned to this mod's
 * own category. It is registered with Forge during client setup, and CompanionInputHandler reads
 * its bound key directly from the window.
 */
package hu.sellalix.companioncodex.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.ClientRegistry;
import net.minecraftforge.client.settings.KeyConflictContext;

public final class ModKeybinds {

    public static final String CATEGORY = "key.categories.companioncodex";

    public static final KeyMapping ACTIVATE_PARTY_TEMPORAL = new KeyMapping(
            "key.companioncodex.activate_party_temporal",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            CATEGORY
    );

    private ModKeybinds() {}

    public static void register() {
        ClientRegistry.registerKeyBinding(ACTIVATE_PARTY_TEMPORAL);
    }
}
