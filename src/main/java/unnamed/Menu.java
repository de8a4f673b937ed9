/*
 * The list and dialog control that the screens open: an optional title, rows of text, a cursor that
 * up and down move, and a choice that fire hands to GameScreen.onChoice with the selected row, closing the
 * menu. The screens forward keys through handleKey and decide themselves what the soft keys do.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Menu {
	String title;
	String[] items;
	int posX;
	int posY;
	int visibleRows;
	int columns;
	int width;
	int height;
	int rowHeight = 20;
	/** The selected row. */
	int selection;
	/** The first row shown. */
	int top;
	boolean active;
	boolean wrapAround = true;
	boolean closable = true;
	boolean framed = true;
	boolean scrollable;
	boolean numbered;
	boolean showTitle = true;
	int mode;
	int style;

	public Menu(String title, String[] items, int x, int y, int visibleRows, int columns, int width) {
		this.title = title;
		this.items = items;
		this.posX = x;
		this.posY = y;
		this.visibleRows = visibleRows;
		this.columns = columns;
		this.width = width;
		layout();
	}

	/** Works out the height from the rows and keeps the cursor inside the list. */
	public void layout() {
		int rows = Math.min(visibleRows, rowCount());
		if (rows < 1) {
			rows = 1;
		}
		height = (rows + (hasTitle() ? 1 : 0)) * rowHeight + 8;
		if (selection >= rowCount()) {
			selection = Math.max(0, rowCount() - 1);
		}
		keepVisible();
	}

	public void build() {
		layout();
	}

	public void open() {
		active = true;
	}

	public boolean isOpen() {
		return active;
	}

	public int getSelected() {
		return selection;
	}

	public int getWidth() {
		return width;
	}

	/** Puts the menu in the middle of the screen. */
	public void center() {
		posX = (GameBase.screenWidth - width) / 2;
		posY = (GameBase.screenHeight - height) / 2;
	}

	/** Lays the menu out again and opens it, as after a list is rebuilt. */
	public void refresh() {
		layout();
		active = true;
	}

	public void resetCursor() {
		selection = 0;
	}

	public void resetScroll() {
		top = 0;
	}

	/**
	 * Up and down move the cursor; fire chooses the selected row. The left soft key does not choose:
	 * a purchase-gated choice hands it on after opening the purchase offer.
	 */
	public void handleKey(int key) {
		int count = rowCount();
		switch (key) {
		case 1:
		case 50:
			if (selection > 0) {
				selection--;
			} else if (wrapAround && count > 0) {
				selection = count - 1;
			}
			break;
		case 2:
		case 56:
			if (selection < count - 1) {
				selection++;
			} else if (wrapAround) {
				selection = 0;
			}
			break;
		case 5:
		case 53:
			if (count > 0) {
				// a choice closes the menu; the handler opens the next one or reopens this one
				active = false;
				AppHolder.game.onChoice(this, selection);
			}
			return;
		}
		keepVisible();
	}

	/** Draws the frame, the title and the visible rows with the selected one highlighted. */
	public void paint(Graphics g) {
		if (framed) {
			GameBase.drawPanel(g, posX, posY, width, height, true);
		}
		int y = posY + 4;
		if (hasTitle()) {
			GameBase.drawText(g, title, posX + 8, y + (rowHeight - 16) / 2, 0xffff00, 0x000000, true);
			y += rowHeight;
		}
		for (int i = top; i < rowCount() && i < top + visibleRows; i++) {
			if (i == selection && active) {
				g.setColor(0x3c5a8c);
				g.fillRect(posX + 4, y, width - 8, rowHeight);
			}
			String text = numbered ? (i + 1) + "." + items[i] : items[i];
			GameBase.drawText(g, text, posX + 8, y + (rowHeight - 16) / 2, i == selection ? 0xffffff : 0xdcdcdc, 0x000000, true);
			y += rowHeight;
		}
	}

	private int rowCount() {
		return items == null ? 0 : items.length;
	}

	private boolean hasTitle() {
		return title != null && showTitle;
	}

	private void keepVisible() {
		if (selection < top) {
			top = selection;
		} else if (selection >= top + visibleRows) {
			top = selection - visibleRows + 1;
		}
	}
}
