import javax.microedition.lcdui.Graphics;

public final class Level extends MenuItem {

    /**
     * Shared cursor over eight slots. 0 and 1 are the upper and lower stat; 2 to 7 are the upper
     * and lower bars 0, 1 and 2 in turn. Even values are a row's upper line, odd values its lower
     * line.
     */
    public static byte focus = 0;
    private int iconIndex;
    private String label;
    /**
     * Pending values the player edits. Progress keeps the committed ones until saveStats writes
     * these back.
     */
    private static byte pendingUpperStat = Progress.upperStat, pendingLowerStat = Progress.lowerStat;
    private static byte[] pendingUpperBars = {Progress.upperBars[0], Progress.upperBars[1], Progress.upperBars[2]}, pendingLowerBars = {Progress.lowerBars[0], Progress.lowerBars[1], Progress.lowerBars[2]};
    
    static
    {
        int[] palette = {2074112, 6975089, 0};
    }
    
    /**
     * Resets the pending values to the committed ones. Edits not yet written back are dropped, and
     * the points they took go back to freePoints.
     */
    private static void loadStats()
    {
        Progress.freePoints += pendingUpperStat - Progress.upperStat + pendingLowerStat - Progress.lowerStat
            + pendingUpperBars[0] - Progress.upperBars[0] + pendingUpperBars[1] - Progress.upperBars[1] + pendingUpperBars[2] - Progress.upperBars[2]
            + pendingLowerBars[0] - Progress.lowerBars[0] + pendingLowerBars[1] - Progress.lowerBars[1] + pendingLowerBars[2] - Progress.lowerBars[2];
        pendingUpperStat = Progress.upperStat;
        pendingLowerStat = Progress.lowerStat;
        pendingLowerBars[0] = Progress.lowerBars[0];
        pendingLowerBars[1] = Progress.lowerBars[1];
        pendingLowerBars[2] = Progress.lowerBars[2];
        pendingUpperBars[0] = Progress.upperBars[0];
        pendingUpperBars[1] = Progress.upperBars[1];
        pendingUpperBars[2] = Progress.upperBars[2];
    }
    
    /**
     * Commits the pending values into Progress. Later decreases cannot go below these new values.
     */
    public static void saveStats()
    {
        Progress.upperStat = pendingUpperStat;
        Progress.lowerStat = pendingLowerStat;
        Progress.upperBars[0] = pendingUpperBars[0];
        Progress.upperBars[1] = pendingUpperBars[1];
        Progress.upperBars[2] = pendingUpperBars[2];
        Progress.lowerBars[0] = pendingLowerBars[0];
        Progress.lowerBars[1] = pendingLowerBars[1];
        Progress.lowerBars[2] = pendingLowerBars[2];
    }
    
    public Level(String label, int iconIndex, Menu parent)
    {
        super(label, iconIndex, parent, 48);
        // Every new row re-syncs the shared pending values with Progress.
        loadStats();
        this.iconIndex = iconIndex;
        this.label = label;
        setAttribute(7, 0);
    }
    
    @Override
    public final void paintRow(int x, int y, boolean selected) {
        Graphics g = Utils.getGraphics();
        Utils.selectFont(26, 3);
        // The label width sets the header tab: the tab is 50 plus this width wide, and the corner
        // image starts at that x.
        int labelWidth = Utils.substringWidth(Utils.getFont(), label, 0, label.length());
        int screenWidth = Utils.screenWidth;
        // Width of the wider of texts 53 and 54, plus 4. For widths 30 and 38 this gives 42, so
        // both captions start at screenWidth - 42.
        int captionWidth = (Utils.substringWidth(Utils.getFont(), Utils.getText(53), 0, Utils.getText(53).length()) > Utils.substringWidth(Utils.getFont(), Utils.getText(54), 0, Utils.getText(54).length()) ? Utils.substringWidth(Utils.getFont(), Utils.getText(53), 0, Utils.getText(53).length()) : Utils.substringWidth(Utils.getFont(), Utils.getText(54), 0, Utils.getText(54).length())) + 4;
        if(selected)
            g.setColor(5461635);
        else
            g.setColor(3355731);
        // The tab is 17 high and the body starts at y + 15, so they overlap by 2 and the row fills
        // y to y + 47.
        g.fillRect(x, y, 50 + labelWidth, 17);
        g.fillRect(x, y + 15, screenWidth, 32);
        Utils.drawImage(50 + labelWidth, y, selected ? 0x150 : 0x14f);
        if(iconIndex > -1)
        {
            Utils.drawImage(x + 2, y + 2, iconIndex);
            Utils.drawSubstring(label, 0, label.length(), 50, y, Graphics.LEFT | Graphics.TOP);
        }
        else
            Utils.drawSubstring(label, 0, label.length(), 2, y + 2, Graphics.LEFT | Graphics.TOP);
        int i = 0;
        // Rows are told apart by reference, so label must be the same String object that getText
        // returns. An equal copy falls through to the captions-only path.
        if(label == Utils.getText(47))
        {
            //Draw stats
            for(i = 0; i < 6; ++i)
            {
                int pipImage = 0;
                // Pip state for slot i, one of six. On the focused line: below the committed value
                // gives 0x14e, between committed and pending gives 0x14d, the first empty slot
                // gives 0x14b while free points remain, and the rest give 0x14c. On an unfocused
                // line, slots past the pending value give 0x14a.
                if(focus == 0)
                {
                    if(pendingUpperStat >= i + 1)
                    {
                        if(Progress.upperStat < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == pendingUpperStat && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else 
                {
                    if(pendingUpperStat < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.upperStat < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                // Pips step 12 pixels from x 54, so the sixth sits at 114. The lower line is drawn
                // 12 pixels below the upper one.
                Utils.drawImage(54 + (i * 12), y + 15 + 4, pipImage);
                if(focus == 1)
                {
                    if(pendingLowerStat >= i + 1)
                    {
                        if(Progress.lowerStat < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == pendingLowerStat && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else
                {
                    if(pendingLowerStat < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.lowerStat < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4 + 10 + 2, pipImage);
            }
            // The stats row uses texts 51 and 52 and returns, so it skips the 53 and 54 captions
            // at the end.
            Utils.drawSubstring(Utils.getText(51), 0, Utils.getText(51).length(), screenWidth - captionWidth, y + 15, Graphics.LEFT | Graphics.TOP);
            Utils.drawSubstring(Utils.getText(52), 0, Utils.getText(52).length(), screenWidth - captionWidth, y + 47 - 2, Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        else
        if(label == Utils.getText(48))
        {
            //Draw 0
            for(i = 0; i < 6; ++i)
            {
                int pipImage = 0;
                if(focus == 2)
                {
                    if(pendingUpperBars[0] >= i + 1)
                    {
                        if(Progress.upperBars[0] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == pendingUpperBars[0] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else 
                {
                    if(pendingUpperBars[0] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.upperBars[0] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4, pipImage);
                if(focus == 3)
                {
                    if(pendingLowerBars[0] >= i + 1)
                    {
                        if(Progress.lowerBars[0] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == pendingLowerBars[0] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else
                {
                    if(pendingLowerBars[0] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.lowerBars[0] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4 + 10 + 2, pipImage);
            }    
        }
        else
        if(label == Utils.getText(49))
        {
            //Draw 1
            for(i = 0; i < 6; ++i)
            {
                int pipImage = 0;
                if(focus == 4)
                {
                    if(pendingUpperBars[1] >= i + 1)
                    {
                        if(Progress.upperBars[1] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == pendingUpperBars[1] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else 
                {
                    if(pendingUpperBars[1] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.upperBars[1] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4, pipImage);
                if(focus == 5)
                {
                    if(pendingLowerBars[1] >= i + 1)
                    {
                        if(Progress.lowerBars[1] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == pendingLowerBars[1] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else
                {
                    if(pendingLowerBars[1] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.lowerBars[1] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4 + 10 + 2, pipImage);
            }   
        }
        else
        if(label == Utils.getText(50))
        {
            //Draw 2
            for(i = 0; i < 6; ++i)
            {
                int pipImage = 0;
                if(focus == 6)
                {
                    if(pendingUpperBars[2] >= i + 1)
                    {
                        if(Progress.upperBars[2] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == pendingUpperBars[2] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else 
                {
                    if(pendingUpperBars[2] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.upperBars[2] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4, pipImage);
                if(focus == 7)
                {
                    if(pendingLowerBars[2] >= i + 1)
                    {
                        if(Progress.lowerBars[2] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == pendingLowerBars[2] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else
                {
                    if(pendingLowerBars[2] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.lowerBars[2] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4 + 10 + 2, pipImage);
            }   
        }
        Utils.drawSubstring(Utils.getText(53), 0, Utils.getText(53).length(), screenWidth - captionWidth, y + 15, Graphics.LEFT | Graphics.TOP);
        Utils.drawSubstring(Utils.getText(54), 0, Utils.getText(54).length(), screenWidth - captionWidth, y + 47 - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Returns true only when focus moves between the two lines of one row, plus the stay at 7.
     * Every other case returns false.
     */
    @Override
    public final boolean handleKey(int keyCode) {
        switch(keyCode)
        {
            case 1:
            case 12:
                if(focus > 0)
                    focus--;
                // An even focus above 0 after moving up means it went from the lower to the upper
                // line of the same row. Moving from 1 to 0, or staying at 0, returns false.
                if(focus % 2 == 0 && focus > 0)
                    return true;
                break;
            case 2:
            case 18:
                if(focus < 7)
                    focus++;
                // An odd focus after moving down means it went from the upper to the lower line.
                // At 7 focus stays put and still returns true.
                if(focus % 2 != 0)
                    return true;
                break;
            case 3:
            case 14:
                // Left takes a point back only down to the committed value, and refunds it to
                // freePoints.
                if(focus == 0)
                {
                    if(pendingUpperStat > Progress.upperStat)
                    {
                        pendingUpperStat--;
                        Progress.freePoints++;
                    }
                } else
                if(focus == 1)
                {
                    if(pendingLowerStat > Progress.lowerStat)
                    {
                        pendingLowerStat--;
                        Progress.freePoints++;
                    }
                }
                else
                if(focus == 2)
                {
                    if(pendingUpperBars[0] > Progress.upperBars[0])
                    {
                        pendingUpperBars[0]--;
                        Progress.freePoints++;
                    }
                } else
                if(focus == 3)
                {
                    if(pendingLowerBars[0] > Progress.lowerBars[0])
                    {
                        pendingLowerBars[0]--;
                        Progress.freePoints++;
                    }
                } else
                if(focus == 4)
                {
                    if(pendingUpperBars[1] > Progress.upperBars[1])
                    {
                        pendingUpperBars[1]--;
                        Progress.freePoints++;
                    }
                } else
                if(focus == 5)
                {
                    if(pendingLowerBars[1] > Progress.lowerBars[1])
                    {
                        pendingLowerBars[1]--;
                        Progress.freePoints++;
                    }
                } else
                if(focus == 6)
                {
                    if(pendingUpperBars[2] > Progress.upperBars[2])
                    {
                        pendingUpperBars[2]--;
                        Progress.freePoints++;
                    }
                } else
                if(focus == 7)
                {
                    if(pendingLowerBars[2] > Progress.lowerBars[2])
                    {
                        pendingLowerBars[2]--;
                        Progress.freePoints++;
                    }
                }
                break;
            case 4:
            case 16:
                // Right spends one free point, capped at 6 to match the six pips.
                if(Progress.freePoints > 0) {
                    if(focus == 0 && pendingUpperStat < 6) {
                        pendingUpperStat++;
                        Progress.freePoints--;
                    } else if(focus == 1 && pendingLowerStat < 6) {
                        pendingLowerStat++;
                        Progress.freePoints--;
                    } else if(focus == 2 && pendingUpperBars[0] < 6) {
                        pendingUpperBars[0]++;
                        Progress.freePoints--;
                    } else if(focus == 3 && pendingLowerBars[0] < 6) {
                        pendingLowerBars[0]++;
                        Progress.freePoints--;
                    } else if(focus == 4 && pendingUpperBars[1] < 6) {
                        pendingUpperBars[1]++;
                        Progress.freePoints--;
                    } else if(focus == 5 && pendingLowerBars[1] < 6) {
                        pendingLowerBars[1]++;
                        Progress.freePoints--;
                    } else if(focus == 6 && pendingUpperBars[2] < 6) {
                        pendingUpperBars[2]++;
                        Progress.freePoints--;
                    } else if(focus == 7 && pendingLowerBars[2] < 6) {
                        pendingLowerBars[2]++;
                        Progress.freePoints--;
                    }
                }
                break;
            case 5:
            case 7:
            case 15:
                // Confirm keys write the pending values into Progress.
                saveStats();
                break;
        }
        return false;
    }
}
