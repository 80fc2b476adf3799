/*
 * Turns the player's companion item stacks and saved parties into the tab lists the codex drawer
 * shows. buildFilters always starts with an All tab, then adds Favourites, Legends and Pets, and
 * one tab per temporal modifier found, each carrying a search query. buildPresets makes one tab
 * per saved party and uses the leader's item as its icon where it can be found. signature folds
 * the same inputs into a hash: a changed value signals that presets, favourites, series or
 * temporals differ. The tag readers return false or null instead of throwing.
 */
package hu.sellalix.companioncodex.client.screen.codex;

import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.companion.data.SavedParty;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CodexTabs {

    /**
     * Preset tab ids are this prefix plus the party id.
     */
    public static final String PRESET_PREFIX = "preset:";

    public static final String ID_ALL = "all";

    public enum IconKind { GLYPH, MODIFIER, STACK, STACK_BADGE }

    /**
     * iconKind decides which of glyph, modifier or stack is drawn; the unused ones hold null or
     * the empty stack. Preset tabs carry an empty query.
     */
    public record Tab(String id, String label, String query,
                      IconKind iconKind, String glyph, ResourceLocation modifier, ItemStack stack) {

        /**
         * The leader stack is the main icon, and the party icon rides in the modifier slot as a
         * corner badge.
         */
        static Tab stackBadge(String id, String label, ItemStack leader, ResourceLocation badge) {
            return new Tab(id, label, "", IconKind.STACK_BADGE, null, badge, leader);
        }

        static Tab glyph(String id, String label, String query, String glyph) {
            return new Tab(id, label, query, IconKind.GLYPH, glyph, null, ItemStack.f_41583_);
        }

        static Tab stack(String id, String label, String query, ItemStack stack) {
            return new Tab(id, label, query, IconKind.STACK, null, null, stack);
        }

        static Tab modifier(String id, String label, String query, ResourceLocation modifier) {
            return new Tab(id, label, query, IconKind.MODIFIER, null, modifier, ItemStack.f_41583_);
        }
    }

    private CodexTabs() {}

    public static long signature(List<ItemStack> companions, List<SavedParty> presets) {
        // Order-sensitive 31-multiplier fold from a fixed seed. Reordering presets or companions
        // changes the result, and null lists add nothing.
        long h = 1125899906842597L;
        if (presets != null) {
            for (SavedParty p : presets) h = h * 31L + p.id().hashCode() + p.name().hashCode();
        }
        if (companions != null) {
            for (ItemStack s : companions) {
                h = h * 31L + (isFavourite(s) ? 1 : 0);
                // Legend and non-legend each add a distinct nonzero term, so flipping a
                // companion's series changes the hash.
                h = h * 31L + (isLegend(s) ? 2 : 3);

                ResourceLocation main = mainTemporal(s);
                h = h * 31L + (main == null ? 0 : main.hashCode());
                for (ResourceLocation e : CodexExtraTemporals.read(s)) h = h * 31L + e.hashCode();
            }
        }
        return h;
    }

    /**
     * Returns only the filter tabs; presets come from buildPresets.
     */
    public static List<Tab> build(List<ItemStack> companions) {
        return buildFilters(companions);
    }

    public static List<Tab> buildFilters(List<ItemStack> companions) {
        List<Tab> tabs = new ArrayList<>();

        tabs.add(Tab.glyph(ID_ALL, "All", "", "≡"));
        // With no companions, the list holds only the All tab.
        if (companions == null || companions.isEmpty()) return tabs;

        boolean anyFav = false, anyLegend = false, anyPet = false;

        // A LinkedHashSet drops duplicate temporals and keeps first-seen order, with each stack's
        // main temporal ahead of its extras.
        java.util.LinkedHashSet<ResourceLocation> temporals = new java.util.LinkedHashSet<>();
        for (ItemStack s : companions) {
            if (s == null || s.m_41619_()) continue;
            if (isFavourite(s)) anyFav = true;
            // Any stack that is not a legend counts as a pet.
            if (isLegend(s)) anyLegend = true; else anyPet = true;
            ResourceLocation main = mainTemporal(s);
            if (main != null) temporals.add(main);
            temporals.addAll(CodexExtraTemporals.read(s));
        }
        if (anyFav) tabs.add(Tab.glyph("fav", "Favourites", "#fav", "★"));
        // Series tabs are added only when both kinds are present, so each one selects a proper
        // subset.
        if (anyLegend && anyPet) {
            tabs.add(seriesTab("legend", "Legends", "#legend", "LEGEND", "♚"));
            tabs.add(seriesTab("pet", "Pets", "#pet", "PET", "❤"));
        }

        for (ResourceLocation id : temporals) {
            String label = CodexCompanionText.modifierLabel(id);
            // Pattern.quote makes characters such as '.' in the id match literally within the
            // query.
            tabs.add(Tab.modifier("temporal:" + id, label,
                "#" + Pattern.quote(id.toString()), id));
        }
        return tabs;
    }

    public static List<Tab> buildPresets(List<ItemStack> companions, List<SavedParty> presets) {
        List<Tab> tabs = new ArrayList<>();
        if (presets == null || presets.isEmpty()) return tabs;

        for (SavedParty p : presets) {
            String id = PRESET_PREFIX + p.id();

            ItemStack leaderStack = ItemStack.f_41583_;
            // The leader is the first stack whose CompanionUUID tag equals the leader's string
            // form. A stack whose tag read throws is skipped.
            if (p.leader() != null && companions != null) {
                for (ItemStack s : companions) {
                    if (s == null || s.m_41619_()) continue;
                    try {
                        CompoundTag tag = s.m_41783_();
                        if (tag != null && p.leader().toString().equals(tag.m_128461_("CompanionUUID"))) {
                            leaderStack = s; break;
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // Icon priority: the leader item with the party icon as badge, then the party icon
            // alone, then a plain glyph.
            if (!leaderStack.m_41619_()) {
                tabs.add(Tab.stackBadge(id, p.name(), leaderStack, p.icon()));
            } else if (p.icon() != null) {
                tabs.add(Tab.modifier(id, p.name(), "", p.icon()));
            } else {
                tabs.add(Tab.glyph(id, p.name(), "", "✚"));
            }
        }
        return tabs;
    }

    static boolean isFavourite(ItemStack stack) {
        return CodexCompanionText.isFavourite(stack);
    }

    static boolean isLegend(ItemStack stack) {
        try {
            CompoundTag tag = stack.m_41783_();
            // Only the exact tag value "LEGEND" counts; a missing tag or a read error yields
            // false.
            return tag != null && "LEGEND".equals(tag.m_128461_("PetSeries"));
        } catch (Throwable t) { return false; }
    }

    static ResourceLocation mainTemporal(ItemStack stack) {
        try {
            CompoundTag tag = stack.m_41783_();
            // A stack without a "temporal" key has no main temporal. Errors while reading or
            // parsing also yield null.
            if (tag == null || !tag.m_128441_("temporal")) return null;
            return ResourceLocation.m_135820_(tag.m_128461_("temporal"));
        } catch (Throwable t) { return null; }
    }

    private static Tab seriesTab(String id, String label, String query, String series, String glyphFallback) {
        try {
            // Looks up the companion egg item in the registry. If that fails or returns
            // Items.f_41852_, the tab falls back to the glyph.
            Item companionEgg = Registry.f_122827_.m_7745_(new ResourceLocation("the_vault", "companion_egg"));
            if (companionEgg != null && companionEgg != Items.f_41852_) {
                ItemStack egg = new ItemStack(companionEgg);
                // Tags the egg with the series name so each series tab carries its own stack.
                egg.m_41784_().m_128359_("Series", series);
                return Tab.stack(id, label, query, egg);
            }
        } catch (Throwable ignored) {}
        return Tab.glyph(id, label, query, glyphFallback);
    }
}
