/*
 * Builds the help text for the codex screen as an ordered list of titled sections, each line put
 * together from coloured TextComponent fragments. buildSections is the only entry point. It
 * fetches the codex settings from CodexConfig once, fills one new list per section, and wraps each
 * list in a Section whose title comes from heading. Most sections are fixed wording. The party
 * size, curse, sleep and leader sections insert config numbers or choose wording from config
 * switches, and two of them format durations through CodexCompanionText.formatHMS. Nothing is
 * cached between calls, and every call builds new lists, so a caller can keep or change a returned
 * list without affecting a later build.
 */
package hu.sellalix.companioncodex.client.screen.codex;

import hu.sellalix.companioncodex.config.CodexConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

/**
 * The guide's content, as grouped sections of styled text lines. Numbers are read from
 * {@link CodexConfig} each time the sections are built.
 */
public final class CodexGuideContent {

    /**
     * Private and not called anywhere in this class, so no instance can be created from outside;
     * everything is reached through the static members.
     */
    private CodexGuideContent() {}

    /** One guide group. */
    public record Section(Component heading, List<Component> body) {}

    /**
     * Used by buildSections for every section title, so all eleven titles get the same YELLOW
     * treatment through m_130940_; changing the colour here changes every title at once.
     */
    static Component heading(String text) {
        return new TextComponent(text).m_130940_(ChatFormatting.YELLOW);
    }

    /**
     * Returns eleven sections in a fixed order: adding, removing, detail view, party size, curses,
     * sleep, leader, activating, keybinds, favourites and saved parties. Each body is an ArrayList
     * handed to the Section record as it is, because a record's canonical constructor stores the
     * reference without copying it.
     */
    public static List<Section> buildSections() {
        // Read once at the top, so every config value used later in this call comes through this
        // one reference.
        CodexConfig.Codex cfg = CodexConfig.get().codex;
        List<Section> sections = new ArrayList<>();

        List<Component> adding = new ArrayList<>();
        // Each bullet starts as a GRAY lead fragment and gets more fragments chained on with
        // m_7220_. In this method, input gestures and values are mostly WHITE, named features
        // GOLD, side notes DARK_GRAY and the surrounding words GRAY.
        adding.add(new TextComponent("• In here: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("shift-click").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" a Companion item in your inventory.")
                .m_130940_(ChatFormatting.GRAY)));
        // Covers the closed-block case, so together with the line above the section lists both
        // ways of adding, each with shift-click marked in WHITE.
        adding.add(new TextComponent("• Closed: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("shift-click").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" this codex block while holding a Companion.")
                .m_130940_(ChatFormatting.GRAY)));
        // Sections are appended in display order, and the returned list keeps that order, so
        // moving an add call moves its section within the result.
        sections.add(new Section(heading("Adding companions"), adding));

        List<Component> removing = new ArrayList<>();
        // Shift-click and right-click both get WHITE and are joined by a GRAY " or ", so the line
        // reads as two alternative gestures for one action.
        removing.add(new TextComponent("• ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("Shift-click").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" or ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("right-click").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" a companion in the list to take it back to your "
                + "inventory.").m_130940_(ChatFormatting.GRAY)));
        sections.add(new Section(heading("Removing companions"), removing));

        List<Component> details = new ArrayList<>();
        // GOLD marks "detail view" as a feature name, the same colour later used for leader,
        // temporal wheel, filter drawer and the ✚ button.
        details.add(new TextComponent("• ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("Ctrl + left-click").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" a companion in the list to open its ")
                .m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("detail view").m_130940_(ChatFormatting.GOLD))
                .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
        // Only the list of trail kinds is WHITE; the hover hint stays GRAY.
        details.add(new TextComponent("• Shows a big model plus ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("every temporal, relic and particle trail")
                .m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" at once - hover any of them for details.")
                .m_130940_(ChatFormatting.GRAY)));
        details.add(new TextComponent("• ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("Scroll").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" to zoom the model; it follows your cursor.")
                .m_130940_(ChatFormatting.GRAY)));
        // Lists the four ways to close the view in one line. Each gesture or glyph is a separate
        // WHITE fragment, and the GRAY separators between them are separate fragments too.
        details.add(new TextComponent("• Close with ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("right-click").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(", ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("Esc").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(", the ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("✕").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(", or by clicking outside the panel.")
                .m_130940_(ChatFormatting.GRAY)));
        // The detail view section is fixed text and reads no config.
        sections.add(new Section(heading("Companion detail view"), details));

        List<Component> tiers = new ArrayList<>();
        // cfg.basePartySize goes through String.valueOf, so the number appears exactly as stored,
        // with no clamping or formatting; for example, 2 gives "Base party size: 2".
        tiers.add(new TextComponent("• Base party size: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(String.valueOf(cfg.basePartySize))
                .m_130940_(ChatFormatting.WHITE)));
        // Adds one line per tier, in the order cfg.levelTiers iterates. No sorting happens here,
        // so tiers appear in config order. An empty list leaves only the base line, and a null
        // list would make the for-each throw a NullPointerException.
        for (hu.sellalix.companioncodex.config.CodexConfig.LevelTier t : cfg.levelTiers) {
            // Both numbers are WHITE. For example, a tier with minLevel 20 and size 3 gives "•
            // Vault level ≥ 20 → party size 3".
            tiers.add(new TextComponent("• Vault level ≥ ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(String.valueOf(t.minLevel))
                    .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(new TextComponent(" → party size ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(String.valueOf(t.size))
                    .m_130940_(ChatFormatting.WHITE)));
        }
        sections.add(new Section(heading("Party size & level tiers"), tiers));

        List<Component> curses = new ArrayList<>();
        // Added before the mode switch, so it appears whatever curse mode is configured, including
        // NONE.
        curses.add(new TextComponent("• Every party companion contributes ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("its relics").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" to the vault.").m_130940_(ChatFormatting.GRAY)));
        // The arrow-form switch runs exactly one branch with no fall-through. Four constants have
        // their own wording, and default covers any other value curseMode() returns with the
        // shared-modifier wording. A null result would make the switch throw a
        // NullPointerException.
        switch (cfg.curseMode()) {
            // GREEN marks the disabled state; this is the only branch without the DARK_RED "curse"
            // word.
            case NONE -> curses.add(new TextComponent("• ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent("Curses are disabled")
                    .m_130940_(ChatFormatting.GREEN))
                    .m_7220_(new TextComponent(" by the server config.")
                    .m_130940_(ChatFormatting.GRAY)));
            // The 10 is a fixed constant, not a config value, so this line does not change with any
            // server setting for how many stacks make one curse.
            case CHALLENGE_STACKS -> curses.add(new TextComponent("• Every ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(String.valueOf(CodexConfig.CHALLENGE_STACKS_PER_CURSE)).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(new TextComponent(" ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent("companion_challenge").m_130940_(ChatFormatting.GOLD))
                    .m_7220_(new TextComponent(" stacks add one ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent("curse").m_130940_(ChatFormatting.DARK_RED))
                    .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
            // A block body because this mode adds two lines: the shared-temporal rule, then a note
            // that shared relic modifiers cost nothing.
            case SHARED_TEMPORALS -> {
                // The rule counts per shared temporal, not per companion carrying it, and only
                // when at least two companions carry the same temporal.
                curses.add(new TextComponent("• If two or more companions carry the same temporal, "
                        + "each shared temporal adds one ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(new TextComponent("curse").m_130940_(ChatFormatting.DARK_RED))
                        .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
                curses.add(new TextComponent("• Shared relic modifiers cost nothing in this mode.")
                        .m_130940_(ChatFormatting.GRAY));
            }
            // Adds two lines, modifiers first and then temporals "on top". By this wording, two
            // shared modifiers plus one shared temporal read as three curses.
            case SHARED_MODIFIERS_AND_TEMPORALS -> {
                curses.add(new TextComponent("• Each modifier shared by two or more companions "
                        + "adds one ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(new TextComponent("curse").m_130940_(ChatFormatting.DARK_RED))
                        .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
                curses.add(new TextComponent("• Each shared temporal adds one more ")
                        .m_130940_(ChatFormatting.GRAY)
                        .m_7220_(new TextComponent("curse").m_130940_(ChatFormatting.DARK_RED))
                        .m_7220_(new TextComponent(" on top.").m_130940_(ChatFormatting.GRAY)));
            }
            // Reached for any mode without its own case above, so its wording describes shared
            // modifiers only.
            default -> curses.add(new TextComponent("• If two or more companions share the same "
                    + "modifier, each shared modifier adds one ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent("curse").m_130940_(ChatFormatting.DARK_RED))
                    .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
        }
        // Added after the switch for every mode. The plural depends on
        // challengeStacksPerExtraCompanion == 1: a value of 1 ends in "stack.", while 0, 2 or a
        // negative value end in "stacks."; for example, 2 gives "adds 2 companion_challenge
        // stacks.".
        curses.add(new TextComponent("• Each member beyond the first adds ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(String.valueOf(cfg.challengeStacksPerExtraCompanion))
                .m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("companion_challenge").m_130940_(ChatFormatting.GOLD))
                .m_7220_(new TextComponent(" stack"
                + (cfg.challengeStacksPerExtraCompanion == 1 ? "" : "s") + ".")
                .m_130940_(ChatFormatting.GRAY)));
        // The curses section always holds at least three lines: the opening line, one or two lines
        // from the switch, and the challenge stack line.
        sections.add(new Section(heading("Curses & challenges"), curses));

        List<Component> sleep = new ArrayList<>();
        // Fixed opening line, shown whatever the sleep settings are.
        sleep.add(new TextComponent("• Vault finish puts every party member to sleep.")
                .m_130940_(ChatFormatting.GRAY));
        // Zero and negative values both choose the default-cooldown wording, so only a positive
        // sleepTimePerCompanionSeconds reaches formatHMS in this section.
        if (cfg.sleepTimePerCompanionSeconds <= 0) {
            // The WHITE fragment names the cooldown rule itself instead of a number, since no
            // per-companion time is configured in this branch.
            sleep.add(new TextComponent("• Rest time = ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent("each companion's own default cooldown")
                    .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
            // The DARK_GRAY note explains the rule above in a dimmer tone, the same as the "never
            // shorter" note in the other branch.
            sleep.add(new TextComponent("• That is its rolled base plus per-level scaling - "
                    + "the same rest a single equipped companion would take.")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            // The duration is appended to the literal "party size × ". With 300, for example, the
            // WHITE fragment reads "party size × " followed by whatever formatHMS(300) returns,
            // then " per member.".
            sleep.add(new TextComponent("• Rest time = ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent("party size × "
                    + CodexCompanionText.formatHMS(cfg.sleepTimePerCompanionSeconds))
                    .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(new TextComponent(" per member.").m_130940_(ChatFormatting.GRAY)));
            // States the lower bound that goes with the multiplied time, as a DARK_GRAY side note.
            sleep.add(new TextComponent("• Never shorter than the companion's own default "
                    + "cooldown.").m_130940_(ChatFormatting.DARK_GRAY));
        }
        // The boolean chooses between two wordings. When it is on, "Companion Loyalty" is AQUA and
        // the expertise is described as shortening rest; when it is off, the name is dimmed to
        // DARK_GRAY and marked as ignored.
        if (cfg.useCompanionLoyaltyExpertise) {
            sleep.add(new TextComponent("• The ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent("Companion Loyalty").m_130940_(ChatFormatting.AQUA))
                    .m_7220_(new TextComponent(" expertise shortens the rest for every member.")
                    .m_130940_(ChatFormatting.GRAY)));
        } else {
            sleep.add(new TextComponent("• ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent("Companion Loyalty")
                    .m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(new TextComponent(" is ignored by the server config.")
                    .m_130940_(ChatFormatting.GRAY)));
        }
        // Always added. RED for sleeping and DARK_GRAY for retired separate the two states that
        // block joining.
        sleep.add(new TextComponent("• ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("Sleeping").m_130940_(ChatFormatting.RED))
                .m_7220_(new TextComponent(" and ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("retired").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(new TextComponent(" companions cannot join a vault.")
                .m_130940_(ChatFormatting.GRAY)));
        sections.add(new Section(heading("Sleep / cooldown"), sleep));

        List<Component> leader = new ArrayList<>();
        // Fixed text; which member is leader is not read here.
        leader.add(new TextComponent("• ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("Click").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" a party member to promote them to ")
                .m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("leader").m_130940_(ChatFormatting.GOLD))
                .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
        // The full-duration rule reads no config value, unlike the non-leader cap on the next
        // line.
        leader.add(new TextComponent("• The leader's temporal fires at ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("full duration").m_130940_(ChatFormatting.GOLD))
                .m_7220_(new TextComponent(" (prestige bonuses included).")
                .m_130940_(ChatFormatting.GRAY)));
        // No branch is taken on this value, unlike the sleep time; cfg.nonLeaderTemporalCapSeconds
        // goes to formatHMS whatever its sign.
        leader.add(new TextComponent("• Other members' temporals are capped to ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(CodexCompanionText
                .formatHMS(cfg.nonLeaderTemporalCapSeconds)).m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" each, even with prestige.").m_130940_(ChatFormatting.GRAY)));
        sections.add(new Section(heading("Party leader"), leader));

        List<Component> activating = new ArrayList<>();
        // The activation section is two fixed lines naming the Crest and what happens without it.
        activating.add(new TextComponent("• Wear the ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("Companion Crest").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" in your head Curios slot.")
                .m_130940_(ChatFormatting.GRAY)));
        activating.add(new TextComponent("• Without the Crest, your party has no effect in a vault.")
                .m_130940_(ChatFormatting.GRAY));
        sections.add(new Section(heading("Activating the party"), activating));

        List<Component> keybinds = new ArrayList<>();
        // The menu path is a literal string here and is not read from any key mapping.
        keybinds.add(new TextComponent("• Set these in ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("Options → Controls → Companion Codex")
                .m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(":").m_130940_(ChatFormatting.GRAY)));
        keybinds.add(new TextComponent("• Binding: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("Companion Party Temporal")
                .m_130940_(ChatFormatting.WHITE)));
        // This bullet and the one starting "Outside a vault" describe the same binding: hold
        // inside a vault opens the wheel, and a tap outside a vault opens the codex.
        keybinds.add(new TextComponent("• ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("In a vault").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(": ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("hold").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" the key to open the ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("temporal wheel").m_130940_(ChatFormatting.GOLD))
                .m_7220_(new TextComponent(", then release over a temporal to activate it.")
                .m_130940_(ChatFormatting.GRAY)));
        keybinds.add(new TextComponent("• Release over the centre to cancel instead.")
                .m_130940_(ChatFormatting.GRAY));
        // DARK_GRAY notes describe how the wheel is laid out, while the GRAY lines above describe
        // the gestures.
        keybinds.add(new TextComponent("• Every companion's temporal - and each extra - is its "
                + "own segment.").m_130940_(ChatFormatting.DARK_GRAY));
        keybinds.add(new TextComponent("• The ").m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(new TextComponent("leader").m_130940_(ChatFormatting.GOLD))
                .m_7220_(new TextComponent(" is ringed in gold; spent temporals are greyed out.")
                .m_130940_(ChatFormatting.DARK_GRAY)));
        keybinds.add(new TextComponent("• ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("Outside a vault").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(": a ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("tap").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("opens this Codex from anywhere")
                .m_130940_(ChatFormatting.GOLD))
                .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
        // A side note for the tap action above: the tap only opens the codex after one block has
        // been crafted.
        keybinds.add(new TextComponent("• Craft a Companion Codex block once to unlock that.")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // GREEN marks "do not conflict" as the reassurance in the line.
        keybinds.add(new TextComponent("• The key can be bound to the ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("same key").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" as your default companion ability - the two "
                + "systems ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("do not conflict").m_130940_(ChatFormatting.GREEN))
                .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
        sections.add(new Section(heading("Keybinds"), keybinds));

        List<Component> organising = new ArrayList<>();
        // The ☆ glyph and the word "star" sit in one YELLOW fragment.
        organising.add(new TextComponent("• Click the ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("☆ star").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(new TextComponent(" next to a name to mark a favourite.")
                .m_130940_(ChatFormatting.GRAY)));
        // #fav, #legend and #pet are literal text in this line; this method does not read them
        // from anywhere.
        organising.add(new TextComponent("• Search ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("#fav").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" for favourites, ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("#legend").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" / ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent("#pet").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" by series.").m_130940_(ChatFormatting.GRAY)));
        organising.add(new TextComponent("• The handle on the left opens the ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("filter drawer").m_130940_(ChatFormatting.GOLD))
                .m_7220_(new TextComponent(". It remembers whether it was open.")
                .m_130940_(ChatFormatting.GRAY)));
        // Describes where tabs come from, so this line reads no config.
        organising.add(new TextComponent("• Tabs are generated from what the codex holds: "
                + "favourites, series, and one per temporal in use.")
                .m_130940_(ChatFormatting.GRAY));
        organising.add(new TextComponent("• Scroll the drawer with the mouse wheel, or drag "
                + "its scrollbar.").m_130940_(ChatFormatting.GRAY));
        // The WHITE "narrows" is the key rule: a tab filters on top of the typed search instead of
        // replacing it.
        organising.add(new TextComponent("• A tab ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("narrows").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" the search rather than replacing it, so you can "
                + "still type a name inside a tab.").m_130940_(ChatFormatting.GRAY)));
        organising.add(new TextComponent("• Click the active tab again to clear it.")
                .m_130940_(ChatFormatting.GRAY));
        organising.add(new TextComponent("• The counter in the title row shows ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("shown / total").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY)));
        // The favourites section is fixed text apart from colours and reads no config.
        sections.add(new Section(heading("Favourites & filter tabs"), organising));

        List<Component> presets = new ArrayList<>();
        // GOLD names the ✚ button, the same colour used for other named features.
        presets.add(new TextComponent("• The ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("✚ button").m_130940_(ChatFormatting.GOLD))
                .m_7220_(new TextComponent(" beside the party header saves the staged party.")
                .m_130940_(ChatFormatting.GRAY)));
        presets.add(new TextComponent("• Name it in the popup. The badge defaults to the "
                + "party's most common modifier.").m_130940_(ChatFormatting.GRAY));
        presets.add(new TextComponent("• Click the badge in that popup to choose a different "
                + "modifier.").m_130940_(ChatFormatting.GRAY));
        presets.add(new TextComponent("• Saved parties appear in the drawer with the ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("leader's pet").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" as the icon.").m_130940_(ChatFormatting.GRAY)));
        presets.add(new TextComponent("• That badge is drawn in the corner of the icon.")
                .m_130940_(ChatFormatting.GRAY));
        presets.add(new TextComponent("• Click one to ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("load").m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" it.").m_130940_(ChatFormatting.GRAY)));
        presets.add(new TextComponent("• If a party is already staged, you are asked before "
                + "it is replaced.").m_130940_(ChatFormatting.GRAY));
        // The same button switches role: a RED ✕ that deletes when the staged party matches a
        // saved one.
        presets.add(new TextComponent("• When the staged party matches a saved one, it becomes "
                + "an ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent("✕").m_130940_(ChatFormatting.RED))
                .m_7220_(new TextComponent(" that deletes it.").m_130940_(ChatFormatting.GRAY)));
        // The two DARK_GRAY notes explain what a preset keeps and what happens to members no
        // longer owned.
        presets.add(new TextComponent("• A preset stores only which companions belong to it, "
                + "so they keep levelling normally.")
                .m_130940_(ChatFormatting.DARK_GRAY));
        presets.add(new TextComponent("• Members you no longer own are skipped when it loads.")
                .m_130940_(ChatFormatting.DARK_GRAY));
        sections.add(new Section(heading("Saved parties"), presets));

        // The returned ArrayList is mutable and newly built on each call.
        return sections;
    }
}
