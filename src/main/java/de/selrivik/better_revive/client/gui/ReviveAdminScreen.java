/*
 * Builds the operator settings screen for the revive system, where each tab holds widgets that
 * read the synced server config from ClientServerConfig and send changes as AdminMenuActionPayload
 * messages through sendAction. init rebuilds the close button, the tab strip and the current tab's
 * widgets each time it runs, and the fields keep the selected tab, scroll offsets and status line
 * across those rebuilds. tick compares ClientServerConfig.revision() with the revision recorded at
 * build time and rebuilds on any difference, so labels and prefilled values follow what the server
 * last synced. Rule, effect, difficulty and confirmation editing happen on separate screens that
 * receive this screen as their parent, with package-private methods such as addRule and
 * upsertManualEffect left callable from the same package.
 */
package de.selrivik.better_revive.client.gui;

import de.selrivik.better_revive.api.client.AdminMenuExtension;
import de.selrivik.better_revive.api.client.BetterReviveClientApi;
import de.selrivik.better_revive.client.ClientServerConfig;
import de.selrivik.better_revive.config.ManualReviveEffectConfig;
import de.selrivik.better_revive.network.ModNetworking;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ReviveAdminScreen extends ScaledReviveScreen {
    /**
     * Panel size in the units of ScaledReviveScreen. Every widget and drawing position below is an
     * offset from uiLeft() and uiTop() inside this box.
     */
    private static final int WIDTH = 520;
    private static final int HEIGHT = 390;
    /**
     * Rule buttons are spaced 22 apart from top + 132, so seven rows end at top + 283, just inside
     * the 153-high list backdrop drawn in renderRules.
     */
    private static final int CONFIGURED_RULE_ROWS = 7;
    /**
     * Effect rows are spaced 23 apart from top + 151, so six rows end at top + 285, above the
     * backdrop's bottom edge at top + 292.
     */
    private static final int MANUAL_EFFECT_ROWS = 6;
    /**
     * How long a status message stays before tick clears it; at the game's 20 client ticks per
     * second this is three seconds.
     */
    private static final int STATUS_TICKS = 60;

    /**
     * Each constant carries the translation key for its tab button. ADDONS is filtered out of the
     * strip in init when no admin menu extension is registered.
     */
    private enum Tab {
        GENERAL("screen.better_revive.admin.tab.general"),
        GRAVE("screen.better_revive.admin.tab.grave"),
        MANUAL("screen.better_revive.admin.tab.manual"),
        RULES("screen.better_revive.admin.tab.rules"),
        TOOLS("screen.better_revive.admin.tab.tools"),
        ADDONS("screen.better_revive.admin.tab.addons");

        private final String key;
        Tab(String key) { this.key = key; }
    }

    /**
     * Survives rebuildWidgets because init reads it rather than resetting it, so switching tabs is
     * just assigning this and rebuilding.
     */
    private Tab tab = Tab.GENERAL;
    /**
     * Config revision the current widgets were built from; init overwrites it before anything
     * reads it.
     */
    private long observedRevision = -1;
    /**
     * Edit boxes of the GENERAL and GRAVE tabs. Only the boxes of the tab currently built are
     * non-null; clearFieldReferences drops the rest on every init.
     */
    private EditBox xpBox;
    private EditBox cooldownBox;
    private EditBox offerBox;
    private EditBox graveDurationBox;
    private EditBox collectionDurationBox;
    private EditBox textIntervalBox;

    /**
     * Parsed once from the opening payload and used only to compute what can still be added, so
     * they stay fixed while the screen is open.
     */
    private final List<String> availableDamageTypes;
    private final List<String> availableDimensions;
    private final List<String> availableManualEffects;
    /**
     * Index of the first visible row in each scrolling list. These are kept across rebuilds and
     * clamped again before use, because the list can shrink after a sync.
     */
    private int configuredDamageScroll;
    private int configuredDimensionScroll;
    private int manualEffectScroll;

    /**
     * Message drawn at the bottom of the panel. A positive statusTicksRemaining is a countdown;
     * zero means no timeout is running.
     */
    private Component status = Component.empty();
    private int statusColor = ReviveUi.MUTED;
    private int statusTicksRemaining;

    public ReviveAdminScreen(ModNetworking.OpenAdminMenuPayload payload) {
        super(ReviveUi.text("screen.better_revive.admin.title"), WIDTH, HEIGHT);
        this.availableDamageTypes = split(payload.availableDamageTypes());
        this.availableDimensions = split(payload.availableDimensions());
        this.availableManualEffects = split(payload.availableManualEffects());
    }

    /**
     * Called on first display and on every rebuildWidgets, so everything built here must come from
     * the fields and the current synced config.
     */
    @Override
    protected void init() {
        // Recording the revision before building keeps the next tick from rebuilding again for a
        // config this build already shows.
        observedRevision = ClientServerConfig.revision();
        clearFieldReferences();
        int left = uiLeft();
        int top = uiTop();
        addRenderableWidget(Button.builder(
                        ReviveUi.text("screen.better_revive.admin.close"), ignored -> onClose())
                .bounds(left + WIDTH - 34, top + 12, 20, 20).build());
        ModNetworking.ConfigSyncPayload config = ClientServerConfig.current();
        // The ADDONS tab appears only while at least one extension is registered, so the strip has
        // either five or six buttons.
        List<Tab> visibleTabs = Arrays.stream(Tab.values())
                .filter(value -> value != Tab.ADDONS
                        || !BetterReviveClientApi.adminMenuExtensions().isEmpty())
                .toList();
        int tabGap = 4;
        // The tab strip spans WIDTH minus 24 on each side, minus the gaps. With six tabs this
        // gives (520 - 48 - 20) / 6 = 75, and with five it gives (472 - 16) / 5 = 91, with integer
        // division dropping the remainder.
        int tabWidth = (WIDTH - 48 - tabGap * (visibleTabs.size() - 1)) / visibleTabs.size();
        int tabLeft = left + 24;
        for (int index = 0; index < visibleTabs.size(); index++) {
            Tab candidate = visibleTabs.get(index);
            Button button = addRenderableWidget(Button.builder(
                            ReviveUi.text(candidate.key), ignored -> {
                                tab = candidate;
                                clearStatus();
                                rebuildWidgets();
                            })
                    .bounds(tabLeft + index * (tabWidth + tabGap), top + 64,
                            tabWidth, 20)
                    .build());
            // Disabling the button of the selected tab marks it as current and makes re-clicking
            // it a no-op.
            button.active = candidate != tab;
        }
        // Without synced config only the close and tab buttons exist, and the render pass shows
        // the loading text. Content appears when tick sees the revision differ and rebuilds.
        if (config == null) return;
        switch (tab) {
            case GENERAL -> initGeneral(left, top, config);
            case GRAVE -> initGrave(left, top, config);
            case MANUAL -> initManual(left, top, config);
            case RULES -> initRules(left, top);
            case TOOLS -> initTools(left, top);
            case ADDONS -> initAddons(left, top);
        }
    }

    /**
     * Lists extension buttons 30 apart from top + 112, stopping after eight rows so they stay
     * inside the panel. A button asks its extension for a screen built with this one as parent,
     * and a null result leaves this screen open.
     */
    private void initAddons(int left, int top) {
        List<AdminMenuExtension> extensions = BetterReviveClientApi
                .adminMenuExtensions();
        int row = 0;
        for (AdminMenuExtension extension : extensions) {
            if (row >= 8) break;
            Button button = addRenderableWidget(Button.builder(
                            extension.title(), ignored -> {
                                Screen next = extension.createScreen(this);
                                if (next != null && minecraft != null) {
                                    minecraft.gui.setScreen(next);
                                }
                            })
                    .bounds(left + 48, top + 112 + row * 30, 424, 22).build());
            // A tooltip is attached only when the description exists and has visible text.
            if (extension.description() != null
                    && !extension.description().getString().isBlank()) {
                button.setTooltip(Tooltip.create(extension.description()));
            }
            row++;
        }
    }

    /**
     * Each number box on this tab has a save button 96 to its right. The range given to submitInt
     * is checked on the client before sending, for example XP percentage 0 to 100.
     */
    private void initGeneral(int left, int top,
                             ModNetworking.ConfigSyncPayload config) {
        xpBox = numberBox(left + 330, top + 124, config.xpPercentage(),
                "screen.better_revive.admin.xp");
        addSaveButton(left + 426, top + 124,
                () -> submitInt(xpBox,
                        ModNetworking.AdminMenuActionPayload.Action.SET_XP, 0, 100));
        cooldownBox = numberBox(left + 330, top + 178, config.cooldownSeconds(),
                "screen.better_revive.admin.cooldown");
        addSaveButton(left + 426, top + 178,
                () -> submitInt(cooldownBox,
                        ModNetworking.AdminMenuActionPayload.Action.SET_COOLDOWN, 0, 86400));
        offerBox = numberBox(left + 330, top + 232,
                config.reviveOfferDurationSeconds(),
                "screen.better_revive.admin.offer_duration");
        addSaveButton(left + 426, top + 232,
                () -> submitInt(offerBox,
                        ModNetworking.AdminMenuActionPayload.Action.SET_OFFER_DURATION, 5, 300));
    }

    /**
     * Both duration limits run from 30 seconds to 604800 seconds, which is seven days of 86400
     * seconds. The text interval is counted in ticks, from 1 to 1200.
     */
    private void initGrave(int left, int top,
                           ModNetworking.ConfigSyncPayload config) {
        graveDurationBox = numberBox(left + 330, top + 124,
                config.graveDurationSeconds(),
                "screen.better_revive.admin.grave_duration");
        addSaveButton(left + 426, top + 124,
                () -> submitInt(graveDurationBox,
                        ModNetworking.AdminMenuActionPayload.Action.SET_GRAVE_DURATION, 30, 604800));

        collectionDurationBox = numberBox(left + 330, top + 172,
                config.collectionDurationSeconds(),
                "screen.better_revive.admin.collection_duration");
        addSaveButton(left + 426, top + 172,
                () -> submitInt(collectionDurationBox,
                        ModNetworking.AdminMenuActionPayload.Action.SET_COLLECTION_DURATION, 30, 604800));

        textIntervalBox = numberBox(left + 330, top + 220,
                config.graveTextUpdateIntervalTicks(),
                "screen.better_revive.admin.text_interval");
        addSaveButton(left + 426, top + 220,
                () -> submitInt(textIntervalBox,
                        ModNetworking.AdminMenuActionPayload.Action.SET_TEXT_INTERVAL, 1, 1200));

        // The toggle sends the opposite of the value captured when this tab was built. Until a
        // sync triggers a rebuild, further clicks keep sending that same opposite value rather
        // than flipping it back.
        Button forceLoad = addRenderableWidget(Button.builder(toggleLabel(
                        "screen.better_revive.admin.force_load",
                        config.forceLoadGraveChunks()),
                        ignored -> sendAction(new ModNetworking.AdminMenuActionPayload(
                                        ModNetworking.AdminMenuActionPayload.Action.SET_FORCE_LOAD,
                                        !config.forceLoadGraveChunks()),
                                ReviveUi.text("screen.better_revive.admin.change_sent")))
                .bounds(left + 32, top + 282, 220, 20).build());
        forceLoad.setTooltip(Tooltip.create(ReviveUi.text("screen.better_revive.admin.force_load_tooltip")));

        Button belowWorld = addRenderableWidget(Button.builder(toggleLabel(
                        "screen.better_revive.admin.below_world",
                        config.belowWorldDeathsAreFinal()),
                        ignored -> sendAction(new ModNetworking.AdminMenuActionPayload(
                                        ModNetworking.AdminMenuActionPayload.Action.SET_BELOW_WORLD_FINAL,
                                        !config.belowWorldDeathsAreFinal()),
                                ReviveUi.text("screen.better_revive.admin.change_sent")))
                .bounds(left + 268, top + 282, 220, 20).build());
        belowWorld.setTooltip(Tooltip.create(ReviveUi.text("screen.better_revive.admin.below_world_tooltip")));
    }

    /**
     * Shows the configured damage types and dimensions as remove buttons, with add=false, and two
     * buttons that open the selection screen for identifiers not yet configured.
     */
    private void initRules(int left, int top) {
        List<String> configuredDamage = ClientServerConfig.finalDamageTypes();
        List<String> configuredDimensions = ClientServerConfig.finalDimensions();
        // Offsets are clamped first because a removal since the last build can leave the stored
        // offset past the end of the shorter list.
        configuredDamageScroll = clampOffset(configuredDamageScroll, configuredDamage.size(), CONFIGURED_RULE_ROWS);
        configuredDimensionScroll = clampOffset(configuredDimensionScroll, configuredDimensions.size(), CONFIGURED_RULE_ROWS);
        int listY = top + 132;
        addRuleButtons(left + 28, listY, configuredDamage, configuredDamageScroll, CONFIGURED_RULE_ROWS, true, false);
        addRuleButtons(left + 268, listY, configuredDimensions, configuredDimensionScroll, CONFIGURED_RULE_ROWS, false, false);

        addRenderableWidget(Button.builder(ReviveUi.text(
                        "screen.better_revive.admin.add_damage_type"),
                ignored -> openRuleSelection(true))
                .bounds(left + 28, top + 302, 224, 20).build());
        addRenderableWidget(Button.builder(ReviveUi.text(
                        "screen.better_revive.admin.add_dimension"),
                ignored -> openRuleSelection(false))
                .bounds(left + 268, top + 302, 224, 20).build());
    }

    /**
     * Left column: two toggles, the difficulty button and six numeric controls spaced 34 apart.
     * Right column: a scrolling list of configured effects, each with an edit button and a remove
     * button, plus an add button.
     */
    private void initManual(int left, int top,
                            ModNetworking.ConfigSyncPayload config) {
        addRenderableWidget(Button.builder(toggleLabel(
                        "screen.better_revive.admin.manual.enabled",
                        config.manualEnabled()),
                        ignored -> sendAction(new ModNetworking.AdminMenuActionPayload(
                                        ModNetworking.AdminMenuActionPayload.Action.SET_MANUAL_ENABLED,
                                        !config.manualEnabled()),
                                ReviveUi.text("screen.better_revive.admin.change_sent")))
                .bounds(left + 28, top + 100, 276, 20).build());
        addRenderableWidget(Button.builder(toggleLabel(
                        "screen.better_revive.admin.manual.allow_during_cooldown",
                        config.manualAllowDuringReviveCooldown()),
                        ignored -> sendAction(new ModNetworking.AdminMenuActionPayload(
                                        ModNetworking.AdminMenuActionPayload.Action.SET_MANUAL_ALLOW_DURING_COOLDOWN,
                                        !config.manualAllowDuringReviveCooldown()),
                                ReviveUi.text("screen.better_revive.admin.change_sent")))
                .bounds(left + 28, top + 328, 464, 20).build());
        // The button label includes the current speed percentage. Clicking opens the difficulty
        // screen, which reads fresh values when opened.
        addRenderableWidget(Button.builder(ReviveUi.text(
                        "screen.better_revive.admin.manual.difficulty_button",
                        config.manualSpeedPercent()),
                ignored -> openDifficultyEditor()).bounds(left + 312, top + 100, 180, 20).build());

        manualControl(left + 28, top + 132, config.manualDurationSeconds(),
                "screen.better_revive.admin.manual.duration",
                ModNetworking.AdminMenuActionPayload.Action.SET_MANUAL_DURATION, 10, 120);
        manualControl(left + 28, top + 166, config.manualRequiredHits(),
                "screen.better_revive.admin.manual.hits",
                ModNetworking.AdminMenuActionPayload.Action.SET_MANUAL_HITS, 1, 20);
        manualControl(left + 28, top + 200, config.manualAllowedMisses(),
                "screen.better_revive.admin.manual.misses",
                ModNetworking.AdminMenuActionPayload.Action.SET_MANUAL_MISSES, 0, 20);
        manualControl(left + 28, top + 234, config.manualRetryCooldownSeconds(),
                "screen.better_revive.admin.manual.retry",
                ModNetworking.AdminMenuActionPayload.Action.SET_MANUAL_RETRY_COOLDOWN, 0, 600);
        manualControl(left + 28, top + 268, config.manualHealthHalfHearts(),
                "screen.better_revive.admin.manual.health",
                ModNetworking.AdminMenuActionPayload.Action.SET_MANUAL_HEALTH, 1, 40);
        manualControl(left + 28, top + 302, config.manualReviveLockSeconds(),
                "screen.better_revive.admin.manual.lock",
                ModNetworking.AdminMenuActionPayload.Action.SET_MANUAL_REVIVE_LOCK, 0, 86400);

        List<ManualReviveEffectConfig> effects = ClientServerConfig.manualEffects();
        manualEffectScroll = clampOffset(manualEffectScroll, effects.size(), MANUAL_EFFECT_ROWS);
        int rowY = top + 151;
        for (ManualReviveEffectConfig effect : visible(effects, manualEffectScroll, MANUAL_EFFECT_ROWS)) {
            // Shows amplifier + 1 because the game's effect amplifier 0 is level one, so a stored
            // 0 reads as 1.
            Component label = ReviveUi.text(
                    "screen.better_revive.admin.manual.effect_row",
                    readableName(effect.effectId()), effect.amplifier() + 1,
                    effect.durationSeconds());
            // The label is fitted to 174 so it fits inside the 178-wide button.
            addRenderableWidget(Button.builder(Component.literal(ReviveUi.fit(
                                    font, label, 174)),
                            ignored -> openEffectEditor(effect))
                    .bounds(left + 272, rowY, 178, 19).build());
            // Removal is sent by effect id, and the row disappears only after the server's change
            // is synced and the screen rebuilds.
            addRenderableWidget(Button.builder(Component.literal("×"),
                            ignored -> removeManualEffect(effect.effectId()))
                    .bounds(left + 454, rowY, 34, 19).build());
            rowY += 23;
        }
        Button addEffect = addRenderableWidget(Button.builder(ReviveUi.text(
                        "screen.better_revive.admin.manual.add_effect"),
                ignored -> openEffectSelection())
                .bounds(left + 268, top + 302, 224, 20).build());
        // Adding is allowed only below ManualReviveEffectConfig.MAX_EFFECTS and while at least one
        // offered effect is not configured yet.
        addEffect.active = effects.size() < ManualReviveEffectConfig.MAX_EFFECTS && !selectableManualEffects().isEmpty();
    }

    /**
     * Builds one numeric row: the label drawn by manualLabel occupies the first 116 pixels, the
     * box sits at x + 122 and the save button at x + 178. The box is captured by the button's
     * lambda, so no field is needed.
     */
    private void manualControl(int x, int y, int value, String labelKey,
                               ModNetworking.AdminMenuActionPayload.Action action,
                               int minimum, int maximum) {
        EditBox box = addRenderableWidget(new EditBox(
                font, x + 122, y, 52, 20, ReviveUi.text(labelKey)));
        // Ten characters are enough for any int, but a typed value like 2147483648 still fails
        // parsing and shows the range error.
        box.setMaxLength(10);
        box.setValue(Integer.toString(value));
        addRenderableWidget(Button.builder(ReviveUi.text(
                        "screen.better_revive.admin.save"),
                ignored -> submitInt(box, action, minimum, maximum))
                .bounds(x + 178, y, 42, 20).build());
    }

    /**
     * Info and diagnose are sent at once, with a status telling the user to look in chat. Repair,
     * cleanup and reset first open a confirmation screen that holds the prepared payload.
     */
    private void initTools(int left, int top) {
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.info"),
                ignored -> sendAction(new ModNetworking.AdminMenuActionPayload(
                                ModNetworking.AdminMenuActionPayload.Action.SHOW_INFO),
                        ReviveUi.text("screen.better_revive.admin.result_in_chat")))
                .bounds(left + 34, top + 145, 216, 20).build());
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.diagnose"),
                ignored -> sendAction(new ModNetworking.AdminMenuActionPayload(
                                ModNetworking.AdminMenuActionPayload.Action.DIAGNOSE),
                        ReviveUi.text("screen.better_revive.admin.result_in_chat")))
                .bounds(left + 270, top + 145, 216, 20).build());
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.repair"),
                ignored -> openConfirmation(new ModNetworking.AdminMenuActionPayload(
                                ModNetworking.AdminMenuActionPayload.Action.REPAIR_GRAVES),
                        "screen.better_revive.admin.confirm.repair",
                        "screen.better_revive.admin.confirm.repair_warning"))
                .bounds(left + 34, top + 203, 216, 20).build());
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.cleanup"),
                ignored -> openConfirmation(new ModNetworking.AdminMenuActionPayload(
                                ModNetworking.AdminMenuActionPayload.Action.CLEANUP_DISPLAYS),
                        "screen.better_revive.admin.confirm.cleanup",
                        "screen.better_revive.admin.confirm.cleanup_warning"))
                .bounds(left + 270, top + 203, 216, 20).build());
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.reset"),
                ignored -> openConfirmation(new ModNetworking.AdminMenuActionPayload(
                                ModNetworking.AdminMenuActionPayload.Action.RESET_CONFIG),
                        "screen.better_revive.admin.confirm.reset",
                        "screen.better_revive.admin.confirm.reset_warning"))
                .bounds(left + 34, top + 263, 452, 20).build());
    }

    /**
     * Shared by the GENERAL and GRAVE tabs: an 88-wide box prefilled with the synced value. The
     * key is the box's narration, not a visible label.
     */
    private EditBox numberBox(int x, int y, int value, String narrationKey) {
        EditBox box = addRenderableWidget(new EditBox(
                font, x, y, 88, 20, ReviveUi.text(narrationKey)));
        box.setMaxLength(10);
        box.setValue(Integer.toString(value));
        return box;
    }

    private void addSaveButton(int x, int y, Runnable action) {
        addRenderableWidget(Button.builder(ReviveUi.text(
                        "screen.better_revive.admin.save"),
                ignored -> action.run()).bounds(x, y, 62, 20).build());
    }

    /**
     * Builds a label from the key with an on/off text filled in from ReviveUi.onOff.
     */
    private Component toggleLabel(String key, boolean enabled) {
        return ReviveUi.text(key, ReviveUi.onOff(enabled));
    }

    /**
     * Parses the trimmed text, so " 150 " counts as 150. For XP that exceeds 100 and shows the
     * invalid-number status naming 0 and 100. Text that is not an integer lands in the catch and
     * gives the same message. Only values inside the range are sent.
     */
    private void submitInt(EditBox box,
                           ModNetworking.AdminMenuActionPayload.Action action,
                           int minimum, int maximum) {
        try {
            int value = Integer.parseInt(box.getValue().trim());
            if (value < minimum || value > maximum) {
                invalidNumber(minimum, maximum);
                return;
            }
            sendAction(new ModNetworking.AdminMenuActionPayload(action, value),
                    ReviveUi.text("screen.better_revive.admin.change_sent"));
        } catch (NumberFormatException ignored) {
            invalidNumber(minimum, maximum);
        }
    }

    private void invalidNumber(int minimum, int maximum) {
        setStatus(ReviveUi.text("screen.better_revive.admin.invalid_number",
                minimum, maximum), ReviveUi.ERROR);
    }

    /**
     * The flags pick one of four actions: damage type and add gives ADD_DAMAGE_TYPE; damage type
     * without add gives REMOVE_DAMAGE_TYPE; otherwise add gives ADD_DIMENSION and no add gives
     * REMOVE_DIMENSION.
     */
    private void submitRule(String identifier, boolean damageType, boolean add) {
        ModNetworking.AdminMenuActionPayload.Action action = damageType
                ? add ? ModNetworking.AdminMenuActionPayload.Action.ADD_DAMAGE_TYPE
                : ModNetworking.AdminMenuActionPayload.Action.REMOVE_DAMAGE_TYPE
                : add ? ModNetworking.AdminMenuActionPayload.Action.ADD_DIMENSION
                : ModNetworking.AdminMenuActionPayload.Action.REMOVE_DIMENSION;
        sendAction(new ModNetworking.AdminMenuActionPayload(action, identifier),
                ReviveUi.text("screen.better_revive.admin.rule_sent", identifier));
    }

    /**
     * The selection screen is given only identifiers that are offered by the server and not
     * already configured.
     */
    private void openRuleSelection(boolean damageType) {
        minecraft.gui.setScreen(new ReviveRuleSelectionScreen(
                this, damageType, selectableRules(damageType)));
    }

    /**
     * Package-private entry for adding a chosen identifier; it always sends the add variant.
     */
    void addRule(String identifier, boolean damageType) {
        submitRule(identifier, damageType, true);
    }

    /**
     * One action both creates and replaces an effect entry, keyed by identifier, with the duration
     * and amplifier from the editor.
     */
    void upsertManualEffect(String identifier, int durationSeconds, int amplifier) {
        sendAction(new ModNetworking.AdminMenuActionPayload(
                        ModNetworking.AdminMenuActionPayload.Action.UPSERT_MANUAL_EFFECT,
                        identifier, durationSeconds, amplifier),
                ReviveUi.text("screen.better_revive.admin.manual.effect_saved"));
    }

    private void removeManualEffect(String identifier) {
        sendAction(new ModNetworking.AdminMenuActionPayload(
                        ModNetworking.AdminMenuActionPayload.Action.REMOVE_MANUAL_EFFECT,
                        identifier),
                ReviveUi.text("screen.better_revive.admin.manual.effect_removed"));
    }

    private void openEffectSelection() {
        minecraft.gui.setScreen(new ReviveEffectSelectionScreen(
                this, selectableManualEffects()));
    }

    private void openEffectEditor(ManualReviveEffectConfig effect) {
        minecraft.gui.setScreen(new ReviveEffectEditorScreen(this, effect));
    }

    /**
     * New effects start in the editor at 60 seconds and amplifier 0, so they are not sent until
     * the editor submits them.
     */
    void openNewEffectEditor(String identifier) {
        minecraft.gui.setScreen(new ReviveEffectEditorScreen(
                this, new ManualReviveEffectConfig(identifier, 60, 0)));
    }

    /**
     * Reads the config when clicked rather than when built, so the editor starts from the most
     * recently synced difficulty values.
     */
    private void openDifficultyEditor() {
        ModNetworking.ConfigSyncPayload config = ClientServerConfig.current();
        if (config == null) return;
        minecraft.gui.setScreen(new ReviveManualDifficultyScreen(
                this, config.manualSpeedPercent(),
                config.manualSpeedIncreasePercent(), config.manualMaximumSpeedPercent(),
                config.manualTargetVariationPercent(),
                config.manualAlternatingDirection()));
    }

    void updateManualDifficulty(int speedPercent, int speedIncreasePercent,
                                int maximumSpeedPercent, int targetVariationPercent,
                                boolean alternatingDirection) {
        sendAction(new ModNetworking.AdminMenuActionPayload(
                        ModNetworking.AdminMenuActionPayload.Action.SET_MANUAL_DIFFICULTY,
                        speedPercent, speedIncreasePercent, maximumSpeedPercent,
                        targetVariationPercent, alternatingDirection, ""),
                ReviveUi.text("screen.better_revive.admin.manual.difficulty_saved"));
    }

    /**
     * Effect ids the server offers that are not among the configured effects, in the server's
     * order.
     */
    private List<String> selectableManualEffects() {
        List<String> configured = ClientServerConfig.manualEffects().stream()
                .map(ManualReviveEffectConfig::effectId).toList();
        return addable(availableManualEffects, configured);
    }

    private List<String> selectableRules(boolean damageType) {
        return addable(
                damageType ? availableDamageTypes : availableDimensions,
                damageType
                        ? ClientServerConfig.finalDamageTypes()
                        : ClientServerConfig.finalDimensions());
    }

    /**
     * Makes one button per visible identifier, spaced 22 apart. The label is prefixed with "+ " or
     * "- " to match the action, shows the readable name with the raw id in brackets, and is fitted
     * to 202 inside a 212-wide button.
     */
    private void addRuleButtons(int x, int y, List<String> rules, int offset, int rows,
                                boolean damageType, boolean add) {
        List<String> visibleRules = visible(rules, offset, rows);
        int rowY = y;
        for (String identifier : visibleRules) {
            String prefix = add ? "+ " : "- ";
            String readable = readableName(identifier);
            Component label = Component.literal(ReviveUi.fit(font,
                    prefix + readable + "  [" + identifier + "]", 202));
            addRenderableWidget(Button.builder(label,
                            ignored -> submitRule(identifier, damageType, add))
                    .bounds(x + 4, rowY, 212, 19).build());
            rowY += 22;
        }
    }

    /**
     * With no connection nothing is sent and an error status is shown. Otherwise the success
     * status only confirms that the message was sent; the displayed values change when the server
     * syncs the result.
     */
    void sendAction(ModNetworking.AdminMenuActionPayload action, Component successStatus) {
        if (minecraft.getConnection() == null) {
            setStatus(ReviveUi.text("screen.better_revive.admin.no_connection"), ReviveUi.ERROR);
            return;
        }
        ModNetworking.sendToServer(action);
        setStatus(successStatus, ReviveUi.SUCCESS);
    }

    /**
     * The confirmation screen receives this screen and the payload, so nothing is sent until the
     * user confirms there.
     */
    private void openConfirmation(ModNetworking.AdminMenuActionPayload action, String questionKey,
                                  String warningKey) {
        minecraft.gui.setScreen(new ReviveConfirmationScreen(
                this, action, ReviveUi.text(questionKey), ReviveUi.text(warningKey)));
    }

    /**
     * Runs the status countdown and the config watch each client tick.
     */
    @Override
    public void tick() {
        super.tick();
        // The decrement happens only while the counter is positive, so the status clears exactly
        // once, when the counter reaches zero. A zero counter keeps a message up with no timeout.
        if (statusTicksRemaining > 0 && --statusTicksRemaining == 0) clearStatus();
        // Any revision different from the one recorded triggers a full rebuild, which refreshes
        // the toggle labels, the prefilled boxes and the lists.
        long revision = ClientServerConfig.revision();
        if (revision != observedRevision) {
            observedRevision = revision;
            rebuildWidgets();
        }
    }

    /**
     * Draws the frame, heading, subtitle and divider, then the tab's static text or the loading
     * notice, then the status line. Child widgets are drawn last so they sit above the panel art.
     */
    @Override
    protected void extractReviveRenderState(GuiGraphicsExtractor graphics,
               int mouseX,
               int mouseY,
               float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        ReviveUi.frame(graphics, left, top, WIDTH, HEIGHT, ReviveUi.PANEL);
        graphics.text(font, ReviveUi.fit(font,
                ReviveUi.text("screen.better_revive.admin.heading"), WIDTH - 72),
                left + 26, top + 20, ReviveUi.HEADING, true);
        graphics.text(font, ReviveUi.fit(font,
                ReviveUi.text("screen.better_revive.admin.subtitle"), WIDTH - 72),
                left + 26, top + 40, ReviveUi.TEXT, true);
        graphics.fill(left + 20, top + 54, left + WIDTH - 20, top + 56, ReviveUi.DIVIDER);

        ModNetworking.ConfigSyncPayload config = ClientServerConfig.current();
        if (config == null) {
            graphics.centeredText(font,
                    ReviveUi.text("screen.better_revive.admin.loading"),
                    left + WIDTH / 2, top + 190, ReviveUi.MUTED);
        } else {
            switch (tab) {
                case GENERAL -> renderGeneral(graphics, left, top);
                case GRAVE -> renderGrave(graphics, left, top);
                case MANUAL -> renderManual(graphics, left, top);
                case RULES -> renderRules(graphics, left, top);
                case TOOLS -> renderTools(graphics, left, top);
                // The add-on tab has only its buttons, so nothing extra is drawn.
                case ADDONS -> {
                }
            }
        }
        // Drawn every frame; after clearStatus it is an empty component and shows nothing.
        graphics.centeredText(font, ReviveUi.fit(font, status, WIDTH - 56),
                left + WIDTH / 2, top + HEIGHT - 27, statusColor);
        extractReviveChildren(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Labels sit 6 below the top of their box, at 130, 184 and 238 against boxes at 124, 178 and
     * 232, with hints drawn under them.
     */
    private void renderGeneral(GuiGraphicsExtractor graphics, int left, int top) {
        section(graphics, left, top, "screen.better_revive.admin.section.gameplay");
        numberRow(graphics, left, top + 130, "screen.better_revive.admin.xp",
                "screen.better_revive.admin.xp_hint");
        numberRow(graphics, left, top + 184, "screen.better_revive.admin.cooldown",
                "screen.better_revive.admin.cooldown_hint");
        numberRow(graphics, left, top + 238, "screen.better_revive.admin.offer_duration",
                "screen.better_revive.admin.offer_hint");
    }

    /**
     * Same layout as the general tab, with a hint above the two toggle buttons at top + 282.
     */
    private void renderGrave(GuiGraphicsExtractor graphics, int left, int top) {
        section(graphics, left, top, "screen.better_revive.admin.section.graves");
        numberRow(graphics, left, top + 130, "screen.better_revive.admin.grave_duration",
                "screen.better_revive.admin.grave_duration_hint");
        numberRow(graphics, left, top + 178, "screen.better_revive.admin.collection_duration",
                "screen.better_revive.admin.collection_duration_hint");
        numberRow(graphics, left, top + 226, "screen.better_revive.admin.text_interval",
                "screen.better_revive.admin.text_interval_hint");
        graphics.text(font,
                ReviveUi.text("screen.better_revive.admin.grave_toggles_hint"),
                left + 32, top + 266, ReviveUi.MUTED, true);
    }

    /**
     * Headings and backdrops for the two rule lists. The buttons themselves come from initRules,
     * and the heading counts use the full list sizes, not the visible slice.
     */
    private void renderRules(GuiGraphicsExtractor graphics, int left, int top) {
        List<String> configuredDamage = ClientServerConfig.finalDamageTypes();
        List<String> configuredDimensions = ClientServerConfig.finalDimensions();
        drawRuleGroup(graphics, left + 28, top + 106, 224,
                ReviveUi.text("screen.better_revive.admin.configured_damage",
                        configuredDamage.size()),
                configuredDamage, configuredDamageScroll, CONFIGURED_RULE_ROWS, top + 132, 153);
        drawRuleGroup(graphics, left + 268, top + 106, 224,
                ReviveUi.text("screen.better_revive.admin.configured_dimensions",
                        configuredDimensions.size()),
                configuredDimensions, configuredDimensionScroll, CONFIGURED_RULE_ROWS, top + 132, 153);
        graphics.centeredText(font,
                ReviveUi.text("screen.better_revive.admin.configured_rules_hint"),
                left + WIDTH / 2, top + 337, ReviveUi.MUTED);
    }

    /**
     * Draws only the labels and the effect list's backdrop. The row buttons come from initManual,
     * which uses the same vertical positions.
     */
    private void renderManual(GuiGraphicsExtractor graphics, int left, int top) {
        manualLabel(graphics, left + 28, top + 132, "screen.better_revive.admin.manual.duration");
        manualLabel(graphics, left + 28, top + 166, "screen.better_revive.admin.manual.hits");
        manualLabel(graphics, left + 28, top + 200, "screen.better_revive.admin.manual.misses");
        manualLabel(graphics, left + 28, top + 234, "screen.better_revive.admin.manual.retry");
        manualLabel(graphics, left + 28, top + 268, "screen.better_revive.admin.manual.health");
        manualLabel(graphics, left + 28, top + 302, "screen.better_revive.admin.manual.lock");

        List<ManualReviveEffectConfig> effects = ClientServerConfig.manualEffects();
        graphics.text(font, ReviveUi.text(
                        "screen.better_revive.admin.manual.configured_effects",
                        effects.size()), left + 268, top + 132, ReviveUi.SECTION, true);
        graphics.fill(left + 268, top + 146, left + 492, top + 292, 0x6610151E);
        graphics.fill(left + 268, top + 145, left + 492, top + 147, ReviveUi.DIVIDER);
        // The empty-list text is drawn in the middle of the effect backdrop, at x 380 between 268
        // and 492.
        if (effects.isEmpty()) {
            graphics.centeredText(font,
                    ReviveUi.text("screen.better_revive.admin.manual.no_effects"),
                    left + 380, top + 214, ReviveUi.MUTED);
        }
        // The offset is clamped again here because the list may have shrunk since the widgets were
        // built.
        drawScrollbar(graphics, left + 489, top + 151, 134, effects.size(),
                MANUAL_EFFECT_ROWS, clampOffset(manualEffectScroll, effects.size(), MANUAL_EFFECT_ROWS));
    }

    private void manualLabel(GuiGraphicsExtractor graphics, int x, int y, String key) {
        graphics.text(font, ReviveUi.fit(font, ReviveUi.text(key), 116),
                x, y + 6, ReviveUi.TEXT, true);
    }

    private void renderTools(GuiGraphicsExtractor graphics, int left, int top) {
        section(graphics, left, top, "screen.better_revive.admin.section.tools");
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.tools_readonly"),
                left + 34, top + 126, ReviveUi.MUTED, true);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.tools_maintenance"),
                left + 34, top + 184, ReviveUi.MUTED, true);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.tools_reset_hint"),
                left + 34, top + 243, ReviveUi.MUTED, true);
    }

    /**
     * Section heading and the divider under it, both at fixed heights shared by the general, grave
     * and tools tabs.
     */
    private void section(GuiGraphicsExtractor graphics, int left, int top, String key) {
        graphics.text(font, ReviveUi.text(key), left + 32, top + 104, ReviveUi.SECTION, true);
        graphics.fill(left + 32, top + 117, left + WIDTH - 32, top + 119, ReviveUi.DIVIDER);
    }

    /**
     * The hint is fitted to 282 so it ends before the number box at left + 330.
     */
    private void numberRow(GuiGraphicsExtractor graphics, int left, int rowY, String labelKey, String hintKey) {
        graphics.text(font, ReviveUi.text(labelKey), left + 32, rowY, ReviveUi.TEXT, true);
        graphics.text(font, ReviveUi.fit(font, ReviveUi.text(hintKey), 282),
                left + 32, rowY + 17, ReviveUi.MUTED, true);
    }

    /**
     * Heading, backdrop from just under the heading to the end of the list, a divider over the
     * backdrop's top edge, a "none" note when the list is empty, and a scrollbar inside the right
     * edge of the given width.
     */
    private void drawRuleGroup(GuiGraphicsExtractor graphics, int x, int headingY, int width, Component heading, List<String> rules,
                               int offset, int rows, int listY, int listHeight) {
        graphics.text(font, ReviveUi.fit(font, heading, width), x, headingY, ReviveUi.SECTION, true);
        graphics.fill(x, headingY + 14, x + width, listY + listHeight, 0x6610151E);
        graphics.fill(x, headingY + 13, x + width, headingY + 15, ReviveUi.DIVIDER);
        if (rules.isEmpty()) {
            graphics.centeredText(font, ReviveUi.text("screen.better_revive.admin.none"),
                    x + width / 2, listY + listHeight / 2 - 4, ReviveUi.MUTED);
        }
        drawScrollbar(graphics, x + width - 3, listY, listHeight, rules.size(), rows,
                clampOffset(offset, rules.size(), rows));
    }

    /**
     * Scrolling up (positive scrollY) moves toward the start: an offset of 3 becomes 2, clamped to
     * the list's range. Because buttons exist only for the visible slice, each scroll that is
     * handled rebuilds the widgets and reports the event as consumed.
     */
    @Override
    protected boolean mouseScrolledInReviveUi(double mouseX, double mouseY,
                                              double scrollX, double scrollY) {
        if (scrollY == 0) return super.mouseScrolledInReviveUi(mouseX, mouseY, scrollX, scrollY);
        int left = uiLeft();
        int top = uiTop();
        int direction = scrollY > 0 ? -1 : 1;
        // The hit area matches the effect backdrop, from top + 145 with height 147.
        if (tab == Tab.MANUAL && inside(mouseX, mouseY, left + 268, top + 145, 224, 147)) {
            List<ManualReviveEffectConfig> effects = ClientServerConfig.manualEffects();
            manualEffectScroll = clampOffset(manualEffectScroll + direction, effects.size(), MANUAL_EFFECT_ROWS);
            rebuildWidgets();
            return true;
        }
        if (tab != Tab.RULES) return super.mouseScrolledInReviveUi(mouseX, mouseY, scrollX, scrollY);
        List<String> configuredDamage = ClientServerConfig.finalDamageTypes();
        List<String> configuredDimensions = ClientServerConfig.finalDimensions();
        // Each rule hit area starts at the heading and spans 167 pixels, so scrolling over a
        // heading also scrolls its list.
        if (inside(mouseX, mouseY, left + 28, top + 118, 224, 167)) {
            configuredDamageScroll = clampOffset(configuredDamageScroll + direction, configuredDamage.size(), CONFIGURED_RULE_ROWS);
        } else if (inside(mouseX, mouseY, left + 268, top + 118, 224, 167)) {
            configuredDimensionScroll = clampOffset(configuredDimensionScroll + direction, configuredDimensions.size(), CONFIGURED_RULE_ROWS);
        } else {
            return super.mouseScrolledInReviveUi(mouseX, mouseY, scrollX, scrollY);
        }
        rebuildWidgets();
        return true;
    }

    /**
     * Every new message restarts the countdown, replacing any message already showing.
     */
    private void setStatus(Component message, int color) {
        status = message;
        statusColor = color;
        statusTicksRemaining = STATUS_TICKS;
    }

    private void clearStatus() {
        status = Component.empty();
        statusColor = ReviveUi.MUTED;
        statusTicksRemaining = 0;
    }

    /**
     * Splits a comma-joined list, trims each part, drops empty parts and duplicates, and keeps the
     * first occurrence order: "a, b,,a" gives [a, b]. A null or blank string gives an empty list.
     */
    private static List<String> split(String joined) {
        if (joined == null || joined.isBlank()) return List.of();
        return Arrays.stream(joined.split(","))
                .map(String::trim).filter(value -> !value.isEmpty())
                .distinct().toList();
    }

    /**
     * Keeps the order of the available list and drops every entry already configured.
     */
    private static List<String> addable(List<String> available, List<String> configured) {
        return available.stream().filter(value -> !configured.contains(value)).toList();
    }

    /**
     * Drops the namespace before the first colon and title-cases words split on "_" or "-":
     * "minecraft:in_fire" gives "In Fire", and "foo-bar_baz" gives "Foo Bar Baz". If no word is
     * left, as with "x:__", the identifier is returned unchanged.
     */
    static String readableName(String identifier) {
        int separator = identifier.indexOf(':');
        String path = separator >= 0 ? identifier.substring(separator + 1) : identifier;
        StringBuilder result = new StringBuilder();
        for (String word : path.replace('-', '_').split("_")) {
            if (word.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            String normalized = word.toLowerCase(Locale.ROOT);
            result.append(Character.toUpperCase(normalized.charAt(0)))
                    .append(normalized.substring(1));
        }
        return result.isEmpty() ? identifier : result.toString();
    }

    /**
     * Nothing is drawn when every item fits, which also keeps maxOffset positive for the division.
     * For a height of 153, 7 visible rows and 14 items, the thumb is max(18, 76) = 76 high, and at
     * the maximum offset of 7 it starts at y + 77.
     */
    private static void drawScrollbar(GuiGraphicsExtractor graphics, int x, int y, int height,
                                      int itemCount, int visibleCount, int offset) {
        if (itemCount <= visibleCount) return;
        graphics.fill(x, y, x + 3, y + height, 0xFF303844);
        int thumbHeight = Math.max(18, height * visibleCount / itemCount);
        int maxOffset = itemCount - visibleCount;
        int thumbY = y + (height - thumbHeight) * offset / maxOffset;
        graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, ReviveUi.GOLD);
    }

    /**
     * The left and top edges count as inside; the right and bottom edges do not.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Limits the offset to the range 0 to size - visibleRows. With 10 items and 7 rows, an offset
     * of 5 becomes 3. When everything fits, for example 4 items, the result is 0.
     */
    private static int clampOffset(int offset, int size, int visibleRows) {
        return Math.max(0, Math.min(offset, Math.max(0, size - visibleRows)));
    }

    /**
     * Returns a subList view over the clamped window. It is short or empty when the list has fewer
     * items than rows.
     */
    private static <T> List<T> visible(List<T> items, int offset, int rows) {
        int start = clampOffset(offset, items.size(), rows);
        return items.subList(start, Math.min(start + rows, items.size()));
    }

    /**
     * Keeps boxes from a previous tab from staying referenced after a rebuild builds a different
     * tab.
     */
    private void clearFieldReferences() {
        xpBox = null; cooldownBox = null; offerBox = null; graveDurationBox = null;
        collectionDurationBox = null; textIntervalBox = null;
    }

    /**
     * Closes straight back to the game with no screen, rather than to whatever screen opened this
     * one.
     */
    @Override
    public void onClose() { minecraft.gui.setScreen(null); }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
