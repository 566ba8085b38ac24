/*
 * Lists identifiers, either damage types or dimensions depending on a flag, filters them through a
 * search box and shows up to nine at a time as buttons. Clicking a row calls the parent's addRule
 * and returns to it. The search text and scroll offset live in fields so init() can rebuild the
 * row buttons from them. Typing marks a rebuild for the next tick(), while a mouse-wheel scroll
 * over the list rebuilds at once. clampOffset keeps the offset between 0 and size minus 9. The
 * render pass derives its counts, empty message and scrollbar from the same filtered list.
 */
package de.selrivik.better_revive.client.gui;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class ReviveRuleSelectionScreen extends ScaledReviveScreen {
    private static final int WIDTH = 470;
    private static final int HEIGHT = 390;
    /**
     * The number of row buttons built at once. It is also the visible count used for offset
     * clamping and the scrollbar.
     */
    private static final int ROWS = 9;
    private final ReviveAdminScreen parent;
    /**
     * Selects the title and heading keys and is passed to addRule with the chosen identifier.
     */
    private final boolean damageType;
    private final List<String> available;
    private EditBox searchBox;
    private String search = "";
    private int scroll;
    private boolean refreshSearch;

    ReviveRuleSelectionScreen(ReviveAdminScreen parent, boolean damageType, List<String> available) {
        super(ReviveUi.text(damageType ? "screen.better_revive.admin.select_damage_title"
                : "screen.better_revive.admin.select_dimension_title"), WIDTH, HEIGHT);
        this.parent = parent;
        this.damageType = damageType;
        // An unmodifiable copy, so later changes to the caller's list do not affect this screen.
        this.available = List.copyOf(available);
    }

    @Override
    protected void init() {
        int left = uiLeft();
        int top = uiTop();
        List<String> filtered = filteredRules();
        // The stored offset is re-clamped because the filtered list may be shorter than when it
        // was set. Example: with 12 matches the offset cannot exceed 3.
        scroll = clampOffset(scroll, filtered.size(), ROWS);
        searchBox = addRenderableWidget(new EditBox(font, left + 28, top + 72, 414, 20,
                ReviveUi.text("screen.better_revive.admin.selection_search")));
        searchBox.setMaxLength(128);
        searchBox.setValue(search);
        searchBox.setHint(ReviveUi.text("screen.better_revive.admin.selection_search_hint"));
        // The responder is attached after setValue, and the equality check ignores calls that
        // leave the text unchanged. A real change jumps back to the first row and leaves the
        // rebuild to tick().
        searchBox.setResponder(value -> {
            if (!value.equals(search)) {
                search = value;
                scroll = 0;
                refreshSearch = true;
            }
        });
        // Rows start at top+116 and step 22 pixels. Nine 19-pixel rows end at top+311, inside the
        // list area that ends at top+324.
        int rowY = top + 116;
        for (String identifier : visible(filtered, scroll, ROWS)) {
            // Produces labels like "+ <readable name>  [identifier]", trimmed to 388 pixels so
            // they fit the 400-wide button.
            String label = "+ " + ReviveAdminScreen.readableName(identifier) + "  [" + identifier + "]";
            addRenderableWidget(Button.builder(Component.literal(ReviveUi.fit(font, label, 388)),
                            ignored -> select(identifier)).bounds(left + 34, rowY, 400, 19).build());
            rowY += 22;
        }
        addRenderableWidget(Button.builder(ReviveUi.text("screen.better_revive.admin.selection_back"),
                ignored -> onClose()).bounds(left + 155, top + 352, 160, 20).build());
    }

    private void select(String identifier) {
        parent.addRule(identifier, damageType);
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void tick() {
        super.tick();
        if (refreshSearch) {
            refreshSearch = false;
            // Rebuilding re-runs init(), which rebuilds the rows from the new search text with the
            // offset reset to zero.
            rebuildWidgets();
            if (searchBox != null) {
                // rebuildWidgets creates a new search box, so the screen's focus is given back to
                // it to let typing continue.
                setFocused(searchBox);
            }
        }
    }

    @Override
    protected boolean mouseScrolledInReviveUi(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = uiLeft();
        int top = uiTop();
        // Only vertical scrolling inside the list rectangle moves the list, and each event moves
        // it one row whatever its size. A positive scrollY (upward) moves toward the start.
        // Anything else goes to the default handling.
        if (scrollY != 0.0D && inside(mouseX, mouseY, left + 28, top + 106, 414, 218)) {
            List<String> filtered = filteredRules();
            int direction = scrollY > 0.0D ? -1 : 1;
            scroll = clampOffset(scroll + direction, filtered.size(), ROWS);
            // The row buttons are created in init() from the offset, so they must be rebuilt for
            // the new offset to show.
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolledInReviveUi(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void extractReviveRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = uiLeft();
        int top = uiTop();
        List<String> filtered = filteredRules();
        ReviveUi.frame(graphics, left, top, WIDTH, HEIGHT, ReviveUi.PANEL);
        graphics.text(font, ReviveUi.text(damageType ? "screen.better_revive.admin.select_damage_heading"
                : "screen.better_revive.admin.select_dimension_heading"), left + 28, top + 20,
                ReviveUi.HEADING, true);
        graphics.text(font, ReviveUi.text("screen.better_revive.admin.selection_subtitle", filtered.size(),
                        available.size()), left + 28, top + 42, ReviveUi.TEXT, true);
        graphics.fill(left + 24, top + 58, left + WIDTH - 24, top + 60, ReviveUi.DIVIDER);
        graphics.fill(left + 28, top + 106, left + WIDTH - 28, top + 324, 0x6610151E);
        graphics.fill(left + 28, top + 106, left + WIDTH - 28, top + 108, ReviveUi.DIVIDER);
        if (filtered.isEmpty()) {
            graphics.centeredText(font, ReviveUi.text("screen.better_revive.admin.selection_empty"),
                    left + WIDTH / 2, top + 210, ReviveUi.MUTED);
        }
        // The scrollbar track is 195 pixels high at top+116 and uses the same filtered count and
        // offset as the rows.
        drawScrollbar(graphics, left + WIDTH - 31, top + 116, 195, filtered.size(), ROWS, scroll);
        graphics.centeredText(font, ReviveUi.text("screen.better_revive.admin.selection_hint"),
                left + WIDTH / 2, top + 331, ReviveUi.MUTED);
        extractReviveChildren(graphics, mouseX, mouseY, partialTick);
    }

    private List<String> filteredRules() {
        // Matching is a case-insensitive substring test, using Locale.ROOT, on the raw identifier
        // or its readable name. A blank or whitespace-only query returns the full list as is. The
        // filter runs again on every frame, rebuild and scroll.
        String query = search.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return available;
        }
        return available.stream().filter(identifier -> identifier.toLowerCase(Locale.ROOT).contains(query)
                || ReviveAdminScreen.readableName(identifier).toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    private static void drawScrollbar(GuiGraphicsExtractor graphics, int x, int y, int height, int itemCount,
            int visibleCount, int offset) {
        // Returning here when everything fits also avoids a zero maxOffset in the division below.
        if (itemCount <= visibleCount) {
            return;
        }
        graphics.fill(x, y, x + 3, y + height, 0xFF303844);
        // The thumb height is proportional but at least 18. Example: 30 items, 9 visible and
        // height 195 give 195*9/30 = 58. With maxOffset 21, offset 21 puts thumbY at y+137, so the
        // thumb ends at the track bottom.
        int thumbHeight = Math.max(18, height * visibleCount / itemCount);
        int maxOffset = itemCount - visibleCount;
        int thumbY = y + ((height - thumbHeight) * offset / maxOffset);
        graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, ReviveUi.GOLD);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int clampOffset(int offset, int size, int visibleRows) {
        // Example with 9 rows: size 12 and offset 5 give 3, offset -1 gives 0, and size 5 gives 0
        // for any offset.
        return Math.max(0, Math.min(offset, Math.max(0, size - visibleRows)));
    }

    private static <T> List<T> visible(List<T> items, int offset, int rows) {
        int start = clampOffset(offset, items.size(), rows);
        // Returns a subList view of at most rows items, starting at the clamped offset.
        return items.subList(start, Math.min(start + rows, items.size()));
    }

    @Override
    public void onClose() {
        // Returns without adding a rule.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
