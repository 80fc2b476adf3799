// Stand-in for Vault Hunters iskallia.vault.client.render.hud.module.settings.ModuleSetting: one setting of a HUD module.
package iskallia.vault.client.render.hud.module.settings;

import net.minecraft.network.chat.Component;

public abstract class ModuleSetting {
    private final String id;
    private final Component name;
    private final Component description;

    protected ModuleSetting(String id, Component name, Component description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public Component getDescription() {
        return description;
    }
}
