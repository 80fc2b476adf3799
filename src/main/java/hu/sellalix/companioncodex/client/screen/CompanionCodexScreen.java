package hu.sellalix.companioncodex.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;

import hu.sellalix.companioncodex.client.CodexClientCache;
import hu.sellalix.companioncodex.client.screen.codex.CodexCompanionText;
import hu.sellalix.companioncodex.client.screen.codex.CodexDraw;
import hu.sellalix.companioncodex.client.screen.codex.CodexDrawerState;
import hu.sellalix.companioncodex.client.screen.codex.CodexGuideBook;
import hu.sellalix.companioncodex.client.screen.codex.CodexInfoPopup;
import hu.sellalix.companioncodex.client.screen.codex.CodexSearch;
import hu.sellalix.companioncodex.client.screen.codex.CodexTabDrawer;
import hu.sellalix.companioncodex.client.screen.codex.CodexTabs;
import hu.sellalix.companioncodex.client.screen.codex.CodexTooltips;
import hu.sellalix.companioncodex.companion.CodexExtraTemporals;
import hu.sellalix.companioncodex.companion.CodexModifiers;
import hu.sellalix.companioncodex.companion.CodexSnackHealing;
import hu.sellalix.companioncodex.companion.block.CompanionCodexBlockEntity;
import hu.sellalix.companioncodex.companion.block.CompanionCodexMenu;
import hu.sellalix.companioncodex.companion.data.SavedParty;
import hu.sellalix.companioncodex.config.CodexConfig;
import hu.sellalix.companioncodex.config.CodexGuiConfig;
import hu.sellalix.companioncodex.network.CompanionCodexNetwork;
import hu.sellalix.companioncodex.network.codex.ServerboundCodexActionPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundRequestCodexRefreshPacket;
import hu.sellalix.companioncodex.network.codex.ServerboundSetPartyLeaderPacket;

import iskallia.vault.client.atlas.TextureAtlasRegion;
import iskallia.vault.client.gui.framework.ScreenTextures;
import iskallia.vault.client.gui.framework.render.NineSlice;
import iskallia.vault.core.vault.modifier.registry.VaultModifierRegistry;
import iskallia.vault.core.vault.modifier.spi.VaultModifier;
import iskallia.vault.item.CompanionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Fixed-size codex. GUI is 344x285. The roster viewport and the party panel get a vertical scrollbar when their
 * content is taller than the 140px body.
 */
public class CompanionCodexScreen extends AbstractContainerScreen<CompanionCodexMenu> {

    private static final int GUI_W = 344;
    private static final int GUI_H = 285;
    public static final int VIEWPORT_X = 7;
    public static final int VIEWPORT_Y = 36;
    /** When the scrollbar is visible, 8px come off the row width for the bar. */
    private static final int VIEWPORT_W = 206;
    private static final int VIEWPORT_H = 140;
    private static final int ROW_H = 34;             // standard row when at most 2 relic rows are needed
    private static final int ROW_H_TALL = 44;        // taller row when 3 relic rows are needed
    private static final int ROW_TOP_PAD = 4;
    private static final int SCROLLBAR_W = 8;
    /** Width reserved at the right end of the search bar for the "?" help glyph. */
    private static final int SEARCH_HELP_W = 11;

    public static final String FAVOURITE_TAG = "CodexFavourite";

    private static final int FAV_STAR_W = 9;
    private static final int FAV_STAR_DY = 1;

    /** Companion editor button, shown on a hovered roster row when the codex block is reachable. */
    private static final int EDIT_ICON = 10;

    private static final int EDIT_PAD = 3;

    /** Heal-with-a-snack button; shown stacked under the editor button. */
    private static final int SNACK_ICON = 10;
    private static final ResourceLocation SNACK_TEX = new ResourceLocation("companioncodex", "textures/gui/snack.png");
    private static final ResourceLocation SNACK_TEX_GREY = new ResourceLocation("companioncodex", "textures/gui/snack_grey.png");
    private static final int ICON_STRIP_GAP = 2;
    private static final int ACTION_COLUMN_W = 15;
    private static final int CONFIRM_MIN_W = 210;
    private static final int CONFIRM_PAD = 12;

    /** Horizontal offset of the companion item icon inside a row. */
    private static final int ICON_X_PAD = 3;
    private static final int ICON_COL_W = 24;

    /** Temporal chip beside the name block; relics fill the band between the temporal and the right edge. */
    private static final int TEMPORAL_SIZE = 16;
    private static final int TEMPORAL_GAP = 3;
    private static final int REL_ICON = 8;
    private static final int REL_GAP = 1;
    private static final int REL_ROW_GAP = 2;
    private static final int MAX_REL_ROWS = 3;
    private static final int NAME_MAX_W = 96;

    private static final int PARTY_X = 219;
    private static final int PARTY_W = 120;
    private static final int PARTY_Y = 36;
    private static final int PARTY_H = 140;
    private static final int PARTY_BTN_H = 14;

    private static final int COLOR_ACCENT = -1;
    private static final int COLOR_LABEL = -12566464;
    private static final int COLOR_TEXT = -14869219;
    private static final int COLOR_TEXT_DIM = -11184811;
    private static final int COLOR_RED = -5230544;
    private static final int COLOR_GREEN = -10047376;
    private static final int COLOR_GREY = -7829368;

    private List<ItemStack> companions = List.of();
    private List<UUID> partyMembers = List.of();
    private UUID selectedTemporal;
    private int selectedSlot = 0;
    private UUID partyLeader;
    /** Local-only leader override (set by left-clicking a party icon). Published to the server on Assemble. */
    private UUID pendingLeader;
    private int partySizeMax = 2;

    /**
     * Screen-space cell of one party icon, rebuilt on every drawn frame and read by the click
     * handler.
     */
    private record RowBbox(UUID memberId, int x0, int y0, int x1, int y1) {}
    /** Bounding boxes of the party icons painted in the last frame, in screen coordinates. */
    private final List<RowBbox> partyRowBboxes = new ArrayList<>();

    /**
     * Pending party selection. Seeded from the server's party members when a state packet arrives and published back
     * on Assemble. Preserves insertion order.
     */
    private final LinkedHashSet<UUID> pendingParty = new LinkedHashSet<>();
    /**
     * True once the party was edited locally (member added/removed, leader picked, preset loaded). While set,
     * {@link #acceptServerState} only trims {@link #pendingParty} instead of overwriting it from the server.
     */
    private boolean pendingPartyEdited = false;

    /** Party icon under the cursor on the last frame; drives the party member tooltip in {@link #m_6305_}. */
    private ItemStack pendingPartyHoverStack = ItemStack.f_41583_;

    /**
     * Set each frame when the cursor is over a modifier icon. The tooltip itself is drawn later in {@link #m_6305_}
     * so it sits above everything else.
     */
    private ResourceLocation pendingTooltipModId = null;
    private int pendingTooltipCount = 0;
    private boolean pendingChallengeHover = false;
    private int pendingChallengeRelics = 0;
    private int pendingChallengeParty = 0;
    /** Set when something inside the hovered row (modifier icon, XP bar, button) has its own tooltip. */
    private boolean suppressRowTooltip = false;
    private ResourceLocation pendingTemporalHoverId = null;
    /** Stored alongside {@link #pendingTemporalHoverId} so the deferred tooltip can show the temporal length. */
    private long pendingTemporalSeconds = 0L;
    private boolean pendingProgressHover = false;
    private int pendingProgressCur = 0;
    private int pendingProgressTnl = 0;

    /** Per-companion mods that this companion brings to the party. Built when {@code pendingParty} changes. */
    private static final class CompanionMods {
        final UUID companionUUID;
        final ResourceLocation temporal;
        final List<ResourceLocation> relics;
        CompanionMods(UUID id, ResourceLocation t, List<ResourceLocation> r) {
            this.companionUUID = id; this.temporal = t; this.relics = r;
        }
    }
    private final List<CompanionMods> partyCompanionMods = new ArrayList<>();
    /** Aggregated temporal counts across the {@code pendingParty}. Insertion-ordered for stable rendering. */
    private final LinkedHashMap<ResourceLocation, Integer> partyTemporalSummary = new LinkedHashMap<>();
    /** Aggregated relic counts. companion_challenge is split out into {@link #partyChallengeTotal}. */
    private final LinkedHashMap<ResourceLocation, Integer> partyRelicSummary = new LinkedHashMap<>();
    /** companion_challenge relic stacks across the active party members. */
    private int partyChallengeTotal = 0;
    /** Extra companion_challenge stacks from the party size: {@code max(0, active-1) * challengeStacksPerExtraCompanion}. */
    private int partyChallengeFromExtras = 0;
    /** Curse count computed by the configured curse mode. */
    private int partyCurseCount = 0;

    private int scrollOffset = 0; // pixels scrolled within the viewport body
    private int[] rowHeights = new int[0];
    private int listContentHeight = 0;
    /** Inertial-scroll velocity. Each wheel tick adds {@code -delta*20}; decays per frame in {@link #applyInertialScroll}. */
    private float scrollVelocity = 0f;
    /** True while the user is dragging the roster scroll thumb (until mouse-up). */
    private boolean scrollbarDragging = false;
    /** Scroll offset for the party panel. */
    private int partyScrollOffset = 0;
    /** Total content height of the party panel, measured each render. */
    private int partyContentHeight = 0;
    /** True while the user is dragging the party-panel scroll thumb (until mouse-up). */
    private boolean partyScrollbarDragging = false;

    private EditBox searchBox;
    private Button getCrestButton;
    private Button assembleButton;
    private Button clearButton;

    private List<CodexSearch.SearchClause> searchClauses = List.of();
    private String lastSearchText = "";
    private List<Integer> filteredIndices = new ArrayList<>(); // indices into companions, in display order
    /** Index within {@link #filteredIndices} under the cursor. */
    @Nullable private Integer hoveredRowIndex;

    /** Header info glyph; clicking opens the guide book. */
    private int infoIconLeft = -1, infoIconTop = -1, infoIconRight = -1, infoIconBot = -1;
    /** "?" glyph in the search bar; its tooltip lists the search syntax. */
    private int searchHelpLeft = -1, searchHelpTop = -1, searchHelpRight = -1, searchHelpBot = -1;
    /** Per-row hit-boxes registered at render time, keyed by companion index. Each value is {@code [x0, y0, x1, y1]} in screen space. */
    private final Map<Integer, int[]> favStarRows = new HashMap<>();
    private final Map<Integer, int[]> healButtonRows = new HashMap<>();
    /** Non-null while the heal confirmation dialog is showing for this companion. */
    private UUID confirmHealCompanion = null;

    private final Map<Integer, int[]> editorButtonRows = new HashMap<>();
    /** Drawer rebuild cache keys. */
    private long tabsSignature = Long.MIN_VALUE;
    private long lastTabsChecksum = Long.MIN_VALUE;
    private List<SavedParty> lastTabsPresets = null;
    /** Currently selected tab id ({@code "all"} = no per-tab filter beyond the search box). */
    public String activeTabId = CodexTabs.ID_ALL;
    /** Parsed query of {@link #activeTabId}, cached so filter passes don't re-parse. */
    private List<CodexSearch.SearchClause> activeTabClauses = List.of();
    private String activeTabQuery = "";
    public final CodexDrawerState filterDrawer = CodexDrawerState.filters();
    public final CodexDrawerState partyDrawer = CodexDrawerState.parties(30, 4);
    public final List<CodexDrawerState> drawers = List.of(filterDrawer, partyDrawer);
    public static final int DRAWER_Z = 200;
    public static final float DRAWER_ITEM_BLIT = 150f;
    public static final int BADGE_Z_LIFT = 100;

    public static final int TAB_CELL = 20;
    public static final int TAB_BAR_W = 8;
    public static final int DRAWER_W = 32;
    public static final int HANDLE_W = 10;
    public static final int HANDLE_H = 30;

    public static final int HANDLE_GAP = 4;

    /** {@code true} while the cursor is over a drawer handle or panel. Suppresses row tooltips. */
    private boolean overTabDrawer = false;

    /** Id of the last loaded preset, highlighted in the party drawer. */
    private String loadedPresetId = null;

    /** Save-party dialog is open and owns input. */
    private boolean saveDialogOpen = false;

    /** Preset id waiting for the replace confirmation. Null when no confirm panel is showing. */
    private String confirmLoadPresetId = null;
    /** Coords of the confirm panel's "Yes" / "No" buttons (refreshed each render). */
    private int confirmYesL = -1, confirmYesT = -1, confirmYesR = -1, confirmYesB = -1;
    private int confirmNoL = -1, confirmNoT = -1, confirmNoR = -1, confirmNoB = -1;
    /** Bounding box of the confirm panel. A click outside dismisses it. */
    private int confirmPanelL = -1, confirmPanelT = -1, confirmPanelR = -1, confirmPanelB = -1;
    /** Name field of the save dialog (created in {@link #openSaveDialog()}, removed in {@link #closeSaveDialog()}). */
    private EditBox saveNameBox;
    /** Icon the saved party will use. */
    private ResourceLocation saveDialogIcon = null;
    /** Save/delete button hit-box in the party header and its tooltip. */
    private int saveBtnL = -1, saveBtnT = -1, saveBtnR = -1, saveBtnB = -1;
    private String saveBtnTooltip = "";
    /** Id of the preset that matches the pending party exactly, or null. Switches the button to delete. */
    private String saveBtnPresetId = null;

    private static final int SD_W = 208;
    private static final int SD_H = 88;
    private static final int SD_PAD = 12;
    private static final int SD_SLOT = 16;
    /** Y of the icon/name row, relative to the panel top. */
    private static final int SD_ROW_Y = 30;
    private static final int SD_FIELD_H = 16;
    private static final int SD_FIELD_TEXT_PAD = 4;
    private int saveBadgeL = -1, saveBadgeT = -1, saveBadgeR = -1, saveBadgeB = -1;
    private int sdPanelX() { return (this.f_96543_ - SD_W) / 2; }
    private int sdPanelY() { return (this.f_96544_ - SD_H) / 2; }
    private int sdFieldX() { return sdPanelX() + SD_PAD + SD_SLOT + 6; }
    private int sdFieldW() { return (SD_W - SD_PAD * 2) - (SD_SLOT + 6); }
    private int saveOkL = -1, saveOkT = -1, saveOkR = -1, saveOkB = -1;
    private int saveCancelL = -1, saveCancelT = -1, saveCancelR = -1, saveCancelB = -1;
    /** Party header hover region; refreshed by {@link #m_7286_} and read by {@link #m_6305_} for the tooltip. */
    private int partyHeaderLeft = -1, partyHeaderTop = -1, partyHeaderRight = -1, partyHeaderBot = -1;
    /** Guide-book popup state. */
    public boolean guideOpen = false;
    public int guidePage = 0;
    /** Wrapped lines per page, built lazily. */
    public List<List<FormattedCharSequence>> guidePages = null;
    /** Hit-boxes set during render so clicks can be dispatched. */
    public int guidePrevL = -1, guidePrevT = -1, guidePrevR = -1, guidePrevB = -1;
    public int guideNextL = -1, guideNextT = -1, guideNextR = -1, guideNextB = -1;
    public int guideCloseL = -1, guideCloseT = -1, guideCloseR = -1, guideCloseB = -1;
    public int guidePanelL = -1, guidePanelT = -1, guidePanelR = -1, guidePanelB = -1;

    /** Companion info popup state. */
    public boolean infoOpen = false;

    public final CompanionTrailPreview trailPreview = new CompanionTrailPreview();
    public UUID infoCompanion = null;
    /** Hit-box of the popup close button. */
    public int infoCloseL = -1, infoCloseT = -1, infoCloseR = -1, infoCloseB = -1;
    public int infoPanelL = -1, infoPanelT = -1, infoPanelR = -1, infoPanelB = -1;
    /** Region the model renders into. Scroll wheel over it zooms {@link #infoModelZoom}. */
    public int infoBoxL = -1, infoBoxT = -1, infoBoxR = -1, infoBoxB = -1;
    /** Model zoom multiplier; reset every time the popup opens. */
    public float infoModelZoom = 1.0f;
    /** Companion for which {@link #rebuildInfoData} last ran. */
    public UUID infoDataFor = null;
    public final List<ResourceLocation> infoTemporals = new ArrayList<>();
    public LinkedHashMap<ResourceLocation, Integer> infoRelicCounts = new LinkedHashMap<>();
    public List<ResourceLocation> infoRelicOrder = new ArrayList<>();
    public final List<ItemStack> infoTrails = new ArrayList<>();

    public CompanionCodexScreen(CompanionCodexMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = GUI_W;
        this.f_97727_ = GUI_H;
        // m_7027_ draws the inventory label at this position.
        this.f_97730_ = 74;
        // This is the Y of the inventory label, just above the inventory box that starts at 182.
        this.f_97731_ = 189;
    }

    /** Refresh-poll counter, and the checksum last applied (a change invalidates the info popup and model caches). */
    private int refreshTickCounter = 0;
    private long lastAppliedChecksum = Long.MIN_VALUE;

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Periodically ask the server for a refresh; the period comes from the config (at least one second).
        int period = Math.max(20, CodexConfig.get().codex.codexRefreshPollSeconds * 20);
        // Example: a 5 s setting polls every 100 ticks. A setting of 0 or below still polls every
        // 20 ticks.
        if (++refreshTickCounter >= period) {
            refreshTickCounter = 0;
            requestCodexRefresh();
        }
    }

    private void requestCodexRefresh() {
        try {
            CompanionCodexNetwork.CHANNEL.sendToServer(
                new ServerboundRequestCodexRefreshPacket(
                    CodexClientCache.lastChecksum,
                    CodexClientCache.editorAvailable,
                    CodexClientCache.healAvailable));
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.f_97729_ = 7;
        this.f_97728_ = 8;

        requestCodexRefresh();

        // Single-line search box above the viewport, leaving room for the "?" help glyph.
        searchBox = new EditBox(this.f_96547_, this.f_97735_ + VIEWPORT_X + 4,
            this.f_97736_ + VIEWPORT_Y - 12, VIEWPORT_W - 4 * 2 - SEARCH_HELP_W, 8,
            new TranslatableComponent("gui.companioncodex.companion_codex.search"));
        // The box above is 206 - 8 - 11 = 187 px wide, leaving 11 px at the right end for the "?"
        // glyph.
        searchBox.m_94199_(64);
        searchBox.m_94182_(false);
        searchBox.m_94202_(0xFFFFFFFF);
        if (!lastSearchText.isEmpty()) searchBox.m_94144_(lastSearchText);
        searchBox.m_94151_(this::onSearchChanged);
        this.m_142416_(searchBox);

        // Right-aligned on the title bar row.
        this.getCrestButton = new VhButton(
            this.f_97735_ + GUI_W - 4 - 71 - 4, this.f_97736_ + 4, 74, 14,
            new TranslatableComponent("gui.companioncodex.companion_codex.get_crest"),
            b -> sendAction(ServerboundCodexActionPacket.Action.GRANT_CREST, -1, null, null),
            ScreenTextures.BUTTON_EMPTY_PURPLE, ScreenTextures.BUTTON_EMPTY_PURPLE_HOVER, ScreenTextures.BUTTON_EMPTY_PURPLE_DISABLED);
        this.m_142416_(this.getCrestButton);

        // Bottom row of the party panel: ASSEMBLE (left, green) + CLEAR (right, red).
        final int BUTTON_H = 14;
        final int btnY = this.f_97736_ + VIEWPORT_Y + VIEWPORT_H - BUTTON_H - 1;
        this.assembleButton = new VhButton(
            this.f_97735_ + PARTY_X + 1, btnY, 59, BUTTON_H,
            new TranslatableComponent("gui.companioncodex.companion_codex.assemble"),
            b -> {
                // Clearing the flag before sending means the state packet that answers Assemble
                // reseeds pendingParty and pendingLeader from the server's copy instead of only
                // trimming the local one.
                pendingPartyEdited = false;
                sendAction(ServerboundCodexActionPacket.Action.SET_PARTY, -1, null, orderedPendingParty());
            },
            ScreenTextures.BUTTON_EMPTY_GREEN, ScreenTextures.BUTTON_EMPTY_GREEN_HOVER, ScreenTextures.BUTTON_EMPTY_GREEN_DISABLED);
        this.m_142416_(this.assembleButton);
        this.clearButton = new VhButton(
            this.f_97735_ + PARTY_X + PARTY_W - 59 - 1, btnY, 59, BUTTON_H,
            new TranslatableComponent("gui.companioncodex.companion_codex.clear"),
            b -> {
                // The local reset happens before the empty party is sent. With the flag cleared,
                // the next state packet is adopted as-is.
                pendingParty.clear();
                pendingLeader = null;
                pendingPartyEdited = false;
                loadedPresetId = null;
                recomputePartyModifierPreview();
                sendAction(ServerboundCodexActionPacket.Action.SET_PARTY, -1, null, List.of());
            },
            ScreenTextures.BUTTON_EMPTY_RED, ScreenTextures.BUTTON_EMPTY_RED_HOVER, ScreenTextures.BUTTON_EMPTY_RED_DISABLED);
        this.m_142416_(this.clearButton);

        // Reopen with whichever drawer was open last; only one drawer may be open.
        CodexGuiConfig.ensureLoaded();
        // If both drawers were saved as open, the filter drawer wins.
        filterDrawer.open = CodexGuiConfig.tabsOpen;
        partyDrawer.open = !filterDrawer.open && CodexGuiConfig.partiesOpen;
        // Empty drawers are closed before settle runs, so settle sees their final open state.
        for (CodexDrawerState d : drawers) d.closeIfEmpty();
        activeTabId = CodexGuiConfig.activeTab;
        for (CodexDrawerState d : drawers) d.settle();
        refreshTabsIfNeeded();
        refilter();
    }

    /** Pending party with the effective leader first and the rest in insertion order. Sent to the server on Assemble. */
    private List<UUID> orderedPendingParty() {
        // The leader goes first, then the rest in insertion order. Example: pending [A, B, C] with
        // leader C gives [C, A, B]. A leader override no longer in the party falls back to A.
        List<UUID> ordered = new ArrayList<>(pendingParty.size());
        UUID lead = (pendingLeader != null && pendingParty.contains(pendingLeader))
            ? pendingLeader
            : (pendingParty.isEmpty() ? null : pendingParty.iterator().next());
        if (lead != null) ordered.add(lead);
        for (UUID u : pendingParty) if (!u.equals(lead)) ordered.add(u);
        return ordered;
    }

    /** The current {@link #pendingLeader}, falling back to the first party member if the leader is not in the party. */
    private UUID effectiveLeader() {
        // This rule is repeated in orderedPendingParty and confirmSavePreset. All three must
        // agree, or a saved preset would stop matching the assembled party.
        return (pendingLeader != null && pendingParty.contains(pendingLeader))
            ? pendingLeader
            : (pendingParty.isEmpty() ? null : pendingParty.iterator().next());
    }

    /** Called when the server pushes a fresh state packet. */
    public void acceptServerState(List<ItemStack> companions, List<UUID> partyMembers,
                                  UUID selectedTemporal, int selectedSlot,
                                  UUID leader, int partySizeMax) {
        // The info popup data and the model cache are dropped only when the snapshot checksum
        // moved since the last applied packet. The Long.MIN_VALUE start makes the first packet
        // always invalidate them.
        long cs = CodexClientCache.lastChecksum;
        if (cs != lastAppliedChecksum) {
            lastAppliedChecksum = cs;
            infoDataFor = null;
            CompanionModelRenderer.invalidateCache();
        }
        this.companions = companions;
        // The relic caches are static and keyed by stack identity. Entries for the previous
        // snapshot's stacks would otherwise stay alive alongside the new ones.
        invalidateRelicCache();
        this.partyMembers = partyMembers;
        this.selectedTemporal = selectedTemporal;
        // A negative slot from the server is treated as 0.
        this.selectedSlot = Math.max(0, selectedSlot);
        this.partyLeader = leader;
        this.partySizeMax = partySizeMax;
        // Adopt the server's leader only when there are no local edits in flight.
        if (!pendingPartyEdited) this.pendingLeader = leader;

        // These are the UUIDs of the snapshot stacks that could be read. The trim below drops
        // staged members missing from this set.
        Set<UUID> available = new HashSet<>();
        for (ItemStack s : companions) {
            try {
                UUID u = CompanionItem.getCompanionUUID(s);
                if (u != null) available.add(u);
            } catch (Throwable ignored) {}
        }
        // Without local edits, seed the pending party from the server; otherwise only drop members that are gone
        // and trim to the size cap.
        if (!pendingPartyEdited) {
            pendingParty.clear();
            pendingParty.addAll(partyMembers);
        } else {
            // This runs even while local edits are pending. A staged UUID whose stack is gone from
            // the snapshot, or whose UUID could not be read above, is removed so the preview never
            // counts a companion the server no longer lists.
            pendingParty.removeIf(uuid -> !available.contains(uuid));
            while (pendingParty.size() > partySizeMax) {
                // A LinkedHashSet gives no direct access to its last element, so the stream reduce
                // walks to the final one. Members are dropped newest-first until the cap holds.
                // For example, five staged members with a cap of 3 lose the two that were added
                // last.
                UUID last = pendingParty.stream().reduce((a, b) -> b).orElse(null);
                if (last != null) pendingParty.remove(last);
            }
        }

        refreshTabsIfNeeded();
        refilter();
        recomputePartyModifierPreview();
    }

    /** Called when the config arrives from the server. Invalidates derived caches. */
    public void onConfigSynced() {
        guidePages = null;
        recomputePartyModifierPreview();
    }

    /** Recompute per-companion and aggregated modifier sets from {@link #pendingParty}. */
    private void recomputePartyModifierPreview() {
        // Everything below is rebuilt from pendingParty and the snapshot alone, so this can be
        // called after any party, snapshot or config change.
        partyCompanionMods.clear();
        partyTemporalSummary.clear();
        partyRelicSummary.clear();
        partyChallengeTotal = 0;
        partyChallengeFromExtras = 0;
        partyCurseCount = 0;
        // This counts, per relic, how many active companions carry it; it drives the duplicate
        // relic count.
        LinkedHashMap<ResourceLocation, Integer> seenAcross = new LinkedHashMap<>();
        // Per-temporal count of companions carrying it; a second carrier counts as one duplicate temporal.
        LinkedHashMap<ResourceLocation, Integer> temporalCompanions = new LinkedHashMap<>();
        int active = 0;
        int dupeModifiers = 0;
        int dupeTemporals = 0;
        // Dead and sleeping companions don't count as active and contribute no modifiers.
        for (UUID id : pendingParty) {
            ItemStack stack = findCompanionByUUID(id);
            // A staged UUID with no stack in the snapshot is skipped entirely. It does not count
            // as active and adds nothing to any summary.
            if (stack.m_41619_()) continue;
            if (CodexCompanionText.isStatusDead(stack) || CodexCompanionText.isStatusSleeping(stack)) continue;
            active++;
            ResourceLocation temporal = null;
            try { temporal = CompanionItem.getTemporalModifier(stack).orElse(null); } catch (Throwable ignored) {}
            // Main temporal plus every extra temporal, each distinct id counted once per companion.
            LinkedHashSet<ResourceLocation> temporalsThisCompanion = new LinkedHashSet<>();
            if (temporal != null) {
                // The summary counts every occurrence, but temporalsThisCompanion dedupes per
                // companion. A companion listing the same extra twice adds 2 to the summary and
                // only 1 carrier below.
                partyTemporalSummary.merge(temporal, 1, Integer::sum);
                temporalsThisCompanion.add(temporal);
            }
            try {
                for (ResourceLocation extra : CodexExtraTemporals.read(stack)) {
                    if (extra == null) continue;
                    partyTemporalSummary.merge(extra, 1, Integer::sum);
                    temporalsThisCompanion.add(extra);
                }
            } catch (Throwable ignored) {}
            for (ResourceLocation tid : temporalsThisCompanion) {
                int prevTemporal = temporalCompanions.getOrDefault(tid, 0);
                temporalCompanions.put(tid, prevTemporal + 1);
                // Only the step from one carrier to two counts. A temporal shared by three
                // companions adds one duplicate, not two.
                if (prevTemporal == 1) dupeTemporals++;
            }
            // Relics from all relic slots and the ancient relic; challenge stacks are counted separately.
            LinkedHashSet<ResourceLocation> seenThisCompanion = new LinkedHashSet<>();
            try {
                CompanionItem.getAllRelics(stack).values().forEach(pair -> {
                    for (ResourceLocation rid : pair.getSecond()) {
                        if (rid == null) continue;
                        // Each challenge occurrence adds a stack. Challenge never enters
                        // partyRelicSummary or seenThisCompanion, so it can never count as a
                        // duplicate relic.
                        if (rid.equals(CodexModifiers.COMPANION_CHALLENGE)) {
                            partyChallengeTotal++;
                            continue;
                        }
                        partyRelicSummary.merge(rid, 1, Integer::sum);
                        seenThisCompanion.add(rid);
                    }
                });
                CompanionItem.getAncientRelic(stack).ifPresent(pair -> {
                    for (ResourceLocation rid : pair.getSecond()) {
                        if (rid == null) continue;
                        if (rid.equals(CodexModifiers.COMPANION_CHALLENGE)) {
                            partyChallengeTotal++;
                            continue;
                        }
                        partyRelicSummary.merge(rid, 1, Integer::sum);
                        seenThisCompanion.add(rid);
                    }
                });
            } catch (Throwable ignored) {}
            // Only the main temporal is stored here. Extra temporals are counted in the summaries
            // but not kept per companion.
            partyCompanionMods.add(new CompanionMods(id, temporal, new ArrayList<>(seenThisCompanion)));

            // A relic reaching its second carrier counts as one duplicate.
            for (ResourceLocation rid : seenThisCompanion) {
                int prev = seenAcross.getOrDefault(rid, 0);
                seenAcross.put(rid, prev + 1);
                // With relic R on companions A, B and C: A makes prev 0, B makes prev 1 and adds a
                // duplicate, and C makes prev 2 and adds none. The result is 1 duplicate.
                if (prev == 1) dupeModifiers++;
            }
        }
        // The configured curse mode turns duplicates and challenge stacks into a curse count.
        int extras = Math.max(0, active - 1);
        // Example: 3 active members and 2 stacks per extra give (3 - 1) * 2 = 4. A negative config
        // value is treated as 0, and an empty or all-inactive party gives 0.
        partyChallengeFromExtras = extras * Math.max(0, CodexConfig.get().codex.challengeStacksPerExtraCompanion);
        partyCurseCount = CodexConfig.get().codex.curseMode().curseCount(dupeModifiers, dupeTemporals, partyChallengeTotal + partyChallengeFromExtras);
    }

    private void onSearchChanged(String text) {
        // Skipping unchanged text keeps the scroll position when the box reports a change with the
        // same contents.
        if (text.equals(lastSearchText)) return;
        lastSearchText = text;
        searchClauses = CodexSearch.parseSearch(text);
        refilter();
        // The scroll is reset after refilter, so a new search always starts at the top even if the
        // old offset still fits.
        scrollOffset = 0;
        scrollVelocity = 0f;
    }

    /** Parsed clauses of the active tab's query. */
    private List<CodexSearch.SearchClause> activeTabClauses() {
        return activeTabClauses;
    }

    /** Rebuild the drawer entries when the companion snapshot or the saved presets changed. */
    private void refreshTabsIfNeeded() {
        List<SavedParty> presets = CodexClientCache.savedParties;
        long checksum = CodexClientCache.lastChecksum;
        // presets is compared by reference, so a newly assigned list in the cache forces the
        // signature check even with equal contents. While the filter drawer has no entries, every
        // call tries again.
        if (checksum == lastTabsChecksum && presets == lastTabsPresets && !filterDrawer.entries.isEmpty()) return;
        lastTabsChecksum = checksum;
        lastTabsPresets = presets;
        long sig = CodexTabs.signature(companions, presets);
        // An unchanged signature leaves the entries, drawer open state, active tab and drawer
        // scroll untouched.
        if (sig == tabsSignature) return;
        tabsSignature = sig;
        filterDrawer.entries = CodexTabs.buildFilters(companions);
        partyDrawer.entries = CodexTabs.buildPresets(companions, presets);
        // A drawer that lost all its entries closes; persist the new open state.
        boolean closedAny = false;
        for (CodexDrawerState d : drawers) closedAny |= d.closeIfEmpty();
        if (closedAny) {
            CodexGuiConfig.tabsOpen = filterDrawer.open;
            CodexGuiConfig.partiesOpen = partyDrawer.open;
            CodexGuiConfig.save();
        }
        // A drawer saved open, closed as empty before the server's state arrived, reopens once it has entries.
        filterDrawer.open |= CodexGuiConfig.tabsOpen && !filterDrawer.isEmpty();
        partyDrawer.open |= !filterDrawer.open && CodexGuiConfig.partiesOpen && !partyDrawer.isEmpty();
        // Without companions every filter tab would vanish, so the active tab is kept and only
        // re-parsed.
        if (companions == null || companions.isEmpty()) {
            // An empty snapshot can't prove the tab is gone, so keep the persisted selection.
            if (setActiveTab(activeTabId)) refilter();
            return;
        }
        // Snap back to All if the active tab no longer exists.
        boolean stillThere = false;
        for (CodexTabs.Tab t : filterDrawer.entries) if (t.id().equals(activeTabId)) { stillThere = true; break; }
        if (setActiveTab(stillThere ? activeTabId : CodexTabs.ID_ALL)) refilter();
        // The entries may have shrunk, so the drawer scroll is clamped to the new content.
        for (CodexDrawerState d : drawers) d.clampScroll(drawerViewH(), TAB_CELL);
    }

    /** Select a tab and cache its parsed query. Returns true when the query changed; the caller decides when to refilter. */
    private boolean setActiveTab(String id) {
        activeTabId = (id == null) ? CodexTabs.ID_ALL : id;
        String query = "";
        for (CodexTabs.Tab t : filterDrawer.entries) if (t.id().equals(activeTabId)) { query = t.query(); break; }
        // The return value tracks the query text, not the id. Switching between two tabs with the
        // same query (or from "all" to a blank-query tab) returns false and skips the refilter.
        if (query.equals(activeTabQuery)) return false;
        activeTabQuery = query;
        activeTabClauses = query.isBlank() ? List.of() : CodexSearch.parseSearch(query);
        return true;
    }

    /** Load a saved party; asks for confirmation first when a party is already staged. */
    private void loadPreset(String presetId) {
        SavedParty preset = findPreset(presetId);
        if (preset == null) return;
        // Any staged member triggers the confirmation, even when it equals the preset.
        if (!pendingParty.isEmpty()) {
            confirmLoadPresetId = presetId;
            return;
        }
        applyPreset(presetId);
    }

    /** Stage a saved party, skipping members no longer in the codex and members past the size cap. */
    private void applyPreset(String presetId) {
        SavedParty preset = findPreset(presetId);
        if (preset == null) return;
        pendingParty.clear();
        pendingLeader = null;
        int missing = 0;
        for (UUID member : preset.members()) {
            // The cap is checked before the missing test, so members after the cap is reached are
            // neither staged nor counted as missing. Example: [A, B, C, D] with cap 2 and B
            // missing stages A and C, reports 1 missing, and never looks at D.
            if (pendingParty.size() >= partySizeMax) break;
            if (findCompanionByUUID(member).m_41619_()) {
                missing++;
                continue;
            }
            pendingParty.add(member);
        }
        if (pendingParty.isEmpty()) {
            say("\u00a77None of that party's companions are in this codex any more.");
            return;
        }
        // The preset's leader is used only if it was staged. Otherwise effectiveLeader falls back
        // to the first staged member.
        if (preset.leader() != null && pendingParty.contains(preset.leader())) pendingLeader = preset.leader();
        // Marked as edited so following server packets only trim the loaded party instead of
        // replacing it.
        pendingPartyEdited = true;
        loadedPresetId = preset.id();
        if (missing > 0) say("\u00a77Loaded " + preset.name() + " - " + missing + " companion(s) missing.");
        recomputePartyModifierPreview();
    }

    /** Id of the preset whose members (in any order) and leader match the pending party, or null. */
    private String matchingPresetId() {
        if (pendingParty.isEmpty()) return null;
        UUID lead = effectiveLeader();
        for (SavedParty sp : CodexClientCache.savedParties) {
            List<UUID> members = sp.members();
            // pendingParty is a set, so equal size plus containsAll means the same members in any
            // order.
            if (members.size() != pendingParty.size()) continue;
            if (!pendingParty.containsAll(members)) continue;
            UUID presetLead = sp.leader();
            boolean leaderSame = (presetLead == null && lead == null) || (presetLead != null && presetLead.equals(lead));
            if (leaderSame) return sp.id();
        }
        return null;
    }

    /** Lookup by id in the client-cached party list. */
    private SavedParty findPreset(String presetId) {
        for (SavedParty sp : CodexClientCache.savedParties) {
            if (sp.id().equals(presetId)) return sp;
        }
        return null;
    }

    /** Show a chat message to the local player. */
    private void say(String msg) {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(new TextComponent(msg), false);
        }
    }

    /**
     * Default icon for a newly saved party: the relic most frequent across the pending party, ignoring
     * {@link CodexModifiers#COMPANION_CHALLENGE} and {@link CodexModifiers#CURSE}.
     */
    private ResourceLocation suggestPresetIcon() {
        Map<ResourceLocation, Integer> counts = new HashMap<>();
        for (UUID member : pendingParty) {
            ItemStack stack = findCompanionByUUID(member);
            if (stack.m_41619_()) continue;
            try {
                // Only the regular relic slots are counted here, not the ancient relic. Challenge
                // and curse never become the icon.
                for (Pair<Integer, List<ResourceLocation>> pair : CompanionItem.getAllRelics(stack).values()) {
                    for (ResourceLocation rid : pair.getSecond()) {
                        if (rid != null && !rid.equals(CodexModifiers.COMPANION_CHALLENGE)
                                         && !rid.equals(CodexModifiers.CURSE)) counts.merge(rid, 1, Integer::sum);
                    }
                }
            } catch (Throwable ignored) {}
        }
        ResourceLocation best = null;
        int bestCnt = 0;
        // Ties are settled by HashMap iteration order, which is not insertion order. Any equally
        // frequent relic may win.
        for (Map.Entry<ResourceLocation, Integer> e : counts.entrySet()) {
            if (e.getValue() > bestCnt) { best = e.getKey(); bestCnt = e.getValue(); }
        }
        // This is null when no member has a qualifying relic; the dialog then shows the
        // placeholder glyph.
        return best;
    }

    /** The drawer's visible pixel height (matches the roster viewport). */
    public int drawerViewH() {
        return VIEWPORT_H;
    }

    private void refilter() {
        List<CodexSearch.SearchClause> tabClauses = activeTabClauses();
        List<Integer> out = new ArrayList<>(companions.size());
        for (int i = 0; i < companions.size(); i++) {
            ItemStack stack = companions.get(i);
            // A stack must pass both the active tab's clauses and the search box clauses.
            if (CodexSearch.matches(stack, tabClauses)
                    && CodexSearch.matches(stack, searchClauses)) {
                out.add(i);
            }
        }
        // Sort by level descending, then by name.
        out.sort((a, b) -> {
            int la = CodexCompanionText.safeLevel(companions.get(a));
            int lb = CodexCompanionText.safeLevel(companions.get(b));
            if (la != lb) return Integer.compare(lb, la);
            String na = CodexCompanionText.getPetDisplayName(companions.get(a));
            String nb = CodexCompanionText.getPetDisplayName(companions.get(b));
            if (na == null) na = "";
            if (nb == null) nb = "";
            return na.compareToIgnoreCase(nb);
        });
        // List.sort is stable, so companions with equal level and equal names (ignoring case) keep
        // their snapshot order. A null name sorts as "".
        filteredIndices = out;
        recomputeRowHeights();
        // A shorter result can leave the offset past the end. Clamping also stops the glide so it
        // doesn't push against the limit.
        int maxScroll = Math.max(0, listContentHeight - VIEWPORT_H);
        if (scrollOffset > maxScroll) { scrollOffset = maxScroll; scrollVelocity = 0f; }
    }

    /** Pixel width of the heart run in a row (0 for retired companions). */
    private int companionHeartsWidth(ItemStack stack) {
        if (CodexCompanionText.isStatusDead(stack)) {
            return 0;
        }
        int heartsMax;
        try {
            heartsMax = CompanionItem.getCompanionMaxHearts(stack);
        } catch (Throwable t) {
            return 0;
        }
        if (heartsMax <= 0) {
            return 0;
        }
        // Example: 10 max hearts draw 6 glyphs, 36 px, plus the width of "×10" and 1 px.
        int shown = Math.min(heartsMax, 6);
        int w = shown * 6;
        if (heartsMax > 6) {
            w += this.f_96547_.m_92895_("×" + heartsMax) + 1;
        }
        return w;
    }

    /**
     * Widest the name may grow; the {@code " [retired]"} suffix width is reserved from the same cap so the tag
     * survives the clip.
     */
    private int companionNameMaxWidth(ItemStack stack, int curXRel) {
        int suffixW = CodexCompanionText.isStatusDead(stack) ? this.f_96547_.m_92895_(" [retired]") : 0;
        // roomCap is 188 - 30 = 158. With the name starting at 40 (7 + 24 + 9), the room is 118
        // minus the suffix, so NAME_MAX_W (96) usually wins. The floor of 10 keeps a sliver of
        // name when the room is negative.
        int roomCap = relicStripRight() - 8 - 6 - 16;
        return Math.max(10, Math.min(NAME_MAX_W, roomCap - curXRel - suffixW));
    }

    /** Right edge of the row's left text block (name, hearts, level + XP bar), relative to the GUI left. */
    private int companionLeftBlockRightRel(ItemStack stack) {
        int textXr = VIEWPORT_X + ICON_COL_W;
        int curX = textXr;
        curX += FAV_STAR_W;
        // The 11 px step must match the cooldown icon advance in renderViewport (9 + 2) and the
        // same sleeping-but-not-retired test.
        if (CodexCompanionText.isStatusSleeping(stack) && !CodexCompanionText.isStatusDead(stack)) {
            curX += 11; // cooldown glyph + gap
        }
        int suffixW = CodexCompanionText.isStatusDead(stack) ? this.f_96547_.m_92895_(" [retired]") : 0;
        int nameW = Math.min(this.f_96547_.m_92895_(CodexCompanionText.getPetDisplayName(stack)),
            companionNameMaxWidth(stack, curX));
        int nameRight = curX + nameW + suffixW;
        int heartsRight = textXr + companionHeartsWidth(stack);
        // This must stay equal to barX in renderViewport: the level text width, 4 px, then the bar
        // width.
        int barRight = textXr
            + this.f_96547_.m_92895_(String.valueOf(CodexCompanionText.safeLevel(stack))) + 4
            + ScreenTextures.COMPANION_HOME_XP_BAR.width();
        // The chip starts after the widest of the three lines. A long name pushes the temporal and
        // relics right, which narrows the relic band.
        return Math.max(nameRight, Math.max(heartsRight, barRight));
    }

    /** Where the temporal chip starts. */
    private int temporalLeftRel(ItemStack stack) {
        return companionLeftBlockRightRel(stack) + TEMPORAL_GAP;
    }

    /** Where the relic strip starts: after the temporal chip. */
    private int relicStripLeft(ItemStack stack) {
        return temporalLeftRel(stack) + TEMPORAL_SIZE + TEMPORAL_GAP;
    }

    /** Right edge of the relic strip, relative to the GUI left. */
    private int relicStripRight() {
        // This fixed edge leaves the right end of the row to the action buttons. Their left edge
        // is rowRight - 13: 192 with the scrollbar and 200 without, always right of 188.
        return 188;
    }

    // Identity-keyed caches of per-stack relic counts and their draw order; cleared on every snapshot and on close.
    private static final Map<ItemStack, LinkedHashMap<ResourceLocation, Integer>> RELIC_COUNTS = new IdentityHashMap<>();
    /**
     * This is keyed by the counts map that collectListRelicCounts returned, not by the stack.
     */
    private static final Map<LinkedHashMap<ResourceLocation, Integer>, List<ResourceLocation>> RELIC_ORDER = new IdentityHashMap<>();

    private static final int STACK_MAIN_TEMP_ICON = 16;
    private static final int STACK_MAX_REL_ROWS = 2;
    public static final int MIN_THUMB_H = 16;
    public static void invalidateRelicCache() { RELIC_COUNTS.clear(); RELIC_ORDER.clear(); }
    /** Per-id relic counts of a companion (all relic slots plus the ancient relic), null ids skipped. */
    public static LinkedHashMap<ResourceLocation, Integer> collectListRelicCounts(ItemStack stack) {
        // Identity keys give each stack instance its own entry regardless of equals. The cached
        // map is returned as-is, so callers must not modify it.
        return RELIC_COUNTS.computeIfAbsent(stack, s -> {
            LinkedHashMap<ResourceLocation, Integer> counts = new LinkedHashMap<>();
            try {
                CompanionItem.getAllRelics(s).values().forEach(pair -> pair.getSecond().forEach(rid -> {
                    if (rid != null) counts.merge(rid, 1, Integer::sum);
                }));
                CompanionItem.getAncientRelic(s).ifPresent(pair -> pair.getSecond().forEach(rid -> {
                    if (rid != null) counts.merge(rid, 1, Integer::sum);
                }));
            } catch (Throwable ignored) {}
            return counts;
        });
    }
    /** Relic ids in draw order: regular relics first, then companion_challenge, then curse. */
    public static List<ResourceLocation> orderListRelics(LinkedHashMap<ResourceLocation, Integer> c) {
        // This is keyed by the counts map instance itself. It only hits for maps handed out by
        // collectListRelicCounts, and both caches are cleared together so the pairs stay
        // consistent.
        return RELIC_ORDER.computeIfAbsent(c, counts -> {
            List<ResourceLocation> ordered = new ArrayList<>();
            for (ResourceLocation rid : counts.keySet()) {
                if (rid.equals(CodexModifiers.COMPANION_CHALLENGE)
                        || rid.equals(CodexModifiers.CURSE)) continue;
                ordered.add(rid);
            }
            // Challenge and curse are pushed to the end of the strip, so they are the first to be
            // cut when a row limit is reached.
            if (counts.containsKey(CodexModifiers.COMPANION_CHALLENGE)) ordered.add(CodexModifiers.COMPANION_CHALLENGE);
            if (counts.containsKey(CodexModifiers.CURSE)) ordered.add(CodexModifiers.CURSE);
            return ordered;
        });
    }

    /** Number of relic rows (1 to 3) the unstacked layout needs for this companion. */
    private int relicRowsFor(ItemStack stack) {
        int startX = relicStripLeft(stack);
        int right = relicStripRight();
        int x = startX;
        int rows = 1;
        LinkedHashMap<ResourceLocation, Integer> counts = collectListRelicCounts(stack);
        for (ResourceLocation rid : orderListRelics(counts)) {
            // When the third row is full, the remaining relics are neither counted nor drawn.
            if (x + REL_ICON > right) {
                if (rows >= MAX_REL_ROWS) {
                    break;
                }
                rows++;
                x = startX;
            }
            // A count above 1 takes 2 extra px for the "×N" tag. The draw loop in renderViewport
            // must advance by the same amounts, or the row height chosen here would not match the
            // rows actually drawn.
            if (counts.get(rid) > 1) {
                x += 2;
            }
            x += REL_ICON + REL_GAP;
        }
        return rows;
    }

    /** Recompute per-row heights and the total content height for the current {@link #filteredIndices}. */
    private void recomputeRowHeights() {
        int n = filteredIndices.size();
        rowHeights = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            int h = rowHeightFor(companions.get(filteredIndices.get(i)));
            rowHeights[i] = h;
            total += h;
        }
        listContentHeight = total;
    }

    private boolean usesStackedLayout(ItemStack stack) {
        // Any extra temporal switches the row to the stacked layout. Row height and drawing both
        // branch on this same test.
        return CodexExtraTemporals.count(stack) > 0;
    }

    /** Relic rows under the extra-temporal strip in the stacked layout, capped at {@code cap}; 0 without relics. */
    private int relicRowsForBand(ItemStack stack, int startXRel, int cap) {
        LinkedHashMap<ResourceLocation, Integer> counts = collectListRelicCounts(stack);
        List<ResourceLocation> ordered = orderListRelics(counts);
        if (ordered.isEmpty()) return 0;
        int right = relicStripRight();
        int x = startXRel;
        int rows = 1;
        for (ResourceLocation rid : ordered) {
            // The literal 8 and 9 are REL_ICON and REL_ICON + REL_GAP. They must stay equal to the
            // advance in drawRowModifiersStacked.
            if (x + 8 > right) {
                if (rows >= cap) break;
                rows++;
                x = startXRel;
            }
            if (counts.get(rid) > 1) x += 2;
            x += 9;
        }
        return rows;
    }

    /** Stacked band height: extras row plus relic rows, at least the main temporal icon's height. */
    private int stackedBandHeight(ItemStack stack) {
        // Two relic rows give a strip of 3 rows: 3 * 8 + 2 * 2 = 28 px. With no relics the strip
        // is one 8 px row, and the 16 px main icon sets the height.
        int relicRows = relicRowsForBand(stack, relicStripLeft(stack), STACK_MAX_REL_ROWS);
        int stripRows = 1 + relicRows;
        int stripH = stripRows * 8 + (stripRows - 1) * 2;
        return Math.max(STACK_MAIN_TEMP_ICON, stripH);
    }

    private int rowHeightFor(ItemStack stack) {
        if (!usesStackedLayout(stack)) {
            // Rows needing 3 relic rows get 44 px; all others get 34 px.
            return relicRowsFor(stack) >= 3 ? ROW_H_TALL : ROW_H;
        }
        // This is three text lines at a 9 px pitch. Example: a band of 28 gives 4 + 28 + 4 = 36
        // px, and a band of 16 gives 4 + 25 + 4 = 33 px.
        int textBlockH = 25; // name + hearts + level rows
        int bandH = stackedBandHeight(stack);
        return ROW_TOP_PAD + Math.max(textBlockH, bandH) + ROW_TOP_PAD;
    }

    @Override
    public void m_6305_(PoseStack pose, int mouseX, int mouseY, float partialTicks) {
        // Inertia advances once per rendered frame, so the glide lasts a fixed number of frames
        // rather than a fixed time.
        m_7333_(pose);
        // Hover state from the previous frame is reset below before the background pass inside
        // super fills it again.
        applyInertialScroll();
        // Reset the per-frame hover state; the background pass fills it in again.
        pendingTooltipModId = null; pendingTooltipCount = 0;
        pendingChallengeHover = false;
        pendingPartyHoverStack = ItemStack.f_41583_;
        suppressRowTooltip = false;
        pendingTemporalHoverId = null;
        pendingProgressHover = false;
        overTabDrawer = false;
        for (CodexDrawerState d : drawers) {
            if (d.cursorOverHandle(mouseX, mouseY) || d.cursorOverPanel(mouseX, mouseY)) { overTabDrawer = true; break; }
        }
        if (overTabDrawer) suppressRowTooltip = true;
        // The background pass runs inside this call. It sets hoveredRowIndex and the pending
        // tooltip fields read further down.
        super.m_6305_(pose, mouseX, mouseY, partialTicks);
        // This runs every frame, but the checksum and preset reference checks make it return early
        // unless something changed.
        refreshTabsIfNeeded();
        renderTabDrawer(pose, mouseX, mouseY);
        // Modal dialogs and popups are mutually exclusive and replace all tooltips.
        if (confirmHealCompanion != null) {
            renderHealConfirm(pose, mouseX, mouseY);
            // Returning here also skips the slot tooltips and every hover tooltip below.
            return;
        }
        if (confirmLoadPresetId != null) {
            renderLoadConfirm(pose, mouseX, mouseY);
            return;
        }
        if (saveDialogOpen) {
            renderSaveDialog(pose, mouseX, mouseY);
            return;
        }
        if (guideOpen) {
            renderGuideBook(pose, mouseX, mouseY);
            return;
        }
        if (infoOpen) {
            renderCompanionInfo(pose, mouseX, mouseY);
            return;
        }
        this.m_7025_(pose, mouseX, mouseY);
        // Only one modifier-type tooltip is shown per frame, in this priority: challenge,
        // modifier, temporal, XP.
        if (pendingChallengeHover) {
            renderChallengeBreakdownTooltip(pose, pendingChallengeRelics, pendingChallengeParty, mouseX, mouseY);
        } else if (pendingTooltipModId != null) {
            renderModifierTooltipAt(pose, pendingTooltipModId, pendingTooltipCount, mouseX, mouseY);
        } else if (pendingTemporalHoverId != null) {
            renderTemporalTooltipAt(pose, pendingTemporalHoverId, pendingTemporalSeconds, mouseX, mouseY);
        } else if (pendingProgressHover) {
            renderProgressTooltipAt(pose, pendingProgressCur, pendingProgressTnl, mouseX, mouseY);
        }
        if (!pendingPartyHoverStack.m_41619_()) {
            this.m_96597_(pose, getPartyMemberTooltip(pendingPartyHoverStack), mouseX, mouseY);
        }
        // Row tooltip, skipped while something inside the row has its own tooltip or the drawer owns the cursor.
        if (!overTabDrawer && !suppressRowTooltip && hoveredRowIndex != null && hoveredRowIndex >= 0 && hoveredRowIndex < filteredIndices.size()) {
            // hoveredRowIndex is an index into filteredIndices, not into companions, and is
            // translated here.
            int companionIdx = filteredIndices.get(hoveredRowIndex);
            ItemStack stack = companions.get(companionIdx);
            this.m_96597_(pose, getRosterTooltip(stack), mouseX, mouseY);
        }
        if (mouseX >= infoIconLeft && mouseX < infoIconRight
                && mouseY >= infoIconTop && mouseY < infoIconBot && infoIconLeft >= 0) {
            this.m_96597_(pose, getInfoIconHint(), mouseX, mouseY);
        }
        if (mouseX >= searchHelpLeft && mouseX < searchHelpRight
                && mouseY >= searchHelpTop && mouseY < searchHelpBot && searchHelpLeft >= 0) {
            this.m_96597_(pose, CodexSearch.getSearchHelp(), mouseX, mouseY);
        }
        if (!overTabDrawer && saveBtnL >= 0 && !saveBtnTooltip.isEmpty()
            && CodexCompanionText.inBox(mouseX, mouseY, saveBtnL, saveBtnT, saveBtnR, saveBtnB)) {
            this.m_96602_(pose, new TextComponent(saveBtnTooltip).m_130940_(ChatFormatting.WHITE), mouseX, mouseY);
        }
        if (mouseX >= partyHeaderLeft && mouseX < partyHeaderRight
            && mouseY >= partyHeaderTop && mouseY < partyHeaderBot && partyHeaderLeft >= 0) {
            this.m_96597_(pose, CodexTooltips.partyHeaderTooltip(companions, pendingParty), mouseX, mouseY);
        }
    }

    /** Tooltip for the info glyph in the party header. */
    private List<Component> getInfoIconHint() {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Companion Codex - Guide").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(new TextComponent("Click to open the full breakdown.").m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    /**
     * Draw the save-party dialog: icon badge (click to cycle), name field, Save and Cancel. Input is handled in
     * {@link #m_6375_} and {@link #m_7933_}.
     */
    private void renderSaveDialog(PoseStack pose, int mouseX, int mouseY) {
        int px = sdPanelX(), py = sdPanelY();
        // Flush pending buffered draws before the overlay.
        try { Minecraft.m_91087_().m_91269_().m_110104_().m_109911_(); } catch (Throwable ignored) {}
        pose.m_85836_();
        // z 800 puts the dim layer and the panel above the items and drawers drawn earlier in the
        // frame.
        pose.m_85837_(0, 0, 800);
        m_93172_(pose, 0, 0, this.f_96543_, this.f_96544_, 0xC0000000);
        m_93172_(pose, px, py, px + SD_W, py + SD_H, 0xE6101010);
        drawBorder(pose, px, py, SD_W, SD_H, 0xFFFFFFFF);
        Component title = new TextComponent("Save party").m_130940_(ChatFormatting.GOLD);
        // The title is centred in the 208 px panel.
        this.f_96547_.m_92889_(pose, title, px + (SD_W - this.f_96547_.m_92852_(title)) / 2f, py + 10, 0xFFFFFFFF);
        final int rowY = py + SD_ROW_Y;
        final int SD_ICON = 14;
        final int badgeX = px + SD_PAD;
        final int iconX = badgeX + 1, iconY = rowY + 1;
        // Icon badge: framed black well with the chosen icon, or a placeholder glyph when none is chosen.
        drawFrame(pose, badgeX, rowY, badgeX + SD_SLOT, rowY + SD_SLOT, 1, -7631989);
        m_93172_(pose, badgeX + 1, rowY + 1, badgeX + SD_SLOT - 1, rowY + SD_SLOT - 1, 0xFF000000);
        if (saveDialogIcon != null) {
            drawModifierIconBare(pose, saveDialogIcon, iconX, iconY, SD_ICON);
        } else {
            drawString(pose, "✚", badgeX + (SD_SLOT - this.f_96547_.m_92895_("✚")) / 2, rowY + 4, -4608365);
        }
        saveBadgeL = badgeX; saveBadgeT = rowY;
        saveBadgeR = badgeX + SD_SLOT; saveBadgeB = rowY + SD_SLOT;
        // ── Name input ────────────────────────────────────────────
        final int fieldX = sdFieldX(), fieldW = sdFieldW();
        final int fieldY = rowY + 0, fieldH = SD_FIELD_H;
        drawFrame(pose, fieldX, fieldY, fieldX + fieldW, fieldY + fieldH, 1, -7631989);
        m_93172_(pose, fieldX + 1, fieldY + 1, fieldX + fieldW - 1, fieldY + fieldH - 1, 0xFF000000);
        // The name field is drawn here, inside the lifted pose, so it appears on the panel and not
        // under the dim layer.
        if (saveNameBox != null) saveNameBox.m_6305_(pose, mouseX, mouseY, 0f);
        drawString(pose, "click the badge to change it", px + SD_PAD, py + SD_ROW_Y + SD_FIELD_H + 8, -9803158);
        // ── Bottom buttons (Save + Cancel) ──────────────────────
        final String ok = "Save";
        final String cancel = "Cancel";
        // Save is right-aligned to the panel padding, and Cancel sits 16 px to its left.
        int okX = px + SD_W - SD_PAD - this.f_96547_.m_92895_(ok);
        int cancelX = okX - 16 - this.f_96547_.m_92895_(cancel);
        int btnY = py + SD_H - SD_PAD - this.f_96547_.f_92710_;
        // The hover boxes pad the text by 3 px. The same numbers are stored below as the click
        // boxes and must stay in step.
        boolean okHot = CodexCompanionText.inBox(mouseX, mouseY, okX - 3, btnY - 3, okX + this.f_96547_.m_92895_(ok) + 3, btnY + this.f_96547_.f_92710_ + 2);
        boolean cancelHot = CodexCompanionText.inBox(mouseX, mouseY, cancelX - 3, btnY - 3, cancelX + this.f_96547_.m_92895_(cancel) + 3, btnY + this.f_96547_.f_92710_ + 2);
        drawString(pose, ok, okX, btnY, okHot ? -8396673 : -6565989);
        drawString(pose, cancel, cancelX, btnY, cancelHot ? -38037 : -4617590);
        saveOkL = okX - 3; saveOkT = btnY - 3; saveOkR = okX + this.f_96547_.m_92895_(ok) + 3; saveOkB = btnY + this.f_96547_.f_92710_ + 2;
        saveCancelL = cancelX - 3; saveCancelT = btnY - 3; saveCancelR = cancelX + this.f_96547_.m_92895_(cancel) + 3; saveCancelB = btnY + this.f_96547_.f_92710_ + 2;
        pose.m_85849_();
    }

    /** Send the pending party to the server as a saved preset; the payload is the name, then NUL and the icon id if one is set. */
    private void confirmSavePreset() {
        String name = saveNameBox == null ? "" : saveNameBox.m_94155_();
        // Example: the name "Alpha" with icon ns:id gives "Alpha\0ns:id". Without an icon the
        // payload is the bare name.
        String payload = name + (saveDialogIcon == null ? "" : "\0" + saveDialogIcon);
        // The leader is sent separately, and the member list keeps insertion order rather than
        // leader-first as on Assemble.
        UUID lead = (pendingLeader != null && pendingParty.contains(pendingLeader))
            ? pendingLeader
            : (pendingParty.isEmpty() ? null : pendingParty.iterator().next());
        // The slot is always -1 for presets; the party and leader travel in the packet instead.
        CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundCodexActionPacket(
            ServerboundCodexActionPacket.Action.SAVE_PARTY,
            -1,
            lead,
            new ArrayList<>(pendingParty),
            payload
        ));
        // The dialog closes without waiting for the server. The new preset appears once the client
        // cache updates and the drawer signature changes.
        closeSaveDialog();
    }

    /** Cycle the dialog icon through the pending party's distinct relic ids. */
    private void cyclePresetIcon() {
        List<ResourceLocation> options = new ArrayList<>();
        for (UUID member : pendingParty) {
            ItemStack stack = findCompanionByUUID(member);
            if (stack.m_41619_()) continue;
            try {
                for (Pair<Integer, List<ResourceLocation>> pair : CompanionItem.getAllRelics(stack).values()) {
                    for (ResourceLocation rid : pair.getSecond()) {
                        if (rid != null && !rid.equals(CodexModifiers.COMPANION_CHALLENGE)
                                         && !rid.equals(CodexModifiers.CURSE) && !options.contains(rid)) {
                            options.add(rid);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
        if (options.isEmpty()) { saveDialogIcon = null; return; }
        // An icon not among the options (or none yet) gives -1, so the cycle restarts at the first
        // option. After the last option it wraps to the first.
        int idx = saveDialogIcon == null ? -1 : options.indexOf(saveDialogIcon);
        saveDialogIcon = options.get((idx + 1) % options.size());
    }

    /**
     * Draw the heal confirmation dialog over the codex. Closes itself when the companion can no longer be healed.
     * Click hit-boxes are captured for {@link #m_6375_}.
     */
    private void renderHealConfirm(PoseStack pose, int mouseX, int mouseY) {
        ItemStack companion = findCompanionByUUID(confirmHealCompanion);
        // This is re-checked every frame, so the dialog closes itself if the companion is healed,
        // leaves the snapshot or healing is switched off while it is showing.
        if (!CodexSnackHealing.canHeal(companion) || !CodexClientCache.healAvailable) {
            confirmHealCompanion = null;
            return;
        }
        Component title = new TextComponent("Feed a Companion Snack?").m_130940_(ChatFormatting.GOLD);
        String name = CompanionItem.getPetName(companion);
        int hearts = CompanionItem.getCompanionHearts(companion);
        int maxHearts = CompanionItem.getCompanionMaxHearts(companion);
        String l1 = "\u201c" + name + "\u201d is at " + hearts + " / " + maxHearts + " hearts.";
        String l2 = "This uses one snack and restores one heart.";
        int textW = Math.max(this.f_96547_.m_92852_(title),
                    Math.max(this.f_96547_.m_92895_(l1), this.f_96547_.m_92895_(l2)));
        int h = 90;
        // The panel is at least 210 px wide and grows with the longest line, but never beyond the
        // screen width minus 20.
        int w = Math.min(this.f_96543_ - 20, Math.max(CONFIRM_MIN_W, textW + CONFIRM_PAD * 2));
        int px = (this.f_96543_ - w) / 2, py = (this.f_96544_ - h) / 2;
        try { Minecraft.m_91087_().m_91269_().m_110104_().m_109911_(); } catch (Throwable ignored) {}
        pose.m_85836_();
        pose.m_85837_(0, 0, 800);
        m_93172_(pose, 0, 0, this.f_96543_, this.f_96544_, 0xC0000000);
        m_93172_(pose, px, py, px + w, py + h, 0xE6101010);
        drawBorder(pose, px, py, w, h, 0xFFFFFFFF);
        // The panel box is stored so a click outside it cancels the dialog.
        confirmPanelL = px; confirmPanelT = py; confirmPanelR = px + w; confirmPanelB = py + h;
        this.f_96547_.m_92889_(pose, title, px + (w - this.f_96547_.m_92852_(title)) / 2f, py + 10, 0xFFFFFFFF);
        drawString(pose, l1, px + (w - this.f_96547_.m_92895_(l1)) / 2, py + 32, -4608365);
        drawString(pose, l2, px + (w - this.f_96547_.m_92895_(l2)) / 2, py + 44, -4608365);
        // Bottom-right button pair: Cancel, Feed.
        String yes = "Feed", no = "Cancel";
        int yesX = px + w - CONFIRM_PAD - this.f_96547_.m_92895_(yes);
        int noX = yesX - 16 - this.f_96547_.m_92895_(no);
        int btnY = py + h - 18;
        boolean yesHot = CodexCompanionText.inBox(mouseX, mouseY, yesX - 2, btnY - 2, yesX + this.f_96547_.m_92895_(yes) + 2, btnY + this.f_96547_.f_92710_ + 1);
        boolean noHot  = CodexCompanionText.inBox(mouseX, mouseY, noX  - 2, btnY - 2, noX  + this.f_96547_.m_92895_(no)  + 2, btnY + this.f_96547_.f_92710_ + 1);
        drawString(pose, yes, yesX, btnY, yesHot ? -8323200 : -11154347);
        drawString(pose, no, noX, btnY, noHot ? 0xFFFFFFFF : -4608365);
        confirmYesL = yesX - 2; confirmYesT = btnY - 2; confirmYesR = yesX + this.f_96547_.m_92895_(yes) + 2; confirmYesB = btnY + this.f_96547_.f_92710_ + 1;
        confirmNoL = noX - 2;   confirmNoT = btnY - 2; confirmNoR = noX + this.f_96547_.m_92895_(no) + 2;   confirmNoB = btnY + this.f_96547_.f_92710_ + 1;
        pose.m_85849_();
    }

    /** Replace-confirm panel for {@link #applyPreset}; same shape as {@link #renderHealConfirm}. */
    private void renderLoadConfirm(PoseStack pose, int mouseX, int mouseY) {
        SavedParty preset = findPreset(confirmLoadPresetId);
        if (preset == null) { confirmLoadPresetId = null; return; }
        int w = CONFIRM_MIN_W, h = 90;
        int px = (this.f_96543_ - w) / 2, py = (this.f_96544_ - h) / 2;
        try { Minecraft.m_91087_().m_91269_().m_110104_().m_109911_(); } catch (Throwable ignored) {}
        pose.m_85836_();
        pose.m_85837_(0, 0, 800);
        m_93172_(pose, 0, 0, this.f_96543_, this.f_96544_, 0xC0000000);
        m_93172_(pose, px, py, px + w, py + h, 0xE6101010);
        drawBorder(pose, px, py, w, h, 0xFFFFFFFF);
        confirmPanelL = px; confirmPanelT = py; confirmPanelR = px + w; confirmPanelB = py + h;
        Component title = new TextComponent("Replace current party?").m_130940_(ChatFormatting.GOLD);
        this.f_96547_.m_92889_(pose, title, px + (w - this.f_96547_.m_92852_(title)) / 2f, py + 10, 0xFFFFFFFF);
        String l1 = "You already have a party staged.";
        String l2 = "Loading \u201c" + preset.name() + "\u201d will replace it.";
        drawString(pose, l1, px + (w - this.f_96547_.m_92895_(l1)) / 2, py + 32, -4608365);
        drawString(pose, l2, px + (w - this.f_96547_.m_92895_(l2)) / 2, py + 44, -4608365);
        String yes = "Replace", no = "Cancel";
        int yesX = px + w - CONFIRM_PAD - this.f_96547_.m_92895_(yes);
        int noX = yesX - 16 - this.f_96547_.m_92895_(no);
        int btnY = py + h - 18;
        boolean yesHot = CodexCompanionText.inBox(mouseX, mouseY, yesX - 2, btnY - 2, yesX + this.f_96547_.m_92895_(yes) + 2, btnY + this.f_96547_.f_92710_ + 1);
        boolean noHot = CodexCompanionText.inBox(mouseX, mouseY, noX - 2, btnY - 2, noX + this.f_96547_.m_92895_(no) + 2, btnY + this.f_96547_.f_92710_ + 1);
        drawString(pose, yes, yesX, btnY, yesHot ? -32640 : -3386027);
        drawString(pose, no, noX, btnY, noHot ? 0xFFFFFFFF : -4608365);
        confirmYesL = yesX - 2; confirmYesT = btnY - 2; confirmYesR = yesX + this.f_96547_.m_92895_(yes) + 2; confirmYesB = btnY + this.f_96547_.f_92710_ + 1;
        confirmNoL = noX - 2; confirmNoT = btnY - 2; confirmNoR = noX + this.f_96547_.m_92895_(no) + 2; confirmNoB = btnY + this.f_96547_.f_92710_ + 1;
        pose.m_85849_();
    }

    /** Open the save dialog with a pre-filled name and suggested icon, then focus the name field. */
    private void openSaveDialog() {
        saveDialogOpen = true;
        saveDialogIcon = suggestPresetIcon();
        int rowY = sdPanelY() + SD_ROW_Y;
        // The edit field sits 4 px inside the drawn field frame on each side. Its text height is 8
        // px.
        saveNameBox = new EditBox(this.f_96547_, sdFieldX() + SD_FIELD_TEXT_PAD, rowY + 0 + SD_FIELD_TEXT_PAD, sdFieldW() - SD_FIELD_TEXT_PAD * 2, 8, new TextComponent(""));
        saveNameBox.m_94199_(32);
        saveNameBox.m_94182_(false);
        String defaultName = "";
        UUID lead = effectiveLeader();
        if (lead != null) {
            ItemStack leadStack = findCompanionByUUID(lead);
            if (!leadStack.m_41619_()) defaultName = CodexCompanionText.getPetDisplayName(leadStack);
        }
        // Fall back to a numbered name when the leader has no usable name.
        if (defaultName == null || defaultName.isBlank()) {
            // The fallback is numbered from the count of saved presets. Example: 2 saved presets
            // give "Party 3".
            defaultName = "Party " + (CodexClientCache.savedParties.size() + 1);
        }
        saveNameBox.m_94144_(defaultName);
        saveNameBox.m_94178_(true);
        // The field is attached as a child and given focus so it receives input while the dialog
        // owns the keyboard.
        this.m_7787_(saveNameBox);
        this.m_7522_(saveNameBox);
    }

    /** Close the save dialog and remove its widget. */
    private void closeSaveDialog() {
        saveDialogOpen = false;
        if (saveNameBox != null) { this.m_169411_(saveNameBox); saveNameBox = null; }
        // Focus returns to the search box so typing after the dialog goes back to the search.
        this.m_7522_(searchBox);
    }

    @Override
    protected void m_7286_(PoseStack pose, float partialTicks, int mouseX, int mouseY) {
        final int TOP_H = 180;
        final int INV_BOX_W = 176;
        final int INV_BOX_X = 66;
        final int INV_BOX_Y = 182;
        final int INV_BOX_H = 103;
        final int SLOT_X0 = 74;
        final int INV_Y0 = 201;
        final int HOTBAR_Y = 259;

        // Upper window background.
        ScreenTextures.DEFAULT_WINDOW_BACKGROUND.blit(pose, this.f_97735_, this.f_97736_, 0, GUI_W, TOP_H);

        // Search bar inset.
        ScreenTextures.INSET_DARK_GREY_BACKGROUND.blit(pose, this.f_97735_ + VIEWPORT_X, this.f_97736_ + VIEWPORT_Y - 17, 0, VIEWPORT_W, 16);

        // Search-help "?" at the right end of the search bar.
        String helpGlyph = "§e§l?";
        // The glyph sits at GUI X 7 + 206 - 11 + 2 = 204, in the 11 px the search box leaves free.
        int helpX = this.f_97735_ + VIEWPORT_X + VIEWPORT_W - SEARCH_HELP_W + 2, helpY = this.f_97736_ + VIEWPORT_Y - 12;
        drawString(pose, helpGlyph, helpX, helpY, 0xFFFFFFFF);
        // The hit-box spans the full 16 px inset and runs to the viewport's right edge, larger
        // than the glyph itself.
        searchHelpLeft  = helpX - 1; searchHelpTop  = this.f_97736_ + VIEWPORT_Y - 17;
        searchHelpRight = this.f_97735_ + VIEWPORT_X + VIEWPORT_W; searchHelpBot = this.f_97736_ + VIEWPORT_Y - 1;
        // Roster viewport inset.
        ScreenTextures.INSET_GREY_BACKGROUND.blit(pose, this.f_97735_ + VIEWPORT_X, this.f_97736_ + VIEWPORT_Y,
            0, VIEWPORT_W, VIEWPORT_H);

        // ── Party panel (right of viewport) ─────────────────────
        ScreenTextures.INSET_GREY_BACKGROUND.blit(pose, this.f_97735_ + PARTY_X, this.f_97736_ + PARTY_Y,
            0, PARTY_W, PARTY_H);
        // Header "party (n/max)" above the panel.
        int hx = this.f_97735_ + PARTY_X + 4, hy = this.f_97736_ + PARTY_Y - 10;
        // The header counts the staged party, not the assembled one, against the size cap.
        String header = new TranslatableComponent("gui.companioncodex.companion_codex.party_header", pendingParty.size(), partySizeMax).getString();
        drawString(pose, header, hx, hy, COLOR_LABEL);
        partyHeaderLeft = hx;
        partyHeaderTop = hy;
        partyHeaderRight = hx + this.f_96547_.m_92895_(header);
        partyHeaderBot = hy + this.f_96547_.f_92710_;
        // Info glyph after the header: opens the guide book.
        int infoIconX = hx + this.f_96547_.m_92895_(header) + 2 + 4;
        // The glyph sits 6 px after the header text and moves as the header width changes.
        drawString(pose, "\u00a7b\u00a7l\u24d8", infoIconX, hy, 0xFFFFFFFF);
        infoIconLeft = infoIconX; infoIconTop = hy;
        infoIconRight = infoIconX + this.f_96547_.m_92895_("\u24d8"); infoIconBot = hy + this.f_96547_.f_92710_;

        // Save/delete control: when the pending party matches a saved preset, the button deletes that preset.
        String matchedPreset = matchingPresetId();
        boolean canDelete = matchedPreset != null;
        String saveGlyph = canDelete ? "✕" : "✚";
        // The button is right-aligned 3 px inside the party panel, so its position moves with the
        // glyph width.
        int saveX = this.f_97735_ + PARTY_X + PARTY_W - this.f_96547_.m_92895_(saveGlyph) - (2 + 1);
        boolean saveHot = CodexCompanionText.inBox(mouseX, mouseY, saveX - 2, hy - 1, saveX + this.f_96547_.m_92895_(saveGlyph) + 2, hy + this.f_96547_.f_92710_);
        // The colours distinguish three states: delete (a preset matches), disabled-looking save
        // (nothing staged) and save.
        int saveColor = canDelete ? (saveHot ? -38037 : -4617590)
                                  : (pendingParty.isEmpty() ? -9803158 : (saveHot ? -12176 : -4608365));
        drawString(pose, saveGlyph, saveX, hy, saveColor);
        saveBtnL = saveX - 2; saveBtnT = hy - 1; saveBtnR = saveX + this.f_96547_.m_92895_(saveGlyph) + 2; saveBtnB = hy + this.f_96547_.f_92710_;
        saveBtnTooltip = canDelete ? "Delete this saved party" : (pendingParty.isEmpty() ? "Assemble a party to save it" : "Save this party");
        // The matched id is stored with the hit-box so the click handler acts on what this frame
        // showed.
        saveBtnPresetId = matchedPreset;

        // Player inventory background.
        ScreenTextures.DEFAULT_WINDOW_BACKGROUND.blit(pose, this.f_97735_ + INV_BOX_X, this.f_97736_ + INV_BOX_Y, 0, INV_BOX_W, INV_BOX_H);

        // Slot backgrounds for the 3x9 inventory grid and the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The slots are on an 18 px pitch, with -1 for the inset's border. Example: column
                // 8 starts at 74 + 144 - 1 = 217.
                ScreenTextures.INSET_ITEM_SLOT_BACKGROUND.blit(pose, this.f_97735_ + SLOT_X0 + col * 18 - 1,
                    this.f_97736_ + INV_Y0 + row * 18 - 1, 0);
            }
        }
        for (int col = 0; col < 9; col++) {
            ScreenTextures.INSET_ITEM_SLOT_BACKGROUND.blit(pose, this.f_97735_ + SLOT_X0 + col * 18 - 1, this.f_97736_ + HOTBAR_Y - 1, 0);
        }

        renderViewport(pose, mouseX, mouseY);
        renderPartyPanel(pose, mouseX, mouseY);
    }

    /** Render the visible roster rows inside the scissored viewport, then the scrollbar. */
    private void renderViewport(PoseStack pose, int mouseX, int mouseY) {
        hoveredRowIndex = null;
        final int vpScreenX = this.f_97735_ + VIEWPORT_X;
        final int vpScreenY = this.f_97736_ + VIEWPORT_Y;
        final int vpBottom  = vpScreenY + VIEWPORT_H;
        // Scissor to the viewport body, 1px inside the inset frame.
        try {
            double sc = this.f_96541_.m_91268_().m_85449_();
            int winH = this.f_96541_.m_91268_().m_85442_();
            int fr = 1;
            int sx = (int) ((vpScreenX + fr) * sc);
            // The scissor works in window pixels with the origin at the bottom-left, so the bottom
            // edge is flipped against the window height and every value is multiplied by the GUI
            // scale. At scale 2, a 138 px-tall body becomes a 276 px box.
            int sy = (int) (winH - (vpScreenY + VIEWPORT_H - fr) * sc);
            int sw = (int) ((VIEWPORT_W - fr * 2) * sc);
            int sh = (int) ((VIEWPORT_H - fr * 2) * sc);
            RenderSystem.m_69488_(sx, sy, sw, sh);
        } catch (Throwable ignored) {}
        boolean hasBar = listContentHeight > VIEWPORT_H;
        int rowRight = this.f_97735_ + VIEWPORT_X + VIEWPORT_W - (hasBar ? SCROLLBAR_W : 0);

        int accTop = vpScreenY - scrollOffset;
        favStarRows.clear();
        editorButtonRows.clear();
        healButtonRows.clear();
        for (int i = 0; i < filteredIndices.size(); i++) {
            // The fallback covers a rowHeights array shorter than filteredIndices; it is normally
            // rebuilt together with it in refilter.
            int h = (i < rowHeights.length) ? rowHeights[i] : ROW_H;
            int rowTop = accTop; accTop += h;
            // accTop has already advanced, so rows skipped above the viewport still move later
            // rows down.
            if (rowTop + h <= vpScreenY) continue; // above the viewport
            if (rowTop >= vpBottom) break;         // below the viewport

            int companionIdx = filteredIndices.get(i);
            ItemStack stack = companions.get(companionIdx);
            UUID cuid = CompanionItem.getCompanionUUID(stack);
            boolean inParty = (cuid != null) && pendingParty.contains(cuid);

            // Partly visible rows extend past the viewport, so hover also requires the cursor to
            // be inside the viewport vertically.
            boolean isHover = (mouseX >= vpScreenX && mouseX < rowRight
                && mouseY >= rowTop && mouseY < rowTop + h
                && mouseY >= vpScreenY && mouseY < vpBottom);
            if (isHover) hoveredRowIndex = i;

            // Row highlight, clipped to the viewport. Priority: leader, party member, retired, sleeping, hover.
            int fillLeft = vpScreenX, fillRight = rowRight;
            // The highlight is clipped by hand as well as by the scissor, so a partial row never
            // paints over the inset frame.
            int fillTop  = Math.max(rowTop, vpScreenY);
            int fillBot  = Math.min(rowTop + h, vpBottom);
            boolean isSleeping = CodexCompanionText.isStatusSleeping(stack);
            boolean isDead = CodexCompanionText.isStatusDead(stack);
            boolean isLeaderRow = cuid != null && cuid.equals(effectiveLeader());
            if (isLeaderRow) {
                m_93172_(pose, fillLeft, fillTop, fillRight, fillBot, -2133548468);
            } else if (inParty) {
                m_93172_(pose, fillLeft, fillTop, fillRight, fillBot, 1426115652);
            } else if (isDead) {
                m_93172_(pose, fillLeft, fillTop, fillRight, fillBot, -2009055168);
            } else if (isSleeping) {
                m_93172_(pose, fillLeft, fillTop, fillRight, fillBot, 1157588582);
            } else if (isHover) {
                m_93172_(pose, fillLeft, fillTop, fillRight, fillBot, 0x33000000);
            }

            // ── Layout: icon | name + hearts + level ────
            int level = CodexCompanionText.safeLevel(stack);
            int heartsLeft = 0, heartsMax = 0;
            try { heartsLeft = CompanionItem.getCompanionHearts(stack); heartsMax = CompanionItem.getCompanionMaxHearts(stack); } catch (Throwable ignored) {}
            // The icon is centred vertically: a 34 px row puts it 9 px down.
            int iconY = rowTop + (h - 16) / 2;
            this.f_96542_.m_115218_(stack, vpScreenX + ICON_X_PAD, iconY);

            int textX = vpScreenX + ICON_COL_W;
            int textTop = rowTop + ROW_TOP_PAD;
            final int LINE = 9;
            int nameY = textTop;
            int heartsY = textTop + LINE;
            int lvlY = textTop + 2 * LINE;

            int nameColor = isDead ? COLOR_GREY : (isSleeping ? -5636096 : COLOR_TEXT);
            int curX = textX;
            // Favourite star before the name.
            boolean fav = CodexCompanionText.isFavourite(stack);
            drawString(pose, fav ? "★" : "☆", curX, nameY + FAV_STAR_DY, fav ? -14003 : -9803158);
            // The hit-box is taken from this frame's position. Clicks use these boxes from the
            // last render, keyed by companion index.
            favStarRows.put(companionIdx, new int[]{curX, nameY, curX + FAV_STAR_W, nameY + this.f_96547_.f_92710_});
            curX += FAV_STAR_W;
            // Sleeping companions get a cooldown icon, tinted red through the shader colour.
            if (isSleeping && !isDead) {
                float base = 0x3F / 255.0f;
                // The red multiplier is 0xAA / 0x3F = 170 / 63, about 2.70, so a texture red of
                // 0x3F comes out at 0xAA. Green and blue are zeroed. The colour is reset right
                // after the blit so later draws are untinted.
                RenderSystem.m_157429_(0xAA / 255.0f / base, 0.0f, 0.0f, 1.0f);
                ScreenTextures.COMPANION_COOLDOWN_ICON.blit(pose, curX, nameY, 0, 9, 9);
                RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
                curX += 9 + 2;
            }
            // The suffix width is reserved from the name budget so it stays visible when the name is clipped.
            String suffix = isDead ? " [retired]" : "";
            // companionNameMaxWidth expects a GUI-relative X, so the screen X is converted back
            // here.
            int nameMaxW = companionNameMaxWidth(stack, curX - this.f_97735_);
            int nameUsed = drawCompanionName(pose, CodexCompanionText.getPetDisplayName(stack),
                curX, nameY, nameMaxW, nameColor);
            // The suffix goes right after the width the name actually used, so a short name
            // doesn't leave a gap before " [retired]".
            if (!suffix.isEmpty()) this.f_96547_.m_92883_(pose, suffix, curX + nameUsed, nameY, COLOR_GREY);

            // Hearts, hidden for retired companions.
            if (!isDead && heartsMax > 0) {
                // At most 6 hearts are drawn at a 6 px pitch; anything above that shows as "×N".
                // This must stay in step with companionHeartsWidth.
                int shown = Math.min(heartsMax, 6);
                int hx = textX;
                for (int hh = 0; hh < shown; hh++) {
                    int heartColor = hh < heartsLeft ? 0xFFFF4444 : 0xFF555555;
                    this.f_96547_.m_92883_(pose, "♥", hx, heartsY, heartColor);
                    hx += 6;
                }
                if (heartsMax > 6) {
                    this.f_96547_.m_92883_(pose, "×" + heartsMax, hx, heartsY, COLOR_GREY);
                }
            }

            // Level + XP bar.
            String lvlStr = String.valueOf(level);
            this.f_96547_.m_92883_(pose, lvlStr, textX, lvlY, COLOR_TEXT_DIM);
            int barX = textX + this.f_96547_.m_92895_(lvlStr) + 4;
            int barY = lvlY + 1;
            int curXp = 0, tnl = 0;
            try { curXp = CompanionItem.getCompanionXP(stack); tnl = CompanionItem.getXPRequiredForNextLevel(stack); } catch (Throwable ignored) {}
            // Max level (tnl <= 0) draws a full bar.
            float frac = tnl <= 0 ? 1f : Math.max(0f, Math.min(1f, (float) curXp / (float) tnl));
            int barW = ScreenTextures.COMPANION_HOME_XP_BAR.width();
            int barH = ScreenTextures.COMPANION_HOME_XP_BAR.height();
            // Example: 30 XP of 120 needed fills a quarter of the bar. Negative XP clamps to
            // empty, and XP at or above the requirement clamps to full.
            drawVaultXpBar(pose, barX, barY, frac);
            if (mouseX >= barX && mouseX < barX + barW && mouseY >= barY && mouseY < barY + barH) {
                suppressRowTooltip = true; pendingProgressHover = true; pendingProgressCur = curXp; pendingProgressTnl = tnl;
            }

            // ── Modifier block ──────────────
            // Companions with extra temporals use the stacked layout; the rest show the temporal chip and the relic strip.
            boolean stacked = usesStackedLayout(stack);
            if (!stacked) {
                final int tempX = this.f_97735_ + temporalLeftRel(stack);
                final int tempY = rowTop + (h - TEMPORAL_SIZE) / 2;
                try {
                    ResourceLocation tid = CompanionItem.getTemporalModifier(stack).orElse(null);
                    if (tid != null) {
                        drawModifierIcon(pose, tid, tempX, tempY, TEMPORAL_SIZE);
                        if (mouseX >= tempX && mouseX < tempX + TEMPORAL_SIZE && mouseY >= tempY && mouseY < tempY + TEMPORAL_SIZE) {
                            suppressRowTooltip = true; pendingTemporalHoverId = tid;
                            // Dividing the duration by 20 turns ticks into seconds for the
                            // tooltip. A failed read shows 0.
                            try { pendingTemporalSeconds = CompanionItem.getTemporalDuration(stack) / 20L; } catch (Throwable ignored) { pendingTemporalSeconds = 0L; }
                        }
                    }
                } catch (Throwable ignored) {}
                LinkedHashMap<ResourceLocation, Integer> relicCounts = collectListRelicCounts(stack);
                final int rows = relicRowsFor(stack);
                // Three rows take 3 * 8 + 2 * 2 = 28 px. In a 44 px row, relTop sits 8 px below
                // the row top. The row pitch below is 10 = REL_ICON + REL_ROW_GAP.
                final int relBlockH = rows * REL_ICON + (rows - 1) * REL_ROW_GAP;
                final int relTop = rowTop + (h - relBlockH) / 2;
                final int relStartX = this.f_97735_ + relicStripLeft(stack);
                final int relRight = this.f_97735_ + relicStripRight();
                int relRow = 0, relX = relStartX, relY = relTop;
                for (ResourceLocation rid : orderListRelics(relicCounts)) {
                    if (relX + REL_ICON > relRight) {
                        // This stops at the row count chosen by relicRowsFor. Relics that don't
                        // fit are left out rather than spilling into the row below.
                        if (relRow >= rows - 1) break;
                        ++relRow; relY = relTop + relRow * 10; relX = relStartX;
                    }
                    drawModifierIcon(pose, rid, relX, relY, REL_ICON);
                    if (relicCounts.get(rid) > 1) drawSmallTag(pose, relX, relY, REL_ICON, "×" + relicCounts.get(rid));
                    if (CodexCompanionText.isInside(mouseX, mouseY, relX, relY, REL_ICON)) {
                        suppressRowTooltip = true; pendingTooltipModId = rid; pendingTooltipCount = relicCounts.get(rid);
                    }
                    if (relicCounts.get(rid) > 1) relX += 2;
                    relX += REL_ICON + REL_GAP;
                }
            } else {
                drawRowModifiersStacked(pose, stack, rowTop, h, mouseX, mouseY);
            }

            // Editor and heal buttons, only on the hovered row.
            if (isHover && cuid != null) {
                final int BTN = EDIT_ICON;
                boolean showEdit = CodexClientCache.editorAvailable && codexBlockReachable();
                boolean showHeal = CodexClientCache.healAvailable && CodexSnackHealing.canHeal(stack);
                int buttons = (showEdit ? 1 : 0) + (showHeal ? 1 : 0);
                if (buttons > 0) {
                    // The buttons sit 3 px inside rowRight, so they shift left by the scrollbar
                    // width when the bar is visible.
                    int boxL = rowRight - EDIT_PAD - BTN;
                    // Two buttons stack to 10 + 2 + 10 = 22 px. In a 34 px row, the first starts 6
                    // px below the row top.
                    int stackH = buttons * BTN + (buttons - 1) * 2;
                    int boxT = rowTop + (h - stackH) / 2;
                    if (showEdit) {
                        int boxB = boxT + BTN;
                        boolean editHover = mouseX >= boxL && mouseX < boxL + BTN && mouseY >= boxT && mouseY < boxB;
                        (editHover ? ScreenTextures.CYCLE_HIGHLIGHT : ScreenTextures.CYCLE).blit(pose, boxL, boxT, 0, BTN, BTN);
                        editorButtonRows.put(companionIdx, new int[]{boxL, boxT, boxL + BTN, boxB});
                        if (editHover) suppressRowTooltip = true;
                        boxT = boxB + 2;
                    }
                    if (showHeal) {
                        int boxB = boxT + BTN;
                        boolean healHover = mouseX >= boxL && mouseX < boxL + BTN && mouseY >= boxT && mouseY < boxB;
                        drawSnackIcon(pose, boxL, boxT, healHover);
                        healButtonRows.put(companionIdx, new int[]{boxL, boxT, boxL + BTN, boxB});
                        if (healHover) suppressRowTooltip = true;
                    }
                }
            }
        }
        // Drop the scissor before the scrollbar so it isn't clipped.
        try { RenderSystem.m_69471_(); } catch (Throwable ignored) {}
        drawScrollbar(pose, mouseX, mouseY);
    }

    /** Right-side party panel: member icons plus the aggregated modifiers, scrollable when it overflows. */
    private void renderPartyPanel(PoseStack pose, int mouseX, int mouseY) {
        final int panelLeft = this.f_97735_ + PARTY_X + 4;
        final int panelW = PARTY_W - 4 * 2;

        // An empty party resets the scroll so the next non-empty party starts at the top.
        if (pendingParty.isEmpty()) {
            partyContentHeight = 0;
            partyScrollOffset = 0;
            drawString(pose, new TranslatableComponent("gui.companioncodex.companion_codex.party_empty").getString(), panelLeft, partyViewTop() + 4, COLOR_TEXT_DIM);
            return;
        }

        // Measure at full width first; if that overflows, measure again at the width left beside the scrollbar.
        final int viewTop = partyViewTop();
        final int viewBottom = partyViewBottom();
        final int viewH = partyViewH();
        final int fullRowRight = panelLeft + panelW - 1;
        // Measuring passes draw nothing, add no hit-boxes and set no hover state. Only the final
        // pass with draw true does.
        int hFull = layoutPartyContent(pose, panelLeft, viewTop, fullRowRight, 0, mouseX, mouseY, false);
        boolean bar = hFull > viewH;
        int rowRight = bar ? (partyBarX() - 2) : fullRowRight;
        // The narrower width beside the scrollbar can wrap more icons, so the height is measured
        // again rather than reused.
        int contentH = bar ? layoutPartyContent(pose, panelLeft, viewTop, rowRight, 0, mouseX, mouseY, false) : hFull;
        partyContentHeight = contentH;
        int maxScroll = Math.max(0, contentH - viewH);
        // The content may have shrunk since the last frame (a member removed), so the offset is
        // clamped before the draw pass uses it.
        if (partyScrollOffset > maxScroll) partyScrollOffset = maxScroll;
        if (partyScrollOffset < 0) partyScrollOffset = 0;

        // Draw pass, clipped to the panel view so content doesn't paint over the buttons when scrolled.
        boolean scissor = false;
        try {
            double sc = this.f_96541_.m_91268_().m_85449_();
            int winH = this.f_96541_.m_91268_().m_85442_();
            // The box reaches 2 px left of the content and 2 px right of rowRight. This keeps the
            // 1 px leader frame and the tags at the column edges from being cut off.
            int sx = (int) ((panelLeft - 2) * sc), sw = (int) (((rowRight - panelLeft + 1) + 4) * sc);
            int sy = (int) (winH - (viewBottom * sc)), sh = (int) (viewH * sc);
            RenderSystem.m_69488_(sx, sy, sw, sh);
            scissor = true;
        } catch (Throwable ignored) {}
        partyRowBboxes.clear();
        layoutPartyContent(pose, panelLeft, viewTop, rowRight, partyScrollOffset, mouseX, mouseY, true);
        if (scissor) try { RenderSystem.m_69471_(); } catch (Throwable ignored) {}

        if (bar) {
            int barX = partyBarX();
            ScreenTextures.INSET_BLACK_BACKGROUND.blit(pose, barX, viewTop, 0, SCROLLBAR_W, viewH);
            int thumbH = partyThumbHeight();
            int thumbY = partyThumbY();
            boolean overThumb = mouseX >= barX && mouseX < barX + SCROLLBAR_W && mouseY >= thumbY && mouseY < thumbY + thumbH;
            int state = partyScrollbarDragging ? 2 : (overThumb ? 1 : 0);
            drawRaisedThumb(pose, barX, thumbY, SCROLLBAR_W, thumbH, state);
        }
    }

    /**
     * One layout pass for the party panel; with {@code draw} false it only measures. Members sit in a 5-column grid
     * (at most 50 shown), followed by the temporal row and the relic row with the challenge and curse tiles.
     * Returns the content height.
     */
    private int layoutPartyContent(PoseStack pose, int contentLeft, int viewTopScreen, int rowRight, int scroll, int mouseX, int mouseY, boolean draw) {
        final int CONTENT_TOP_INSET = 2, CONTENT_BOT_INSET = 2;
        int originY = viewTopScreen + CONTENT_TOP_INSET - scroll;
        int viewTop = viewTopScreen, viewBottom = partyViewBottom();

        final int panelW = rowRight - contentLeft + 1;
        final int COLS = 5, MAX_PARTY_ICONS = 50;
        // At full width the content is 112 px, giving 22 px cells. Beside the scrollbar rowRight
        // moves to the bar's left minus 2, leaving 106 px and 21 px cells. Cells never go below 18
        // px.
        final int CELL_W = Math.max(18, panelW / COLS);
        final int ICON = 16, CELL_H = 17;

        // Only the first 50 members get a cell. For example, 7 members give (7 + 4) / 5 = 2 rows.
        final int usedRows = Math.max(1, (Math.min(pendingParty.size(), MAX_PARTY_ICONS) + COLS - 1) / COLS);
        UUID effLeader = effectiveLeader();
        int gi = 0;
        for (UUID memberId : pendingParty) {
            if (gi >= MAX_PARTY_ICONS) break;
            int col = gi % COLS, row = gi / COLS;
            int cellX = contentLeft + col * CELL_W, cellScreenY = originY + row * CELL_H;
            if (draw) {
                ItemStack stack = findCompanionByUUID(memberId);
                int iconX = cellX + (CELL_W - ICON) / 2;
                boolean isLeader = effLeader != null && memberId.equals(effLeader);
                if (isLeader) {
                    GuiComponent.m_93172_(pose, iconX - 1, cellScreenY - 1, iconX + ICON + 1, cellScreenY + ICON + 1, -2133548468);
                    drawBorder(pose, iconX - 1, cellScreenY - 1, ICON + 2, ICON + 2, 0xFFFFAA00);
                }
                if (stack.m_41619_()) drawString(pose, "\u00a7c\u2717", iconX + 4, cellScreenY + 4, COLOR_RED);
                else this.f_96542_.m_115218_(stack, iconX, cellScreenY);
                // Boxes are stored even for cells scrolled outside the view. The click handler
                // limits hits to the view's Y range instead.
                partyRowBboxes.add(new RowBbox(memberId, cellX, cellScreenY, cellX + CELL_W, cellScreenY + CELL_H));
                // Hover only counts inside the visible view.
                if (mouseY >= viewTop && mouseY < viewBottom
                    && mouseX >= cellX && mouseX < cellX + CELL_W && mouseY >= cellScreenY && mouseY < cellScreenY + CELL_H) {
                    pendingPartyHoverStack = stack;
                }
            }
            ++gi;
        }
        // y is relative to originY, which already includes the scroll offset. The returned height
        // is therefore independent of scrolling.
        int y = usedRows * CELL_H + 4; // gap before the modifier rows

        final int ICON_SUM = 12;
        final int ICON_GAP = 2;
        final int LABEL_GAP = 2;
        final int ROW_GAP = 2;

        // Temporals row; icons wrap when they reach the right edge.
        if (draw) drawString(pose, "Temporals:", contentLeft, originY + y, COLOR_TEXT_DIM);
        // The label takes CELL_H - 6 = 11 px before the first icon row.
        y += CELL_H - 6;
        int curX = contentLeft;
        for (Map.Entry<ResourceLocation, Integer> e : partyTemporalSummary.entrySet()) {
            // Wrapping is checked before drawing, so an icon that would cross rowRight starts the
            // next line at contentLeft.
            if (curX + ICON_SUM > rowRight) { y += ICON_SUM + ICON_GAP; curX = contentLeft; }
            if (draw) {
                int sy = originY + y;
                drawModifierIcon(pose, e.getKey(), curX, sy, ICON_SUM);
                if (e.getValue() > 1) drawSmallTag(pose, curX, sy, ICON_SUM, "×" + e.getValue());
                if (mouseY >= viewTop && mouseY < viewBottom && CodexCompanionText.isInside(mouseX, mouseY, curX, sy, ICON_SUM)) {
                    pendingTooltipModId = e.getKey(); pendingTooltipCount = e.getValue();
                }
            }
            curX += ICON_SUM + ICON_GAP;
        }
        y += ICON_SUM;
        y += 4;

        if (draw) drawString(pose, "Relics:", contentLeft, originY + y, COLOR_TEXT_DIM);
        y += CELL_H - 6;
        curX = contentLeft;
        for (Map.Entry<ResourceLocation, Integer> e : partyRelicSummary.entrySet()) {
            if (curX + ICON_SUM > rowRight) { y += ICON_SUM + ICON_GAP; curX = contentLeft; }
            if (draw) {
                int sy = originY + y;
                drawModifierIcon(pose, e.getKey(), curX, sy, ICON_SUM);
                if (e.getValue() > 1) drawSmallTag(pose, curX, sy, ICON_SUM, "×" + e.getValue());
                if (mouseY >= viewTop && mouseY < viewBottom && CodexCompanionText.isInside(mouseX, mouseY, curX, sy, ICON_SUM)) {
                    pendingTooltipModId = e.getKey(); pendingTooltipCount = e.getValue();
                }
            }
            curX += ICON_SUM + ICON_GAP;
        }
        // Challenge tile: relic stacks plus the stacks from extra party members.
        int challengeSum = partyChallengeTotal + partyChallengeFromExtras;
        if (challengeSum > 0) {
            // The extra pixel keeps room for the frame drawn 1 px outside the tile.
            if (curX + ICON_SUM + 1 > rowRight) { y += ICON_SUM + ICON_GAP; curX = contentLeft; }
            if (draw) {
                int sy = originY + y;
                drawBorder(pose, curX - 1, sy - 1, ICON_SUM + 2, ICON_SUM + 2, -1922769);
                drawModifierIcon(pose, CodexModifiers.COMPANION_CHALLENGE, curX, sy, ICON_SUM);
                if (challengeSum > 1) drawSmallTag(pose, curX, sy, ICON_SUM, "×" + challengeSum);
                if (mouseY >= viewTop && mouseY < viewBottom && CodexCompanionText.isInside(mouseX, mouseY, curX, sy, ICON_SUM)) {
                    pendingChallengeHover = true;
                    pendingChallengeRelics = partyChallengeTotal;
                    pendingChallengeParty = partyChallengeFromExtras;
                }
            }
            curX += ICON_SUM + ICON_GAP;
        }
        // Curse tile.
        if (partyCurseCount > 0) {
            if (curX + ICON_SUM + 1 > rowRight) { y += ICON_SUM + ICON_GAP; curX = contentLeft; }
            if (draw) {
                int sy = originY + y;
                drawBorder(pose, curX - 1, sy - 1, ICON_SUM + 2, ICON_SUM + 2, -3399134);
                drawModifierIcon(pose, CodexModifiers.CURSE, curX, sy, ICON_SUM);
                // Unlike the other tiles, the curse count tag is drawn even at ×1.
                drawSmallTag(pose, curX, sy, ICON_SUM, "×" + partyCurseCount);
                if (mouseY >= viewTop && mouseY < viewBottom && CodexCompanionText.isInside(mouseX, mouseY, curX, sy, ICON_SUM)) {
                    pendingTooltipModId = CodexModifiers.CURSE; pendingTooltipCount = partyCurseCount;
                }
            }
            curX += ICON_SUM + ICON_GAP;
        }
        y += ICON_SUM;

        // Example with one member row, one temporal line and one relic line: 17 + 4 + 11 + 12 + 4
        // + 11 + 12 gives a y of 71, and the 2 px insets make the height 75.
        return CONTENT_TOP_INSET + y + CONTENT_BOT_INSET;
    }

    /** True when the block entity at the server-supplied codex position is loaded and is a codex block entity. */
    private static boolean codexBlockReachable() {
        BlockPos pos = CodexClientCache.editorCodexPos;
        if (pos == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        // No loaded block entity, or one of another type, counts as unreachable.
        return mc.f_91073_.m_7702_(pos) instanceof CompanionCodexBlockEntity;
    }

    /** Draw the snack button: coloured texture when hovered, grey otherwise. */
    private void drawSnackIcon(PoseStack pose, int x, int y, boolean hovered) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, hovered ? SNACK_TEX : SNACK_TEX_GREY);
        RenderSystem.m_69478_();
        // The 16x16 texture is drawn scaled down into the 10 px button.
        m_93160_(pose, x, y, SNACK_ICON, SNACK_ICON, 0f, 0f, 16, 16, 16, 16);
    }

    /** Label for what the curse count is based on, by the configured curse mode. */
    private static String curseSourceLabel() {
        switch (CodexConfig.get().codex.curseMode()) {
            case CHALLENGE_STACKS: return "Curse stacks";
            case SHARED_TEMPORALS: return "Duplicate temporals";
            case SHARED_MODIFIERS_AND_TEMPORALS: return "Duplicate relics & temporals";
            default: return "Duplicate relics";
        }
    }

    /** Tooltip for a modifier icon: the coloured name plus the stack count (or the curse source for the curse). */
    public void renderModifierTooltipAt(PoseStack pose, ResourceLocation modId, int count, int mouseX, int mouseY) {
        try {
            VaultModifierRegistry.getOpt(modId).ifPresent(mod -> {
                List<Component> tt = new ArrayList<>();
                tt.add(new TextComponent(mod.getDisplayName())
                    .m_130938_(s -> s.m_131148_(mod.getDisplayTextColor())));
                if (modId.equals(CodexModifiers.CURSE)) {
                    // The curse shows its source label even at ×1. Other modifiers show a stack
                    // count only from 2 up.
                    if (count > 0) {
                        tt.add(new TextComponent("\u00a77" + curseSourceLabel() + ": \u00a7f\u00d7" + count));
                    }
                } else if (count > 1) {
                    tt.add(new TextComponent("\u00a77Stack: \u00a7f\u00d7" + count));
                }
                CompanionCodexScreen.this.m_96597_(pose, tt, mouseX, mouseY);
            });
        } catch (Throwable ignored) {}
    }

    /** Tooltip for a temporal icon: the coloured name plus the temporal length. */
    private void renderTemporalTooltipAt(PoseStack pose, ResourceLocation modId, long seconds, int mouseX, int mouseY) {
        try {
            VaultModifierRegistry.getOpt(modId).ifPresent(mod -> {
                List<Component> tt = new ArrayList<>();
                tt.add(new TextComponent(mod.getDisplayName())
                    .m_130938_(s -> s.m_131148_(mod.getDisplayTextColor())));
                tt.add(new TextComponent("Temporal length: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(CodexCompanionText.formatTemporalShort(seconds))
                        .m_130940_(ChatFormatting.AQUA)));
                CompanionCodexScreen.this.m_96597_(pose, tt, mouseX, mouseY);
            });
        } catch (Throwable ignored) {}
    }

    /** Tooltip for the XP bar: current / required XP, or "Max level". */
    private void renderProgressTooltipAt(PoseStack pose, int cur, int tnl, int mouseX, int mouseY) {
        List<Component> tt = new ArrayList<>();
        if (tnl > 0) {
            tt.add(new TextComponent("Progress: ").m_130940_(ChatFormatting.WHITE)
                .m_7220_(new TextComponent(cur + " / " + tnl).m_130940_(ChatFormatting.GOLD)));
        } else {
            tt.add(new TextComponent("Progress: ").m_130940_(ChatFormatting.WHITE)
                .m_7220_(new TextComponent("Max level").m_130940_(ChatFormatting.GREEN)));
        }
        CompanionCodexScreen.this.m_96597_(pose, tt, mouseX, mouseY);
    }

    /** Tooltip for the challenge tile: total, then the companion and party-size contributions. */
    private void renderChallengeBreakdownTooltip(PoseStack pose, int relics, int party, int mouseX, int mouseY) {
        List<Component> tt = new ArrayList<>();
        // The first line shows the sum; the next two show its parts.
        tt.add(new TextComponent("§eCompanion Challenge §f×" + (relics + party)));
        tt.add(new TextComponent("§7Companion: §f×" + relics));
        tt.add(new TextComponent("§7Party size: §f×" + party));
        CompanionCodexScreen.this.m_96597_(pose, tt, mouseX, mouseY);
    }

    /**
     * Stacked layout for companions with extra temporals: the main temporal as a 16px chip, the other temporals as a
     * strip of small icons ("+N" when they don't fit), and relic rows beneath that strip.
     */
    private void drawRowModifiersStacked(PoseStack pose, ItemStack stack, int rowTop, int h, int mouseX, int mouseY) {
        final int tempX = this.f_97735_ + temporalLeftRel(stack);
        final int stripLeft = this.f_97735_ + relicStripLeft(stack);
        final int stripRight = this.f_97735_ + relicStripRight();
        final int relicRows = relicRowsForBand(stack, relicStripLeft(stack), STACK_MAX_REL_ROWS);

        final int stripRows = 1 + relicRows;
        final int stripH = stripRows * 8 + (stripRows - 1) * 2;
        // The strip, meaning the extras row plus the relic rows, is centred in the row
        // independently of the 16 px main chip.
        final int stripTop = rowTop + (h - stripH) / 2;
        final int tempY = rowTop + (h - TEMPORAL_SIZE) / 2;
        long secs;
        try { secs = CompanionItem.getTemporalDuration(stack) / 20L; } catch (Throwable t) { secs = 0L; }

        // Main temporal plus extras, grouped by id with counts.
        ResourceLocation main = null;
        try { main = CompanionItem.getTemporalModifier(stack).orElse(null); } catch (Throwable ignored) {}
        List<ResourceLocation> extras = CodexExtraTemporals.read(stack);
        LinkedHashMap<ResourceLocation, Integer> grouped = CodexExtraTemporals.consolidate(main, extras);

        if (main != null) {
            // The main chip shows how many times its id appears among the main and extra temporals
            // combined.
            int mainCount = grouped.getOrDefault(main, 1);
            drawModifierIcon(pose, main, tempX, tempY, STACK_MAIN_TEMP_ICON);
            if (mainCount > 1) drawSmallTag(pose, tempX, tempY, STACK_MAIN_TEMP_ICON, "×" + mainCount);
            if (CodexCompanionText.isInside(mouseX, mouseY, tempX, tempY, STACK_MAIN_TEMP_ICON)) {
                suppressRowTooltip = true; pendingTemporalHoverId = main; pendingTemporalSeconds = secs;
            }
        }

        // Other temporal ids on the top strip row; ids that don't fit are counted for the "+N" label.
        int ex = stripLeft;
        int distinct = 0, drawnDistinct = 0;
        for (Map.Entry<ResourceLocation, Integer> e : grouped.entrySet()) {
            ResourceLocation id = e.getKey();
            // The main id already has the chip and its count, so it is left out of the strip.
            if (main != null && id.equals(main)) continue;
            distinct++;
            // continue rather than break keeps counting the remaining ids, so the "+N" label
            // includes every id that didn't fit.
            if (ex + 8 > stripRight) continue;
            drawModifierIcon(pose, id, ex, stripTop, 8);
            if (e.getValue() > 1) drawSmallTag(pose, ex, stripTop, 8, "×" + e.getValue());
            if (CodexCompanionText.isInside(mouseX, mouseY, ex, stripTop, 8)) {
                suppressRowTooltip = true; pendingTemporalHoverId = id; pendingTemporalSeconds = secs;
            }
            ex += 9; drawnDistinct++;
        }
        int hidden = distinct - drawnDistinct;
        if (hidden > 0) {
            // Half-scale "+N", lifted above the item sprites.
            pose.m_85836_();
            // "+N" sits right after the last drawn icon. z 250 keeps it above the item sprites
            // drawn in the row.
            pose.m_85837_(ex, stripTop, 250.0);
            pose.m_85841_(0.5f, 0.5f, 1f);
            this.f_96547_.m_92883_(pose, "+" + hidden, 0f, 0f, -3430657);
            pose.m_85849_();
        }
        // Relic rows below the temporal strip.
        if (relicRows > 0) {
            LinkedHashMap<ResourceLocation, Integer> relicCounts = collectListRelicCounts(stack);
            // The relic rows start one strip row (8 px) plus a 2 px gap below the strip top.
            final int relTop0 = stripTop + 8 + 2;
            int relRow = 0, relX = stripLeft, relY = relTop0;
            for (ResourceLocation rid : orderListRelics(relicCounts)) {
                if (relX + 8 > stripRight) {
                    if (relRow >= relicRows - 1) break;
                    ++relRow; relY = relTop0 + relRow * 10; relX = stripLeft;
                }
                drawModifierIcon(pose, rid, relX, relY, 8);
                if (relicCounts.get(rid) > 1) drawSmallTag(pose, relX, relY, 8, "×" + relicCounts.get(rid));
                if (CodexCompanionText.isInside(mouseX, mouseY, relX, relY, 8)) {
                    suppressRowTooltip = true; pendingTooltipModId = rid; pendingTooltipCount = relicCounts.get(rid);
                }
                if (relicCounts.get(rid) > 1) relX += 2;
                relX += 9;
            }
        }
    }

    /** Resolve a modifier's icon by id and draw it at (x,y) scaled to {@code size}; draws a grey square when there is no icon. */
    public void drawModifierIcon(PoseStack pose, ResourceLocation id, int x, int y, int size) {
        try {
            Optional<VaultModifier<?>> modOpt = VaultModifierRegistry.getOpt(id);
            if (modOpt.isPresent() && modOpt.get().getIcon().isPresent()) {
                TextureAtlasRegion region = CodexDraw.modifierRegion(modOpt.get().getIcon().get());
                pose.m_85836_();
                pose.m_85837_(x, y, 5.0);
                // Icons are drawn at 16 px and scaled: an 8 px slot uses 0.5 and a 12 px slot uses
                // 0.75. z 5 lifts them above the row highlight.
                float scale = size / 16f;
                pose.m_85841_(scale, scale, 1f);
                region.blit(pose, 0, 0, 0);
                pose.m_85849_();
                return;
            }
        } catch (Throwable ignored) {}
        // A modifier that is missing or has no icon still takes its slot as a grey square, so the
        // layout doesn't shift.
        m_93172_(pose, x, y, x + size, y + size, 0xFF555555);
    }

    /** Same as {@link #drawModifierIcon(PoseStack, ResourceLocation, int, int, int)} but draws nothing when there is no icon. */
    public void drawModifierIconBare(PoseStack pose, ResourceLocation id, int x, int y, int size) {
        try {
            if (id == null) return;
            Optional<VaultModifier<?>> modOpt = VaultModifierRegistry.getOpt(id);
            if (modOpt.isEmpty() || modOpt.get().getIcon().isEmpty()) return;
            TextureAtlasRegion region = CodexDraw.modifierRegion(modOpt.get().getIcon().get());
            pose.m_85836_();
            pose.m_85837_(x, y, 5.0);
            float scale = size / 16f;
            pose.m_85841_(scale, scale, 1f);
            region.blit(pose, 0, 0, 0);
            pose.m_85849_();
        } catch (Throwable ignored) {}
    }

    /** Map a content-space Y to a {@link #filteredIndices} index, or -1 if no row covers it. */
    private int rowIndexAtContentY(int contentY) {
        // Example with rows [34, 44, 34]: content Y 40 is past 34 but below 78, so it gives index
        // 1. Y 112 or more gives -1.
        if (contentY < 0) return -1;
        int acc = 0;
        for (int i = 0; i < rowHeights.length; i++) {
            acc += rowHeights[i];
            if (contentY < acc) return i;
        }
        return -1;
    }

    // ── Scrollbar ─────────────────────────────────────────────
    /** Thumb height proportional to view/content ({@code 140*140/contentH}), at least {@link #MIN_THUMB_H}. */
    private int scrollThumbHeight() {
        final int contentH = listContentHeight;
        if (contentH <= VIEWPORT_H) return VIEWPORT_H;
        // Example: 340 px of content gives 19600 / 340 = 57 px. Past 1225 px the 16 px floor takes
        // over.
        return Math.max(MIN_THUMB_H, 19600 / contentH);
    }

    /** Thumb Y on screen for the current {@link #scrollOffset}. */
    private int scrollThumbY() {
        final int contentH = listContentHeight;
        int thumbH = scrollThumbHeight();
        int maxScroll = Math.max(1, contentH - VIEWPORT_H);
        int track = Math.max(1, VIEWPORT_H - thumbH);
        // Example: thumb 57, track 83, maxScroll 200 and offset 100 put the thumb 83 * 100 / 200 =
        // 41 px down.
        return this.f_97736_ + VIEWPORT_Y + (track * Math.min(Math.max(0, scrollOffset), maxScroll)) / maxScroll;
    }

    /** Party panel view: from 2px below the panel top to just above the button row. */
    private int partyViewTop()    { return this.f_97736_ + PARTY_Y + 2; }
    private int partyViewBottom() { return this.f_97736_ + PARTY_Y + PARTY_H - PARTY_BTN_H - 1; }
    /**
     * With the constants shown the view is 161 - 38 = 123 px. The floor of 1 keeps the thumb maths
     * from dividing by zero.
     */
    private int partyViewH()      { return Math.max(1, partyViewBottom() - partyViewTop()); }
    /** Party scrollbar X, at the right edge of the party panel. */
    private int partyBarX()       { return this.f_97735_ + PARTY_X + PARTY_W - SCROLLBAR_W - 1; }
    private int partyThumbHeight() {
        int viewH = partyViewH();
        if (partyContentHeight <= viewH) return viewH;
        // Example: a 123 px view over 200 px of content gives 123 * 123 / 200 = 75 px.
        return Math.max(MIN_THUMB_H, (viewH * viewH) / partyContentHeight);
    }
    /** Thumb Y for the party panel; mirrors {@link #scrollThumbY}. */
    private int partyThumbY() {
        int viewH = partyViewH();
        int thumbH = partyThumbHeight();
        int maxScroll = Math.max(1, partyContentHeight - viewH);
        int track = Math.max(1, viewH - thumbH);
        return partyViewTop() + (track * Math.min(Math.max(0, partyScrollOffset), maxScroll)) / maxScroll;
    }

    private void drawScrollbar(PoseStack pose, int mouseX, int mouseY) {
        final int contentH = listContentHeight;
        if (contentH <= VIEWPORT_H) return;
        int barX = this.f_97735_ + VIEWPORT_X + VIEWPORT_W - SCROLLBAR_W;
        int barY = this.f_97736_ + VIEWPORT_Y;
        int barH = VIEWPORT_H;
        ScreenTextures.INSET_BLACK_BACKGROUND.blit(pose, barX, barY, 0, SCROLLBAR_W, barH);
        int thumbH = scrollThumbHeight();
        int thumbY = scrollThumbY();
        boolean overThumb = mouseX >= barX && mouseX < barX + SCROLLBAR_W && mouseY >= thumbY && mouseY < thumbY + thumbH;
        int state = scrollbarDragging ? 2 : (overThumb ? 1 : 0);
        drawRaisedThumb(pose, barX, thumbY, SCROLLBAR_W, thumbH, state);
    }

    // ═════════════════════════════════ TOOLTIPS ═════════════════════════════════

    /** Tooltip for a roster row: the companion tooltip plus click hints. */
    private List<Component> getRosterTooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>(CodexTooltips.companionTooltip(stack));
        lines.add(TextComponent.f_131282_);
        lines.add(new TextComponent("Left-click").m_130940_(ChatFormatting.YELLOW)
            .m_7220_(new TextComponent(" - add to / remove from party").m_130940_(ChatFormatting.GRAY)));
        lines.add(new TextComponent("Shift-click or Right-click").m_130940_(ChatFormatting.YELLOW)
            .m_7220_(new TextComponent(" - withdraw to inventory").m_130940_(ChatFormatting.GRAY)));
        lines.add(new TextComponent("Ctrl + Left-click").m_130940_(ChatFormatting.AQUA)
            .m_7220_(new TextComponent(" - open the detail view").m_130940_(ChatFormatting.GRAY)));
        return lines;
    }

    /** Tooltip for a party member icon: the companion tooltip plus party-specific click hints. */
    private List<Component> getPartyMemberTooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>(CodexTooltips.companionTooltip(stack));
        lines.add(TextComponent.f_131282_);
        lines.add(new TextComponent("Left-click").m_130940_(ChatFormatting.YELLOW)
            .m_7220_(new TextComponent(" - set as leader").m_130940_(ChatFormatting.GRAY)));
        lines.add(new TextComponent("Right-click").m_130940_(ChatFormatting.YELLOW)
            .m_7220_(new TextComponent(" - remove from party").m_130940_(ChatFormatting.GRAY)));
        return lines;
    }

    /** Companion stack with the given UUID, or the empty stack. */
    public ItemStack findCompanionByUUID(UUID cuid) {
        if (cuid == null) return ItemStack.f_41583_;
        for (ItemStack s : companions) {
            UUID u = CompanionItem.getCompanionUUID(s);
            if (cuid.equals(u)) return s;
        }
        return ItemStack.f_41583_;
    }

    // ═════════════════════════════ INPUT ═════════════════════════════

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Confirm dialogs swallow the wheel.
        if (confirmHealCompanion != null) return true;
        if (confirmLoadPresetId != null) return true;
        // Info popup: the wheel zooms the model while over it.
        if (infoOpen) {
            if (mouseX >= infoBoxL && mouseX < infoBoxR && mouseY >= infoBoxT && mouseY < infoBoxB) {
                infoModelZoom += (float) delta * 0.15f;
                if (infoModelZoom < 0.35f) infoModelZoom = 0.35f;
                if (infoModelZoom > 4f)    infoModelZoom = 4f;
            }
            return true;
        }
        // Guide popup: the wheel turns pages.
        if (guideOpen) {
            if (guidePages != null) {
                if (delta < 0 && guidePage < guidePages.size() - 1) guidePage ++;
                else if (delta > 0 && guidePage > 0) guidePage --;
            }
            return true;
        }
        // An open drawer under the cursor scrolls its entries.
        for (CodexDrawerState d : drawers) {
            if (d.open && d.cursorOverPanel(mouseX, mouseY)) {
                // The drawer scrolls 20 px per notch and is clamped at once, without inertia.
                d.scroll -= (int) (delta * 20.0);
                d.clampScroll(drawerViewH(), TAB_CELL);
                return true;
            }
        }
        // Roster: each wheel tick adds velocity; applyInertialScroll decays it.
        if (mouseX >= this.f_97735_ + VIEWPORT_X && mouseX < this.f_97735_ + VIEWPORT_X + VIEWPORT_W
            && mouseY >= this.f_97736_ + VIEWPORT_Y && mouseY < this.f_97736_ + VIEWPORT_Y + VIEWPORT_H) {
            // A positive delta gives a negative velocity, which lowers scrollOffset and moves the
            // list up. Notches in the same direction add together.
            scrollVelocity += -(float) delta * 20.0f;
            return true;
        }
        // Party panel: direct scroll without inertia.
        if (mouseX >= this.f_97735_ + PARTY_X && mouseX < this.f_97735_ + PARTY_X + PARTY_W
            && mouseY >= partyViewTop() && mouseY < partyViewBottom()) {
            int maxScroll = Math.max(0, partyContentHeight - partyViewH());
            // With nothing to scroll, the wheel is not consumed here and falls through to super.
            if (maxScroll > 0) {
                partyScrollOffset -= (int) (delta * 16);
                if (partyScrollOffset < 0) partyScrollOffset = 0;
                if (partyScrollOffset > maxScroll) partyScrollOffset = maxScroll;
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dialogs and popups block drags.
        if (confirmHealCompanion != null) return true;
        if (confirmLoadPresetId != null) return true;
        if (infoOpen) return true;
        if (guideOpen) return true;
        // Drawer scrollbar drag; dragGrab keeps the grabbed point of the thumb under the cursor.
        for (CodexDrawerState d : drawers) {
            if (d.scrollbarDragging && button == 0) {
                // A negative barL means the drawer's bar was never drawn, so there is no track to
                // map onto. The drag is still consumed.
                if (d.barL >= 0) d.setScrollFromThumbTop((int) (mouseY - d.barT) - d.dragGrab, drawerViewH(), TAB_CELL);
                return true;
            }
        }
        if (scrollbarDragging && button == 0) {
            final int contentH = listContentHeight;
            if (contentH > VIEWPORT_H) {
                int barY = this.f_97736_ + VIEWPORT_Y;
                int maxScroll = contentH - VIEWPORT_H;
                int thumbH = scrollThumbHeight();
                int track = Math.max(1, VIEWPORT_H - thumbH);
                // The thumb is centred on the cursor rather than keeping the grab point. Example:
                // with thumb 57, a cursor 70 px down aims the thumb at 70 - 28 = 42.
                int desiredThumbY = (int) (mouseY - barY) - thumbH / 2;
                int clamped = Math.max(0, Math.min(track, desiredThumbY));
                // This is the inverse of scrollThumbY. Continuing the example, 42 * 200 / 83 = 101
                // px of scroll. Dragging also cancels any inertia.
                scrollOffset = (clamped * maxScroll) / track;
                scrollVelocity = 0f;
            }
            return true;
        }
        if (partyScrollbarDragging && button == 0) {
            int viewH = partyViewH();
            if (partyContentHeight > viewH) {
                int maxScroll = partyContentHeight - viewH;
                int thumbH = partyThumbHeight();
                int track = Math.max(1, viewH - thumbH);
                int desiredThumbY = (int) (mouseY - partyViewTop()) - thumbH / 2;
                int clamped = Math.max(0, Math.min(track, desiredThumbY));
                partyScrollOffset = (clamped * maxScroll) / track;
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (infoOpen) return true;
        if (guideOpen) return true;
        // Drawer scrollbar release.
        boolean wasDraggingDrawer = false;
        if (button == 0) {
            for (CodexDrawerState d : drawers) if (d.scrollbarDragging) { d.scrollbarDragging = false; wasDraggingDrawer = true; }
        }
        // A drawer drag release is consumed. A roster or party release still reaches super after
        // its flag is cleared.
        if (wasDraggingDrawer) return true;
        if (scrollbarDragging && button == 0) { scrollbarDragging = false; }
        if (partyScrollbarDragging && button == 0) { partyScrollbarDragging = false; }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** Advance the inertial scroll one frame: move by the velocity, decay it by 0.55 and clamp to the content. */
    private void applyInertialScroll() {
        if (scrollVelocity == 0f) return;
        // The cast truncates toward zero. One wheel notch (delta 1) starts at velocity -20 and
        // moves 20, 11, 6, 3, 1, 1 px (42 px in total) before the velocity falls under 0.5 and
        // stops.
        scrollOffset += (int) scrollVelocity;
        scrollVelocity *= 0.55f;
        // Without this threshold the 0.55 decay would leave a tiny velocity forever, and the early
        // return at the top would never fire.
        if (Math.abs(scrollVelocity) < 0.5f) scrollVelocity = 0f;
        int maxScroll = Math.max(0, listContentHeight - VIEWPORT_H);
        if (scrollOffset < 0) { scrollOffset = 0; scrollVelocity = 0f; }
        if (scrollOffset > maxScroll) { scrollOffset = maxScroll; scrollVelocity = 0f; }
    }

    @Override
    protected void m_7025_(PoseStack pose, int x, int y) {
        // No slot tooltips while a popup is open.
        if (!infoOpen && !guideOpen) {
            super.m_7025_(pose, x, y);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Heal dialog swallows every key: Esc cancels, Enter confirms.
        if (confirmHealCompanion != null) {
            if (keyCode == 256 /*GLFW_KEY_ESCAPE*/) { confirmHealCompanion = null; return true; }
            if (keyCode == 257 /*ENTER*/ || keyCode == 335 /*NUMPAD_ENTER*/) {
                UUID was = confirmHealCompanion;
                confirmHealCompanion = null;
                sendAction(ServerboundCodexActionPacket.Action.HEAL_COMPANION, -1, was, null);
                return true;
            }
            // Every other key is swallowed so, for example, the inventory key can't close the
            // screen behind the dialog.
            return true;
        }
        // Load-preset confirm: same key handling as the heal dialog.
        if (confirmLoadPresetId != null) {
            if (keyCode == 256 /*Esc*/) { confirmLoadPresetId = null; return true; }
            if (keyCode == 257 /*ENTER*/ || keyCode == 335 /*NUMPAD_ENTER*/) {
                String id = confirmLoadPresetId;
                confirmLoadPresetId = null;
                applyPreset(id);
                return true;
            }
            return true;
        }
        // Save dialog: Esc closes, Enter saves, every other key goes to the name field.
        if (saveDialogOpen) {
            if (keyCode == 256 /*Esc*/) { closeSaveDialog(); return true; }
            if (keyCode == 257 /*ENTER*/ || keyCode == 335 /*NUMPAD_ENTER*/) { confirmSavePreset(); return true; }
            // Key presses go to the name field; the key result is ignored and the key is always
            // consumed.
            if (saveNameBox != null) saveNameBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        // Info popup eats every key; Esc closes the popup, the inventory key closes the whole screen.
        if (infoOpen) {
            if (keyCode == 256 /*Esc*/) { infoOpen = false; return true; }
            InputConstants.Key ik = InputConstants.m_84827_(keyCode, scanCode);
            // The inventory key closes the popup and the whole screen in one press.
            if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.isActiveAndMatches(ik)) {
                infoOpen = false;
                m_7379_();
                return true;
            }
            return true;
        }
        // Guide popup eats every key: arrows turn pages, Esc closes.
        if (guideOpen) {
            if (keyCode == 256 /*Esc*/) { guideOpen = false; return true; }
            if (keyCode == 263 /*Left*/ && guidePage > 0) { guidePage --; return true; }
            if (keyCode == 262 /*Right*/ && guidePages != null && guidePage < guidePages.size() - 1) { guidePage ++; return true; }
            return true;
        }
        // The inventory key types into the focused search box; otherwise it closes the codex.
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
        boolean isInventoryKey = this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.isActiveAndMatches(key);
        if (isInventoryKey) {
            // While the search box is focused, the inventory key is treated as typing and never
            // closes the codex, even if the widget ignores it.
            if (searchBox != null && searchBox.m_93696_()) {
                if (this.m_7222_() != null && this.m_7222_().m_7933_(keyCode, scanCode, modifiers)) return true;
                return true;
            }
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // The relic caches are static, so they are emptied when the screen goes away rather than
        // held until the next snapshot.
        invalidateRelicCache();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Heal dialog: Yes heals; No or a click outside the panel cancels. Every click is consumed.
        if (confirmHealCompanion != null) {
            if (button == 0) {
                if (CodexCompanionText.inBox(mouseX, mouseY, confirmYesL, confirmYesT, confirmYesR, confirmYesB)) {
                    UUID was = confirmHealCompanion;
                    confirmHealCompanion = null;
                    sendAction(ServerboundCodexActionPacket.Action.HEAL_COMPANION, -1, was, null);
                    return true;
                }
                // The Yes/No/panel boxes are shared with the load confirm. Only one confirm
                // renders per frame, so they always belong to the open dialog.
                if (CodexCompanionText.inBox(mouseX, mouseY, confirmNoL, confirmNoT, confirmNoR, confirmNoB)
                    || !CodexCompanionText.inBox(mouseX, mouseY, confirmPanelL, confirmPanelT, confirmPanelR, confirmPanelB)) {
                    confirmHealCompanion = null;
                    return true;
                }
            }
            return true;
        }
        // Load-preset confirm: Yes applies the preset; No or a click outside cancels.
        if (confirmLoadPresetId != null) {
            if (button == 0) {
                if (CodexCompanionText.inBox(mouseX, mouseY, confirmYesL, confirmYesT, confirmYesR, confirmYesB)) {
                    String id = confirmLoadPresetId;
                    confirmLoadPresetId = null;
                    applyPreset(id);
                    return true;
                }
                if (CodexCompanionText.inBox(mouseX, mouseY, confirmNoL, confirmNoT, confirmNoR, confirmNoB)
                    || !CodexCompanionText.inBox(mouseX, mouseY, confirmPanelL, confirmPanelT, confirmPanelR, confirmPanelB)) {
                    confirmLoadPresetId = null;
                    return true;
                }
            }
            return true;
        }
        // Save dialog: Save, Cancel, icon badge; other clicks go to the name field, and every click is consumed.
        if (saveDialogOpen) {
            if (button == 0) {
                if (CodexCompanionText.inBox(mouseX, mouseY, saveOkL, saveOkT, saveOkR, saveOkB)) { confirmSavePreset(); return true; }
                if (CodexCompanionText.inBox(mouseX, mouseY, saveCancelL, saveCancelT, saveCancelR, saveCancelB)) { closeSaveDialog(); return true; }
                if (CodexCompanionText.inBox(mouseX, mouseY, saveBadgeL, saveBadgeT, saveBadgeR, saveBadgeB)) { cyclePresetIcon(); return true; }
            }
            // Clicks outside the three controls go to the name field for caret placement. Every
            // click is consumed either way.
            if (saveNameBox != null && saveNameBox.m_6375_(mouseX, mouseY, button)) return true;
            return true;
        }
        // Save/delete button in the party header, hidden under an open guide or info popup.
        if (!guideOpen && !infoOpen && button == 0 && CodexCompanionText.inBox(mouseX, mouseY, saveBtnL, saveBtnT, saveBtnR, saveBtnB)) {
            String matched = saveBtnPresetId;
            // This deletes only if the matched preset is still in the client cache. Otherwise,
            // with members staged, the same click opens the save dialog.
            if (matched != null && findPreset(matched) != null) {
                CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundCodexActionPacket(
                    ServerboundCodexActionPacket.Action.DELETE_PARTY, -1, null, List.of(), matched));
                // The drawer highlight for the deleted preset is dropped.
                if (matched.equals(loadedPresetId)) loadedPresetId = null;
            } else if (!pendingParty.isEmpty()) {
                openSaveDialog();
            }
            return true;
        }
        // Drawers: handle toggles, scrollbar press starts a drag, entry click selects a filter tab or loads a preset.
        if (!guideOpen && !infoOpen && button == 0) {
            for (CodexDrawerState d : drawers) {
                if (d.cursorOverHandle(mouseX, mouseY)) {
                    boolean nowOpen = !d.open;
                    // Only one drawer may be open.
                    for (CodexDrawerState other : drawers) if (other != d && other.open) { other.open = false; other.settle(); }
                    d.open = nowOpen;
                    CodexGuiConfig.tabsOpen = filterDrawer.open;
                    CodexGuiConfig.partiesOpen = partyDrawer.open;
                    CodexGuiConfig.save();
                    return true;
                }
                if (d.cursorOverBar(mouseX, mouseY)) {
                    if (mouseY >= d.thumbT && mouseY < d.thumbB) d.dragGrab = (int) (mouseY - d.thumbT); // grab at the pressed point
                    else { d.dragGrab = (d.thumbB - d.thumbT) / 2; d.setScrollFromThumbTop((int) (mouseY - d.barT) - d.dragGrab, drawerViewH(), TAB_CELL); } // track click centres the thumb on the cursor
                    d.scrollbarDragging = true;
                    return true;
                }
                int i = 0;
                while (i < d.hitboxes.size()) {
                    int[] b = d.hitboxes.get(i);
                    if (!CodexCompanionText.inBox(mouseX, mouseY, b[0], b[1], b[2], b[3])) { i++; continue; }
                    CodexTabs.Tab entry = d.hitTargets.get(i);
                    // Preset entries in the party drawer use "preset:<id>" ids, and clicking one
                    // goes through the replace confirmation.
                    if (entry.id().startsWith(CodexTabs.PRESET_PREFIX)) {
                        loadPreset(entry.id().substring(CodexTabs.PRESET_PREFIX.length()));
                        return true;
                    }
                    // Clicking the active tab returns to All.
                    setActiveTab(entry.id().equals(activeTabId) ? CodexTabs.ID_ALL : entry.id());
                    // setActiveTab has already stored the id, which is the toggled value, back to
                    // "all" when the active tab was clicked.
                    CodexGuiConfig.activeTab = activeTabId;
                    CodexGuiConfig.save();
                    scrollOffset = 0; scrollVelocity = 0f;
                    refilter();
                    return true;
                }
            }
        }
        // Info popup: right-click, the close button or a click outside the panel closes it; every click is consumed.
        if (infoOpen) {
            if (button == 1) { infoOpen = false; return true; }
            if (button == 0) {
                if (CodexCompanionText.inBox(mouseX, mouseY, infoCloseL, infoCloseT, infoCloseR, infoCloseB)) { infoOpen = false; return true; }
                if (mouseX >= infoPanelL && mouseX < infoPanelR && mouseY >= infoPanelT && mouseY < infoPanelB) return true;
                infoOpen = false; return true;
            }
            return true;
        }
        // Guide popup: Prev / Next turn pages; right-click, close button or outside click closes.
        if (guideOpen) {
            if (button == 1) { guideOpen = false; return true; }
            if (button == 0) {
                if (CodexCompanionText.inBox(mouseX, mouseY, guideCloseL, guideCloseT, guideCloseR, guideCloseB)) { guideOpen = false; return true; }
                if (CodexCompanionText.inBox(mouseX, mouseY, guidePrevL, guidePrevT, guidePrevR, guidePrevB)) { if (guidePage > 0) guidePage --; return true; }
                if (CodexCompanionText.inBox(mouseX, mouseY, guideNextL, guideNextT, guideNextR, guideNextB)) { if (guidePages != null && guidePage < guidePages.size() - 1) guidePage ++; return true; }
                if (mouseX >= guidePanelL && mouseX < guidePanelR && mouseY >= guidePanelT && mouseY < guidePanelB) return true;
                guideOpen = false; return true;
            }
            return true;
        }
        // Info glyph in the party header opens the guide book.
        if (button == 0 && mouseX >= infoIconLeft && mouseX < infoIconRight
            && mouseY >= infoIconTop && mouseY < infoIconBot && infoIconLeft >= 0) {
            guideOpen = true;
            guidePage = 0;
            return true;
        }
        final int contentH = listContentHeight;
        boolean hasScrollbar = contentH > VIEWPORT_H;
        int barX = this.f_97735_ + VIEWPORT_X + VIEWPORT_W - SCROLLBAR_W;
        int barY = this.f_97736_ + VIEWPORT_Y;

        // Roster scrollbar: a click centres the thumb on the cursor and starts a drag.
        if (hasScrollbar && button == 0
            && mouseX >= barX && mouseX < barX + SCROLLBAR_W
            && mouseY >= barY && mouseY < barY + VIEWPORT_H) {
            // A click anywhere on the track jumps the thumb there and starts a drag. The maths is
            // the same as in m_7979_.
            int maxScroll = contentH - VIEWPORT_H;
            int thumbH = scrollThumbHeight();
            int desiredThumbY = (int) (mouseY - barY) - thumbH / 2;
            int track = Math.max(1, VIEWPORT_H - thumbH);
            int clamped = Math.max(0, Math.min(track, desiredThumbY));
            scrollOffset = (clamped * maxScroll) / track;
            scrollVelocity = 0f;
            scrollbarDragging = true;
            return true;
        }

        // Roster row clicks; the scrollbar column is excluded.
        int rowAreaRight = hasScrollbar ? this.f_97735_ + VIEWPORT_X + VIEWPORT_W - SCROLLBAR_W : this.f_97735_ + VIEWPORT_X + VIEWPORT_W;
        if (mouseX >= this.f_97735_ + VIEWPORT_X && mouseX < rowAreaRight
            && mouseY >= this.f_97736_ + VIEWPORT_Y && mouseY < this.f_97736_ + VIEWPORT_Y + VIEWPORT_H) {
            // This converts to content space by adding the scroll offset before looking up the
            // row.
            int relativeY = (int) (mouseY - (this.f_97736_ + VIEWPORT_Y)) + scrollOffset;
            int idxInFiltered = rowIndexAtContentY(relativeY);
            if (idxInFiltered >= 0 && idxInFiltered < filteredIndices.size()) {
                int companionIdx = filteredIndices.get(idxInFiltered);
                ItemStack stack = companions.get(companionIdx);
                UUID cuid = CompanionItem.getCompanionUUID(stack);
                if (cuid != null) {
                    if (button == 0) {
                        // Editor button
                        int[] editButton = editorButtonRows.get(companionIdx);
                        // Editor and heal boxes exist only for the row hovered in the last frame,
                        // so a missing entry simply means no button there.
                        if (editButton != null && mouseX >= editButton[0] && mouseX < editButton[2]
                            && mouseY >= editButton[1] && mouseY < editButton[3]) {
                            sendAction(ServerboundCodexActionPacket.Action.OPEN_EDITOR, -1, cuid, null);
                            return true;
                        }
                        // Heal button opens the confirmation dialog.
                        int[] healButton = healButtonRows.get(companionIdx);
                        if (healButton != null && mouseX >= healButton[0] && mouseX < healButton[2]
                            && mouseY >= healButton[1] && mouseY < healButton[3]) {
                            confirmHealCompanion = cuid;
                            return true;
                        }
                        // Favourite star
                        int[] star = favStarRows.get(companionIdx);
                        if (star != null && mouseX >= star[0] && mouseX < star[2]
                            && mouseY >= star[1] && mouseY < star[3]) {
                            sendAction(ServerboundCodexActionPacket.Action.TOGGLE_FAVOURITE, -1, cuid, null);
                            return true;
                        }
                        // Ctrl-click opens the companion info popup.
                        if (m_96637_()) { infoCompanion = cuid; infoOpen = true; trailPreview.reset(); infoModelZoom = 1.0f; infoDataFor = null; return true; }
                        // Shift-click withdraws the companion to the inventory.
                        if (m_96638_()) {
                            // Only reached without Ctrl, because the Ctrl branch returns first.
                            // With manual deposit off, sendAction drops this request.
                            sendAction(ServerboundCodexActionPacket.Action.TAKE_TO_INV, -1, cuid, null);
                            return true;
                        }
                        // Plain click toggles party membership locally; Assemble commits it.
                        if (pendingParty.contains(cuid)) {
                            pendingParty.remove(cuid);
                            pendingPartyEdited = true;
                        } else {
                            // Sleeping and retired companions can't join the party.
                            if (CodexCompanionText.isStatusSleeping(stack) || CodexCompanionText.isStatusDead(stack)) return true;
                            // A full party ignores the click without any message. The preview is
                            // still recomputed below.
                            if (pendingParty.size() < partySizeMax) {
                                pendingParty.add(cuid);
                                pendingPartyEdited = true;
                            }
                        }
                        recomputePartyModifierPreview();
                        return true;
                    } else if (button == 1) {
                        // Right-click withdraws the companion to the inventory.
                        sendAction(ServerboundCodexActionPacket.Action.TAKE_TO_INV, -1, cuid, null);
                        return true;
                    }
                }
            }
        }

        // Party scrollbar: a click centres the thumb on the cursor and starts a drag.
        if (button == 0 && partyContentHeight > partyViewH()) {
            // The party scrollbar is tested before the icons because the bar overlays the right
            // edge of the icon grid.
            int pBarX = partyBarX();
            if (mouseX >= pBarX && mouseX < pBarX + SCROLLBAR_W
                && mouseY >= partyViewTop() && mouseY < partyViewBottom()) {
                int viewH = partyViewH();
                int maxScroll = partyContentHeight - viewH;
                int thumbH = partyThumbHeight();
                int track = Math.max(1, viewH - thumbH);
                int desiredThumbY = (int) (mouseY - partyViewTop()) - thumbH / 2;
                int clamped = Math.max(0, Math.min(track, desiredThumbY));
                partyScrollOffset = (clamped * maxScroll) / track;
                partyScrollbarDragging = true;
                return true;
            }
        }

        // Party icons: left-click makes the member leader, right-click removes it. Only inside the visible view.
        if ((button == 0 || button == 1) && mouseY >= partyViewTop() && mouseY < partyViewBottom()) {
            // Only the vertical extent is limited to the view. Stored boxes for scrolled-out cells
            // can't be hit from outside it.
            for (RowBbox r : partyRowBboxes) {
                if (mouseX >= r.x0() && mouseX < r.x1() && mouseY >= r.y0() && mouseY < r.y1()) {
                    UUID clicked = r.memberId();
                    if (button == 1) {
                        if (pendingParty.remove(clicked)) {
                            // Removing the chosen leader clears the override, so effectiveLeader
                            // falls back to the first remaining member.
                            if (clicked.equals(pendingLeader)) pendingLeader = null;
                            pendingPartyEdited = true;
                            recomputePartyModifierPreview();
                        }
                        return true;
                    }
                    // Clicking the current leader again changes nothing and sends nothing.
                    if (!clicked.equals(pendingLeader)) {
                        pendingLeader = clicked;
                        pendingPartyEdited = true;
                        // If the pending party is exactly the assembled one, send the leader change directly.
                        boolean alreadyAssembled = partyMembers.contains(clicked) && pendingParty.size() == partyMembers.size() && partyMembers.containsAll(pendingParty);
                        // The leader change goes straight to the server only when the staged set
                        // equals the assembled set. Otherwise it stays local until Assemble. The
                        // edited flag is cleared so the server's echo of the new leader is
                        // adopted.
                        if (alreadyAssembled) {
                            // Clearing the flag lets the server's reply be adopted in full.
                            pendingPartyEdited = false;
                            CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundSetPartyLeaderPacket(clicked));
                        }
                    }
                    return true;
                }
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /** Send a codex action to the server. Deposit, withdraw and heal actions are only sent when manual deposit is enabled. */
    private static void sendAction(ServerboundCodexActionPacket.Action action, int slot, UUID companion, List<UUID> party) {
        // With manual deposit off, withdraw, deposit and heal requests are dropped here without a
        // message. Shift-click, right-click and the heal confirm then do nothing server-side.
        if ((action == ServerboundCodexActionPacket.Action.ADD_FROM_INV
            || action == ServerboundCodexActionPacket.Action.TAKE_TO_INV
            || action == ServerboundCodexActionPacket.Action.HEAL_COMPANION)
            && !CodexClientCache.manualDeposit) return;
        CompanionCodexNetwork.CHANNEL.sendToServer(new ServerboundCodexActionPacket(action, slot, companion, party));
    }

    // ═════════════════════════════ DECORATIONS ═════════════════════════

    @Override
    protected void m_7027_(PoseStack pose, int mouseX, int mouseY) {
        // Title + inventory labels
        this.f_96547_.m_92889_(pose, this.f_96539_, this.f_97728_, this.f_97729_, COLOR_LABEL);
        this.f_96547_.m_92889_(pose, this.f_169604_, this.f_97730_, this.f_97731_, COLOR_LABEL);

        // Companion counter right-aligned to the viewport; skipped if it would collide with the title.
        String counter = CodexTooltips.companionCounterText(companions, filteredIndices);
        if (!counter.isEmpty()) {
            // The coordinates are GUI-relative. The counter ends at the viewport's right edge
            // (213) and is skipped unless it starts more than 6 px past the title.
            int x = (VIEWPORT_X + VIEWPORT_W) - this.f_96547_.m_92895_(counter);
            if (x > this.f_97728_ + this.f_96547_.m_92852_(this.f_96539_) + 6) this.f_96547_.m_92883_(pose, counter, x, this.f_97729_, COLOR_LABEL);
        }
    }

    /** Button drawn with one nine-slice texture per state (normal, hovered, disabled). */
    private static final class VhButton extends Button {
        private final NineSlice.TextureRegion normal;
        private final NineSlice.TextureRegion hovered;
        private final NineSlice.TextureRegion disabled;

        VhButton(int x, int y, int w, int h, Component label, Button.OnPress onPress,
                 NineSlice.TextureRegion normal, NineSlice.TextureRegion hovered, NineSlice.TextureRegion disabled) {
            super(x, y, w, h, label, onPress);
            this.normal = normal;
            this.hovered = hovered;
            this.disabled = disabled;
        }

        @Override
        public void m_6303_(PoseStack pose, int mx, int my, float delta) {
            // Inactive takes precedence over hovered, so a disabled button never shows the hover
            // texture.
            NineSlice.TextureRegion tex = !this.f_93623_ ? this.disabled : (this.f_93622_ ? this.hovered : this.normal);
            tex.blit(pose, this.f_93620_, this.f_93621_, 0, this.f_93618_, this.f_93619_);
            // White label when active, grey when disabled.
            int color = !this.f_93623_ ? 0xAAAAAA : 0xFFFFFF;
            // The label is centred horizontally. Vertically it uses an 8 px line: in a 14 px
            // button it sits 3 px down.
            this.m_93215_(pose, Minecraft.m_91087_().f_91062_, this.m_6035_(), this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, color);
        }
    }

    // ═════════════════════════════ UTIL ═════════════════════════════

    // Thin delegators to CodexDraw, supplying this screen's font where needed.
    private static void drawFrame(PoseStack pose, int x0, int y0, int x1, int y1, int t, int color) {
        CodexDraw.drawFrame(pose, x0, y0, x1, y1, t, color);
    }
    public void drawBorder(PoseStack pose, int x, int y, int w, int h, int color) {
        CodexDraw.drawBorder(pose, x, y, w, h, color);
    }
    public void drawString(PoseStack pose, String s, int x, int y, int color) {
        CodexDraw.drawString(this.f_96547_, pose, s, x, y, color);
    }
    private int drawClippedString(PoseStack pose, String s, int x, int y, int maxWidth, int color) {
        return CodexDraw.drawClippedString(this.f_96547_, pose, s, x, y, maxWidth, color);
    }
    private int drawCompanionName(PoseStack pose, String name, int x, int y, int maxWidth, int color) {
        return CodexDraw.drawCompanionName(this.f_96547_, pose, name, x, y, maxWidth, color);
    }
    public void drawRaisedThumb(PoseStack pose, int x, int y, int w, int h, int state) {
        CodexDraw.drawRaisedThumb(pose, x, y, w, h, state);
    }
    private void drawVaultXpBar(PoseStack pose, int x, int y, float frac) {
        CodexDraw.drawVaultXpBar(pose, x, y, frac);
    }
    public void drawSmallTag(PoseStack pose, int x, int y, int size, String text) {
        CodexDraw.drawSmallTag(this.f_96547_, pose, x, y, size, text);
    }

    // Guide book, info popup and drawers are rendered by helper classes that read this screen's state.
    private final CodexGuideBook guideBook = new CodexGuideBook(this);
    private final CodexInfoPopup infoPopup = new CodexInfoPopup(this);
    private final CodexTabDrawer filterTabDrawer = new CodexTabDrawer(this, filterDrawer);
    private final CodexTabDrawer partyTabDrawer = new CodexTabDrawer(this, partyDrawer);

    public void buildGuidePages(int wrapWidth, int rowsPerPage) {
        guideBook.buildGuidePages(wrapWidth, rowsPerPage);
    }

    private void renderGuideBook(PoseStack pose, int mouseX, int mouseY) {
        guideBook.renderGuideBook(pose, mouseX, mouseY);
    }

    public void rebuildInfoData(ItemStack stack) {
        infoPopup.rebuildInfoData(stack);
    }

    private void renderCompanionInfo(PoseStack pose, int mouseX, int mouseY) {
        infoPopup.renderCompanionInfo(pose, mouseX, mouseY);
    }

    /**
     * Render both drawers. They share one reveal value; the first non-empty drawer that is open or still animating
     * is the active one, and the others are marked busy while it is.
     */
    private void renderTabDrawer(PoseStack pose, int mouseX, int mouseY) {
        filterDrawer.activeId = activeTabId;
        partyDrawer.activeId = (loadedPresetId == null) ? null : CodexTabs.PRESET_PREFIX + loadedPresetId;

        // Both drawers advance every frame, and the larger reveal is shared so they move as one
        // group.
        int reveal = Math.max(filterTabDrawer.advanceAndReveal(), partyTabDrawer.advanceAndReveal());
        CodexDrawerState active = null;
        // List order decides: the filter drawer is checked before the party drawer. A closed
        // drawer still animating out stays active until its anim reaches about zero.
        for (CodexDrawerState d : drawers) if (!d.isEmpty() && (d.open || d.anim > 0.001f)) { active = d; break; }
        for (CodexDrawerState d : drawers) { d.groupReveal = reveal; d.groupActive = (d == active); d.groupBusy = active != null; }

        filterTabDrawer.renderTabDrawer(pose, mouseX, mouseY);
        partyTabDrawer.renderTabDrawer(pose, mouseX, mouseY);
    }

    // Accessors for the helper classes, which can't call this screen's protected members directly.
    public Font font()                { return this.f_96547_; }
    public int guiLeft()              { return this.f_97735_; }
    public int guiTop()               { return this.f_97736_; }
    public ItemRenderer items()       { return this.f_96542_; }
    public void tooltip(PoseStack pose, Component text, int x, int y) { this.m_96602_(pose, text, x, y); }
    public void tooltipList(PoseStack pose, List<Component> lines, int x, int y) { this.m_96597_(pose, lines, x, y); }
    public List<Component> itemTooltip(ItemStack stack) { return this.m_96555_(stack); }
}
