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
    private int[] lineEnds = new int[5];
    private int fontSize;
    private int indentedLines = 0;
    private int iconWidth, iconOffset, contentWidth;
    private boolean scrolling;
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
            iconOffset = MidletBridge.getImageMetric(iconIndex, 1);
        } else {
            this.iconIndex = -1;
            iconWidth = 0;
            iconOffset = 0;
        }

        // Text flows beside the icon if:
        // * The available width is larger than the icon.
        // * Flag 0x80 is set.
        // * The icon is not centered.
        scrolling = (availableWidth > iconWidth) && ((flags & 0x80) == 0x80) && ((flags & 0x30) != 0x20);
        // A null text is laid out as empty, giving zero lines and a height made of the icon offset
        // alone.
        this.text = (text != null) ? text : "";
        layout(availableWidth);
    }
    /**
     * Fills lineStarts and lineEnds and sets lineCount, indentedLines, contentWidth, totalWidth
     * and totalHeight; draw depends on all of them.
     */
    private final void layout(int availableWidth) {
        lineCount = 0;      // Line count.
        indentedLines = 0;  // Count of icon-indented lines.
        contentWidth = iconWidth;
        int lineStartIndex, lineEndIndex;
        int availableWidthMin;
        int lineWidth, maxWidth = 0, sepIndex, sepIndex2;
        boolean indented;

        for (lineStartIndex = 0; lineStartIndex < text.length();) {
            // Figure available line width according to icon location.
            // If the text flows beside the icon and we're not past the icon Y-coord...
            indented = scrolling && (iconOffset > (MidletBridge.lineHeight(font) * lineCount));
            if (indented) {
                // ...then shrink line width check by icon width.
                ++indentedLines;
                availableWidthMin = availableWidth - iconWidth;
            } else {
                availableWidthMin = availableWidth;
            }

            // Scan for words until line length is too long.
            int words = 0;
            int scanWidth, scanString;
            lineEndIndex = text.length();
            wordScan:
            for (sepIndex = lineStartIndex; sepIndex < text.length();) {

                // Figure out where to break. New line or padded width.
                scanWidth = text.length();
                // Find the next separator.
                boundsLoop:
                for (int boundsIndex = sepIndex; boundsIndex < text.length(); ++boundsIndex) {
                    // Check against all separators.
                    for (sepIndex2 = 0; sepIndex2 < SEPARATORS.length; ++sepIndex2) {
                        // If character will end the line...
                        if (text.charAt(boundsIndex) == SEPARATORS[sepIndex2]) {
                            scanWidth = boundsIndex;
                            // This check places the terminating '-' on the previous line.
                            if ((text.charAt(boundsIndex)) == '-') {
                                // Counts the hyphen inside the measured run, so it ends the
                                // current line and does not start the next.
                                ++scanWidth;
                            }
                            break boundsLoop;
                        }
                    }
                }

                // If the scanned text will fit...
                scanString = MidletBridge.stringWidth(font, text, lineStartIndex, scanWidth - lineStartIndex);
                // The test is strict, so a run exactly as wide as the limit does not fit.
                if (scanString < availableWidthMin) {
                    // Mark it for line end.
                    lineEndIndex = scanWidth;

                    // Continue scanning from the separator.
                    sepIndex = scanWidth;
                    ++words;

                } else {
                    // A single word wider than the line is cut between characters. The loop stops
                    // at the first prefix that reaches the limit; a first character wider than the
                    // limit still takes a line of its own, so the layout always moves on.
                    if (words == 0) { // If no words were found, then hard-break the line.
                        // Find the character that runs "too long".
                        sepIndex = lineStartIndex;
                        while (MidletBridge.stringWidth(font, text, lineStartIndex, sepIndex - lineStartIndex + 1) < availableWidthMin) {
                            ++sepIndex;
                        }
                        if (sepIndex == lineStartIndex) {
                            ++sepIndex;
                        }
                        lineEndIndex = sepIndex;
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
                while (sepIndex < text.length()) {
                    for (sepIndex2 = 0; sepIndex2 < SEPARATORS.length; ++sepIndex2) {
                        // If character will end the line...
                        if (text.charAt(sepIndex) == SEPARATORS[sepIndex2]) {
                            // ...except hyphen or line return, which stop the skip...
                            if ((text.charAt(sepIndex) == '-') || (text.charAt(sepIndex) == '\n')) {
                                break separatorLoop;
                            }
                            ++sepIndex;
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
            lineEnds = putWithGrow(lineEnds, lineCount, lineEndIndex - lineStartIndex);

            // Increment line count and adjust line start to end of line.
            ++lineCount;
            // The next line starts after any spaces skipped past the break, so those spaces are
            // drawn on neither line.
            lineStartIndex = sepIndex;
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
        // icon, so the heights add: 3 lines of 12 with offset 30 give 66.
        if (scrolling) {
            // The height is either total text height, or icon height...
            totalHeight = Math.max(lineCount * MidletBridge.lineHeight(font), iconOffset);
        } else {
            totalHeight = (lineCount * MidletBridge.lineHeight(font)) + iconOffset;
        }
    }

    /**
     * Grows by five slots at a time. The caller must keep the returned array, since the grown copy
     * replaces the original.
     */
    private static int[] putWithGrow(int[] array, int index, int offset) {
        if (array.length <= index) {
            int[] tmpArray = new int[array.length + 5];
            System.arraycopy(array, 0, tmpArray, 0, array.length);
            array = tmpArray;
        }
        array[index] = offset;
        return array;
    }
    private void drawLines(int displayX, int displayY, int regionWidth, int regionHeight, int lineStart, int lineEnd, boolean drawIcon) {

        MidletBridge.setFont(font, fontSize);
        MidletBridge.setClipValue(0, regionWidth);
        MidletBridge.setClipValue(1, regionHeight);
        // Check for bounds.
        if (lineStart < 0) {
            lineStart = 0;
        }
        if (lineEnd > lineCount) {
            lineEnd = lineCount;
        }
        int mainH, auxH = 0, iconAnchor = Graphics.TOP, iconRegion = 0, anchor = 0, anchorX = 0, anchorXAux = 0;

        // Flag bits 0x30 place the icon, bits 0x0c align the text.
        if ((flags & 0x30) == 0x20) {
            iconRegion = totalWidth / 2;
            iconAnchor = Graphics.TOP | Graphics.HCENTER;
        } else {
            if ((flags & 0xc) == 0x8) {
                mainH = (totalWidth - contentWidth) / 2;
            } else {
                mainH = 0;
            }
            if ((flags & 0x30) == 0) {
                iconRegion = mainH;
                iconAnchor = Graphics.TOP | Graphics.LEFT;
            } else {
                iconRegion = totalWidth - mainH;
                iconAnchor = Graphics.TOP | Graphics.RIGHT;
            }
        }
        boolean useAuxX = (flags & 0x30) == 0;
        switch (flags & 0xc) {
            case 0:
                anchor = Graphics.TOP | Graphics.LEFT;
                anchorX = 0;
                auxH = Graphics.TOP | Graphics.LEFT;
                anchorXAux = useAuxX ? iconWidth : 0;
                break;
            case 4:
                anchor = Graphics.TOP | Graphics.RIGHT;
                anchorX = totalWidth;
                auxH = Graphics.TOP | Graphics.RIGHT;
                anchorXAux = useAuxX ? totalWidth : (totalWidth - iconWidth);
                break;
            case 8:
                anchor = Graphics.TOP | Graphics.HCENTER;
                anchorX = totalWidth / 2;
                if (useAuxX) {
                    auxH = Graphics.TOP | Graphics.LEFT;
                    // Centred indented lines start after the icon inside the centred content
                    // block. For example, a width of 200, content 120 and icon 25 give
                    // (200-120)/2+25 = 65.
                    anchorXAux = ((totalWidth - contentWidth) / 2) + iconWidth;
                } else {
                    auxH = Graphics.TOP | Graphics.RIGHT;
                    anchorXAux = totalWidth - (((totalWidth - contentWidth) / 2) + iconWidth);
                }
                break;
        }
        if (drawIcon && (iconIndex >= 0)) {
            MidletBridge.drawAnchoredSprite(displayX + iconRegion, displayY, iconAnchor, iconIndex);
        }

        // Without flowing text, every line is pushed below the icon by its offset.
        if (!scrolling) {
            displayY += iconOffset;
        }

        // Print out the line anchor with the appropriate offset.
        int yIncrement = lineStart * MidletBridge.lineHeight(font);

        for (int line = lineStart; line < lineEnd; ++line) {
            // The first indentedLines lines are the ones that were narrowed for the icon, so they
            // use the shifted anchor.
            if (line < indentedLines) {
                MidletBridge.drawText(text, lineStarts[line], lineEnds[line], displayX + anchorXAux, displayY + yIncrement, auxH);
            } else {
                MidletBridge.drawText(text, lineStarts[line], lineEnds[line], displayX + anchorX, displayY + yIncrement, anchor);
            }

            yIncrement += MidletBridge.lineHeight(font);
        }
    }
    public final void draw(int displayX, int displayY, int regionWidth, int regionHeight) {
        drawLines(displayX, displayY, regionWidth, regionHeight, 0, lineCount, true);
    }
}
