/*
 * Edits eight upgrade levels kept in static working copies of Progress values, grouped into four
 * blocks of two rows; each instance draws only the block its title picks. onKey moves the shared
 * selection index. It spends a star from Progress.totalStars to raise the selected row one level,
 * up to 6, and refunds a star when lowering a row that is above its stored value. On confirm it
 * copies every working value back through saveSettings. paint compares the working copies with the
 * stored Progress values to pick each pip's sprite. All state is static, so every instance reads
 * and edits the same values.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Edits eight level values in eight rows, two per titled block, spending and refunding
 * Progress.totalStars. Nothing is written back until saveSettings runs.
 */
public final class ColorPickerItem extends MenuItem
{
    /**
     * Row being edited, 0 to 7. Rows 2k and 2k+1 form block k: block 0 is speed over supply, and
     * blocks 1 to 3 pair weaponLevels[k-1] over armorLevels[k-1]. It is static and the constructor
     * does not reset it.
     */
    public static byte selection = 0;
    /**
     * Working copy of Progress.speedUpgrade; it can rise above the stored value by the stars spent
     * since the last save, and onKey only lowers it while it is above that value.
     */
    private static byte speedLevel = Progress.speedUpgrade;
    private static byte supplyLevel = Progress.shotSupplyUpgrade;
    /**
     * Working copies of the three Progress.damageUpgrade entries, edited on the upper rows of
     * blocks 1 to 3 (selection 2, 4, 6).
     */
    private static byte weaponLevels[] = {
        Progress.damageUpgrade[0], Progress.damageUpgrade[1], Progress.damageUpgrade[2],};
    /**
     * Working copies of the three Progress.healthUpgrade entries, edited on the lower rows of
     * blocks 1 to 3 (selection 3, 5, 7).
     */
    private static byte armorLevels[] = {
        Progress.healthUpgrade[0], Progress.healthUpgrade[1], Progress.healthUpgrade[2],};
    /**
     * Decides which block paint draws, by reference comparison with the strings from
     * MidletBridge.getString(47) to 50.
     */
    private String title;
    /**
     * A negative value draws no icon and moves the title to x 2.
     */
    private int iconId;

    static {
        int[] colorLevels = {2074112, 6975089, 0};
    }

    /**
     * Resyncs all eight working copies with Progress; the static initializers copied the values
     * only once, at class load.
     */
    private static void loadSettings() {
        // Copy the stored levels into the editable copies.
        speedLevel = Progress.speedUpgrade;
        supplyLevel = Progress.shotSupplyUpgrade;
        armorLevels[0] = Progress.healthUpgrade[0];
        armorLevels[1] = Progress.healthUpgrade[1];
        armorLevels[2] = Progress.healthUpgrade[2];
        weaponLevels[0] = Progress.damageUpgrade[0];
        weaponLevels[1] = Progress.damageUpgrade[1];
        weaponLevels[2] = Progress.damageUpgrade[2];
    }

    /**
     * Commits the working copies. Afterwards each stored value equals its working copy, so the
     * refund floor in onKey rises and the stars just spent can no longer be returned.
     */
    public static void saveSettings() {
        Progress.speedUpgrade = speedLevel;
        Progress.shotSupplyUpgrade = supplyLevel;
        Progress.damageUpgrade[0] = weaponLevels[0];
        Progress.damageUpgrade[1] = weaponLevels[1];
        Progress.damageUpgrade[2] = weaponLevels[2];
        Progress.healthUpgrade[0] = armorLevels[0];
        Progress.healthUpgrade[1] = armorLevels[1];
        Progress.healthUpgrade[2] = armorLevels[2];
    }
    public ColorPickerItem(final String title, final int iconId, final ScrollingItemList list) {
        super(title, iconId, list, 48);
        // Runs before any paint so the pips start from the stored levels; because the copies are
        // static, this resets them for every instance.
        loadSettings();
        this.iconId = iconId;
        this.title = title;

        super.setParam(7, 0);
    }

    /**
     * Draws a title tab, an 18-pixel body under it, two rows of six pips and two right-hand
     * labels; the item spans actualY to actualY + 26.
     */
    public final void paint(int actualX, final int actualY, final boolean isFocused) {
        Graphics graphics = MidletBridge.getGraphics();

        // The font is set before anything is measured, so titleWidth and labelColumnWidth are
        // taken with the font used for drawing.
        MidletBridge.setFont(47, 3);
        int titleWidth = MidletBridge.stringWidth(MidletBridge.getFont(), this.title, 0, this.title.length());
        int screenWidth = MidletBridge.screenWidth;

        // The wider of strings 53 and 54 plus a 4-pixel margin. Widths 30 and 42 give 46, so
        // labels start at screenWidth - 46; block 0 places labels 51 and 52 with this width too.
        int labelColumnWidth;
        if (MidletBridge.stringWidth(MidletBridge.getFont(), MidletBridge.getString(53), 0, MidletBridge.getString(53).length()) > MidletBridge.stringWidth(MidletBridge.getFont(), MidletBridge.getString(54), 0, MidletBridge.getString(54).length())) {
            labelColumnWidth = MidletBridge.stringWidth(MidletBridge.getFont(), MidletBridge.getString(53), 0, MidletBridge.getString(53).length()) + 4;
        } else {
            labelColumnWidth = MidletBridge.stringWidth(MidletBridge.getFont(), MidletBridge.getString(54), 0, MidletBridge.getString(54).length()) + 4;
        }
        // Both rectangles below use this fill; the focused colour is the lighter one.
        if (isFocused) {
            graphics.setColor(0x535683);
        } else {
            graphics.setColor(0x333453);
        }

        // The tab is titleWidth + 27 wide and 10 high and overlaps the body by 2 pixels; the body
        // runs the full screen width from actualY + 8.
        graphics.fillRect(actualX, actualY, titleWidth + 27, 10);
        graphics.fillRect(actualX, actualY + 8, screenWidth, 18);

        // Sprite 372 when focused, else 371, drawn at the tab's right end.
        MidletBridge.drawSprite(titleWidth + 27, actualY, (isFocused) ? 372 : 371);
        // With an icon, the title moves to x 27 to clear it; both title x values are absolute, not
        // offsets from actualX.
        if (iconId > -1) {
            MidletBridge.drawSprite(actualX + 2, actualY + 2, iconId);
            MidletBridge.drawText(this.title, 0, this.title.length(), 27, actualY, Graphics.TOP | Graphics.LEFT);
        } else {
            MidletBridge.drawText(this.title, 0, this.title.length(), 2, actualY + 2, Graphics.TOP | Graphics.LEFT);
        }

        int i = 0;
        int iconIndex;
        // Block 0 (speed and supply) uses its own labels and returns early; blocks 1 to 3 fall
        // through to the shared labels at the end.
        if (title == MidletBridge.getString(47)) {
            // Pip i stands for level i + 1 and sits at x = 31 + 7i. In the selected row the
            // sprites are 370 for stored levels, 369 for levels bought but not yet saved, 367 for
            // the next level while stars remain, and 368 for the rest; unselected rows use 366 for
            // levels not bought. With speedLevel 3, stored 2, selection 0 and stars left, i 0 to 1
            // give 370, i 2 gives 369, i 3 gives 367, and i 4 to 5 give 368.
            for (i = 0; i < 6; i++) {
                // Upper row being edited?
                if (selection == 0) {
                    if (speedLevel >= (i + 1)) {
                        if (Progress.speedUpgrade >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    } else {
                        // Next level while points remain?
                        if (i == speedLevel && Progress.totalStars > 0) {
                            iconIndex = 367;
                        } else {
                            iconIndex = 368;
                        }
                    }
                } else {
                    // Is it on?
                    if (speedLevel < (i + 1)) {
                        iconIndex = 366;
                    } else {
                        // Already stored?
                        if (Progress.speedUpgrade >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    }
                }
                // The upper row is drawn at actualY + 12, the lower row 7 pixels below at actualY
                // + 19.
                MidletBridge.drawSprite(31 + (i * 7), actualY + 8 + 4, iconIndex);
                // Lower row being edited?
                if (selection == 1) {
                    if (supplyLevel >= (i + 1)) {
                        if (Progress.shotSupplyUpgrade >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    } else {
                        // Next level while points remain?
                        if (i == supplyLevel && Progress.totalStars > 0) {
                            iconIndex = 367;
                        } else {
                            iconIndex = 368;
                        }
                    }
                } else {
                    // Is it on?
                    if (supplyLevel < (i + 1)) {
                        iconIndex = 366;
                    } else {
                        // Already stored?
                        if (Progress.shotSupplyUpgrade >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    }
                }
                MidletBridge.drawSprite(31 + (i * 7), actualY + 8 + 4 + 5 + 2, iconIndex);
            }
            // Label 51 is top-anchored at the body's top; label 52 is bottom-anchored 2 pixels
            // above the body's bottom.
            MidletBridge.drawText(MidletBridge.getString(51), 0, MidletBridge.getString(51).length(), (screenWidth - labelColumnWidth), actualY + 8, Graphics.TOP | Graphics.LEFT);
            MidletBridge.drawText(MidletBridge.getString(52), 0, MidletBridge.getString(52).length(), (screenWidth - labelColumnWidth), actualY + 26 - 2, Graphics.BOTTOM | Graphics.LEFT);
            // Returning here skips labels 53 and 54, which belong to blocks 1 to 3.
            return;
        }
        // Blocks 1 to 3 repeat the block 0 logic, checking weaponLevels[k-1] against
        // Progress.damageUpgrade and armorLevels[k-1] against Progress.healthUpgrade.
        if (title == MidletBridge.getString(48)) {
            for (i = 0; i < 6; i++) {
                // Upper row being edited?
                if (selection == 2) {
                    if (weaponLevels[0] >= (i + 1)) {
                        if (Progress.damageUpgrade[0] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    } else {
                        // Next level while points remain?
                        if (i == weaponLevels[0] && Progress.totalStars > 0) {
                            iconIndex = 367;
                        } else {
                            iconIndex = 368;
                        }
                    }
                } else {
                    // Is it on?
                    if (weaponLevels[0] < (i + 1)) {
                        iconIndex = 366;
                    } else {
                        // Already stored?
                        if (Progress.damageUpgrade[0] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    }
                }
                MidletBridge.drawSprite(31 + (i * 7), actualY + 8 + 4, iconIndex);
                // Lower row being edited?
                if (selection == 3) {
                    if (armorLevels[0] >= (i + 1)) {
                        if (Progress.healthUpgrade[0] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    } else {
                        // Next level while points remain?
                        if (i == armorLevels[0] && Progress.totalStars > 0) {
                            iconIndex = 367;
                        } else {
                            iconIndex = 368;
                        }
                    }
                } else {
                    // Is it on?
                    if (armorLevels[0] < (i + 1)) {
                        iconIndex = 366;
                    } else {
                        // Already stored?
                        if (Progress.healthUpgrade[0] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    }
                }
                MidletBridge.drawSprite(31 + (i * 7), actualY + 8 + 4 + 5 + 2, iconIndex);
            }
        } else if (title == MidletBridge.getString(49)) {
            for (i = 0; i < 6; i++) {
                // Upper row being edited?
                if (selection == 4) {
                    if (weaponLevels[1] >= (i + 1)) {
                        if (Progress.damageUpgrade[1] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    } else {
                        // Next level while points remain?
                        if (i == weaponLevels[1] && Progress.totalStars > 0) {
                            iconIndex = 367;
                        } else {
                            iconIndex = 368;
                        }
                    }
                } else {
                    // Is it on?
                    if (weaponLevels[1] < (i + 1)) {
                        iconIndex = 366;
                    } else {
                        // Already stored?
                        if (Progress.damageUpgrade[1] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    }
                }
                MidletBridge.drawSprite(31 + (i * 7), actualY + 8 + 4, iconIndex);
                // Lower row being edited?
                if (selection == 5) {
                    if (armorLevels[1] >= (i + 1)) {
                        if (Progress.healthUpgrade[1] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    } else {
                        // Next level while points remain?
                        if (i == armorLevels[1] && Progress.totalStars > 0) {
                            iconIndex = 367;
                        } else {
                            iconIndex = 368;
                        }
                    }
                } else {
                    // Is it on?
                    if (armorLevels[1] < (i + 1)) {
                        iconIndex = 366;
                    } else {
                        // Already stored?
                        if (Progress.healthUpgrade[1] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    }
                }
                MidletBridge.drawSprite(31 + (i * 7), actualY + 8 + 4 + 5 + 2, iconIndex);
            }
        } else if (title == MidletBridge.getString(50)) {
            for (i = 0; i < 6; i++) {
                // Upper row being edited?
                if (selection == 6) {
                    if (weaponLevels[2] >= (i + 1)) {
                        if (Progress.damageUpgrade[2] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    } else {
                        // Next level while points remain?
                        if (i == weaponLevels[2] && Progress.totalStars > 0) {
                            iconIndex = 367;
                        } else {
                            iconIndex = 368;
                        }
                    }
                } else {
                    // Is it on?
                    if (weaponLevels[2] < (i + 1)) {
                        iconIndex = 366;
                    } else {
                        // Already stored?
                        if (Progress.damageUpgrade[2] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    }
                }
                MidletBridge.drawSprite(31 + (i * 7), actualY + 8 + 4, iconIndex);
                // Lower row being edited?
                if (selection == 7) {
                    if (armorLevels[2] >= (i + 1)) {
                        if (Progress.healthUpgrade[2] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    } else {
                        // Next level while points remain?
                        if (i == armorLevels[2] && Progress.totalStars > 0) {
                            iconIndex = 367;
                        } else {
                            iconIndex = 368;
                        }
                    }
                } else {
                    // Is it on?
                    if (armorLevels[2] < (i + 1)) {
                        iconIndex = 366;
                    } else {
                        // Already stored?
                        if (Progress.healthUpgrade[2] >= (i + 1)) {
                            iconIndex = 370;
                        } else {
                            iconIndex = 369;
                        }
                    }
                }
                MidletBridge.drawSprite(31 + (i * 7), actualY + 8 + 4 + 5 + 2, iconIndex);
            }
        }
        // A title matching none of strings 47 to 50 draws no pips but still gets these labels.
        MidletBridge.drawText(MidletBridge.getString(53), 0, MidletBridge.getString(53).length(), (screenWidth - labelColumnWidth), actualY + 8, Graphics.TOP | Graphics.LEFT);
        MidletBridge.drawText(MidletBridge.getString(54), 0, MidletBridge.getString(54).length(), (screenWidth - labelColumnWidth), actualY + 26 - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Only the two selection-move branches can return true; buy, refund, confirm and unknown keys
     * all return false.
     */
    public final boolean onKey(int keyPressed) {
        switch (keyPressed) {
            case 1:
            case 12:
                if (selection > 0) {
                    selection--;
                }
                // True only for a new selection of 2, 4 or 6: moving from 3 to 2 returns true,
                // while moving from 2 to 1, from 1 to 0, or pressing up at 0 returns false.
                if ((selection % 2) == 0 && selection > 0) {
                    return true;
                }
                break;
            case 2:
            case 18:
                if (selection < 7) {
                    selection++;
                }
                // True when the new selection is odd: 0 to 1 returns true, 1 to 2 returns false,
                // and pressing down at 7 keeps 7 and returns true.
                if ((selection % 2) != 0) {
                    return true;
                }
                break;
            case 4:
            case 16:
                // Needs at least one star. Each press raises only the selected level by one,
                // capped at 6, and spends exactly one star, so the sum of all working levels and
                // totalStars stays the same. At level 6 nothing changes and no star is taken.
                if (Progress.totalStars > 0) {
                    if (selection == 0 && speedLevel < 6) {
                        speedLevel++;
                        Progress.totalStars--;
                    } else if (selection == 1 && supplyLevel < 6) {
                        supplyLevel++;
                        Progress.totalStars--;
                    } else if (selection == 2 && weaponLevels[0] < 6) {
                        weaponLevels[0]++;
                        Progress.totalStars--;
                    } else if (selection == 3 && armorLevels[0] < 6) {
                        armorLevels[0]++;
                        Progress.totalStars--;
                    } else if (selection == 4 && weaponLevels[1] < 6) {
                        weaponLevels[1]++;
                        Progress.totalStars--;
                    } else if (selection == 5 && armorLevels[1] < 6) {
                        armorLevels[1]++;
                        Progress.totalStars--;
                    } else if (selection == 6 && weaponLevels[2] < 6) {
                        weaponLevels[2]++;
                        Progress.totalStars--;
                    } else if (selection == 7 && armorLevels[2] < 6) {
                        armorLevels[2]++;
                        Progress.totalStars--;
                    }
                }
                break;
            case 3:
            case 14:
                // A row can fall only back to its stored Progress value, returning one star per
                // step. With stored 2 and working 4, two presses return two stars and a third does
                // nothing.
                if (selection == 0 && speedLevel > Progress.speedUpgrade) {
                    speedLevel--;
                    Progress.totalStars++;
                } else if (selection == 1 && supplyLevel > Progress.shotSupplyUpgrade) {
                    supplyLevel--;
                    Progress.totalStars++;
                } else if (selection == 2 && weaponLevels[0] > Progress.damageUpgrade[0]) {
                    weaponLevels[0]--;
                    Progress.totalStars++;
                } else if (selection == 3 && armorLevels[0] > Progress.healthUpgrade[0]) {
                    armorLevels[0]--;
                    Progress.totalStars++;
                } else if (selection == 4 && weaponLevels[1] > Progress.damageUpgrade[1]) {
                    weaponLevels[1]--;
                    Progress.totalStars++;
                } else if (selection == 5 && armorLevels[1] > Progress.healthUpgrade[1]) {
                    armorLevels[1]--;
                    Progress.totalStars++;
                } else if (selection == 6 && weaponLevels[2] > Progress.damageUpgrade[2]) {
                    weaponLevels[2]--;
                    Progress.totalStars++;
                } else if (selection == 7 && armorLevels[2] > Progress.healthUpgrade[2]) {
                    armorLevels[2]--;
                    Progress.totalStars++;
                }
                break;

            // Only these keys commit; until one is pressed the working copies stay unsaved,
            // although totalStars has already changed.
            case 5:
            case 7:
            case 15:
                // Confirm writes all eight edited values back to Progress at once.
                saveSettings();
                break;
        }
        return false;
    }
}
