/*
 * Stops the original per-tick despawn of an unequipped companion for players wearing a valid
 * crest. Only the end phase of a server player's tick is cancelled. Start-phase ticks and
 * non-server players pass through to the original handler, which applies its usual rules.
 */
package hu.sellalix.companioncodex.mixin;

import hu.sellalix.companioncodex.item.CompanionCrestItem;

import iskallia.vault.event.PlayerEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin( value = PlayerEvents.class, remap = false )
public class PlayerEvents_PartyPetGuardMixin
{
    @Inject(
            method = "despawnCompanionWhenUnequipped",
            at = @At( "HEAD" ),
            cancellable = true,
            remap = false
    )
    private static void codex$skipDespawnWhenCrestEquipped(
            TickEvent.PlayerTickEvent event,
            CallbackInfo ci
    )
    {
        if( event.phase != TickEvent.Phase.END ) return;
        if( !(event.player instanceof ServerPlayer sp) ) return;
        if( CompanionCrestItem.hasValidCrest( sp ) )
        {
            ci.cancel();
        }
    }
}
