/**
 * One entry of a ScrollingItemList. Its own params override the owner's itemStyle for each key
 * that it sets.
 */
public class MenuItem
{
    public String label;
    public ScrollingItemList owner;
    public TextLayout textLayout;
    public int[] params;
    public boolean visible;
    public int itemId;
    public int kind;

    public MenuItem() {
        label = null;
        visible = true;
        owner = null;
        itemId = -1;
    }

    public MenuItem(String text, int icon, ScrollingItemList menu, int id) {
        owner = null;
        visible = true;
        itemId = -1;
        owner = menu;
        itemId = id;
        setText(text, icon);
    }

    public final int getWidth() {
        final int drawMode;
        // Mode 256 sizes the item to its text plus the paddings 13 and 14. Other modes use param
        // 10 or the owner's width.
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
        textLayout.draw(actualX + getParam(13), actualY + getParam(11), getParam(visible ? (isFocused ? 18 : 15) : (isFocused ? 20 : 19)), getParam(16));
    }

    public final boolean hasItemId() {
        if (itemId != -1) {
            return true;
        }
        return false;
    }

    public boolean onKey(final int n) {
        return false;
    }

    public final void setParam(final int n, final int n2) {
        params = ScrollingItemList.storeStyle(n, n2, params, 1);
    }

    public final int getParam(final int n) {
        // Falls back to the owner's style only for keys not set on this item; without an owner,
        // its own params are read even when unset.
        if (ScrollingItemList.isFlagSet(n, params) || owner == null) {
            return ScrollingItemList.lookupStyle(n, params, 1);
        }
        return ScrollingItemList.lookupStyle(n, owner.itemStyle, 1);
    }

    public final void setText(final String text, final int n) {
        String text2 = text;
        if (text == null) {
            text2 = "";
        }
        // The old layout is hidden for a moment so that getWidth ignores the old text and measures
        // only the space available.
        final TextLayout textLayout = this.textLayout;
        this.textLayout = null;
        final int width = this.getWidth();
        this.textLayout = textLayout;
        final int n2 = width - (this.getParam(13) + this.getParam(14));
        int n3 = 0;
        // The TextLayout flags are formed by OR-ing params 0 to 8 together, so they must use
        // separate bits.
        for (int i = 0; i < 9; ++i) {
            n3 |= this.getParam(i);
        }
        this.textLayout = new TextLayout(text2, n2, this.getParam(9), n3, n);
    }

    public final String getText() {
        if (textLayout != null) {
            return textLayout.text;
        }
        return null;
    }
}
