/*
 * Adds the companion party panel to the inventory HUD on the client only. The injection runs at
 * the end of initModules, so the module is added after the original method has set up its own
 * modules.
 */
package hu.sellalix.companioncodex.mixin;

import hu.sellalix.companioncodex.client.hud.CompanionPartyHudModule;

import iskallia.vault.client.render.InventoryHudRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@OnlyIn( Dist.CLIENT )
@Mixin( value = InventoryHudRenderer.class, remap = false )
public class InventoryHudRenderer_CompanionMixin
{
    @Inject( method = "initModules", at = @At( "TAIL" ), remap = false )
    private static void companioncodex$addModule( CallbackInfo ci )
    {
        InventoryHudRenderer.getModules().add( new CompanionPartyHudModule() );
    }
}
