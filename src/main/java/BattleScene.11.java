import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 战斗玩法主界面。
 * 棋盘渲染、单位放置和菜单逻辑集中在这里。
 */
public final class BattleScene extends BaseScreen {

	private Sprite alphaImage;
	public Sprite cursorSprite, avatarSprite, bodySprite;
	public Actor menuPanel;
	public Actor commandCanvas;
	public Sprite[] iconSprites;
	public Actor cellMarker;
	public Vector units = new Vector();
	public Unit hoverUnit;
	private Unit pendingUnit;
	public Unit cursorUnit;
	public Unit[] allPieces;
	public int viewWidth, viewHeight;
	private byte menuMode;
	public byte gameMode;
	private byte menuSelection = -1;
	public byte pageIndex;
	public boolean menuOpen, boardChanged, aiDirty, paused, drawnOnce, fullRedraw;
	private byte touchState;
	public byte flags;
	/** 棋盘偏移 */
	private int scrollX, scrollY;
	public int cursorCol, cursorRow;
	public long elapsedTicks;
	private boolean blinkOn;

	private Sprite[] tileSprites2;
	/** 地图数据（行×列） */
	public byte[][] tileMap;
	public int mapCols, columnCount;
	/** 滚动边界 */
	private int pixelWidth, pixelHeight;
	private byte boundLeft, boundTop, boundBottom;
	public static int baseSize = 24;
	public Dialog activeDialog;
	/** 每格的标记值，大于 0 时绘制覆盖 */
	public byte[][] attrMap;
	private byte lastLevel2;
	public boolean active;
	private Dialog commandTarget;
	private Dialog[] commandExtras;
	private String[] cardNames;
	private String[] cardDescriptions;
	private Sprite[] cardIcons;
	/** 离屏瓦片缓冲 */
	private Image tileBuffer;
	private Graphics bufferGraphics;
	private boolean[] columnDirty;
	private boolean[] rowDirty;
	private int columnTiles;
	private int rowTiles;
	private int bufferWidth;
	private int bufferHeight;
	private int viewWidthCopy;
	private int viewHeightCopy;
	private int firstColumn;
	private int firstRow;
	private int tileOffsetY;
	private int tileOffsetX;
	private int[] columnTileIndices;
	private Vector moveHistory;
	private boolean inMoveMode;
	private boolean placeLeft;
	private byte minX;
	private byte maxX;
	private byte moveCount;
	private Vector rosterList;
	private Gate[] rosterCards;
	private short rosterCount;
	private int rosterCost;
	private Dialog rosterInfoPanel;
	private Dialog rosterDetail;
	private Dialog rosterSelectPanel;
	private Dialog rosterIndexPanel;
	private static boolean cheatUnlocked;
	public static boolean dialogOpen;
	private byte gameStage;
	private static short achievementScore;
	private static String[] messageLines;
	private static String[] hintTexts;

	private void drawTileLayer(Graphics g) {
		int sx = scrollX, sy = scrollY;

		// --- 根据滚动更新首行首列与脏标记 ---
		int tx = -sx - (firstColumn << 4);
		int ty = -sy - (firstRow << 4);
		for (; tx < 0; tx += 16) {
			firstColumn--;
			tileOffsetX--;
			if (tileOffsetX < 0) tileOffsetX = columnTiles - 1;
			columnDirty[tileOffsetX] = true;
		}
		for (; tx >= 16; tx -= 16) {
			firstColumn++;
			tileOffsetX++;
			if (tileOffsetX >= columnTiles) {
				tileOffsetX = 0;
				columnDirty[columnTiles - 1] = true;
			} else {
				columnDirty[tileOffsetX - 1] = true;
			}
		}

		int xEnd = tileOffsetX + columnTiles;
		for (int c = tileOffsetX; c < xEnd; c++) {
			int ri = c;
			if (ri >= columnTiles) ri -= columnTiles;
			if (columnDirty[ri]) {
				drawTileColumn(firstColumn + (c - tileOffsetX), firstRow, ri, tileOffsetY);
			}
		}

		for (; ty < 0; ty += 16) {
			firstRow--;
			tileOffsetY--;
			if (tileOffsetY < 0) tileOffsetY = rowTiles - 1;
			rowDirty[tileOffsetY] = true;
		}
		for (; ty >= 16; ty -= 16) {
			firstRow++;
			tileOffsetY++;
			if (tileOffsetY >= rowTiles) {
				tileOffsetY = 0;
				rowDirty[rowTiles - 1] = true;
			} else {
				rowDirty[tileOffsetY - 1] = true;
			}
		}

		int yEnd = tileOffsetY + rowTiles;
		for (int r = tileOffsetY; r < yEnd; r++) {
			int ri = r;
			if (ri >= rowTiles) ri -= rowTiles;
			if (rowDirty[ri]) {
				// --- 绘制一整行瓦片 ---
				int leftCol = firstColumn, rowIdx = firstRow + (r - tileOffsetY);
				int startX = tileOffsetX, tileRow = ri, startXCopy = startX;
				int col = leftCol, ry = rowIdx;
				rowDirty[tileRow] = false;
				int[] row = columnTileIndices;  // 复用索引缓冲

				// 确定每一格该用哪块地砖
				int cc = startXCopy;
				for (int rx = columnTiles - 1; rx >= 0; rx--) {
					int id = 255;  // 默认是空
					if (col >= 0 && col < columnCount && ry >= 0 && ry < mapCols) {
						id = tileMap[ry][col] & 255;
					}
					row[rx] = id;
					col++;
				}
				// 画到离屏缓冲去
				int dcc = cc;
				bufferGraphics.setClip(0, tileRow << 4, bufferWidth, 16);
				for (int rx = columnTiles - 1; rx >= 0; rx--) {
					if (row[rx] < 252) {
						tileSprites2[row[rx]].draw(bufferGraphics, dcc << 4, tileRow << 4);
					}
					dcc++;
					if (dcc >= columnTiles) dcc = 0;
				}
			}
		}

		// --- 把缓冲画到屏幕（用 4 张图拼无缝循环）---
		int ox = (-scrollX) % 16;
		int oy = (-scrollY) % 16;
		int bx = tileOffsetX << 4;
		int by = tileOffsetY << 4;
		if (viewWidthCopy > pixelWidth) bx = 0;
		if (viewHeightCopy > pixelHeight) by = 0;

		int fx = bx + ox, fy = by + oy;
		g.setClip(0, 0, viewWidthCopy, viewHeightCopy);
		g.drawImage(tileBuffer, -fx, -fy, 0);
		g.drawImage(tileBuffer, -fx, bufferHeight - fy, 0);
		g.drawImage(tileBuffer, bufferWidth - fx, -fy, 0);
		g.drawImage(tileBuffer, bufferWidth - fx, bufferHeight - fy, 0);
		// 按 attrMap 在标记格上覆盖半透明图
		Graphics gg = g;
		BattleScene scene = this;
		if (scene.aiDirty) {
			int sc = -scene.scrollX / 16;
			if (sc < 0) sc = 0;
			int ec = (scene.viewWidth - scene.scrollX - 1) / 16;
			if (ec >= scene.columnCount) ec = scene.columnCount - 1;
			int sr = -scene.scrollY / 16;
			if (sr < 0) sr = 0;
			int er = (scene.viewHeight - scene.scrollY - 1) / 16;
			if (er >= scene.mapCols) er = scene.mapCols - 1;
			int px = scene.scrollX < 0 ? scene.scrollX % 16 : scene.scrollX,
					py = scene.scrollY < 0 ? scene.scrollY % 16 : scene.scrollY;
			for (int ry = sr; ry <= er; ry++) {
				int rx = px;
				for (int cx = sc; cx <= ec; cx++) {
					if (scene.aiDirty && scene.attrMap[ry][cx] > 0)
						scene.alphaImage.draw(gg, rx, py);
					rx += 16;
				}
				py += 16;
			}
		}

		// --- 光标格标记：可放置为绿色，否则红色 ---
		if (scene.gameMode == 21) {
			if (scene.canPlaceAt(scene.pendingUnit, scene.cursorCol, scene.cursorRow))
				gg.setColor(1868533);
			else
				gg.setColor(16711680);
			gg.fillRect(scene.cellMarker.x + scene.scrollX, scene.cellMarker.y + scene.scrollY, 16, 16);
		}

		// --- 区域高亮（随 blinkOn 显示）---
		if (Highlight.area != null && scene.blinkOn) {
			gg.setColor(1868533);
			for (int qx = Highlight.area[0]; qx <= Highlight.area[2]; qx++) {
				for (int qy = Highlight.area[1]; qy <= Highlight.area[3]; qy++) {
					int px = (qx << 4) + scene.scrollX, py = (qy << 4) + scene.scrollY;
					gg.fillRect(px + 1, py + 1, 14, 14);
				}
			}
		}

	}

	// --- 放置阶段 ---

	public final void beginMovePhase() {
		if (boundLeft != -1 && boundTop != -1) {
			if (boundLeft + 2 >= columnCount / 2) placeLeft = true;
			else placeLeft = false;
			hoverUnit = null;
			moveCount = 0;
			inMoveMode = true;
			moveHistory = placeableUnits();

			// 条件满足时，把队伍中 team 为 0 的单位也加入放置列表
			if (LevelRules.includesParty(menuSelection)) {
				for (int i = 0; i < units.size(); i++) {
					Unit u = (Unit) units.elementAt(i);
					if (u.info.team == 0) moveHistory.addElement(u);
				}
			}

			if (moveHistory.size() <= 0) {
				addButton((String) null, BaseScreen.textFor(107));
				if (!cheatUnlocked) MainCanvas.showStatus("   ");
				return;
			}

			// 计算放置区域并把单位摆好
			int rows = moveHistory.size() / 5;
			if (moveHistory.size() % 5 != 0) rows++;
			minX = boundLeft;
			if (placeLeft) minX -= rows;
			maxX = (byte) (minX + 5 + rows);
			int sc = minX;
			if (!placeLeft) sc = minX + 5;
			for (int i = 0, c = 0, r = 0; i < moveHistory.size(); i++, c++) {
				if (c == 5) {
					c = 0;
					r++;
				}
				Unit u = (Unit) moveHistory.elementAt(i);
				u.setPlacement((byte) 1);
				u.setPosition(sc + r, boundTop + c);
				if (placeLeft) u.view.frame = 1;
				else u.view.frame = 0;
			}

			cursorCol = boundLeft;
			cursorRow = boundTop;
			cellMarker.centerOn(cursorCol << 4, cursorRow << 4);
			lastLevel2 = menuMode;
			BaseScreen.canvas.releaseImages();
			enterState((byte) 36);
		} else {
			if (!cheatUnlocked) MainCanvas.showStatus("   ");
		}
	}

	/** 放置阶段：清理放置区域外的单位 */
	private void dropUnitsOutsideArea() {
		BattleScene s = this;
		for (int i = 0; i < s.moveHistory.size(); i++) {
			Unit u = (Unit) s.moveHistory.elementAt(i);
			if (u.col < s.boundLeft || u.col >= s.boundLeft + 5 || u.row < s.boundTop || u.row >= s.boundTop + 5) {
				u.clearPlacement((byte) 1);
			}
		}
		s.units = s.refreshUnits(s.units);
	}

	/** 找指定位置的单位（可排除高亮中的单位） */
	private Unit findUnitAt(int col, int row, boolean skipHighlighted) {
		for (int i = 0; i < moveHistory.size(); i++) {
			Unit u = (Unit) moveHistory.elementAt(i);
			if (skipHighlighted && u == hoverUnit) continue;
			if (u.col == col && u.row == row) return u;
		}
		return null;
	}

	// --- 放置阶段绘制 ---

	private void paintMoveScreen(Graphics g) {
		BattleScene scene = this;
		scene.paintBackground(g);
		scene.drawTileLayer(g);

		// 放置区域的阴影覆盖（5×5区域）
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				scene.alphaImage.draw(g, scene.scrollX + ((i + scene.boundLeft) << 4),
						scene.scrollY + ((j + scene.boundTop) << 4));
			}
		}

		// 画所有已放置的单位（除了高亮中的）
		for (int i = 0; i < scene.moveHistory.size(); i++) {
			Unit u = (Unit) scene.moveHistory.elementAt(i);
			if (u == scene.hoverUnit) continue;
			u.draw(g, scene.scrollX, scene.scrollY, false);
		}

		// 画高亮中的单位（显示在最上面）
		if (scene.hoverUnit != null) {
			if (!scene.inMoveMode) scene.hoverUnit.refresh();
			scene.hoverUnit.draw(g, scene.scrollX, scene.scrollY, false);
		}

		g.setClip(0, 0, scene.screenWidth, scene.screenHeight);

		// 每200帧刷新一次光标标记
		if (scene.elapsedTicks % 200L == 0L) {
			scene.cellMarker.update();
		}
		scene.cellMarker.draw(g, scene.scrollX + 8, scene.scrollY + 8, 3);

		// 显示已放置数量（随放置方向调整位置）
		int xPos = scene.screenWidth - 30;
		if (scene.placeLeft) xPos = 0;
		MainCanvas.drawText(g, scene.moveCount + "" + scene.boundBottom, xPos, 2, 1, 20);

		scene.paintStatusBar(g, 10);
		scene.paintOverlay(g);
	}

	private static byte tierOf(int costLevel) {
		byte tier;
		if (costLevel < 3) tier = 0;
		else if (costLevel < 4) tier = 1;
		else tier = 2;
		return tier;
	}

	private final void updateRosterInfo() {
		String info = BaseScreen
				.localize(122, rosterCount <= 0 ? ""
						: rosterCount + "")
				+ " ";
		info = info
				+ BaseScreen.localize(123, rosterCost <= 0 ? ""
						: rosterCost + "");
		rosterInfoPanel.setContent(null, info, screenWidth, -1);
	}

	private final boolean hasTwoUnits() {
		int count = 0;
		BattleScene s = this;
		for (int i = 0; i < s.rosterCards.length; i++) {
			if (s.rosterCards[i] == null) continue;
			if (s.rosterCards[i].typeId() == 13) continue;
			count++;
		}
		boolean b;
		if (count >= 2) b = true;
		else b = false;
		return b;
	}

	private final void computeRosterCount() {
		BattleScene scene = this;
		scene.rosterCount = 0;

		if (!scene.hasTwoUnits()) return;

		if (isUnlockedLevel(8)) scene.rosterCount = 100;

		for (int i = 0; i < scene.rosterCards.length; i++) {
			if (scene.rosterCards[i] == null) continue;

			if (scene.rosterCards[i].typeId() == 13) {
				scene.rosterCount += Unit.scoreFor(scene.rosterCards[i], 5);
				continue;
			}

			switch (scene.rosterCards[i].unit.kind) {
				case 1:
					scene.rosterCount += 30;
					break;
				case 3:
					scene.rosterCount += 25;
					break;
				case 7:
					scene.rosterCount += 20;
					break;
				case 11:
					scene.rosterCount += 15;
					break;
				case 16:
					scene.rosterCount += 10;
					break;
				default:
					scene.rosterCount += 5;
					break;
			}
		}

		if (scene.rosterCount >= 100) scene.rosterCount = 100;
	}

	private final void computeRosterCost() {
		rosterCost = 0;
		BattleScene s = this;

		if (!s.hasTwoUnits()) return;

		for (int i = 0; i < s.rosterCards.length; i++) {
			if (s.rosterCards[i] == null || s.rosterCards[i].typeId() == 13)
				continue;

			switch (s.rosterCards[i].unit.kind) {
				case 1:
					s.rosterCost = 100;
					break;
				case 3:
					s.rosterCost = 200;
					break;
				case 7:
					s.rosterCost = 400;
					break;
				case 11:
					s.rosterCost = 700;
					break;
				case 16:
					s.rosterCost = 1100;
					break;
				default:
					s.rosterCost = 1600;
					break;
			}
		}
	}

	private final void resetRoster() {
		rosterCards = new Gate[4];
		computeRosterCost();
		computeRosterCount();
	}

	private final String[] buildRosterLabels() {
		String[] items = new String[]{BaseScreen.textFor(120),
				BaseScreen.textFor(120), BaseScreen.textFor(120),
				BaseScreen.textFor(121), BaseScreen.textFor(119)};
		rosterDetail.itemWidths = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			rosterDetail.itemWidths[i] = MainCanvas.defaultColor;
		}
		return items;
	}

	private final boolean isRostered(Gate gate) {
		int length = rosterCards.length;
		for (int i = 0; i < length; i++) {
			Gate card = rosterCards[i];
			if (card != null && card == gate) return true;
		}
		return false;
	}

	private final int lastRosterType() {
		byte type = -1;
		for (int i = 0; i < rosterCards.length; i++) {
			if (rosterCards[i] == null) continue;
			if (rosterCards[i].typeId() != 13) type = rosterCards[i].unit.kind;
		}
		return type;
	}

	private void openRosterDialog(BaseScreen parent) {
		int type = lastRosterType();
		byte tier = tierOf(rosterDetail.tier);
		rosterList = new Vector();
		for (int i = 0; i < Gate.all.size(); i++) {
			Gate gate = (Gate) Gate.all.elementAt(i);
			if (isRostered(gate)) continue;

			boolean valid;
			if (tier == 1) {
				valid = gate.typeId() == 13;
			} else {
				valid = gate.unit.isAlive() && (type == -1 || gate.unit.kind == type);
			}
			if (valid) rosterList.addElement(gate);
		}

		if (rosterList.size() <= 0) {
			createOptionButton(BaseScreen.textFor(124), parent,
					(Dialog) parent, 1000, -1);
		} else {
			rosterSelectPanel = new Dialog((byte) 15, 15, 15);
			rosterSelectPanel.parent = screenHeight;
			rosterIndexPanel = new Dialog((byte) 11, 14, 15);
			fillEntryArrays(null, rosterList, false, rosterIndexPanel);
			Gate first = (Gate) rosterList.elementAt(0);
			commandTarget = buildOptionRows(first, -1, false);
			rosterIndexPanel.setItems(cardNames, cardIcons,
					cardDescriptions, true,
					0, 0, viewWidth,
					screenHeight - commandExtras[0].height,
					0, 0, cursorSprite,
					true);
			rosterIndexPanel.animated = false;
			rosterSelectPanel.addChild(rosterIndexPanel, 0, 0, 0);
			rosterSelectPanel.addChild(commandTarget, 0, 0, 20);
			rosterSelectPanel.fullScreen = true;
			rosterSelectPanel.setVisible((byte) 0, true);
			rosterSelectPanel.setVisible((byte) 1, true);
			rosterSelectPanel.open(parent);
			BaseScreen.canvas.show(rosterSelectPanel);
		}
	}

	// --- 关卡解锁系统 ---

	private static final int delayFor(int level) {
		int delay;
		switch (level) {
			case 1:
				delay = 400;
				break;
			case 12:
				delay = 100;
				break;
			case 15:
				delay = 880;
				break;
			default:
				delay = 200;
		}
		return delay;
	}

	public static boolean isUnlockedLevel(int level) {
		if (cheatUnlocked) return cheatUnlocked;
		if (Store.instance.contains("", delayFor(15))
				&& level != 15) {
			cheatUnlocked = true;
			return true;
		} else {
			return Store.instance.contains(
					level + "",
					delayFor(level));
		}
	}

	/** 触发关卡解锁对话框 */
	private static boolean launchDialog(int level) {
		if (isUnlockedLevel(15) && level != 15) {
			return true;
		}
		BaseScreen.canvas.begin();
		int delay = delayFor(level);

		// 按关卡选择提示文本
		String msg = "";
		switch (level) {
			case 1:
				msg = "";
				break;
			case 2:
				msg = "";
				break;
			case 3:
				msg = "";
				break;
			case 4:
				msg = "";
				break;
			case 5:
				msg = "";
				break;
			case 6:
				msg = "";
				break;
			case 7:
				msg = "";
				break;
			case 8:
				msg = "";
				break;
			case 10:
				msg = "";
				break;
			case 11:
				msg = "";
				break;
			case 12:
				msg = "";
				break;
			case 13:
				msg = "";
				break;
			case 15:
				msg = "";
				break;
			case 14:
				msg = "";
				break;
		}

		// 打开对话框并等待结果
		dialogOpen = true;
		boolean result = Store.instance.openDialog(
				GameMIDlet.instance, BaseScreen.canvas,
				msg + "", "", level + "",
				"", delay);
		MainCanvas.display.setCurrent(BaseScreen.canvas);
		try {
			boolean isNormal = false;
			switch (level) {
				case 4:
				case 5:
				case 6:
				case 11:
				case 12:
				case 13:
					isNormal = true;
			}
			if (isNormal)
				Store.instance.put(level + "", 0);
		} catch (Exception ignored) {
		}
		BaseScreen.canvas.end();
		dialogOpen = false;
		return result;
	}

	private static void showDialogHost(int code) {
		BaseScreen.canvas.begin();
		int height = ((Displayable) BaseScreen.canvas).getHeight();
		String appName = ((MIDlet) GameMIDlet.instance)
				.getAppProperty("MIDlet-Name");
		String extra = "";
		ExternalScreen.instance.busy = false;
		ExternalScreen.instance.resultCode = code;
		ExternalScreen.instance.show(GameMIDlet.instance, BaseScreen.canvas, "",
				appName, extra, MainCanvas.screenWidth,
				height, -6, -7);
		BaseScreen.canvas.end();
		System.gc();
	}

	// --- 成绩计算 ---

	private int computeScore() {
		int score = 0;
		try {
			for (int i = 0; i < touchState; i++) score += 70;
			for (int i = 0; i < 6 && (Slots.entries[i] == null
					|| Slots.entries[i].kind == 2); i++) {
				if (i == 5) score += 200;

			}
			if (gameStage <= 300) score += 240;

			achievementScore = (short) score;
			return score;
		} catch (Exception ex) {
			return 50;
		}
	}

	// --- 辅助方法 ---

	/** 加载随机提示文字 */
	public static void loadHints() {
		byte idx = (byte) MainCanvas.nextRandom(9);
		messageLines = null;
		String text = hintTexts[idx];
		messageLines = BaseScreen.wrapText(text, MainCanvas.screenWidth,
				MainCanvas.screenHeight);
	}

}
