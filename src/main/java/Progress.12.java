/*
 * Scores a finished level by turning weighted counters into a score, 0 to 5 stars and a stored
 * best score, then sets Game.score and switches the renderer to mode 7. It also draws level
 * frames, mm:ss:cc times and phase messages through Renderer and Game. A three-slot ring of
 * floating texts shares the msg arrays: addMessage fills slots in turn, updateMessages moves them
 * up and expires them, drawMessages renders live ones and resetMessages empties them.
 */
import javax.microedition.lcdui.Graphics;

public final class Progress {
    public static int phase;
    // Level width in cells.
    private static byte levelWidth;
    public static byte[] dirDx2 = new byte[]{1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * updateScore weighs entry 0 by 50, entries 3 and 12 by 5, entries 1, 2 and 5 by 1, entry 4 by
     * -10 and entry 10 by -5, and ignores the rest.
     */
    public static byte[] counters = new byte[14];
    // Graphics context for direct drawing operations.
    private static Graphics graphics;
    public static boolean bestScoreDisabled;
    private static int screenWidth;
    private static int screenHeight;
    public static final short[] codeTable = new short[]{243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255};
    private static byte[] flags2 = new byte[3];
    private static int[] slotValues = new int[3];
    /**
     * Taken by index with dirDx2, the pairs run (1,0), (1,-1), (0,-1) and on around all eight
     * neighbours.
     */
    private static final byte[] dirDy = new byte[]{0, -1, -1, -1, 0, 1, 1, 1};
    private static byte[] entityGroup;
    private static byte[] unitTileXs;
    private static byte[] unitTileYs;
    private static int resultCode;
    private static boolean primaryFlag;
    private static boolean secondaryFlag;
    public static byte totalStars;
    /**
     * Star count per level, indexed by Game.currentLevel and kept between 0 and 5; updateScore
     * only raises it.
     */
    public static byte[] levelStars;
    public static short[] bestScores;
    /**
     * For each frame type, eight sprite ids: top, left, right and bottom edges, then the top-left,
     * top-right, bottom-left and bottom-right corners; an id of -1 or less in slot 0 sends
     * drawFrame to its rectangle fallback.
     */
    private static final short[][] frameSprites;
    /**
     * The three msg arrays are indexed alike: id -1 with timer 0 marks a free slot, and positions
     * carry 8 fractional bits.
     */
    private static int[] msgIds;
    private static int[] msgX;
    private static int[] msgY;
    private static int[] msgTimers;
    /**
     * Next slot addMessage writes, wrapping from 2 to 0 so the slot written longest ago is
     * replaced.
     */
    private static byte msgIndex;

    // Compute the level score, award newly earned stars and record the best score.
    public static void updateScore() {
        short levelScore;
        short prevBest;

        // Example: counters[0]=1, counters[3]=2 and counters[4]=1 give 50+10-10 = 50, which is
        // below the star threshold.
        levelScore = (short) (counters[0] * 50 + counters[1] * 1 + counters[2] * 1 + counters[3] * 5 + counters[12] * 5 + counters[5] * 1 + counters[4] * -10 + counters[10] * -5);

        if (levelScore > 59) {
            // Scores 60 to 70 give 1 star and 71 to 80 give 2; 101 gives 5 and 111 gives 6, which
            // the next line clips to 5.
            Game.remaining = (byte) (levelScore == 60 ? 1 : (1 + (levelScore - 61) / 10));
            Game.remaining = Game.remaining > 5 ? (byte) 5 : Game.remaining;
            // Game.remaining ends as the newly gained stars only: a level that had 2 and now earns
            // 4 stores 4 and adds 2 to totalStars.
            if ((prevBest = levelStars[Game.currentLevel]) < Game.remaining) {
                levelStars[Game.currentLevel] = Game.remaining;
                Game.remaining -= prevBest;
            } else {
                Game.remaining = 0;
            }
        } else {
            Game.remaining = 0;
        }

        totalStars += Game.remaining;

        // bestScores uses currentLevel - 1 where levelStars uses currentLevel; an equal score
        // leaves it unchanged.
        if (!bestScoreDisabled && (prevBest = bestScores[Game.currentLevel - 1]) < levelScore) {
            bestScores[Game.currentLevel - 1] = levelScore;
        }

        Game.score = levelScore;
        Renderer.setMode(7);
    }

    // Draw a frame from border sprites, or plain rectangles when none are loaded.
    public static void drawFrame(int x, int y, int width, int height, byte type) {
        // The fallback draws two outlines, 1 and 2 pixels outside the area, in different colours.
        if (frameSprites == null || frameSprites[type][0] <= -1) {
            graphics.setColor(3882075);
            graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
            graphics.setColor(7172250);
            graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
            return;
        }

        final int spacingX = (type == 0) ? 19 : 27;
        final int spacingY = (type == 0) ? 15 : 21;
        final int offsetX = (type == 0) ? 6 : 9;
        final int offsetY = (type == 0) ? 11 : 27;

        // The clip grows by offsetX and offsetY on each side so that sprites placed on the edges
        // draw into that margin; it replaces any earlier clip.
        graphics.setClip(x - offsetX, y - offsetY, width + (offsetX << 1), height + (offsetY << 1));

        // From here on, width and height are offsets to the last pixel, where the right and bottom
        // edges and the corners sit.
        width--;
        height--;

        // Draw border
        for (int i = 1; i < width / spacingX + 1; i++) {
            Renderer.drawSprite(x + spacingX * i, y, frameSprites[type][0]);
        }
        // Edge pieces start one spacing from the corner: width 99 with spacingX 19 gives 5 top
        // pieces at x+19 to x+95. Sides get one extra piece, so height 59 with spacingY 15 places
        // pieces at y to y+60.
        for (int i = 0; i < height / spacingY + 2; i++) {
            Renderer.drawSprite(x, y + spacingY * i, frameSprites[type][1]);
            Renderer.drawSprite(x + width, y + spacingY * i, frameSprites[type][2]);
        }
        for (int i = 1; i < width / spacingX + 1; i++) {
            Renderer.drawSprite(x + spacingX * i, y + height, frameSprites[type][3]);
        }

        // Corners come after the edges, so they are painted over edge pieces at the same spots.
        Renderer.drawSprite(x, y, frameSprites[type][4]);
        Renderer.drawSprite(x + width, y, frameSprites[type][5]);
        Renderer.drawSprite(x, y + height, frameSprites[type][6]);
        Renderer.drawSprite(x + width, y + height, frameSprites[type][7]);
    }

    // Draw formatted elapsed time as mm:ss:cc.
    private static void drawTime(int posX, int posY, int time) {
        String timeStr;
        int val;

        timeStr = "";

        // The time is in milliseconds: 83456 gives 1 minute, 23 seconds and 456/10 = 45
        // hundredths, drawn as 01:23:45; minutes are not capped at two digits.
        val = time / 60000;
        time -= val * 60000;
        timeStr = timeStr + (val < 10 ? "0" + val + ":" : val + ":");

        val = time / 1000;
        time -= val * 1000;
        timeStr = timeStr + (val < 10 ? "0" + val + ":" : val + ":");

        val = time / 10;
        timeStr = timeStr + (val < 10 ? "0" + val : "" + val);

        // The 8 sits where drawMessages passes the string length and matches the eight characters
        // of mm:ss:cc.
        Renderer.drawText(timeStr, 0, 8, posX, posY, 3);
    }

    // Show the message for the current phase.
    private static void showPhaseMessage() {
        // Phases other than 1 to 6 show nothing.
        switch (phase) {
            case 1:
                if (resultCode != 0) {
                    Game.showMessage(Renderer.getString(117), -1);
                } else {
                    if (flags2[2] == 1) {
                        Game.showMessage(Renderer.getString(118), -1);
                    } else {
                        // Masking with 0xd keeps bits 0, 2 and 3, so string 187 is chosen only
                        // when bit 3 is set and bits 0 and 2 are clear.
                        Game.showMessage(Renderer.formatString(119, new String[]{Renderer.getString((Renderer.getOption(1) & 0xd) == 8 ? 187 : 186)}), -1);
                    }
                }
                break;
            case 2:
                if (primaryFlag) {
                    Game.showMessage(Renderer.getString(120), -1);
                } else {
                    if (secondaryFlag) {
                        Game.showMessage(Renderer.getString(121), -1);
                    } else {
                        Game.showMessage(Renderer.getString(122), -1);
                    }
                }
                break;
            case 3:
                Game.showMessage(Renderer.getString(123), -1);
                break;
            case 4:
                Game.showMessage(Renderer.getString(124), -1);
                break;
            case 5:
                Game.showMessage(Renderer.getString(125), -1);
                break;
            case 6:
                Game.showMessage(Renderer.getString(126), -1);
                break;
        }
    }

    // Clear all floating messages.
    private static final void resetMessages() {
        byte i;

        for (i = 0; i < 3; ++i) {
            msgIds[i] = -1;
            msgX[i] = -1;
            msgY[i] = -1;
            msgTimers[i] = 0;
        }

        msgIndex = 0;
    }

    // Queue a floating text message at the given position.
    private static void addMessage(int strRes, int x, int y) {
        // Ids 156 to 160 skip this check and are always queued; other ids are dropped while a live
        // 161 exists or any slot holds 162, 159 or 160.
        if (strRes != 159 && strRes != 160 && strRes != 156 && strRes != 157 && strRes != 158) {
            for (byte i = 0; i < 3; ++i) {
                // Skip while one of these messages is already showing.
                if ((msgTimers[i] > 0 && msgIds[i] == 161)
                        || msgIds[i] == 162
                        || msgIds[i] == 159
                        || msgIds[i] == 160) {
                    return;
                }
            }
        }

        msgIds[msgIndex] = strRes;

        final String msg = Renderer.getString(strRes);
        // Shifting by 7 instead of 8 gives half the text width in fixed point: a 40-pixel string
        // yields 5120, so x - msgWidth puts the text's middle at x.
        final int msgWidth = Renderer.textWidth(28, msg, 0, msg.length()) << 7;

        // Center on x and keep inside the level
        msgX[msgIndex] = x - msgWidth;

        // The right limit is levelWidth * 20 in fixed point, since * binds before <<; levelWidth
        // 10 gives 51200, and any excess of msgX + msgWidth over it is taken off msgX.
        if (msgX[msgIndex] < 0) {
            msgX[msgIndex] = 0;
        } else if (msgX[msgIndex] + msgWidth > levelWidth * 20 << 8) {
            msgX[msgIndex] -= msgX[msgIndex] + msgWidth - (levelWidth * 20 << 8);
        }

        msgTimers[msgIndex] = 1500;

        // Shift away from overlapping messages
        for (byte i = 0; i < 3; ++i) {
            // 2560 is 10 units: while a used slot lies within that distance, y grows by 2560 and i
            // is reset, so after the increment the scan repeats from slot 1.
            if (msgY[i] > -1 && msgY[i] + 2560 > y && msgY[i] - 2560 < y) {
                y += 2560;
                i = 0;
            }
        }

        msgY[msgIndex] = y;

        ++msgIndex;

        if (msgIndex >= 3) {
            msgIndex = 0;
        }
    }

    // Move floating messages up and expire them.
    private static void updateMessages(int elapsed) {
        for (byte i = 0; i < 3; ++i) {
            if (msgTimers[i] > 0) {
                msgTimers[i] -= elapsed;
                // A message rises by elapsed * 200 >> 5, about 6.25 fixed-point units per unit of
                // elapsed, so a 1500 lifetime moves it up about 36 units.
                msgY[i] -= elapsed * 10 * 20 >> 5;

                // Expired slots get the free markers back, so the overlap scan in addMessage
                // ignores them.
                if (msgTimers[i] <= 0) {
                    msgTimers[i] = 0;
                    msgX[i] = -1;
                    msgY[i] = -1;
                    msgIds[i] = -1;
                }
            }
        }
    }

    // Render floating text messages.
    private static void drawMessages() {
        byte i;

        for (i = 0; i < 3; ++i) {
            if (msgTimers[i] > 0) {
                final String msg = Renderer.getString(msgIds[i]);

                // Font 28 is the same one addMessage measured with, so the centring offset matches
                // the drawn text.
                Renderer.setFont(28, 0);

                final int dispX = toScreen(msgX[i] >> 8, false);
                final int dispY = toScreen(msgY[i] >> 8, true);

                Renderer.drawText(msg, 0, msg.length(), dispX, dispY, 18);
            }
        }
    }

    // Constrain and apply a clipping rectangle.
    private static void setClip(
            Graphics g,
            int x,
            int y,
            int width,
            int height) {
        // Negative values clamp to 0 and the origin to the screen, then the size is cut at the
        // screen edge: with screenWidth 176, x 170 and width 20 the width becomes 6, while x -5
        // becomes 0 and keeps width 20.
        x = (x < 0) ? 0 : x;
        y = (y < 0) ? 0 : y;
        width = (width < 0) ? 0 : width;
        height = (height < 0) ? 0 : height;
        x = (x > screenWidth) ? screenWidth : x;
        y = (y > screenHeight) ? screenHeight : y;
        width = (x + width > screenWidth) ? (screenWidth - x) : width;
        height = (y + height > screenHeight) ? (screenHeight - y) : height;

        g.setClip(x, y, width, height);
    }
}
