/*
 * Draws a companion item as a posed 3D entity inside a GUI box, or as a scaled item icon when no
 * entity can be built or the draw throws. getDisplayEntity builds a PetEntity from the stack's
 * companion data in the current client level and caches it per companion UUID, or per pet type
 * when the UUID is absent. render fetches that entity and hands it to renderPet, which turns it
 * toward the cursor for one draw and then restores its rotations, because the cached instance is
 * reused across calls. The cache, its owning level and three log-once flags are static state
 * shared by every caller.
 */
package hu.sellalix.companioncodex.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import iskallia.vault.entity.entity.PetEntity;
import iskallia.vault.init.ModEntities;
import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.CompanionSeries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class CompanionModelRenderer {
    private CompanionModelRenderer() {
    }

    private static final org.apache.logging.log4j.Logger LOGGER =
            org.apache.logging.log4j.LogManager.getLogger("CompanionCodex/Model");
    /**
     * Each flag lets its error kind be logged once per session, so a failure repeating every frame
     * does not flood the log.
     */
    private static boolean loggedBuild = false, loggedRender = false, loggedNull = false;

    /** Cache of display entities keyed by companion-instance UUID (fallback: pet type). */
    private static final Map<String, LivingEntity> CACHE = new ConcurrentHashMap<>();
    /**
     * Not a true LRU limit: reaching it wipes the whole map before the next insert.
     */
    private static final int CACHE_MAX = 16;
    /**
     * Level the cached entities were created in; a different client level invalidates every entry.
     */
    private static net.minecraft.client.multiplayer.ClientLevel cacheLevel = null;

    /**
     * Render a companion item as a live 3D model inside a box (boxX, boxY, boxW, boxH)
     * that looks towards the cursor. mouseX/mouseY use absolute GUI coords.
     * Falls back to ItemRenderer if the entity cannot be built or rendered.
     */
    public static void render(PoseStack pose, ItemStack stack, int boxX, int boxY, int boxW, int boxH, int mouseX, int mouseY, float scaleMul) {
        // Null stacks, and stacks for which m_41619_ holds, draw nothing, not even the item
        // fallback.
        if (stack == null || stack.m_41619_()) return;

        LivingEntity entity = getDisplayEntity(stack);
        if (entity == null) {
            if (!loggedNull) {
                loggedNull = true;
                LOGGER.error("Companion display entity null; item fallback for {}", stack);
            }
            renderItemFallback(stack, boxX, boxY, boxW, boxH);
            return;
        }

        // Any Throwable from the model path, including errors, is caught so one broken companion
        // model degrades to its item icon instead of breaking the screen.
        try {
            renderPet(entity, boxX, boxY, boxW, boxH, mouseX, mouseY, scaleMul);
        } catch (Throwable t) {
            if (!loggedRender) {
                loggedRender = true;
                LOGGER.error("Pet model render threw; item fallback", t);
            }
            renderItemFallback(stack, boxX, boxY, boxW, boxH);
        }
    }

    /**
     * Moves the model-view stack into GUI space and renders the entity through the vanilla
     * EntityRenderDispatcher with head/body turned towards the mouse. The entity's rotations
     * are restored afterwards.
     */
    private static void renderPet(LivingEntity entity, int boxX, int boxY, int boxW, int boxH, int mouseX, int mouseY, float scaleMul) {
        // The anchor sits at the horizontal centre and 86% down the box; for boxY=20, boxH=100
        // that is y=106.
        int posX = boxX + boxW / 2;
        int posY = boxY + (int) (boxH * 0.86F);

        // Gaze is measured from the box's vertical middle, and atan keeps each angle within about
        // ±1.57 rad. For posX=140 and mouseX=180, lookX=-40, atan(-1)≈-0.785, giving yaw
        // 180-31.4=148.6 degrees and body 180-15.7=164.3.
        float lookX = posX - mouseX;
        float lookY = posY - boxH * 0.5F - mouseY;
        float xYaw = (float) Math.atan(lookX / 40.0F);
        float yPitch = (float) Math.atan(lookY / 40.0F);

        com.mojang.blaze3d.vertex.PoseStack mv = RenderSystem.m_157191_();
        mv.m_85836_();
        mv.m_85837_(posX, posY, 650.0);
        mv.m_85841_(1.0F, 1.0F, -1.0F);
        RenderSystem.m_157182_();

        PoseStack ps = new PoseStack();
        float s = scaleMul * 30.0F;
        ps.m_85841_(s, s, s);

        com.mojang.math.Quaternion rotZ = com.mojang.math.Vector3f.f_122227_.m_122240_(180.0F);
        com.mojang.math.Quaternion rotX = com.mojang.math.Vector3f.f_122223_.m_122240_(yPitch * 20.0F);
        rotZ.m_80148_(rotX);
        ps.m_85845_(rotZ);

        // The entity is the cached instance shared between frames, so its pose is saved here and
        // put back in the finally block; otherwise the GUI pose would persist into later draws.
        float yBodyRot = entity.f_20883_;
        float yRot = entity.m_146908_();
        float xRot = entity.m_146909_();
        float yHeadRotO = entity.f_20886_;
        float yHeadRot = entity.f_20885_;

        entity.f_20883_ = 180.0F + xYaw * 20.0F;
        entity.m_146922_(180.0F + xYaw * 40.0F);
        entity.m_146926_(-yPitch * 20.0F);
        // Both head rotation fields are set to the new yaw so the head does not interpolate from a
        // stale value.
        entity.f_20885_ = entity.m_146908_();
        entity.f_20886_ = entity.m_146908_();

        RenderSystem.m_157450_(
                net.minecraft.Util.m_137469_(new Vector3f(0.2F, -1.0F, -1.0F), Vector3f::m_122278_),
                net.minecraft.Util.m_137469_(new Vector3f(0.0F, -0.5F, 1.0F), Vector3f::m_122278_)
        );

        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        rotX.m_80157_();
        dispatcher.m_114412_(rotX);
        dispatcher.m_114468_(false);
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();

        try {
            // The buffers are ended right after the draw, while the temporary rotations still
            // hold, since the finally block resets them immediately afterwards.
            RenderSystem.m_69890_(() -> dispatcher.m_114384_(entity, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F, ps, buffers, 15728880));
            buffers.m_109911_();
        } finally {
            // Restored even when the draw throws, before the caller's item fallback.
            dispatcher.m_114468_(true);
            entity.f_20883_ = yBodyRot;
            entity.m_146922_(yRot);
            entity.m_146926_(xRot);
            entity.f_20886_ = yHeadRotO;
            entity.f_20885_ = yHeadRot;

            mv.m_85849_();
            RenderSystem.m_157182_();
            Lighting.m_84931_();
        }
    }

    private static void renderItemFallback(ItemStack stack, int boxX, int boxY, int boxW, int boxH) {
        try {
            ItemRenderer ir = Minecraft.m_91087_().m_91291_();
            // The icon fills 82% of the smaller box side, never below one native 16-pixel icon; a
            // 40x40 box gives scale 2.05 and size 32.8, offset 3.6 from the corner, while a 10x10
            // box is clamped to scale 1 and the 16-pixel icon overhangs the box by 3 on each side.
            float scale = Math.max(1f, Math.min(boxW, boxH) * 0.82f / 16f);
            float drawSize = 16f * scale;
            float x = boxX + (boxW - drawSize) / 2f;
            float y = boxY + (boxH - drawSize) / 2f;
            com.mojang.blaze3d.vertex.PoseStack mv = RenderSystem.m_157191_();
            mv.m_85836_();
            mv.m_85837_(x, y, 0.0);
            mv.m_85841_(scale, scale, 1.0F);
            RenderSystem.m_157182_();
            // The renderer's field is shared, so its previous value is restored after this single
            // draw.
            float prevBlit = ir.f_115093_;
            ir.f_115093_ = 500.0F;
            ir.m_115218_(stack, 0, 0);
            ir.f_115093_ = prevBlit;
            mv.m_85849_();
            RenderSystem.m_157182_();
        } catch (Throwable ignored) {}
    }

    /** Returns a displayable LivingEntity for the companion, or null if it cannot be built. */
    public static LivingEntity getDisplayEntity(ItemStack stack) {
        String petType;
        String key;
        try {
            petType = CompanionItem.getPetType(stack);
            java.util.UUID cu = CompanionItem.getCompanionUUID(stack);
            // With a UUID each companion instance gets its own entity; without one, all stacks of
            // the same pet type share an entity.
            key = cu != null ? cu.toString() : petType;
        } catch (Throwable t) { return null; }
        if (petType == null || key == null) return null;

        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;

        // A level change clears every entry before lookup, so entities from an old level are never
        // returned.
        if (level != cacheLevel) { CACHE.clear(); cacheLevel = level; }

        LivingEntity cached = CACHE.get(key);
        if (cached != null) return cached;

        PetEntity pet;
        try { pet = ModEntities.PET.m_20615_(level); } catch (Throwable t) {
            if (!loggedBuild) { loggedBuild = true; LOGGER.error("ModEntities.PET.create failed", t); }
            return null;
        }
        if (pet == null) {
            if (!loggedBuild) { loggedBuild = true; LOGGER.error("ModEntities.PET.create returned null"); }
            return null;
        }

        try {
            // Variant traits apply only to the PET series; a missing variant or any exception
            // leaves the entity unchanged.
            if (CompanionItem.getPetSeries(stack) == CompanionSeries.PET) {
                iskallia.vault.entity.entity.pet.PetHelper.getVariant(petType).ifPresent(variant -> {
                    if (variant.traits() != null) variant.traits().apply(pet);
                });
            }
        } catch (Throwable ignored) {}

        // Unlike the cosmetic steps, a failure here aborts the build and returns null, so the
        // caller falls back to the item icon.
        try {
            pet.setCompanionData(stack);
            net.minecraft.nbt.CompoundTag spawnData = CompanionItem.getSpawnData(stack);
            if (spawnData != null) pet.setVanillaEntityData(spawnData);
        } catch (Throwable t) {
            if (!loggedBuild) { loggedBuild = true; LOGGER.error("pet.setCompanionData/setVanillaEntityData failed", t); }
            return null;
        }
        try {
            java.util.List<Integer> cols = CompanionItem.getAllCosmeticColours(stack);
            java.util.List<iskallia.vault.item.CompanionParticleTrailItem.TrailType> types = CompanionItem.getAllCosmeticTrailTypes(stack);
            java.util.List<Integer> validCols = new java.util.ArrayList<>();
            java.util.List<iskallia.vault.item.CompanionParticleTrailItem.TrailType> validTypes = new java.util.ArrayList<>();
            // Colours and trail types are paired by index; entries of -1 and colours beyond the
            // types list are dropped. Colours [red, -1, green] with types [A, B] yield colours
            // [red] and types [A].
            for (int i = 0; i < cols.size(); i++) {
                if (i < types.size() && cols.get(i) != -1) {
                    validCols.add(cols.get(i));
                    validTypes.add(types.get(i));
                }
            }
            pet.setParticleColours(validCols);
            pet.setParticleTrailTypes(validTypes);
        } catch (Throwable ignored) {}

        // Skins and profile are optional; failures keep the entity but without them.
        try {
            iskallia.vault.item.CompanionPetManager.applySkinsToEntity(pet, stack);
            CompanionItem.getUserProfile(stack).ifPresent(pet::setGameProfile);
        } catch (Throwable ignored) {}

        // At 16 entries the map is emptied before this insert, leaving one entry.
        if (CACHE.size() >= CACHE_MAX) CACHE.clear();
        CACHE.put(key, pet);
        return pet;
    }

    /**
     * Also resets the owning level, so the next lookup adopts the current level afresh.
     */
    public static void invalidateCache() { CACHE.clear(); cacheLevel = null; }

    /**
     * Creates a particle trail item with the given colour and trail type for preview rendering.
     * Returns ItemStack.EMPTY on failure.
     */
    public static net.minecraft.world.item.ItemStack trailStack(int rgb, iskallia.vault.item.CompanionParticleTrailItem.TrailType type) {
        // Any failure yields the empty stack, never null.
        try { return iskallia.vault.item.CompanionParticleTrailItem.create(rgb, type); }
        catch (Throwable t) { return net.minecraft.world.item.ItemStack.f_41583_; }
    }
}
