/*
 * Keeps a pet alive while its owner wears a valid crest but holds no companion stack. Inside the
 * redirected method, the pet's lookup of its companion stack is intercepted. A non-empty result
 * passes through unchanged. An empty one is replaced by a placeholder stack, but only when the
 * player is non-null and wears the crest. require = 0 lets loading continue even if the call site
 * is not found.
 */
package hu.sellalix.companioncodex.mixin;

import hu.sellalix.companioncodex.item.CompanionCrestItem;

import iskallia.vault.entity.entity.PetEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin( value = PetEntity.class, remap = false )
public class PetEntity_PartyKeepAliveMixin
{
    @Redirect(
            method = "m_8119_",
            at = @At(
                    value = "INVOKE",
                    target = "Liskallia/vault/entity/entity/PetEntity;findCompanionStack(Lnet/minecraft/server/level/ServerPlayer;)Lnet/minecraft/world/item/ItemStack;"
            ),
            remap = false,
            require = 0
    )
    private ItemStack codex$keepAliveWhenCrestEquipped(
            PetEntity self,
            ServerPlayer player
    )
    {
        ItemStack original = self.findCompanionStack( player );
        if( !original.m_41619_() ) return original;

        if( player != null && CompanionCrestItem.hasValidCrest( player ) )
        {
            // Any non-empty stack keeps the pet from being treated as orphaned.
            return new ItemStack( Items.f_41905_ );
        }
        return original;
    }
}
