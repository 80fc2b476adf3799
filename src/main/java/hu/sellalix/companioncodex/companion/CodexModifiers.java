package hu.sellalix.companioncodex.companion;

import net.minecraft.resources.ResourceLocation;

/**
 * Vault Hunters modifier ids used by the codex, kept in one place so every reference
 * shares a single definition.
 */
public final class CodexModifiers {

    /**
     * Constants only, never instantiated. These ids compare by namespace and path, so they match
     * only these exact the_vault ids.
     */
    private CodexModifiers() {}

    /** VH `companion_challenge` modifier. */
    public static final ResourceLocation COMPANION_CHALLENGE =
            new ResourceLocation("the_vault", "companion_challenge");

    /** VH `curse` modifier. */
    public static final ResourceLocation CURSE =
            new ResourceLocation("the_vault", "curse");
}
