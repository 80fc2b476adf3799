/*
 * Shares vault-completion XP with the player's companion party after the original grant has run.
 * The party comes from a snapshot taken for this player when one exists. Otherwise it comes from
 * the live party in the active storage, and that path also needs a valid crest. Each member's
 * stack is looked up, skipped when missing or at zero hearts, given the scaled XP and written back
 * through the storage. A failure for one member is logged and the loop moves on, and any other
 * failure is logged so it never escapes into the original grant.
 */
package hu.sellalix.companioncodex.mixin;

import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PartyData;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.companion.party.PartyXpSnapshot;
import hu.sellalix.companioncodex.item.CompanionCrestItem;

import iskallia.vault.init.ModConfigs;
import iskallia.vault.item.CompanionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs at the tail of {@code CompanionItem.grantVaultCompletionXP(player, experience)},
 * after the vanilla grant, and gives every alive party member a share of the same XP,
 * scaled by {@code COMPANIONS.getCompletionXpShare()}. The XP is written to each
 * member's stack via {@link CompanionItem#addCompanionXP} and saved back to storage.
 */
@Mixin( value = CompanionItem.class, remap = false )
public class CompanionItem_PartyXPGrantMixin
{
    private static final Logger LOGGER = LogManager.getLogger( "CompanionCodex/PartyXP" );

    @Inject( method = "grantVaultCompletionXP", at = @At( "TAIL" ), remap = false )
    private static void companioncodex$grantPartyXP( Player player, int experience, CallbackInfo ci )
    {
        try
        {
            if( !( player instanceof ServerPlayer sp ) ) return;
            PlayerCompanionStorage storage = CompanionStorageRegistry.getActive( sp );

            // Prefer the party snapshot; fall back to the live party (crest required)
            // when no snapshot was taken.
            List<UUID> members = PartyXpSnapshot.take( sp.m_142081_() );
            // An empty snapshot is handled the same as no snapshot, so the crest check applies
            // only on this fallback path and a non-empty snapshot skips it.
            if( members == null || members.isEmpty() )
            {
                if( !CompanionCrestItem.hasValidCrest( sp ) ) return;
                Optional<PartyData> partyOpt = storage.getParty();
                if( partyOpt.isEmpty() || partyOpt.get().isEmpty() ) return;
                // The members are copied into a new list, so the loop below iterates its own list
                // rather than the party's.
                members = new ArrayList<>( partyOpt.get().members() );
            }

            float share;
            // If the config value cannot be read, a 10% share is used.
            try { share = ModConfigs.COMPANIONS.getCompletionXpShare(); }
            catch( Throwable t ) { share = 0.10f; }

            // Example: 250 XP at a 0.10 share rounds to 25 for each member, while 4 XP at 0.10
            // gives 0.4, which rounds to 0 and ends the grant here.
            int xp = Math.round( experience * share );
            if( xp <= 0 ) return;

            // Storage updates use the server's overworld level, whatever dimension the player is
            // in.
            ServerLevel overworld = sp.m_20194_().m_129783_();
            int granted = 0;
            for( UUID cuid : members )
            {
                try
                {
                    Optional<ItemStack> stackOpt = storage.findByCompanionUUID( cuid );
                    if( stackOpt.isEmpty() ) continue;
                    ItemStack stack = stackOpt.get();
                    // Members at zero or fewer hearts get nothing, the same alive test used when
                    // picking a party member for relic loot.
                    if( CompanionItem.getCompanionHearts( stack ) <= 0 ) continue;
                    CompanionItem.addCompanionXP( stack, xp );
                    // Writes the changed stack back so the storage holds the added XP.
                    storage.updateCompanion( overworld, stack );
                    granted++;
                }
                catch( Throwable t )
                {
                    LOGGER.warn( "Failed to grant completion XP to companion {}: {}", cuid, t.toString() );
                }
            }
            // granted counts only members that actually received XP, so it can be lower than the
            // member count.
            LOGGER.debug( "Granted {} XP to {}/{} party companions", xp, granted, members.size() );
        }
        catch( Throwable t )
        {
            LOGGER.warn( "Party completion-XP grant failed: {}", t.toString() );
        }
    }
}
