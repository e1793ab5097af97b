/*
 * Draws and edits one upgrade row of a menu, each row showing two lines of six pips. All Level
 * items share the static pending levels and one static selection from 0 to 7: the row whose title
 * is text 47 uses selections 0 and 1, text 48 uses 2 and 3, text 49 uses 4 and 5, and text 50 uses
 * 6 and 7. Left and right keys move points between Progress.freePoints and the pending value of
 * the selected line, and confirm keys commit them through saveSettings. Each new Level calls
 * loadSettings first, so uncommitted edits are dropped and refunded.
 */
import javax.microedition.lcdui.Graphics;

public final class Level extends MenuItem {

    /**
     * Shared by every row. An even value picks a row's upper line and the next odd value its lower
     * line, so 5 is the lower line of the text 49 row.
     */
    public static byte selection = 0;
    /**
     * A value of -1 or less means no icon, and the title is then drawn at the left edge instead of
     * after the icon.
     */
    private int iconId;
    /**
     * Kept as the exact reference passed in, because paint compares it with == against getText
     * results.
     */
    private String title;
    /**
     * Pending values the player edits. Progress keeps the committed ones until saveSettings writes
     * these back.
     */
    private static byte speedLevel = Progress.upperStat, supplyLevel = Progress.lowerStat;
    /**
     * Index j of weaponLevels is the upper line of the row for text 48+j, which is selection 2+2j.
     * armorLevels[j] is its lower line, selection 3+2j. Both arrays take their starting values
     * from Progress when the class initializes.
     */
    private static byte[] weaponLevels = {Progress.upperBars[0], Progress.upperBars[1], Progress.upperBars[2]}, armorLevels = {Progress.lowerBars[0], Progress.lowerBars[1], Progress.lowerBars[2]};
    
    static
    {
        int[] palette = {2074112, 6975089, 0};
    }
    
    /**
     * Resets the pending values to the committed ones. Edits not yet written back are dropped, and
     * the points they took go back to freePoints.
     */
    private static void loadSettings()
    {
        // Each term is pending minus committed, which is the number of points spent since the last
        // save. For example, a pending speed of 4 against a committed 2 refunds 2 points. Because
        // decrements stop at the committed value, no term is negative.
        Progress.freePoints += speedLevel - Progress.upperStat + supplyLevel - Progress.lowerStat
            + weaponLevels[0] - Progress.upperBars[0] + weaponLevels[1] - Progress.upperBars[1] + weaponLevels[2] - Progress.upperBars[2]
            + armorLevels[0] - Progress.lowerBars[0] + armorLevels[1] - Progress.lowerBars[1] + armorLevels[2] - Progress.lowerBars[2];
        speedLevel = Progress.upperStat;
        supplyLevel = Progress.lowerStat;
        armorLevels[0] = Progress.lowerBars[0];
        armorLevels[1] = Progress.lowerBars[1];
        armorLevels[2] = Progress.lowerBars[2];
        weaponLevels[0] = Progress.upperBars[0];
        weaponLevels[1] = Progress.upperBars[1];
        weaponLevels[2] = Progress.upperBars[2];
    }
    
    /**
     * Makes the pending values the committed ones. freePoints is not changed, so points spent on
     * the edits stay spent, and a later loadSettings finds zero differences and refunds nothing.
     */
    public static void saveSettings()
    {
        Progress.upperStat = speedLevel;
        Progress.lowerStat = supplyLevel;
        Progress.upperBars[0] = weaponLevels[0];
        Progress.upperBars[1] = weaponLevels[1];
        Progress.upperBars[2] = weaponLevels[2];
        Progress.lowerBars[0] = armorLevels[0];
        Progress.lowerBars[1] = armorLevels[1];
        Progress.lowerBars[2] = armorLevels[2];
    }
    
    /**
     * The value 48 passed to MenuItem matches the height that paint fills, from y to y + 47.
     */
    public Level(String title, int iconId, Menu parent)
    {
        super(title, iconId, parent, 48);
        // Runs for every row built, so opening the screen again discards any edits made since the
        // last confirm. After the first row, the differences are already zero.
        loadSettings();
        this.iconId = iconId;
        this.title = title;
        setAttribute(7, 0);
    }
    
    /**
     * Draws a header band as wide as the label plus 50, then a full-width band below it holding
     * two lines of pips. Pip images depend on whether the line is selected, on its pending level,
     * on its committed level and on freePoints. Only the text 47 row draws captions 51 and 52. The
     * other rows fall through to captions 53 and 54.
     */
    @Override
    public final void paint(int x, int y, boolean selected) {
        Graphics g = Utils.getGraphics();
        Utils.selectFont(26, 3);
        int labelWidth = Utils.substringWidth(Utils.getFont(), title, 0, title.length());
        int screenWidth = Utils.screenWidth;
        // Takes the wider of captions 53 and 54 plus 4 pixels, so the captions end right at the
        // screen edge. The text 47 row also places captions 51 and 52 with this width.
        int captionWidth = (Utils.substringWidth(Utils.getFont(), Utils.getText(53), 0, Utils.getText(53).length()) > Utils.substringWidth(Utils.getFont(), Utils.getText(54), 0, Utils.getText(54).length()) ? Utils.substringWidth(Utils.getFont(), Utils.getText(53), 0, Utils.getText(53).length()) : Utils.substringWidth(Utils.getFont(), Utils.getText(54), 0, Utils.getText(54).length())) + 4;
        if(selected)
            g.setColor(5461635);
        else
            g.setColor(3355731);
        g.fillRect(x, y, 50 + labelWidth, 17);
        // Starts at y + 15 so it overlaps the 17-pixel header by two pixels, and ends at y + 47,
        // which fills the item height.
        g.fillRect(x, y + 15, screenWidth, 32);
        // The end image sits just right of the header band, and its id depends on whether the row
        // is selected.
        Utils.drawImage(50 + labelWidth, y, selected ? 0x150 : 0x14f);
        if(iconId > -1)
        {
            Utils.drawImage(x + 2, y + 2, iconId);
            Utils.drawSubstring(title, 0, title.length(), 50, y, Graphics.LEFT | Graphics.TOP);
        }
        else
            Utils.drawSubstring(title, 0, title.length(), 2, y + 2, Graphics.LEFT | Graphics.TOP);
        int i = 0;
        // Rows are told apart by reference, so title must be the same String object that getText
        // returns. An equal copy falls through to the captions-only path.
        if(title == Utils.getText(47))
        {
            //Draw stats
            for(i = 0; i < 6; ++i)
            {
                int pipImage = 0;
                // On the selected line, pips up to the pending level show one of two images,
                // depending on whether that pip is above the committed level, that is, newly
                // bought. The pip at index speedLevel gets its own image only while points are
                // free. For example, with pending 3 and freePoints 1, that is the pip at i = 3.
                if(selection == 0)
                {
                    if(speedLevel >= i + 1)
                    {
                        if(Progress.upperStat < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == speedLevel && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else 
                {
                    // On an unselected line, a pip above the pending level always gets one plain
                    // image, so the purchasable marker never shows there.
                    if(speedLevel < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.upperStat < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                // Pips are 12 pixels apart from x = 54, so six pips span x = 54 to 114. The upper
                // line sits at y + 19 and the lower line at y + 31.
                Utils.drawImage(54 + (i * 12), y + 15 + 4, pipImage);
                if(selection == 1)
                {
                    if(supplyLevel >= i + 1)
                    {
                        if(Progress.lowerStat < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == supplyLevel && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else
                {
                    if(supplyLevel < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.lowerStat < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4 + 10 + 2, pipImage);
            }
            // Returns early so the text 47 row skips captions 53 and 54 below.
            Utils.drawSubstring(Utils.getText(51), 0, Utils.getText(51).length(), screenWidth - captionWidth, y + 15, Graphics.LEFT | Graphics.TOP);
            Utils.drawSubstring(Utils.getText(52), 0, Utils.getText(52).length(), screenWidth - captionWidth, y + 47 - 2, Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        else
        if(title == Utils.getText(48))
        {
            //Draw 0
            for(i = 0; i < 6; ++i)
            {
                int pipImage = 0;
                // Same pip rules as the text 47 row, applied to the first weapon and armor
                // entries.
                if(selection == 2)
                {
                    if(weaponLevels[0] >= i + 1)
                    {
                        if(Progress.upperBars[0] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == weaponLevels[0] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else 
                {
                    if(weaponLevels[0] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.upperBars[0] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4, pipImage);
                if(selection == 3)
                {
                    if(armorLevels[0] >= i + 1)
                    {
                        if(Progress.lowerBars[0] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == armorLevels[0] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else
                {
                    if(armorLevels[0] < i + 1)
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
        if(title == Utils.getText(49))
        {
            //Draw 1
            for(i = 0; i < 6; ++i)
            {
                int pipImage = 0;
                // Same pip rules, applied to the second weapon and armor entries.
                if(selection == 4)
                {
                    if(weaponLevels[1] >= i + 1)
                    {
                        if(Progress.upperBars[1] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == weaponLevels[1] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else 
                {
                    if(weaponLevels[1] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.upperBars[1] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4, pipImage);
                if(selection == 5)
                {
                    if(armorLevels[1] >= i + 1)
                    {
                        if(Progress.lowerBars[1] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == armorLevels[1] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else
                {
                    if(armorLevels[1] < i + 1)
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
        if(title == Utils.getText(50))
        {
            //Draw 2
            for(i = 0; i < 6; ++i)
            {
                int pipImage = 0;
                // Same pip rules, applied to the third weapon and armor entries.
                if(selection == 6)
                {
                    if(weaponLevels[2] >= i + 1)
                    {
                        if(Progress.upperBars[2] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == weaponLevels[2] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else 
                {
                    if(weaponLevels[2] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.upperBars[2] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4, pipImage);
                if(selection == 7)
                {
                    if(armorLevels[2] >= i + 1)
                    {
                        if(Progress.lowerBars[2] < i + 1)
                            pipImage = 0x14d;
                        else
                            pipImage = 0x14e;
                    } else if(i == armorLevels[2] && Progress.freePoints > 0)
                        pipImage = 0x14b;
                    else
                        pipImage = 0x14c;
                } 
                else
                {
                    if(armorLevels[2] < i + 1)
                        pipImage = 0x14a;
                    else if(Progress.lowerBars[2] < i + 1)
                        pipImage = 0x14d;
                    else
                        pipImage = 0x14e;
                }
                Utils.drawImage(54 + (i * 12), y + 15 + 4 + 10 + 2, pipImage);
            }   
        }
        // Reached by the rows for text 48, 49 and 50, and by any title that matches none of the
        // four references.
        Utils.drawSubstring(Utils.getText(53), 0, Utils.getText(53).length(), screenWidth - captionWidth, y + 15, Graphics.LEFT | Graphics.TOP);
        Utils.drawSubstring(Utils.getText(54), 0, Utils.getText(54).length(), screenWidth - captionWidth, y + 47 - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Returns true only when selection moves between the two lines of one row, plus the stay at 7.
     * Every other case returns false.
     */
    @Override
    public final boolean onKey(int keyCode) {
        switch(keyCode)
        {
            // Moves up one line, stopping at 0. For example, going from 3 to 2 returns true
            // because it stays inside one row. Going from 2 to 1 returns false, which crosses into
            // the row above.
            case 1:
            case 12:
                if(selection > 0)
                    selection--;
                // An even selection above 0 after moving up means it went from the lower to the upper
                // line of the same row. Moving from 1 to 0, or staying at 0, returns false.
                if(selection % 2 == 0 && selection > 0)
                    return true;
                break;
            // Moves down one line, stopping at 7. Going from 1 to 2 returns false, which crosses
            // into the next row. Going from 2 to 3 returns true.
            case 2:
            case 18:
                if(selection < 7)
                    selection++;
                // An odd selection after moving down means it went from the upper to the lower line.
                // At 7 selection stays put and still returns true.
                if(selection % 2 != 0)
                    return true;
                break;
            // Refunds one point from the selected line. The pending level never drops below the
            // committed Progress value, so points committed by saveSettings cannot be taken back
            // here.
            case 3:
            case 14:
                if(selection == 0)
                {
                    if(speedLevel > Progress.upperStat)
                    {
                        speedLevel--;
                        Progress.freePoints++;
                    }
                } else
                if(selection == 1)
                {
                    if(supplyLevel > Progress.lowerStat)
                    {
                        supplyLevel--;
                        Progress.freePoints++;
                    }
                }
                else
                if(selection == 2)
                {
                    if(weaponLevels[0] > Progress.upperBars[0])
                    {
                        weaponLevels[0]--;
                        Progress.freePoints++;
                    }
                } else
                if(selection == 3)
                {
                    if(armorLevels[0] > Progress.lowerBars[0])
                    {
                        armorLevels[0]--;
                        Progress.freePoints++;
                    }
                } else
                if(selection == 4)
                {
                    if(weaponLevels[1] > Progress.upperBars[1])
                    {
                        weaponLevels[1]--;
                        Progress.freePoints++;
                    }
                } else
                if(selection == 5)
                {
                    if(armorLevels[1] > Progress.lowerBars[1])
                    {
                        armorLevels[1]--;
                        Progress.freePoints++;
                    }
                } else
                if(selection == 6)
                {
                    if(weaponLevels[2] > Progress.upperBars[2])
                    {
                        weaponLevels[2]--;
                        Progress.freePoints++;
                    }
                } else
                if(selection == 7)
                {
                    if(armorLevels[2] > Progress.lowerBars[2])
                    {
                        armorLevels[2]--;
                        Progress.freePoints++;
                    }
                }
                break;
            case 4:
            case 16:
                // Spends one free point on the selected line. Nothing changes when no points are
                // free or the line is already at 6, the number of pips drawn.
                if(Progress.freePoints > 0) {
                    if(selection == 0 && speedLevel < 6) {
                        speedLevel++;
                        Progress.freePoints--;
                    } else if(selection == 1 && supplyLevel < 6) {
                        supplyLevel++;
                        Progress.freePoints--;
                    } else if(selection == 2 && weaponLevels[0] < 6) {
                        weaponLevels[0]++;
                        Progress.freePoints--;
                    } else if(selection == 3 && armorLevels[0] < 6) {
                        armorLevels[0]++;
                        Progress.freePoints--;
                    } else if(selection == 4 && weaponLevels[1] < 6) {
                        weaponLevels[1]++;
                        Progress.freePoints--;
                    } else if(selection == 5 && armorLevels[1] < 6) {
                        armorLevels[1]++;
                        Progress.freePoints--;
                    } else if(selection == 6 && weaponLevels[2] < 6) {
                        weaponLevels[2]++;
                        Progress.freePoints--;
                    } else if(selection == 7 && armorLevels[2] < 6) {
                        armorLevels[2]++;
                        Progress.freePoints--;
                    }
                }
                break;
            // Confirm keys commit the pending values, leave selection as it is and return false.
            case 5:
            case 7:
            case 15:
                saveSettings();
                break;
        }
        return false;
    }
}
