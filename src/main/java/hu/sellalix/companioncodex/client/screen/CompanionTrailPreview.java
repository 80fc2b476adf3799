package hu.sellalix.companioncodex.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import iskallia.vault.item.CompanionItem;
import iskallia.vault.item.CompanionParticleTrailItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

/**
 * Live, GUI-local simulation of a companion's cosmetic particle trail, drawn in
 * screen space over the wardrobe paper doll.
 */
public final class CompanionTrailPreview {

    /** Model scale multiplier of the paper doll. */
    private static final float MODEL_SCALE_MUL = 2.4f;
    /** Screen px per model unit at zoom 1 (before the scale multiplier). */
    private static final float MODEL_UNIT = 30.0f;
    /** Feet position as a fraction of the paper doll height. */
    private static final float FEET_Y = 0.86f;
    /** Emit height above the feet, in model units. */
    private static final float EMIT_HEIGHT = 0.6f;
    /** Particle quad edge relative to particle size and model unit. */
    private static final float PARTICLE_QUAD = 0.3f;
    /**
     * Lifetime in steps: 32 steps, or 1.6 s at 20 ticks per second.
     */
    private static final int LIFETIME = 32;
    private static final int MAX_PARTICLES = 160;
    private static final ResourceLocation GENERIC_0 =
            new ResourceLocation("minecraft", "textures/particle/generic_0.png");

    private final Random rand = new Random();
    private final List<Particle> live = new ArrayList<>();
    private long lastTick = -1L;
    private int tickCount;

    private static final class Particle {
        double x;
        double y;
        double vy;
        float size;
        int age;
        CompanionParticleTrailItem.TrailType type;
        int colour;
    }

    /** Clears the trail. */
    public void reset() {
        this.live.clear();
        // lastTick of -1 makes the next render take a single step.
        this.tickCount = 0;
        this.lastTick = -1L;
    }

    /**
     * Steps and renders the trail in screen space.
     *
     * @param stack doll stack carrying the trail type/colour tags
     * @param x, y, w, h paper doll rectangle
     * @param zoom current paper doll zoom factor
     */
    public void render(PoseStack pose, ItemStack stack,
                       int x, int y, int w, int h, float zoom) {
        // Zoom is floored at 0.05. At zoom 1, one model unit is 2.4 × 30 = 72 px.
        float unit = MODEL_SCALE_MUL * Math.max(0.05f, zoom) * MODEL_UNIT; // model units -> screen px
        List<CompanionParticleTrailItem.TrailType> types = trailTypes(stack);
        List<Integer> colours = trailColours(stack);
        // Types and colours pair up by index, and any surplus in the longer list is ignored. With
        // no pairs, nothing steps or draws, and the particle list is left as it was.
        int count = Math.min(types.size(), colours.size());
        if (count <= 0) return;

        // Advance at game-tick rate: level time when a level is loaded, otherwise the wall
        // clock in 50 ms ticks; catch up at most 4 steps per frame.
        long now = Minecraft.m_91087_().f_91073_ != null
                ? Minecraft.m_91087_().f_91073_.m_46467_() : System.currentTimeMillis() / 50L;
        if (now != this.lastTick) {
            // The first frame after reset takes one step. A backwards jump in time, for example
            // after a level change, yields a negative difference and also takes one step. A
            // 10-tick gap is capped at 4.
            int steps = this.lastTick < 0L ? 1 : (int) Math.min(4L, Math.max(1L, now - this.lastTick));
            this.lastTick = now;
            for (int s = 0; s < steps; s++) step(x, y, w, h, types, colours, count, unit);
        }
        draw(pose, unit);
    }

    /** One tick step, spawning new particles and moving the live ones. */
    private void step(int x, int y, int w, int h, List<CompanionParticleTrailItem.TrailType> types,
                      List<Integer> colours, int count, float unit) {
        this.tickCount++;
        // Spawn on every other step, up to the particle cap.
        if (this.tickCount % 2 != 0 && this.live.size() < MAX_PARTICLES) {
            double originX = x + w * 0.5;
            double originY = y + h * FEET_Y - EMIT_HEIGHT * unit;
            for (int idx = 0; idx < count; idx++) {
                int colour = colours.get(idx);
                if (colour == -1) continue; // -1 means no colour: nothing to draw
                Particle p = new Particle();
                p.type = types.get(idx);
                p.colour = colour;
                p.size = 0.25f + this.rand.nextFloat() * 0.3f;
                // jitter around the emit origin
                p.x = originX + (this.rand.nextDouble() - 0.5) * 0.5 * unit;
                p.y = originY + (this.rand.nextDouble() - 0.5) * 0.5 * unit;
                // Negative because screen y grows downward. At zoom 1 (72 px per unit), the
                // default speed is 3.6 px per tick.
                p.vy = -upwardVelocity(p.type) * unit;
                this.live.add(p);
            }
        }
        // Iterating backwards lets removal by index skip no element.
        for (int i = this.live.size() - 1; i >= 0; i--) {
            Particle p = this.live.get(i);
            p.age++;
            if (p.age >= LIFETIME) {
                this.live.remove(i);
            } else {
                p.y += p.vy;
                p.vy *= 0.96; // vertical drag
            }
        }
    }

    /** Renders the live particles as tinted, fading textured quads. */
    private void draw(PoseStack pose, float unit) {
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_); // textured shader for blit
        for (Particle p : this.live) {
            float life = 1f - p.age / (float) LIFETIME;
            // Age 0–31 gives frames 0–7, and each type wraps this with its own frame count.
            ResourceLocation tex = textureFor(p.type, p.age / 4); // new frame every 4 ticks
            // Only the RGB bytes are read; the top byte is ignored.
            float r = ((p.colour >> 16) & 255) / 255f;
            float g = ((p.colour >> 8) & 255) / 255f;
            float b = (p.colour & 255) / 255f;
            // Alpha fades linearly with age but is floored at 0.08. At age 31, 1 - 31/32 = 0.03 is
            // raised to 0.08.
            RenderSystem.m_157429_(r, g, b, Math.max(0.08f, life));
            RenderSystem.m_157456_(0, tex);
            // Size 0.25–0.55 at 72 px per unit gives quads of roughly 5–12 px. They are never
            // smaller than 2 px.
            int s = Math.max(2, Math.round(p.size * unit * PARTICLE_QUAD));
            GuiComponent.m_93143_(pose, (int) Math.round(p.x) - s / 2, (int) Math.round(p.y) - s / 2,
                    0, 0f, 0f, s, s, s, s);
        }
        // Resets the tint so later GUI drawing is not coloured by the last particle.
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
    }

    /** Initial upward speed per trail type, in model units per tick. */
    private static float upwardVelocity(CompanionParticleTrailItem.TrailType type) {
        return switch (type) {
            case SCRAPE -> 0.01f;
            case HEART -> 0.0f;
            default -> 0.05f;
        };
    }

    private static List<CompanionParticleTrailItem.TrailType> trailTypes(ItemStack stack) {
        try {
            List<CompanionParticleTrailItem.TrailType> t = CompanionItem.getAllCosmeticTrailTypes(stack);
            return t == null ? List.of() : t;
        } catch (Throwable t) {
            return List.of();
        }
    }

    private static List<Integer> trailColours(ItemStack stack) {
        try {
            List<Integer> c = CompanionItem.getAllCosmeticColours(stack);
            return c == null ? List.of() : c;
        } catch (Throwable t) {
            return List.of();
        }
    }

    /** Frame texture per trail type; generic_0 as the fallback when a texture is missing. */
    private static ResourceLocation textureFor(CompanionParticleTrailItem.TrailType type, int frame) {
        ResourceLocation rl = switch (type) {
            case SCRAPE -> vanilla("scrape_" + (frame % 4));
            case HEART -> vault("heart");
            case GRID_GATEWAY -> vault("grid_gateway_" + (frame % 6));
            default -> vanilla("generic_" + (frame % 8));
        };
        return exists(rl) ? rl : GENERIC_0;
    }

    private static ResourceLocation vault(String name) {
        return new ResourceLocation("the_vault", "textures/particle/" + name + ".png");
    }

    private static ResourceLocation vanilla(String name) {
        return new ResourceLocation("minecraft", "textures/particle/" + name + ".png");
    }

    private static final Map<ResourceLocation, Boolean> EXISTS = new HashMap<>();

    private static boolean exists(ResourceLocation rl) {
        // Each location is looked up once and the result, including false, is kept in a static
        // map.
        // The lookup opens the resource, which is closed again at once.
        return EXISTS.computeIfAbsent(rl, key -> {
            try (Resource resource = Minecraft.m_91087_().m_91098_().m_142591_(key)) {
                return resource != null;
            } catch (Throwable t) {
                return false;
            }
        });
    }
}
