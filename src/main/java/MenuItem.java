/**
 * A list row whose text is laid out once by TextLayout and whose style values come from getParam.
 * getParam reads the item's own params when ScrollingItemList.isFlagSet reports the key there or
 * there is no owner, and the owner's itemStyle otherwise. getWidth returns the text width plus
 * params 13 and 14 when param 5 is 256, param 10 when param 8 is not 4096, and otherwise the
 * owner's content width, or 0. getHeight adds params 11 and 12 to the text height. paint offsets
 * the text by params 13 and 11 and picks colour param 15, 18, 19 or 20 by enabled state and focus.
 * setText clears textLayout before getWidth so the old text's width cannot size the new layout,
 * then ORs params 0 to 8 into the layout flags, using param 9 as the font.
 */
public class MenuItem
{
    public String softkeyLabel;
    public ScrollingItemList owner;
    public TextLayout textLayout;
    public int[] params;
    public boolean enabled;
    public int itemId;
    public int softkeyMode;

    public MenuItem() {
        softkeyLabel = null;
        enabled = true;
        owner = null;
        itemId = -1;
    }

    public MenuItem(String text, int icon, ScrollingItemList menu, int id) {
        owner = null;
        enabled = true;
        itemId = -1;
        owner = menu;
        itemId = id;
        setText(text, icon);
    }

    public final int getWidth() {
        final int drawMode;
        if ((drawMode = getParam(5)) == 256) {
            if (textLayout != null) {
                return textLayout.totalWidth + (getParam(13) + getParam(14));
            }
            if (owner != null) {
                return owner.getContentWidth();
            }
            return 0;
        } else if (getParam(8) != 4096) {
            return getParam(10);
        } else if (owner != null) {
            return owner.getContentWidth();
        }
        return 0;
    }

    public final int getHeight() {
        return (textLayout != null ? textLayout.totalHeight : 0) + (getParam(11) + getParam(12));
    }

    public void paint(final int actualX, final int actualY, final boolean isFocused) {
        if (textLayout == null) {
            return;
        }
        textLayout.draw(actualX + getParam(13), actualY + getParam(11), getParam(enabled ? (isFocused ? 18 : 15) : (isFocused ? 20 : 19)), getParam(16));
    }

    public final boolean hasItemId() {
        if (itemId != -1) {
            return true;
        }
        return false;
    }

    public boolean onKey(final int keyCode) {
        return false;
    }

    public final void setParam(final int key, final int value) {
        params = ScrollingItemList.storeStyle(key, value, params, 1);
    }

    public final int getParam(final int key) {
        if (ScrollingItemList.isFlagSet(key, params) || owner == null) {
            return ScrollingItemList.lookupStyle(key, params, 1);
        }
        return ScrollingItemList.lookupStyle(key, owner.itemStyle, 1);
    }

    public final void setText(final String text, final int icon) {
        String shownText = text;
        if (text == null) {
            shownText = "";
        }
        final TextLayout oldLayout = this.textLayout;
        this.textLayout = null;
        final int width = this.getWidth();
        this.textLayout = oldLayout;
        final int textWidth = width - (this.getParam(13) + this.getParam(14));
        int layoutFlags = 0;
        for (int i = 0; i < 9; ++i) {
            layoutFlags |= this.getParam(i);
        }
        this.textLayout = new TextLayout(shownText, textWidth, this.getParam(9), layoutFlags, icon);
    }

    public final String getText() {
        if (textLayout != null) {
            return textLayout.text;
        }
        return null;
    }
}
