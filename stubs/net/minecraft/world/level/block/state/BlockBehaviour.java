// Stand-in for Minecraft 1.18.2 net.minecraft.world.level.block.state.BlockBehaviour: a block's settings and overridable behaviour.
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps a block's settings, chained through Properties, and the default behaviours that blocks
 * override.
 */
public abstract class BlockBehaviour {
    /** Builder of a block's settings. */
    public static class Properties {
        public final Material material;
        public float destroyTime, explosionResistance;
        public boolean canOcclude = true;
        /**
         * This stays null unless set, whereas Minecraft starts it at stone.
         */
        public SoundType soundType;

        private Properties(Material material) { this.material = material; }

        /** of(Material) */
        public static Properties m_60939_(Material material) { return new Properties(material); }

        /** strength(destroyTime, explosionResistance) */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            // A negative resistance is kept as given here; Minecraft clamps it to zero.
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        /** noOcclusion */
        public Properties m_60955_() { canOcclude = false; return this; }

        /** sound */
        public Properties m_60918_(SoundType sound) { soundType = sound; return this; }
    }

    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** getShape: a full cube unless a block says otherwise. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return new VoxelShape(0, 0, 0, 1, 1, 1);
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** use: what right-clicking the block does; nothing by default. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** getDrops: the block's own item by default (no loot tables here). */
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        // The builder is ignored here; Minecraft rolls the block's loot table through it.
        ItemStack self = new ItemStack(state.m_60734_());
        return self.m_41619_() ? List.of() : List.of(self);
    }
}
