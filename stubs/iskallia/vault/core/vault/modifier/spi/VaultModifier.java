// Stand-in for Vault Hunters iskallia.vault.core.vault.modifier.spi.VaultModifier: a vault modifier with id, display name, colour and icon.
package iskallia.vault.core.vault.modifier.spi;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public class VaultModifier<P> {
    private final ResourceLocation id;
    private final P properties;
    private final String displayName;
    private final int color;
    private final ResourceLocation icon;

    public VaultModifier(ResourceLocation id, P properties, String displayName, int color, ResourceLocation icon) {
        this.id = id;
        this.properties = properties;
        this.displayName = displayName;
        this.color = color;
        this.icon = icon;
    }

    public ResourceLocation getId() {
        return id;
    }

    public P getProperties() {
        return properties;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TextColor getDisplayTextColor() {
        return TextColor.m_131266_(color);
    }

    public Optional<ResourceLocation> getIcon() {
        return Optional.ofNullable(icon);
    }

    /** The name in its colour, prefixed with the stack count when above one. */
    public Component getChatDisplayNameComponent(int count) {
        String text = count > 1 ? count + "x " + displayName : displayName;
        return new TextComponent(text).m_130938_(style -> style.m_131148_(getDisplayTextColor()));
    }
}
