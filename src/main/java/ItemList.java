/*
 * Lays out, navigates and paints a vertical list of MenuItem entries below an optional header icon
 * and text line. Items come from add or addItem, and addItem wraps text into one item per line.
 * updateSelection then fits a window of items from firstVisible and picks the first selectable
 * one. handleKey moves the selection through moveSelection, cycles option values on select-type
 * items, and hands the activated item or soft-key command to the Screen listener. paint draws the
 * header, title, soft-key labels, scroll borders and the visible items, and while animating it
 * runs a thread that repaints the shared canvas about every 100 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * thread, running, canvas and title are static and shared by every list. A second animating list
 * reuses the running thread, and painting any list that is not animating clears thread, which
 * stops it.
 */
public final class ItemList implements Runnable {
    public static Thread thread;
    public static boolean running;
    public Screen listener;
    public static Screen canvas;
    public static Display display;
    public boolean focused;
    public MenuItem leftCommand;
    public MenuItem rightCommand;
    private String leftLabel;
    private String rightLabel;
    private Image leftIcon;
    private Image rightIcon;
    /**
     * Anchor bits for items. paint masks them with 0xd for horizontal and 0x70 for vertical, so 24
     * gives horizontal 8 and vertical 16.
     */
    public int alignment = 24;
    public final int topInset;
    public int textWidth;
    /**
     * Shortens the layout height and also shifts the painted items down by the same amount.
     */
    public int scrollY;
    public Vector items;
    public Vector[] itemGroups;
    public int lastIndex;
    public boolean scrollable;
    public boolean wrapAround;
    public MenuItem selectedItem;
    public int selectedIndex;
    /**
     * Index of the first item in the painted window.
     */
    private int firstVisible;
    /**
     * Number of items that fit from firstVisible; it stays -1 until layoutItems first runs.
     */
    private int visibleCount;
    public int width;
    public int height;
    /**
     * A positive value replaces height - scrollY as the layout limit; -1 leaves it unused.
     */
    public int fixedHeight;
    public boolean animating;
    public int topIconIndex;
    public int topTextIndex;
    /**
     * Bit 0x20 lets moveSelection reach any item instead of at most one past the window. Bit 2
     * forces anchor 2 on select-type items, and bit 0x80 skips the highlight offset block in
     * paint.
     */
    public int flags;
    public static String title;

    /**
     * height ends up as the room left for items. Example: 200 with a 30-pixel icon and a 12-pixel
     * text line gives 200 - 30 - 12 - 4 = 154. paint translates by these same amounts, so the two
     * must stay in step.
     */
    public ItemList(int width, int initialHeight, int topIconIndex, int topTextIndex) {
        topInset = 0;
        textWidth = 0;
        scrollY = 0;
        items = new Vector();
        selectedIndex = -1;
        visibleCount = -1;
        fixedHeight = -1;
        this.topIconIndex = -1;
        this.topTextIndex = -1;
        this.width = width;
        height = initialHeight;
        if (topIconIndex >= 0) {
            this.topIconIndex = topIconIndex;
            height -= GMIDlet.getImageHeight(topIconIndex);
        }
        if (topTextIndex >= 0) {
            this.topTextIndex = topTextIndex;
            height -= BitmapFont.getLineHeight(0);
        }
        if (topTextIndex >= 0 || topIconIndex >= 0) {
            height -= 4;
        }
        // paint shifts item content right by this amount.
        textWidth = width - 5;
    }

    /**
     * Also sets the container back-reference. addItem sets it for single items but not for wrapped
     * text lines.
     */
    public final void add(MenuItem item) {
        items.addElement(item);
        item.container = this;
    }

    public final MenuItem addItem(int type, Object value) {
        return addItem(type, value, 2);
    }

    /**
     * Non-text types, or a null value, become one item with the given anchor. Type 2 text is split
     * on '\n' and each segment is wrapped, with each line becoming a type-1 item with a y gap of
     * 8. A String[] adds each element the same way. The text forms return null.
     */
    public final MenuItem addItem(int type, Object value, int anchor) {
        MenuItem item;
        String text;
        if (type != 2 || value == null) {
            item = new MenuItem(type, null, value);
            item.anchor = (byte) anchor;
            items.addElement(item);
            item.container = this;
            return item;
        }

        if (value instanceof String) {
            int i;
            String[] lines;
            text = (String) value;
            // An empty string still adds one blank type-1 line with a 2-pixel gap.
            if (text.length() == 0) {
                item = new MenuItem(1, null, " ");
                item.anchor = (byte) anchor;
                item.y = 2;
                items.addElement(item);
                return null;
            }

            i = 0;
            int n = text.indexOf("\n");
            if (n < 0) {
                n = text.length();
            }

            while (i < text.length()) {
                // Empty segments, such as the one between two consecutive newlines, add no lines.
                lines = i < n ? wrapText(text.substring(i, n), width - 0, anchor) : new String[0];
                for (int j = 0; j < lines.length; j++) {
                    item = new MenuItem(1, null, lines[j]);
                    item.anchor = (byte) anchor;
                    item.y = 8;
                    items.addElement(item);
                }

                // Steps past the newline and finds the next one. Trace for "ab\ncd": segments
                // [0,2) and [3,5) are wrapped, then i = 6 ends the loop.
                n = (i = n + 1);
                n = text.indexOf("\n", i);
                if (n < 0) {
                    n = text.length();
                }
            }

        } else {
            int length, j;
            for (length = ((String[]) value).length, j = 0; j < length; ++j) {
                addItem(2, ((String[]) value)[j], anchor);
            }
        }

        return null;
    }

    /**
     * Resets the window to the top and selects the first selectable item among those that fit; if
     * there is none, the last visible item is selected. Example: [label, label, option] selects
     * index 2, and three labels also end on 2. On an empty list selectedIndex becomes -1 and
     * selectedItem keeps its old value. The listener receives both the previous and the new item.
     */
    public final void updateSelection() {
        firstVisible = 0;
        selectedIndex = -1;
        layoutItems();
        int min = Math.min(visibleCount, items.size());
        while (++selectedIndex < min && !((MenuItem) items.elementAt(selectedIndex)).isSelectable()) {
        }

        if (selectedIndex == min) {
            selectedIndex = min - 1;
        }

        MenuItem item = selectedItem;
        if (selectedIndex >= 0) {
            selectedItem = (MenuItem) items.elementAt(selectedIndex);
        }

        updateLabels();
        if (selectedItem != null && listener != null) {
            listener.selectionChanged(this, item, selectedItem);
        }
    }

    //====== visible item
    private void layoutItems() {
        // Counts how many items from firstVisible fit in the limit minus one line height plus 2.
        // Example: limit 100 with line height 10 leaves 88; items of height plus gap 30 sum to 30,
        // 60, then 90 > 88, so visibleCount is 2. If all items fit, visibleCount covers every
        // remaining item.
        int used = 0;
        int n = items.size();
        int limit = height - scrollY;
        if (fixedHeight > 0) {
            limit = fixedHeight;
        }

        int h = BitmapFont.getLineHeight(0) - -2;

        // available height
        limit -= h;

        // start index
        int index = firstVisible;

        // loop items
        if (!items.isEmpty()) {
            for (; index < n; index++) {
                MenuItem item = (MenuItem) items.elementAt(index);

                // item height
                int itemHeight = item.getHeight() + item.y;

                // accumulate
                used += itemHeight;

                // stop if overflow
                if (used > limit) {
                    break;
                }
            }
        }

        // update visibleCount
        visibleCount = index - firstVisible;
    }

    /**
     * Skips non-selectable items, but by default only as far as one item beyond the window on
     * either side, so it can stop on a non-selectable item at that limit. The window then scrolls
     * to keep the selection visible. The listener is notified even when the selection did not
     * change.
     */
    private void moveSelection(boolean backward) {
        if (items.isEmpty()) {
            return;
        }

        // store previous item
        MenuItem oldItem = selectedItem;

        // compute visible bounds
        int first = 0;
        int last = firstVisible + visibleCount - 1;

        if (backward) {
            // -------- PREVIOUS ITEM --------

            first = Math.max(first, firstVisible - 1);

            if ((flags & 0x20) != 0) {
                first = 0;
            }

            while (selectedIndex > first) {
                selectedIndex--;

                // skip non-selectable items
                MenuItem item = (MenuItem) items.elementAt(selectedIndex);
                if (item.isSelectable()) {
                    break;
                }
            }

            // Scrolling up puts the new item at the top of the window and lays out again from
            // there.
            if (selectedIndex < firstVisible) {
                firstVisible = selectedIndex;
                layoutItems();
            }

        } else {
            // -------- NEXT ITEM --------

            int limit = Math.min(items.size() - 1, last + 1);

            if ((flags & 0x20) != 0) {
                limit = items.size() - 1;
            }

            while (selectedIndex < limit) {
                selectedIndex++;

                // skip non-selectable items
                MenuItem item = (MenuItem) items.elementAt(selectedIndex);
                if (item.isSelectable()) {
                    break;
                }
            }

            // Scrolls down one item at a time, laying out at each step, until last reaches the
            // selection. Item heights differ, so one step may not be enough.
            while (selectedIndex > last) {
                firstVisible++;
                layoutItems();
                last = firstVisible + visibleCount - 1;
            }
        }

        selectedItem = (MenuItem) items.elementAt(selectedIndex);

        // update labels and notify listener
        updateLabels();
        if (listener != null) {
            listener.selectionChanged(this, oldItem, selectedItem);
        }
    }

    //====== softkey labels update
    public final void updateLabels() {
        // 1. reset labels
        leftLabel = null;
        rightLabel = null;

        // 2. update softkey labels based on selected item
        if (selectedItem != null) {
            // custom top item has priority
            if (leftCommand != null && leftCommand.type == 4) {
                // icon-based top item
                leftLabel = Screen.texts[20];
                // leftIcon is assigned only here, and paint draws it in place of leftLabel when it
                // is present.
                leftIcon = (Image) leftCommand.value;

            } else if (leftCommand != null && leftCommand.type == 1) {
                // string-based top item
                leftLabel = (String) leftCommand.value;

            } else if (selectedItem.type == 0) {
                // select-one element
                if (selectedItem.value instanceof String ||
                        selectedItem.value instanceof MenuItem ||
                        selectedItem.values != null) {

                    // explicit select / default string based
                    if (selectedItem.labelIndex == -1) {
                        leftLabel = Screen.texts[12];

                    } else {
                        leftLabel = Screen.texts[13];
                    }

                } else {
                    leftLabel = Screen.texts[13];
                }

            } else if (selectedItem.type == 8) {
                // additional select-one type (shares select label)
                leftLabel = Screen.texts[12];
            }
        }

        // 3. fallbacks
        if (leftLabel == null) {
            // Any case above that set nothing, including having no selection, falls back to the
            // left command's own label.
            leftLabel = labelFor(leftCommand);
        }

        // The right label is withheld while the selected item is hidden; handleKey applies the
        // same rule to the right command.
        if (rightLabel == null && (selectedItem == null || !selectedItem.hidden)) {
            rightLabel = labelFor(rightCommand);
        }
    }

    // helper: return standard label for command item (top/bottom)
    private static String labelFor(MenuItem item) {
        // Returns null for a null item or for any type other than 0 and 3.
        if (item != null) {
            // simple command label
            if (item.type == 0) {
                if (item.value instanceof String) {
                    return (String) item.value;
                }
                return Screen.texts[item.values[0]];
            }

            // command-based label
            if (item.type == 3) {
                return Screen.texts[item.values[0]];
            }
        }
        return null;
    }

    //====== key navigation / key action
    public final void handleKey(int key) {
        // Produces at most one result. It is the select-type item when an accepted key hits it,
        // otherwise the left command for an accept key, otherwise the right command for
        // keyCodes[12]. Up and down navigation is ignored while focused.
        MenuItem result = null;

        // navigation keys
        if ((key == GMIDlet.keyCodes[8] || key == 56) && !focused) {
            // Besides keyCodes[8], the character code 56 ('8') also moves down, and 50 ('2') moves
            // up.
            moveSelection(false);
            canvas.repaint();

        } else if ((key == GMIDlet.keyCodes[7] || key == 50) && !focused) {
            moveSelection(true);
            canvas.repaint();

        } else {
            // select-one navigation (left/right, etc.)
            if (selectedItem != null &&
                    (selectedItem.type == 0 || selectedItem.type == 8)) {

                // 53 is '5'. Any accepted key makes the item the result, so cycling an option also
                // activates it.
                if (key == GMIDlet.keyCodes[9] ||
                        key == GMIDlet.keyCodes[10] ||
                        key == GMIDlet.keyCodes[4] ||
                        key == GMIDlet.keyCodes[11] ||
                        key == GMIDlet.keyCodes[3] ||
                        key == 53) {

                    result = selectedItem;

                    // enum-based select
                    if (selectedItem.value instanceof Object[] &&
                            selectedItem.type == 0) {

                        // keyCodes[9] steps back; every other accepted key steps forward.
                        // Both wrap around the option count.
                        if (key == GMIDlet.keyCodes[9]) {
                            // Example with 3 options: stepping back from index 0 gives 2, and
                            // stepping forward from index 2 gives 0.
                            selectedItem.index--;
                            if (selectedItem.index < 0) {
                                selectedItem.index = (short)
                                        (((Object[]) selectedItem.value).length - 1);
                            }

                        } else {
                            selectedItem.index++;
                            if (selectedItem.index ==
                                    ((Object[]) selectedItem.value).length) {
                                selectedItem.index = 0;
                            }
                        }

                    } else if (selectedItem.values != null
                            && selectedItem.values.length > 1
                            && selectedItem.type == 0) {

                        if (key == GMIDlet.keyCodes[9]) {
                            selectedItem.index--;
                            if (selectedItem.index < 0) {
                                selectedItem.index = (short)
                                        (selectedItem.values.length - 1);
                            }

                        } else {
                            selectedItem.index++;
                            if (selectedItem.index >=
                                    selectedItem.values.length) {
                                selectedItem.index = 0;
                            }
                        }

                    } else if (key == GMIDlet.keyCodes[9]
                            || key == GMIDlet.keyCodes[10]) {
                        // On an item with nothing to cycle, keyCodes[9] and keyCodes[10] do
                        // nothing, while the other accepted keys still activate it.
                        result = null;
                    }
                }

                // Repaints on any key while a select-type item is selected, whether or not the key
                // matched.
                canvas.repaint();
            }
        }

        // top key (OK / soft key)
        if (result == null) {
            if (key == GMIDlet.keyCodes[11] ||
                    key == GMIDlet.keyCodes[3] ||
                    key == GMIDlet.keyCodes[4] ||
                    (!focused && key == 53)) {

                if (leftCommand != null) {
                    result = leftCommand;
                }
            }
        }

        // bottom key
        if (result == null && key == GMIDlet.keyCodes[12]) {
            if (rightCommand != null && !focused) {
                if (selectedItem == null || !selectedItem.hidden) {
                    result = rightCommand;
                }
            }
        }

        // handle nested list
        if (result != null && result.type == 3) {
            // For a type 3 result the listener is told first and then the list held in value is
            // shown. Clearing result keeps the listener from being told twice.
            if (listener != null) {
                listener.itemActivated(result, this);
            }

            canvas.show((ItemList) result.value);
            result = null;
        }

        // notify listener
        if (result != null && listener != null) {
            listener.itemActivated(result, this);
        }
    }

    //====== paint
    public final void paint(Graphics graphics) {

        int baseX;
        int baseY;
        int i;
        int j;
        int k;
        int rightAnchor;

        // Starts the repaint thread once while animating. Clearing or replacing the field makes
        // run() exit on its next check.
        if (animating) {
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }

        } else {
            thread = null;
        }

        // 1. draw top icon if present
        if (topIconIndex >= 0) {
            // The header is centred on the list. Each part is followed by a translation equal to
            // the height the constructor took off.
            baseX = width >> 1;
            baseY = 4;

            GMIDlet.drawStoredImage(
                    topIconIndex,
                    baseX,
                    baseY,
                    17
            );

            graphics.translate(
                    0,
                    GMIDlet.getImageHeight(topIconIndex)
            );
        }

        // 2. draw top text if present
        if (topTextIndex >= 0) {
            baseX = width >> 1;
            baseY = 4;

            k = 16734464;
            graphics.setColor(k);

            k = 17;

            BitmapFont.drawText(
                    0,
                    Screen.texts[topTextIndex],
                    baseX,
                    baseY,
                    k
            );

            graphics.translate(
                    0,
                    BitmapFont.getLineHeight(0)
            );
        }

        // 3. extra top padding if any top header exists
        if (topIconIndex >= 0 || topTextIndex >= 0) {
            graphics.translate(
                    0,
                    4
            );
        }

        // 4. draw list title if present
        if (title != null) {
            baseX = width >> 1;
            // Example: height 154 with a font-2 line height of 10 puts the title at y = 154 + 2 -
            // 20 = 136.
            baseY = height
                    - -2
                    - (
                    BitmapFont.getLineHeight(2) << 1
            );

            k = 17;

            BitmapFont.drawText(
                    2,
                    title,
                    baseX,
                    baseY,
                    k
            );
        }

        // 5. draw soft-key labels (Texts / Images)
        if (leftLabel != null || rightLabel != null) {
            // The left x cancels the current translation, so the left label lands at screen x 1.
            // The values 36 and 40 are passed as anchors; for drawImage they mean LEFT|BOTTOM and
            // RIGHT|BOTTOM.
            baseX = -graphics.getTranslateX() + 1;
            baseY = 36;

            j = graphics.getTranslateX()
                    + Screen.screenWidth
                    - 1;

            rightAnchor = 40;

            // When keyCodes[11] equals keyCodes[1], the positions and anchors swap, so each label
            // draws on the opposite side.
            if (
                    GMIDlet.keyCodes[11]
                            == GMIDlet.keyCodes[1]
            ) {
                int tmp = baseX;
                baseX = j;
                j = tmp;

                tmp = baseY;
                baseY = rightAnchor;
                rightAnchor = tmp;
            }

            // left label (Image preferred)
            if (leftIcon != null) {
                graphics.drawImage(
                        leftIcon,
                        baseX,
                        height
                                - 2
                                - leftIcon.getHeight()
                                - 3,
                        baseY
                );

            } else if (leftLabel != null) {
                BitmapFont.drawText(
                        0,
                        leftLabel,
                        baseX,
                        height
                                - -2
                                - 3,
                        baseY
                );
            }

            // right label (Image preferred)
            if (rightIcon != null) {
                graphics.drawImage(
                        rightIcon,
                        j,
                        height
                                - 2
                                - rightIcon.getHeight()
                                - 3,
                        rightAnchor
                );

            } else if (rightLabel != null) {
                BitmapFont.drawText(
                        0,
                        rightLabel,
                        j,
                        height
                                - -2
                                - 3,
                        rightAnchor
                );
            }
        }

        // 6. draw scroll indicators
        OptionsScreen.drawBorders(
                this,
                hasNext(),
                hasPrevious(),
                scrollable,
                wrapAround
        );

        // shift for list content
        graphics.translate(
                textWidth,
                scrollY
        );

        // 7. loop visible items
        i = visibleCount;
        j = firstVisible;

        while (j < items.size()) {

            MenuItem item = (MenuItem) items.elementAt(j);

            boolean selected =
                    selectedItem != null
                            && item == selectedItem
                            && (
                            selectedItem.type == 0
                                    || selectedItem.type == 8
                                    || selectedItem.type == 9
                    );

            // selection highlight offsets (nothing is drawn here)
            if (selected && (flags & 0x80) == 0) {

                int savedX = graphics.getTranslateX();
                int savedY = graphics.getTranslateY();

                graphics.translate(-savedX, -savedY);

                int yOffset = item.y + (item.getHeight() >> 2);

                if (item.labelIndex != -1) {
                    yOffset += (
                            BitmapFont.getLineHeight(2)
                                    + 0
                    ) >> 1;
                }

                int w2 = width / 5;

                int y = savedY + yOffset + 2;
                int x = width - w2 + 0;

                // restore translation
                graphics.translate(
                        savedX - graphics.getTranslateX(),
                        savedY - graphics.getTranslateY()
                );
            }

            // Force anchor behavior for select elements
            if (item.type == 0
                    || item.type == 8
                    || item.type == 9) {

                // Under flag 2 every select-type item gets anchor 2. Otherwise the selected item
                // uses defaultAnchor and the rest use initialAnchor, so an item gets its
                // initialAnchor back when the selection leaves it.
                if (j == selectedIndex) {
                    if ((flags & 2) != 0) {
                        item.anchor = 2;
                    } else {
                        item.anchor = item.defaultAnchor;
                    }

                } else {
                    if ((flags & 2) != 0) {
                        item.anchor = 2;
                    } else {
                        item.anchor = item.initialAnchor;
                    }
                }
            }

            // Reset clipping before item paint
            graphics.setClip(
                    -graphics.getTranslateX(),
                    -graphics.getTranslateY(),
                    canvas.getWidth(),
                    canvas.getHeight()
            );

            // Pre-layout hints for selected item
            if (item == selectedItem) {

                // The hints hold the selected item's screen position (current translation plus
                // item.x and item.y) and its size in spacingX and spacingY. Example with the
                // default alignment 24: the horizontal bits are 8, so widthHint moves left by the
                // full width; the vertical bits are 16, which match no case, so heightHint is
                // unchanged.
                int itemWidth = item.getWidth();
                int itemHeight = item.getHeight();

                // absolute positioning hints
                item.widthHint = (short)
                        (graphics.getTranslateX() + item.x);

                item.heightHint = (short)
                        (graphics.getTranslateY() + item.y);

                // force size before paint
                item.spacingX = (short) itemWidth;
                item.spacingY = (short) itemHeight;

                // horizontal alignment adjustment
                int hAlign = alignment & 0xd;
                int vAlign = alignment & 0x70;

                switch (hAlign) {
                    case 1: // center
                        item.widthHint -= item.spacingX / 2;
                        break;
                    case 8: // right
                        item.widthHint -= item.spacingX;
                        break;
                }

                // vertical alignment adjustment
                switch (vAlign) {
                    case 32: // bottom
                        item.heightHint -= item.spacingY;
                        break;
                }
            }

            // Paint item content via MenuItem
            item.paint(graphics, alignment);

            // advance Y by item height
            graphics.translate(
                    0,
                    item.y + item.getHeight()
            );

            // Stops after visibleCount items. When visibleCount is 0 or -1 the countdown never
            // reaches zero, so every remaining item is drawn.
            if (--i == 0) {
                break;
            }

            j++;
        }

    }

    /**
     * Returns s as one line when BitmapFont measures it within maxWidth. Otherwise splitLines
     * breaks it using its own width of 150, starting from an empty vector.
     */
    public static String[] wrapText(String s, int maxWidth, int font) {
        if (BitmapFont.measureText(font, s) > maxWidth) {
            return splitLines(new Vector(), s, 150, font);
        }
        return new String[]{s};
    }

    /**
     * Breaks text into lines using estimated widths: 6 pixels up to '\200', else 16. Holds at most
     * 50 lines; more throws ArrayIndexOutOfBounds. Lines already in the vector, such as a dialog
     * title, come first.
     */
    public static final String[] splitLines(Vector vector, String s, int maxWidth, int font) {
        String[] lines = new String[50];
        int lineCount = vector.size();
        vector.copyInto(lines);
        char[] chars = s.toCharArray();
        // Sized for the narrowest 6-pixel character plus slack: 150 / 6 + 5 = 35 characters.
        char[] line = new char[maxWidth / 6 + 5];
        int lineLength = 0;
        int lineWidth = 0;
        for (int pos = 0; pos < chars.length; pos++) {
            int charWidth = chars[pos] <= '\200' ? 6 : 16;
            // Breaks mid-word when the next character would overflow; at width 150, 25 narrow
            // characters fill 150 and the 26th starts a new line. The character that caused the
            // break begins the new line unless it is a space.
            if (chars[pos] == '\n' || maxWidth != -1 && lineWidth + charWidth > maxWidth) {
                lineWidth = 0;
                lines[lineCount++] = new String(line, 0, lineLength);
                lineLength = 0;
                if (chars[pos] == '\n') {
                    // After a newline, lineCount is padded to an even number with empty strings,
                    // so 3 lines become 4.
                    while (lineCount % 2 != 0) {
                        lines[lineCount++] = "";
                    }

                    continue;
                }
            }
            // Spaces at the start of a wrapped line are dropped, except for a space at the very
            // start of s.
            if (chars[pos] != ' ' || lineWidth != 0 || pos == 0) {
                lineWidth += charWidth;
                line[lineLength++] = chars[pos];
            }
        }

        // A trailing lone '.' is dropped instead of being given its own line.
        if (lineLength > 0 && (lineLength > 1 || line[0] != '.')) {
            lines[lineCount++] = new String(line, 0, lineLength);
        }
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);

        lines = null;
        line = null;
        System.gc();
        return result;
    }

    public final boolean hasPrevious() {
        return firstVisible > 0;
    }

    /**
     * True while items remain past the window; paint passes both checks to drawBorders.
     */
    public final boolean hasNext() {
        return firstVisible + visibleCount < items.size();
    }

    /**
     * Repaints about every 100 ms until thread no longer names this thread; running reports
     * whether the loop is active.
     */
    public final void run() {
        running = true;
        while (thread == Thread.currentThread()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interruptedexception) {
            }
            // Checked again after the sleep, so a thread that was cleared or replaced in the
            // meantime does not repaint once more.
            if (thread != Thread.currentThread()) {
                break;
            }
            canvas.repaint();
        }
        running = false;
    }
}
