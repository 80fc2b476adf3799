/*
 * Lets relic-fragment and ancient-relic loot generation treat a crest-wearing player's party as
 * their companion when they carry none. The redirect asks the original lookup first. It turns to
 * the party helper only when that result is empty, the entity is a server player and the crest
 * check passes. The helper reads the player's active companion storage and picks the leader's
 * stack if it has hearts left, otherwise the first member in party order with hearts, otherwise
 * null. The redirect then returns a copy of that stack with its active flag set.
 */
package hu.sellalix.companioncodex.mixin;

import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;
import hu.sellalix.companioncodex.companion.data.PartyData;
import hu.sellalix.companioncodex.companion.data.PlayerCompanionStorage;
import hu.sellalix.companioncodex.item.CompanionCrestItem;

import iskallia.vault.core.vault.ClassicLootLogic;
import iskallia.vault.item.CompanionItem;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects {@code CompanionItem.getCompanion} inside
 * {@code ClassicLootLogic.generateRelicFragments}, {@code generateRelicFragmentsTreasureSand}
 * and {@code generateAncientRelics}.
 *
 * <p>When no vanilla companion exists and the player wears a valid crest, we return an
 * active-flagged copy of the alive party leader (or else the first alive party member).
 */
@Mixin(value = ClassicLootLogic.class, remap = false)
public class ClassicLootLogic_PartyRelicMixin
{
    @Redirect(
            method = {
                "generateRelicFragments",
                "generateRelicFragmentsTreasureSand",
                "generateAncientRelics"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Liskallia/vault/item/CompanionItem;getCompanion(Lnet/minecraft/world/entity/LivingEntity;)Ljava/util/Optional;"
            ),
            remap = false
    )
    private Optional<ItemStack> companioncodex$partyAsCompanion( LivingEntity entity )
    {
        // The original result always wins; the party only fills an empty Optional.
        Optional<ItemStack> vanilla = CompanionItem.getCompanion( entity );
        if( vanilla.isPresent() )
            return vanilla;

        // Non-player entities and players without a valid crest get the original empty result.
        if( !(entity instanceof ServerPlayer sp) )
            return vanilla;
        if( !CompanionCrestItem.hasValidCrest( sp ) )
            return vanilla;

        ItemStack member = companioncodex$firstAlivePartyMember( sp );
        // With no member above zero hearts, loot falls back to the empty result, as if no
        // companion were equipped.
        if( member == null )
            return vanilla;

        // The active flag is set on the copy, not on the stack the storage returned.
        ItemStack copy = member.m_41777_();
        CompanionItem.setActive( copy, true );
        return Optional.of( copy );
    }

    private static ItemStack companioncodex$firstAlivePartyMember( ServerPlayer sp )
    {
        // Any failure in the storage or party lookup is swallowed and treated as no member, so
        // this helper never throws into loot generation.
        try
        {
            PlayerCompanionStorage storage = CompanionStorageRegistry.getActive( sp );
            Optional<PartyData> partyOpt = storage.getParty();
            if( partyOpt.isEmpty() || partyOpt.get().isEmpty() )
                return null;
            PartyData party = partyOpt.get();
            UUID leader = party.leader().orElse( null );
            // A missing or heartless leader does not end the search; the member scan below still
            // runs.
            if( leader != null )
            {
                ItemStack s = storage.findByCompanionUUID( leader ).orElse( null );
                if( s != null && CompanionItem.getCompanionHearts( s ) > 0 )
                    return s;
            }
            // Members are checked in the order the party returns them, and the first with hearts
            // above zero is returned.
            for( UUID m : party.members() )
            {
                ItemStack s = storage.findByCompanionUUID( m ).orElse( null );
                if( s != null && CompanionItem.getCompanionHearts( s ) > 0 )
                    return s;
            }
        }
        catch( Throwable ignored ) { }
        return null;
    }
}
