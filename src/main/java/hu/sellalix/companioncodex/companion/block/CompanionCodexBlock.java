/*
 * A horizontally facing block, three-quarters of a block tall, that opens the codex menu when used
 * on the server. Placing it records the placing player as owner in its block entity. Using it
 * first consults a static, replaceable access gate. If the gate allows it, the codex is recorded
 * as the player's last used one in their active storage, and the block entity is asked to open the
 * menu. The block drops itself when broken, and no entity can destroy it.
 */
package hu.sellalix.companioncodex.companion.block;

import hu.sellalix.companioncodex.companion.data.CompanionStorageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Companion Codex — a horizontally facing block that opens the codex menu from a
 * block in the world. Opening is refused while the viewer is in a vault instance.
 */
public class CompanionCodexBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Optional access gate. When it returns a reason, {@link #m_6227_} shows that reason
     * instead of opening the menu.
     */
    @FunctionalInterface
    public interface AccessGate {
        /** Null when the player may open the codex. */
        @Nullable
        Component denyReason(ServerPlayer player);
    }

    /**
     * Volatile so a gate installed from another thread is seen by the server thread in m_6227_;
     * null means every player may open the codex.
     */
    private static volatile AccessGate accessGate = null;

    /**
     * Replaces any earlier gate outright; passing null removes gating.
     */
    public static void setAccessGate(AccessGate gate) { accessGate = gate; }

    /**
     * Full 16x16 footprint but only 12 of 16 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 12, 16);

    public CompanionCodexBlock(Properties props) {
        super(props);
        // Placement overrides this north default through m_5573_.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces opposite the placer's horizontal look direction, so the front points back at them:
        // a player looking east gets a codex facing west.
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Owner is set only on the server and only for a player placer, so other placers leave the
        // owner unset.
        if (level.f_46443_ || !(placer instanceof ServerPlayer player)) return;
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof CompanionCodexBlockEntity codex) {
            codex.setOwner(player.m_142081_(), player.m_36316_().getName());
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client reports success without acting; the server alone decides whether to open or
        // deny.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof CompanionCodexBlockEntity codex) {
            // The volatile field is read once, so a concurrent setAccessGate cannot swap the gate
            // between the null check and the call.
            AccessGate gate = accessGate;
            if (gate != null) {
                Component deny = gate.denyReason(sp);
                if (deny != null) {
                    // The deny reason goes to the action bar, and the use is still consumed so no
                    // other interaction fires.
                    sp.m_5661_(deny, true);
                    return InteractionResult.CONSUME;
                }
            }
            // Remember this codex as the player's last used one.
            CompanionStorageRegistry.getActive(sp)
                    .markCodexUsed(sp.m_20194_().m_129783_(), level.m_46472_().m_135782_(), pos);
            // The last-used mark is written before this call, so it is recorded even when
            // openMenuFor then refuses inside a vault.
            codex.openMenuFor(sp);
            return InteractionResult.CONSUME;
        }
        // Without a codex block entity at this position the use passes on to other handlers.
        return InteractionResult.PASS;
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        // Always exactly one codex item; owner and editor session stay with the removed block
        // entity.
        return List.of(new ItemStack(this));
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // No entity can destroy the codex.
        return false;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed codex gets its own block entity, which holds the owner and any editor
        // session.
        return new CompanionCodexBlockEntity(pos, state);
    }
}
