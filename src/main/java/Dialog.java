import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one widget class: text boxes, lists, selectors and tabs, tables, the
 * unit strip and header, speech bubbles, the combat forecast, the exp bar,
 * the stat-gain table and containers. The kind passed to the constructor
 * selects the behaviour:
 * 1 text or stat table, 3 unit strip, 5 unit header, 7 speech bubble,
 * 10 text box or button, 11 vertical list, 12 combat forecast,
 * 14 horizontal selector or tabs, 15 container, 16 paged container,
 * 17 item stat row or text lines, 30 exp bar, 31 stat-gain table.
 * <p>
 * The dialog shown on the canvas paints its owner first, reads the keys in
 * update() and sends every choice to scene.handleWidgetEvent with the types
 * 0 OK, 1 back, 2 moved to the previous item, 3 moved to the next item.
 */
public class Dialog extends BaseScreen {

	/** Key masks of the canvas. */
	private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, OK = 16 | 1024, BACK = 2048;
	/** Ticks of a page slide. */
	private static final int SLIDE_STEPS = 4;

	/** The scene that receives the widget events. */
	public static BattleScene scene;
	/** Inner margin of every panel. */
	public static int padding = 3;

	public byte kind;
	/** The screen shown again when this dialog closes (set by attachTo or by the canvas). */
	public BaseScreen owner;
	public BaseScreen listener;
	public Dialog previous, returnTo, background;

	public int left, top, width, height, maxHeight;
	public int selectedIndex, scrollOffset, size, visibleRows, markedIndex = -1;
	public String[] labels;
	public int[] rowColors;
	public Vector entries, children;
	public Unit unit, otherUnit;
	public Unit[] units;
	public boolean picked, cancelled, highlighted = true, highlightEquipped;

	/** Fill, fill while focused (-1: same as fillColor), border, text and title colours. */
	public int fillColor, focusColor = -1, borderColor, textColor, titleColor;
	public Font titleFont, bodyFont;
	/** Auto-close time in ms; -1 none. */
	public int closeTime = -1;
	/** Set by BattleScene.compactHeight: the dialog grows back from 20 px to fullHeight. */
	public int collapsedY, fullHeight;
	public byte frameStyle;
	public int startValue, currentValue, gainValue;
	public int pageCount, pageIndex;
	public Sprite portrait;
	/** Page slide: moves from slideStart to slideX while animState == 0. */
	public boolean shown = true;
	public int slideX, slideStart, animFrame;
	public byte animState = 3;
	public boolean wrap = true, selectable = true, active = true, framed = true, transparent, scrollBar = true;
	public int opacity, alignment, margin;
	public int cellWidth, cellHeight;
	/** A modal container covers the whole screen. */
	public boolean modal;
	public boolean dirty, closing, altMode, fallback, animated, autoFit, scrollable = true;
	public int layout, state, mode, selectedRow = -1;

	/** Flag 0: OK sends a type-0 event; flag 1: back sends a type-1 event. */
	private boolean okEnabled = true, backEnabled = true;
	/** Border sides: 1 top, 2 bottom, 4 left, 8 right. */
	private int sides;
	/** The last setPosition call, applied again when the size changes. */
	private boolean placed;
	private int anchorX, anchorY, anchor;
	/** Text content. */
	private String title, body;
	private String[] rows;
	/** List and table content. */
	private Sprite[] icons;
	private String[] values, extra;
	private Sprite cursor;
	private boolean table, fill;
	private int rowHeight, spacing;
	/** Requested size of the last content setter (-1: automatic). */
	private int requestWidth, requestHeight;
	private int focusIndex = -1;
	private int ticks, doneTicks;

	/**
	 * Kind 3 reads scene.units, so scene must be set before a strip is built.
	 */
	public Dialog(byte kind, int sidesA, int sides) {
		this.kind = kind;
		this.sides = sides;
		fillColor = DisplayManager.panelColor;
		borderColor = DisplayManager.borderColor;
		textColor = DisplayManager.textColor;
		titleColor = DisplayManager.titleColor;
		titleFont = bodyFont = DisplayManager.font;
		width = screenWidth;
		int lineHeight = bodyFont.getHeight();
		switch (kind) {
		case 3:
			// the player's units
			Vector list = new Vector();
			for (int i = 0; i < scene.units.size(); i++) {
				Unit u = (Unit) scene.units.elementAt(i);
				if (u.side == 0)
					list.addElement(u);
			}
			units = new Unit[list.size()];
			list.copyInto(units);
			labels = new String[units.length];
			for (int i = 0; i < units.length; i++)
				labels[i] = units[i].info.name;
			size = units.length;
			height = lineHeight + padding * 2;
			break;
		case 12:
			// This is two blocks of a name line plus 28 px, matching the step in drawForecast.
			// With a 12 px font and padding 3 it is (12+28)*2+6 = 86.
			height = (lineHeight + 28) * 2 + padding * 2;
			break;
		case 15:
		case 16:
			children = new Vector();
			break;
		case 30:
			width = screenWidth * 3 / 4;
			height = lineHeight * 2 + padding * 2 + 4;
			break;
		}
	}

	// ---------------------------------------------------------------- layout

	/** Places the dialog with a Graphics anchor (0 = TOP|LEFT). */
	public void setPosition(int x, int y, int anchor) {
		// The anchor is stored so that replace() can apply it again whenever a content setter
		// changes the size. With HCENTER, x 120 and width 100, left becomes 70.
		placed = true;
		anchorX = x;
		anchorY = y;
		this.anchor = anchor;
		left = x;
		top = y;
		if ((anchor & Graphics.HCENTER) != 0)
			left -= width >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			left -= width;
		if ((anchor & Graphics.VCENTER) != 0)
			top -= height >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			top -= height;
	}

	private void replace() {
		if (placed)
			setPosition(anchorX, anchorY, anchor);
	}

	/** The screen shown again when this dialog closes. */
	public void attachTo(BaseScreen owner) {
		this.owner = owner;
	}

	/** Flag 0 (OK) or 1 (back). */
	public void setFlag(byte i, boolean on) {
		if (i == 0)
			okEnabled = on;
		else
			backEnabled = on;
	}

	/** Adds a child at x, y with a Graphics anchor; the child's flags are cleared. */
	public void add(Dialog child, int x, int y, int anchor) {
		// The child is placed before it is added, so bounds() sees its final box.
		child.setPosition(x, y, anchor);
		// A child fires OK or back only if its flag is set again after add. Lists, selectors and
		// strips still report moves.
		child.okEnabled = child.backEnabled = false;
		children.addElement(child);
		// Focus is found again on the next key, because the new child may come before the focused
		// one.
		focusIndex = -1;
		// Only containers (kind 15, 16) have a children vector.
		bounds();
	}

	/** Lays out the content again, after its fields were changed. */
	public void relayout() {
		// Children are laid out first, so bounds() covers their new sizes.
		if (children != null) {
			for (int i = 0; i < children.size(); i++)
				((Dialog) children.elementAt(i)).relayout();
			bounds();
		} else if (kind == 11) {
			layoutList(requestWidth, requestHeight);
		} else if (kind == 14 || kind == 3) {
			// The selection is kept inside the labels after they change. An empty list keeps index
			// 0.
			size = labels == null ? 0 : labels.length;
			if (selectedIndex >= size)
				selectedIndex = size > 0 ? size - 1 : 0;
		} else if (body != null || title != null) {
			layoutText(requestWidth, requestHeight);
		}
		dirty = false;
	}

	public void resetSelection() {
		selectedIndex = scrollOffset = 0;
	}

	/** A container covers its children. */
	private void bounds() {
		// An empty container falls back to the full screen width and maxHeight.
		int n = children.size();
		if (n == 0) {
			width = screenWidth;
			height = maxHeight;
			return;
		}
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			Dialog c = (Dialog) children.elementAt(i);
			x0 = Math.min(x0, c.left);
			y0 = Math.min(y0, c.top);
			x1 = Math.max(x1, c.left + c.width);
			y1 = Math.max(y1, c.top + c.height);
		}
		// The container takes the union of its children. Boxes at (10,20) 50x30 and (40,10) 100x20
		// give left 10, top 10, width 130, height 40.
		left = x0;
		top = y0;
		width = x1 - x0;
		height = y1 - y0;
	}

	// ---------------------------------------------------------------- content

	/** Text box: title row (may be null) and wrapped text (null: empty); h -1 fits the text. */
	public void setText(String title, String text, int w, int h) {
		setContent(null, title, text, w, h, (byte) 3);
	}

	/** Text box with a face at the left; mode 2 centres the text vertically, 3 puts it at the top. */
	public void setContent(Sprite face, String title, String text, int w, int h, byte mode) {
		portrait = face;
		this.title = title;
		// A null text becomes empty, so the wrap and row counts never see null.
		body = text == null ? "" : text;
		this.mode = mode;
		table = false;
		scrollOffset = 0;
		layoutText(w, h);
	}

	private void layoutText(int w, int h) {
		requestWidth = w;
		requestHeight = h;
		width = w;
		// The text gets the width inside padding and margin on both sides, less the face. For w
		// 100, padding 3, margin 0 and a 32 px face this is 94 - 35 = 59.
		int textWidth = w - (padding + margin) * 2;
		if (portrait != null)
			textWidth -= portrait.width + padding;
		rows = wrapText(body, textWidth, bodyFont);
		int titleHeight = title == null ? 0 : titleFont.getHeight();
		int lineHeight = bodyFont.getHeight();
		int content = titleHeight + rows.length * lineHeight;
		if (portrait != null && portrait.height > content)
			content = portrait.height;
		// Only a negative h fits the content; any other h is kept even if the text is taller.
		height = h < 0 ? content + padding * 2 : h;
		visibleRows = (height - padding * 2 - titleHeight) / lineHeight;
		// At least one row, so a box shorter than a line still shows text and scrolls.
		if (visibleRows < 1)
			visibleRows = 1;
		replace();
	}

	/** Table of icon, label and value cells in two columns. */
	public void setStatTable(String[] labels, Sprite[] icons, String[] values, boolean b, int w, int h) {
		this.labels = labels;
		this.icons = icons;
		this.values = values;
		table = true;
		size = labels.length;
		width = w;
		rowHeight = Math.max(bodyFont.getHeight(), iconHeight()) + 2;
		// Two cells per row, so 5 cells need (5+1)/2 = 3 rows.
		height = h < 0 ? ((size + 1) >> 1) * rowHeight + padding * 2 : h;
		replace();
	}

	/** Item stat cells in one row, then text lines; rowH -1 fits the content. */
	public void setItemRows(String[] labels, Sprite[] icons, String[] values, boolean b, String[] lines, int rowH) {
		this.labels = labels;
		this.icons = icons;
		this.values = values;
		size = labels.length;
		setTextLines(lines, rowH);
	}

	/** Text lines (may be null); rowH -1 fits the content. */
	public void setTextLines(String[] lines, int rowH) {
		rows = lines == null ? new String[0] : lines;
		int content = rows.length * bodyFont.getHeight() + padding * 2;
		if (labels != null)
			content += Math.max(bodyFont.getHeight(), iconHeight()) + 2;
		height = rowH < 0 ? content : rowH;
		replace();
	}

	/** Level-up table: the stats before, the gains and after. */
	public void setRows(String[] before, Sprite[] icons, String[] gain, String[] after, boolean b) {
		labels = before;
		this.icons = icons;
		values = gain;
		extra = after;
		size = before.length;
		rowHeight = Math.max(bodyFont.getHeight(), iconHeight()) + 2;
		width = screenWidth - 16;
		// The title line is above the rows, and the cells run two per row.
		height = titleFont.getHeight() + ((size + 1) >> 1) * rowHeight + padding * 2;
		replace();
	}

	/** Unit header: name, level and HP of the unit; the portrait is drawn at the right. */
	public void setUnit(Unit unit) {
		this.unit = unit;
		height = bodyFont.getHeight() * 3 + padding * 2;
		replace();
	}

	/** Speech bubble of w x h; the speaker's portrait (-1 none) at the left or right. */
	public void setMessage(String text, int w, int h, byte face, boolean onLeft) {
		// A negative face means no portrait, and any other value needs scene to be set.
		portrait = face < 0 ? null : scene.loadPortrait(face);
		alignment = onLeft ? 0 : 2;
		body = text;
		width = w;
		height = h;
		int textWidth = w - padding * 2;
		// A face of half the bubble or more gets no text space of its own. A narrower face narrows
		// the text on either side, but only a left face also shifts it in drawBubble.
		if (portrait != null && portrait.width < w >> 1)
			textWidth -= portrait.width + padding;
		rows = wrapText(text, textWidth, bodyFont);
		visibleRows = (h - padding * 2) / bodyFont.getHeight();
		if (visibleRows < 1)
			visibleRows = 1;
		scrollOffset = 0;
		replace();
	}

	/** Horizontal selector: w wide, h high (-1 automatic). */
	public void setItems(String[] items, int w, int h) {
		labels = items;
		size = items.length;
		// A selection past the new items goes back to the first item, unlike lists, which clamp to
		// the last.
		if (selectedIndex >= size)
			selectedIndex = 0;
		width = w;
		height = h < 0 ? bodyFont.getHeight() + padding * 2 : h;
		replace();
	}

	/** Vertical list without icons or values, height up to maxH. */
	public void setList(String[] labels, int x, int y, int w, int maxH, int anchor, int spacing, Sprite cursor) {
		setList(labels, null, null, true, x, y, w, maxH, anchor, spacing, cursor, false);
	}

	/**
	 * Vertical list of icon, label and value rows, placed at x, y with a
	 * Graphics anchor. w -1 fits the content; filled lists take the height h,
	 * the others shrink to their rows.
	 */
	public void setList(String[] labels, Sprite[] icons, String[] values, boolean b, int x, int y, int w, int h,
			int anchor, int spacing, Sprite cursor, boolean filled) {
		this.labels = labels;
		this.icons = icons;
		this.values = values;
		this.spacing = spacing;
		this.cursor = cursor;
		fill = filled;
		// The anchor is stored here because layoutList ends in replace(), which places the list
		// only once placed is set.
		placed = true;
		anchorX = x;
		anchorY = y;
		this.anchor = anchor;
		layoutList(w, h);
	}

	private void layoutList(int w, int h) {
		requestWidth = w;
		requestHeight = h;
		size = labels == null ? 0 : labels.length;
		// Row colours are rebuilt only when the row count changes, so colours set by a caller
		// survive a relayout of the same size.
		if (rowColors == null || rowColors.length != size) {
			rowColors = new int[size];
			for (int i = 0; i < size; i++)
				rowColors[i] = textColor;
		}
		int cursorHeight = cursor == null ? 0 : cursor.height;
		// The row is as tall as the tallest of font, icon, cellHeight and cursor, plus 2 px and
		// the spacing. A 12 px font, 16 px icons and spacing 2 give 20.
		rowHeight = Math.max(Math.max(bodyFont.getHeight(), iconHeight()), Math.max(cellHeight, cursorHeight)) + 2
				+ spacing;
		if (w < 0) {
			int labelWidth = 0, valueWidth = 0;
			for (int i = 0; i < size; i++) {
				labelWidth = Math.max(labelWidth, bodyFont.stringWidth(labels[i]));
				if (values != null && values[i] != null)
					valueWidth = Math.max(valueWidth, bodyFont.stringWidth(values[i]));
			}
			// The automatic width is the widest label and value, plus the cursor and icon columns.
			// A value adds a 6 px gap.
			w = padding * 2 + cursorWidth() + iconWidth() + labelWidth + (valueWidth > 0 ? valueWidth + 6 : 0);
		}
		width = w;
		int content = size * rowHeight + padding * 2;
		// Even an empty list keeps room for one row.
		if (content < rowHeight + padding * 2)
			content = rowHeight + padding * 2;
		// A filled list always takes h, and any other list takes its rows up to h.
		height = fill || content > h ? h : content;
		visibleRows = (height - padding * 2) / rowHeight;
		if (visibleRows < 1)
			visibleRows = 1;
		// The selection is clamped, then the scroll is adjusted so that the selected row stays
		// within the visible rows.
		if (selectedIndex >= size)
			selectedIndex = size > 0 ? size - 1 : 0;
		if (scrollOffset > selectedIndex)
			scrollOffset = selectedIndex;
		if (selectedIndex >= scrollOffset + visibleRows)
			scrollOffset = selectedIndex - visibleRows + 1;
		replace();
	}

	private int iconHeight() {
		int h = 0;
		for (int i = 0; icons != null && i < icons.length; i++)
			if (icons[i] != null)
				h = Math.max(h, icons[i].height);
		return h;
	}

	private int iconWidth() {
		int w = 0;
		for (int i = 0; icons != null && i < icons.length; i++)
			if (icons[i] != null)
				w = Math.max(w, icons[i].width + 2);
		// cellWidth is the minimum width of the icon column, even without icons.
		return Math.max(w, cellWidth);
	}

	private int cursorWidth() {
		return cursor == null ? 0 : cursor.width + 2;
	}

	// ---------------------------------------------------------------- keys

	/** Runs while this dialog is the canvas' current screen. */
	public void update() {
		tick();
		DisplayManager c = canvas;
		// Each update counts as 50 ms, so a closeTime of 2000 closes after 40 updates. Kind 31
		// closes after 50 updates, and kind 30 closes 20 updates after its bar is full.
		if (closeTime > 0 || kind == 30 || kind == 31) {
			// timed popups and the level-up panels close by themselves or on any key
			boolean done = closeTime > 0 && ticks * 50 >= closeTime || kind == 31 && ticks >= 50
					|| kind == 30 && doneTicks >= 20;
			if (c.isPressed(-1) || done)
				c.show(null);
			return;
		}
		int key;
		// Only one key is handled per update. Back wins over OK, and OK wins over the directions.
		if (c.isPressed(BACK))
			key = BACK;
		else if (c.isPressed(OK))
			key = OK;
		else if (c.isPressed(UP))
			key = UP;
		else if (c.isPressed(DOWN))
			key = DOWN;
		else if (c.isPressed(LEFT))
			key = LEFT;
		else if (c.isPressed(RIGHT))
			key = RIGHT;
		else
			return;
		if (key == BACK) {
			// a shown dialog always closes on back; flag 1 decides the event
			if (children == null || !route(BACK)) {
				c.show(null);
				if (backEnabled)
					fire(1);
			}
			return;
		}
		dispatch(key);
	}

	/** Offers a key to the children, then to this dialog. True if taken. */
	private boolean dispatch(int key) {
		// A key goes first to the children, then to the kind's own moves, and last to OK or back.
		if (children != null && route(key))
			return true;
		if (move(key))
			return true;
		if (key == OK && okEnabled) {
			fire(0);
			return true;
		}
		if (key == BACK && backEnabled) {
			fire(1);
			return true;
		}
		return false;
	}

	/** Offers a key to the focused child, then to the other children that take input. */
	private boolean route(int key) {
		Dialog focus = focused();
		if (focus != null && focus.dispatch(key))
			return true;
		for (int i = 0; i < children.size(); i++) {
			Dialog c = (Dialog) children.elementAt(i);
			// A key the focused child declines can still reach another child, for example LEFT or
			// RIGHT reaching a selector while a list has focus.
			if (c != focus && c.active && c.shown && onPage(i) && c.dispatch(key))
				return true;
		}
		return false;
	}

	/** The kind's own keys. */
	private boolean move(int key) {
		switch (kind) {
		case 11:
			if (size > 0 && (key == UP || key == DOWN))
				return step(key == UP ? -1 : 1);
			break;
		case 3:
		case 14:
			if (size > 0 && (key == LEFT || key == RIGHT))
				return step(key == LEFT ? -1 : 1);
			break;
		case 7:
			// OK shows the next part of a long speech first
			if (key == OK && scrollOffset + visibleRows < rows.length) {
				scrollOffset += visibleRows;
				return true;
			}
			break;
		case 1:
		case 10:
			if (!table && rows != null && rows.length > visibleRows && (key == UP || key == DOWN)) {
				scrollOffset += key == UP ? -1 : 1;
				// The scroll stays between 0 and the last full page of rows.
				scrollOffset = Math.max(0, Math.min(scrollOffset, rows.length - visibleRows));
				return true;
			}
			break;
		case 15:
		case 16:
			if (key == UP || key == DOWN)
				return moveFocus(key == UP ? -1 : 1);
			if (kind == 16 && pageCount > 1 && (key == LEFT || key == RIGHT)) {
				// The page index wraps both ways: with 3 pages, LEFT on page 0 goes to page 2.
				pageIndex = (pageIndex + (key == LEFT ? -1 : 1) + pageCount) % pageCount;
				return true;
			}
			break;
		}
		return false;
	}

	/** Moves the selection and reports it as type 2 (previous) or 3 (next). */
	private boolean step(int dir) {
		int i = selectedIndex + dir;
		if (i < 0 || i >= size) {
			// Without wrap, an edge key is still used up but sends no event.
			if (!wrap)
				return true;
			i = i < 0 ? size - 1 : 0;
		}
		// A single item with wrap stays put and sends no event.
		if (i == selectedIndex)
			return true;
		selectedIndex = i;
		if (selectedIndex < scrollOffset)
			scrollOffset = selectedIndex;
		// Only vertical lists scroll forward here. Selectors and strips follow the selection when
		// painting.
		if (kind == 11 && selectedIndex >= scrollOffset + visibleRows)
			scrollOffset = selectedIndex - visibleRows + 1;
		fire(dir < 0 ? 2 : 3);
		return true;
	}

	private boolean moveFocus(int dir) {
		int n = children.size();
		// This is called to fix focusIndex first. From -1 the search then starts at child 0.
		focused();
		for (int k = 1; k < n; k++) {
			// The double modulo keeps negative steps in range: index 0, dir -1, 4 children gives
			// 3. k stops before n, so the current child is never chosen again.
			int i = ((focusIndex + dir * k) % n + n) % n;
			if (interactive(i)) {
				focusIndex = i;
				return true;
			}
		}
		return false;
	}

	/** The child that has the focus, the first interactive one at first. */
	private Dialog focused() {
		// The focus moves to the first interactive child once the focused one is hidden, inactive,
		// off page or out of range.
		if (focusIndex < 0 || focusIndex >= children.size() || !interactive(focusIndex)) {
			focusIndex = -1;
			for (int i = 0; i < children.size() && focusIndex < 0; i++)
				if (interactive(i))
					focusIndex = i;
		}
		return focusIndex < 0 ? null : (Dialog) children.elementAt(focusIndex);
	}

	private boolean interactive(int i) {
		Dialog c = (Dialog) children.elementAt(i);
		// Strips, lists and selectors always take keys. Other kinds take keys only with OK or back
		// enabled, which add() clears.
		return c.selectable && c.active && c.shown && onPage(i)
				&& (c.kind == 3 || c.kind == 11 || c.kind == 14 || c.okEnabled || c.backEnabled);
	}

	/** In a paged container only the current page of the first pageCount children is there. */
	private boolean onPage(int i) {
		// The first pageCount children are pages; children after them show on every page. With
		// pageCount 3 and pageIndex 1, children 0 and 2 are hidden.
		return kind != 16 || i >= pageCount || i == pageIndex;
	}

	private void fire(int type) {
		String action = "";
		// Lists send their selected label, text boxes send their text, and containers send an
		// empty string.
		if ((kind == 3 || kind == 11 || kind == 14) && selectedIndex < size)
			action = labels[selectedIndex];
		else if (children == null && body != null)
			action = body;
		scene.handleWidgetEvent(this, selectedIndex, action, (byte) type);
	}

	/** Animations: growing back after compactHeight, page slides, the exp bar. */
	private void tick() {
		ticks++;
		if (fullHeight > 0) {
			// The height grows by half the remaining gap, at least 4 px per update. 20 toward 100
			// goes 60, 80, 90, 95, 99, then clamps at 100.
			height += Math.max(4, (fullHeight - height) >> 1);
			if (height >= fullHeight) {
				height = fullHeight;
				fullHeight = 0;
			}
			// The centre stays at the middle of the 20 px strip while the dialog grows.
			top = collapsedY + 10 - (height >> 1);
		}
		if (animState == 0 && ++animFrame >= SLIDE_STEPS) {
			animState = 3;
			// After the slide ends, the page stays shown only if it stopped at offset 0.
			shown = slideX == 0;
			animFrame = 0;
		}
		if (kind == 30) {
			if (currentValue < startValue + gainValue)
				currentValue = Math.min(currentValue + 2, startValue + gainValue);
			else
				doneTicks++;
		}
		for (int i = 0; children != null && i < children.size(); i++)
			((Dialog) children.elementAt(i)).tick();
	}

	// ---------------------------------------------------------------- painting

	/** Paints the owner, then this dialog. */
	public void paint(Graphics g) {
		// The owner is painted first so that this dialog lies over it. The self test prevents
		// endless recursion.
		if (owner != null && owner != this)
			owner.paint(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		draw(g, canvas.current == this, 0);
	}

	private void draw(Graphics g, boolean focused, int dx) {
		if (children != null) {
			// a modal panel covers the whole screen
			if (modal) {
				g.setColor(fillColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (background != null)
				background.draw(g, false, dx);
			Dialog focus = focused();
			for (int i = 0; i < children.size(); i++) {
				Dialog c = (Dialog) children.elementAt(i);
				// A page that is sliding is drawn even while it is not shown.
				if ((c.shown || c.animState == 0) && onPage(i))
					c.draw(g, focused && c == focus, dx + c.slideOffset());
			}
			if (kind == 16 && pageCount > 1 && pageIndex < children.size()) {
				Dialog page = (Dialog) children.elementAt(pageIndex);
				g.setFont(bodyFont);
				g.setColor(DisplayManager.highlightColor);
				g.drawString((pageIndex + 1) + "/" + pageCount, page.left + page.width - padding - 1,
						page.top + padding, Graphics.TOP | Graphics.RIGHT);
			}
			return;
		}
		int x = left + dx, y = top, w = width, h = height;
		// The clip is saved and restored at the end, so the next sibling is not limited to this
		// box.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(left, top, w, h);
		if (!transparent) {
			g.setColor(focused && focusColor != -1 ? focusColor : fillColor);
			g.fillRect(x, y, w, h);
		}
		if (framed)
			drawBorder(g, x, y, w, h, sides, borderColor);
		g.setFont(bodyFont);
		switch (kind) {
		case 3:
			drawStrip(g, x, y, w, h);
			break;
		case 5:
			drawHeader(g, x, y, w, h);
			break;
		case 7:
			drawBubble(g, x, y, w, h);
			break;
		case 11:
			drawList(g, x, y, w);
			break;
		case 12:
			drawForecast(g, x, y, w);
			break;
		case 14:
			drawSelector(g, x, y, w, h, focused);
			break;
		case 17:
			drawItemRows(g, x, y, w);
			break;
		case 30:
			drawExpBar(g, x, y, w);
			break;
		case 31:
			drawGains(g, x, y, w);
			break;
		default:
			if (table)
				drawTable(g, x, y, w);
			else if (rows != null)
				drawText(g, x, y, w, h);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Offset of a page during its slide. */
	private int slideOffset() {
		if (animState != 0)
			return 0;
		// The offset moves in a straight line: from -100 to 0 over 4 steps, step 2 gives -50.
		return slideStart + (slideX - slideStart) * animFrame / SLIDE_STEPS;
	}

	private void drawText(Graphics g, int x, int y, int w, int h) {
		int tx = x + padding + margin;
		int tw = w - (padding + margin) * 2;
		int ty = y + padding;
		if (portrait != null) {
			portrait.drawWithFlags(g, tx, y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
			tx += portrait.width + padding;
			tw -= portrait.width + padding;
		}
		if (title != null) {
			g.setFont(titleFont);
			g.setColor(titleColor);
			drawLine(g, title, tx, ty, tw);
			ty += titleFont.getHeight();
		}
		g.setFont(bodyFont);
		g.setColor(textColor);
		int lineHeight = bodyFont.getHeight();
		// The last page may have fewer rows than visibleRows.
		int count = Math.min(visibleRows, rows.length - scrollOffset);
		if (mode == 2 && count > 0)
			ty += Math.max(0, (y + h - padding - ty - count * lineHeight) >> 1);
		for (int i = 0; i < count; i++)
			drawLine(g, rows[scrollOffset + i], tx, ty + i * lineHeight, tw);
		if (scrollBar)
			drawArrows(g, x, y, w, h, scrollOffset > 0, scrollOffset + visibleRows < rows.length);
	}

	/** One row, centred when alignment is 1. */
	private void drawLine(Graphics g, String s, int x, int y, int w) {
		if (alignment == 1)
			g.drawString(s, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
		else
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawList(Graphics g, int x, int y, int w) {
		int lineHeight = bodyFont.getHeight();
		int cursorX = x + padding;
		int iconX = cursorX + cursorWidth();
		int labelX = iconX + iconWidth();
		int rowY = y + padding;
		int rowH = rowHeight - spacing;
		for (int r = 0; r < visibleRows && scrollOffset + r < size; r++, rowY += rowHeight) {
			int i = scrollOffset + r;
			// Without a cursor the bar is the only mark, so it is drawn even when highlighted is
			// off.
			if (i == selectedIndex && active && (highlighted || cursor == null)) {
				g.setColor(DisplayManager.buttonFocus);
				g.fillRect(x + 1, rowY, w - 2, rowH);
			}
			if (i == markedIndex) {
				g.setColor(DisplayManager.highlightColor);
				g.drawRect(x + 1, rowY, w - 3, rowH - 1);
			}
			if (i == selectedIndex && active && cursor != null)
				cursor.drawWithFlags(g, cursorX, rowY + (rowH >> 1), Graphics.VCENTER | Graphics.LEFT);
			if (icons != null && i < icons.length && icons[i] != null)
				icons[i].drawWithFlags(g, iconX, rowY + (rowH >> 1), Graphics.VCENTER | Graphics.LEFT);
			g.setColor(i < rowColors.length ? rowColors[i] : textColor);
			int textY = rowY + ((rowH - lineHeight) >> 1);
			g.drawString(labels[i], labelX, textY, Graphics.TOP | Graphics.LEFT);
			if (values != null && i < values.length && values[i] != null)
				g.drawString(values[i], x + w - padding, textY, Graphics.TOP | Graphics.RIGHT);
		}
		if (scrollBar)
			drawArrows(g, x, y, w, height, scrollOffset > 0, scrollOffset + visibleRows < size);
	}

	private void drawSelector(Graphics g, int x, int y, int w, int h, boolean focused) {
		if (size == 0)
			return;
		int textY = y + ((h - bodyFont.getHeight()) >> 1);
		int total = 0;
		for (int i = 0; i < size; i++)
			total += bodyFont.stringWidth(labels[i]) + padding * 2;
		// When every label fits, the items share the width equally: 4 items in 120 px get 30 px
		// each.
		if (total <= w) {
			// all items side by side, the selected one marked; the bar shows the focus
			int cell = w / size;
			for (int i = 0; i < size; i++) {
				if (i == selectedIndex && focused) {
					g.setColor(DisplayManager.buttonFocus);
					g.fillRect(x + i * cell + 1, y + 1, cell - 2, h - 2);
				}
				g.setColor(i == selectedIndex ? DisplayManager.highlightColor : textColor);
				g.drawString(labels[i], x + i * cell + (cell >> 1), textY, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		// only the selected item, with arrows where there is more
		g.setColor(textColor);
		g.drawString(labels[selectedIndex], x + (w >> 1), textY, Graphics.TOP | Graphics.HCENTER);
		int mid = y + (h >> 1);
		g.setColor(DisplayManager.highlightColor);
		if (wrap || selectedIndex > 0)
			g.fillTriangle(x + padding, mid, x + padding + 4, mid - 4, x + padding + 4, mid + 4);
		if (wrap || selectedIndex < size - 1)
			g.fillTriangle(x + w - padding, mid, x + w - padding - 4, mid - 4, x + w - padding - 4, mid + 4);
	}

	private void drawStrip(Graphics g, int x, int y, int w, int h) {
		if (size == 0)
			return;
		int textY = y + ((h - bodyFont.getHeight()) >> 1);
		int[] cells = new int[size];
		for (int i = 0; i < size; i++)
			cells[i] = bodyFont.stringWidth(labels[i]) + padding * 4;
		// scroll so that the selected unit is visible
		int start = 0;
		// The strip shifts so that the selected cell ends inside the width. With cells of 40, 40,
		// 40, w 80, padding 3 and the third cell selected, it shifts 120 - 80 + 3 = 43 px.
		for (int i = 0; i <= selectedIndex; i++)
			start += cells[i];
		start = Math.max(0, start - w + padding);
		int cx = x + padding;
		for (int i = 0; i < size; i++) {
			int px = cx;
			for (int k = 0; k < i; k++)
				px += cells[k];
			px -= start;
			if (i == selectedIndex) {
				g.setColor(DisplayManager.buttonFocus);
				g.fillRect(px, y + 1, cells[i], h - 2);
			}
			if (i == markedIndex) {
				g.setColor(DisplayManager.highlightColor);
				g.drawRect(px, y + 1, cells[i] - 1, h - 3);
			}
			g.setColor(i == selectedIndex ? DisplayManager.highlightColor : textColor);
			g.drawString(labels[i], px + (cells[i] >> 1), textY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawTable(Graphics g, int x, int y, int w) {
		int column = (w - padding * 2) >> 1;
		int lineHeight = bodyFont.getHeight();
		for (int i = 0; i < size; i++) {
			// Even cells go in the left column and odd cells in the right, so cell i is on row
			// i/2.
			int cx = x + padding + (i & 1) * column;
			int cy = y + padding + (i >> 1) * rowHeight;
			int tx = cx;
			if (icons != null && icons[i] != null) {
				icons[i].drawWithFlags(g, cx, cy + (rowHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
				tx += icons[i].width + 2;
			}
			int ty = cy + ((rowHeight - lineHeight) >> 1);
			g.setColor(textColor);
			g.drawString(labels[i], tx, ty, Graphics.TOP | Graphics.LEFT);
			g.setColor(DisplayManager.highlightColor);
			g.drawString(values[i], cx + column - padding, ty, Graphics.TOP | Graphics.RIGHT);
		}
	}

	private void drawItemRows(Graphics g, int x, int y, int w) {
		int inset = 2 + padding;
		int ty = y + padding;
		int lineHeight = bodyFont.getHeight();
		if (labels != null && size > 0) {
			int rowH = Math.max(lineHeight, iconHeight());
			// Each stat gets an equal part of the width inside the inset.
			int cell = (w - inset * 2) / size;
			for (int i = 0; i < size; i++) {
				int cx = x + inset + i * cell;
				if (icons != null && icons[i] != null) {
					icons[i].drawWithFlags(g, cx, ty + (rowH >> 1), Graphics.VCENTER | Graphics.LEFT);
					cx += icons[i].width + 1;
				} else {
					g.setColor(textColor);
					g.drawString(labels[i], cx, ty, Graphics.TOP | Graphics.LEFT);
					cx += bodyFont.stringWidth(labels[i]) + 2;
				}
				g.setColor(DisplayManager.highlightColor);
				g.drawString(values[i], cx, ty + ((rowH - lineHeight) >> 1), Graphics.TOP | Graphics.LEFT);
			}
			ty += rowH + 2;
		}
		g.setColor(textColor);
		for (int i = 0; i < rows.length; i++)
			g.drawString(rows[i], x + inset, ty + i * lineHeight, Graphics.TOP | Graphics.LEFT);
	}

	private void drawHeader(Graphics g, int x, int y, int w, int h) {
		if (portrait != null)
			portrait.drawWithFlags(g, x + w - padding, y + (h >> 1), Graphics.VCENTER | Graphics.RIGHT);
		if (unit == null)
			return;
		int lineHeight = bodyFont.getHeight();
		int tx = x + padding, ty = y + padding;
		g.setColor(titleColor);
		g.drawString(unit.info.name + " " + unit.info.title, tx, ty, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		// The stored level is shown one higher, so level 0 reads Lv 1. stats[6] is shown as the HP
		// maximum.
		g.drawString("Lv " + (unit.level + 1) + "  Exp " + unit.exp, tx, ty + lineHeight, Graphics.TOP | Graphics.LEFT);
		String hp = "HP " + unit.hp + "/" + unit.stats[6];
		g.drawString(hp, tx, ty + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
		int barX = tx + bodyFont.stringWidth(hp) + 4;
		BattleScene.drawHealthBar(g, unit, unit.hp, barX, ty + lineHeight * 2 + ((lineHeight - 6) >> 1), w >> 2);
	}

	private void drawBubble(Graphics g, int x, int y, int w, int h) {
		int tx = x + padding;
		if (portrait != null) {
			// the face stands on the bubble's bottom edge, at the speaker's side
			if (alignment == 0) {
				portrait.drawWithFlags(g, x + padding, y + h, Graphics.BOTTOM | Graphics.LEFT);
				if (portrait.width < w >> 1)
					tx += portrait.width + padding;
			} else {
				portrait.drawWithFlags(g, x + w - padding, y + h, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		g.setColor(textColor);
		int lineHeight = bodyFont.getHeight();
		for (int i = 0; i < visibleRows && scrollOffset + i < rows.length; i++)
			g.drawString(rows[scrollOffset + i], tx, y + padding + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		if (scrollOffset + visibleRows < rows.length)
			drawArrows(g, x, y, w, h, false, true);
	}

	private void drawForecast(Graphics g, int x, int y, int w) {
		Unit attacker = scene.activeUnit;
		// targetIndex must point into targetChoices whenever a forecast is painted.
		Unit target = scene.targetChoices[scene.targetIndex];
		int lineHeight = bodyFont.getHeight();
		int ty = y + padding;
		for (int side = 0; side < 2; side++) {
			Unit u = side == 0 ? attacker : target;
			Unit other = side == 0 ? target : attacker;
			g.setColor(side == 0 ? titleColor : textColor);
			g.drawString(u.info.name, x + padding, ty, Graphics.TOP | Graphics.LEFT);
			String hp = "HP " + u.hp + "/" + u.stats[6];
			g.drawString(hp, x + w - padding, ty, Graphics.TOP | Graphics.RIGHT);
			BattleScene.drawHealthBar(g, u, u.hp, x + padding, ty + lineHeight + 1, w - padding * 2);
			scene.drawLabelRow(g, BattleScene.buildStatStrings(u, other, u.weapon != null), x, ty + lineHeight + 8);
			// This step must match the block height used in the constructor.
			ty += lineHeight + 28;
		}
	}

	private void drawExpBar(Graphics g, int x, int y, int w) {
		int lineHeight = bodyFont.getHeight();
		// A value above 100 shows the part past 100, so 130 reads 30 and the bar starts again
		// after a level-up.
		int value = currentValue > 100 ? currentValue - 100 : currentValue;
		g.setColor(titleColor);
		g.drawString(unit == null ? "EXP" : unit.info.name, x + padding, y + padding, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString("EXP " + value, x + w - padding, y + padding, Graphics.TOP | Graphics.RIGHT);
		int barY = y + padding + lineHeight + 2;
		int barW = w - padding * 2;
		g.setColor(DisplayManager.barBackgroundColor);
		g.fillRect(x + padding, barY, barW, lineHeight - 2);
		g.setColor(DisplayManager.barColor);
		// The filled width is in proportion to the value: 30 of 100 on a 90 px bar fills 27 px.
		g.fillRect(x + padding, barY, barW * value / 100, lineHeight - 2);
	}

	private void drawGains(Graphics g, int x, int y, int w) {
		int lineHeight = titleFont.getHeight();
		if (unit != null) {
			g.setFont(titleFont);
			g.setColor(titleColor);
			g.drawString(unit.info.name + "  Lv " + (unit.level + 1), x + (w >> 1), y + padding,
					Graphics.TOP | Graphics.HCENTER);
			g.setFont(bodyFont);
		}
		int column = (w - padding * 2) >> 1;
		int top = y + padding + lineHeight;
		int textH = bodyFont.getHeight();
		for (int i = 0; i < size; i++) {
			int cx = x + padding + (i & 1) * column;
			int cy = top + (i >> 1) * rowHeight;
			int ty = cy + ((rowHeight - textH) >> 1);
			if (icons != null && icons[i] != null)
				icons[i].drawWithFlags(g, cx, cy + (rowHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
			g.setColor(textColor);
			g.drawString(extra[i], cx + column - padding, ty, Graphics.TOP | Graphics.RIGHT);
			// A zero gain shows only the new value, with no plus sign.
			if (!values[i].equals("0")) {
				g.setColor(DisplayManager.highlightColor);
				g.drawString("+" + values[i], cx + column - padding - bodyFont.stringWidth(extra[i]) - 4, ty,
						Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/** Small triangles at the right edge when there is more above or below. */
	private void drawArrows(Graphics g, int x, int y, int w, int h, boolean up, boolean down) {
		g.setColor(DisplayManager.highlightColor);
		int ax = x + w - padding - 3;
		if (up)
			g.fillTriangle(ax, y + 1, ax - 3, y + 5, ax + 3, y + 5);
		if (down)
			g.fillTriangle(ax, y + h - 2, ax - 3, y + h - 6, ax + 3, y + h - 6);
	}

	/**
	 * Each set bit draws one side: 1 top, 2 bottom, 4 left, 8 right. 15 draws all four.
	 */
	private static void drawBorder(Graphics g, int x, int y, int w, int h, int sides, int color) {
		g.setColor(color);
		if ((sides & 1) != 0)
			g.drawLine(x, y, x + w - 1, y);
		if ((sides & 2) != 0)
			g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		if ((sides & 4) != 0)
			g.drawLine(x, y, x, y + h - 1);
		if ((sides & 8) != 0)
			g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	/** Fills a rectangle in the current colour. */
	public static void fillBox(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** Fills a bar in the current colour. */
	public static void drawBar(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** A panel: filled with fill when filled, border lines on the given sides. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int style, int border, int fill, int a,
			int b, int c, int sidesA, int sides, boolean filled) {
		if (filled) {
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		drawBorder(g, x, y, w, h, sides, border);
	}
}
