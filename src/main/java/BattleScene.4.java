import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * 战斗画面
 */
public final class BattleScene extends BaseScreen {

    public Sprite cursorSprite, avatarSprite, bodySprite;
    public Actor menuPanel, buttonImages, dialogActor, commandCanvas;
    private Sprite currentSprite, rangeMarkSprite;
    public Actor cellMarker;
    public Vector units = new Vector();
    public Unit activeUnit, hoverUnit, attackerUnit2, cursorUnit, lastUnit;

    public static byte COMMAND_ITEM_HEIGHT = 38;
    public int viewWidth, viewHeight;
    private int cursorX, cursorY;
    private byte menuMode;
    public byte gameMode;
    public byte[] activeIndices = {0, 0, 1};
    public byte subMode;
    public boolean menuOpen, boardChanged;
    private boolean unitSelected;
    public boolean aiDirty, fullRedraw;
    private int scrollX, scrollY;
    public int cursorCol, cursorRow;
    private int loadProgress;
    public long elapsedTicks;
    private boolean blinkOn;
    private boolean busy;
    private int idleCount;
    private boolean endingTurn;
    private int endingTimer;
    private boolean flashing2;
    private int flashTimer;
    private byte actionType;
    private Sprite[] tileSprites2;
    private byte[][] spawnPoints;
    public byte[][] tileMap;
    // 地图的行数、列数
    public int rowCount, columnCount;
    // 地图的像素宽度和高度
    private int pixelWidth, pixelHeight;
    private byte boundLeft, boundTop, boundRight, boundBottom;
    private Effect effectPlayer;

    public static int LINE_HEIGHT = 24;
    private byte lastLevel;
    private int introStep;
    private boolean[] visitedTiles;
    public byte[][] attrMap;
    private byte[][] threatMap;
    private boolean cursorBlink;
    private Dialog confirmPanel, helpPanel, panelEast, panelWest, panelCenter;
    public String[] menuLabels;
    private byte[][] cachedTiles;
    public static Vector globalQueue;
    private static byte[][] effectTable;
    public boolean flashing;
    private boolean shakeSuppressed;
    private boolean tintActive;
    private int tintColor;
    public boolean hintVisible;
    private int hintTimer;
    private int screenFlashColor;
    private Dialog commandTarget;
    private Dialog activePanel;
    public Dialog closePanel;
    private Dialog battleMenuPanel;
    private static boolean cheatUnlocked;
    private int hintWidth;
    private static String[] messageLines;

    /**
     * 加载特定地图数据，{@code mapNumber}指定地图编号
     * 
     * @param mapNumber
     */
    private void loadLevel(int mapNumber) {
        try {
            DataInputStream maps = new DataInputStream(
                    DisplayManager.openResource("m" + mapNumber));
            tileMap = null;
            attrMap = null;
            threatMap = null;
            // 读取地图列数与行数
            columnCount = maps.readByte();
            rowCount = maps.readByte();
            tileMap = new byte[rowCount][columnCount];
            attrMap = new byte[rowCount][columnCount];
            threatMap = new byte[rowCount][columnCount];
            visitedTiles = new boolean[255];
            int spawnCount = 0;
            byte[][] unitPositions = new byte[40][2];
            for (int y = 0; y < rowCount; y++) {
                for (int x = 0; x < columnCount; x++) {
                    tileMap[y][x] = maps.readByte();
                    if (mapNumber != -1) {
                        // 记录使用过的地图单元
                        markTile(tileMap[y][x]);
                        byte objLevel;
                        if ((objLevel = lookupCell(x, y)) >= 0) {
                            markTile(objLevel);
                            // 记录单位出现的位置
                            unitPositions[spawnCount][0] = (byte) x;
                            unitPositions[spawnCount][1] = (byte) y;
                            spawnCount++;
                        }
                    }
                }
            }
            if (mapNumber != -1) {
                spawnPoints = new byte[spawnCount][];
                for (short i = 0; i < spawnCount; i++) {
                    spawnPoints[i] = unitPositions[i];
                }

                int terrainEffects;
                if ((terrainEffects = maps.read()) > 0) {
                    effectTable = new byte[terrainEffects][7];
                    for (int t = 0; t < terrainEffects; t++) {
                        boolean extended = false;
                        int rightRandom = 0;
                        effectTable[t][0] = maps.readByte();
                        effectTable[t][1] = maps.readByte();
                        effectTable[t][2] = maps.readByte();
                        switch (effectTable[t][0]) {
                            case 1 :
                                effectTable[t][3] = maps.readByte();
                                break;
                            case 4 :
                                rightRandom = maps.readInt();
                                extended = true;
                                // 继续读取另一个整数
                            case 2 : {
                                int ticks = maps.readInt();
                                if (extended) {
                                    ticks = DisplayManager.randomRange(rightRandom, ticks);
                                }
                                // 按高位在前拆成4个字节
                                effectTable[t][3] = (byte) (ticks >>> 24);
                                effectTable[t][4] = (byte) (ticks >> 16);
                                effectTable[t][5] = (byte) (ticks >> 8);
                                effectTable[t][6] = (byte) ticks;
                                break;
                            }
                            case 3 : {
                                // 按概率(0~99)从列表中选出一个值
                                int random = DisplayManager.randomBelow(100);
                                byte chosen = -1;
                                byte count;
                                byte[] tiles = new byte[count = maps.readByte()];
                                byte[] probabilities = new byte[count];
                                for (int i = 0; i < count; i++) {
                                    tiles[i] = maps.readByte();
                                    probabilities[i] = maps.readByte();
                                    if (random >= 0 && random < probabilities[i]) {
                                        chosen = tiles[i];
                                    }
                                    random -= probabilities[i];
                                }
                                effectTable[t][3] = chosen;
                                break;
                            }
                            default :
                                break;
                        }
                    }
                }
                boundLeft = maps.readByte();
                boundTop = maps.readByte();
                boundRight = maps.readByte();
                boundBottom = maps.readByte();
            }
            pixelWidth = columnCount << 4;
            pixelHeight = rowCount << 4;
            maps.close();
        } catch (Exception _ex) {
        }
    }


    /**
     * 读取地图中的单位
     * 
     * @param in
     * @throws IOException
     */
    private void readUnitRecords(DataInputStream in) throws IOException {
        byte[][] tilePool = new byte[rowCount][columnCount];
        byte unitCount = in.readByte();
        for (int idx = 0; idx < unitCount; idx++) {
            byte recordType = in.readByte();
            byte templateId = in.readByte();
            byte[] stateValues = new byte[8];
            if (recordType == 0) {
                in.read(stateValues);
            }
            byte unitId = in.readByte();
            byte level = in.readByte();
            if (level > 0) {
                level--;// 等级以0为起点存储
            }
            byte side = in.readByte();
            byte faction = in.readByte();
            byte orientation = in.readByte();
            byte positionType = in.readByte();
            byte[] targets = new byte[3];
            in.read(targets);
            if (positionType == 1) {
                // 只保留随机选中的一项
                int idxLimit = DisplayManager.randomUpTo(2);
                for (int i = 0; i < targets.length; i++) {
                    if (i != idxLimit) {
                        targets[i] = -1;
                    }
                }
            }

            byte gateId = in.readByte();
            byte tileCount = in.readByte();
            byte tileX = -1, tileY = -1;
            if (tileCount == 0) {
                // 单点
                tileX = in.readByte();
                tileY = in.readByte();
            } else {
                // 矩阵区域，这里在其中随机选取一个点
                int tiles = 0;
                for (int k = 0; k < tileCount; k++) {
                    byte x1 = in.readByte();
                    byte y1 = in.readByte();
                    byte x2 = in.readByte();
                    byte y2 = in.readByte();
                    for (byte x = x1; x <= x2; x++) {
                        for (byte y = y1; y <= y2; y++) {
                            if (tilePool[y][x] == 1 || tilePool[y][x] == 2) {
                                continue;// 已经被选择
                            }
                            tilePool[y][x] = 2;
                            tiles++;
                        }
                    }
                }
                if (tiles != 0) {
                    int rand = DisplayManager.randomBelow(tiles);
                    int index = 0;
                    for (byte y = 0; y < columnCount; y++) {
                        for (byte x = 0; x < rowCount; x++) {
                            if (tilePool[x][y] != 2) {
                                continue;
                            }
                            if (index == rand) {
                                tileX = y;
                                tileY = x;
                            }
                            index++;
                            tilePool[x][y] = 0;
                        }
                    }
                }
            }
            if (tileX == -1 || tileY == -1) {
                continue;// 没有位置的单位不出现在地图上
            }
            tilePool[tileY][tileX] = 1;

            Unit unit = null;
            if (side != 2) {
                unit = findUnit(unitId);
            }
            if (unit != null) {
                // 已存在的单位只更新位置
                unit.faction = faction;
                unit.moveTo(tileX, tileY);
            } else {
                unit = Unit.create(unitId, templateId, side, tileX, tileY);
                unit.level = level;
                unit.extraData = stateValues;
                for (int i = 0; i < targets.length; i++) {
                    unit.addItem(targets[i], (byte) -1);
                }
                unit.gate = Gate.forId(gateId);
                unit.addGate(unit.gate);
                unit.faction = faction;
                unit.direction = orientation;

                if (recordType == 1) {
                    unit.markTemporary();
                }
                Unit.register(unit);
            }
        } //for
    }

    public final void clearGrid(byte[][] grid, int value) {
        for (int y = 0; y < rowCount; y++) {
            for (int x = 0; x < columnCount; x++) {
                grid[y][x] = 0;
            }
        }
    }

    private void beginUnitAction(Unit aUnit) {
        setPhase((byte) 1);
        unitSelected = true;
        // 创建单位可移动区域地图
        clearGrid(attrMap, 0);
        aUnit.fillMoveArea(attrMap);
        aiDirty = true;
        cellMarker.setSequence(cachedTiles[2]);
    }



    // ===============================================
    private static Vector filterByRelation(Unit unit, Vector gates,
                                           byte relation) {
        Vector result = new Vector();
        for (int i = 0; i < gates.size(); i++) {
            Gate gate = (Gate) gates.elementAt(i);
            if (relation == 3) {
                if (Unit.checkRelation(unit, gate, (byte) 0)) {
                    result.addElement(gate);
                }
            } else if (relation == 4) {
                if (Unit.checkRelation(unit, gate, (byte) 2)) {
                    result.addElement(gate);
                }
            } else if (relation == 5) {
                result.addElement(gate);
            }
        }
        return result;
    }

    private Vector collectTargets(Unit unit, byte relation) {
        Vector targets = new Vector();
        for (int i = 0; i < unit.gates.size(); i++) {
            Gate gate = (Gate) unit.gates.elementAt(i);
            if (relation == 2 && !Unit.checkRelation(unit, gate, (byte) 4)) {
                continue;
            }
            if (relation == 2 && gate.info.hasFlag(26)) {
                continue;
            }
            if (relation == 0 && !Unit.checkRelation(unit, gate, (byte) 3)) {
                continue;
            }
            byte minRange = Unit.gateParam(gate, 4), maxRange = Unit.gateParam(gate, 5);
            if (relation == 2) {
                if (findUnitsInRange(unit, minRange, maxRange, relation, null).length > 0) {
                    targets.addElement(gate);
                }
            } else {
                if (unit.targetsAt(gate, unit.tileX, unit.tileY, minRange, maxRange, relation).length > 0) {
                    targets.addElement(gate);
                }
            }
        }
        return targets;
    }

    public final Unit[] findUnitsInRange(Unit unit, int minDist, int maxDist,
                                         byte relation, Gate gate) {
        Vector targets = new Vector();
        int numUnits = units.size();
        for (int i = 0; i < numUnits; i++) {
            Unit aUnit;
            if ((aUnit = (Unit) units.elementAt(i)).hasState((byte) 1)) {
                continue;
            }
            if (relation == 0) {
                if (activeIndices[aUnit.side] == activeIndices[unit.side]) {
                    continue;// 只选择不同阵营
                }
            } else if (relation == 2) {
                if (activeIndices[aUnit.side] != activeIndices[unit.side]) {
                    continue;// 只选择同一阵营
                }
            } else if (relation == 3 && aUnit.side != unit.side) {
                continue;// 只选择同一方
            }

            int dist = Math.abs(aUnit.tileX - unit.tileX)
                    + Math.abs(aUnit.tileY - unit.tileY);
            if (gate != null) {
                byte rangeType;
                if ((rangeType = Unit.gateParam(gate, 7)) == 2) {
                    // 3x3 范围
                    if (Math.abs(aUnit.tileX - unit.tileX) <= 1
                            && Math.abs(aUnit.tileY - unit.tileY) <= 1) {
                        targets.addElement(aUnit);
                    }
                } else if (rangeType == 4) {
                    // 5x5 范围
                    if (Math.abs(aUnit.tileX - unit.tileX) <= 2
                            && Math.abs(aUnit.tileY - unit.tileY) <= 2) {
                        targets.addElement(aUnit);
                    }
                } else if (rangeType == 1) {
                    // 距离在1以内
                    if (dist >= 0 && dist <= 1) {
                        targets.addElement(aUnit);
                    }
                } else if (rangeType == 3) {
                    // 距离在2以内
                    if (dist >= 0 && dist <= 2) {
                        targets.addElement(aUnit);
                    }
                } else {
                    targets.addElement(aUnit);
                }
            } else if (dist >= minDist && dist <= maxDist) {
                targets.addElement(aUnit);
            }
        }
        Unit[] targetUnits = new Unit[targets.size()];
        targets.copyInto(targetUnits);
        return targetUnits;
    }

    private Dialog createMenu(byte[] indices, String[] content,
                                  Effect effect, BaseScreen screenSub) {
        String[] captions = null;
        if (indices != null) {
            captions = new String[indices.length];
            for (int i = 0; i < indices.length; i++) {
                captions[i] = content[indices[i]];
            }
        } else {
            captions = content;
        }

        int posX = 0, posY = 14;
        int baseHeight = 20, offset = 11;
        // 单位位于画面右半边时改用另一套位置与尺寸
        if (effect.posX + scrollX > centerX) {
            posX = screenWidth;
            baseHeight = 24;
            offset = 7;
        }
        Dialog dialog;
        (dialog = new Dialog((byte) 11, 12, offset)).setItems(
                captions, posX, posY, -1, viewHeight - posY, baseHeight, 0,
                cursorSprite);
        dialog.framed = false;
        dialog.fillColor = DisplayManager.panelFill;
        dialog.alpha = 100;
        registerDialog(dialog);
        dialog.setOwner(screenSub);
        BaseScreen.manager.open(dialog);
        return dialog;
    }

    // 一般命令菜单
    private void showCommandPanel(Vector gateList, byte position,
                                    boolean showTitle, BaseScreen parentScreen) {
        if (gateList.size() <= 0) {
            return;
        }
        actionType = position;
        selectTarget((Gate) gateList.elementAt(0), COMMAND_ITEM_HEIGHT,
                showTitle);

        int posX = 0, posY = 14;
        int baseHeight = 20, offset = 11;
        if (activeUnit.effect.posX + scrollX > centerX) {
            posX = screenWidth;
            baseHeight = 24;
            offset = 7;
        }
        activePanel = buildEntryList(activeUnit, gateList, posX, posY, -1,
                viewHeight - posY, false, cursorSprite, (byte) 12,
                (byte) offset, baseHeight);
        activePanel.framed = false;
        commandTarget.addChild(activePanel, activePanel.left, activePanel.top, 0);

        activePanel.borderColor = DisplayManager.panelBorder;
        activePanel.fillColor = DisplayManager.menuFill;
        commandTarget.setOwner(parentScreen);
        registerDialog(activePanel);
        commandTarget.setFocus((byte) 0, true);
        BaseScreen.manager.open(commandTarget);
    }

    public final void paint(Graphics g) {
        if (menuMode == 34) {
            fillBackground(g, DisplayManager.backColor);
            g.setColor(DisplayManager.titleColor);
            g.drawString(getText(113), centerX, centerY - 10,
                    Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
            paintOverlay(g);
            return;
        }
        // 载入画面
        if (menuMode == 3) {
            paintBase(g);
            g.setFont(DisplayManager.font);
            int y = centerY;
            // 画进度百分比
            g.setColor(DisplayManager.progressColor);
            if (loadProgress > 0) {
                g.drawString(loadProgress + "%", centerX, y, Graphics.BOTTOM
                        | Graphics.HCENTER);
            }

            // 画进度条
            Dialog.drawBar(g, 2, y + 2, loadProgress * (screenWidth - 6) / 100, 3);

            // 画游戏加载提示
            if (messageLines != null) {
                int messageLine = 0;
                for (int i = 0; i < messageLines.length; i++) {
                    DisplayManager.drawText(g, messageLines[i], 0,
                            centerY + 8 + messageLine, 0);
                    messageLine += DisplayManager.lineHeight;
                }
            }
            return;
        }
        if (menuMode == 36) {
            paintTitle(g);
            return;
        }
        if (menuMode == 35) {
            paintMessages(g);
            return;
        }
        if (menuMode == 8) {
            return;
        }
        if (menuMode == 4) {
            if (introStep != 0) {
                if (introStep < 4 || busy) {
                    paintBusy(g);
                    return;
                }
                fillBackground(g, 1573907);
                int _x = cursorX, _y = cursorY;
                if (screenHeight <= 128) {
                    _y -= 3;
                }
                currentSprite.drawWithFlags(g, _x, _y,
                        Graphics.VCENTER | Graphics.HCENTER);
                if (rangeMarkSprite != null) {
                    if (elapsedTicks % 150L == 0L) {
                        cursorBlink = !cursorBlink;
                    }
                    if (cursorBlink) {
                        rangeMarkSprite.drawWithFlags(g, _x, _y,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                int yPos;
                if ((yPos = cursorY + (currentSprite.height >> 1) - 2) > viewHeight) {
                    yPos = viewHeight - 2;
                }
                if (BaseScreen.manager.current != this) {
                    elapsedTicks += 50L;
                    return;
                }
                if (blinkOn) {
                    // 描边文字
                    String str = getText(36);
                    int textY = yPos + 20;
                    g.setFont(DisplayManager.font);
                    g.setColor(DisplayManager.outlineColor);
                    g.drawString(str, cursorX - 1, textY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(str, cursorX - 1, textY + 1, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(str, cursorX + 1, textY + 1, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(str, cursorX + 1, textY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                    g.setColor(DisplayManager.textColor);
                    g.drawString(str, cursorX, textY, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (yPos + DisplayManager.lineHeight <= viewHeight) {
                    g.setFont(DisplayManager.font);
                    g.setColor(DisplayManager.textColor);
                    g.drawString(getText(37), cursorX,
                            viewHeight, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            return;
        }
        if (menuMode == 17) {
            paintDialog(g);
            return;
        }
        if (busy) {
            paintBusy(g);
            return;
        }
        if (endingTurn) {
            if (endingTimer >= 6) {
                paintBusy(g);
            } else {
                paintFade(g, DisplayManager.backColor, endingTimer, 6, 0, 0, 0,
                        screenWidth, screenHeight);
            }
            return;
        }
        if (fullRedraw) {
            g.setClip(0, 0, screenWidth, screenHeight);
            paintBase(g);
        } else if (gameMode == 14 && idleCount >= 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            paintBase(g);
        } else if (gameMode == 10 && idleCount >= 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            paintBase(g);
        } else {
            g.setClip(0, 0, viewWidth, viewHeight);
            // 如果地图小于画面大小，填充背景色。
            if (pixelWidth < viewWidth || pixelHeight < viewHeight) {
                g.setColor(DisplayManager.backColor);
                g.fillRect(0, 0, viewWidth, viewHeight);
            }
            if (gameMode == 20) {
                paintWorld(g);
            } else {
                if (flashing) {
                    // 画面震动
                    int dx;
                    dx = DisplayManager.nextRandom() % 10;
                    if (shakeSuppressed) {
                        dx = 0;
                    }
                    int dy = DisplayManager.nextRandom() % 4;
                    g.translate(dx, dy);
                    paintTiles(g);
                    g.translate(-dx, -dy);
                } else {
                    paintTiles(g);
                }
                if (tintActive) {
                    g.setColor(tintColor);
                    g.fillRect(0, 0, viewWidth, viewHeight);
                }
                // 光标单位与另一单位同一行时，最后再绘制
                boolean bracketByUnit = false;
                for (int k = 0, total = units.size(); k < total; k++) {
                    Unit aUnit;
                    if (!(aUnit = (Unit) units.elementAt(k)).hasState((byte) 1)) {
                        if (aUnit != cursorUnit || lastUnit == null
                                || aUnit.tileY != lastUnit.tileY) {
                            aUnit.paint(g, scrollX, scrollY);
                        } else {
                            bracketByUnit = true;
                        }
                    }
                }
                if (bracketByUnit && cursorUnit != null) {
                    cursorUnit.paint(g, scrollX, scrollY);
                    if (attackerUnit2 != null) {
                        attackerUnit2.paint(g, scrollX, scrollY);
                    }
                }
                // 光标标记
                if (boardChanged) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    cellMarker.draw(g, scrollX + 8, scrollY + 8,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            for (int k = 0, total = globalQueue.size(); k < total; k++) {
                Object obj;
                if ((obj = globalQueue.elementAt(k)) instanceof Actor) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    Actor actor;
                    (actor = (Actor) obj).paint(g, scrollX, scrollY + actor.offsetY);
                } else {
                    ((Effect) obj).paint(g, scrollX, scrollY);
                }

            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (buttonImages != null) {
                paintStatusBar(g, buttonImages.offsetX);
            } else {
                paintStatusBar(g, 0);
            }
        }
        if (needsOverlay()) {
            paintOverlay(g);
        }
        if (hintVisible && (hintTimer & 1) == 0) {
            g.setColor(screenFlashColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (flashing2) {
            paintFade(g, DisplayManager.backColor, flashTimer, 6, 1,
                    0, 0, screenWidth, screenHeight);
        }
        if (!cheatUnlocked) {
            if (gameMode == 0 && Command.queue.isEmpty() && menuOpen) {
                if (BaseScreen.manager.current != battleMenuPanel
                        && BaseScreen.manager.current != confirmPanel
                        && BaseScreen.manager.current != helpPanel
                        && BaseScreen.manager.current != panelEast
                        && BaseScreen.manager.current != panelWest
                        && BaseScreen.manager.current != panelCenter
                        && BaseScreen.manager.current != closePanel) {
                    g.setColor(DisplayManager.textColor);
                    g.drawString("    ", screenWidth - hintWidth, 0, 0);
                }
            }
        }
    }

    // 画单位状态条
    private void paintStatusBar(Graphics g, int startX) {
        g.setFont(DisplayManager.font);
        int y;
        y = viewHeight;
        int x;
        x = startX;
        int k, j;
        k = DisplayManager.panelFill;
        j = DisplayManager.panelBorder;
        if (hoverUnit != null && hoverUnit.side == 2) {
            k = DisplayManager.enemyFill;
            j = DisplayManager.enemyBorder;
        }
        Dialog.drawPanel(g, 0, y, viewWidth, COMMAND_ITEM_HEIGHT,
                14, j, k, 0, 5, 1, 12, 3, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        y += 5;
        if (gameMode == 20) {
            DisplayManager.applyColor(g, DisplayManager.textColor);
            g.drawString(Cell.getName(lastLevel),
                    centerX, y + (screenHeight - y - DisplayManager.lineHeight >> 1),
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (hoverUnit != null) {
            DisplayManager.applyColor(g, DisplayManager.textColor);
            DisplayManager.drawText(g, hoverUnit.profile.name, x, y, 0);
            int faceX;
            if ((faceX = x + DisplayManager.font.stringWidth(hoverUnit.profile.name) + 5) < 40) {
                faceX = 40;
            }
            hoverUnit.drawFace(g, faceX, y + ((screenHeight - y - 24) >> 1), 0,
                    hoverUnit.portraitFrame, -1, true, true, true);
            // 等级
            int iconY = screenHeight - 13 - 1;
            drawIcon(g, 13, x, iconY, 0);
            DisplayManager.drawSmallText(g, String.valueOf(hoverUnit.level + 1), x + 18, iconY + 6, 0, 6);
        } else if (menuMode == 36) {
            y += (screenHeight - y - DisplayManager.lineHeight >> 1);
            DisplayManager.applyColor(g, DisplayManager.titleColor);
            g.drawString(getText(105), centerX, y, Graphics.TOP
                    | Graphics.HCENTER);
        } else {
            // 光标所在地形及其加成
            y += (screenHeight - y - 16 >> 1);
            tileSprites2[tileMap[cursorRow][cursorCol] & 255].draw(
                    g, x, y);
            x += 16;
            y += 16;
            drawIcon(g, 11, x, y - 13, 20);
            x += 26;
            int attack;
            String sAttack = String.valueOf(attack = Stats.attackBonus(cursorCol,
                    cursorRow));
            if (attack >= 0) {
                DisplayManager.drawSmallText(g, "+", x, y - 6, 0, 6);
                x += DisplayManager.textWidth((byte) 0, "+");
            }
            DisplayManager.drawSmallText(g, sAttack, x, y - 6, 0, 6);
            x += DisplayManager.textWidth((byte) 0, sAttack);
            drawIcon(g, 2, x, y - 13, 20);
            x += 26;

            int defense;
            String sDefense = String.valueOf(defense = Stats.defenseBonus(cursorCol,
                    cursorRow));
            if (defense >= 0) {
                DisplayManager.drawSmallText(g, "+", x, y - 6, 0, 6);
                x += DisplayManager.textWidth((byte) 0, "+");
            }
            DisplayManager.drawSmallText(g, sDefense, x, y - 6, 0, 6);
        }
    }


}
