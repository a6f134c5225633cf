package app.reader;

import javax.microedition.lcdui.Graphics;

public final class ListScroller
{
	private static final int DIR_DOWN = 0, DIR_UP = 1;
	private static final int MODE_MENU = 0, MODE_SCROLL = 1;

	public static int viewIndex;
	public static int left, top, width, height;
	public static int[] itemSizes;
	private static int contentLength;
	public static int itemGap;
	public static int padding = 8; // space reserved for the arrows
	private int mode;
	private int lastKey = -1; // No key press
	public boolean circular; // Enable item traversal
	public int cursor, firstIndex, lastIndex;
	public int scrollOffset = -1; // scroll position
	public int arrowGap = 2, arrowSize = padding - (arrowGap << 1);

	public final void setUniformItems(int viewindex, int[] position,
			int n_items, int itemsize, int itemgap, boolean snapping, int mode,
			int cursor, int start)
	{
		int[] itemsizes = new int[n_items];

		for (int i = 0; i < itemsizes.length; i++)
			itemsizes[i] = itemsize;

		layout(viewindex, position, itemsizes, itemgap, snapping, mode, cursor,
				start);
	}

	public final void setItems(int viewindex, int[] position, int[] itemsizes,
			int itemgap, boolean snapping, int mode)
	{
		layout(viewindex, position, itemsizes, itemgap, snapping, mode, 0, -1);
	}

	/*
	 * int viewindex - id of calling object; int[] pos - left, top, width and
	 * height of the list area; int[] itemsizes - length of each item; int
	 * itemgap - space between items; boolean snap - with uniform items, shrink
	 * the view to a whole number of items; int mode - 0 moves a cursor over
	 * the items, 1 scrolls the content; int cursor - initial cursor element
	 * index; int start - initial scroll offset, -1 to derive it
	 */
	private void layout(int viewindex, int[] pos, int[] itemsizes, int itemgap,
			boolean snap, int mode, int cursor, int start)
	{
		viewIndex = viewindex;
		left = pos[0];
		top = pos[1] + padding;
		width = pos[2];
		height = pos[3] - (padding << 1);

		ListScroller.itemSizes = itemsizes;
		itemGap = itemgap;

		this.mode = mode;
		circular = mode != MODE_SCROLL;
		this.cursor = cursor;
		firstIndex = 0;
		scrollOffset = start;
		contentLength = sizeUpTo(itemsizes.length - 1, true);

		// test for uniform item heights
		boolean isUniform = true;
		int itemHeight = itemsizes[0];

		for (int i = 1; i < itemsizes.length && isUniform; i++)
		{
			if (itemHeight != itemsizes[i])
				isUniform = false;
		}

		// Center the content when it fits into the view
		if (contentLength <= height)
		{
			scrollOffset = top + (height - contentLength >> 1);

		}
		else
		{
			if (snap && isUniform)
			{
				int itemsFit = height / (itemsizes[0] + itemgap);
				int totalitemsHeight = itemsFit * (itemsizes[0] + itemgap);

				if (totalitemsHeight + itemsizes[0] <= height)
					totalitemsHeight += itemsizes[0];
				else
					totalitemsHeight -= itemgap;
				top += height - totalitemsHeight >> 1;
				height = totalitemsHeight;
			}

			if (scrollOffset == -1)
				scrollOffset = top - sizeUpTo(firstIndex - 1, true);
		}

		updateVisible();
	}

	private void updateVisible()
	{
		firstIndex = -1;
		lastIndex = itemSizes.length - 1;
		int offset = scrollOffset;

		// check for first item visible and last item visible
		for (int i = 0; i < itemSizes.length; i++)
		{
			if (firstIndex == -1 && offset + itemSizes[i] > top)
				firstIndex = i;
			if (offset >= top + height)
			{
				lastIndex = i - 1;
				break;
			}
			offset += itemSizes[i] + itemGap;
		}
	}

	public static int sizeUpTo(int topIndex, boolean addOffset)
	{
		int result = 0;

		for (int i = 0; i <= topIndex; i++)
		{
			if (i < itemSizes.length)
			{
				result += itemSizes[i];
				if (i < itemSizes.length - 1 && (i < topIndex || addOffset))
					result += itemGap;
			}
			else
				break;
		}
		return result;
	}

	private void move(long time, int direction, int maxStep)
	{
		int distance;
		lastKey = direction;

		if (itemSizes == null)
			return;

		if (mode == MODE_MENU)
		{
			if (lastKey == DIR_DOWN)
			{
				if (cursor < itemSizes.length - 1)
					cursor++;
				else if (firstIndex == 0)
					cursor = 0;
				else
				{
					cursor = firstIndex = 0;
					lastIndex = height / (itemSizes[0] + itemGap);
					scrollOffset = top;
				}

				if (contentLength > height && cursor >= lastIndex)
				{
					lastIndex = cursor + 1;
					if (lastIndex > itemSizes.length - 1)
						lastIndex = itemSizes.length - 1;
				}
				else if (cursor < lastIndex - 1 || scrollOffset
						+ sizeUpTo(lastIndex, false) <= top + height)
					return;

				scrollOffset = top + height - sizeUpTo(lastIndex, false);
				final int cursorY = sizeUpTo(cursor - 1, true);
				if (scrollOffset + cursorY < top)
					scrollOffset = top - cursorY;
				if (scrollOffset > top)
					scrollOffset = top;
			}
			else if (lastKey == DIR_UP)
			{
				if (cursor > 0)
					cursor--;
				else if (lastIndex == itemSizes.length - 1)
					cursor = itemSizes.length - 1;
				else
				{
					cursor = itemSizes.length - 1;
					firstIndex = itemSizes.length - height / (itemSizes[0] + itemGap) - 1;
					lastIndex = itemSizes.length - 1;
					scrollOffset = top + height - sizeUpTo(lastIndex, false);
				}

				if (contentLength > height && cursor <= firstIndex)
				{
					firstIndex = cursor - 1;
					if (firstIndex < 0)
						firstIndex = 0;
				}
				else if (cursor != firstIndex + 1 || scrollOffset
						+ sizeUpTo(firstIndex - 1, false) >= top)
					return;

				scrollOffset = top - sizeUpTo(firstIndex - 1, true);
				distance = sizeUpTo(cursor, false);
				if (scrollOffset + distance > top + height)
					scrollOffset = top + height - distance;
				if (scrollOffset + contentLength < top + height)
				{
					scrollOffset = top;
				}
			}
		}
		else
		if (mode != MODE_SCROLL || contentLength <= height)
		{
		}
		else
		if (lastKey == DIR_DOWN)
		{
			scrollOffset = scrollOffset - maxStep;

			if (scrollOffset + contentLength < top + height)
			{
				scrollOffset = top + height - contentLength;
			}
		}
		else
		if (lastKey == DIR_UP)
		{
			scrollOffset = scrollOffset + maxStep;

			if (scrollOffset > top)
				scrollOffset = top;
		}

		updateVisible();
	}

	public final void handleKey(char keyCharacter, long time)
	{
		lastKey = -1;

		if (GameCanvas.inputState != 0)
			return;

		switch (keyCharacter)
		{
			case '\u0005':
			case '2':
				move(time, DIR_UP, 2);
				break;

			case '\u0006':
			case '8':
				move(time, DIR_DOWN, 2);
				break;
		}
	}

	public final int getScrollOffset()
	{
		int startY = scrollOffset;

		for (int index = 0; index < firstIndex; index++)
			startY += itemSizes[index] + itemGap;
		return startY;
	}

	public static int getItemSpan(int index)
	{
		return itemSizes[index] + itemGap;
	}

	public final void paint(Graphics g, int color)
	{
		if (GameCanvas.screenState == 3)
			return;

		final int x = left + (width >> 1);
		g.setClip(0, 0, 128, 128);

		// if first visible item is not top item, Draw up arrow
		if (firstIndex > 0)
		{
			int y = top - padding;
			drawArrow(g, x, y + arrowGap, arrowSize, true, color);
		}

		// if last visible item is not bottom, draw down arrow
		if (lastIndex < itemSizes.length - 1)
		{
			int y = top + height;
			drawArrow(g, x, y + arrowGap, arrowSize, false, color);
		}

		g.setColor(0xFF000000);
	}

	private static void drawArrow(Graphics g, int x, int y, int h, boolean up, int color)
	{
		g.setColor(color);
		int max = up ? 0 : (h - 1);
		for (int j = 0; j < h; j++)
		{
			
			g.drawLine(x - (max - j), y + j, x + (max - j), y + j);

		}
	}

}
