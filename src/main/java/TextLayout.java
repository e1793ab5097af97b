import javax.microedition.lcdui.Graphics;

/**
 * Word-wraps a string into lines once, at construction, and keeps the start and length of each
 * line so drawing repeats no measuring.
 */
public final class TextLayout
{
    public String text;
    public int flags, font, iconIndex;
    public int totalHeight, totalWidth, lineCount;
    private int[] lineStarts = new int[5];
    // Length of each line, starting at the matching entry of lineStarts.
    private int[] lineLengths = new int[5];
    private int fontSize;
    private int indentedLines = 0;
    private int iconWidth, iconHeight, contentWidth;
    private boolean textBesideIcon;
    /**
     * A space is swallowed at a break, a hyphen stays at the end of its line, and a newline always
     * forces a break.
     */
    private static final char SEPARATORS[] = {'\n', ' ', '-',};

    public TextLayout(String text, int availableWidth, int font, int flags, int iconIndex) {
        this.flags = flags;
        this.font = font;

        // The low two flag bits pick the size passed to setFont: 1 gives 2, 2 gives 3, and 0 or 3
        // give 1.
        switch (flags & 0x3) {
            case 1:
                fontSize = 2;
                break;
            case 2:
                fontSize = 3;
                break;
            default:
                fontSize = 1;
                break;
        }
        // Set icon size values if an icon is used.
        if (iconIndex >= 0) {
            this.iconIndex = iconIndex;
            // The icon takes five pixels more than its reported width, as a gap before the text.
            iconWidth = MidletBridge.getImageMetric(iconIndex, 0) + 5;
            iconHeight = MidletBridge.getImageMetric(iconIndex, 1);
        } else {
            this.iconIndex = -1;
            iconWidth = 0;
            iconHeight = 0;
        }

        // Text flows beside the icon if:
        // * The available width is larger than the icon.
        // * Flag 0x80 is set.
        // * The icon is not centered.
        textBesideIcon = (availableWidth > iconWidth) && ((flags & 0x80) == 0x80) && ((flags & 0x30) != 0x20);
        // A null text is laid out as empty, giving zero lines and a height made of the icon height
        // alone.
        this.text = (text != null) ? text : "";
        layout(availableWidth);
    }
    /**
     * Fills lineStarts and lineLengths and sets lineCount, indentedLines, contentWidth, totalWidth
     * and totalHeight; draw depends on all of them.
     */
    private final void layout(int availableWidth) {
        lineCount = 0;      // Line count.
        indentedLines = 0;  // Count of icon-indented lines.
        contentWidth = iconWidth;
        int lineStartIndex, lineEndIndex;
        int lineWidthLimit;
        int lineWidth, maxWidth = 0, scanIndex, separatorIndex;
        boolean indented;

        for (lineStartIndex = 0; lineStartIndex < text.length();) {
            // Figure available line width according to icon location.
            // If the text flows beside the icon and we're not past the icon Y-coord...
            indented = textBesideIcon && (iconHeight > (MidletBridge.lineHeight(font) * lineCount));
            if (indented) {
                // ...then shrink line width check by icon width.
                ++indentedLines;
                lineWidthLimit = availableWidth - iconWidth;
            } else {
                lineWidthLimit = availableWidth;
            }

            // Scan for words until line length is too long.
            int words = 0;
            int runEnd, runWidth;
            lineEndIndex = text.length();
            wordScan:
            for (scanIndex = lineStartIndex; scanIndex < text.length();) {

                // Figure out where to break. New line or padded width.
                runEnd = text.length();
                // Find the next separator.
                boundsLoop:
                for (int boundsIndex = scanIndex; boundsIndex < text.length(); ++boundsIndex) {
                    // Check against all separators.
                    for (separatorIndex = 0; separatorIndex < SEPARATORS.length; ++separatorIndex) {
                        // If character will end the line...
                        if (text.charAt(boundsIndex) == SEPARATORS[separatorIndex]) {
                            runEnd = boundsIndex;
                            // This check places the terminating '-' on the previous line.
                            if ((text.charAt(boundsIndex)) == '-') {
                                // Counts the hyphen inside the measured run, so it ends the
                                // current line and does not start the next.
                                ++runEnd;
                            }
                            break boundsLoop;
                        }
                    }
                }

                // If the scanned text will fit...
                runWidth = MidletBridge.stringWidth(font, text, lineStartIndex, runEnd - lineStartIndex);
                // The test is strict, so a run exactly as wide as the limit does not fit.
                if (runWidth < lineWidthLimit) {
                    // Mark it for line end.
                    lineEndIndex = runEnd;

                    // Continue scanning from the separator.
                    scanIndex = runEnd;
                    ++words;

                } else {
                    // A single word wider than the line is cut between characters. The loop stops
                    // at the first prefix that reaches the limit; a first character wider than the
                    // limit still takes a line of its own, so the layout always moves on.
                    if (words == 0) { // If no words were found, then hard-break the line.
                        // Find the character that runs "too long".
                        scanIndex = lineStartIndex;
                        while (MidletBridge.stringWidth(font, text, lineStartIndex, scanIndex - lineStartIndex + 1) < lineWidthLimit) {
                            ++scanIndex;
                        }
                        if (scanIndex == lineStartIndex) {
                            ++scanIndex;
                        }
                        lineEndIndex = scanIndex;
                    }
                    break wordScan;
                }
                // A newline right after the fitted text ends this line even when more words would
                // fit.
                if (lineEndIndex < text.length() && text.charAt(lineEndIndex) == '\n') {
                    break wordScan;
                }
                // Skip over consecutive space separators.
                separatorLoop:
                while (scanIndex < text.length()) {
                    for (separatorIndex = 0; separatorIndex < SEPARATORS.length; ++separatorIndex) {
                        // If character will end the line...
                        if (text.charAt(scanIndex) == SEPARATORS[separatorIndex]) {
                            // ...except hyphen or line return, which stop the skip...
                            if ((text.charAt(scanIndex) == '-') || (text.charAt(scanIndex) == '\n')) {
                                break separatorLoop;
                            }
                            ++scanIndex;
                            continue separatorLoop; // Skipped over a space.
                        }
                    }
                    break separatorLoop; // Not a separator.
                }
            }
            // Calculate styled line width.
            lineWidth = MidletBridge.stringWidth(font, text, lineStartIndex, lineEndIndex - lineStartIndex);
            // Only indented lines count toward contentWidth, and in that case the icon width is
            // added back, so contentWidth is never less than iconWidth.
            if (indented) { // Indented lines add icon back to total width.
                contentWidth = Math.max(contentWidth, lineWidth + iconWidth);
                maxWidth = Math.max(maxWidth, lineWidth + iconWidth);
            } else { // Otherwise just add it to list of possible widths.
                maxWidth = Math.max(maxWidth, lineWidth);
            }
            // Save line indices.
            lineStarts = putWithGrow(lineStarts, lineCount, lineStartIndex);
            lineLengths = putWithGrow(lineLengths, lineCount, lineEndIndex - lineStartIndex);

            // Increment line count and adjust line start to end of line.
            ++lineCount;
            // The next line starts after any spaces skipped past the break, so those spaces are
            // drawn on neither line.
            lineStartIndex = scanIndex;
            // Check for a return character and skip it.
            if (lineStartIndex < text.length() && text.charAt(lineStartIndex) == '\n') {
                ++lineStartIndex;
            }
            // Yield to other threads.
            try {
                // Long texts take many measuring passes, and the short sleep gives other threads a
                // turn.
                Thread.sleep(1);
            } catch (InterruptedException ex) {
            }
        }
        // If width to be used...
        if ((flags & 0x100) == 0x100) {
            totalWidth = maxWidth;
        } else {
            totalWidth = availableWidth;
        }
        // With text beside the icon the taller of the two wins. Otherwise the text sits below the
        // icon, so the heights add: 3 lines of 12 with icon height 30 give 66.
        if (textBesideIcon) {
            // The height is either total text height, or icon height...
            totalHeight = Math.max(lineCount * MidletBridge.lineHeight(font), iconHeight);
        } else {
            totalHeight = (lineCount * MidletBridge.lineHeight(font)) + iconHeight;
        }
    }

    /**
     * Grows by five slots at a time. The caller must keep the returned array, since the grown copy
     * replaces the original.
     */
    private static int[] putWithGrow(int[] array, int index, int value) {
        if (array.length <= index) {
            int[] tmpArray = new int[array.length + 5];
            System.arraycopy(array, 0, tmpArray, 0, array.length);
            array = tmpArray;
        }
        array[index] = value;
        return array;
    }
    private void drawLines(int displayX, int displayY, int textColour, int secondColour, int lineStart, int lineEnd, boolean drawIcon) {

        MidletBridge.setFont(font, fontSize);
        MidletBridge.setTextColour(0, textColour);
        MidletBridge.setTextColour(1, secondColour);
        // Check for bounds.
        if (lineStart < 0) {
            lineStart = 0;
        }
        if (lineEnd > lineCount) {
            lineEnd = lineCount;
        }
        int contentX, indentedAnchor = 0, iconAnchor = Graphics.TOP, iconX = 0, anchor = 0, textX = 0, indentedX = 0;

        // Flag bits 0x30 place the icon, bits 0x0c align the text.
        if ((flags & 0x30) == 0x20) {
            iconX = totalWidth / 2;
            iconAnchor = Graphics.TOP | Graphics.HCENTER;
        } else {
            if ((flags & 0xc) == 0x8) {
                contentX = (totalWidth - contentWidth) / 2;
            } else {
                contentX = 0;
            }
            if ((flags & 0x30) == 0) {
                iconX = contentX;
                iconAnchor = Graphics.TOP | Graphics.LEFT;
            } else {
                iconX = totalWidth - contentX;
                iconAnchor = Graphics.TOP | Graphics.RIGHT;
            }
        }
        boolean iconAtLeft = (flags & 0x30) == 0;
        switch (flags & 0xc) {
            case 0:
                anchor = Graphics.TOP | Graphics.LEFT;
                textX = 0;
                indentedAnchor = Graphics.TOP | Graphics.LEFT;
                indentedX = iconAtLeft ? iconWidth : 0;
                break;
            case 4:
                anchor = Graphics.TOP | Graphics.RIGHT;
                textX = totalWidth;
                indentedAnchor = Graphics.TOP | Graphics.RIGHT;
                indentedX = iconAtLeft ? totalWidth : (totalWidth - iconWidth);
                break;
            case 8:
                anchor = Graphics.TOP | Graphics.HCENTER;
                textX = totalWidth / 2;
                if (iconAtLeft) {
                    indentedAnchor = Graphics.TOP | Graphics.LEFT;
                    // Centred indented lines start after the icon inside the centred content
                    // block. For example, a width of 200, content 120 and icon 25 give
                    // (200-120)/2+25 = 65.
                    indentedX = ((totalWidth - contentWidth) / 2) + iconWidth;
                } else {
                    indentedAnchor = Graphics.TOP | Graphics.RIGHT;
                    indentedX = totalWidth - (((totalWidth - contentWidth) / 2) + iconWidth);
                }
                break;
        }
        if (drawIcon && (iconIndex >= 0)) {
            MidletBridge.drawAnchoredSprite(displayX + iconX, displayY, iconAnchor, iconIndex);
        }

        // Without flowing text, every line is pushed below the icon by its height.
        if (!textBesideIcon) {
            displayY += iconHeight;
        }

        // Print out the line anchor with the appropriate offset.
        int lineY = lineStart * MidletBridge.lineHeight(font);

        for (int line = lineStart; line < lineEnd; ++line) {
            // The first indentedLines lines are the ones that were narrowed for the icon, so they
            // use the shifted anchor.
            if (line < indentedLines) {
                MidletBridge.drawText(text, lineStarts[line], lineLengths[line], displayX + indentedX, displayY + lineY, indentedAnchor);
            } else {
                MidletBridge.drawText(text, lineStarts[line], lineLengths[line], displayX + textX, displayY + lineY, anchor);
            }

            lineY += MidletBridge.lineHeight(font);
        }
    }
    public final void draw(int displayX, int displayY, int textColour, int secondColour) {
        drawLines(displayX, displayY, textColour, secondColour, 0, lineCount, true);
    }
}
