import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends BaseScreen {
    public Sprite cursorSprite;   
    public Sprite avatarSprite;
    public Sprite bodySprite;
    public Actor itemImages;
    private Actor letterImages;
    public Actor commandCanvas;
    public Sprite[] iconSprites;
    public Actor cellMarker; 
    public Vector units = new Vector();
    public Unit activeUnit;
    public Unit activeEntry;
    public Unit activeUnit2;
    public Unit attackerUnit2;
    public Unit cursorUnit;
    public Unit lastUnit;
    public static byte ITEM_HEIGHT = 38;
    public int viewWidth;
    public int viewHeight;
    private int cursorX;
    private int cursorY;
    public byte phase;
    public byte goldCount;
    public boolean sel;  
    public boolean boardChanged;
    private int scrollX;
    private int scrollY;
    private byte actionType;    
    private Sprite[] tileSprites2;    
    public byte[][] tileMap;    
    public int mapCols;     
    public int columnCount;  
    private Effect effectPlayer;            
    public Sprite[] emImages;
    public Sprite[] tileSprites;   
    public static int LINE_HEIGHT = 24;  
    public byte choiceIndex = -1;
    public Dialog rootPanel;
    public String[] labels;
    private String[] detailLabels;
    private byte[] detailKinds;
    private byte[] altRowKinds;
    private byte[] optionKinds;
    public boolean flashing;
    public boolean hintVisible;
    private Dialog commandTarget;
    private Dialog[] commandExtras;
    private Dialog activePanel;
    private Dialog cardDetailPanel;
    private Dialog cardMenuPanel;
    private Dialog cardSelectPanel;
    private Dialog[] cardSlots;
    private String[] cardNames;
    private String[] cardDescriptions;
    private Sprite[] cardIcons;
       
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
    private int tileOffsetX;                   
    private int tileOffsetY;                  
    private int[] columnTileIndices; 
    

    private Dialog buildOptionRows(Gate gate, int pick, boolean combat) {
        commandExtras = null;
        int MENU_MARGIN = 2;
        String[] rows = BaseScreen.wrapText(gate.info.description, screenWidth - (MENU_MARGIN + Dialog.paddingX) * 2, DisplayManager.menuFont);//layout wrapped rows
        int columns = 2;
        int chainLen = optionKinds.length;
        if (combat) {
            chainLen = altRowKinds.length;
        }
        Vector entries = new Vector(chainLen);
        Vector icons = new Vector(chainLen);
        Vector values = new Vector(chainLen);
        for (int i = 0; i < chainLen; ++i) {
            byte cmd = optionKinds[i];
            if (combat) {
                cmd = altRowKinds[i];
            }
            if (!gate.info.isWeapon() && cmd != 14 && cmd != 13) {
                continue;
            }
            entries.addElement(labels[cmd]);
            icons.addElement(letterImages.frames[cmd]);
            String valStr = "-";
            switch (cmd) {
                case 8:
                    if (combat) {
                        valStr = String.valueOf(Unit.attackValue(activeUnit, gate, (Unit)null, false));
                    } else {
                        valStr = String.valueOf(Unit.itemStat(gate, 0));
                    }
                    break;
                case 9:
                    if (combat) {
                        valStr = String.valueOf(Unit.hitValue(activeUnit, gate, (Unit)null));
                    } else {
                        valStr = String.valueOf(Unit.itemStat(gate, 2));
                    }
                    break;
                case 10:
                    if (combat) {
                        valStr = String.valueOf(Unit.criticalValue(activeUnit, gate, (Unit)null));
                    } else {
                        valStr = String.valueOf(Unit.itemStat(gate, 1));
                    }
                    break;
                case 11:
                    if (combat) {
                        valStr = String.valueOf(Unit.rangeValue(activeUnit, gate));
                    }
                    break;
                case 12:
                    byte uses = Unit.itemStat(gate, 4);
                    byte maxUses;
                    if ((maxUses = Unit.itemStat(gate, 5)) != (byte)99) {
                        if (uses == maxUses) {
                            valStr = String.valueOf(uses);
                        } else {
                            valStr = new StringBuffer().append(uses)
                                    .append(".")
                                    .append(maxUses)
                                    .toString();
                        }
                    }
                    break;
                case 13:
                    valStr = String.valueOf(gate.info.weight);
                    break;
                case 14:
                    byte qty;
                    if ((qty = gate.info.quantity) > 0) {
                        valStr = String.valueOf(qty);
                    }
                    break;
            }
            values.addElement(valStr);
        }
        String[] labels = new String[entries.size()];
        Sprite[] icons2 = new Sprite[icons.size()];
        String[] values2 = new String[values.size()];
        entries.copyInto(labels);
        icons.copyInto(icons2);
        values.copyInto(values2);
        int oddCount = 0;
        if (labels.length < columns + 1) {
            oddCount = 1;
        }

        int total = rows.length;
        int regular = total;
        if (oddCount != 0) {
            regular -= 1;
        }
        int rowsNeeded = 1 + regular / columns;
        if (regular % columns != 0) {
            rowsNeeded += 1;
        }
        if (rows[0].equals("")) {
            rowsNeeded = 1;
            regular = total;
        }

        Dialog[] gridRows = new Dialog[rowsNeeded];
        int pos = 0;
        for (int r = 0; r < rowsNeeded; ++r) {
            gridRows[r] = new Dialog((byte)17, 14, 15);
            int count = 0;
            if (r == 0) {
                count = total - regular;
            } else {
                count = columns;
            }
            String[] subset = null;
            if (count != 0) {
                if (pos + count > rows.length) {
                    count = rows.length - pos;
                }
                subset = new String[count];
                System.arraycopy(rows, pos, subset, 0, count);
                pos += count;
            }
            if (r == 0) {
                gridRows[r].setItemRows(labels, icons2, values2, true, subset, pick);
                if (combat) {
                    gridRows[r].unit = activeUnit;
                }
            } else {
                gridRows[r].setTextLines(subset, pick);
            }
            if (r != 0) {
                gridRows[r].frameStyle = (byte)3;
            }
            gridRows[r].autoFit = true;
            gridRows[r].selectable = false;
            gridRows[r].fillColor = DisplayManager.rowFillColor;
            gridRows[r].borderColor = DisplayManager.rowBorderColor;
        }
        commandExtras = gridRows;
        if (commandTarget == null) {
            commandTarget = new Dialog((byte)16, 15, 15);
            commandTarget.maxHeight = screenHeight;
        } else {
            commandTarget.children.removeAllElements();
        }
        for (int r = 0; r < commandExtras.length; ++r) {
            commandTarget.addChild(commandExtras[r], 0, screenHeight, 36);
        }
        commandTarget.pageCount = commandExtras.length;
        commandTarget.pageIndex = 0;
        return commandTarget;
    }

    private Dialog createLabelList(BaseScreen dlg, String[] texts, byte[] listStyle) {
        if (texts == null || texts.length == 0) {
            return null;
        }
        Dialog list = new Dialog((byte)11, 12, 3);
        if (screenHeight <= 128) {
            list.setList(texts, cursorX, anchorY, -1, screenHeight - 14, 3, 0, cursorSprite);
        } else {
            list.setList(texts, cursorX, cursorY, -1, viewHeight - 14, 3, 0, cursorSprite);
        }

        list.showArrows = false;
        list.fillColor = DisplayManager.defaultFillColor;
        list.duration = (byte)100;
        list.setOwner(dlg);
        compactHeight(list);
        BaseScreen.dialogs.push(list);

        return list;
    }
        
    private static void compactHeight(Dialog dlg) {
        if (dlg == null) {
            return;
        }
        if (dlg.height > 30) {
            dlg.collapsedY = dlg.y + (dlg.height >> 1) - 10;
            dlg.fullHeight = dlg.height;
            dlg.height = 20;
            dlg.frameStyle = (byte)0;
        }
    }
    
    private void buildDetailPanel(Unit unit, BaseScreen nextScreen) {
        int width = 0;
        int height = 0;
     
        cardDetailPanel = new Dialog((byte)15, 15, 15);
        cardDetailPanel.maxHeight = screenHeight;
        cardDetailPanel.borderColor = DisplayManager.panelBorderColor;
        
        cardMenuPanel = new Dialog((byte)5, 13, 15);
        cardMenuPanel.unit = unit;
        cardMenuPanel.setUnit(unit);
        cardMenuPanel.portrait = loadPortrait((int) unit.portraitId());
        cardMenuPanel.borderColor = DisplayManager.headerBorderColor;
        cardMenuPanel.fillColor = DisplayManager.headerFillColor;          
        cardDetailPanel.addChild(cardMenuPanel, cursorX, 0, 17);
        int posY = height + cardMenuPanel.height;
        
        cardSelectPanel = new Dialog((byte)14, 15, 15);
        cardSelectPanel.setTabs(detailLabels, viewWidth, -1);
        cardSelectPanel.textColor = DisplayManager.tabTextColor;
        cardSelectPanel.borderColor = DisplayManager.tabBorderColor;
        cardSelectPanel.fillColor = DisplayManager.tabFillColor;
        cardDetailPanel.addChild(cardSelectPanel, cursorX, posY, 17);
        posY += cardSelectPanel.height;
        
        cardSlots = new Dialog[3];
        for (int i = 0; i < cardSlots.length; ++i) {
            if (i == 0) {
                cardSlots[i] = buildStatRow(altRowKinds, unit, width, posY, viewWidth, screenHeight - posY, 0);
            } else if (i == 1) {
                cardSlots[i] = buildStatRow(detailKinds, unit, width, posY, viewWidth, screenHeight - posY, 0);  
            } else if (i == 2) {
                cardSlots[i] = buildEntryList(unit, unit.items, width, posY, viewWidth, screenHeight - posY, true, null, (byte)2, (byte)15, 20);
            }
            if (i != 0) {
                cardSlots[i].frameStyle = 3;
            }
            cardSlots[i].borderColor = cardSlots[i].fillColor = DisplayManager.slotColor;
            cardDetailPanel.addChild(cardSlots[i], width, posY, 20);
            cardSlots[i].selectable = false;
        }
        cardSlots[2].select((byte)0, true);
        cardDetailPanel.setOwner(nextScreen);       
        cardDetailPanel.select((byte)0, false);     
        cardDetailPanel.modal = true;
        BaseScreen.dialogs.push(cardDetailPanel);
    }

    private Dialog buildStatRow(byte[] cmds, Unit unit, int x, int y, int width, int height, int flags) {
        int extra = 0;
        Dialog dlg = new Dialog((byte)1, 2, 15);        
        int stats = cmds.length;      
        Vector ternary1 = new Vector(stats);    
        Vector ternary2 = new Vector(stats);  
        Vector ternary3 = new Vector(stats);          
        String valStr;
        for (int i = 0; i < stats; ++i) {
            byte key = cmds[i];
            ternary1.addElement(labels[key]);
            ternary2.addElement(letterImages.frames[key]);
            valStr = "--";
            switch (key) {
                case 1:
                    valStr = String.valueOf(Unit.unitStat(unit, (byte)0));
                    break;
                case 2:
                    valStr = String.valueOf(Unit.unitStat(unit, (byte)3));
                    break;
                case 3:
                    valStr = String.valueOf(Unit.unitStat(unit, (byte)7));
                    break;
                case 4:
                    valStr = String.valueOf(Unit.unitStat(unit, (byte)4));
                    break;
                case 5:
                    valStr = String.valueOf(Unit.unitStat(unit, (byte)1));
                    break;
                case 6:
                    valStr = String.valueOf(Unit.unitStat(unit, (byte)2));
                    break;
                case 7:
                    valStr = String.valueOf(Unit.unitStat(unit, (byte)5));
                    break;
                case 8:
                    if (unit.equipped != null) {
                        valStr = String.valueOf(Unit.attackValue(unit, unit.equipped, (Unit)null, false));
                    }
                    break;
                case 9:
                    if (unit.equipped != null) {
                        valStr = String.valueOf(Unit.hitValue(unit, unit.equipped, (Unit)null));
                    }
                    break;
                case 10:
                    if (unit.equipped != null) {
                        valStr = String.valueOf(Unit.criticalValue(unit, unit.equipped, (Unit)null));
                    }
                    break;
                case 11:
                    if (unit.equipped != null) {
                        valStr = String.valueOf(Unit.rangeValue(unit, unit.equipped));
                    }
                    break;
                case 12:
                    if (unit.equipped != null) {
                        byte uses = Unit.itemStat(unit.equipped, 4);
                        byte count;
                        if ((count = Unit.itemStat(unit.equipped, 5)) != (byte)99) {
                            if (uses == count) {
                                valStr = String.valueOf(uses);
                            } else {
                                valStr = new StringBuffer().append(uses).append(".").append(count).toString();
                            }
                        }
                    }
                    break;
            }
            ternary3.addElement(valStr);
        }
        String[] labels = new String[ternary1.size()];
        Sprite[] icons = new Sprite[ternary2.size()];
        String[] values = new String[ternary3.size()];
        ternary1.copyInto(labels);
        ternary2.copyInto(icons);
        ternary3.copyInto(values);
        dlg.setStatTable(labels, icons, values, true, width, height);
        dlg.moveTo(extra, y, 0);
        return dlg;
    }    
    
    private Dialog buildEntryList(Unit unit, Vector entryList, int x, int y, int width, int height, boolean combat, Sprite targetIndicator, byte hAlign, byte vAlign, int style) {
        Dialog dlg = new Dialog((byte)11, hAlign, vAlign);
        fillEntryArrays(unit, entryList, true, dlg);
        dlg.setEntries(cardNames, cardIcons, cardDescriptions, true, x, y, width, height, style, 0, targetIndicator, combat);
        dlg.entries = entryList;
        return dlg;
    }
    
    private void fillEntryArrays(Unit unit, Vector entryList, boolean isPlayer, Dialog list) {
        Vector labels = entryList;
        BattleScene gameScreen = this;
        int count = labels.size();
        Vector vec1 = new Vector(count);
        Vector vec2 = new Vector(count);
        Vector vec3 = new Vector(count);
        Vector ternary = new Vector(count);
        Vector vec = new Vector();
        byte key;
        for (int i = 0; i < count; ++i) {
            Gate gate = (Gate)labels.elementAt(i);
            vec1.addElement(gate.info.name);
            if ((key = Unit.iconIndex(gate)) != (byte) - 1) {
                vec2.addElement(gameScreen.itemImages.frames[key]);
            } else {
                vec2.addElement(null);
            }
            if (gate.count == 0) {
                vec3.addElement("-");
            } else {
                vec3.addElement(String.valueOf(gate.count));
            }
        }
        gameScreen.cardNames = null;
        gameScreen.cardIcons = null;
        gameScreen.cardDescriptions = null;
        gameScreen.cardNames = new String[vec1.size()];
        gameScreen.cardIcons = new Sprite[vec2.size()];
        gameScreen.cardDescriptions = new String[vec3.size()];
        vec1.copyInto(gameScreen.cardNames);
        vec2.copyInto(gameScreen.cardIcons);
        vec3.copyInto(gameScreen.cardDescriptions);
        list.entries = entryList;
        if (!isPlayer) {
            return;
        }
        list.selectedRow = -1;
        if (entryList.size() > 0 && isPlayer) {
            list.rowColors = new int[entryList.size()];
            for (int i = 0; i < entryList.size(); ++i) {
                Gate entry = (Gate)entryList.elementAt(i);
                list.rowColors[i] = list.textColor;
                if (unit.team == 2 && unit.dropItem == entry) {
                    list.rowColors[i] = DisplayManager.dropItemColor;
                } else {
                    if (!Unit.canUse(unit, entry, (byte)1)) {
                        list.rowColors[i] = DisplayManager.unusableColor;
                    }
                    if (list.highlightEquipped) {
                        if (entry == unit.equipped) {
                            list.selectedRow = (byte)i;
                        }
                    }                  
                }
            }
        }
    }

    public final Dialog createMessage(String text, byte unitIndex, int side) {
        if (text.trim().equals("")) {
            return null;
        }
        Dialog bubble = new Dialog((byte)7, 14, 15);
        int y = DisplayManager.fontHeight << 1;
        y += Dialog.paddingY << 1;
        int h = y;
        h = h < ITEM_HEIGHT ? ITEM_HEIGHT : h;
        bubble.setMessage(text, screenWidth, h, unitIndex, side == 0);      
        bubble.moveTo(0, screenHeight - h, 0);
        if (side == 1) {
            bubble.borderColor = DisplayManager.enemyBorderColor;
            bubble.fillColor = DisplayManager.enemyFillColor;          
        } else if (side == 0) {
            bubble.borderColor = DisplayManager.defaultBorderColor;
            bubble.fillColor = DisplayManager.defaultFillColor;
        } else {
            bubble.borderColor = DisplayManager.neutralBorderColor;
            bubble.fillColor = DisplayManager.neutralFillColor;
            bubble.textColor = DisplayManager.neutralTextColor;
        }
        compactHeight(bubble);
        BaseScreen.dialogs.push(bubble);
        return bubble;
    }
    
    public final Dialog createMessageFor(String text, Unit unit) {
        byte unitIndex = (byte)-1;
        int side = -1;
        if (unit != null) {
            unitIndex = unit.portraitId();
            side = unit.team == 2 ? 1 : 0;
        }
        if (unit != null && unitIndex == -1) {
            text = new StringBuffer().append(unit.profile.name).append("\uff1a\n").append(text).toString();
        }
        Dialog bubble;
        return bubble = createMessage(text, unitIndex, side); 
    }
    
    private void refreshPanels(boolean entryList, boolean itemCursor) {
        try {
            if (entryList) {
                fillEntryArrays((Unit)null, activePanel.entries, false, activePanel);
                activePanel.setEntries(cardNames, cardIcons, cardDescriptions, true, activePanel.x, activePanel.y, activePanel.width, activePanel.height, 0, 0, cursorSprite, false);
            }
            if (itemCursor) {
                buildOptionRows((Gate) activePanel.entries.elementAt(activePanel.cursorIndex), ITEM_HEIGHT, actionType == 2 || actionType == 4);
                commandTarget.addChild(activePanel, activePanel.x, activePanel.y, 0);
            }
        } catch (Exception e) {
        }
    }
    
    private void renderMap() {
        firstColumn = -scrollX / 16;
        firstRow = -scrollY / 16;        
        tileOffsetY = 0;
        tileOffsetX = 0;     
        viewWidthCopy = viewWidth;
        viewHeightCopy = viewHeight;    
        columnTiles = (viewWidth + 15) / 16 + 1;
        rowTiles = (viewHeight + 15) / 16 + 1;
        bufferWidth = columnTiles << 4;
        bufferHeight = rowTiles << 4;        
        if (tileBuffer == null || bufferWidth != tileBuffer.getWidth() || bufferHeight != tileBuffer.getHeight()) {
            columnDirty = new boolean[columnTiles];
            rowDirty = new boolean[rowTiles];            
            releaseBuffer();
            tileBuffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = tileBuffer.getGraphics();
            bufferGraphics.setColor(DisplayManager.mapBackgroundColor);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        }
        BattleScene gameScreen = this;
        int col = columnTiles - 1;
        while (col >= 0) {
            gameScreen.drawTileColumn(col + gameScreen.firstColumn, gameScreen.firstRow, col, 0);
            col--;
        }
        int row = rowTiles - 1;
        while (row >= 0) {
            gameScreen.rowDirty[row] = false;
            row--;
        }
    }
        
    private void releaseBuffer() {
        tileBuffer = null;
        bufferGraphics = null;
        System.gc();
    }

    // Redraws one 16-pixel column of the tile buffer; off-map cells and tile indices of 252 and up are skipped.
    private final void drawTileColumn(int col, int rowStart, int bufCol, int bufRowStart) {
        int[] colIndices = columnTileIndices;
        columnDirty[bufCol] = false;
        int bufRow = bufRowStart;
        int idx = rowTiles - 1;
        while (idx >= 0) {
            colIndices[idx] = col < 0 || col >= columnCount || rowStart < 0 || rowStart >= mapCols ? 255 : tileMap[rowStart][col] & 255;
            rowStart++;
            idx--;
        }
        int row = bufRow;
        bufferGraphics.setClip(bufCol << 4, 0, 16, bufferHeight);
        idx = rowTiles - 1;
        while (idx >= 0) {
            if (colIndices[idx] < 252) {
                tileSprites2[colIndices[idx]].draw(bufferGraphics, bufCol << 4, row << 4);
            }
            row++;
            if (row >= rowTiles) {
                row = 0;
            }
            idx--;
        }
    }
}
