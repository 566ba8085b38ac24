/*
 * A searchable, scrolling picker for effect identifiers. It keeps an immutable copy of the list
 * and filters it case-insensitively by identifier or readable name. It shows nine rows at a time
 * as buttons, and choosing a row hands the identifier to the parent, which opens the effect
 * editor. Search changes and scroll-wheel moves both rebuild the widgets. A search rebuild is
 * deferred to tick and resets the scroll to the top.
 */
package de.selrivik.better_revive.client.gui;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class ReviveEffectSelectionScreen extends ScaledReviveScreen {
    private static final int WIDTH = 470, HEIGHT = 390, ROWS = 9;
    private final ReviveAdminScreen parent;
    private final List<String> available;
    private EditBox searchBox;
    /**
     * search and scroll live in fields so they survive rebuildWidgets, which calls init again.
     */
    private String search = "";
    private int scroll;
    private boolean refreshSearch;

    ReviveEffectSelectionScreen(ReviveAdminScreen parent, List<String> available) {
        super(ReviveUi.text("screen.better_revive.admin.manual.select_effect_title"), WIDTH, HEIGHT);
        this.parent = parent; this.available = List.copyOf(available);
    }

    @Override protected void init() {
        int left = uiLeft(), top = uiTop();
        // The offset is clamped before rows are built, because the filtered list may have shrunk
        // since it was last set.
        List<String> filtered = filteredEffects(); scroll = clampOffset(scroll, filtered.size(), ROWS);
        searchBox = addRenderableWidget(new EditBox(font, left + 28, top + 72, WIDTH - 56, 20, ReviveUi.text("screen.better_revive.admin.selection_search")));
        searchBox.setMaxLength(128); searchBox.setValue(search);
        searchBox.setHint(ReviveUi.text("screen.better_revive.admin.selection_search_hint"));
        // Only an actual change in the text resets scroll and schedules a rebuild; setting the
        // same value back during init does nothing.
        searchBox.setResponder(value -> { if (!value.equals(search)) { search = value; scroll = 0; refreshSearch = true; } });
        // Rows are 22 units apart, so nine rows span 116 to 314 inside the list background, which
        // ends at 324.
        int rowY = top + 116;
        for (String identifier : visible(filtered, scroll, ROWS)) {
            String label = "+ " + ReviveAdminScreen.readableName(identifier) + "  [" + identifier + "]";
            addRenderableWidget(Button.builder(Component.literal(ReviveUi.fit(font, label, WIDTH - 82)), ignored -> select(identifier)).bounds(left + 34, rowY, WIDTH - 70, 19).build());
            rowY += 22;
        }
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.selection_back"), ignored -> onClose()).bounds(left + 155, top + 352, 160, 20).build());
    }

    /**
     * This screen is not closed here; the parent decides what to show next.
     */
    private void select(String identifier) { parent.openNewEffectEditor(identifier); }

    /**
     * The rebuilt search box is a new widget, so the screen's focus is restored to it for continued typing.
     */
    @Override public void tick() { super.tick(); if (refreshSearch) { refreshSearch = false; rebuildWidgets(); if (searchBox != null) setFocused(searchBox); } }

    @Override protected boolean mouseScrolledInReviveUi(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = uiLeft(), top = uiTop();
        // The hit box matches the list background, x 28 to 442 and y 106 to 324; scrolling up
        // lowers the offset by one row and scrolling down raises it.
        if (scrollY != 0.0 && inside(mouseX, mouseY, left + 28, top + 106, 414, 218)) {
            List<String> filtered = filteredEffects(); scroll = clampOffset(scroll + (scrollY > 0.0 ? -1 : 1), filtered.size(), ROWS);
            rebuildWidgets(); return true;
        }
        return super.mouseScrolledInReviveUi(mouseX, mouseY, scrollX, scrollY);
    }

    @Override protected void extractReviveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft(), top = uiTop(); List<String> filtered = filteredEffects();
        ReviveUi.frame(graphics, left, top, WIDTH, HEIGHT, ReviveUi.PANEL);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.manual.select_effect_heading"), left + 28, top + 20, ReviveUi.HEADING, true);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.selection_subtitle", filtered.size(), available.size()), left + 28, top + 42, ReviveUi.TEXT, true);
        graphics.fill(left + 24, top + 58, left + WIDTH - 24, top + 60, ReviveUi.DIVIDER);
        graphics.fill(left + 28, top + 106, left + WIDTH - 28, top + 324, 0x6610151e);
        graphics.fill(left + 28, top + 106, left + WIDTH - 28, top + 108, ReviveUi.DIVIDER);
        if (filtered.isEmpty()) graphics.centeredText(font, ReviveUi.text("screen.better_revive.admin.manual.no_available_effects"), left + WIDTH / 2, top + 210, ReviveUi.MUTED);
        // The track height, 9 times 22 minus 3, equals 195, the span of the nine row buttons.
        drawScrollbar(graphics, left + WIDTH - 31, top + 116, ROWS * 22 - 3, filtered.size(), ROWS, scroll);
        graphics.centeredText(font, ReviveUi.text("screen.better_revive.admin.manual.select_effect_hint"), left + WIDTH / 2, top + 331, ReviveUi.MUTED);
        extractReviveChildren(graphics, mouseX, mouseY, partialTick);
    }

    private List<String> filteredEffects() {
        // An empty or blank query returns the full list unchanged.
        String query = search.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) return available;
        return available.stream().filter(identifier -> identifier.toLowerCase(Locale.ROOT).contains(query) || ReviveAdminScreen.readableName(identifier).toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    private static void drawScrollbar(GuiGraphicsExtractor graphics, int x, int y, int height, int itemCount, int visibleCount, int offset) {
        if (itemCount <= visibleCount) return;
        graphics.fill(x, y, x + 3, y + height, 0xff303844);
        // The thumb is sized to the visible share but never below 18; for example, 20 items, 9
        // visible and height 195 give 87, with maxOffset 11, so offset 11 puts the thumb 108 below
        // the top. maxOffset is positive here because of the early return.
        int thumbHeight = Math.max(18, height * visibleCount / itemCount), maxOffset = itemCount - visibleCount;
        int thumbY = y + (height - thumbHeight) * offset / maxOffset;
        graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, ReviveUi.GOLD);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Left and top edges are inclusive and right and bottom edges exclusive.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Keeps the offset between 0 and size minus rows; 12 items with 9 rows allow 0 to 3, and 5
     * items allow only 0.
     */
    private static int clampOffset(int offset, int size, int visibleRows) { return Math.max(0, Math.min(offset, Math.max(0, size - visibleRows))); }

    private static <T> List<T> visible(List<T> items, int offset, int rows) {
        int start = clampOffset(offset, items.size(), rows);
        // Returns a view of at most rows items starting at the clamped offset, so it is empty when
        // the list is empty.
        return items.subList(start, Math.min(start + rows, items.size()));
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
