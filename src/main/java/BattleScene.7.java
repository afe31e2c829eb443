import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/* 战斗场景 */
public final class BattleScene extends BaseScreen {
    public Sprite cursorSprite;

    public Sprite avatarSprite;

    public Sprite bodySprite;

    public Actor menuPanel;

    private Actor letterImages;

    public Actor buttonImages;

    public Actor commandCanvas;

    public Sprite[] iconSprites;

    public Vector units = new Vector<>();

    public Unit lastUnit;

    public Unit movingUnit;

    public boolean isMoving = false;

    public int viewWidth;

    private int cursorY;

    private byte menuMode;

    public byte gameMode;

    private byte menuSelection = -1;

    public byte offsetX;

    public byte goldCount;

    public byte pageIndex;

    public boolean menuOpen;

    public boolean boardChanged;

    private byte touchState;

    public byte flags;

    private static boolean soundEnabled;

    private byte[] canAct = {1, 0, 0};

    public int cursorCol;

    public int cursorRow;

    private int loadProgress;

    private boolean busy;

    private byte[][] spawnPoints;

    public byte[][] tileMap;

    private Effect effectPlayer;

    private byte currentLevel;

    private byte itemCount = -1;

    private byte[] itemIds;

    private Sprite[] portraitCache;

    private String[] fireNames;

    private static byte[] fireFlags;

    private static byte[] fireTypes;

    private static byte[] fireOptions;

    private static byte[] cachedSave;

    private Dialog slotDetailPanel;

    private Dialog loadSlotPanel;

    private Dialog slotListPanel;

    private byte lastLevel2;

    private int[] actionCounts;

    private byte gameStage;

    private static String[] messageLines;

    private void buildModifierMenu() {
        Vector vector = new Vector<>();
        if (!isFlagSet(15)) {
            vector.addElement("修改器");
            if (!isFlagSet(2))
                vector.addElement(getText(128));
            if (!isFlagSet(3))
                vector.addElement(getText(129));
            vector.addElement(getText(131));
            vector.addElement(getText(132));
            if (!isFlagSet(7))
                vector.addElement(getText(133));
            if (!isFlagSet(8))
                vector.addElement(getText(134));
            if (!isFlagSet(10))
                vector.addElement(getText(136));
            vector.addElement(getText(137));
            vector.addElement(getText(138));
            vector.addElement(getText(139));
            if (!isFlagSet(14))
                vector.addElement(getText(152));
        } else {
            vector.addElement(getText(131));
            vector.addElement(getText(132));
            vector.addElement(getText(137));
            vector.addElement(getText(138));
            vector.addElement(getText(139));
        }
        String[] labels = new String[vector.size()];
        vector.copyInto(labels);
        createLabelList(this, labels, null);
    }

    private void paintHeader(Graphics graphics) {
        graphics.setFont(DisplayManager.font);
        fillBackground(graphics);
        graphics.setColor(DisplayManager.textColor);
        if (messageLines != null) {
            int offset = 0;
            for (int i = 0; i < messageLines.length; i++) {
                DisplayManager.drawText(graphics, messageLines[i], 0, cursorY + offset, 0);
                offset += DisplayManager.lineHeight;
            }
        }
        DisplayManager.drawText(graphics, getText(27), 0, screenHeight - 6, 36);
        graphics.setColor(DisplayManager.barOuterColor);
        graphics.fillRect(0, screenHeight - 6, screenWidth + 4, 5);
        graphics.setColor(DisplayManager.barMiddleColor);
        graphics.fillRect(0, screenHeight - 6 + 1, screenWidth + 4, 3);
        graphics.setColor(DisplayManager.barInnerColor);
        graphics.fillRect(0, screenHeight - 6 + 2, screenWidth + 4, 1);
    }

    private void paintOverlays(Graphics graphics) {
        if (canvas.showLeftKey)
            drawButtonStrip(graphics, 0, canvas.leftKeyFrame, screenHeight);
        if (canvas.showRightKey)
            drawButtonStrip(graphics, 1, canvas.rightKeyFrame, screenHeight);
    }

    public final void drawButtonStrip(Graphics graphics, int side, int frame, int y) {
        int x = 0;
        int anchor = 0;
        if (side == 0) {
            anchor = 36;
        } else if (side == 1) {
            x = screenWidth;
            anchor = 40;
        }
        if (this.buttonImages != null)
            this.buttonImages.drawFrame(graphics, frame, x, y, anchor);
    }

    private static void drawSegmentedBar(Graphics graphics, int color, int level, int x, int direction, int y, int max, int width, int height) {
        int top = 0, left = 0, barHeight = height, barWidth = width, steps = 6;
        int current = level, fillColor = color;
        Graphics g = graphics;
        int segment = barWidth / 10 + 1;
        int segmentHeight = barHeight, maxSteps = steps;
        for (byte index = 0; index < 10; index++) {
            int value = current;
            int fill;
            if (current >= maxSteps) {
                fill = segment;
            } else {
                fill = segment * value / maxSteps;
            }
            int offset;
            // direction 1 fills each segment from its right end
            if (direction == 1) {
                offset = index * segment + fill;
                fill = segment - fill;
            } else {
                offset = index * segment;
            }
            DisplayManager.applyColor(g, fillColor);
            g.fillRect(left + offset, top, fill, segmentHeight);
        }
    }

    private void setModes(byte menuMode, byte gameMode) {
        this.menuMode = menuMode;
        this.gameMode = gameMode;
        showMenuMessage();
    }

    private void setGameMode(byte mode) {
        setModes(this.menuMode, mode);
    }

    private void setMenuMode(byte mode) {
        setModes(mode, this.gameMode);
    }

    public final void showMenuMessage() {
        if (canvas.activeScreen != this)
            return;
        canvas.clearCommands();
        switch (this.menuMode) {
            case 8:
                canvas.setCommands(getText(5), null);
                return;
            case 11:
                if (this.canAct[this.offsetX] != 1)
                    return;
                switch (this.gameMode) {
                    case 0:
                        canvas.setCommands(getText(6), null);
                        return;
                    case 20:
                        canvas.setCommands(getText(3), null);
                        return;
                    case 1:
                    case 6:
                    case 7:
                    case 9:
                    case 21:
                    case 22:
                        canvas.setCommands(getText(3), getText(4));
                        return;
                }
                return;
            case 29:
            case 32:
            case 36:
                canvas.setCommands(null, getText(4));
                return;
            case 34:
                canvas.setCommands(getText(97), getText(98));
                return;
        }
    }

    public final void drawLetters(Graphics graphics, int frame, int x, int y, int anchor) {
        this.letterImages.drawFrame(graphics, frame, x, y, anchor);
    }

    private void fillBackground(Graphics graphics) {
        graphics.setColor(DisplayManager.backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void fillBackgroundColor(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static String[] buildStatStrings(Unit attacker, Unit target, boolean show) {
        Vector vector = new Vector(3);
        for (byte b = 0; b < 3; b++) {
            String str = "--";
            if (show) {
                if (b == 0)
                    str = String.valueOf(Unit.calcAttack(attacker, attacker.weapon, target, false));
                if (b == 1)
                    str = String.valueOf(Unit.calcCritical(attacker, attacker.weapon, target));
                if (b == 2)
                    str = String.valueOf(Unit.calcHit(attacker, attacker.weapon, target));
            }
            vector.addElement(str);
        }
        String[] labels = new String[vector.size()];
        vector.copyInto(labels);
        return labels;
    }

    public final void drawLabelRow(Graphics graphics, String[] labels, int x, int y) {
        int top = y;
        int column = this.viewWidth / 3;
        drawLetters(graphics, 8, 0, top, 20);
        DisplayManager.drawTextStyled(graphics, labels[0], 26, top + 6, 0, 6);
        int left = column + 0;
        drawLetters(graphics, 10, left, top, 20);
        left += 26;
        DisplayManager.drawTextStyled(graphics, labels[1], left, top + 6, 0, 6);
        int right = 0 + (column << 1);
        drawLetters(graphics, 9, right, top, 20);
        right += 26;
        DisplayManager.drawTextStyled(graphics, labels[2], right, top + 6, 0, 6);
    }

    public static void drawHealthBar(Graphics g, Unit u, byte hp, int x, int y, int w) {
        DisplayManager.applyColor(g, DisplayManager.hpBorderColor);
        Dialog.fillBox(g, x, y, w, 6);
        w -= 2;
        DisplayManager.applyColor(g, DisplayManager.hpBackColor);
        Dialog.fillBox(g, x + 1, y + 1, w, 4);
        DisplayManager.applyColor(g, DisplayManager.hpFillColor);
        if (u.stats[6] == 0)
            return;
        int ww = w * hp / u.stats[6];
        if (hp > 0 && ww == 0)
            ww = 1;
        Dialog.fillBox(g, x + 1, y + 1, ww, 4);
    }

    public static int blendColor(int from, int to, int step, int steps) {
        if (step == 0)
            return from;
        if (step == steps)
            return to;
        int red = from & 0xFF0000, green = from & 0xFF00, blue = from & 0xFF;
        return (((to & 0xFF0000) - red) * step / steps & 0xFF0000) + red
                | (((to & 0xFF00) - green) * step / steps & 0xFF00) + green
                | ((to & 0xFF) - blue) * step / steps + blue;
    }

    public static final int stepToward(int current, int target, boolean flag) {
        if (current != target) {
            int previous = current;
            current = current * 3 + target >> 2;
            if (previous == current)
                current = target;
        }
        return current;
    }

    private void setLoadProgress(int progress) {
        this.loadProgress = progress;
        canvas.repaintNow();
    }

    private static byte[] buildSettingsBytes() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte mask = 0;
        for (int i = 0; i < DisplayManager.options.length; i++) {
            if (DisplayManager.options[i])
                mask |= 1 << i;
        }
        dataOutputStream.writeByte(mask);
        for (byte b = 0; b < 2; b++) {
            dataOutputStream.writeByte(fireFlags[b]);
            dataOutputStream.writeByte(fireTypes[b]);
            dataOutputStream.writeByte(fireOptions[b]);
        }
        dataOutputStream.writeBoolean(soundEnabled);
        dataOutputStream.writeByte(DisplayManager.optionLevel);
        byte[] data = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        return data;
    }

    private static void applySettingsBytes(byte[] data) throws IOException {
        if (data == null)
            return;
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        byte mask = dataInputStream.readByte();
        for (int i = 0; i < DisplayManager.options.length; i++)
            DisplayManager.options[i] = ((mask & 1 << i) != 0);
        for (byte b = 0; b < 2; b++) {
            fireFlags[b] = dataInputStream.readByte();
            fireTypes[b] = dataInputStream.readByte();
            fireOptions[b] = dataInputStream.readByte();
        }
        soundEnabled = dataInputStream.readBoolean();
        DisplayManager.optionLevel = dataInputStream.readByte();
        dataInputStream.close();
    }

    private static String buildLabel(int level, boolean withPrefix, int flags) {
        String name = Cell.nameOf((byte) level), prefix = "";
        if ((flags & 0x10) != 0 && withPrefix)
            prefix = getText(23) + "\n";
        return prefix + name;
    }

    // slot saves (slotSave == true) leave out the cursor and map state
    private byte[] buildStateBytes(boolean slotSave) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeByte(this.menuSelection);
        if (!slotSave) {
            dataOutputStream.writeByte(this.cursorCol);
            dataOutputStream.writeByte(this.cursorRow);
        }
        dataOutputStream.writeByte(2);
        dataOutputStream.writeByte(this.flags);
        dataOutputStream.writeByte(this.gameStage);
        dataOutputStream.writeByte(this.touchState);
        dataOutputStream.writeByte(this.pageIndex);
        dataOutputStream.writeByte(this.currentLevel);
        for (int i = 0; i < Cell.entries.length; i++) {
            if (Cell.entries[i] == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(Cell.entries[i].progress);
            }
        }
        for (int i = 0; i < Flag.entries.length; i++) {
            if (Flag.entries[i] == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(Flag.entries[i].state);
            }
        }
        if (!slotSave) {
            for (int i = 0; i < this.spawnPoints.length; i++)
                dataOutputStream.writeByte(this.tileMap[this.spawnPoints[i][1]][this.spawnPoints[i][0]]);
            dataOutputStream.writeByte(this.goldCount);
            dataOutputStream.writeInt(this.actionCounts[1]);
            dataOutputStream.writeInt(this.actionCounts[2]);
        }
        dataOutputStream.writeInt(Unit.serialCounter);
        dataOutputStream.writeByte(Gate.pool.size());
        for (int size = Gate.pool.size(), index = 0; index < size; index++) {
            Gate gate = (Gate) Gate.pool.elementAt(index);
            dataOutputStream.writeByte(gate.type.id);
            dataOutputStream.writeByte(gate.uses);
        }
        dataOutputStream.writeByte(this.units.size());
        for (int size = this.units.size(), index = 0; index < size; index++) {
            Unit unit = (Unit) this.units.elementAt(index);
            dataOutputStream.writeByte(unit.character.id);
            dataOutputStream.writeByte(unit.unitClass.id);
            dataOutputStream.writeByte(unit.level);
            dataOutputStream.writeByte(unit.experience);
            dataOutputStream.writeByte(unit.team);
            dataOutputStream.writeByte(unit.hp);
            dataOutputStream.write(unit.stats);
            if (unit.equippedItem == null) {
                dataOutputStream.writeByte(-1);
            } else {
                dataOutputStream.writeByte(unit.equippedItem.type.id);
            }
            if (unit.companion == null) {
                dataOutputStream.writeByte(-1);
            } else {
                dataOutputStream.writeByte(unit.companion.id);
            }
            dataOutputStream.writeByte(unit.col);
            dataOutputStream.writeByte(unit.row);
            dataOutputStream.writeByte(unit.homeCol);
            dataOutputStream.writeByte(unit.homeRow);
            dataOutputStream.writeByte(unit.state);
            dataOutputStream.writeShort(unit.timer);
            dataOutputStream.writeByte(unit.items.size());
            for (int i = 0; i < unit.items.size(); i++) {
                Gate gate = (Gate) unit.items.elementAt(i);
                dataOutputStream.writeByte(gate.type.id);
                dataOutputStream.writeByte(gate.uses);
            }
        }
        dataOutputStream.writeByte(Level.count);
        if (Level.data == null) {
            dataOutputStream.writeByte(-1);
        } else {
            dataOutputStream.writeByte(Level.data.length);
            dataOutputStream.write(Level.data);
        }
        dataOutputStream.writeByte(this.itemCount);
        if (this.itemIds == null) {
            dataOutputStream.writeByte(-1);
        } else {
            dataOutputStream.writeByte(this.itemIds.length);
            dataOutputStream.write(this.itemIds);
        }
        byte[] data = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        return data;
    }

    private void loadState(byte[] data, boolean slotSave) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        this.menuSelection = dataInputStream.readByte();
        applyLevelFlags(this.menuSelection, true, false, slotSave);
        if (!slotSave) {
            this.cursorCol = dataInputStream.readByte();
            this.cursorRow = dataInputStream.readByte();
        }
        byte version = dataInputStream.readByte();
        this.flags = dataInputStream.readByte();
        this.gameStage = dataInputStream.readByte();
        this.touchState = dataInputStream.readByte();
        if (version >= 1)
            this.pageIndex = dataInputStream.readByte();
        this.currentLevel = dataInputStream.readByte();
        for (int i = 0; i < Cell.entries.length; i++) {
            byte value = dataInputStream.readByte();
            if (Cell.entries[i] != null)
                Cell.entries[i].progress = value;
        }
        if (version >= 2)
            for (int i = 0; i < Flag.entries.length; i++) {
                byte value = dataInputStream.readByte();
                if (Flag.entries[i] != null)
                    Flag.entries[i].state = value;
            }
        if (!slotSave) {
            for (int i = 0; i < this.spawnPoints.length; i++)
                this.tileMap[this.spawnPoints[i][1]][this.spawnPoints[i][0]] = dataInputStream.readByte();
            this.goldCount = dataInputStream.readByte();
            this.actionCounts[1] = dataInputStream.readInt();
            this.actionCounts[2] = dataInputStream.readInt();
        }
        Unit.serialCounter = dataInputStream.readInt();
        byte poolCount = dataInputStream.readByte();
        for (byte b = 0; b < poolCount; b++) {
            Gate gate = Gate.create(dataInputStream.readByte(), dataInputStream.readByte());
            Gate.pool.addElement(gate);
        }
        byte unitCount = dataInputStream.readByte();
        for (byte b = 0; b < unitCount; b++) {
            byte characterId = dataInputStream.readByte(), classId = dataInputStream.readByte();
            byte level = dataInputStream.readByte(), experience = dataInputStream.readByte();
            byte team = dataInputStream.readByte(), hp = dataInputStream.readByte();
            byte[] stats = new byte[8];
            dataInputStream.read(stats);
            byte equippedId = dataInputStream.readByte(), companionId = dataInputStream.readByte();
            byte col = dataInputStream.readByte(), row = dataInputStream.readByte();
            byte homeCol = dataInputStream.readByte(), homeRow = dataInputStream.readByte();
            byte state = dataInputStream.readByte();
            short timer = dataInputStream.readShort();
            Unit unit = Unit.create(characterId, classId, team, homeCol, homeRow);
            unit.level = level;
            unit.experience = experience;
            unit.hp = hp;
            unit.stats = stats;
            unit.col = col;
            unit.row = row;
            unit.state = state;
            unit.timer = timer;
            if (companionId != -1 && unit.companion != null)
                unit.companion.id = companionId;
            byte ownedCount = dataInputStream.readByte();
            for (int i = 0; i < ownedCount; i++) {
                byte typeId = dataInputStream.readByte();
                Gate gate = Gate.create(typeId, dataInputStream.readByte());
                unit.items.addElement(gate);
                if (equippedId >= 0 && equippedId == typeId)
                    unit.equippedItem = gate;
            }
            unit.recalculate();
        }
        byte levelCount = dataInputStream.readByte();
        if (slotSave)
            Level.reset(-1, levelCount, true);
        for (int i = 0; i < levelCount; i++)
            Level.slots[i] = null;
        Level.count = levelCount;
        byte dataLength = dataInputStream.readByte();
        if (dataLength > 0) {
            byte[] levelData = new byte[dataLength];
            dataInputStream.read(levelData);
            for (int i = 0; i < dataLength; i++)
                Level.store(i, levelData[i]);
        }
        this.itemCount = dataInputStream.readByte();
        byte itemLength = dataInputStream.readByte();
        if (itemLength > 0) {
            this.itemIds = new byte[itemLength];
            dataInputStream.read(this.itemIds);
        }
        dataInputStream.close();
        if (slotSave)
            return;
        setCursor(this.cursorCol, this.cursorRow);
        this.units = sortUnits(this.units);
        DisplayManager.select(currentIndex(), 0);
    }

    private void applyState(byte[] data, boolean slotSave) throws IOException {
        if (data == null)
            return;
        this.loadSlotPanel = null;
        this.slotListPanel = null;
        this.slotDetailPanel = null;
        canvas.setActiveScreen(this);
        this.busy = true;
        resetStatics();
        canvas.repaintNow();
        if (slotSave) {
            Level.clear();
            loadState(data, true);
            resetLevel(false);
            this.menuOpen = true;
            this.boardChanged = true;
        } else {
            boolean wasMode4 = (this.menuMode == 4);
            byte previousSelection = this.menuSelection;
            prepareLoad();
            loadState(data, false);
            if (wasMode4 || previousSelection != this.menuSelection)
                refreshDisplay();
            refreshAll();
            this.menuOpen = true;
        }
        this.busy = false;
        if (!slotSave)
            this.gameMode = 0;
        showMenuMessage();
    }

    private void saveSlot(int slot, boolean slotSave) {
        try {
            if (!slotSave) {
                cachedSave = buildStateBytes(slotSave);
                DisplayManager.saveRecord("firevs2", 1, cachedSave);
                cachedSave = null;
            } else {
                DisplayManager.saveRecord("firevs2", slot + 2, buildStateBytes(slotSave));
                this.fireNames[slot] = buildLabel(this.currentLevel, true, this.flags);
                fireFlags[slot] = this.currentLevel;
                fireTypes[slot] = this.currentLevel;
                fireOptions[slot] = this.flags;
                this.slotDetailPanel.setText(null, this.fireNames[slot], this.viewWidth, (Dialog.padding << 1) + DisplayManager.lineHeight * 3 + 2);
                this.slotDetailPanel.relayout();
                this.slotDetailPanel.mode = 4;
            }
            DisplayManager.saveRecord("firevs2", 0, buildSettingsBytes());
            canvas.setActiveScreen(this);
            this.lastLevel2 = this.menuMode;
            this.loadProgress = 0;
            this.menuMode = 17;
            showMenuMessage();
        } catch (Exception exception) {
            return;
        }
    }

    private void paintLoadBar(Graphics graphics) {
        fillBackground(graphics);
        graphics.setFont(DisplayManager.font);
        String str = getText(27);
        if (this.menuMode == 17)
            str = getText(86);
        int x = screenWidth - 100 >> 1;
        int y = centerY + 10;
        graphics.setColor(DisplayManager.textColor);
        Sprite sprite1 = null;
        if (this.portraitCache != null) {
            for (int i = 0; i < this.portraitCache.length; i++) {
                if (this.portraitCache[i] != null)
                    sprite1 = this.portraitCache[i];
            }
        }
        if (sprite1 != null) {
            sprite1.drawWithFlags(graphics, x, y, 36);
            graphics.drawString(str, x + sprite1.width + 3, y, 36);
        } else {
            graphics.drawString(str, centerX, y, 33);
        }
        y += 2;
        graphics.setColor(DisplayManager.loadBarOuterColor);
        graphics.fillRect(x - 2, y, 104, 8);
        graphics.setColor(DisplayManager.loadBarMiddleColor);
        graphics.fillRect(x - 1, y + 1, 102, 6);
        graphics.setColor(DisplayManager.loadBarInnerColor);
        graphics.fillRect(x, y + 2, this.loadProgress, 4);
    }

    private Dialog buildSlotMenu(String title, byte kind) {
        String[] labels = new String[2];
        byte compact = 0;
        if (this.screenHeight < 128)
            compact = 1;
        for (byte i = 0; i < 2; i++) {
            String str = getText(91);
            if (compact != 0)
                str = title;
            labels[i] = str + (i + 1) + "/" + 2;
        }
        this.slotListPanel = new Dialog((byte) 14, 15, 15);
        this.slotListPanel.fillColor = DisplayManager.panelColor;
        this.slotListPanel.borderColor = DisplayManager.panelColor;
        this.slotListPanel.setItems(labels, this.viewWidth, -1);
        this.slotDetailPanel = new Dialog((byte) 10, 0, 15);
        this.slotDetailPanel.setText(null, this.fireNames[0], this.viewWidth, (Dialog.padding << 1) + DisplayManager.lineHeight * 3 + 2);
        this.slotDetailPanel.borderColor = DisplayManager.detailBorderColor;
        this.slotDetailPanel.fillColor = DisplayManager.detailFillColor;
        this.slotDetailPanel.align = 1;
        this.slotDetailPanel.margin = 12;
        Dialog root = new Dialog((byte) 15, 15, 15);
        root.viewHeight = this.screenHeight;
        Dialog backdrop = new Dialog((byte) 10, 15, 15);
        backdrop.setText(null, null, this.viewWidth, this.screenHeight);
        backdrop.fillColor = DisplayManager.panelColor;
        backdrop.borderColor = DisplayManager.panelColor;
        root.background = backdrop;
        int i = (this.screenHeight - this.slotListPanel.height - this.slotDetailPanel.height) / 2;
        Dialog titlePanel = new Dialog((byte) 10, 0, 15);
        titlePanel.setText(null, title, this.viewWidth, -1);
        titlePanel.borderColor = DisplayManager.titleBorderColor;
        titlePanel.fillColor = DisplayManager.titleFillColor;
        titlePanel.focusable = false;
        if (compact == 0) {
            root.add(titlePanel, 0, 0, 0);
            i += titlePanel.height / 2;
        }
        root.add(this.slotListPanel, 0, i, 0);
        i += this.slotListPanel.height;
        root.add(this.slotDetailPanel, 0, i, 20);
        root.modal = true;
        root.activate((byte) 0, true);
        return root;
    }
}
