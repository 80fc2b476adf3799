package hu.sellalix.companioncodex.util;

import hu.sellalix.companioncodex.network.CompanionAuthNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Central gate for Companion Codex runtime features.
 *
 * <ul>
 *   <li>Server / singleplayer: <b>VaultHelper must be loaded</b> in the {@link ModList}.</li>
 *   <li>Multiplayer client: the client must be authorized through
 *       {@link CompanionAuthNetwork}.</li>
 * </ul>
 */
public final class CompanionGate {

    /**
     * Must exactly match the mod ID in the ModList, or every server and singleplayer check fails.
     */
    public static final String VAULT_HELPER_MOD_ID = "vaulthelper";

    private CompanionGate() {}

    /** @return {@code true} if {@code vaulthelper} is present in the {@link ModList} of the current JVM. */
    public static boolean isVaultHelperLoaded() {
        return ModList.get().isLoaded(VAULT_HELPER_MOD_ID);
    }

    /**
     * @return {@code true} when this server may operate (VaultHelper must be loaded here).
     */
    public static boolean isServerAllowed() {
        return isVaultHelperLoaded();
    }

    /**
     * @return {@code true} when this client may use mod features. Integrated (singleplayer)
     *         clients require VaultHelper; remote clients require authorization from
     *         {@link CompanionAuthNetwork}.
     */
    public static boolean isClientAllowed() {
        // Singleplayer runs the integrated server in this JVM, so the local ModList decides.
        if (ClientHelper.isSingleplayer()) {
            return isVaultHelperLoaded();
        }
        // A remote client cannot see the server's mod list, so it relies on authorization instead.
        return CompanionAuthNetwork.isAuthorized();
    }

    /**
     * Combined check for the <b>current</b> side. Calls the server- or client-specific
     * variant depending on {@link FMLEnvironment#dist}.
     *
     * @return {@code true} when mod features should run on this side.
     */
    public static boolean isAllowedHere() {
        // Singleplayer reports dist CLIENT, so its integrated server is gated through
        // isClientAllowed.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            return isServerAllowed();
        }
        if (FMLEnvironment.dist == Dist.CLIENT) {
            return isClientAllowed();
        }
        // Any other dist fails closed.
        return false;
    }

    /** Inverse of {@link #isAllowedHere()}. */
    public static boolean isBlocked() {
        return !isAllowedHere();
    }
}
