import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollingItemList
{
	private Vector items = new Vector();
	public int focusIndex = -1; //index of focussed item
	private int scrollOffset = 0; //y-offset of top visible pixel

	public int screenType = 0;
	public int[] itemStyle = null; //item style info
	public int[] menuStyle = null; //menu style info

	private TextLayout label = null; //for scrolling text: text label
	private int iconIndex = -1;      //for scrolling text: icon image index (or -1)
	private int labelTimer = 0;      //for scrolling text: timer for paging/scrolling
	private int labelOffset = 0;     //for scrolling text: current label offset for scrolling
	private int labelDirection = 1;  //for scrolling text: current direction of labelOffset changes

	private int[] softkeyFlags = new int[2]; //softkey: state flags
	private String[] softkeyLabels = new String[2]; //softkey: labels to display
	private int[] softkeyModes = new int[2]; //softkey: values passed to MidletBridge.setSoftkey along with the labels
	public boolean wrapAround = false; //wraparound mode for key-scrolling

	private static final int[] drawBuffer = new int[4]; //scratch buffer for MidletBridge.drawFrame
	private static final int[] itemMasks = { //masks for item style param bits
		3,12,48,64,128,256,1536,2048,4096
	};
	public static final int[] defaultItemStyle = { //default item style
		-1,       //valid bitmask
		7305,     //bit-packed entries (see itemMasks)
		-1, -1, 1, 1, 2, 2, 16777215, 0, 0, 16580348, 5592405, 16017674, 3882075,
		7172250
	};
	private static final int[] menuMasks = { //masks for menu style param bits
		3,12,16,32,64
	};
	public static final int[] defaultMenuStyle = { //default menu style
		-1,       //valid bitmask
		25,       //bit-packed entries (see menuMasks)
		2, 2, 2, 0, 0, -1, -1, -1, 20, 6, 6, 3, 3, 1, 0, 0, 0, 0, 16777215,
		14701824, 0
	};
	
	public final void addItem(MenuItem item)
	{
		insertItem(item, items.size());
	}
	private void insertItem(MenuItem item, int index)
	{
		items.insertElementAt(item, index);
		item.owner = this;

		// The first item that fits fully in the view takes focus when nothing has focus yet.
		// setFocus may still refuse it if the item has no id.
		if(focusIndex == -1 && isItemVisible(index))
			setFocus(index);
	}

	public final void clearItems()
	{
		items.removeAllElements();
		scrollOffset = 0;
		focusIndex = -1;
	}
	public final int itemCount()
	{
		return items.size();
	}
	public final MenuItem itemAt(int index)
	{
		return (MenuItem) items.elementAt(index);
	}

	//------------------------------------------------------------------------------
	// Menu/item state manipulation
	//------------------------------------------------------------------------------

	private boolean isItemVisible(int index)
	{
		MenuItem item = (MenuItem) items.elementAt(index);
		// An item counts as visible only when it lies wholly inside the view; one that is partly
		// cut off does not.
		int offset; if((offset = itemOffset(index)) >= scrollOffset && offset+item.getHeight() <= scrollOffset+viewHeight())
			return true;

		return false;
	}
	public final void setFocus(int index)
	{
		// An index that is too large is clamped to the last item. On an empty list this gives -1,
		// which clears focus.
		if(index >= items.size()) //sanity check
			index = items.size()-1;
		if(index == focusIndex) //avoid redundant work
			return;
		// Items without an id cannot take focus, and the call leaves the old focus in place.
		if(index != -1 && !((MenuItem) items.elementAt(index)).hasItemId()) //item can't take the focus
			return;

		int oldIndex = focusIndex;
		focusIndex = index;
		
		if(oldIndex != -1)
			items.elementAt(oldIndex);
		if(focusIndex != -1)
			items.elementAt(focusIndex);
		
		keepFocusVisible();
	}
	public final MenuItem getSelectedItem()
	{
		MenuItem item;
		if((item = ((focusIndex != -1) ?(MenuItem) items.elementAt(focusIndex) :null)) != null && item.enabled)
			return item;
		return null;
	}
	public final MenuItem getFocusedItem()
	{
		return (focusIndex != -1) ?(MenuItem) items.elementAt(focusIndex) :null;
	}

	public final void setLabel(String text, int iconIndex, int type)
	{
		int style = getStyle(0);

		if(type == 1) //single-line icon label
		{
			style |= 0x100;
			label = (text == null || text.length() <= 0) ?null :new TextLayout(text, Integer.MAX_VALUE, getStyle(12), style, -1);
			this.iconIndex = iconIndex;
		}
		if(type == 2) //icon label
		{
			style |= getStyle(1);
			label = new TextLayout(((text != null) ?text :""), computeWidth()-getStyle(7)*2, getStyle(12), style, iconIndex);
			this.iconIndex = -1;
		}

		labelOffset = 0;
	}

	public final void setSoftkey(int key, String text, int mode, int action, boolean isMenu)
	{
		// The action is kept as a 16-bit value in the low half, so -2 becomes 0xFFFE and is read
		// back as -2 through the short cast. Bits 0x10000 and 0x100000 mark the key as set, and
		// paintSoftkeys and handleKey require them.
		softkeyFlags[key] = (((short) action) & 0xFFFF) | 0x110000; //action code in the lower 16 bits, flags above
		if(isMenu)
			softkeyFlags[key] |= 0x020000;
		softkeyLabels[key] = text;
		softkeyModes[key] = mode;
	}
	public final void clearSoftkey(int key)
	{
		softkeyFlags[key] = 0;
		softkeyLabels[key] = null;
		softkeyModes[key] = 0;
	}
	public final void paintSoftkeys()
	{
		for(int i = 0; i < 2; i++)
		{
			// Action -2 means the key uses the selected item's label and id instead of its own.
			boolean usesSelectedItem = ((short) (softkeyFlags[i] & 0xFFFF)) == -2;
			MenuItem item = getSelectedItem();

			// With action -2 the key is shown only while an enabled item is selected, so item is
			// non-null below whenever usesSelectedItem holds.
			if((softkeyFlags[i] & 0x10000) != 0 && (softkeyFlags[i] & 0x100000) != 0 && (!usesSelectedItem || item != null))
			{
				if(usesSelectedItem && item.softkeyLabel != null) //use the selected item's label
					MidletBridge.setSoftkey(i, item.softkeyLabel, item.softkeyMode);
				else
					MidletBridge.setSoftkey(i, softkeyLabels[i], softkeyModes[i]);
			}
			else
				MidletBridge.setSoftkey(i, null, 0);
		}
	}

	//------------------------------------------------------------------------------
	// Layout geometry computation
	//------------------------------------------------------------------------------

	private int itemOffset(int index)
	{
		int offset = 0;
		for(int i = 0; i < index; i++)
			offset += ((MenuItem) items.elementAt(i)).getHeight() + getStyle(18);
		return offset;
	}

	private static int alignOffset(MenuItem item, int clipWidth)
	{
		int hAlign; if((hAlign = item.getParam(6)) == 512)
			return clipWidth-item.getWidth(); //right aligned
		else if(hAlign == 1024)
			return (clipWidth-item.getWidth()) >> 1; //centered horizontally
		return 0;
	}
	private int findPreviousSelectable(int focusIndex)
	{
		for(int i = focusIndex-1; i >= 0; i--)
		{
			if(((MenuItem) items.elementAt(i)).hasItemId() )
				return i;
		}
		return -1;
	}
	private int findNextSelectable(int focusIndex)
	{
		for(int i = focusIndex+1; i < items.size(); i++)
		{
			if( ((MenuItem) items.elementAt(i)).hasItemId() )
				return i;
		}
		return -1;
	}

	private int computeX()
	{
		if(getStyle(4) == 64) //centered horizontally
			return (MidletBridge.screenWidth-computeWidth()) >> 1;
		return getStyle(8);
	}
	private int computeY()
	{
		if(getStyle(4) == 64) //centered vertically
			return ((MidletBridge.screenHeight-MidletBridge.getBarHeight()) - getDimension(1)) >> 1;
		return getStyle(9) + ((MidletBridge.getLayoutMode() == 1) ? MidletBridge.getBarHeight() :0);
	}
	private int computeWidth()
	{
		int width; if((width = getStyle(10)) > 0) //fixed width?
			return width;

		return MidletBridge.screenWidth; //full-screen width
	}

	public final int getContentWidth()
	{
		return computeWidth()-getStyle(14)-getStyle(15);
	}
	public final int getContentHeight()
	{
		// The last item adds no trailing spacing.
		if(items.size() > 0)
			return itemOffset(items.size()-1) + ((MenuItem) items.lastElement()).getHeight();
		return 0;
	}
	private int viewHeight()
	{
		int listHeight = getDimension(5);
		// When the content overflows, the up and down indicator rows are taken out of the space
		// left for items.
		if(getContentHeight() > listHeight) //scroll indicators needed
			return listHeight-getDimension(6)-getDimension(7);

		return listHeight; //no scrollbars
	}

	public final int getDimension(int which)
	{
		switch(which)
		{
			case 1:{
				int availableHeight = (MidletBridge.screenHeight-MidletBridge.getBarHeight());
				// In auto mode the height is label plus content plus padding, capped at the screen
				// height less the bar. For example, 20+200+4+4 on a 300-pixel area with a 20-pixel
				// bar gives 228.
				if(getStyle(3) == 32) //auto-adjust height
					return Math.min((getDimension(2) + getContentHeight() + getStyle(16) + getStyle(17)), availableHeight);

				int height; if((height = getStyle(11)) > 0)
					return height;

				return availableHeight;
			}
			case 2:
				// The label area is as tall as the taller of the text and the icon, plus the top
				// and bottom padding.
				int labelAreaHeight = Math.max((label != null) ?label.totalHeight :0, (iconIndex != -1) ?MidletBridge.getImageMetric(iconIndex, 1) :0);
				return labelAreaHeight + getStyle(5) + getStyle(6);
			case 4:
				return getDimension(1) - getDimension(2);
			case 5:
				return getDimension(4) - getStyle(16) - getStyle(17);

			case 6:
				return 1+MidletBridge.getImageMetric(354, 1);

			case 7:
				return 1+MidletBridge.getImageMetric(353, 1);

			default: return 0;
		}
	}

	//------------------------------------------------------------------------------
	// Scrolling/paging logic
	//------------------------------------------------------------------------------

	private void scrollUp()
	{
		if(items.size() == 0)
			return;

		int next;
		if(focusIndex == -1)
		{
			next = -1;
			for(int i = 0; i < items.size(); i++) //look for item whose bottom edge is visible
			{
				MenuItem item = (MenuItem) items.elementAt(i);
				int itemY = itemOffset(i), itemBottom = item.getHeight() + itemY;

				// Items are laid out in order, so once one starts at or below the offset, no later
				// item can be above the view.
				if(itemY >= scrollOffset) //item's top corner is below scrollY?
					break; //none of the following items can appear on screen
				// The item is picked if its bottom lies at most one scroll step above the view.
				if(item.hasItemId() && itemBottom > scrollOffset - getStyle(13))
					next = i; //this selectable item's bottom is visible
			}
		}
		else
		{
			if((next = findPreviousSelectable(focusIndex)) != -1)
			{
				// The previous selectable item is skipped if its bottom is more than one step
				// above the view; the list then scrolls by one step instead.
				if(itemOffset(next) + ((MenuItem) items.elementAt(next)).getHeight() < scrollOffset - getStyle(13))
					next = -1; //this item's bottom is cut off
			}
		}
		
		if(next == -1) //no focus or next item not (partially) visible?
		{
			// Wrapping happens only once the list is already at the very top.
			if(wrapAround && scrollOffset <= 0) //wrap around?
			{
				scrollToBottom();
				return;
			}

			scrollOffset -= getStyle(13);
			if(scrollOffset < 0)
				scrollOffset = 0;

			// Scrolling without moving focus can push the focused item out of the view, and in
			// that case focus is dropped.
			if(focusIndex != -1 && !isItemVisible(focusIndex)) //our focused item isn't visible anymore after scrolling?
			{
				setFocus(-1);
				return;
			}
		}
		else //next item completely or partially visible?
			setFocus(next);
	}

	private void scrollDown()
	{
		if(items.size() == 0)
			return;

		int contentHeight = getContentHeight(), visibleHeight = viewHeight(), next;
		if(focusIndex == -1) //no focus yet?
		{
			next = -1;
			for(int i = items.size()-1; i >= 0; i--)
			{
				MenuItem item = (MenuItem) items.elementAt(i);
				int itemBottom; if((itemBottom = itemOffset(i) + item.getHeight()) < scrollOffset + visibleHeight)
					break; //none of the remaining previous items can appear on screen
				// Takes the lowest selectable item whose bottom is within one step below the view;
				// the loop runs upward, so the last match wins.
				if(item.hasItemId() && itemBottom <= scrollOffset + visibleHeight + getStyle(13))
					next = i; //this selectable item's bottom is visible
			}
		}
		else
		{
			if((next = findNextSelectable(focusIndex)) != -1)
			{
				if(itemOffset(next) > scrollOffset + visibleHeight + getStyle(13))
					next = -1; //item's top is cut off
			}
		}
		
		if(next == -1) //no focus or next item not (partially) visible?
		{
			// Wrapping happens only when the list is already scrolled to the end.
			if(wrapAround && scrollOffset >= contentHeight - visibleHeight) //wrap around?
			{
				scrollToTop();
				return;
			}

			scrollOffset += getStyle(13);
			// When the content fits, the offset stays at zero, which also keeps
			// contentHeight-visibleHeight from giving a negative limit.
			if(contentHeight <= visibleHeight)
				scrollOffset = 0; //unneeded anyway if items fit on screen
			else if(scrollOffset > contentHeight - visibleHeight)
				scrollOffset = contentHeight - visibleHeight; //don't scroll past the end of the content

			if(focusIndex != -1 && !isItemVisible(focusIndex)) //our focused item isn't visible anymore after scrolling?
			{
				setFocus(-1);
				return;
			}
		}
		else
			setFocus(next);
	}
	private void scrollToTop()
	{
		scrollOffset = 0;
		// Stops at the first item that is not fully visible, clearing focus, so the focus never
		// lands off-screen. The last item is never checked.
		for(int i = 0; i < items.size() - 1; i++)
		{
			MenuItem item = (MenuItem) items.elementAt(i);
			if(!isItemVisible(i))
			{
				setFocus(-1);
				return;
			}
			if(item.hasItemId())
			{
				setFocus(i);
				return;
			}
		}
	}
	private void scrollToBottom()
	{
		int contentHeight = getContentHeight();
		scrollOffset = contentHeight - viewHeight();
		// The check uses the full list height, not viewHeight, so it is not the same test as the
		// one in viewHeight.
		if(contentHeight < getDimension(5)) //all items fit on screen?
			scrollOffset = 0;

		// Item 0 is never considered here.
		for(int i = items.size()-1; i > 0; i--)
		{
			if(!isItemVisible(i))
			{
				setFocus(-1);
				return;
			}
			if(((MenuItem) items.elementAt(i)).hasItemId())
			{
				setFocus(i);
				return;
			}
		}
	}

	/**
	 * Set scrollOffset to ensure focused item is visible.
	 */
	private void keepFocusVisible()
	{
		if(focusIndex == -1)
			return;

		int itemY; int itemBottom = (itemY = itemOffset(focusIndex)) + ((MenuItem) items.elementAt(focusIndex)).getHeight();
		int visibleHeight = viewHeight();

		// Scrolls only as far as needed: align the top when the item is above the view, otherwise
		// align its bottom with the view's bottom edge.
		if(itemY < scrollOffset) //we're above the visible part of the list?
		{
			scrollOffset = itemY;
			return;
		}
		if(itemBottom > scrollOffset + visibleHeight) //we're below the visible part of the view?
			scrollOffset = itemBottom - visibleHeight;
	}

	public final void handleKey(int keyCode)
	{
		MenuItem item;
		// The selected item gets the key first; if it handles it, no scrolling or softkey action
		// runs.
		if((item = getSelectedItem()) != null && item.onKey(keyCode))
			return;

		switch(keyCode)
		{
			case 1:
				scrollUp();
				return;
			case 2:
				scrollDown();
				return;

			// Key 7 acts as the left softkey only when it was set up with isMenu; key 24 does the
			// same for the right softkey.
			case 7:
				if((softkeyFlags[0] & 0x020000) == 0)
					return;
				//fall through
			case 5:
				if((softkeyFlags[0] & 0x10000) != 0)
				{
					short action;
					// Any other action value is passed on as the command, including negative ones
					// other than -2.
					if((action = (short) (softkeyFlags[0] & 0xFFFF)) == -2) //command of the selected item
					{
						if(item != null)
							MidletBridge.painter.onCommand(item.itemId);
					}
					else
						MidletBridge.painter.onCommand(action);
				}
				return;

			case 24:
				if((softkeyFlags[1] & 0x20000) == 0)
					return;
				//fall through
			case 6:
				if((softkeyFlags[1] & 0x10000) != 0)
				{
					short action;
					if((action = (short) (softkeyFlags[1] & 0xFFFF)) == -2) //command of the selected item
					{
						if(item != null)
							MidletBridge.painter.onCommand(item.itemId);
					}
					else
						MidletBridge.painter.onCommand(action);
				}
				return;
		}
	}

	//------------------------------------------------------------------------------
	// Paint logic
	//------------------------------------------------------------------------------

	/**
	 * Scroll the item label back and forth when it is wider than the available space.
	 */
	public final void updateLabelScroll()
	{
		if(label != null)
		{
			int iconWidth = (iconIndex != -1) ?(MidletBridge.getImageMetric(iconIndex, 0) + getStyle(7)) :0;
			int maxWidth; if((maxWidth = computeWidth()-getStyle(7)*2 - iconWidth) < label.totalWidth)
			{
				// The timer keeps counting through the 3 s pause. Offset = (timer-3000)*20/1000,
				// so at 4500 ms the label has moved 30 px.
				if(labelTimer >= 3000) //initial timeout of 3s avoids scrolling immediately at the start
				{
					if(labelDirection > 0) //scrolling right?
					{
						labelOffset = (labelTimer-3000)*20/1000; //scroll at 20px/sec
						// At each end the timer resets, so the label pauses 3 s there before
						// reversing.
						if(labelOffset > label.totalWidth-maxWidth) //reached the end?
						{
							labelOffset = label.totalWidth-maxWidth;
							labelTimer = 0;
							labelDirection = -1;
						}
					}
					else //scrolling left?
					{
						labelOffset = label.totalWidth-maxWidth - (labelTimer-3000)*20/1000;
						if(labelOffset <= 0) //reached the start?
						{
							labelOffset = 0;
							labelTimer = 0;
							labelDirection = 1;
						}
					}
				}
				// The timer only advances while the label is wider than the space, so a label that
				// fits never scrolls.
				labelTimer += MidletBridge.frameTime; //update counter
			}
		}
	}

	/**
	 * Draw this ScrollingItemList into the app's canvas buffer.
	 */
	public final void paint()
	{
		Graphics graphics = MidletBridge.getGraphics();

		//top label ------------------------------------------------------------------------
		int labelHeight;
		int frameX, frameY;
		int viewWidth, viewHeight;
		
		//view ---------------------------------------------------------------------------
		labelHeight = getDimension(2);
		frameX = computeX();
		frameY = computeY();
		viewWidth = computeWidth();
		viewHeight = getDimension(1);

		// Each onPaint call passes a stage id: 1 frame, 2 label background, 3 label content, 4
		// body, 5 list, 6 and 7 scroll indicators, 8 item, 9 and 10 focus fill and overlay. A true
		// return lets the default drawing run.
		if(MidletBridge.painter.onPaint(this, null, 1, frameX, frameY, viewWidth, viewHeight)) //draw frame?
		{
			graphics.setColor(getStyle(21));
			graphics.fillRect(frameX, frameY, viewWidth, viewHeight);
			graphics.setColor(getStyle(22));
			graphics.drawRect(frameX, frameY, viewWidth-1, viewHeight-1);
		}

		if(labelHeight > 0)
		{
			graphics.setClip(frameX, frameY, viewWidth, labelHeight);
			if(MidletBridge.painter.onPaint(this, null, 2, frameX, frameY, viewWidth, labelHeight))
			{
				graphics.setColor(getStyle(19));
				graphics.fillRect(frameX, frameY, viewWidth, labelHeight);
			}

			graphics.setClip(frameX, frameY, viewWidth, labelHeight);
			if(MidletBridge.painter.onPaint(this, null, 3, frameX, frameY, viewWidth, labelHeight))
			{
				graphics.setClip(frameX, frameY, viewWidth, labelHeight);
				//draw icon/text label
				int margin = getStyle(7);
				int iconWidth, maxWidth, textWidth;
				iconWidth = ((iconIndex != -1) ?MidletBridge.getImageMetric(iconIndex, 0) + margin :0);
				textWidth = ((label != null) ?label.totalWidth :0);
				maxWidth = viewWidth - margin*2 - iconWidth;
				
				if(iconIndex != -1)
				{
					int iconX = margin;
					switch(getStyle(1))
					{
						case 4: iconX += maxWidth; break;
						case 8: iconX += maxWidth >> 1; break;
					}
					MidletBridge.drawAnchoredSprite(frameX+iconX, frameY+getStyle(5), Graphics.TOP | Graphics.LEFT, iconIndex);
				}
				if(label != null)
				{
					int textX = margin;
					switch(getStyle(1))
					{
						case 0: textX += iconWidth; break;
						case 4: textX += Math.max(maxWidth-textWidth, 0); break;
						case 8: textX += Math.max(viewWidth - margin*2 - textWidth, 0) >> 1; break;
					}
					
					//shift the clip area when the view is narrower than the screen
					int clipShift = 0;
					if(viewWidth < MidletBridge.screenWidth)
					{
						clipShift = (MidletBridge.screenWidth - viewWidth) >> 1;
					}
					graphics.setClip(textX-1+clipShift, frameY-1, maxWidth+2, labelHeight+2);
					label.draw(frameX + textX - labelOffset, frameY + getStyle(5),
						getStyle(23), getStyle(24));
				}
			}
		}
		if(getStyle(2) == 16)
		{
			int barHeight = MidletBridge.getBarHeight();
			graphics.setClip(0, 0, MidletBridge.screenWidth, MidletBridge.screenHeight);
			graphics.setColor(getStyle(20));
			switch(MidletBridge.getLayoutMode())
			{
			case 1 :
				graphics.fillRect(0, 0, MidletBridge.screenWidth, barHeight);
				break;
			case 2 :
				graphics.fillRect(0, MidletBridge.screenHeight-barHeight, MidletBridge.screenWidth, barHeight);
				break;
			}
		}
		//area below the label
		graphics.setClip(frameX, frameY+labelHeight, viewWidth, viewHeight-labelHeight);
		MidletBridge.painter.onPaint(this, null, 4, frameX, frameY+labelHeight, viewWidth, viewHeight-labelHeight);

		int viewX = frameX + getStyle(14), viewY = frameY + labelHeight + getStyle(16);
		viewWidth = getContentWidth();
		viewHeight = viewHeight();
		int contentHeight = getContentHeight();
		int clipHeight = getDimension(5);
		graphics.setClip(viewX, viewY, viewWidth, clipHeight);
		MidletBridge.painter.onPaint(this, null, 5, viewX, viewY, viewWidth, clipHeight);

		//scroll indicators
		graphics.setClip(viewX, viewY, viewWidth, clipHeight);
		
		if(scrollOffset > 0) //clip up icon
		{
			graphics.setClip(viewX, viewY, viewWidth, getDimension(6));
			if(MidletBridge.painter.onPaint(this, null, 6, viewX, viewY, viewWidth, getDimension(6)))
				MidletBridge.drawSprite(viewX + MidletBridge.getImageMetric(354, 2) + ((viewWidth - MidletBridge.getImageMetric(354, 0)) >> 1), viewY + MidletBridge.getImageMetric(354, 3), 354);
		}
		// Items are drawn below the up indicator row whenever the content overflows, even if that
		// indicator is hidden at offset zero.
		if(viewHeight < contentHeight) //leave room for the scroll-up indicator
			viewY += getDimension(6);
		if(scrollOffset < contentHeight-viewHeight)
		{
			graphics.setClip(viewX, viewY+viewHeight, viewWidth, getDimension(7));
			if(MidletBridge.painter.onPaint(this, null, 7, viewX, viewY+viewHeight, viewWidth, getDimension(7)))
				MidletBridge.drawSprite(viewX + MidletBridge.getImageMetric(353, 2) + ((viewWidth - MidletBridge.getImageMetric(353, 0)) >> 1), 1 + viewY+viewHeight + MidletBridge.getImageMetric(353, 3), 353);
		}

		//item background
		int selected;
		// This fill is drawn before the items so it sits behind them.
		if((selected = focusIndex) != -1 && ((MenuItem) items.elementAt(selected)).getParam(7) == 2048) //focus style: fill background (must be first, since it needs to be drawn behind items)
		{
			MenuItem focusItem = (MenuItem) items.elementAt(selected);
			int itemX = viewX + alignOffset(focusItem, viewWidth);
			int itemY = viewY+itemOffset(selected)-scrollOffset;
			int itemWidth = focusItem.getWidth(), itemHeight = focusItem.getHeight();

			graphics.setClip(itemX, itemY, itemWidth, itemHeight);
			if(MidletBridge.painter.onPaint(this, focusItem, 9, itemX, itemY, itemWidth, itemHeight))
			{
				graphics.setColor(focusItem.getParam(21));
				graphics.fillRect(itemX, itemY, itemWidth, itemHeight);
				graphics.setColor(focusItem.getParam(22));
				graphics.drawRect(itemX, itemY, itemWidth-1, itemHeight-1);
			}
		}

		//items -----------------------------------------------------------------------------
		for(int i = 0; i < items.size(); i++)
		{
			MenuItem item = (MenuItem) items.elementAt(i);
			int itemY;
			// Items are drawn in order, so the first one that starts below the view ends the loop.
			if((itemY = itemOffset(i)) > scrollOffset+viewHeight) //item starts below the view?
				break;
			int itemHeight;
			if(itemY + (itemHeight = item.getHeight()) < scrollOffset) //item's bottom completely out of view?
				continue;

			int itemX = viewX + alignOffset(item, viewWidth);
			int screenY = viewY+itemY-scrollOffset;
			int itemWidth = item.getWidth();
			graphics.setClip(viewX, viewY, viewWidth, viewHeight);
			MidletBridge.drawFrame(itemX, screenY, itemWidth, itemHeight, drawBuffer);
			if(MidletBridge.painter.onPaint(this, item, 8, itemX, screenY, itemWidth, itemHeight))
				item.paint(itemX, screenY, i == focusIndex);
		}

		//focused item overlay, drawn after the items
		if(selected != -1 && ((MenuItem) items.elementAt(selected)).getParam(7) == 2048)
		{
			MenuItem focusItem = (MenuItem) items.elementAt(selected);
			int itemX = viewX + alignOffset(focusItem, viewWidth);
			int itemY = viewY+itemOffset(selected)-scrollOffset;
			int itemWidth = focusItem.getWidth(), itemHeight = focusItem.getHeight();

			graphics.setClip(itemX, itemY, itemWidth, itemHeight);
			MidletBridge.painter.onPaint(this, focusItem, 10, itemX, itemY, itemWidth, itemHeight);
		}
	}


	//------------------------------------------------------------------------------
	// Style parameters
	//------------------------------------------------------------------------------

	public final int getStyle(int which)
	{
		// Both this method and setLabel read the menu table, never itemStyle.
		return lookupStyle(which, menuStyle, 2);
	}

	public final void setItemStyle(int param, int value)
	{
		itemStyle = storeStyle(param, value, itemStyle, 1);
	}
	public final void setMenuStyle(int param, int value)
	{
		menuStyle = storeStyle(param, value, menuStyle, 2);
	}

	/**
	 * Reads a style entry, falling back to the whole default table when the entry's bit in
	 * style[0] is clear or style is null. Indices below the mask count are bit-packed in style[1]
	 * and come back masked but unshifted, e.g. menu entry 1 with mask 12 on 25 gives 8, so callers
	 * compare against shifted constants such as 4, 8, 16, 32 or 64.
	 */
	public static int lookupStyle(int which, int[] style, int type)
	{
		int[] defaultStyle = (type == 1) ?defaultItemStyle :defaultMenuStyle;
		int[] styleMasks = (type == 1) ?itemMasks :menuMasks;
		int maskCount = styleMasks.length;

		if(!isFlagSet(which, style))
			style = defaultStyle;

		// For menus there are 5 masks, so entry 5 maps to style[2] and entry 23 to style[20].
		if(which < maskCount) //bit-packed entry?
			return style[1] & styleMasks[which];
		else //style[0] is the valid bitmask, style[1] holds the bit-packed entries
			return style[2 + which - maskCount];
	}
	public static boolean isFlagSet(int which, int[] style)
	{
		return style != null && (style[0] & (1 << which)) != 0;
	}

	/**
	 * Sets one entry and returns the array, which may be a new, larger one, so callers must store
	 * the result. The array length is 16 for items and 23 for menus, and a shorter array is grown
	 * with its old values kept.
	 */
	public static int[] storeStyle(int which, int value, int[] style, int type)
	{
		// Mask count plus entries: item entries go up to 16 and map to style[2+16-9]=style[9]...
		// here the length is one less than the count.
		int newLength = ((type == 1) ?17 :24) - 1;
		int[] styleMasks = (type == 1) ?itemMasks :menuMasks;

		if(style == null)
			style = new int[newLength];
		else if(style.length < newLength)
		{
			int[] newStyle = new int[newLength];
			System.arraycopy(style, 0, newStyle, 0, style.length);
			style = newStyle;
		}

		// The valid bit is what makes lookupStyle read this array instead of the defaults; without
		// it the stored value is ignored.
		style[0] |= 1 << which; //indicate that the style attribute is set
		if(which < styleMasks.length) //bit-packed entry?
		{
			// Clears the field's bits first, so an old value cannot leak into the new one through
			// OR; value bits outside the mask are dropped.
			style[1] &= ~styleMasks[which];
			style[1] |= (value & styleMasks[which]);
		}
		else //style[0] is the valid bitmask, style[1] holds the bit-packed entries
			style[2 + which - styleMasks.length] = value;
		return style;
	}
}
