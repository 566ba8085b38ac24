/*
 * Shows a grave's contents as a scrollable list, with a title, an item-count and XP summary, a
 * countdown and a two-click dissolve button. init resets the dissolve confirmation and builds rows
 * through prepareRows, which parses counts, pairs "- " item lines two per row, word-wraps other
 * lines and appends addon lines. init then sizes the visible window and clamps scrollOffset. tick
 * disarms a stale confirmation and closes the screen once no grave compass is left in the player's
 * inventory. Scrolling and rendering read rows, scrollOffset and maxVisibleRows, so they depend on
 * init having run.
 */
package de.selrivik.better_revive.client.gui;

import de.selrivik.better_revive.BetterRevive;
import de.selrivik.better_revive.api.client.BetterReviveClientApi;
import de.selrivik.better_revive.api.client.GraveScreenContext;
import de.selrivik.better_revive.item.GraveCompassItem;
import de.selrivik.better_revive.network.ModNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Large grave content viewer for the grave compass.
 * Shows the full grave content as a centered scrollable panel while paired entries stay on one row.
 */
public final class GraveCompassScreen extends ScaledReviveScreen {
    private static final int WIDTH = 620;
    private static final int HEIGHT = 400;
    private static final int LIST_WIDTH = WIDTH - 48;
    /**
     * With 24 px of list padding this gives (226 - 24) / 14 = 14 visible rows.
     */
    private static final int LIST_HEIGHT = 226;
    private static final int ROW_HEIGHT = 14;
    /**
     * A second dissolve click counts as confirmation only within this many milliseconds of the
     * first.
     */
    private static final long DISSOLVE_CONFIRM_WINDOW_MS = 3000L;

    private final String contents;
    private final UUID markerId;
    private final int graveX, graveY, graveZ;
    private final String dimension;
    private final boolean locationOnly;
    /** Epoch time in milliseconds at which the grave timer runs out; {@code -1} = no timer. */
    private final long timerDeadlineMs;
    private ContentRow[] rows = new ContentRow[0];
    private int scrollOffset;
    private int maxVisibleRows;
    private int actualItemCount;
    private int actualXp;
    private Button dissolveButton;
    /**
     * 0 means unarmed; otherwise it holds the epoch millis of the first dissolve click.
     */
    private long dissolveArmedAt;

    /**
     * @param contents     formatted grave content lines
     * @param markerId     grave marker UUID, used to remove this grave when it is dissolved
     * @param x            grave X coordinate
     * @param y            grave Y coordinate
     * @param z            grave Z coordinate
     * @param dim          dimension name
     * @param locationOnly true when contents only contain the coordinates
     * @param timerSeconds remaining auto-clear time in seconds; {@code -1} = no timer
     */
    public GraveCompassScreen(String contents, UUID markerId, int x, int y, int z, String dim,
                               boolean locationOnly, int timerSeconds) {
        super(Component.translatable("screen.better_revive.grave_contents"), WIDTH, HEIGHT);
        this.contents = contents == null ? "" : contents;
        this.markerId = markerId;
        this.graveX = x;
        this.graveY = y;
        this.graveZ = z;
        this.dimension = dim;
        this.locationOnly = locationOnly;
        // The multiplication is done in long, so large second counts cannot overflow int; 90 s
        // gives now + 90000.
        this.timerDeadlineMs = timerSeconds < 0 ? -1L
                : System.currentTimeMillis() + timerSeconds * 1000L;
    }

    @Override
    protected void init() {
        // init runs again on resize and recreates the button with its normal label, so the armed
        // state is cleared to match.
        dissolveArmedAt = 0L;
        prepareRows();
        maxVisibleRows = Math.max(1, (LIST_HEIGHT - 24) / ROW_HEIGHT);
        // scrollOffset survives re-init, so it is clamped to the new range; 20 rows with 14
        // visible allow offsets 0 to 6.
        scrollOffset = Math.min(scrollOffset, Math.max(0, rows.length - maxVisibleRows));

        int left = uiLeft(), top = uiTop();

        dissolveButton = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.better_revive.dissolve"),
                btn -> {
                    long now = System.currentTimeMillis();
                    // The first click, or a click after the window has passed, only arms and
                    // relabels the button. A click within the window sends the dissolve request
                    // for markerId and closes the screen.
                    if (dissolveArmedAt == 0L || now - dissolveArmedAt > DISSOLVE_CONFIRM_WINDOW_MS) {
                        dissolveArmedAt = now;
                        btn.setMessage(Component.translatable("screen.better_revive.dissolve_confirm"));
                    } else {
                        ModNetworking.sendToServer(new ModNetworking.GraveDissolvePayload(markerId));
                        onClose();
                    }
                })
                .bounds(left + 170, top + 326, 280, 24).build());

        this.addRenderableWidget(Button.builder(Component.translatable("screen.better_revive.close"),
                        btn -> onClose())
                .bounds(left + 240, top + 360, 140, 22).build());
    }

    private void prepareRows() {
        // Empty contents yield no source lines instead of one empty line.
        String[] sourceLines = this.contents.isEmpty() ? new String[0] : this.contents.split("\\n");
        this.actualItemCount = 0;
        this.actualXp = 0;
        for (String sourceLine : sourceLines) {
            if (sourceLine.contains("§7- §f")) {
                // The marker is six characters long, so rest starts at the item text. For "§7-
                // §f3x Bread", rest is "3x Bread" and 3 is added; a line without a leading count,
                // or with an unparsable one, adds 1.
                String rest = sourceLine.substring(sourceLine.indexOf("§7- §f") + 6);
                int countEnd = rest.indexOf("x ");
                if (countEnd > 0) {
                    try { this.actualItemCount += Integer.parseInt(rest.substring(0, countEnd)); }
                    catch (NumberFormatException e) { this.actualItemCount++; }
                } else {
                    this.actualItemCount++;
                }
            }
            String plain = stripLegacy(sourceLine);
            int xpIndex = plain.indexOf("XP:");
            if (xpIndex >= 0) {
                try {
                    // Everything from the first character that is not a digit or minus is dropped,
                    // so "XP: 42 levels" gives 42. A later XP line overwrites an earlier one, and
                    // a parse failure leaves 0.
                    this.actualXp = Integer.parseInt(plain.substring(xpIndex + 3).trim()
                            .replaceAll("[^0-9-].*$", ""));
                } catch (NumberFormatException e) { this.actualXp = 0; }
            }
        }
        // The second pass builds the display rows; pendingItems buffers consecutive item lines so
        // they can be paired.
        List<ContentRow> built = new ArrayList<>();
        List<String> pendingItems = new ArrayList<>();
        for (String sourceLine : sourceLines) {
            String line = stripLegacy(sourceLine);
            if (this.locationOnly) {
                // Location-only text skips pairing and XP handling; every line goes to the
                // full-width branch.
                line = line.replaceFirst("^\\[BetterRevive]\\s*", "");
            }
            // The XP line only ends the current item run and adds no row, because its value is
            // already shown in the header.
            if (!this.locationOnly && line.contains("XP:")) {
                flushItems(pendingItems, built);
            } else if (!this.locationOnly && line.trim().startsWith("- ")) {
                pendingItems.add(line.trim());
            } else {
                flushItems(pendingItems, built);
                if (line.isBlank()) {
                    // Leading blank lines and runs of blank lines collapse, so at most one blank
                    // row separates sections.
                    if (!built.isEmpty() && !built.get(built.size() - 1).isBlank()) {
                        built.add(ContentRow.full(""));
                    }
                } else {
                    // Wrap width is 572 - 40 = 532 px.
                    addWrappedRows(line, LIST_WIDTH - 40, built);
                }
            }
        }
        // Items at the very end still need flushing.
        flushItems(pendingItems, built);

        // Addon-provided lines are appended after the grave contents as full-width rows.
        int rem = this.timerDeadlineMs < 0L ? -1
                : (int) Math.max(0L, (this.timerDeadlineMs - System.currentTimeMillis() + 999L) / 1000L);
        GraveScreenContext ctx = new GraveScreenContext(this.markerId, this.graveX, this.graveY,
                this.graveZ, this.dimension, this.contents, rem);
        BetterReviveClientApi.graveScreenExtensions().forEach(ext -> {
            // Each extension is isolated: its failure is logged and the others still run. Null
            // lists and null lines are skipped.
            try {
                List<Component> extra = ext.extraLines(ctx);
                if (extra != null) {
                    for (Component line : extra) {
                        if (line != null) {
                            addWrappedRows(line.getString(), LIST_WIDTH - 40, built);
                        }
                    }
                }
            } catch (Throwable t) {
                BetterRevive.LOGGER.error("Grave screen extension {} failed", ext.id(), t);
            }
        });

        // Trailing blank rows are dropped. At least one row is kept so that rendering and the
        // scrollbar's division by rows.length always have a non-empty array.
        while (!built.isEmpty() && built.get(built.size() - 1).isBlank()) {
            built.remove(built.size() - 1);
        }
        if (built.isEmpty()) {
            built.add(ContentRow.full(""));
        }
        this.rows = built.toArray(ContentRow[]::new);
    }

    /**
     * One item gets a single centered cell; more are paired left and right. An odd count pads the
     * last row with "", so three items give [a, b] and [c, ""], keeping half-width columns.
     */
    private static void flushItems(List<String> pendingItems, List<ContentRow> out) {
        if (pendingItems.isEmpty()) return;
        if (pendingItems.size() == 1) {
            out.add(ContentRow.items(List.of(pendingItems.get(0))));
            pendingItems.clear();
            return;
        }
        for (int i = 0; i < pendingItems.size(); i += 2) {
            String left = pendingItems.get(i);
            String right = i + 1 < pendingItems.size() ? pendingItems.get(i + 1) : "";
            out.add(ContentRow.items(List.of(left, right)));
        }
        pendingItems.clear();
    }

    private void addWrappedRows(String line, int maxWidth, List<ContentRow> out) {
        List<String> wrapped = new ArrayList<>();
        wrap(line, maxWidth, wrapped);
        for (String wrappedLine : wrapped) out.add(ContentRow.full(wrappedLine));
    }

    /**
     * Greedy word wrap by font pixel width. Whitespace runs become single spaces, and a single
     * word wider than maxWidth stays whole on its own line. A blank input yields one empty line.
     */
    private void wrap(String line, int maxWidth, List<String> out) {
        if (line.isBlank()) { out.add(""); return; }
        StringBuilder current = new StringBuilder();
        for (String word : line.trim().split("\\s+")) {
            String probe = current.isEmpty() ? word : current + " " + word;
            if (!current.isEmpty() && this.font.width(probe) > maxWidth) {
                out.add(current.toString());
                current.setLength(0);
            }
            if (!current.isEmpty()) current.append(' ');
            current.append(word);
        }
        if (!current.isEmpty()) out.add(current.toString());
    }

    @Override
    public void tick() {
        super.tick();
        // auto-disarm the confirmation state if the second click never came
        if (dissolveArmedAt != 0L
                && System.currentTimeMillis() - dissolveArmedAt > DISSOLVE_CONFIRM_WINDOW_MS
                && dissolveButton != null) {
            dissolveArmedAt = 0L;
            dissolveButton.setMessage(Component.translatable("screen.better_revive.dissolve"));
        }
        // close when the compass is not in the inventory anymore (e.g. dropped / dissolved)
        net.minecraft.client.player.LocalPlayer localPlayer = minecraft == null ? null : minecraft.player;
        if (localPlayer == null) return;
        boolean hasCompass = false;
        // Every inventory slot is scanned; the screen closes when none holds a grave compass.
        for (int slot = 0; slot < localPlayer.getInventory().getContainerSize(); slot++) {
            ItemStack stack = localPlayer.getInventory().getItem(slot);
            if (GraveCompassItem.isGraveCompass(stack)) {
                hasCompass = true;
                break;
            }
        }
        if (!hasCompass) onClose();
    }

    @Override
    protected boolean mouseScrolledInReviveUi(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        int listX = uiLeft() + 24;
        int listY = uiTop() + 72;
        // Wheel events count only inside the list rectangle.
        if (mouseX < listX || mouseX >= listX + LIST_WIDTH
                || mouseY < listY || mouseY >= listY + LIST_HEIGHT) return false;
        // Only the sign is used, so each event moves one row whatever its magnitude. A positive
        // (upward) value lowers the offset. The result is true only when the offset actually
        // changed.
        int amount = (int) Math.signum(verticalScroll);
        int max = Math.max(0, rows.length - maxVisibleRows);
        if (amount == 0 || max == 0) return false;
        int before = this.scrollOffset;
        this.scrollOffset = Math.max(0, Math.min(max, this.scrollOffset - amount));
        return this.scrollOffset != before;
    }

    @Override
    protected void extractReviveRenderState(GuiGraphicsExtractor graphics,
                                            int mouseX, int mouseY, float partialTick) {
        int left = uiLeft(), top = uiTop();
        ReviveUi.frame(graphics, left, top, WIDTH, HEIGHT, ReviveUi.PANEL);
        Component title = Component.translatable("screen.better_revive.grave_title",
                formatDimName(dimension), graveX, graveY, graveZ);
        graphics.centeredText(this.font, ReviveUi.fit(this.font, stripLegacy(title.getString()), WIDTH - 56),
                left + WIDTH / 2, top + 20, ReviveUi.HEADING);
        String contentsLabel = stripLegacy(Component.translatable("screen.better_revive.grave_contents")
                .getString());
        graphics.centeredText(this.font, contentsLabel + " " + actualItemCount + "   XP: " + actualXp,
                left + WIDTH / 2, top + 42, ReviveUi.TEXT);
        String timeLabel = stripLegacy(Component.translatable("grave.better_revive.time_left").getString());
        graphics.centeredText(this.font, "⏱ " + timeLabel + ": " + formattedRemainingTime(),
                left + WIDTH / 2, top + 57, remainingTimeColor());
        int listX = left + 24;
        int listY = top + 72;
        graphics.fill(listX, listY, listX + LIST_WIDTH, listY + LIST_HEIGHT, 0xCC111822);
        graphics.fill(listX, listY, listX + LIST_WIDTH, listY + 2, ReviveUi.DIVIDER);
        int maxOffset = Math.max(0, rows.length - maxVisibleRows);
        int visible = Math.max(0, Math.min(maxVisibleRows, rows.length - scrollOffset));
        // The first row sits 16 px below the list top, and each following row is ROW_HEIGHT lower.
        int y = listY + 16;
        int contentWidth = LIST_WIDTH - 52;
        for (int i = 0; i < visible; i++) {
            ContentRow entry = rows[scrollOffset + i];
            int rowY = y + i * ROW_HEIGHT;
            int columns = Math.max(1, entry.cells().size());
            // Content width is 520 px. Two columns get 260 px each, and rowStart = listX + (572 -
            // 520) / 2 = listX + 26, which centers the row.
            int cellWidth = contentWidth / columns;
            int rowWidth = cellWidth * columns;
            int rowStart = listX + (LIST_WIDTH - rowWidth) / 2;
            for (int column = 0; column < entry.cells().size(); column++) {
                String cell = entry.cells().get(column);
                int centerX = rowStart + column * cellWidth + cellWidth / 2;
                // Each cell is trimmed to its cell width minus 12 px, but never below 24 px.
                graphics.centeredText(this.font, ReviveUi.fit(this.font, cell, Math.max(24, cellWidth - 12)),
                        centerX, rowY, lineColor(cell));
            }
        }
        if (maxOffset > 0) {
            int trackX = listX + LIST_WIDTH - 10;
            int trackY = listY + 8;
            int trackHeight = LIST_HEIGHT - 16;
            // The thumb is proportional with a 24 px minimum. With a 210 px track, 14 of 28 rows
            // visible gives a 105 px thumb that travels 105 px over offsets 0 to 14.
            int thumbHeight = Math.max(24, trackHeight * maxVisibleRows / rows.length);
            int thumbTravel = Math.max(0, trackHeight - thumbHeight);
            int thumbY = trackY + scrollOffset * thumbTravel / maxOffset;
            graphics.fill(trackX, trackY, trackX + 4, trackY + trackHeight, 0xFF293442);
            graphics.fill(trackX, thumbY, trackX + 4, thumbY + thumbHeight, 0xFFD3B981);
        }
        this.extractReviveChildren(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Formats the remaining cleanup time as {@code MM:SS} (or {@code H:MM:SS} when an hour
     * or more is left).
     */
    private String formattedRemainingTime() {
        long total = remainingSeconds();
        if (total < 0L) return "--:--";
        long hours = total / 3600L;
        long minutes = (total % 3600L) / 60L;
        long seconds = total % 60L;
        if (hours > 0L) {
            // 3725 s gives "1:02:05"; 125 s gives "02:05".
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /** Returns a color for the timer line so it warns when little time is left. */
    private int remainingTimeColor() {
        long seconds = remainingSeconds();
        if (seconds < 0L) return ReviveUi.MUTED;
        // Warning colours start at 30 seconds or less and at 60 seconds or less; no timer uses the
        // muted colour.
        if (seconds <= 30L) return 0xFFFF6B6B;
        if (seconds <= 60L) return 0xFFFFC857;
        return 0xFF70D6E8;
    }

    /** Remaining whole seconds, or {@code -1} when the grave has no timer. */
    private long remainingSeconds() {
        if (this.timerDeadlineMs < 0L) return -1L;
        long remaining = Math.max(0L, this.timerDeadlineMs - System.currentTimeMillis());
        // Rounds up, so 1 ms left shows as 1 second and 0 appears only at or after the deadline.
        return (remaining + 999L) / 1000L;
    }

    private int lineColor(String line) {
        // Location-only screens draw every line in the section colour. Otherwise lines starting
        // with the two section symbols are highlighted, and empty or parenthesised lines are
        // muted.
        if (locationOnly) return ReviveUi.SECTION;
        String trimmed = line.trim();
        if (trimmed.startsWith("⚔") || trimmed.startsWith("✦")) return ReviveUi.SECTION;
        if (trimmed.isEmpty() || trimmed.startsWith("(")) return ReviveUi.MUTED;
        return ReviveUi.TEXT;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private static String stripLegacy(String value) {
        // Removes "§" plus one legacy Minecraft formatting code character in either case; other
        // "§" sequences are left in place.
        return value == null ? "" : value.replaceAll("§[0-9A-FK-ORa-fk-or]", "");
    }

    private static String formatDimName(String dim) {
        if (dim == null || dim.isEmpty()) return "?";
        // Drops the namespace and title-cases underscore-separated words, so
        // "minecraft:the_nether" becomes "The Nether". Empty parts from doubled underscores are
        // skipped.
        String raw = dim.contains(":") ? dim.substring(dim.indexOf(':') + 1) : dim;
        String[] parts = raw.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    private record ContentRow(List<String> cells) {
        private ContentRow {
            // List.copyOf makes each row's cells unmodifiable and rejects null cells.
            cells = List.copyOf(cells);
        }

        private static ContentRow full(String line) {
            return new ContentRow(List.of(line));
        }

        private static ContentRow items(List<String> cells) {
            return new ContentRow(cells);
        }

        /**
         * True when every cell is blank, so a padded item row ["", ""] also counts as blank when
         * trimming and collapsing.
         */
        private boolean isBlank() {
            for (String cell : cells) {
                if (!cell.isBlank()) return false;
            }
            return true;
        }
    }
}
