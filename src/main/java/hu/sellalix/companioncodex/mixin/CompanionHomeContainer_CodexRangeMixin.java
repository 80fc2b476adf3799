package hu.sellalix.companioncodex.mixin;

import hu.sellalix.companioncodex.companion.block.CompanionCodexBlockEntity;

import iskallia.vault.container.CompanionHomeContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the distance call in {@link CompanionHomeContainer}'s validity check. When
 * the checked position holds a codex block and the player is an editor of it, the
 * distance is reported as 0 so the menu stays open; otherwise the real distance is used.
 */
@Mixin( value = CompanionHomeContainer.class, remap = false )
public class CompanionHomeContainer_CodexRangeMixin
{
    @Redirect(
            method = "m_6875_",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;m_20275_(DDD)D"
            )
    )
    private double companioncodex$skipRangeForCodex( Player player, double x, double y, double z )
    {
        // The real distance is computed first, so every path except an editable codex returns it
        // unchanged.
        double actual = player.m_20275_( x, y, z );
        Level level = player.f_19853_;
        if( level == null ) return actual;
        // Flooring picks the block that contains the checked point. For example, 10.5, 64.0, -3.5
        // maps to 10, 64, -4.
        BlockPos pos = new BlockPos( Math.floor( x ), Math.floor( y ), Math.floor( z ) );
        BlockEntity be = level.m_7702_( pos );
        if( be instanceof CompanionCodexBlockEntity codex )
        {
            // A codex the player cannot edit keeps the normal range limit.
            if( !codex.isEditorFor( player.m_142081_() ) )
                return actual;
            // Zero lies below any positive range limit, so the check passes.
            return 0.0D;
        }
        return actual;
    }
}
