/*
 * Keeps the original pet manager from despawning a player's pet, or from making sure one exists,
 * while that player wears a valid crest. It does this by cancelling either method at its head. A
 * null player, or one without a crest, lets the original method run unchanged.
 */
package hu.sellalix.companioncodex.mixin;

import hu.sellalix.companioncodex.item.CompanionCrestItem;

import iskallia.vault.item.CompanionPetManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin( value = CompanionPetManager.class, remap = false )
public class CompanionPetManager_PartyGuardMixin
{
    @Inject( method = "despawnPet", at = @At( "HEAD" ), cancellable = true, remap = false )
    private static void codex$skipDespawnIfCrestEquipped(
            ServerPlayer player,
            CallbackInfo ci
    )
    {
        if( player == null ) return;
        if( CompanionCrestItem.hasValidCrest( player ) )
        {
            ci.cancel();
        }
    }

    @Inject( method = "ensurePetExists", at = @At( "HEAD" ), cancellable = true, remap = false )
    private static void codex$skipEnsureIfCrestEquipped(
            ServerPlayer player,
            ItemStack stack,
            CallbackInfo ci
    )
    {
        if( player == null ) return;
        // Same check as in despawnPet; with a crest, ensurePetExists does nothing, whatever stack
        // is passed in.
        if( CompanionCrestItem.hasValidCrest( player ) )
        {
            ci.cancel();
        }
    }
}
