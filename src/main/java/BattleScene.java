import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class BattleScene extends BaseScreen
{

    private Sprite alphaImage;
    public Sprite cursorSprite;
    public Sprite avatarSprite;
    public Sprite bodySprite;
    public Actor menuPanel;
    public Actor itemImages;
    private Actor labelActor;
    public Actor buttonImages;
    public Actor dialogActor;
    public Actor arrowImages;
    public Actor effectImages;
    public Actor commandCanvas;
    public Sprite[] iconSprites;
    private Sprite currentSprite;
    private Sprite splashImage;
    public Actor cellMarker;
    private Actor altCursor;
    public Actor missImages;
    public Vector units = new Vector();
    public Unit selectedUnit;
    public Unit activeUnit;
    public Unit followedUnit;
    public Unit activeEntry;
    public Unit hoverUnit;
    private Unit pendingUnit;
    private boolean hasPendingMove;
    private byte pendingMoveStep;
    private Unit attackerUnit;
    public Unit fightAttacker;
    public Unit unitBelowLeader;
    public Unit cursorUnit;
    public Unit lastUnit;
    public Unit fightDefender;
    public Unit markedUnit;
    public boolean fightPending = false;
    public int targetIndex;
    public Unit[] targetChoices;
    public static byte ITEM_HEIGHT = 38;
    public int viewWidth;
    public int viewHeight;
    private int cursorX;
    private int cursorY;
    private byte menuMode;
    public byte gameMode;
    public byte subMode;
    private byte menuSelection = -1;
    public byte alliances[] = {
        0, 0, 1
    };
    private byte phaseCount = 3;
    public byte phaseSide;
    public byte turn;
    public byte pageIndex;
    public boolean menuOpen;
    public boolean showCursor;
    private boolean mapLoaded;
    public boolean showRange;
    public boolean victoryShown;
    public boolean defeatShown;
    private boolean pendingSurrender;
    public boolean fullRedraw;
    private int moveFromX;
    private int moveFromY;
    private byte touchState;
    public byte flags;
    private static boolean quickSaved;
    private byte sideControl[] = {
        1, 0, 0
    };
    private int scrollX;
    private int scrollY;
    public int cursorCol;
    public int cursorRow;
    private int loadProgress;
    public long lastTick;
    public long elapsedTicks;
    private long lastRedrawTick;
    private long lastBlinkTick;
    private long actionTick;
    private boolean blinkOn;
    public boolean busy;
    private int exitStep;
    private boolean endingTurn;
    private int endingTimer;
    private boolean blindsShown;
    private boolean flashOn;
    private int flashStep;
    private byte subState;
    private Gate selectedCard;
    private Gate aiSelfItem;
    private byte actionType;
    private Sprite mapTiles[];
    private byte spawnPoints[][];
    public byte tileMap[][];
    public int rowCount;
    public int columnCount;
    private int pixelWidth;
    private int pixelHeight;
    private byte boundLeft;
    private byte boundTop;
    private byte tileFlavor;
    private byte deployLimit;
    private Sprite worldImage;
    private Sprite worldTiles[];
    private Sprite worldIconImage;
    private Effect partyMarker;
    public Sprite emImages[];
    public Sprite tileSprites[];
    public static int LINE_HEIGHT = 24;
    private byte currentLevel;
    private byte selectedLevel;
    public byte menuIndex = -1;
    private byte pendingStage = -1;
    private byte worldStoreSize = -1;
    private byte worldStoreData[];
    private int introStep;
    private ActorScript areaStrikes;
    private boolean areaAttack;
    private boolean areaKill;
    private boolean usedTiles[];
    public Dialog rootPanel;
    private String pendingMessage;
    public byte attrMap[][];
    private byte threatMap[][];
    private boolean cursorBonus;
    private Sprite portraitCache[];
    private Dialog optionsMenu;
    private Dialog optionRows[];
    private Dialog pageBar;
    private Dialog pageLabel;
    private Dialog pageText;
    private byte listMode;
    private Dialog confirmPanel;
    private Dialog exitPanel;
    private Dialog overwriteConfirm;
    private Dialog mainMenuConfirm;
    private Dialog notEnoughPanel;
    private Dialog saveQuitConfirm;
    private Dialog saveConfirm;
    private Dialog continueConfirm;
    private Dialog endTurnConfirm;
    private Dialog itemActionConfirm;
    private Dialog itemQuestion;
    public String labels[];
    private String leftLabels[];
    private String rightLabels[];
    private String dialogLabels[];
    private String commandNames[];
    private String detailLabels[];
    private String optionLabels[];
    private String titleLabelsWithContinue[];
    private String titleLabels[];
    private String battleMenuLabels[];
    private String battleMenuLabelsWithSave[];
    private String attributeLabels[];
    private String skillLabels[];
    private String itemNames[];
    private byte detailKinds[];
    private byte altRowKinds[];
    private byte optionKinds[];
    private String fireNames[];
    private static byte fireFlags[];
    private static byte fireTypes[];
    private static byte fireOptions[];
    private byte archiveIndex;
    private static byte savedData[];
    private boolean exitRequested;
    private Dialog saveSlotMenu;
    private Dialog slotDetailPanel;
    private Dialog loadSlotPanel;
    private Dialog slotListPanel;
    private byte markerSequences[][];
    private byte savedMenuMode;
    private int scrollBase;
    private int scrollStep;
    private int scrollPos;
    private int scrollLimit;
    private static boolean resumePending;
    private static short recordIndex;
    private String infoLines[];
    private int infoScroll;
    private Sprite messagePortrait;
    private Unit infoPiece;
    public static Vector globalQueue;
    public static Vector effectList;
    private boolean visiting;
    private boolean waitedOrVisited;
    private int actionCounts[];
    private static byte cellEvents[][];
    private int stepMin;
    private int stepMax;
    public boolean atTarget;
    private Unit unitGrid[][];
    public byte moveState;
    private int moveSubState;
    private int targetX;
    private int targetY;
    private Unit aiAttackTarget;
    private Unit aiSkillTarget;
    private Unit alliedUnits[];
    private Unit opposingUnits[];
    private Unit blockingUnit;
    private int goalCandidates[][];
    private int pathLength;
    private int goalCol;
    private int goalRow;
    private byte savedX;
    private byte savedY;
    public boolean dirty;
    private Vector deferredUnits;
    public boolean shaking;
    private boolean shakeSuppressed;
    private long shakeStart;
    private long shakeDuration;
    private boolean hasPendingTarget;
    private int pendingX;
    private int pendingY;
    public boolean screenFlashing;
    private int screenFlashTimer;
    private int screenFlashColor;
    private Dialog unitListPanel;
    private Dialog detailPanel;
    private Dialog purchaseDialog;
    private Dialog buyPanel;
    private Dialog sellPanel;
    private Dialog menuDialog;
    private Dialog actionMenu;
    private Dialog infoPanel;
    private Dialog infoList;
    private Dialog infoTitle;
    private Dialog infoBody;
    private byte infoMode;
    private Dialog equipMenuPanel;
    private Dialog tradePanel;
    private Dialog combatHeader;
    private Dialog combatSides[];
    private byte commandPanelKind;
    private Dialog commandPanel;
    private Dialog commandList;
    private Dialog commandDetail;
    private Dialog goldLabels[];
    private Dialog commandTarget;
    private Dialog commandExtras[];
    private Dialog activePanel;
    private Dialog cardPanel;
    public Dialog battleMenuPanel;
    private Dialog cardDetailPanel;
    private Dialog cardMenuPanel;
    private Dialog cardSelectPanel;
    private Dialog cardInfoPanel;
    private Dialog cardSlots[];
    private String cardNames[];
    private String cardDescriptions[];
    private Sprite cardIcons[];
    private Image tileBuffer;
    private Graphics bufferGraphics;
    private boolean columnDirty[];
    private boolean rowDirty[];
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
    private int columnTileIndices[];
    private Vector deployUnits;
    private boolean inMoveMode;
    private boolean moveLocked;
    private byte minX;
    private byte maxX;
    private byte deployedCount;
    private Vector eventQueue;
    private Gate gates[];
    private short gateIndex;
    private int gateTimer;
    private Dialog resultPanel;
    private Dialog resultList;
    private Dialog resultTitle;
    private Dialog resultBody;
    private Dialog panelEast2;
    private Dialog resultFooter;
    private static String scoreLabel;
    private static String gameMessage;
    private static byte[] buffer2;
    private Dialog warningPanel;
    private Dialog confirmExitPanel;
    private Dialog notifyPanel;
    private static boolean cheatUnlocked;
    public static boolean pauseRequested;
    private byte noticeStep;
    private Dialog noticePanel;
    private static short indexInfo;
    private static boolean cheatEnabled;
    private int hintWidth;
    private static String[] messageLines;
    private static String[] hintTexts;

    static
    {
        String[] codes = {
            "1248124821", "18241824"
        };
        savedData = null;
        globalQueue = new Vector();
        effectList = new Vector();
        scoreLabel = "";
        gameMessage = "";
        buffer2 = null;
        cheatUnlocked = false;
        pauseRequested = false;
        cheatEnabled = false;
        messageLines = null;
        hintTexts = new String[] {
            "    ", "   ", "   ", "   ",
            "\u7559\u610f\u6e38\u620f\u4e3b\u83dc\u5355'\u84dd\u6e7e\u793e\u533a',\u4f1a\u6709\u66f4\u591a\u610f\u60f3\u4e0d\u5230\u7684\u7cbe\u5f69\uff01",
            "    ",
            "\u6e38\u620f\u600e\u4e48\u8fc7\u5173,\u627e\u653b\u7565,\u84dd\u6e7e\u4e0a\u9762\u5c31\u6709\uff01",
            "   ", "    ", "  "
        };
    }

    public BattleScene()
    {
        new StringBuffer();
        introStep = 0;
        cursorBonus = false;
        portraitCache = new Sprite[40];
        labels = new String[] {
            BaseScreen.text(7), BaseScreen.text(8), BaseScreen.text(9), BaseScreen.text(10), BaseScreen.text(11),
            BaseScreen.text(12), BaseScreen.text(13), BaseScreen.text(14), BaseScreen.text(15), BaseScreen.text(16),
            BaseScreen.text(17), BaseScreen.text(18), BaseScreen.text(19), BaseScreen.text(20), BaseScreen.text(21)
        };
        leftLabels = new String[] {
            BaseScreen.text(44), BaseScreen.text(59), BaseScreen.text(117), BaseScreen.text(45), BaseScreen.text(103)
        };
        rightLabels = new String[] {
            BaseScreen.text(58), BaseScreen.text(119)
        };
        dialogLabels = new String[] {
            BaseScreen.text(100), BaseScreen.text(61)
        };
        commandNames = new String[] {
            BaseScreen.text(61), BaseScreen.text(62)
        };
        detailLabels = new String[] {
            BaseScreen.format(38, BaseScreen.text(15)), BaseScreen.format(38, BaseScreen.text(39)), BaseScreen.text(40)
        };
        optionLabels = new String[] {
            BaseScreen.text(25), BaseScreen.text(26)
        };
        titleLabelsWithContinue = new String[] {
            BaseScreen.text(29), BaseScreen.text(30), BaseScreen.text(31), BaseScreen.text(35), BaseScreen.text(32),
            BaseScreen.text(146), BaseScreen.text(33), BaseScreen.text(153), BaseScreen.text(34)
        };
        titleLabels = new String[] {
            BaseScreen.text(31), BaseScreen.text(30), BaseScreen.text(35), BaseScreen.text(32), BaseScreen.text(146),
            BaseScreen.text(33), BaseScreen.text(153), BaseScreen.text(34)
        };
        battleMenuLabels = new String[] {
            BaseScreen.text(72), BaseScreen.text(73), BaseScreen.text(28), BaseScreen.text(147), BaseScreen.text(140),
            BaseScreen.text(35), BaseScreen.text(32), BaseScreen.text(74)
        };
        battleMenuLabelsWithSave = new String[] {
            BaseScreen.text(72), BaseScreen.text(73), BaseScreen.text(151), BaseScreen.text(147), BaseScreen.text(140),
            BaseScreen.text(35), BaseScreen.text(32), BaseScreen.text(74)
        };
        attributeLabels = new String[] {
            BaseScreen.text(41), BaseScreen.text(42), BaseScreen.text(43), BaseScreen.text(44), BaseScreen.text(45),
            BaseScreen.text(46), BaseScreen.text(47)
        };
        skillLabels = new String[] {
            BaseScreen.text(48), BaseScreen.text(49), BaseScreen.text(50)
        };
        itemNames = new String[] {
            BaseScreen.text(58), BaseScreen.text(119), BaseScreen.text(63), BaseScreen.text(101), BaseScreen.text(115),
            BaseScreen.text(90), BaseScreen.text(30), BaseScreen.text(130), BaseScreen.text(74)
        };
        detailKinds = new byte[] {
            1, 5, 6, 4, 2, 7, 3
        };
        altRowKinds = new byte[] {
            8, 9, 10, 11, 12
        };
        optionKinds = new byte[] {
            8, 10, 9, 12, 14, 13
        };
        archiveIndex = -1;
        exitRequested = false;
        markerSequences = new byte[][] {
            {0, 1}, {2, 3}, {0, 1}, {2}
        };
        actionCounts = new int[3];
        stepMin = 1;
        stepMax = 8;
        dirty = false;
        tileBuffer = null;
        bufferGraphics = null;
        columnDirty = null;
        rowDirty = null;
        columnTiles = 0;
        rowTiles = 0;
        bufferWidth = 0;
        bufferHeight = 0;
        viewWidthCopy = 0;
        viewHeightCopy = 0;
        columnTileIndices = new int[32];
        String[] extraLabels = {
            BaseScreen.text(97), BaseScreen.text(98)
        };
        hintWidth = DisplayManager.font.stringWidth("    ");
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        cursorX = viewWidth >> 1;
        cursorY = viewHeight >> 1;
        if(viewHeight >= 260)
            ITEM_HEIGHT = 45;
        menuMode = 3;
    }

    public final void load()
    {
        try
        {
            setLoadProgress(0);
            DisplayManager.prepare();
            for(int i = 0; i < 5; i++)
            {
                DisplayManager.preload(false, i);
                setLoadProgress(i + 2);
            }

            cheatEnabled = isUnlockedLevel(14);
            setLoadProgress(15);
            setLoadProgress(18);
            DisplayManager.initGraphics();
            setLoadProgress(28);
            Dialog.scene = this;
            Unit.scene = this;
            Command.game = this;
            ActorScript.world = this;
            DisplayManager.loadPack("/fe");
            setLoadProgress(30);
            DisplayManager.loadCommon();
            setLoadProgress(32);
            itemImages = new Actor("item");
            setLoadProgress(34);
            labelActor = new Actor("letter");
            setLoadProgress(36);
            cellMarker = new Actor("cursor");
            cellMarker.setSequence(markerSequences[0]);
            altCursor = new Actor(cellMarker);
            altCursor.setSequence(markerSequences[3]);
            Sprite missSprite = Sprite.load("miss");
            missImages = new Actor(new Sprite[] {
                missSprite
            });
            setLoadProgress(38);
            buttonImages = new Actor("buttons");
            setLoadProgress(40);
            arrowImages = new Actor("arrow");
            setLoadProgress(42);
            dialogActor = new Actor("side_arrow");
            effectImages = new Actor("effud");
            Sprite[] menuFrames = new Sprite[8];
            for(int i = 0; i < menuFrames.length; i++)
                menuFrames[i] = Sprite.load("menu_0" + i);

            commandCanvas = new Actor(menuFrames);
            iconSprites = new Sprite[8];
            for(int i = 0; i < iconSprites.length; i++)
                iconSprites[i] = Sprite.load("menubar_0" + i);

            setLoadProgress(46);
            cursorSprite = Sprite.load("finger");
            avatarSprite = Sprite.load("exp");
            bodySprite = Sprite.load("equip");
            setLoadProgress(48);
            alphaImage = Sprite.load("alpha");
            setLoadProgress(50);
            Sprite[] cornerFrames = new Sprite[4];
            for(int i = 0; i < cornerFrames.length; i++)
                cornerFrames[i] = Sprite.load("corner_0" + i);

            menuPanel = new Actor(cornerFrames);
            ImageCache.buffer = DisplayManager.readFile("all.fr");
            setLoadProgress(60);
            ImageCache.init(2);
            setLoadProgress(68);
            new Effect(String.valueOf(99), (byte)0);
            new Effect(String.valueOf(104), (byte)0);
            new Effect(String.valueOf(105), (byte)0);
            new Effect(String.valueOf(107), (byte)0);
            new Effect(String.valueOf(108), (byte)0);
            new Effect(String.valueOf(110), (byte)0);
            new Effect(String.valueOf(111), (byte)0);
            new Effect(String.valueOf(113), (byte)0);
            new Effect(String.valueOf(114), (byte)0);
            new Effect(String.valueOf(115), (byte)0);
            new Effect(String.valueOf(116), (byte)0);
            new Effect(String.valueOf(117), (byte)0);
            new Effect(String.valueOf(118), (byte)0);
            new Effect(String.valueOf(207), (byte)0);
            new Effect(String.valueOf(208), (byte)0);
            new Effect(String.valueOf(209), (byte)0);
            new Effect(String.valueOf(210), (byte)0);
            setLoadProgress(75);
            fireNames = new String[2];
            fireFlags = new byte[2];
            for(int i = 0; i < 2; i++)
                fireFlags[i] = -1;

            fireOptions = new byte[2];
            fireTypes = new byte[2];
            try
            {
                applySettingsBytes(DisplayManager.loadRecord("firevs2", 0));
            }
            catch(Exception ignored) { }
            // empty save slots (-1) get the default label
            for(int i = 0; i < 2; i++)
            {
                if(fireFlags[i] == -1)
                    fireNames[i] = BaseScreen.text(22);
                else
                    fireNames[i] = buildLabel(fireTypes[i], true, fireOptions[i]);
            }

            BaseScreen.canvas.refresh();
            setLoadProgress(100);
            setMenuMode((byte)34);
            messageLines = null;
        }
        catch(Exception ignored) { }
    }

    private void releaseImages()
    {
        worldImage = null;
        worldTiles = null;
        worldIconImage = null;
        partyMarker = null;
        emImages = null;
        tileSprites = null;
        System.gc();
        System.gc();
    }

    private static void clearCachedItems(int i)
    {
        if(i == 80)
        {
            for(int j = 100; j <= 122; j++)
            {
                String s = String.valueOf(j);
                Effect.cache.remove(s);
                Effect.mirroredCache.remove(s);
            }

            System.gc();
        }
    }

    public final void setPendingAction(byte action)
    {
        menuOpen = false;
        pendingStage = action;
    }

    private void restoreWorldStore()
    {
        if(gameMode != 20)
            return;
        for(int i = 0; i < worldStoreSize; i++)
            Level.slots[i] = null;

        Level.count = worldStoreSize;
        if(worldStoreData != null)
        {
            for(int i = 0; i < worldStoreData.length; i++)
                Level.store(i, worldStoreData[i]);

        }
    }

    public final void updateLevelView()
    {
        if(gameMode != 20)
            return;
        partyMarker.setPosition(Cell.coordinate(currentLevel, (byte)0), Cell.coordinate(currentLevel, (byte)1));
        cellMarker.setPosition(Cell.coordinate(currentLevel, (byte)0), Cell.coordinate(currentLevel, (byte)1));
    }

    private void enterWorldMap(boolean reloadScript)
    {
        currentSprite = null;
        splashImage = null;
        portraitCache = null;
        globalQueue = new Vector();
        followedUnit = null;
        hoverUnit = null;
        markedUnit = null;
        phaseSide = 0;
        viewHeight = screenHeight - ITEM_HEIGHT;
        cursorY = viewHeight >> 1;
        menuMode = 11;
        gameMode = 20;
        resetBoard();
        ImageCache.unloadTypes();
        mapTiles = null;
        System.gc();
        if(worldImage == null)
            worldImage = Sprite.load("world");
        // fall back to the map split into four quarters
        if(worldImage == null)
        {
            worldTiles = new Sprite[4];
            for(int i = 0; i < 4; i++)
            {
                System.gc();
                Thread.yield();
                worldTiles[i] = Sprite.load("world" + i);
            }

        }
        System.gc();
        if(worldIconImage == null)
            worldIconImage = Sprite.load("worldicon");
        if(partyMarker == null)
        {
            partyMarker = new Effect(String.valueOf(207), (byte)0);
            partyMarker.setAnimation(0);
        }
        if(emImages == null)
        {
            Actor emActor = new Actor("em");
            LINE_HEIGHT = emActor.cellHeight;
            emImages = emActor.frames;
        }
        pixelWidth = screenWidth;
        pixelHeight = screenHeight;
        if(worldImage != null)
        {
            pixelWidth = worldImage.width;
            pixelHeight = worldImage.height;
        } else
        if(worldTiles != null)
        {
            pixelWidth = worldTiles[0].width + worldTiles[1].width;
            pixelHeight = worldTiles[0].height + worldTiles[2].height;
        }
        centerOn(Cell.coordinate(currentLevel, (byte)0), Cell.coordinate(currentLevel, (byte)1));
        updateLevelView();
        if(Cell.hasNotice(menuSelection))
        {
            menuOpen = true;
            showCursor = true;
        }
        if(reloadScript)
            Level.reset(-1, worldStoreSize, true);
        menuIndex = -1;
        selectedLevel = currentLevel;
        resetSelection();
        BaseScreen.canvas.refresh();
        DisplayManager.playMusic(5, 0);
    }

    private void resetBoard()
    {
        targetChoices = null;
        activeUnit = null;
        releaseBuffer();
    }

    private void paintWorld(Graphics g)
    {
        if(worldImage != null)
        {
            worldImage.draw(g, scrollX, scrollY);
        } else
        if(worldTiles != null)
        {
            worldTiles[0].draw(g, scrollX, scrollY);
            worldTiles[1].draw(g, scrollX + worldTiles[0].width, scrollY);
            worldTiles[2].draw(g, scrollX, scrollY + worldTiles[0].height);
            worldTiles[3].draw(g, scrollX + worldTiles[0].width, scrollY + worldTiles[0].height);
        }
        for(int i = 0; i < Cell.entries.length; i++)
        {
            if(Cell.entries[i] == null)
                continue;
            int x = Cell.coordinate(i, (byte)0);
            int y = Cell.coordinate(i, (byte)1);
            if(x == -1 && y == -1)
                continue;
            if(Cell.entries[i].state != 0 && worldIconImage != null)
                worldIconImage.drawWithFlags(g, scrollX + x, scrollY + y, 0);
            if(Cell.entries[i].state == 1)
            {
                int bob = 0;
                if(blinkOn)
                    bob = 2;
                effectImages.drawFrame(g, 1, scrollX + x + (worldIconImage.width >> 1) - 1, scrollY + y - (worldIconImage.height >> 1) + bob, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if(partyMarker != null)
            partyMarker.draw(g, scrollX + (worldIconImage.width >> 1), scrollY + (worldIconImage.height >> 1) + 2);
        g.setClip(0, 0, viewWidth, viewHeight);
        if(showCursor && cursorSprite != null)
        {
            int y = cellMarker.offsetY + scrollY + (worldIconImage.height >> 1);
            if(currentLevel == selectedLevel)
                y -= 10;
            cursorSprite.drawWithFlags(g, cellMarker.offsetX + scrollX + (worldIconImage.width >> 1), y, Graphics.VCENTER | Graphics.RIGHT);
        }
    }
    public Unit focusUnit;
    private byte previousMode;
    private boolean cursorMoved;
    public boolean victoryPending;
    public boolean endingPending;
    private int blindStep;
    private static boolean scrollDone;
    private static short frameCounter;
    private String[] lines;
    private int cooldown;
    private Sprite creditsSprite;
    public boolean actionsEnabled;
    private int pendingTimer;
    private static String bestScoreLabel;
    private static byte[] savedBytes;

    public final void update() {
        // Toggle the blink state every 300 ms
        elapsedTicks += 50L;
        if (elapsedTicks - lastBlinkTick >= 300L) {
            blinkOn = !blinkOn;
            lastBlinkTick = elapsedTicks;
        }
        if (menuMode == 34) {
            if (canvas.isPressed(16 | 1024)) {
                setMenuMode((byte) 4);
                DisplayManager.settings[0] = true;
                DisplayManager.playMusic(0, 0);
            } else if (canvas.isPressed(2048)) {
                setMenuMode((byte) 4);
                DisplayManager.settings[0] = false;
            }
            return;
        }
        if (menuMode == 36) {
            int moved = 0;
            if (canvas.touchEnabled && canvas.hasKey(1024)) {
                canvas.pressKey(16);
                canvas.clearKey(1024);
            }
            if (canvas.isPressed(2048)) {
                if (!inMoveMode) {
                    addButton(null, BaseScreen.text(108));
                    return;
                }
                if (Cell.isLocked(menuSelection) && deployedCount <= 0) {
                    addButton(null, BaseScreen.text(109));
                    return;
                }
                menuDialog = createButtonRow(null, BaseScreen.text(110), null, this);
                return;
            }
            if (canvas.isPressed(16)) {
                hoverUnit = findUnitAt(cursorCol, cursorRow, false);
                if (hoverUnit != null) {
                    if (!inMoveMode) {
                        Unit unit;
                        if ((unit = findUnitAt(cursorCol, cursorRow, true)) != null) {
                            addButton(null, BaseScreen.text(111));
                            return;
                        }
                        deployUnits = sortUnits(deployUnits);
                    }
                    // Count the units inside the 5x5 area
                    int count = 0;
                    for (int index = 0; index < deployUnits.size(); index++) {
                        Unit unit;
                        if ((unit = (Unit) deployUnits.elementAt(index)).col >= boundLeft
                                && unit.col < boundLeft + 5
                                && unit.row >= boundTop
                                && unit.row < boundTop + 5) {
                            count++;
                        }
                    }
                    deployedCount = (byte) count;
                    if (deployedCount > deployLimit) {
                        addButton(null, BaseScreen.text(112));
                        return;
                    }
                    inMoveMode = !inMoveMode;
                }
            } else if (canvas.isPressed(1)) {
                if (cursorRow > boundTop) {
                    cursorRow--;
                }
                moved = 1;
            } else if (canvas.isPressed(2)) {
                if (cursorRow < boundTop + 5 - 1) {
                    cursorRow++;
                }
                moved = 1;
            } else if (canvas.isPressed(4)) {
                if (cursorCol > minX) {
                    cursorCol--;
                }
                moved = 1;
            } else if (canvas.isPressed(8)) {
                if (cursorCol < maxX - 1) {
                    cursorCol++;
                }
                moved = 1;
            } else if (canvas.isPressed(524288) && hoverUnit != null) {
                buildDetailPanel(hoverUnit, this);
            }
            if (moved != 0) {
                cellMarker.setPosition(cursorCol << 4, cursorRow << 4);
                if (inMoveMode) {
                    hoverUnit = findUnitAt(cursorCol, cursorRow, false);
                } else if (hoverUnit != null) {
                    hoverUnit.moveTo(cursorCol, cursorRow);
                }
            }
            scrollX = clampScrollX(cellMarker.offsetX + 8);
            scrollY = clampScrollY(cellMarker.offsetY + 8);
            return;
        }
        if (menuMode == 35) {
            if (scrollDone) {
                setMenuMode(savedMenuMode);
                infoPiece = null;
                creditsSprite = null;
                lines = null;
                return;
            }
            boolean animating = false;
            if (infoPiece != null) {
                infoPiece.sprite.update();
                if (infoPiece.sprite.phase > 0) {
                    animating = true;
                }
            }
            if (!animating) {
                if (cooldown > 0) {
                    cooldown--;
                }
                // frameCounter counts to 118 before scrolling one step
                if (++frameCounter == 118) {
                    frameCounter = 0;
                    scrollPos += scrollStep;
                    if (scrollPos >= lines.length) {
                        scrollDone = true;
                    }
                }
            }
            return;
        }
        if (menuMode == 8) {
            return;
        }
        if (menuMode == 17) {
            if (loadProgress == 100) {
                menuMode = savedMenuMode;
                if (gameMode == 20) {
                    canvas.show(saveSlotMenu);
                } else {
                    canvas.show(this);
                }
                loadProgress = 0;
                if (exitRequested) {
                    int first = 0;
                    int second = 0;
                    int third = 1;
                    String message = "Press OK close game\uff01";
                    int withScore = 0;
                    boolean secondEnabled = false;
                    boolean firstEnabled = true;
                    String text = message;
                    if (withScore != 0) {
                        String[] params = {String.valueOf(scoreLabel), String.valueOf(bestScoreLabel)};
                        text = new StringBuffer().append(text).append(BaseScreen.format(143, params)).toString();
                    }
                    Dialog dialog;
                    (dialog = new Dialog((byte) 10, 15, 15)).setContent(null, null, text, screenWidth, screenHeight, (byte) 2);
                    dialog.selectedIndex = 0;
                    dialog.titleFont = DisplayManager.font;
                    dialog.bodyFont = DisplayManager.font;
                    dialog.attachTo(this);
                    dialog.setFlag((byte) 0, firstEnabled);
                    dialog.setFlag((byte) 1, secondEnabled);
                    canvas.show(dialog);
                    confirmExitPanel = dialog;
                }
                return;
            }
            loadProgress += 10;
            if (loadProgress >= 100) {
                loadProgress = 100;
            }
            return;
        }
        if (menuMode == 4) {
            switch (introStep) {
                case 0:
                    introStep++;
                    return;

                case 1:
                case 2:
                    busy = true;
                    if (introStep == 1) {
                        loadMenuImages();
                    }
                    canvas.flush();
                    introStep++;
                    return;

                case 3:
                    busy = false;
                    introStep++;
                    return;

                case 4:
                    if (canvas.isPressed(16 | 1024)) {
                        int unused = 0;
                        int bottom;
                        if ((bottom = cursorY + (currentSprite.height >> 1) + DisplayManager.lineHeight - 2) > viewHeight || currentSprite.width <= 128) {
                            bottom = viewHeight - 2;
                        }
                        Dialog dialog;
                        (dialog = new Dialog((byte) 14, 15, 15)).setItems(quickSaved ? titleLabelsWithContinue : titleLabels, cursorX, DisplayManager.lineHeight);
                        dialog.setPosition(cursorX, bottom, Graphics.BOTTOM | Graphics.HCENTER);
                        dialog.wrap = false;
                        dialog.modal = true;
                        dialog.attachTo(this);
                        dialog.setFlag((byte) 0, true);
                        canvas.show(dialog);
                    }
                    break;

                default:
                    break;
            }
            return;
        }
        // Game logic only runs while this screen is active
        if (canvas.current != this) {
            return;
        }
        if (shaking && elapsedTicks - shakeStart >= shakeDuration) {
            shaking = false;
        }
        if (screenFlashing) {
            screenFlashTimer--;
            if (screenFlashTimer <= 0) {
                screenFlashing = false;
            }
        }
        if (hasPendingTarget) {
            pendingTimer--;
            if (pendingTimer <= 0) {
                hasPendingTarget = false;
            }
        }
        if (endingTurn) {
            endingTimer++;
            if (endingTimer > 6) {
                if (gameMode == 10 || gameMode == 14) {
                    exitStep = 1;
                } else if (gameMode == 11) {
                    returnToTitle();
                }
                endingTurn = false;
            }
            return;
        }
        if (blindsShown && flashOn && blindStep < 6) {
            blindStep++;
        }
        if (showCursor && elapsedTicks - lastRedrawTick >= 200L) {
            cellMarker.nextFrame();
            lastRedrawTick = elapsedTicks;
        }
        // A menu entry was chosen: set up the selected stage
        if (this.pendingStage != -1) {
            byte action = this.pendingStage;
            try {
                menuOpen = false;
                menuIndex = -1;
                menuSelection = action;
                busy = true;
                canvas.flush();
                unloadSets();
                if (gameMode == 20) {
                    worldStoreSize = Level.count;
                    worldStoreData = Level.data;
                }
                prepareMapView();
                startLevel(menuSelection, false, true, false);
                loadTileImages();
                renderMap();
                busy = false;
                if (pendingMessage != null) {
                    rootPanel = createMenuButton(null, pendingMessage, screenHeight, -1, 2000, 12, 15, false);
                    rootPanel.setPosition(centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                    canvas.show(rootPanel);
                    rootPanel.titleFont = DisplayManager.fontLarge;
                    rootPanel.bodyFont = DisplayManager.fontMedium;
                }
                blindsShown = true;
                flashOn = true;
                blindStep = 0;
                setCursor(0, 0);
                menuOpen = false;
                showCursor = false;
                units = sortUnits(units);
                DisplayManager.playMusic(musicTrack(), 0);
                beginDeployment();
            } catch (Exception ignored) {
            }
            this.pendingStage = -1;
            return;
        }
        if (pendingSurrender) {
            Level.flush();
            exitStep = 1;
            flags |= 0x10;
            setGameMode((byte) 14);
            pendingSurrender = false;
        }
        if (victoryPending) {
            Level.flush();
            exitStep = 0;
            setGameMode((byte) 10);
            victoryPending = false;
            return;
        }
        if (endingPending) {
            Level.flush();
            endingTurn = true;
            endingTimer = 0;
            setGameMode((byte) 11);
            endingPending = false;
            return;
        }
        if (Command.hasQueued() && !Level.ready) {
            Command.processQueue();
        } else {
            Level.update();
        }
        menuIndex = -1;
        dirty = false;
        endSelection();
        if (!victoryShown && !defeatShown && (gameMode < 10 || gameMode > 20) && !Command.hasQueued()) {
            Unit leader = findByType((byte) 0);
            if (leader != null && leader.hp <= 0) {
                showDefeatDialog();
            } else if (piecesOf(-1, -1, (byte) 2).length == 0) {
                showVictoryDialog();
            }
        }
        if (this.partyMarker != null) {
            this.partyMarker.update();
        }
        logic: {
            if (fightPending) {
                // Special attacks can hit several targets at once
                if (Unit.itemStat(fightAttacker.weapon, 7) != 0) {
                    this.targetChoices = findUnitsInRange(fightDefender, -1, -1, (byte) 2, fightAttacker.weapon);
                    areaAttack = true;
                    int length = this.targetChoices.length;
                    for (int i = 0; i < length; i++) {
                        applyStrike(fightAttacker, this.targetChoices[i]);
                    }
                    for (int i = 0; i < this.targetChoices.length; i++) {
                        if (this.targetChoices[i].hp <= 0) {
                            areaKill = true;
                        }
                    }
                    Command cmd;
                    (cmd = new Command()).opcode = -99;
                    cmd.pending = areaStrikes;
                    Command.queue.addElement(cmd);
                    areaStrikes = null;
                    fightAttacker.consume(fightAttacker.weapon, fightAttacker.side == 2);
                } else {
                    resolveCombat(fightAttacker, fightDefender);
                }
                Command cmd;
                (cmd = new Command()).opcode = -99;
                ActorScript script;
                (script = new ActorScript((byte) 6)).leader = fightAttacker;
                script.partner = fightDefender;
                cmd.pending = script;
                Command.queue.addElement(cmd);
                cellMarker.setSequence(markerSequences[0]);
                fightPending = false;
            } else if (hasPendingMove && pendingUnit != null) {
                if (pendingMoveStep == 0) {
                    pendingUnit.moveTo(cursorCol, cursorRow);
                    Effect effect = Effect.create(pendingUnit.sprite.offsetX, pendingUnit.sprite.offsetY, (byte) 39);
                    effectList.addElement(effect);
                    pendingMoveStep = 1;
                } else if (++pendingMoveStep == 10) {
                    pendingMoveStep = 0;
                    finishItemUse(pendingUnit);
                    activeUnit.finishAction();
                    endSelection();
                    cellMarker.setSequence(markerSequences[0]);
                    battleMenuPanel = null;
                    clearDetailPanels();
                    showCursor = true;
                    pendingUnit = null;
                    hasPendingMove = false;
                }
            } else if (gameMode == 8) {
                if (subState == 0) {
                    if (Command.queue.size() == 0 && menuOpen) {
                        clearSelection();
                        Object marker = null;
                        if (phaseSide == 2) {
                            DisplayManager.stopMusic();
                            Dialog dialog;
                            (dialog = createTextButton(null, BaseScreen.text(76), viewHeight, 1500)).titleFont = DisplayManager.fontLarge;
                            dialog.bodyFont = DisplayManager.fontMedium;
                            DisplayManager.playMusic(3, 0);
                            canvas.show(dialog);
                        } else if (phaseSide == 0) {
                            DisplayManager.stopMusic();
                            Dialog dialog = createTextButton(BaseScreen.text(75),
                                    BaseScreen.format(67, String.valueOf(turn)), viewHeight, 1500);
                            DisplayManager.playMusic(musicTrack(), 0);
                            canvas.show(dialog);
                        }
                        subState = 1;
                    }
                } else if (subState == 1) {
                    restoreUnits();
                    subState = 2;
                } else if (subState == 2 && globalQueue.size() <= 0) {
                    gameMode = 0;
                    if (sideControl[phaseSide] == 1) {
                        restoreWorldStore();
                    }
                    subState = 0;
                }
            } else if (gameMode != 10 && gameMode != 14) {
                if (!victoryPending) {
                    if (gameMode == 2) {
                        if (activeUnit.state != 1 && actionsEnabled) {
                            openCommandMenu(activeUnit);
                        }
                    } else if (sideControl[phaseSide] == 0) {
                        // Computer-controlled side
                        try {
                            if (gameMode != 20) {
                                if (moveState == 4) {
                                    if (aiAttackTarget == null && aiSkillTarget == null) {
                                        if (aiSelfItem != null) {
                                            Unit.useItem(activeUnit, aiSelfItem, false);
                                            aiSelfItem = null;
                                            activeUnit.finishAction();
                                            actionTick = elapsedTicks;
                                            moveState = 6;
                                        } else {
                                            moveState = 0;
                                        }
                                        activeUnit.finishAction();
                                        activeUnit = null;
                                    } else {
                                        moveState = 5;
                                        if (aiSkillTarget != null) {
                                            byte minRange = Unit.itemStat(selectedCard, 4);
                                            byte maxRange;
                                            if ((maxRange = Unit.itemStat(selectedCard, 5)) != 99) {
                                                activeUnit.markRange(attrMap, activeUnit.col, activeUnit.row, minRange, maxRange, null);
                                            }
                                        } else {
                                            if (Unit.itemStat(activeUnit.weapon, 7) != 0) {
                                                moveState = 8;
                                            }
                                            activeUnit.markRange(attrMap, activeUnit.col, activeUnit.row, -1, -1, null);
                                        }
                                        cellMarker.setSequence(markerSequences[1]);
                                        if (aiAttackTarget != null) {
                                            centerOn(aiAttackTarget.col, aiAttackTarget.row);
                                        } else {
                                            centerOn(aiSkillTarget.col, aiSkillTarget.row);
                                        }
                                        atTarget = true;
                                        showCursor = true;
                                        actionTick = elapsedTicks;
                                    }
                                } else if (moveState == 5) {
                                    // Wait 500 ms, then fire the attack or skill
                                    if (elapsedTicks - actionTick >= 500L) {
                                        if (aiAttackTarget != null) {
                                            setActivePair(activeUnit, aiAttackTarget);
                                            actionTick = elapsedTicks;
                                            moveState = 6;
                                        } else if (aiSkillTarget != null) {
                                            attackerUnit = null;
                                            moveState = 7;
                                            Command cmd;
                                            (cmd = new Command()).opcode = -99;
                                            ActorScript script;
                                            (script = new ActorScript((byte) 7)).source = activeUnit;
                                            script.target = aiSkillTarget;
                                            script.skill = selectedCard;
                                            cmd.pending = script;
                                            Command.queue.addElement(cmd);
                                            aiSkillTarget = null;
                                            cellMarker.setSequence(markerSequences[0]);
                                        }
                                        atTarget = false;
                                    }
                                } else if (moveState == 8) {
                                    if (elapsedTicks - actionTick >= 500L) {
                                        clearGrid(attrMap, 0);
                                        activeUnit.markRange(attrMap, aiAttackTarget.col, aiAttackTarget.row, -1, -1, activeUnit.weapon);
                                        actionTick = elapsedTicks;
                                        moveState = 5;
                                    }
                                } else if (moveState == 7) {
                                    // Wait for all queued commands to finish
                                    if (!Command.hasQueued()) {
                                        moveState = 0;
                                        gameMode = 0;
                                    }
                                } else if (moveState == 6) {
                                    if (Command.hasQueued()) {
                                        actionTick = elapsedTicks;
                                    } else if (elapsedTicks - actionTick >= 300L) {
                                        aiAttackTarget = null;
                                        moveState = 0;
                                        gameMode = 0;
                                    }
                                } else if (moveState != 2) {
                                    if (moveState == 3) {
                                        // Scroll to the unit, move the cursor to the target, then walk there
                                        if (moveSubState == 0) {
                                            int row = (activeUnit.row << 4) + 8;
                                            int column = (activeUnit.col << 4) + 8;
                                            if (scrollX == clampScrollX(column) && scrollY == clampScrollY(row)) {
                                                moveSubState = 1;
                                                actionTick = elapsedTicks;
                                            }
                                        } else if (moveSubState == 1) {
                                            if (elapsedTicks - actionTick >= 100L) {
                                                if (targetX == activeUnit.col && targetY == activeUnit.row) {
                                                    moveSubState = 3;
                                                } else {
                                                    atTarget = true;
                                                    moveSubState = 2;
                                                }
                                                actionTick = elapsedTicks;
                                            }
                                        } else if (moveSubState == 2) {
                                            if (elapsedTicks - actionTick >= 200L) {
                                                cursorCol = targetX;
                                                cursorRow = targetY;
                                                cellMarker.setPosition(targetX << 4, targetY << 4);
                                                moveSubState = 3;
                                                actionTick = elapsedTicks;
                                            }
                                        } else if (moveSubState == 3 && elapsedTicks - actionTick >= 200L) {
                                            Vector vector = activeUnit.reachable(cursorCol, cursorRow, true);
                                            Command.enqueueMove(activeUnit, vector, (byte) 0);
                                            atTarget = false;
                                            moveState = 2;
                                            moveSubState = 0;
                                            gameMode = 2;
                                        }
                                    } else if (deferredUnits.size() == 0) {
                                        alliedUnits = null;
                                        opposingUnits = null;
                                        deferredUnits = null;
                                        aiAttackTarget = null;
                                        aiSkillTarget = null;
                                        goalCandidates = null;
                                        unitGrid = null;
                                        dirty = true;
                                        endPhase();
                                    } else {
                                        Unit unit;
                                        if ((unit = blockingUnit) == null) {
                                            unit = (Unit) deferredUnits.elementAt(0);
                                        }
                                        try {
                                            // a unit killed as the phase changed does not act
                                            if (unit.hp > 0)
                                                planAiMove(unit);
                                        } catch (Exception ignored) {
                                        }
                                        if (blockingUnit == null) {
                                            deferredUnits.removeElement(unit);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    } else if (isIdle()) {
                        if (gameMode != 0 && canvas.touchEnabled && canvas.hasKey(1024)) {
                            canvas.pressKey(16);
                            canvas.clearKey(1024);
                        }
                        if (gameMode == 20) {
                            if (!canvas.isPressed(4) && !canvas.isPressed(1)) {
                                if (!canvas.isPressed(8) && !canvas.isPressed(2)) {
                                    if (canvas.isPressed(16)) {
                                        if (selectedLevel == currentLevel) {
                                            // Build the option list for the current level
                                            int idCount = 0;
                                            byte[] ids = new byte[itemNames.length];
                                            int hasCell = 0;
                                            Cell cell;
                                            if ((cell = Cell.find(currentLevel)) != null && cell.shopItems != null) {
                                                hasCell = 1;
                                            }
                                            if (hasCell != 0) {
                                                idCount++;
                                                ids[0] = 0;
                                                idCount++;
                                                ids[1] = 1;
                                            } else {
                                                idCount++;
                                                ids[0] = 2;
                                                int hasB = 0;
                                                if (cell != null && cell.hireTypes != null) {
                                                    hasB = 1;
                                                }
                                                if (hasB != 0) {
                                                    idCount++;
                                                    ids[1] = 3;
                                                }
                                                int hasC = 0;
                                                if (cell != null && cell.questIds != null) {
                                                    hasC = 1;
                                                }
                                                if (Cell.flagsFor(currentLevel).size() <= 0) {
                                                    hasC = 0;
                                                }
                                                if (hasC != 0) {
                                                    ids[idCount++] = 4;
                                                }
                                                ids[idCount++] = 5;
                                                ids[idCount++] = 6;
                                                ids[idCount++] = 7;
                                                ids[idCount++] = 8;
                                            }
                                            String[] captions = new String[idCount];
                                            for (int i = 0; i < captions.length; i++) {
                                                captions[i] = itemNames[ids[i]];
                                            }
                                            createMenu(null, captions, partyMarker, this);
                                        } else {
                                            int flag = 0;
                                            if ((flags & 0x10) == 0
                                                    && (touchState == 1 && selectedLevel == 1
                                                    || selectedLevel == 7)) {
                                                flag = 1;
                                            }
                                            if (flag != 0) {
                                                boolean ok;
                                                if (!(ok = launchDialog(1))) {
                                                    break logic;
                                                }
                                                int count = 1;
                                                if (selectedLevel == 7) {
                                                    count = 80;
                                                }
                                                int amount = count;
                                                try {
                                                    canvas.pause();
                                                    savedBytes = store.PromptDialog.ask(GameMIDlet.instance, canvas, "",
                                                            new StringBuffer().append("").append(amount).toString());
                                                    DisplayManager.display.setCurrent(canvas);
                                                    canvas.resume();
                                                } catch (Exception ex) {
                                                    canvas.resume();
                                                    savedBytes = null;
                                                }
                                                if (savedBytes == null) {
                                                    break logic;
                                                }
                                            }
                                            menuIndex = selectedLevel;
                                            currentLevel = selectedLevel;
                                            if (partyMarker != null) {
                                                partyMarker.setPosition(Cell.coordinate(currentLevel, (byte) 0), Cell.coordinate(currentLevel, (byte) 1));
                                            }
                                        }
                                    }
                                } else {
                                    selectedLevel = (byte) Cell.cycle(1, (int) selectedLevel);
                                    cellMarker.setPosition(Cell.coordinate(selectedLevel, (byte) 0), Cell.coordinate(selectedLevel, (byte) 1));
                                }
                            } else {
                                selectedLevel = (byte) Cell.cycle(-1, (int) selectedLevel);
                                cellMarker.setPosition(Cell.coordinate(selectedLevel, (byte) 0), Cell.coordinate(selectedLevel, (byte) 1));
                            }
                        } else if (gameMode == 22) {
                            if (canvas.isPressed(16)) {
                                setActivePair(activeUnit, this.targetChoices[targetIndex]);
                                atTarget = false;
                                battleMenuPanel = null;
                                clearDetailPanels();
                            }
                        } else if (gameMode != 6 && gameMode != 7 && gameMode != 9) {
                            // Move the cursor only when the marker sits on a cell boundary
                            if (cellMarker.offsetX % 16 == 0 && cellMarker.offsetY % 16 == 0) {
                                if (canvas.isPressed(4) || canvas.isHeld(4)) {
                                    if (cursorCol > 0) {
                                        cursorCol--;
                                    }
                                    cursorMoved = true;
                                } else if (canvas.isPressed(8) || canvas.isHeld(8)) {
                                    if (cursorCol < columnCount - 1) {
                                        cursorCol++;
                                    }
                                    cursorMoved = true;
                                }
                                if (canvas.isPressed(1) || canvas.isHeld(1)) {
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                    cursorMoved = true;
                                } else if (canvas.isPressed(2) || canvas.isHeld(2)) {
                                    if (cursorRow < rowCount - 1) {
                                        cursorRow++;
                                    }
                                    cursorMoved = true;
                                }
                                if (cursorMoved && gameMode != 1) {
                                    hoverUnit = pieceAt(cursorCol, cursorRow);
                                }
                                cursorMoved = false;
                            }
                            if ((gameMode == 0 || gameMode == 1) && canvas.isPressed(524288)) {
                                Unit unit;
                                if ((unit = pieceAt(cursorCol, cursorRow)) != null) {
                                    buildDetailPanel(unit, this);
                                }
                                canvas.clearKey(524288);
                            }
                            if (gameMode == 0 && canvas.isPressed(32) && actionsEnabled) {
                                buildModifierMenu();
                            }
                            if (gameMode == 21) {
                                if (canvas.isPressed(16)) {
                                    if (canPlaceAt(pendingUnit, cursorCol, cursorRow)) {
                                        hasPendingMove = true;
                                        atTarget = false;
                                        setGameMode((byte) 0);
                                    } else {
                                        createOptionButton(BaseScreen.text(99), this, null, 1000, 0);
                                    }
                                    canvas.flush();
                                }
                            } else if (gameMode == 1) {
                                if (canvas.isPressed(16) && activeUnit != null) {
                                    Unit unit = pieceAt(cursorCol, cursorRow);
                                    if (sideControl[activeUnit.side] != 1) {
                                        canvas.pressKey(2048);
                                    } else if (attrMap[cursorRow][cursorCol] > 0 && (unit == null || unit == activeUnit)) {
                                        moveFromX = activeUnit.col;
                                        moveFromY = activeUnit.row;
                                        Vector vector = activeUnit.reachable(cursorCol, cursorRow, true);
                                        Command.enqueueMove(activeUnit, vector, (byte) 0);
                                        showCursor = false;
                                        atTarget = false;
                                        battleMenuPanel = null;
                                        clearDetailPanels();
                                        setGameMode((byte) 2);
                                    }
                                    canvas.clearKey(16);
                                }
                            } else if (gameMode == 0) {
                                if (canvas.isPressed(262144)) {
                                    // Jump to the next idle unit of the player's side
                                    Vector vector = new Vector();
                                    for (int i = 0; i < units.size(); i++) {
                                        Unit unit;
                                        if ((unit = (Unit) units.elementAt(i)) != null
                                                && unit.state == 0 && !unit.hasStatus((byte) 1)
                                                && unit.side == 0) {
                                            vector.addElement(unit);
                                        }
                                    }
                                    int index = 0;
                                    int size = vector.size();
                                    for (int i = 0; i < size; i++) {
                                        Unit unit = (Unit) vector.elementAt(i);
                                        if (hoverUnit != null && hoverUnit.side == 0
                                                && unit.info.id == hoverUnit.info.id) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    int i = 0;
                                    while (true) {
                                        if (i >= size) {
                                            break;
                                        }
                                        index++;
                                        index %= size;
                                        Unit unit;
                                        if ((unit = (Unit) vector.elementAt(index)) != null) {
                                            setCursor(unit.col, unit.row);
                                            break;
                                        }
                                        i++;
                                    }
                                } else if (canvas.isPressed(16)) {
                                    activeUnit = pieceAt(cursorCol, cursorRow);
                                    if (activeUnit != null) {
                                        if (activeUnit.state == 0) {
                                            beginUnitAction(activeUnit);
                                        }
                                        canvas.flush();
                                    } else {
                                        canvas.flush();
                                        canvas.pressKey(1024);
                                    }
                                } else if (canvas.touchEnabled && canvas.isPressed(1024)) {
                                    activeUnit = null;
                                    battleMenuPanel = createLabelList(this, cheatEnabled ? battleMenuLabelsWithSave : battleMenuLabels, null);
                                    canvas.flush();
                                }
                            }
                        } else {
                            // Cycle through the candidate targets
                            if (canvas.isPressed(4) || canvas.isPressed(1)) {
                                targetIndex--;
                                if (targetIndex < 0) {
                                    targetIndex = this.targetChoices.length - 1;
                                }
                                cursorMoved = true;
                            } else if (canvas.isPressed(8) || canvas.isPressed(2)) {
                                targetIndex++;
                                if (targetIndex >= this.targetChoices.length) {
                                    targetIndex = 0;
                                }
                                cursorMoved = true;
                            }
                            centerOn(this.targetChoices[targetIndex].col, this.targetChoices[targetIndex].row);
                            if (cursorMoved) {
                                hoverUnit = pieceAt(cursorCol, cursorRow);
                            }
                            if (canvas.isPressed(16)) {
                                if (gameMode != 7 && gameMode != 9) {
                                    if (this.targetChoices[targetIndex].state == 4) {
                                        setActivePair(activeUnit, this.targetChoices[targetIndex]);
                                        atTarget = false;
                                        battleMenuPanel = null;
                                        clearDetailPanels();
                                    } else if (Unit.itemStat(activeUnit.weapon, 7) != 0) {
                                        gameMode = 22;
                                        clearGrid(attrMap, 0);
                                        activeUnit.markRange(attrMap, this.targetChoices[targetIndex].col, this.targetChoices[targetIndex].row, -1, -1, activeUnit.weapon);
                                    } else {
                                        actionMenu = new Dialog((byte) 12, 15, 15);
                                        actionMenu.attachTo(this);
                                        canvas.show(actionMenu);
                                    }
                                } else {
                                    if (gameMode == 7) {
                                        if (selectedCard != null) {
                                            if (selectedCard.def.hasFlag(25)) {
                                                pendingUnit = this.targetChoices[targetIndex];
                                                setGameMode((byte) 21);
                                                showCursor = false;
                                                return;
                                            }
                                            Command cmd;
                                            (cmd = new Command()).opcode = -99;
                                            ActorScript script;
                                            (script = new ActorScript((byte) 7)).source = activeUnit;
                                            script.target = this.targetChoices[targetIndex];
                                            script.skill = selectedCard;
                                            cmd.pending = script;
                                            Command.queue.addElement(cmd);
                                        }
                                    } else {
                                        if (activeUnit.items.size() <= 0 && this.targetChoices[targetIndex].items.size() <= 0) {
                                            createOptionButton(BaseScreen.text(69), this, null, 1000, -1);
                                            return;
                                        }
                                        buildTradePanel(activeUnit, this.targetChoices[targetIndex], this);
                                        setCursor(activeUnit.col, activeUnit.row);
                                    }
                                    gameMode = 0;
                                    restoreWorldStore();
                                    cellMarker.setSequence(markerSequences[0]);
                                    battleMenuPanel = null;
                                    clearDetailPanels();
                                }
                            }
                            cursorMoved = false;
                        }
                    }
                }
            } else {
                if (exitStep == 0) {
                    endingTurn = true;
                    endingTimer = 0;
                } else if (exitStep == 1) {
                    unloadSets();
                    exitStep++;
                } else if (exitStep == 2) {
                    exitStep++;
                    if (gameMode == 14) {
                        Dialog dialog;
                        (dialog = createTextButton(BaseScreen.text(114), computeRank(), screenHeight, 4000)).bodyFont = DisplayManager.font;
                        canvas.show(dialog);
                    }
                } else {
                    fullRedraw = false;
                    busy = true;
                    canvas.flush();
                    enterWorldMap(true);
                    restoreWorldStore();
                    busy = false;
                }
            }
        }
        int index = 0;
        if (gameMode != 20) {
            int size = units.size();
            for (; index < size; index++) {
                ((Unit) units.elementAt(index)).animate();
            }
        }
        // Move the marker 8 pixels per frame toward the cursor cell
        int targetPixelX = cursorCol << 4;
        int targetPixelY = cursorRow << 4;
        int markerX = cellMarker.offsetX;
        int markerY = cellMarker.offsetY;
        if (targetPixelX > markerX) {
            markerX += 8;
        } else if (targetPixelX < markerX) {
            markerX -= 8;
        }
        if (targetPixelY > markerY) {
            markerY += 8;
        } else if (targetPixelY < markerY) {
            markerY -= 8;
        }
        if (gameMode != 20) {
            cellMarker.setPosition(markerX, markerY);
        }
        if (followedUnit == null) {
            scrollToward(cellMarker.offsetX + 8, cellMarker.offsetY + 8);
        } else {
            scrollToward(followedUnit.sprite.offsetX + 8, followedUnit.sprite.offsetY + 8);
        }
        // Back key: leave the current selection mode
        if (canvas.pendingKeys && canvas.hasKey(2048)) {
            if (gameMode == 1) {
                gameMode = 0;
                clearGrid(attrMap, 0);
                cellMarker.setSequence(markerSequences[0]);
                if (activeUnit.side == 0) {
                    centerOn(activeUnit.col, activeUnit.row);
                } else {
                    hoverUnit = null;
                }
                activeUnit = null;
                atTarget = false;
            } else if (gameMode == 22) {
                gameMode = 6;
                clearGrid(attrMap, 0);
                activeUnit.markRange(attrMap, activeUnit.col, activeUnit.row, -1, -1, null);
            } else if (gameMode == 6 || gameMode == 7 || gameMode == 9) {
                gameMode = previousMode;
                clearGrid(attrMap, 0);
                cellMarker.setSequence(markerSequences[0]);
                centerOn(activeUnit.col, activeUnit.row);
                if (commandTarget != null && activePanel != null) {
                    canvas.show(commandTarget);
                } else {
                    canvas.show(battleMenuPanel);
                }
                atTarget = false;
            } else if (gameMode == 21) {
                gameMode = 7;
                centerOn(pendingUnit.col, pendingUnit.row);
                pendingUnit = null;
                showCursor = true;
            }
            canvas.clearKey(2048);
            restoreWorldStore();
        }
        for (int i = globalQueue.size() - 1; i >= 0; i--) {
            Object entry;
            if ((entry = globalQueue.elementAt(i)) instanceof Actor) {
                Actor actor;
                (actor = (Actor) entry).update();
                if (!actor.active) {
                    globalQueue.removeElement(actor);
                }
            } else {
                Effect effect = (Effect) entry;
                Actor actor = effect;
                effect.update();
                if (!actor.active) {
                    globalQueue.removeElement(actor);
                }
            }
        }
        int size = effectList.size();
        for (int i = 0; i < size; i++) {
            globalQueue.addElement(effectList.elementAt(i));
        }
        effectList.removeAllElements();
    }
	private Unit fallenUnit;
	private int pendingCount;

	public Dialog closePanel;

	public final void finishItemUse(Unit unit) {
		if (activeUnit.side == 0)
			queueExperience(activeUnit, unit, false, true, false);
		activeUnit.consume(selectedCard, true);
	}

	private void unloadSets() {
		ImageCache.unloadSet21();
		ImageCache.unloadSet22();
		ImageCache.unloadSet18();
		ImageCache.unloadSet19();
		ImageCache.unloadSet20();
		ImageCache.unloadSet14();
		ImageCache.unloadSet15();
		for (int index = units.size() - 1; index >= 0; index--) {
			Unit unit;
			Effect.detach(unit = (Unit) units.elementAt(index));
			if (unit.side == 2) {
				unit.dispose();
			} else if (unit.info.kind == 1) {
				unit.dispose();
			} else if (unit.info.kind == 2 && unit.hp <= 0) {
				unit.dispose();
			} else {
				Unit.refresh(unit);
				if (unit.side == 1)
					unit.dispose();
				if (unit.side == 0)
					unit.addStatus((byte) 1);
			}
		}
	}

	private final String computeRank() {
		int alive = 0;
		for (int index = 0; index < Flag.entries.length; index++) {
			if (Flag.entries[index] == null || Flag.entries[index].state == 2)
				continue;
			alive++;
		}
		if (pageIndex < 6 && alive <= 0)
			return "S";
		if (pageIndex < 16 && alive <= 2)
			return "A";
		return "B";
	}

	private void returnToTitle() {
		DisplayManager.stopMusic();
		ImageCache.unloadSet21();
		ImageCache.unloadSet22();
		ImageCache.unloadSet18();
		ImageCache.unloadSet19();
		ImageCache.unloadSet20();
		ImageCache.unloadSet14();
		ImageCache.unloadSet15();
		busy = true;
		resetBoard();
		canvas.reset();
		releaseImages();
		portraitCache = null;
		mapTiles = null;
		flushQueue();
		ImageCache.unloadTypes();
		loadMenuImages();
		menuMode = 4;
		showMenuMessage();
		viewHeight = screenHeight;
		cursorY = viewHeight >> 1;
		menuOpen = true;
		victoryShown = false;
		defeatShown = false;
		pendingSurrender = false;
		busy = false;
		DisplayManager.playMusic(0, 0);
	}

	private void flushQueue() {
		Command.queue.removeAllElements();
		globalQueue.removeAllElements();
		effectList.removeAllElements();
	}

	private void loadMenuImages() {
		System.gc();
		if (splashImage == null)
			splashImage = Sprite.load("splash");
		if (currentSprite == null)
			currentSprite = Sprite.load("title");
	}

	public final void showVictoryDialog() {
		if (!Cell.isCleared(menuSelection))
			touchState++;
		clearTurnState();
		DisplayManager.playMusic(6, 1);
		canvas.show(createTextButton(null, BaseScreen.text(70), viewHeight, 3700));
		victoryShown = true;
	}

	public final void markSurrender() {
		pendingSurrender = true;
		clearTurnState();
	}

	public final void showDefeatDialog() {
		clearTurnState();
		DisplayManager.stopMusic();
		DisplayManager.playMusic(7, 1);
		canvas.show(createTextButton(null, BaseScreen.text(71), viewHeight, 2000));
		defeatShown = true;
	}

	private void clearTurnState() {
		phaseSide = 0;
		menuOpen = false;
		showCursor = false;
	}

	private void openCommandMenu(Unit unit) {
		followedUnit = null;
		clearGrid(attrMap, 0);
		showRange = false;
		if (sideControl[phaseSide] == 1) {
			pendingCount = 1;
			showCursor = true;
			cellMarker.setSequence(markerSequences[0]);
			gameMode = 3;
			// collect the commands available to this unit
			int count = 0;
			byte opts[] = new byte[labels.length];
			if (Stats.cellValue((int) activeUnit.col, (int) activeUnit.row,
					(byte) 0) == 1)
				opts[count++] = 0;
			if (collectTargets(unit, (byte) 0).size() > 0)
				opts[count++] = 1;
			if ((unit.info.flags & 8) != 0)
				if (collectTargets(unit, (byte) 2).size() > 0)
					opts[count++] = 2;
			opts[count++] = 3;
			if (findUnitsInRange(activeUnit, 1, 1,
					(byte) 3, null).length > 0)
				opts[count++] = 4;
			if (unit.items.size() > 0)
				opts[count++] = 5;
			opts[count++] = 6;
			byte reduced[] = new byte[count];
			System.arraycopy(opts, 0, reduced, 0, count);
			battleMenuPanel = createMenu(reduced, attributeLabels, unit.sprite, this);
			showMenuMessage();
			return;
		}
		if (sideControl[phaseSide] == 0) {
			moveState = 4;
			gameMode = 0;
		}
	}

	private void startAction(byte kind, int minRange, int maxRange, byte mode) {
		clearGrid(attrMap, 0);
		previousMode = gameMode;
		gameMode = mode;
		mapLoaded = true;
		if (kind != 2 && kind != 3)
			targetChoices = activeUnit.targetsFrom(activeUnit.weapon, activeUnit.col,
					activeUnit.row, -1, -1, kind);
		else
			targetChoices = findUnitsInRange(activeUnit, minRange, maxRange, kind, null);
		targetIndex = 0;
		showRange = true;
		if (kind != 2 && kind != 3)
			activeUnit.markRange(attrMap, activeUnit.col,
					activeUnit.row, -1, -1, null);
		else if (maxRange != 99)
			activeUnit.markRange(attrMap, activeUnit.col,
					activeUnit.row, minRange, maxRange, null);
		cellMarker.setSequence(markerSequences[1]);
		centerOn(targetChoices[targetIndex].col,
				targetChoices[targetIndex].row);
		canvas.show(this);
	}

	public final void clearSelection() {
		targetIndex = 0;
		activeUnit = null;
		targetChoices = new Unit[0];
		clearGrid(attrMap, 0);
		showRange = false;
	}

	public final void resetSubState() {
		if (gameMode == 20) {
			setPendingAction(currentLevel);
			return;
		}
		subState = 0;
		setGameMode((byte) 8);
	}

	public final void endPhase() {
		if (victoryShown) {
			victoryPending = true;
		} else if (defeatShown) {
			endingPending = true;
		} else {
			advancePhase();
			resetSubState();
		}
	}

	private void setActivePair(Unit attacker, Unit defender) {
		if (defender.state == 4) {
			Command cmd;
			(cmd = new Command()).opcode = -99;
			cmd.pending = Command.newCellAction(defender.col, defender.row);
			Command.queue.addElement(cmd);
			activeUnit.finishAction();
			gameMode = 0;
			showMenuMessage();
			clearSelection();
			cellMarker.setSequence(markerSequences[0]);
			if (sideControl[phaseSide] == 0) {
				actionTick = elapsedTicks;
				moveState = 6;
				return;
			}
		} else {
			fightAttacker = attacker;
			fightDefender = defender;
			hoverUnit = null;
			fightPending = true;
		}
	}

	private static void flushEffects(Unit unit) {
		if (unit.side != 2 && unit.weapon != null
				&& unit.weapon.uses == 3)
			DisplayManager.postEvent("    ");
		if (unit.items.size() <= 0)
			return;
		for (int index = unit.items.size() - 1; index >= 0; index--) {
			Gate gate;
			if ((gate = (Gate) unit
					.items.elementAt(index)).def.isConsumable() && gate.uses <= 0)
				unit.removeItem(gate, false,
						unit.side == 0);
		}
		unit.refreshItems();
		unit.removeStatus((byte) 4);
		unit.removeStatus((byte) 6);
	}

	public final void resolveClash(Unit first, Unit second) {
		flushEffects(first);
		flushEffects(second);
		clearSelection();
		if (first.hp <= 0)
			fallenUnit = first;
		if (second.hp <= 0)
			fallenUnit = second;
		Unit survivor;
		if (fallenUnit != null
				&& fallenUnit.side == 2 && (survivor = fallenUnit == first ? second
				: first) != null
				&& fallenUnit.pendingItem != null) {
			for (int index = 0; index < fallenUnit.items
					.size(); index++) {
				Gate gate;
				if (fallenUnit.pendingItem == (gate = (Gate) fallenUnit.items
						.elementAt(index))) {
					giveItem(survivor, gate);
					break;
				}
			}
			fallenUnit.pendingItem = null;
		}
		if (areaAttack) {
			if (fightAttacker.side != 2)
				queueExperience(fightAttacker, fightDefender, areaKill,
						true, false);
		} else {
			int go = 1;
			if (fallenUnit != null
					&& fallenUnit.side != 2)
				go = 0;
			if (first.side == 2 && second.side == 2)
				go = 0;
			boolean enemyDied = fallenUnit != null
					&& fallenUnit.side == 2;
			if (go != 0) {
				Unit striker = first;
				Unit struck = second;
				if (phaseSide == 2) {
					striker = second;
					struck = first;
				}
				queueExperience(striker, struck, enemyDied, Unit.playerHit, false);
			}
			fallenUnit = null;
		}
		cellMarker.setSequence(markerSequences[0]);
		setGameMode((byte) 0);
		first.finishAction();
		first.mayCounter = true;
		second.mayCounter = true;
		fightDefender = null;
		fightAttacker = null;
		fallenUnit = null;
		Unit.playerHit = false;
		areaAttack = false;
		areaKill = false;
	}

	private void queueExperience(Unit attacker, Unit defender, boolean killed, boolean hit, boolean flag2) {
		if (attacker.level == Unit.levelCap() - 1)
			return;
		int overflow = 0;
		int amount = attacker
				.expFor(defender, killed, hit, false);
		if (attacker.exp + amount >= 100)
			overflow = 1;
		Dialog dialog = buildLevelNotice(attacker.exp, amount, attacker);
		Command cmd;
		(cmd = new Command()).opcode = -99;
		ActorScript script;
		(script = new ActorScript((byte) 2)).focus = attacker;
		script.request = dialog;
		cmd.pending = script;
		Command.queue.addElement(cmd);
		attacker.exp = (byte) ((attacker.exp + amount) % 100);
		if (overflow != 0)
			queueLevelUp(attacker, false);
	}

	private void queueLevelUp(Unit unit, boolean flag) {
		String title = BaseScreen.text(65);
		Dialog dialog;
		(dialog = createTextButton(unit.info.name, title, viewHeight, 1500)).titleColor = DisplayManager.highlightColor;
		dialog.unit = unit;
		dialog.textColor = DisplayManager.textColor;
		dialog.borderColor = DisplayManager.textColor;
		Command cmd;
		(cmd = new Command()).opcode = -99;
		ActorScript script;
		(script = new ActorScript((byte) 2)).focus = unit;
		script.request = dialog;
		cmd.pending = script;
		Command.queue.addElement(cmd);
		unit.level++;
		Dialog statDialog = buildStatDialog(Unit.levelGains(unit.typeId()),
				unit, false);
		Command statCommand;
		(statCommand = new Command()).opcode = -99;
		ActorScript statScript;
		(statScript = new ActorScript((byte) 2)).focus = unit;
		statScript.request = statDialog;
		statCommand.pending = statScript;
		Command.queue.addElement(statCommand);
	}

	private Dialog buildStatDialog(byte[] gains, Unit unit, boolean flag) {
		if (unit.level == Unit.levelCap() - 1) {
			DisplayManager.postEvent(new StringBuffer().append(unit.info.name)
					.append("等级已达到上限25,按'0'键购买'开放等级',可提升等级上限！")
					.toString());
		}
		Dialog dialog = new Dialog((byte) 31, 12, 3);
		int length;
		Sprite[] icons = new Sprite[length = gains.length];
		String[] before = new String[length];
		String[] gained = new String[length];
		String[] after = new String[length];
		for (int index = 0; index < length; index++) {
			switch (index) {
				case 0:
					icons[index] = labelActor.frames[1];
					break;
				case 1:
					icons[index] = labelActor.frames[5];
					break;
				case 2:
					icons[index] = labelActor.frames[6];
					break;
				case 3:
					icons[index] = labelActor.frames[2];
					break;
				case 4:
					icons[index] = labelActor.frames[4];
					break;
				case 5:
					icons[index] = labelActor.frames[7];
					break;
				case 6:
					icons[index] = labelActor.frames[0];
					break;
				case 7:
					icons[index] = labelActor.frames[3];
					break;
				default:
					break;
			}
			byte oldValue = unit.stats[index];
			byte gain = gains[index];
			// stats already at their cap gain nothing
			if (oldValue >= Unit.statCap((byte) index))
				gain = 0;
			int newValue = oldValue + gain;
			unit.stats[index] = (byte) newValue;
			before[index] = String.valueOf((int) oldValue);
			gained[index] = String.valueOf((int) gain);
			after[index] = String.valueOf(newValue);
		}
		dialog.setRows(before, icons, gained, after,
				false);
		dialog.setPosition(centerX, cursorY, Graphics.VCENTER | Graphics.HCENTER);
		dialog.listener = this;
		dialog.unit = unit;
		dialog.textColor = DisplayManager.textColor;
		dialog.borderColor = DisplayManager.textColor;
		return dialog;
	}

	private Dialog buildLevelNotice(int value, int delta, Unit unit) {
		Dialog dialog;
		(dialog = new Dialog((byte) 30, 12, 15))
				.setPosition(centerX, cursorY, Graphics.VCENTER | Graphics.HCENTER);
		dialog.startValue = value;
		dialog.currentValue = value;
		dialog.gainValue = delta;
		dialog.listener = this;
		dialog.unit = unit;
		dialog.textColor = DisplayManager.textColor;
		dialog.borderColor = DisplayManager.textColor;
		return dialog;
	}

	private void resolveCombat(Unit first, Unit second) {
		areaAttack = false;
		first.mayCounter = true;
		second.mayCounter = true;
		int firstTimes = 1;
		int secondTimes = 1;
		if (first.weapon != null)
			firstTimes = ObjectDef
					.priorityOf(first.weapon.def);
		if (second.weapon != null)
			secondTimes = ObjectDef
					.priorityOf(second.weapon.def);
		boolean counter = second.canCounter(second.weapon, first,
				first.col, first.row);
		// first strike, counter-attack, then follow-up strikes
		for (int index = 0; index < firstTimes; index++) {
			applyStrike(first, second);
			if (second.hp <= 0)
				return;
		}
		if (counter && second.mayCounter)
			for (int index = 0; index < secondTimes; index++) {
				applyStrike(second, first);
				if (first.hp <= 0)
					return;
			}
		if (Unit.strikesTwice(first, second)) {
			for (int index = 0; index < firstTimes; index++) {
				applyStrike(first, second);
				if (second.hp <= 0)
					return;
			}
			return;
		}
		if (counter && Unit.strikesTwice(second, first) && second.mayCounter)
			for (int index = 0; index < secondTimes; index++) {
				applyStrike(second, first);
				if (first.hp <= 0)
					return;
			}
	}

	private int applyStrike(Unit source, Unit target) {
		if (source.weapon == null)
			return 0;
		if (source.weapon.uses <= 0)
			return 0;
		boolean hit = DisplayManager.random(100) < Unit.hitValue(
				source, source.weapon, target);
		if (Unit.itemStat(source.weapon, 7) == 5
				&& target.info.kind == 5)
			hit = false;
		boolean rolled;
		boolean critical = false;
		if (Unit.itemStat(source.weapon, 7) == 0) {
			if (hit) {
				int chance = Unit.criticalValue(source,
						source.weapon, target);
				if (source.side == 2 && chance <= 10)
					chance = 0;
				rolled = DisplayManager.random(100) < chance;
				critical = rolled;
			}
		} else {
			rolled = false;
			critical = rolled;
		}
		int damage = 0;
		int heal = 0;
		if (hit) {
			if (source.weapon.def
					.hasFlag(13))
				target.mayCounter = false;
			if (source.side != 2)
				Unit.playerHit = true;
			if ((damage = Unit.attackValue(source,
					source.weapon, target, critical)) > target.hp)
				damage = target.hp;
			if (ObjectDef.findSkill(target, (byte) 23) != null)
				damage = 0;
			if (target.info.kind == 5 && damage > 10)
				damage = 10;
			target.hp -= damage;
			if (target.hp <= 0)
				target.hp = 0;
			if (source.weapon.def
					.hasFlag(1))
				heal = damage;
			else if (source.weapon.def
					.hasFlag(4)
					&& target.hp <= 0)
				heal = 20;
			if (heal > 0) {
				if (source.hp + heal > source.stats[6])
					heal = source.stats[6] - source.hp;
				source.hp += heal;
			}
			if (Unit.itemStat(source.weapon, 7) == 0)
				source.consume(source.weapon, source.side == 2);
			ObjectDef.applyWeaponFor(source, target);
		}
		int state;
		if (target.hp <= 0)
			state = 2;
		else if (hit)
			state = 0;
		else
			state = 1;
		byte extra = Unit.itemStat(source.weapon, 8);
		boolean ranged;
		int distance;
		if ((ranged = source.weapon.def
				.hasFlag(8))
				&& (distance = Math
						.abs(source.col - target.col)
						+ Math.abs(source.row
								- target.row)) <= 1)
			extra = 0;
		if (areaAttack) {
			if (areaStrikes == null)
				areaStrikes = new ActorScript((byte) 3);
			areaStrikes.leader = source;
			areaStrikes.addTarget(target, (byte) state,
					(byte) -damage, extra);
		} else {
			Command cmd;
			(cmd = new Command()).opcode = -99;
			ActorScript script;
			(script = new ActorScript((byte) 3)).leader = source;
			script.critical = critical;
			script.leaderHeal = (byte) heal;
			script.leaderHp = source.hp;
			script.addTarget(target, (byte) state,
					(byte) -damage, extra);
			cmd.pending = script;
			Command.queue.addElement(cmd);
		}
		return damage;
	}

	private boolean isIdle() {
		if (Command.queue.size() == 0 && menuOpen
				&& canvas.current == this)
			return true;
		return false;
	}

	private void startLevel(int level, boolean reset,
			boolean readUnits, boolean slotSave) {
		DisplayManager.stopMusic();
		globalQueue = new Vector();
		showCursor = true;
		blindsShown = false;
		endingTurn = false;
		attackerUnit = null;
		actionCounts[2] = 0;
		actionCounts[1] = 0;
		turn = 1;
		phaseSide = 0;
		if (!slotSave)
			archiveIndex = -1;
		resetState(reset);
		deferredUnits = null;
		alliedUnits = null;
		opposingUnits = null;
		aiAttackTarget = null;
		aiSkillTarget = null;
		goalCandidates = null;
		unitGrid = null;
		tileMap = null;
		attrMap = null;
		threatMap = null;
		mapLoaded = true;
		pendingMessage = null;
		if (level != 99)
			pendingMessage = buildLabel(
					currentLevel, false, flags);
		closePanel = null;
		setLoadProgress(level);
		if (!slotSave) {
			loadLevel(level);
			if (readUnits) {
				try {
					DataInputStream stream;
					// levels 1 and 80 read the bytes kept in memory instead of a resource
					if ((level == 1 || level == 80 ? 1
							: 0) != 0)
						stream = new DataInputStream(
								new ByteArrayInputStream(
										savedBytes));
					else
						stream = new DataInputStream(
								DisplayManager.openResource(new StringBuffer()
										.append("p").append(level)
										.toString()));
					readUnitRecords(stream);
					stream.close();
				} catch (Exception e) {
				}
			}
			Level.clear();
			Level.load(level);
		}
		savedBytes = null;
		victoryShown = false;
		defeatShown = false;
		pendingSurrender = false;
		fullRedraw = false;
	}

	private void markTile(byte index) {
		if (index == -1)
			return;
		usedTiles[(int) index & 255] = true;
	}

	private void prepareMapView() {
		splashImage = null;
		currentSprite = null;
		releaseImages();
		portraitCache = null;
		System.gc();
		viewHeight = screenHeight
				- ITEM_HEIGHT;
		cursorY = viewHeight >> 1;
		DisplayManager.stopMusic();
		menuMode = 11;
		gameMode = 0;
	}

	private void loadTileImages() {
		mapTiles = null;
		System.gc();
		try {
			int flavor = -2;
			if (tileFlavor == 1)
				flavor = 0;
			else if (tileFlavor == 2)
				flavor = 1;
			mapTiles = new Sprite[200];
			for (int index = 0; index < 200; index++) {
				if ((index >= usedTiles.length ? false
						: usedTiles[index]))
					if (index < 10)
						mapTiles[index] = Sprite.loadRecolored(
								new StringBuffer().append("map_0")
										.append(index).toString(),
								flavor);
					else
						mapTiles[index] = Sprite.loadRecolored(
								new StringBuffer().append("map_")
										.append(index).toString(),
								flavor);
			}
			if (menuSelection == 80) {
				ImageCache.loadSet21();
				ImageCache.loadSet18();
			}
			if (menuSelection == 6) {
				ImageCache.loadSet22();
				ImageCache.loadSet20();
			}
			if (menuSelection == 5) {
				ImageCache.loadSet19();
				ImageCache.loadSet14();
				ImageCache.loadSet20();
			}
			if (menuSelection == 2 || menuSelection == 4
					|| menuSelection == 6)
				ImageCache.loadSet18();
			if (menuSelection == 3)
				ImageCache.loadSet14();
			if (menuSelection == 1) {
				ImageCache.loadSet19();
				ImageCache.loadSet20();
			}
			if (menuSelection >= 60 && menuSelection < 80)
				ImageCache.loadSet15();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final int musicTrack() {
		if (menuSelection == 99)
			return 5;
		if (phaseSide == 2)
			return 3;
		if (menuSelection < 80 && menuSelection != 4
				&& menuSelection != 6)
			return 2;
		return 1;
	}

	private void resetState(boolean reset) {
		if (reset) {
			units = new Vector();
			Gate.inventory = new Vector();
			Unit.gold = 0;
		}
		this.targetChoices = null;
		followedUnit = null;
		activeUnit = null;
	}
    private boolean unitSelected;
    private boolean cursorBlink;
    public String[] menuLabels;
    private boolean tintActive;
    private int tintColor;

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
            usedTiles = new boolean[255];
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
                    cellEvents = new byte[terrainEffects][7];
                    for (int t = 0; t < terrainEffects; t++) {
                        boolean extended = false;
                        int rightRandom = 0;
                        cellEvents[t][0] = maps.readByte();
                        cellEvents[t][1] = maps.readByte();
                        cellEvents[t][2] = maps.readByte();
                        switch (cellEvents[t][0]) {
                            case 1 :
                                cellEvents[t][3] = maps.readByte();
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
                                cellEvents[t][3] = (byte) (ticks >>> 24);
                                cellEvents[t][4] = (byte) (ticks >> 16);
                                cellEvents[t][5] = (byte) (ticks >> 8);
                                cellEvents[t][6] = (byte) ticks;
                                break;
                            }
                            case 3 : {
                                // 按概率(0~99)从列表中选出一个值
                                int random = DisplayManager.random(100);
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
                                cellEvents[t][3] = chosen;
                                break;
                            }
                            default :
                                break;
                        }
                    }
                }
                boundLeft = maps.readByte();
                boundTop = maps.readByte();
                tileFlavor = maps.readByte();
                deployLimit = maps.readByte();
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
            byte[] stats = new byte[8];
            if (recordType == 0) {
                in.read(stats);
            }
            byte unitId = in.readByte();
            byte level = in.readByte();
            if (level > 0) {
                level--;// 等级以0为起点存储
            }
            byte side = in.readByte();
            byte aiMode = in.readByte();
            byte orientation = in.readByte();
            byte itemMode = in.readByte();
            byte[] itemTypes = new byte[3];
            in.read(itemTypes);
            if (itemMode == 1) {
                // 只保留随机选中的一项
                int keptIndex = DisplayManager.random(3);
                for (int i = 0; i < itemTypes.length; i++) {
                    if (i != keptIndex) {
                        itemTypes[i] = -1;
                    }
                }
            }

            byte dropItemId = in.readByte();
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
                    int rand = DisplayManager.random(tiles);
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
                unit = findByType(unitId);
            }
            if (unit != null) {
                // 已存在的单位只更新位置
                unit.aiMode = aiMode;
                unit.moveTo(tileX, tileY);
            } else {
                unit = Unit.create(unitId, templateId, side, tileX, tileY);
                unit.level = level;
                unit.stats = stats;
                for (int i = 0; i < itemTypes.length; i++) {
                    unit.addItem(itemTypes[i], (byte) -1);
                }
                unit.pendingItem = Gate.create(dropItemId);
                unit.addItem(unit.pendingItem);
                unit.aiMode = aiMode;
                unit.direction = orientation;

                if (recordType == 1) {
                    unit.applyLevelStats();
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
        setGameMode((byte) 1);
        unitSelected = true;
        // 创建单位可移动区域地图
        clearGrid(attrMap, 0);
        aUnit.fillMoveArea(attrMap);
        showRange = true;
        cellMarker.setSequence(markerSequences[2]);
    }



    // ===============================================
    private static Vector filterByRelation(Unit unit, Vector gates,
                                           byte relation) {
        Vector result = new Vector();
        for (int i = 0; i < gates.size(); i++) {
            Gate gate = (Gate) gates.elementAt(i);
            if (relation == 3) {
                if (Unit.canUse(unit, gate, (byte) 0)) {
                    result.addElement(gate);
                }
            } else if (relation == 4) {
                if (Unit.canUse(unit, gate, (byte) 2)) {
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
        for (int i = 0; i < unit.items.size(); i++) {
            Gate gate = (Gate) unit.items.elementAt(i);
            if (relation == 2 && !Unit.canUse(unit, gate, (byte) 4)) {
                continue;
            }
            if (relation == 2 && gate.def.hasFlag(26)) {
                continue;
            }
            if (relation == 0 && !Unit.canUse(unit, gate, (byte) 3)) {
                continue;
            }
            byte minRange = Unit.itemStat(gate, 4), maxRange = Unit.itemStat(gate, 5);
            if (relation == 2) {
                if (findUnitsInRange(unit, minRange, maxRange, relation, null).length > 0) {
                    targets.addElement(gate);
                }
            } else {
                if (unit.targetsFrom(gate, unit.col, unit.row, minRange, maxRange, relation).length > 0) {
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
            if ((aUnit = (Unit) units.elementAt(i)).hasStatus((byte) 1)) {
                continue;
            }
            if (relation == 0) {
                if (alliances[aUnit.side] == alliances[unit.side]) {
                    continue;// 只选择不同阵营
                }
            } else if (relation == 2) {
                if (alliances[aUnit.side] != alliances[unit.side]) {
                    continue;// 只选择同一阵营
                }
            } else if (relation == 3 && aUnit.side != unit.side) {
                continue;// 只选择同一方
            }

            int dist = Math.abs(aUnit.col - unit.col)
                    + Math.abs(aUnit.row - unit.row);
            if (gate != null) {
                byte rangeType;
                if ((rangeType = Unit.itemStat(gate, 7)) == 2) {
                    // 3x3 范围
                    if (Math.abs(aUnit.col - unit.col) <= 1
                            && Math.abs(aUnit.row - unit.row) <= 1) {
                        targets.addElement(aUnit);
                    }
                } else if (rangeType == 4) {
                    // 5x5 范围
                    if (Math.abs(aUnit.col - unit.col) <= 2
                            && Math.abs(aUnit.row - unit.row) <= 2) {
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
        if (effect.offsetX + scrollX > centerX) {
            posX = screenWidth;
            baseHeight = 24;
            offset = 7;
        }
        Dialog dialog;
        (dialog = new Dialog((byte) 11, 12, offset)).setList(
                captions, posX, posY, -1, viewHeight - posY, baseHeight, 0,
                cursorSprite);
        dialog.framed = false;
        dialog.fillColor = DisplayManager.panelFill;
        dialog.opacity = 100;
        compactHeight(dialog);
        dialog.attachTo(screenSub);
        canvas.show(dialog);
        return dialog;
    }

    // 一般命令菜单
    private void showCommandPanel(Vector gateList, byte kind,
                                    boolean showTitle, BaseScreen parentScreen) {
        if (gateList.size() <= 0) {
            return;
        }
        actionType = kind;
        buildOptionRows((Gate) gateList.elementAt(0), ITEM_HEIGHT,
                showTitle);

        int posX = 0, posY = 14;
        int baseHeight = 20, offset = 11;
        if (activeUnit.sprite.offsetX + scrollX > centerX) {
            posX = screenWidth;
            baseHeight = 24;
            offset = 7;
        }
        activePanel = buildEntryList(activeUnit, gateList, posX, posY, -1,
                viewHeight - posY, false, cursorSprite, (byte) 12,
                (byte) offset, baseHeight);
        activePanel.framed = false;
        commandTarget.add(activePanel, activePanel.left, activePanel.top, 0);

        activePanel.borderColor = DisplayManager.panelBorder;
        activePanel.fillColor = DisplayManager.menuFill;
        commandTarget.attachTo(parentScreen);
        compactHeight(activePanel);
        commandTarget.setFlag((byte) 0, true);
        canvas.show(commandTarget);
    }

    public final void paint(Graphics g) {
        if (menuMode == 34) {
            fillBackgroundColor(g, DisplayManager.backgroundColor);
            g.setColor(DisplayManager.titleColor);
            g.drawString(text(113), centerX, centerY - 10,
                    Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
            paintSoftKeys(g);
            return;
        }
        // 载入画面
        if (menuMode == 3) {
            fillBackground(g);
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
            paintDeployment(g);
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
                    paintLoading(g);
                    return;
                }
                fillBackgroundColor(g, 1573907);
                int x = cursorX, y = cursorY;
                if (screenHeight <= 128) {
                    y -= 3;
                }
                currentSprite.drawWithFlags(g, x, y,
                        Graphics.VCENTER | Graphics.HCENTER);
                if (splashImage != null) {
                    if (elapsedTicks % 150L == 0L) {
                        cursorBlink = !cursorBlink;
                    }
                    if (cursorBlink) {
                        splashImage.drawWithFlags(g, x, y,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                int yPos;
                if ((yPos = cursorY + (currentSprite.height >> 1) - 2) > viewHeight) {
                    yPos = viewHeight - 2;
                }
                if (canvas.current != this) {
                    elapsedTicks += 50L;
                    return;
                }
                if (blinkOn) {
                    // 描边文字
                    String str = text(36);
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
                    g.drawString(text(37), cursorX,
                            viewHeight, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            return;
        }
        if (menuMode == 17) {
            paintLoadBar(g);
            return;
        }
        if (busy) {
            paintLoading(g);
            return;
        }
        if (endingTurn) {
            if (endingTimer >= 6) {
                paintLoading(g);
            } else {
                drawSegmentedBar(g, DisplayManager.backgroundColor, endingTimer, 6, 0, 0, 0,
                        screenWidth, screenHeight);
            }
            return;
        }
        if (fullRedraw) {
            g.setClip(0, 0, screenWidth, screenHeight);
            fillBackground(g);
        } else if (gameMode == 14 && exitStep >= 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            fillBackground(g);
        } else if (gameMode == 10 && exitStep >= 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            fillBackground(g);
        } else {
            g.setClip(0, 0, viewWidth, viewHeight);
            // 如果地图小于画面大小，填充背景色。
            if (pixelWidth < viewWidth || pixelHeight < viewHeight) {
                g.setColor(DisplayManager.backgroundColor);
                g.fillRect(0, 0, viewWidth, viewHeight);
            }
            if (gameMode == 20) {
                paintWorld(g);
            } else {
                if (shaking) {
                    // 画面震动
                    int dx;
                    dx = DisplayManager.nextRandom() % 10;
                    if (shakeSuppressed) {
                        dx = 0;
                    }
                    int dy = DisplayManager.nextRandom() % 4;
                    g.translate(dx, dy);
                    drawTileLayer(g);
                    g.translate(-dx, -dy);
                } else {
                    drawTileLayer(g);
                }
                if (tintActive) {
                    g.setColor(tintColor);
                    g.fillRect(0, 0, viewWidth, viewHeight);
                }
                // 光标单位与另一单位同一行时，最后再绘制
                boolean bracketByUnit = false;
                for (int k = 0, total = units.size(); k < total; k++) {
                    Unit aUnit;
                    if (!(aUnit = (Unit) units.elementAt(k)).hasStatus((byte) 1)) {
                        if (aUnit != cursorUnit || lastUnit == null
                                || aUnit.row != lastUnit.row) {
                            aUnit.paint(g, scrollX, scrollY);
                        } else {
                            bracketByUnit = true;
                        }
                    }
                }
                if (bracketByUnit && cursorUnit != null) {
                    cursorUnit.paint(g, scrollX, scrollY);
                    if (unitBelowLeader != null) {
                        unitBelowLeader.paint(g, scrollX, scrollY);
                    }
                }
                // 光标标记
                if (showCursor) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    cellMarker.drawAt(g, scrollX + 8, scrollY + 8,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            for (int k = 0, total = globalQueue.size(); k < total; k++) {
                Object obj;
                if ((obj = globalQueue.elementAt(k)) instanceof Actor) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    Actor actor;
                    (actor = (Actor) obj).draw(g, scrollX, scrollY + actor.accum);
                } else {
                    ((Effect) obj).draw(g, scrollX, scrollY);
                }

            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (buttonImages != null) {
                paintStatusBar(g, buttonImages.offsetX);
            } else {
                paintStatusBar(g, 0);
            }
        }
        if (isIdle()) {
            paintSoftKeys(g);
        }
        if (screenFlashing && (screenFlashTimer & 1) == 0) {
            g.setColor(screenFlashColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (blindsShown) {
            drawSegmentedBar(g, DisplayManager.backgroundColor, blindStep, 6, 1,
                    0, 0, screenWidth, screenHeight);
        }
        if (!cheatUnlocked) {
            if (gameMode == 0 && Command.queue.isEmpty() && menuOpen) {
                if (canvas.current != battleMenuPanel
                        && canvas.current != confirmPanel
                        && canvas.current != mainMenuConfirm
                        && canvas.current != saveQuitConfirm
                        && canvas.current != saveConfirm
                        && canvas.current != endTurnConfirm
                        && canvas.current != closePanel) {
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
        int fill, border;
        fill = DisplayManager.panelFill;
        border = DisplayManager.panelBorder;
        if (hoverUnit != null && hoverUnit.side == 2) {
            fill = DisplayManager.enemyFillColor;
            border = DisplayManager.enemyBorderColor;
        }
        Dialog.drawPanel(g, 0, y, viewWidth, ITEM_HEIGHT,
                14, border, fill, 0, 5, 1, 12, 3, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        y += 5;
        if (gameMode == 20) {
            DisplayManager.applyColor(g, DisplayManager.textColor);
            g.drawString(Cell.getName(selectedLevel),
                    centerX, y + (screenHeight - y - DisplayManager.lineHeight >> 1),
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (hoverUnit != null) {
            DisplayManager.applyColor(g, DisplayManager.textColor);
            DisplayManager.drawText(g, hoverUnit.info.name, x, y, 0);
            int faceX;
            if ((faceX = x + DisplayManager.font.stringWidth(hoverUnit.info.name) + 5) < 40) {
                faceX = 40;
            }
            hoverUnit.drawFace(g, faceX, y + ((screenHeight - y - 24) >> 1), 0,
                    hoverUnit.info.iconIndex, -1, true, true, true);
            // 等级
            int iconY = screenHeight - 13 - 1;
            drawLetters(g, 13, x, iconY, 0);
            DisplayManager.drawSmallText(g, String.valueOf(hoverUnit.level + 1), x + 18, iconY + 6, 0, Graphics.VCENTER | Graphics.LEFT);
        } else if (menuMode == 36) {
            y += (screenHeight - y - DisplayManager.lineHeight >> 1);
            DisplayManager.applyColor(g, DisplayManager.titleColor);
            g.drawString(text(105), centerX, y, Graphics.TOP
                    | Graphics.HCENTER);
        } else {
            // 光标所在地形及其加成
            y += (screenHeight - y - 16 >> 1);
            mapTiles[tileMap[cursorRow][cursorCol] & 255].draw(
                    g, x, y);
            x += 16;
            y += 16;
            drawLetters(g, 11, x, y - 13, Graphics.TOP | Graphics.LEFT);
            x += 26;
            int attack;
            String sAttack = String.valueOf(attack = Stats.attackBonus(cursorCol,
                    cursorRow));
            if (attack >= 0) {
                DisplayManager.drawSmallText(g, "+", x, y - 6, 0, Graphics.VCENTER | Graphics.LEFT);
                x += DisplayManager.textWidth((byte) 0, "+");
            }
            DisplayManager.drawSmallText(g, sAttack, x, y - 6, 0, Graphics.VCENTER | Graphics.LEFT);
            x += DisplayManager.textWidth((byte) 0, sAttack);
            drawLetters(g, 2, x, y - 13, Graphics.TOP | Graphics.LEFT);
            x += 26;

            int defense;
            String sDefense = String.valueOf(defense = Stats.defenseBonus(cursorCol,
                    cursorRow));
            if (defense >= 0) {
                DisplayManager.drawSmallText(g, "+", x, y - 6, 0, Graphics.VCENTER | Graphics.LEFT);
                x += DisplayManager.textWidth((byte) 0, "+");
            }
            DisplayManager.drawSmallText(g, sDefense, x, y - 6, 0, Graphics.VCENTER | Graphics.LEFT);
        }
    }

  private boolean canPlaceAt(Unit unit, int x, int y) {
    if (unit == null) {
      return false;
    } else if (pieceAt(x, y) != null) {
      return false;
    } else if (Stats.moveCost(unit.info.moveType, x, y) > 60) {
      return false;
    } else {
      return true;
    }
  }

  public final Sprite loadPortrait(int i) {
    if (portraitCache == null) {
      portraitCache = new Sprite[40];
    }
    // Only one portrait is kept in memory at a time
    for (int slot = 0; slot < 40; slot++) {
      portraitCache[slot] = null;
    }
    System.gc();
    if (i < 0 || i >= portraitCache.length) {
      return null;
    }
    System.out.println(new StringBuffer().append("i=====").append(i).toString());
    try {
      if (portraitCache[i] == null) {
        if (i >= 10) {
          portraitCache[i] = Sprite.load(new StringBuffer().append("portraits_").append(i).toString());
        } else {
          portraitCache[i] = Sprite.load(new StringBuffer().append("portraits_0").append(i).toString());
        }
      }
    } catch (Exception exception) {
      return null;
    }
    return portraitCache[i];
  }

  private Dialog buildOptionsMenu(BaseScreen backScreen, byte option) {
    Dialog menu = new Dialog((byte) 15, 15, 15);
    menu.maxHeight = screenHeight;
    Dialog title = new Dialog((byte) 10, 0, 15);
    title.fillColor = DisplayManager.titleBack;
    title.focusColor = DisplayManager.titleFocus;
    title.setText(null, BaseScreen.text(32), viewWidth, -1);
    menu.add(title, 0, 0, 20);
    int rowY = title.height;
    String[] names = DisplayManager.optionNames;
    int rowHeight = (screenHeight - rowY) / names.length;
    Dialog[] labels = new Dialog[names.length];
    optionRows = new Dialog[names.length];
    for (int index = 0; index < names.length; index++) {
      int labelAnchor = 8;
      if (index != 0) labelAnchor = 9;
      if (index != 2) labelAnchor |= 2;
      labels[index] = new Dialog((byte) 10, labelAnchor, 15);
      // Small screens drop the two-character prefix of each option name
      if (viewWidth <= 128) {
        labels[index].setText(null, names[index].substring(2), cursorX, rowHeight);
      } else {
        labels[index].setText(null, names[index], cursorX, rowHeight);
      }
      menu.add(labels[index], 0, rowY, 20);
      labels[index].focusColor = labels[index].fillColor = DisplayManager.plainColor;
      int valueAnchor = 4;
      if (index != 0) valueAnchor = 5;
      if (index != 2) valueAnchor |= 2;
      optionRows[index] = new Dialog((byte) 14, valueAnchor, 15);
      optionRows[index].setItems(optionLabels, cursorX, labels[index].height);
      optionRows[index].selectedIndex = DisplayManager.settings[index] ? 0 : 1;
      optionRows[index].focusColor = optionRows[index].fillColor = DisplayManager.plainColor;
      menu.add(optionRows[index], cursorX, rowY, 20);
      rowY += labels[index].height;
    }
    menu.layout = 2;
    menu.attachTo(backScreen);
    canvas.show(menu);
    return menu;
  }

  private void setupPageBar(String title, String text, byte mode, Dialog owner) {
    this.listMode = mode;
    pageBar = new Dialog((byte) 15, 15, 15);
    pageBar.maxHeight = screenHeight;
    int pageCount = 1;
    if (mode == 1) {
      pageCount = 8;
    } else if (mode == 4) {
      pageCount = Cell.flagList.size();
    }
    String[] pages = new String[pageCount];
    for (int page = 1; page <= pageCount; page++) {
      pages[page - 1] = new StringBuffer().append(title).append(" ").append(page).append("/").append(pageCount).toString();
    }
    pageLabel = new Dialog((byte) 14, 12, 15);
    pageLabel.setItems(pages, viewWidth, -1);
    pageLabel.fillColor = DisplayManager.tabBack;
    pageLabel.focusColor = DisplayManager.tabFocus;
    pageText = new Dialog((byte) 10, 12, 15);
    int textMode = 3;
    if (this.listMode == 4) {
      pageText.alignment = 1;
      textMode = 2;
    }
    pageText.setContent(null, null, text, viewWidth, screenHeight - pageLabel.height, (byte) textMode);
    pageText.focusColor = pageText.fillColor = DisplayManager.plainColor;
    int top = 0;
    pageBar.add(pageLabel, cursorX, 0, 17);
    int textY = 0 + pageLabel.height;
    pageBar.add(pageText, cursorX, textY, 17);
    pageBar.attachTo(owner);
    pageBar.modal = true;
    canvas.show(pageBar);
  }

  private Dialog createButtonRow(String title, String message, Dialog backScreen, BaseScreen parent) {
    Dialog button = createTextButton(null, message, viewHeight, -1);
    button.setFlag((byte) 0, true);
    button.attachTo(parent);
    button.fillColor = DisplayManager.buttonBack;
    button.previous = backScreen;
    canvas.show(button);
    return button;
  }
    private static byte[] cachedSave;
    private Dialog unitListArea;
    private Vector rosterList;
    private Gate[] rosterCards;
    private short rosterCount;
    private int rosterCost;
    private Dialog rosterPanel;
    private Dialog rosterConfirm;
    private Dialog rosterListPanel;
    private Dialog rosterDetail;
    private Dialog rosterSelectPanel;
    private Dialog rosterIndexPanel;
    private byte totalTurns;
    private Dialog achievementPanel;
    private static short achievementScore;

    /**
     * Dispatches an event coming from one of the scene's dialogs.
     */
    public final void handleWidgetEvent(Dialog d, int index, String action, byte type) {
        try {
            if (d == null) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                }
                notifyPanel = null;
                return;
            }
            if (d == null) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                }
                warningPanel = null;
                return;
            }
            if (d == confirmExitPanel) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    BaseScreen.canvas.setState((byte) -1);
                }
                confirmExitPanel = null;
                return;
            }
            if (d == rosterSelectPanel) {
                if (type == 0) {
                    Gate card = (Gate) rosterList.elementAt(rosterIndexPanel.selectedIndex);
                    rosterCards[rosterDetail.selectedIndex] = card;
                    rosterDetail.labels[rosterDetail.selectedIndex] = card.def.name;
                    if (rosterDetail.selectedIndex == 3) {
                        rosterDetail.rowColors[rosterDetail.selectedIndex] = DisplayManager.highlightColor;
                    } else {
                        rosterDetail.rowColors[rosterDetail.selectedIndex] = DisplayManager.textColor;
                    }
                    computeRosterCost();
                    computeRosterCount();
                    updateRosterInfo();
                    BaseScreen.canvas.show(rosterPanel);
                    rosterPanel.relayout();
                    rosterPanel.dirty = false;
                }
                clearDetailPanels();
                rosterSelectPanel = null;
                rosterIndexPanel = null;
                rosterList = null;
                return;
            }
            if (rosterSelectPanel != null && d == rosterIndexPanel) {
                if (type != 2 && type != 3) {
                    return;
                }
                Gate card = (Gate) rosterList.elementAt(rosterIndexPanel.selectedIndex);
                buildOptionRows(card, -1, false);
                return;
            }
            if (d == rosterConfirm) {
                if (type == 0) {
                    int roll = DisplayManager.random(100);
                    if (roll < rosterCount) {
                        int tier = lastRosterType();
                        int targetTier = -1;
                        switch (tier) {
                            case 1:
                                targetTier = 3;
                                break;
                            case 3:
                                targetTier = 7;
                                break;
                            case 7:
                                targetTier = 11;
                                break;
                            case 11:
                                targetTier = 16;
                                break;
                            case 16:
                                targetTier = 22;
                                break;
                            case 22:
                                targetTier = 30;
                                break;
                            default:
                                break;
                        }
                        boolean onlyWeapons = true;
                        for (int i = 0; i < rosterCards.length; i++) {
                            byte category;
                            if (rosterCards[i] != null && (category = rosterCards[i].category()) != 13 && category != 5) {
                                onlyWeapons = false;
                            }
                        }
                        Vector pool = new Vector();
                        for (int i = 0; i < ObjectDef.registry.length; i++) {
                            ObjectDef def = ObjectDef.registry[i];
                            if (def != null && def.level == targetTier) {
                                if (def.category == 12) {
                                    pool.addElement(def);
                                } else if (onlyWeapons) {
                                    if (def.category == 5 && def.weaponStats != null && def.weaponStats[8] != 4) {
                                        pool.addElement(def);
                                    }
                                } else if (def.category < 5) {
                                    pool.addElement(def);
                                }
                            }
                        }
                        if (pool.size() > 0) {
                            Gate newCard = Gate.create(((ObjectDef) pool.elementAt(DisplayManager.random(pool.size()))).typeId);
                            for (int i = 0; i < rosterCards.length; i++) {
                                if (rosterCards[i] != null) {
                                    Gate.inventory.removeElement(rosterCards[i]);
                                }
                            }
                            Gate.inventory.addElement(newCard);
                            Dialog item = createTextButton(BaseScreen.text(126), newCard.def.name, screenHeight, 1200);
                            item.attachTo(rosterPanel);
                            item.returnTo = rosterPanel;
                            item.textColor = DisplayManager.textColor;
                            BaseScreen.canvas.show(item);
                            Unit.gold -= rosterCost;
                            resetRoster();
                            updateRosterInfo();
                            rosterDetail.labels = buildRosterLabels();
                        }
                    } else {
                        Unit.gold -= rosterCost;
                        if (rosterCards[rosterCards.length - 1] != null) {
                            Gate.inventory.removeElement(rosterCards[rosterCards.length - 1]);
                        }
                        createOptionButton(BaseScreen.text(125), rosterPanel, rosterPanel, 1000, -1);
                    }
                    if (archiveIndex != -1) {
                        DisplayManager.saveRecord("firevs2", archiveIndex + 2, buildStateBytes(true));
                    }
                }
                rosterConfirm = null;
                return;
            }
            if (d == rosterPanel) {
                if (type == 0) {
                    switch (tierOf(rosterDetail.selectedIndex)) {
                        case 0:
                        case 1:
                            openRosterDialog((BaseScreen) rosterPanel);
                            return;
                        case 2:
                            if (hasTwoUnits()) {
                                if (Unit.gold < rosterCost) {
                                    notEnoughPanel = createButtonRow(null,
                                            "\u4f60\u7684\u94b1\u4e0d\u591f\uff01\u662f\u5426\u5145\u503c\uff1f",
                                            rosterPanel, rosterPanel);
                                    return;
                                }
                                String slotNote = "\n(\u5b8c\u6210\u540e\u4f1a\u81ea\u52a8\u8bb0\u5f55\u5230'\u5b58\u6863"
                                        + archiveIndex + "')";
                                rosterConfirm = createButtonRow(null,
                                        "\u786e\u8ba4\u8981\u5408\u6210\u5417\uff1f" + (archiveIndex != -1 ? slotNote : ""),
                                        rosterPanel, rosterPanel);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (type == 1) {
                    rosterPanel = null;
                    rosterListPanel = null;
                    rosterDetail = null;
                    rosterList = null;
                    rosterCards = null;
                    rosterCount = 0;
                    rosterCost = 0;
                }
                return;
            }
            if (d == menuDialog) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    setMenuMode(savedMenuMode);
                    dropUnitsOutsideArea();
                    deployUnits = null;
                    hoverUnit = null;
                    if (!cheatUnlocked) {
                        DisplayManager.postEvent("   ");
                    }
                }
                menuDialog = null;
                return;
            }
            if (d == sellPanel) {
                if (type == 0) {
                    if (selectedUnit.info.faction != 2) {
                        createOptionButton(BaseScreen.text(106), sellPanel.previous, infoPanel, 1500, -1);
                    } else {
                        BaseScreen.canvas.show(sellPanel.previous);
                        units.removeElement(selectedUnit);
                        buildInfoPanel(infoMode);
                    }
                }
                selectedUnit = null;
                sellPanel = null;
                return;
            }
            if (d == buyPanel) {
                if (type == 0) {
                    BaseScreen.canvas.show(buyPanel.previous);
                    if (Unit.gold < selectedUnit.info.price) {
                        notEnoughPanel = createButtonRow(null,
                                "\u4f60\u7684\u94b1\u4e0d\u591f\uff01\u662f\u5426\u5145\u503c\uff1f",
                                unitListPanel, buyPanel.previous);
                    } else if (playerPieces().size() >= 10) {
                        createOptionButton(BaseScreen.text(102), buyPanel.previous, unitListPanel, 1500, -1);
                    } else {
                        Unit.recruit(selectedUnit, (byte) 2, (byte) 0);
                        String goldText = Integer.toString(Unit.gold -= selectedUnit.info.price);
                        goldLabels[0].setText(null, goldText, centerX, -1);
                    }
                }
                buyPanel = null;
                return;
            }
            if (d == purchaseDialog) {
                if (type == 0) {
                    selectedUnit = (Unit) Cell.shopUnits.elementAt(unitListArea.selectedIndex);
                    if (action.equals(BaseScreen.text(100))) {
                        buildDetailPanel(selectedUnit, d);
                        return;
                    }
                    if (action.equals(BaseScreen.text(61))) {
                        buyPanel = createButtonRow(null,
                                selectedUnit.info.name + BaseScreen.format(93, "" + selectedUnit.info.price),
                                unitListPanel, unitListPanel);
                        return;
                    }
                }
                return;
            }
            if (d == unitListPanel) {
                if (type == 0) {
                    purchaseDialog = null;
                    purchaseDialog = new Dialog((byte) 11, 12, 15);
                    purchaseDialog.setList(dialogLabels, centerX, centerY, -1, screenHeight, 3, 4, cursorSprite);
                    purchaseDialog.highlighted = false;
                    purchaseDialog.opacity = 100;
                    purchaseDialog.fillColor = DisplayManager.panelColor;
                    purchaseDialog.borderColor = DisplayManager.borderColor;
                    purchaseDialog.returnTo = unitListPanel;
                    purchaseDialog.attachTo(unitListPanel);
                    BaseScreen.canvas.show(purchaseDialog);
                }
                if (type == 1) {
                    unitListPanel = null;
                    unitListArea = null;
                    purchaseDialog = null;
                    goldLabels = null;
                    selectedUnit = null;
                    Cell.shopUnits = null;
                }
                return;
            }
            if (d == actionMenu) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    setActivePair(activeUnit, targetChoices[targetIndex]);
                    showRange = false;
                    battleMenuPanel = null;
                    clearDetailPanels();
                    BaseScreen.canvas.refresh();
                }
                actionMenu = null;
                return;
            }
            if (d == infoList) {
                if (type == 0) {
                    if (infoList.markedIndex == -1) {
                        if (infoMode == 0) {
                            equipMenuPanel = null;
                            buildCommandPanel((byte) 1, infoPanel, infoList.units[infoList.selectedIndex]);
                            return;
                        }
                        equipMenuPanel = new Dialog((byte) 11, 12, 3);
                        int listY = infoBody.top + infoBody.height / 2;
                        int listHeight = infoBody.height;
                        if (screenHeight <= 160) {
                            listY = centerY;
                            listHeight = screenHeight - 4;
                        }
                        equipMenuPanel.setList(infoMode == 1 ? leftLabels : rightLabels, centerX, listY, -1, listHeight, 3, 4,
                                cursorSprite);
                        equipMenuPanel.highlighted = false;
                        equipMenuPanel.fillColor = DisplayManager.panelColor;
                        equipMenuPanel.borderColor = DisplayManager.borderColor;
                        equipMenuPanel.returnTo = infoPanel;
                        equipMenuPanel.attachTo(infoPanel);
                        compactHeight(equipMenuPanel);
                        BaseScreen.canvas.show(equipMenuPanel);
                        infoList.setFlag((byte) 1, true);
                        infoList.visibleRows = infoList.scrollOffset;
                    } else if (infoList.selectedIndex != infoList.markedIndex) {
                        swapUnits(infoList.units[infoList.markedIndex], infoList.units[infoList.selectedIndex], infoPanel);
                    }
                } else if (type == 1) {
                    infoList.selectedIndex = infoList.markedIndex;
                    infoList.scrollOffset = infoList.visibleRows;
                    infoList.markedIndex = -1;
                    BaseScreen.canvas.show(equipMenuPanel);
                    infoList.setFlag((byte) 1, false);
                }
                refreshInfo();
                return;
            }
            if (d == equipMenuPanel) {
                if (type == 0) {
                    Unit holder = infoList.units[infoList.selectedIndex];
                    if (action.equals(BaseScreen.text(117))) {
                        Cell.flagList = new Vector();
                        for (int i = 0; i < Flag.entries.length; i++) {
                            if (Flag.entries[i] != null && Flag.entries[i].state != 0) {
                                Cell.flagList.addElement(Flag.entries[i]);
                            }
                        }
                        if (Cell.flagList.size() > 0) {
                            setupPageBar(BaseScreen.text(117), ((Flag) Cell.flagList.elementAt(0)).description(), (byte) 4, d);
                            return;
                        }
                    } else {
                        if (action.equals(BaseScreen.text(59))) {
                            if (holder.items.size() <= 0 && Gate.inventory.size() <= 0) {
                                return;
                            }
                            buildCommandPanel((byte) 2, equipMenuPanel, holder);
                            return;
                        }
                        if (action.equals(BaseScreen.text(45))) {
                            infoList.setFlag((byte) 1, true);
                            infoList.markedIndex = infoList.selectedIndex;
                            infoPanel.relayout();
                            BaseScreen.canvas.show(infoPanel);
                            return;
                        }
                        if (action.equals(BaseScreen.text(44))) {
                            buildDetailPanel(holder, d);
                            return;
                        }
                        if (action.equals(BaseScreen.text(103))) {
                            String text = BaseScreen.format(104, "" + holder.info.title + " " + holder.info.name);
                            infoList.setFlag((byte) 1, false);
                            equipMenuPanel = null;
                            selectedUnit = holder;
                            sellPanel = createButtonRow(null, text, infoPanel, infoPanel);
                            return;
                        }
                        if (action.equals(BaseScreen.text(137)) && holder.level < Unit.levelCap() - 1) {
                            selectedUnit = holder;
                            if (launchDialog(11)) {
                                BaseScreen.canvas.show(this);
                                if (selectedUnit != null) {
                                    selectedUnit.level++;
                                    Dialog levelUpPanel = buildStatDialog(Unit.levelGains(selectedUnit.typeId()),
                                            selectedUnit, false);
                                    BaseScreen.canvas.show(levelUpPanel);
                                    selectedUnit = null;
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }
                if (type == 1) {
                    infoList.setFlag((byte) 1, false);
                    equipMenuPanel = null;
                }
                return;
            }
            if (commandPanel != null && d == commandList) {
                if (type != 2 && type != 3) {
                    if (type == 0) {
                        if (commandDetail.entries == null || commandDetail.entries.size() <= 0) {
                            return;
                        }
                        if (commandPanelKind == 1) {
                            updateSelectedItem(true);
                        }
                        commandList.markedIndex = commandList.selectedIndex;
                        commandList.selectedIndex = commandList.markedIndex;
                        commandList.active = false;
                        commandDetail.active = true;
                        if (commandTarget != null) {
                            commandTarget.active = true;
                        }
                    }
                } else {
                    if (commandList.markedIndex >= 0) {
                        return;
                    }
                    Vector v = itemList(commandList.selectedIndex, commandPanel.unit);
                    if (v.size() <= 0) {
                        commandList.selectedIndex = (commandList.selectedIndex + 1) % 2;
                        return;
                    }
                    if (commandList.selectedIndex == 0) {
                        commandDetail.altMode = false;
                    } else {
                        commandDetail.altMode = true;
                    }
                    fillEntryArrays(commandPanel.unit, v, true, commandDetail);
                    updateSelectedItem(false);
                }
                commandDetail.setList(cardNames, cardIcons, cardDescriptions, true, 0, commandDetail.top, viewWidth,
                        commandDetail.height, 0, 0, cursorSprite, true);
                commandTarget.active = commandDetail.highlighted = commandDetail.active;
                commandPanel.relayout();
                commandPanel.dirty = false;
                return;
            }
            if (commandPanel != null && d == commandDetail) {
                if (type != 2 && type != 3) {
                    if (type == 0 || type == 1) {
                        if (type == 0) {
                            Gate card = (Gate) commandDetail.entries.elementAt(commandDetail.selectedIndex);
                            String name = card.def.name;
                            if (commandPanelKind == 1) {
                                if (commandList.selectedIndex == 0) {
                                    short price = card.def.price;
                                    if (Unit.gold < price) {
                                        notEnoughPanel = createButtonRow(null,
                                                "\u4f60\u7684\u94b1\u4e0d\u591f\uff01\u662f\u5426\u5145\u503c\uff1f",
                                                commandPanel, commandPanel);
                                        return;
                                    }
                                    if (Gate.inventory.size() >= 20 && commandPanel.unit.items.size() >= 6) {
                                        createOptionButton(BaseScreen.format(66, BaseScreen.text(59)), commandPanel,
                                                commandPanel, 1500, -1);
                                        return;
                                    }
                                    itemQuestion = createButtonRow(null, name + BaseScreen.format(93, String.valueOf(price)),
                                            commandPanel, commandPanel);
                                } else {
                                    itemQuestion = createButtonRow(null,
                                            BaseScreen.format(68, new String[]{BaseScreen.text(62), name}),
                                            commandPanel, commandPanel);
                                }
                            } else if (commandPanelKind == 2) {
                                if (commandList.selectedIndex == 0) {
                                    if (commandPanel.unit.items.size() >= 6) {
                                        createOptionButton(BaseScreen.text(53), commandPanel, commandPanel, 1500, -1);
                                        return;
                                    }
                                    itemQuestion = createButtonRow(null,
                                            BaseScreen.format(68, new String[]{BaseScreen.text(94), name}),
                                            commandPanel, commandPanel);
                                } else {
                                    if (Gate.inventory.size() >= 20) {
                                        createOptionButton(BaseScreen.format(66, BaseScreen.text(59)), commandPanel,
                                                commandPanel, 1500, -1);
                                        return;
                                    }
                                    itemQuestion = createButtonRow(null, BaseScreen.format(95, name), commandPanel,
                                            commandPanel);
                                }
                            }
                        } else if (type == 1) {
                            resetSelection();
                            return;
                        }
                    }
                } else {
                    updateSelectedItem(true);
                }
                commandPanel.relayout();
                commandPanel.dirty = false;
                return;
            }
            if (d == itemQuestion) {
                boolean emptied = false;
                int focusIndex = -1;
                int focusOffset = 0;
                if (type == 0) {
                    BaseScreen.canvas.show(itemQuestion.previous);
                    Gate card = (Gate) commandDetail.entries.elementAt(commandDetail.selectedIndex);
                    short price = card.def.price;
                    Unit parent = commandPanel.unit;
                    if (commandPanelKind == 1) {
                        if (commandList.selectedIndex == 0) {
                            boolean added = parent.addItem(card);
                            Unit.gold -= price;
                            if (!added) {
                                Gate.inventory.addElement(card);
                                createOptionButton(BaseScreen.text(53) + "\n" + BaseScreen.format(55, BaseScreen.text(59)),
                                        commandPanel, commandPanel, 800, 0);
                            }
                            focusIndex = commandDetail.selectedIndex;
                            focusOffset = commandDetail.scrollOffset;
                        } else {
                            if ((Unit.gold += Gate.sellPrice(card)) >= 9999999) {
                                Unit.gold = 9999999;
                            }
                            parent.items.removeElement(card);
                            if (parent.items.size() == 0) {
                                emptied = true;
                            }
                        }
                        goldLabels[0].setText(null, String.valueOf(Unit.gold), centerX, -1);
                    } else if (commandPanelKind == 2) {
                        if (commandList.selectedIndex == 0) {
                            parent.items.addElement(card);
                            Gate.inventory.removeElementAt(commandDetail.selectedIndex);
                            if (Gate.inventory.size() == 0) {
                                emptied = true;
                            }
                        } else {
                            Gate.inventory.addElement(card);
                            parent.items.removeElement(card);
                            if (parent.items.size() == 0) {
                                emptied = true;
                            }
                        }
                    }
                    parent.refreshItems();
                    if (emptied) {
                        resetSelection();
                        commandList.selectedIndex = (commandList.selectedIndex + 1) % 2;
                    }
                    fillEntryArrays(commandPanel.unit, itemList(commandList.selectedIndex, parent), true, commandDetail);
                    commandDetail.setList(cardNames, cardIcons, cardDescriptions, true, 0, commandDetail.top, viewWidth,
                            commandDetail.height, 0, 0, cursorSprite, true);
                    if (focusIndex != -1) {
                        commandDetail.selectedIndex = focusIndex;
                        commandDetail.scrollOffset = focusOffset;
                    }
                    updateSelectedItem(!emptied);
                }
                itemQuestion = null;
                return;
            }
            if (d == commandPanel && type == 1) {
                if (commandPanel.unit != null) {
                    commandPanel.unit.refreshItems();
                }
                if (infoList != null) {
                    refreshInfo();
                }
                if (equipMenuPanel != null) {
                    equipMenuPanel.relayout();
                    equipMenuPanel.dirty = false;
                }
                commandList = null;
                commandDetail = null;
                goldLabels = null;
                commandPanel = null;
                clearDetailPanels();
                return;
            }
            if (d == infoPanel && type == 1) {
                infoList = null;
                infoTitle = null;
                infoBody = null;
                infoPanel = null;
                clearDetailPanels();
                return;
            }
            if (d == tradePanel && type == 1) {
                if (infoList != null) {
                    refreshInfo();
                }
                tradePanel.unit.refreshItems();
                tradePanel.otherUnit.refreshItems();
                combatSides = null;
                combatHeader = null;
                tradePanel = null;
                if (gameMode != 20) {
                    openCommandMenu(activeUnit);
                    if (battleMenuPanel != null) {
                        battleMenuPanel.cancelled = true;
                        return;
                    }
                }
                return;
            }
            if (d == combatHeader) {
                if (type != 2 && type != 3) {
                    if (type == 0) {
                        if (!combatSides[0].picked && !combatSides[1].picked) {
                            int side = combatSides[0].highlighted ? 1 : 0;
                            boolean resetOther = true;
                            if (combatSides[side].size >= 6) {
                                resetOther = false;
                            }
                            for (int i = 0; i < combatSides.length; i++) {
                                combatSides[i].highlighted = !combatSides[i].highlighted;
                                combatSides[i].picked = combatSides[i].highlighted;
                                if (combatSides[i].picked) {
                                    if (resetOther) {
                                        combatSides[i].resetSelection();
                                    }
                                    combatSides[i].active = true;
                                    combatHeader.selectedIndex = i;
                                } else {
                                    combatSides[i].active = false;
                                }
                            }
                            combatHeader.setFlag((byte) 1, true);
                        } else {
                            Unit source;
                            Unit target;
                            int srcIndex;
                            int destIndex;
                            if (combatHeader.selectedIndex == 0) {
                                source = tradePanel.otherUnit;
                                target = tradePanel.unit;
                                srcIndex = combatSides[1].selectedIndex;
                                destIndex = combatSides[0].selectedIndex;
                            } else {
                                source = tradePanel.unit;
                                target = tradePanel.otherUnit;
                                srcIndex = combatSides[0].selectedIndex;
                                destIndex = combatSides[1].selectedIndex;
                            }
                            // 0: moved to the end, 1: swapped, -1: nothing moved
                            int moveResult;
                            if (srcIndex >= 0 && srcIndex < source.items.size() && destIndex >= 0
                                    && destIndex <= target.items.size()) {
                                if (destIndex >= target.items.size()) {
                                    Gate card = (Gate) source.items.elementAt(srcIndex);
                                    target.items.addElement(card);
                                    source.items.removeElementAt(srcIndex);
                                    moveResult = 0;
                                } else {
                                    Gate card = (Gate) source.items.elementAt(srcIndex);
                                    Gate targetCard = (Gate) target.items.elementAt(destIndex);
                                    source.items.setElementAt(targetCard, srcIndex);
                                    target.items.setElementAt(card, destIndex);
                                    moveResult = 1;
                                }
                            } else {
                                moveResult = -1;
                            }
                            fillEntryArrays(tradePanel.unit, tradePanel.unit.items, true, combatSides[0]);
                            combatSides[0].setList(cardNames, cardIcons, cardDescriptions, true, 0, combatSides[0].top,
                                    viewWidth, combatSides[0].height, 0, 0, cursorSprite, true);
                            fillEntryArrays(tradePanel.otherUnit, tradePanel.otherUnit.items, true, combatSides[1]);
                            combatSides[1].setList(cardNames, cardIcons, cardDescriptions, true, 0, combatSides[1].top,
                                    viewWidth, combatSides[1].height, 0, 0, cursorSprite, true);
                            combatSides[0].highlighted = combatSides[1].highlighted = false;
                            combatSides[0].active = combatSides[1].active = false;
                            int previousSide = combatHeader.selectedIndex;
                            if (combatHeader.selectedIndex == 0 && combatSides[1].size > 0) {
                                combatHeader.selectedIndex = 1;
                            } else if (combatHeader.selectedIndex == 1 && combatSides[0].size > 0) {
                                combatHeader.selectedIndex = 0;
                            }
                            if (previousSide != combatHeader.selectedIndex) {
                                if (moveResult == 1) {
                                    combatSides[combatHeader.selectedIndex].selectedIndex = srcIndex;
                                }
                                int size = combatSides[combatHeader.selectedIndex].size;
                                if (moveResult == 0) {
                                    combatSides[combatHeader.selectedIndex].selectedIndex = (srcIndex - 1 + size) % size;
                                }
                            } else {
                                combatSides[combatHeader.selectedIndex].selectedIndex = destIndex;
                            }
                            int z = combatHeader.selectedIndex;
                            if (combatSides[z].selectedIndex >= combatSides[z].visibleRows) {
                                combatSides[z].scrollOffset = combatSides[z].selectedIndex - combatSides[z].visibleRows + 1;
                            }
                            combatSides[z].highlighted = combatSides[z].active = true;
                            combatSides[0].picked = combatSides[1].picked = false;
                            combatHeader.setFlag((byte) 1, false);
                        }
                    } else if (type == 1) {
                        if (combatSides[0].picked || combatSides[1].picked) {
                            BaseScreen.canvas.show(tradePanel);
                            int t = combatHeader.selectedIndex;
                            combatSides[t].picked = false;
                            combatSides[t].resetSelection();
                            combatSides[0].highlighted = combatSides[1].highlighted = false;
                            combatSides[0].active = combatSides[1].active = false;
                            int other = combatHeader.selectedIndex = combatHeader.selectedIndex == 0 ? 1 : 0;
                            combatSides[other].highlighted = combatSides[other].active = true;
                        }
                        combatHeader.setFlag((byte) 1, false);
                    }
                } else {
                    combatHeader.selectedIndex = combatSides[0].size != 0 && !combatSides[1].picked
                            ? combatHeader.selectedIndex : 1;
                    combatHeader.selectedIndex = combatSides[1].size != 0 && !combatSides[0].picked
                            ? combatHeader.selectedIndex : 0;
                    if (!combatSides[0].picked && !combatSides[1].picked && combatSides[0].size > 0
                            && combatSides[1].size > 0) {
                        for (int i = 0; i < combatSides.length; i++) {
                            combatSides[i].highlighted = combatSides[i].active = false;
                        }
                        combatSides[combatHeader.selectedIndex].highlighted = true;
                        combatSides[combatHeader.selectedIndex].active = true;
                    }
                }
                tradePanel.relayout();
                tradePanel.dirty = false;
                return;
            }
            if (d == battleMenuPanel && type == 1) {
                if (gameMode == 3) {
                    if (battleMenuPanel.cancelled) {
                        setGameMode((byte) 0);
                        activeUnit.finishAction();
                        endSelection();
                        clearDetailPanels();
                        battleMenuPanel = null;
                        return;
                    }
                    activeUnit.moveTo(moveFromX, moveFromY);
                    units = sortUnits(units);
                    beginUnitAction(activeUnit);
                    mapLoaded = true;
                }
                return;
            }
            if (d == cardPanel && type == 1) {
                cardPanel = null;
                return;
            }
            if (d == cardSelectPanel) {
                BaseScreen.canvas.refresh();
                int length = cardSlots.length;
                for (int i = 0; i < length; i++) {
                    cardSlots[i].shown = false;
                    cardSlots[i].animState = 3;
                    cardSlots[i].scrollOffset = 0;
                    cardSlots[i].selectedIndex = 0;
                    cardSlots[i].animFrame = 0;
                }
                if (type == 2) {
                    int next = index + 1;
                    if (next >= length) {
                        next = 0;
                    }
                    cardSlots[next].slideX = cardSlots[next].width;
                    cardSlots[next].slideStart = cardSlots[next].slideX - cardSlots[next].width;
                    cardSlots[next].animState = 0;
                    cardSlots[next].shown = true;
                    cardSlots[index].slideX = 0;
                    cardSlots[index].slideStart = cardSlots[index].slideX - cardSlots[next].width;
                    cardSlots[index].animState = 0;
                    return;
                }
                if (type == 3) {
                    int previous = index - 1;
                    if (previous < 0) {
                        previous = length - 1;
                    }
                    cardSlots[previous].slideX = -cardSlots[previous].width;
                    cardSlots[previous].slideStart = cardSlots[previous].slideX + cardSlots[previous].width;
                    cardSlots[previous].animState = 0;
                    cardSlots[previous].shown = true;
                    cardSlots[index].slideX = 0;
                    cardSlots[index].slideStart = cardSlots[index].slideX + cardSlots[previous].width;
                    cardSlots[index].animState = 0;
                }
                return;
            }
            if (cardSlots != null && d == cardSlots[2]) {
                if (type == 0) {
                    Gate card = (Gate) d.entries.elementAt(d.selectedIndex);
                    buildOptionRows(card, -1, false);
                    commandTarget.returnTo = cardDetailPanel;
                    commandTarget.attachTo(cardDetailPanel);
                    commandTarget.setFlag((byte) 0, false);
                    BaseScreen.canvas.show(commandTarget);
                }
                return;
            }
            if (d == cardDetailPanel) {
                cardDetailPanel = null;
                cardMenuPanel = null;
                cardSelectPanel = null;
                cardSlots = null;
                return;
            }
            if (d == activePanel) {
                if (type != 3 && type != 2) {
                    return;
                }
                refreshPanels(false, true);
                return;
            }
            if (d == commandTarget) {
                if (type == 0 && activePanel != null) {
                    Gate card = (Gate) activePanel.entries.elementAt(activePanel.selectedIndex);
                    selectedCard = card;
                    if (actionType != 3 && actionType != 4 && actionType != 5) {
                        if (actionType == 1) {
                            if (card.def.hasFlag(26)) {
                                clearGrid(attrMap, 0);
                                mapLoaded = true;
                                BaseScreen.canvas.show(this);
                                activeUnit.finishAction();
                                endSelection();
                                setGameMode((byte) 0);
                                cellMarker.setSequence(markerSequences[0]);
                                battleMenuPanel = null;
                                clearDetailPanels();
                                return;
                            }
                            startAction((byte) 2, Unit.itemStat(card, 4), Unit.itemStat(card, 5), (byte) 7);
                            return;
                        }
                        activeUnit.equip(card);
                        activePanel.entries.removeElementAt(activePanel.selectedIndex);
                        activePanel.entries.insertElementAt(card, 0);
                        refreshPanels(true, false);
                        if (Unit.itemStat(card, 7) == 5) {
                            return;
                        }
                        startAction((byte) 0, -1, -1, (byte) 6);
                        return;
                    }
                    String actionTitle = BaseScreen.text(50);
                    if (actionType == 4) {
                        actionTitle = BaseScreen.text(49);
                    } else if (actionType == 3) {
                        actionTitle = BaseScreen.text(48);
                    }
                    itemActionConfirm = createButtonRow(null,
                            BaseScreen.format(68, new String[]{actionTitle, card.def.name}), null, d);
                    return;
                }
                clearDetailPanels();
                return;
            }
            if (d == itemActionConfirm) {
                if (type == 0) {
                    if (actionType == 3) {
                        Unit.useItem(activeUnit, selectedCard, true);
                        activeUnit.finishAction();
                        BaseScreen.canvas.show(this);
                        endSelection();
                        gameMode = 0;
                        showMenuMessage();
                        itemActionConfirm = null;
                        cardPanel = null;
                        battleMenuPanel = null;
                        clearDetailPanels();
                        return;
                    }
                    if (actionType == 4) {
                        activeUnit.equip(selectedCard);
                        activeUnit.refreshItems();
                        if (activePanel != null) {
                            activePanel.entries.removeElementAt(activePanel.selectedIndex);
                            activePanel.entries.insertElementAt(selectedCard, 0);
                        }
                    } else if (actionType == 5) {
                        activeUnit.removeItem(selectedCard, true, false);
                        activePanel.entries = activeUnit.items;
                        if (activeUnit.items.size() <= 0) {
                            itemActionConfirm = null;
                            cardPanel = null;
                            clearDetailPanels();
                            openCommandMenu(activeUnit);
                            return;
                        }
                    }
                    refreshPanels(true, true);
                    BaseScreen.canvas.show(itemActionConfirm.previous);
                }
                itemActionConfirm = null;
                return;
            }
            if (d == closePanel) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                }
                return;
            }
            if (d == optionsMenu) {
                if (type == 1) {
                    boolean music = DisplayManager.settings[0];
                    boolean changed = false;
                    for (int i = 0; i < optionRows.length; i++) {
                        boolean enabled = optionRows[i].selectedIndex == 0;
                        if (enabled != DisplayManager.settings[i]) {
                            DisplayManager.settings[i] = enabled;
                            changed = true;
                        }
                    }
                    if (changed) {
                        DisplayManager.saveRecord("firevs2", 0, buildSettingsBytes());
                        if (music != DisplayManager.settings[0]) {
                            if (!DisplayManager.settings[0]) {
                                DisplayManager.stopMusic();
                                return;
                            }
                            if (menuMode == 11) {
                                DisplayManager.playMusic(musicTrack(), 0);
                                return;
                            }
                            if (menuMode == 4) {
                                DisplayManager.playMusic(0, 0);
                                return;
                            }
                        }
                    }
                    optionsMenu = null;
                    optionRows = null;
                }
                return;
            }
            if (d == overwriteConfirm) {
                if (type == 0) {
                    saveSlot(slotListPanel.selectedIndex, true);
                }
                overwriteConfirm = null;
                return;
            }
            if (d == saveSlotMenu) {
                if (type == 0) {
                    int t = slotListPanel.selectedIndex;
                    if (fireFlags[t] == -1) {
                        saveSlot(t, true);
                        return;
                    }
                    overwriteConfirm = createButtonRow(null, BaseScreen.text(92), d.returnTo, d);
                    return;
                }
                saveSlotMenu = null;
                slotListPanel = null;
                slotDetailPanel = null;
                return;
            }
            if (d == loadSlotPanel) {
                if (type == 0) {
                    int t = slotListPanel.selectedIndex;
                    byte[] s = null;
                    try {
                        s = DisplayManager.loadRecord("firevs2", slotListPanel.selectedIndex + 2);
                    } catch (Exception re) {
                    }
                    if (s != null) {
                        archiveIndex = (byte) t;
                        applyState(s, true);
                    }
                    return;
                }
                loadSlotPanel = null;
                slotListPanel = null;
                slotDetailPanel = null;
                return;
            }
            if (d == slotListPanel) {
                if (type != 2 && type != 3) {
                    return;
                }
                slotDetailPanel.setText(null, fireNames[index], viewWidth,
                        (Dialog.padding << 1) + DisplayManager.lineHeight * 3 + 2);
                slotDetailPanel.relayout();
                return;
            }
            if (d == saveQuitConfirm) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    quickSaved = true;
                    exitRequested = true;
                    saveSlot(-1, false);
                    battleMenuPanel = null;
                }
                saveQuitConfirm = null;
                return;
            }
            if (d == saveConfirm) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    quickSaved = true;
                    saveSlot(-1, false);
                    battleMenuPanel = null;
                }
                saveConfirm = null;
                return;
            }
            if (d == continueConfirm) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    byte[] t = cachedSave;
                    if (t == null) {
                        t = DisplayManager.loadRecord("firevs2", 1);
                    }
                    applyState(t, false);
                    battleMenuPanel = null;
                }
                continueConfirm = null;
                return;
            }
            if (d == pageLabel) {
                if (type != 2 && type != 3) {
                    return;
                }
                if (listMode == 1) {
                    pageText.setText(null, BaseScreen.text(index + 78), viewWidth, pageText.height);
                } else if (listMode == 4) {
                    String text = ((Flag) Cell.flagList.elementAt(index)).description();
                    pageText.setContent(null, null, text, viewWidth, pageText.height, (byte) 2);
                }
                pageText.relayout();
                return;
            }
            if (d == pageBar) {
                if (type == 0) {
                    Flag flag = (Flag) Cell.flagList.elementAt(pageLabel.selectedIndex);
                    if (flag != null) {
                        flag.state = 1;
                        BaseScreen.canvas.show(pageBar.owner);
                        addButton(BaseScreen.text(51) + BaseScreen.text(115), flag.rewardText);
                    }
                }
                Cell.flagList = null;
                pageBar = null;
                pageLabel = null;
                pageText = null;
                return;
            }
            if (d == endTurnConfirm) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    endPhase();
                    battleMenuPanel = null;
                }
                endTurnConfirm = null;
                return;
            }
            if (d == mainMenuConfirm) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    returnToTitle();
                    battleMenuPanel = null;
                }
                mainMenuConfirm = null;
                return;
            }
            if (d == confirmPanel) {
                if (type == 0) {
                    showDialogHost(1);
                    BaseScreen.canvas.setState((byte) -1);
                }
                confirmPanel = null;
                return;
            }
            if (d == null) {
                if (type == 0) {
                    BaseScreen.canvas.setState((byte) 3);
                }
                exitPanel = null;
                return;
            }
            if (d.kind == 7) {
                BaseScreen.canvas.show(this);
                BaseScreen.canvas.refresh();
                return;
            }
            if (action == null || type != 0) {
                return;
            }
            if (action.equals(BaseScreen.text(34))) {
                confirmPanel = createButtonRow(null, BaseScreen.format(68, new String[]{action, ""}), null, d);
                return;
            }
            if (action.equals(BaseScreen.text(32))) {
                optionsMenu = buildOptionsMenu(d, (byte) 0);
                return;
            }
            if (action.equals(BaseScreen.text(33))) {
                String goal = BaseScreen.text(77);
                setupPageBar(BaseScreen.text(33), goal, (byte) 3, d);
                return;
            }
            if (action.equals(BaseScreen.text(153))) {
                setupPageBar(BaseScreen.text(153), BaseScreen.text(154), (byte) 2, d);
                return;
            }
            if (action.equals(BaseScreen.text(35))) {
                setupPageBar(BaseScreen.text(35), BaseScreen.text(78), (byte) 1, d);
                return;
            }
            if (action.equals(BaseScreen.text(31))) {
                BaseScreen.canvas.show(this);
                resetState(true);
                archiveIndex = -1;
                worldStoreSize = 0;
                currentLevel = 0;
                pageIndex = 0;
                menuSelection = -1;
                touchState = 0;
                totalTurns = 1;
                actionCounts[0] = 0;
                flags = 0;
                Cell.reset();
                Flag.reset();
                busy = true;
                prepareMapView();
                BaseScreen.canvas.reset();
                enterWorldMap(true);
                menuIndex = 0;
                busy = false;
                return;
            }
            if (action.equals(BaseScreen.text(101))) {
                Cell.shopUnits = Cell.shopUnitsFor(currentLevel);
                buildUnitListPanel(d, Cell.shopUnits);
            }
            if (action.equals(BaseScreen.text(115))) {
                Cell.flagList = Cell.flagsFor(currentLevel);
                setupPageBar(BaseScreen.text(115), ((Flag) Cell.flagList.elementAt(0)).description(), (byte) 4, d);
                pageBar.setFlag((byte) 0, true);
                pageBar.relayout();
            }
            if (action.equals(BaseScreen.text(72))) {
                endTurnConfirm = createButtonRow(null, BaseScreen.format(68, new String[]{action, ""}), null, d);
                return;
            }
            if (action.equals(BaseScreen.text(73))) {
                if (closePanel != null) {
                    closePanel.setFlag((byte) 0, false);
                    closePanel.attachTo(d);
                    compactHeight(closePanel);
                    BaseScreen.canvas.show(closePanel);
                }
                return;
            }
            if (action.equals(BaseScreen.text(90))) {
                saveSlotMenu = buildSlotMenu(action, (byte) 0);
                saveSlotMenu.attachTo(d);
                BaseScreen.canvas.show(saveSlotMenu);
                return;
            }
            if (action.equals(BaseScreen.text(28))) {
                saveQuitConfirm = createButtonRow(null, BaseScreen.text(127), null, d);
                DisplayManager.postEvent("   ");
                return;
            }
            if (action.equals(BaseScreen.text(151))) {
                saveConfirm = createButtonRow(null, BaseScreen.format(68, new String[]{BaseScreen.text(151), ""}), null, d);
                return;
            }
            if (action.equals(BaseScreen.text(30))) {
                loadSlotPanel = buildSlotMenu(action, (byte) 0);
                loadSlotPanel.attachTo(d);
                BaseScreen.canvas.show(loadSlotPanel);
                return;
            }
            if (action.equals(BaseScreen.text(29))) {
                if (menuMode == 4) {
                    BaseScreen.canvas.show(this);
                    byte[] s = cachedSave;
                    if (s == null) {
                        s = DisplayManager.loadRecord("firevs2", 1);
                    }
                    if (!cheatUnlocked) {
                        DisplayManager.postEvent("   ");
                    }
                    applyState(s, false);
                    return;
                }
                continueConfirm = createButtonRow(null, BaseScreen.format(68, new String[]{action, ""}), null, d);
                return;
            }
            if (action.equals(BaseScreen.text(63))) {
                buildInfoPanel((byte) 1);
                return;
            }
            if (action.equals(BaseScreen.text(58))) {
                buildInfoPanel((byte) 0);
                return;
            }
            if (action.equals(BaseScreen.text(119))) {
                Dialog owner = d;
                resetRoster();
                rosterPanel = new Dialog((byte) 15, 15, 15);
                rosterPanel.maxHeight = screenHeight;
                Dialog title = createLabel(BaseScreen.text(119));
                rosterPanel.add(title, 0, 0, 0);
                int listTop = 0 + title.height;
                rosterListPanel = new Dialog((byte) 1, 14, 15);
                updateRosterInfo();
                rosterListPanel.active = false;
                rosterListPanel.framed = false;
                rosterListPanel.textColor = DisplayManager.textColor;
                rosterListPanel.borderColor = DisplayManager.listBorderColor;
                rosterListPanel.fillColor = DisplayManager.listFillColor;
                rosterPanel.add(rosterListPanel, 0, listTop, 0);
                int detailTop = listTop + rosterListPanel.height;
                rosterDetail = new Dialog((byte) 11, 12, 15);
                rosterDetail.setList(buildRosterLabels(), null, null, true, 0, detailTop, screenWidth,
                        screenHeight - detailTop, 0, 0, null, true);
                rosterDetail.framed = false;
                rosterDetail.fillColor = DisplayManager.backgroundColor;
                rosterDetail.borderColor = DisplayManager.backgroundColor;
                rosterPanel.add(rosterDetail, 0, detailTop, 0);
                rosterPanel.modal = true;
                rosterPanel.attachTo(owner);
                rosterPanel.setFlag((byte) 1, true);
                rosterPanel.setFlag((byte) 0, true);
                BaseScreen.canvas.show(rosterPanel);
                return;
            }
            if (action.equals(BaseScreen.text(74))) {
                mainMenuConfirm = createButtonRow(null, BaseScreen.format(68, new String[]{action, ""}), null, d);
                return;
            }
            if (action.equals(BaseScreen.text(42))) {
                showCommandPanel(collectTargets(activeUnit, (byte) 0), (byte) 2, true, d);
                return;
            }
            if (action.equals(BaseScreen.text(43))) {
                showCommandPanel(collectTargets(activeUnit, (byte) 2), (byte) 1, false, d);
                return;
            }
            if (action.equals(BaseScreen.text(48))) {
                showCommandPanel(filterByRelation(activeUnit, activeUnit.items, (byte) 3), (byte) 3, false, d);
                return;
            }
            if (action.equals(BaseScreen.text(49))) {
                showCommandPanel(filterByRelation(activeUnit, activeUnit.items, (byte) 4), (byte) 4, true, d);
                return;
            }
            if (action.equals(BaseScreen.text(50))) {
                showCommandPanel(filterByRelation(activeUnit, activeUnit.items, (byte) 5), (byte) 5, false, d);
                return;
            }
            if (action.equals(BaseScreen.text(45))) {
                startAction((byte) 3, 1, 1, (byte) 9);
                return;
            }
            if (action.equals(BaseScreen.text(44))) {
                buildDetailPanel(activeUnit, d);
                return;
            }
            if (action.equals(BaseScreen.text(46))) {
                Unit unit = activeUnit;
                int count = 0;
                byte[] menu = new byte[skillLabels.length];
                if (filterByRelation(unit, unit.items, (byte) 3).size() > 0) {
                    count++;
                    menu[0] = 0;
                }
                if (filterByRelation(unit, unit.items, (byte) 4).size() > 0) {
                    menu[count++] = 1;
                }
                if (filterByRelation(unit, unit.items, (byte) 5).size() > 0) {
                    menu[count++] = 2;
                }
                byte[] shownMenu = new byte[count];
                System.arraycopy(menu, 0, shownMenu, 0, count);
                cardPanel = createMenu(shownMenu, skillLabels, activeUnit.sprite, d);
                return;
            }
            if (action.equals(BaseScreen.text(41)) || action.equals(BaseScreen.text(47))) {
                BaseScreen.canvas.show(this);
                if (action.equals(BaseScreen.text(41))) {
                    visiting = true;
                    // a chest tile needs the advanced chest feature
                    if ((tileMap[cursorRow][cursorCol] & 0xff) == 126 && !isUnlockedLevel(10)) {
                        addButton("",
                                "\u65e0\u6cd5\u6253\u5f00\uff0c\u8bf7\u5148\u5f00\u542f\u9ad8\u7ea7\u5b9d\u7bb1\u529f\u80fd\uff01");
                        visiting = false;
                    }
                }
                waitedOrVisited = true;
                activeUnit.finishAction();
                endSelection();
                hoverUnit = pieceAt(cursorCol, cursorRow);
                gameMode = 0;
                showMenuMessage();
                return;
            }
            if (action.equals(BaseScreen.text(128))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(2)) {
                    addButton("Cheat", "\u7b49\u7ea7\u4e0a\u9650\u5f00\u653e\u523040\u7ea7\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(129))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(3)) {
                    addButton("Cheat", "\u53cc\u500d\u7ecf\u9a8c\u529f\u80fd\u542f\u52a8\uff0c\u6c38\u4e45\u6709\u6548\uff01\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(130))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(4)) {
                    int goldget = 50000;
                    Unit.addGold(50000);
                    addButton(BaseScreen.text(51), goldget + BaseScreen.text(52));
                }
                return;
            }
            if (action.equals(BaseScreen.text(131))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(5)) {
                    for (int i = 0; i < Gate.inventory.size(); i++) {
                        Gate card = (Gate) Gate.inventory.elementAt(i);
                        card.uses = card.def.maxUses;
                    }
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = (Unit) units.elementAt(i);
                        if (unit != null && unit.side != 2) {
                            for (int j = 0; j < unit.items.size(); j++) {
                                Gate card = (Gate) unit.items.elementAt(j);
                                card.uses = card.def.maxUses;
                            }
                        }
                    }
                    addButton("Cheat", "\u60a8\u6240\u6709\u6b66\u5668\u8010\u4e45\u5df2\u4fee\u590d\uff01\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(132))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(6)) {
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = (Unit) units.elementAt(i);
                        if (unit != null && unit.side != 2 && unit.hp != unit.stats[6]) {
                            unit.hp = unit.stats[6];
                            if (pieceAt(unit.col, unit.row) == null) {
                                unit.state = 0;
                                unit.addStatus((byte) 1);
                                Effect effect = Effect.create(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 39);
                                effectList.addElement(effect);
                            }
                        }
                    }
                    addButton("Cheat", "");
                }
                return;
            }
            if (action.equals(BaseScreen.text(133))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(7)) {
                    addButton("Cheat", "\u60a8\u83b7\u5f97\u5347\u7ea7100\u6210\u957f\u7387,\u6c38\u4e45\u6709\u6548\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(134))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(8)) {
                    addButton("Cheat", "\u5408\u6210\u6210\u529f\u7387\u63d0\u5347\u81f3100%,\u6c38\u4e45\u6709\u6548\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(136))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(10)) {
                    addButton("Cheat", "\u60a8\u5df2\u5f00\u901a\u9ad8\u7ea7\u5b9d\u7bb1,\u6c38\u4e45\u6709\u6548\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(137))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(11)) {
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = (Unit) units.elementAt(i);
                        if (unit.side == 0 && !unit.hasStatus((byte) 1)) {
                            if (unit.level != Unit.levelCap() - 1) {
                                boolean leveled = false;
                                if (unit.exp + 100 >= 100) {
                                    leveled = true;
                                }
                                Dialog levelupPanel = buildLevelNotice(unit.exp, 100, unit);
                                Command nc = new Command();
                                nc.opcode = -99;
                                ActorScript so = new ActorScript((byte) 2);
                                so.focus = unit;
                                so.request = levelupPanel;
                                nc.pending = so;
                                Command.queue.addElement(nc);
                                unit.exp = (byte) ((unit.exp + 100) % 100);
                                if (leveled) {
                                    queueLevelUp(unit, false);
                                }
                            }
                        }
                    }
                    addButton("Cheat", "All player level up\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(138))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(12)) {
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = (Unit) units.elementAt(i);
                        if (unit.side == 0) {
                            unit.state = 0;
                        }
                    }
                    addButton("Cheat", "\u6240\u6709\u6211\u65b9\u4eba\u5458\u5df2\u6062\u590d\u884c\u52a8\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(139))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(13)) {
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = (Unit) units.elementAt(i);
                        if (unit.side == 2 && unit.hp != 0) {
                            unit.hp = 1;
                        }
                    }
                    addButton("Cheat", "All the enemy  HP1\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(152))) {
                BaseScreen.canvas.show(this);
                if (launchDialog(14)) {
                    addButton("Cheat", "");
                    cheatEnabled = true;
                }
                return;
            }
            if (action.equals("修改器")) {
                BaseScreen.canvas.show(this);
                if (launchDialog(15)) {
                    cheatUnlocked = true;
                    cheatEnabled = true;
                    addButton("Cheat", "\u8d2d\u4e70\u4fee\u6539\u5668\u6210\u529f\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(146))) {
                BaseScreen.canvas.show(this);
                showDialogHost(0);
                return;
            }
            if (action.equals(BaseScreen.text(147))) {
                buildModifierMenu();
                return;
            }
            if (d == notEnoughPanel) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    if (launchDialog(4)) {
                        int amount = 50000;
                        Unit.addGold(50000);
                        addButton(BaseScreen.text(51), amount + BaseScreen.text(52));
                    }
                }
                notEnoughPanel = null;
            }
            if (action.equals(BaseScreen.text(140))) {
                computeScore();
                achievementPanel = new Dialog((byte) 10, 15, 15);
                StringBuffer bf = new StringBuffer();
                bf.append("\u60a8\u5f53\u524d\u7684\u6210\u5c31\uff1a" + achievementScore);
                bf.append("\n");
                bf.append("[Rules]");
                bf.append("\n");
                bf.append("");
                bf.append("\n");
                bf.append("");
                bf.append("\n");
                bf.append("");
                bf.append("\n");
                bf.append("");
                bf.append("\n");
                bf.append("");
                bf.append("\n");
                bf.append("");
                bf.append("\n");
                bf.append("");
                bf.append("\n");
                bf.append("");
                bf.append("\n");
                bf.append("\u652f\u7ebf\u4efb\u52a1\u5168\u901a\u8fc7 200");
                bf.append("\n");
                bf.append("\u603b\u56de\u5408\u6570\u5c11\u4e8e300 240");
                bf.append("\n");
                bf.append("");
                bf.append("\n");
                bf.append("[Press OK upload socre]");
                achievementPanel.setContent(null, null, bf.toString(), viewWidth, screenHeight, (byte) 3);
                achievementPanel.setFlag((byte) 0, true);
                achievementPanel.attachTo(d);
                BaseScreen.canvas.show(achievementPanel);
            }
            if (d != achievementPanel) {
                return;
            }
            if (type == 0) {
                BaseScreen.canvas.show(this);
                String msg = "" + achievementScore
                        + "\u6210\u5c31\u4e86,\u60f3\u77e5\u9053\u4f60\u7684\u6210\u5c31\u6392\u5728\u591a\u5c11\u4eba\u524d\u9762\u5417?\u8fd8\u4e0d\u8d76\u5feb\u4e0a\u4f20\u6210\u5c31?\u67e5\u8be2\u6210\u5c31\u6392\u540d,\u8bf7\u5230www.ranking.example\u67e5\u8be2.";
                String title = BaseScreen.text(140);
                String score = "" + achievementScore;
                BaseScreen.canvas.pause();
                SettingsStore.scoreBoard.upload(GameMIDlet.instance, BaseScreen.canvas, msg, "", score, title);
                DisplayManager.display.setCurrent(BaseScreen.canvas);
                BaseScreen.canvas.resume();
            }
            achievementPanel = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void buildModifierMenu() {
        Vector vector = new Vector();
        if (!isUnlockedLevel(15)) {
            vector.addElement("修改器");
            if (!isUnlockedLevel(2))
                vector.addElement(text(128));
            if (!isUnlockedLevel(3))
                vector.addElement(text(129));
            vector.addElement(text(131));
            vector.addElement(text(132));
            if (!isUnlockedLevel(7))
                vector.addElement(text(133));
            if (!isUnlockedLevel(8))
                vector.addElement(text(134));
            if (!isUnlockedLevel(10))
                vector.addElement(text(136));
            vector.addElement(text(137));
            vector.addElement(text(138));
            vector.addElement(text(139));
            if (!isUnlockedLevel(14))
                vector.addElement(text(152));
        } else {
            vector.addElement(text(131));
            vector.addElement(text(132));
            vector.addElement(text(137));
            vector.addElement(text(138));
            vector.addElement(text(139));
        }
        String[] labels = new String[vector.size()];
        vector.copyInto(labels);
        createLabelList(this, labels, null);
    }

    private void paintLoading(Graphics graphics) {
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
        DisplayManager.drawText(graphics, text(27), 0, screenHeight - 6, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(DisplayManager.barOuterColor);
        graphics.fillRect(0, screenHeight - 6, screenWidth + 4, 5);
        graphics.setColor(DisplayManager.barMiddleColor);
        graphics.fillRect(0, screenHeight - 6 + 1, screenWidth + 4, 3);
        graphics.setColor(DisplayManager.barInnerColor);
        graphics.fillRect(0, screenHeight - 6 + 2, screenWidth + 4, 1);
    }

    private void paintSoftKeys(Graphics graphics) {
        if (canvas.showLeftKey)
            drawButtonStrip(graphics, 0, canvas.leftKeyFrame, screenHeight);
        if (canvas.showRightKey)
            drawButtonStrip(graphics, 1, canvas.rightKeyFrame, screenHeight);
    }

    public final void drawButtonStrip(Graphics graphics, int side, int frame, int y) {
        int x = 0;
        int anchor = 0;
        if (side == 0) {
            anchor = Graphics.BOTTOM | Graphics.LEFT;
        } else if (side == 1) {
            x = screenWidth;
            anchor = Graphics.BOTTOM | Graphics.RIGHT;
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
        if (canvas.current != this)
            return;
        canvas.clearCommands();
        switch (this.menuMode) {
            case 8:
                canvas.setCommands(text(5), null);
                return;
            case 11:
                if (this.sideControl[this.phaseSide] != 1)
                    return;
                switch (this.gameMode) {
                    case 0:
                        canvas.setCommands(text(6), null);
                        return;
                    case 20:
                        canvas.setCommands(text(3), null);
                        return;
                    case 1:
                    case 6:
                    case 7:
                    case 9:
                    case 21:
                    case 22:
                        canvas.setCommands(text(3), text(4));
                        return;
                }
                return;
            case 29:
            case 32:
            case 36:
                canvas.setCommands(null, text(4));
                return;
            case 34:
                canvas.setCommands(text(97), text(98));
                return;
        }
    }

    public final void drawLetters(Graphics graphics, int frame, int x, int y, int anchor) {
        this.labelActor.drawFrame(graphics, frame, x, y, anchor);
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
                    str = String.valueOf(Unit.attackValue(attacker, attacker.weapon, target, false));
                if (b == 1)
                    str = String.valueOf(Unit.criticalValue(attacker, attacker.weapon, target));
                if (b == 2)
                    str = String.valueOf(Unit.hitValue(attacker, attacker.weapon, target));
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
        drawLetters(graphics, 8, 0, top, Graphics.TOP | Graphics.LEFT);
        DisplayManager.drawSmallText(graphics, labels[0], 26, top + 6, 0, Graphics.VCENTER | Graphics.LEFT);
        int left = column + 0;
        drawLetters(graphics, 10, left, top, Graphics.TOP | Graphics.LEFT);
        left += 26;
        DisplayManager.drawSmallText(graphics, labels[1], left, top + 6, 0, Graphics.VCENTER | Graphics.LEFT);
        int right = 0 + (column << 1);
        drawLetters(graphics, 9, right, top, Graphics.TOP | Graphics.LEFT);
        right += 26;
        DisplayManager.drawSmallText(graphics, labels[2], right, top + 6, 0, Graphics.VCENTER | Graphics.LEFT);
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
        canvas.refresh();
    }

    private static byte[] buildSettingsBytes() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte mask = 0;
        for (int i = 0; i < DisplayManager.settings.length; i++) {
            if (DisplayManager.settings[i])
                mask |= 1 << i;
        }
        dataOutputStream.writeByte(mask);
        for (byte b = 0; b < 2; b++) {
            dataOutputStream.writeByte(fireFlags[b]);
            dataOutputStream.writeByte(fireTypes[b]);
            dataOutputStream.writeByte(fireOptions[b]);
        }
        dataOutputStream.writeBoolean(quickSaved);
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
        for (int i = 0; i < DisplayManager.settings.length; i++)
            DisplayManager.settings[i] = ((mask & 1 << i) != 0);
        for (byte b = 0; b < 2; b++) {
            fireFlags[b] = dataInputStream.readByte();
            fireTypes[b] = dataInputStream.readByte();
            fireOptions[b] = dataInputStream.readByte();
        }
        quickSaved = dataInputStream.readBoolean();
        DisplayManager.optionLevel = dataInputStream.readByte();
        dataInputStream.close();
    }

    private static String buildLabel(int level, boolean withPrefix, int flags) {
        String name = Cell.getName((byte) level), prefix = "";
        if ((flags & 0x10) != 0 && withPrefix)
            prefix = text(23) + "\n";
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
        dataOutputStream.writeByte(this.totalTurns);
        dataOutputStream.writeByte(this.touchState);
        dataOutputStream.writeByte(this.pageIndex);
        dataOutputStream.writeByte(this.currentLevel);
        for (int i = 0; i < Cell.entries.length; i++) {
            if (Cell.entries[i] == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(Cell.entries[i].state);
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
            dataOutputStream.writeByte(this.turn);
            // bits of the event sequences that have ended (op 42), so a resume does not run them again
            for (int i = 0; Level.sequences != null && i < Level.sequences.length; i++)
                if (!Level.sequences[i].enabled)
                    this.actionCounts[1] |= 1 << i;
            dataOutputStream.writeInt(this.actionCounts[1]);
            dataOutputStream.writeInt(this.actionCounts[2]);
        }
        dataOutputStream.writeInt(Unit.gold);
        dataOutputStream.writeByte(Gate.inventory.size());
        for (int size = Gate.inventory.size(), index = 0; index < size; index++) {
            Gate gate = (Gate) Gate.inventory.elementAt(index);
            dataOutputStream.writeByte(gate.def.typeId);
            dataOutputStream.writeByte(gate.uses);
        }
        dataOutputStream.writeByte(this.units.size());
        for (int size = this.units.size(), index = 0; index < size; index++) {
            Unit unit = (Unit) this.units.elementAt(index);
            dataOutputStream.writeByte(unit.id);
            dataOutputStream.writeByte(unit.info.id);
            dataOutputStream.writeByte(unit.level);
            dataOutputStream.writeByte(unit.exp);
            dataOutputStream.writeByte(unit.side);
            dataOutputStream.writeByte(unit.hp);
            dataOutputStream.write(unit.stats);
            if (unit.weapon == null) {
                dataOutputStream.writeByte(-1);
            } else {
                dataOutputStream.writeByte(unit.weapon.def.typeId);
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
            dataOutputStream.writeShort(unit.status);
            dataOutputStream.writeByte(unit.items.size());
            for (int i = 0; i < unit.items.size(); i++) {
                Gate gate = (Gate) unit.items.elementAt(i);
                dataOutputStream.writeByte(gate.def.typeId);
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
        dataOutputStream.writeByte(this.worldStoreSize);
        if (this.worldStoreData == null) {
            dataOutputStream.writeByte(-1);
        } else {
            dataOutputStream.writeByte(this.worldStoreData.length);
            dataOutputStream.write(this.worldStoreData);
        }
        byte[] data = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        return data;
    }

    private void loadState(byte[] data, boolean slotSave) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        this.menuSelection = dataInputStream.readByte();
        startLevel(this.menuSelection, true, false, slotSave);
        if (!slotSave) {
            this.cursorCol = dataInputStream.readByte();
            this.cursorRow = dataInputStream.readByte();
        }
        byte version = dataInputStream.readByte();
        this.flags = dataInputStream.readByte();
        this.totalTurns = dataInputStream.readByte();
        this.touchState = dataInputStream.readByte();
        if (version >= 1)
            this.pageIndex = dataInputStream.readByte();
        this.currentLevel = dataInputStream.readByte();
        for (int i = 0; i < Cell.entries.length; i++) {
            byte value = dataInputStream.readByte();
            if (Cell.entries[i] != null)
                Cell.entries[i].state = value;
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
            this.turn = dataInputStream.readByte();
            this.actionCounts[1] = dataInputStream.readInt();
            this.actionCounts[2] = dataInputStream.readInt();
            for (int i = 0; Level.sequences != null && i < Level.sequences.length; i++)
                if ((this.actionCounts[1] & 1 << i) != 0)
                    Level.sequences[i].enabled = false;
        }
        Unit.gold = dataInputStream.readInt();
        byte poolCount = dataInputStream.readByte();
        for (byte b = 0; b < poolCount; b++) {
            Gate gate = Gate.create(dataInputStream.readByte(), dataInputStream.readByte());
            Gate.inventory.addElement(gate);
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
            short status = dataInputStream.readShort();
            Unit unit = Unit.create(characterId, classId, team, homeCol, homeRow);
            Unit.register(unit);
            unit.level = level;
            unit.exp = experience;
            unit.hp = hp;
            unit.stats = stats;
            unit.col = col;
            unit.row = row;
            unit.refresh();
            unit.state = state;
            unit.status = status;
            if (companionId != -1 && unit.companion != null)
                unit.companion.id = companionId;
            byte ownedCount = dataInputStream.readByte();
            for (int i = 0; i < ownedCount; i++) {
                byte typeId = dataInputStream.readByte();
                Gate gate = Gate.create(typeId, dataInputStream.readByte());
                unit.items.addElement(gate);
                if (equippedId >= 0 && equippedId == typeId)
                    unit.weapon = gate;
            }
            unit.refreshItems();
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
        this.worldStoreSize = dataInputStream.readByte();
        byte itemLength = dataInputStream.readByte();
        if (itemLength > 0) {
            this.worldStoreData = new byte[itemLength];
            dataInputStream.read(this.worldStoreData);
        }
        dataInputStream.close();
        if (slotSave)
            return;
        setCursor(this.cursorCol, this.cursorRow);
        this.units = sortUnits(this.units);
        DisplayManager.playMusic(musicTrack(), 0);
    }

    private void applyState(byte[] data, boolean slotSave) throws IOException {
        if (data == null)
            return;
        this.loadSlotPanel = null;
        this.slotListPanel = null;
        this.slotDetailPanel = null;
        canvas.show(this);
        this.busy = true;
        flushQueue();
        canvas.refresh();
        if (slotSave) {
            Level.clear();
            loadState(data, true);
            enterWorldMap(false);
            this.menuOpen = true;
            this.showCursor = true;
        } else {
            boolean wasOnTitle = (this.menuMode == 4);
            byte previousSelection = this.menuSelection;
            prepareMapView();
            loadState(data, false);
            if (wasOnTitle || previousSelection != this.menuSelection)
                loadTileImages();
            renderMap();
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
            canvas.show(this);
            this.savedMenuMode = this.menuMode;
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
        String str = text(27);
        if (this.menuMode == 17)
            str = text(86);
        int x = screenWidth - 100 >> 1;
        int y = centerY + 10;
        graphics.setColor(DisplayManager.textColor);
        Sprite portrait = null;
        if (this.portraitCache != null) {
            for (int i = 0; i < this.portraitCache.length; i++) {
                if (this.portraitCache[i] != null)
                    portrait = this.portraitCache[i];
            }
        }
        if (portrait != null) {
            portrait.drawWithFlags(graphics, x, y, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(str, x + portrait.width + 3, y, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawString(str, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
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
            String str = text(91);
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
        this.slotDetailPanel.alignment = 1;
        this.slotDetailPanel.margin = 12;
        Dialog root = new Dialog((byte) 15, 15, 15);
        root.maxHeight = this.screenHeight;
        Dialog backdrop = new Dialog((byte) 10, 15, 15);
        backdrop.setText(null, null, this.viewWidth, this.screenHeight);
        backdrop.fillColor = DisplayManager.panelColor;
        backdrop.borderColor = DisplayManager.panelColor;
        root.background = backdrop;
        int y = (this.screenHeight - this.slotListPanel.height - this.slotDetailPanel.height) / 2;
        Dialog titlePanel = new Dialog((byte) 10, 0, 15);
        titlePanel.setText(null, title, this.viewWidth, -1);
        titlePanel.borderColor = DisplayManager.titleBorderColor;
        titlePanel.fillColor = DisplayManager.titleFillColor;
        titlePanel.selectable = false;
        if (compact == 0) {
            root.add(titlePanel, 0, 0, 0);
            y += titlePanel.height / 2;
        }
        root.add(this.slotListPanel, 0, y, 0);
        y += this.slotListPanel.height;
        root.add(this.slotDetailPanel, 0, y, 20);
        root.modal = true;
        root.setFlag((byte) 0, true);
        return root;
    }

    /** 图片资源。 */
    public Sprite headerPicture;
    /** 图片资源。 */
    public Sprite footerPicture;
    /** 图片资源。 */
    public Sprite iconPicture;

    /** 演员：选中标记。 */
    public Actor selectionActor;
    /** 演员：范围显示。 */
    public Actor rangeActor;
    /** 演员：路径显示。 */
    public Actor pathActor;
    /** 演员：效果显示。 */
    public Actor effectActor;
    /** 计数值。 */
    public int stepCount;
    /** 基础值。 */
    public static byte baseLevel = 38;
    /** 头像面板高度。 */
    private int panelHeight;
    /** 文本行高。 */
    private int lineHeight;
    /** 最高评分。 */
    private int maxScore;

    /**
     * 显示一段提示文本；给出单位时同时弹出单位信息并显示其头像。
     *
     * @param pieceInfo 单位，可为 null
     * @param msg       待显示文本
     */
    public final void showPieceInfo( Unit pieceInfo, String msg ) {
        cooldown = 5;
        savedMenuMode = menuMode;
        if ( pieceInfo != null ) {
            String title = pieceInfo.info.title;
            StringBuffer buffer = new StringBuffer();
            buffer.append( new StringBuffer().append( BaseScreen.text( 20 ) )
                    .append( String.valueOf( pieceInfo.level + 1 ) ).append( "\n" ).toString() ); //$NON-NLS-1$
            buffer.append( new StringBuffer().append( BaseScreen.text( 39 ) )
                    .append( Unit.statusOf( pieceInfo ) ).append( "\n" ).toString() ); //$NON-NLS-1$
            Dialog infoDialog = createTextButton( title,
                    buffer.toString(), screenHeight, 2000 );
            infoDialog.titleColor = DisplayManager.accentColor;
            canvas.show( infoDialog );
            this.infoPiece = pieceInfo;
            this.infoPiece.sprite.setAction( this.infoPiece, (byte) 4, true );
            this.infoPiece.sprite.phase = 1;
            this.infoPiece.sprite.facing = 0;
            this.infoPiece.sprite.timer = 0;
            this.infoPiece.sprite.frameDelay = 400;
            messagePortrait = loadPortrait( (int) pieceInfo.portraitId() );
        }

        lineHeight = DisplayManager.lineHeight;
        if ( pieceInfo != null ) {
            if ( messagePortrait != null ) {
                panelHeight = messagePortrait.height;
            } else {
                panelHeight = 24;
            }
        } else {
            panelHeight = 0;
        }
        scrollStep = ( screenHeight - panelHeight ) / lineHeight;
        lines = BaseScreen.wrapText( msg, screenWidth, DisplayManager.font );
        scrollPos = 0;
        frameCounter = 0;
        scrollDone = false;
        canvas.refresh();
        setMenuMode( (byte) 35 );
    }

    /**
     * 绘制场景、单位头像与淡入淡出的提示文本。
     *
     * @param g 画布
     */
    private void paintMessages( Graphics g ) {
        fillBackground( g );
        if ( canvas.current != this ) {
            return;
        }
        g.setFont( DisplayManager.font );
        if ( infoPiece != null ) {
            infoPiece.sprite.draw( g, screenWidth - 12 - 5 - infoPiece.sprite.offsetX, screenHeight - infoPiece.sprite.offsetY );
            g.setClip( 0, 0, screenWidth, screenHeight );
            if ( messagePortrait != null ) {
                messagePortrait.drawWithFlags( g, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT );
            }
        }
        if ( cooldown > 0 )
            return;
        if ( frameCounter >= 108 )
            return;
        int clipHeight = lines.length - scrollPos;
        int height = 0;
        if ( clipHeight < scrollStep ) {
            height = ( scrollStep - clipHeight ) * lineHeight >> 1;
        }
        for ( int i = 0; i < scrollStep; i++ ) {
            int color = DisplayManager.textColor;
            // 前 24 帧淡入，84 到 108 帧淡出
            if ( frameCounter < 24 ) {
                color = blendColor(
                        DisplayManager.backgroundColor, color, frameCounter, 24 );
            }
            if ( frameCounter >= 84 && frameCounter < 108 ) {
                int t = frameCounter - 84;
                color = blendColor( color,
                        DisplayManager.backgroundColor, t, 24 );
            }
            g.setColor( color );
            if ( i + scrollPos < lines.length ) {
                g.drawString( lines[ i + scrollPos ], centerX, height, Graphics.TOP | Graphics.HCENTER );
            }
            height += lineHeight;
        }
    }

    /**
     * 从模板复制出一个效果演员（无模板时新建），放到指定位置并加入待播效果表。
     *
     * @param src    模板演员，可为 null
     * @param x      X
     * @param y      y
     * @param scaleH 未使用
     * @param scaleV 未使用
     * @param layer  未使用
     * @param size   未使用
     * @param f      未使用
     * @return Actor 新建的演员
     */
    public static Actor newSprite( Actor src, int x, int y, int scaleH, int scaleV,
                                   int layer, int size, byte f ) {
        Actor newSprite = null;
        byte init_status = 6;
        int delay = 0;
        int xPivot = -1;
        byte yOffset = 0;
        byte xOffset = 0;
        Actor a;
        if ( src != null ) {
            a = newSprite = new Actor( src );
        } else {
            a = newSprite = new Actor( 0, 0 );
        }
        a.type = init_status;
        a.phase = xPivot;
        a.frameDelay = (short) delay;
        a.bounceX = xOffset;
        a.bounceY = yOffset;
        a.counter = 0;
        a.stopAtEnd = true;
        a.setPosition( x, y );
        effectList.addElement( a );
        return newSprite;
    }

    /**
     * 结束当前选中单位的行动：触发所在格子的事件并更新格子状态，
     * 若所有单位都已行动则结束回合，最后清理选中状态。
     */
    public final void endSelection() {
        if ( ( activeEntry != null ) && ( activeEntry.side == 0 ) ) {
            if ( waitedOrVisited ) {
                boolean triggerEvents = true;
                if ( Stats.cellValue( (int) activeEntry.col, (int) activeEntry.row,
                        (byte) 0 ) == 1 ) {
                    if ( !visiting ) {
                        triggerEvents = false;
                    }
                }
                if ( triggerEvents ) {
                    Unit unit = activeEntry;
                    if ( cellEvents != null ) {
                        for ( int i = 0; i < cellEvents.length; i++ ) {
                            byte eventKind = cellEvents[ i ][ 0 ];
                            byte eventCol = cellEvents[ i ][ 1 ];
                            byte eventRow = cellEvents[ i ][ 2 ];
                            if ( unit.col != eventCol || unit.row != eventRow )
                                continue;

                            // 每条事件只触发一次
                            if ( ( actionCounts[ 2 ] & 1 << i ) == 0 ) {
                                if ( eventKind != 2 && eventKind != 4 ) {
                                    if ( eventKind != 1 && eventKind != 3 ) {
                                        break;
                                    }
                                    byte itemId = cellEvents[ i ][ 3 ];
                                    if ( itemId < 0 ) {
                                        addEventEntry( null,
                                                BaseScreen.text( 22 ),
                                                unit,
                                                null,
                                                DisplayManager.accentColor,
                                                -1 );
                                        markVisited( 2, i );
                                        break;
                                    }
                                    boolean given = giveItem( unit,
                                            Gate.create( itemId ) );
                                    if ( given ) {
                                        markVisited( 2, i );
                                    }
                                    break;
                                }
                                int eventValue = ( cellEvents[ i ][ 3 ] & 0x000000FF ) << 24
                                        | ( cellEvents[ i ][ 4 ] & 0x000000FF ) << 16
                                        | ( cellEvents[ i ][ 5 ] & 0x000000FF ) << 8
                                        | ( cellEvents[ i ][ 6 ] & 0x000000FF );
                                Unit.addGold( eventValue );
                                addEventEntry( BaseScreen.text( 51 ),
                                        new StringBuffer().append( eventValue ).append( BaseScreen.text( 52 ) ).toString(),
                                        unit,
                                        null,
                                        DisplayManager.accentColor,
                                        -1 );
                                markVisited( 2, i );
                            }
                            break;
                        }
                    }
                    setCell( (int) activeEntry.col, (int) activeEntry.row );
                }
            }
            // 所有单位都已行动时结束回合
            boolean allPassed = true;
            int count = units.size();
            for ( int i = 0; i < count; i++ ) {
                Unit unit = (Unit) units.elementAt( i );
                if ( unit != null ) {
                    if ( !unit.hasStatus( (byte) 1 ) && unit.side == 0
                            && unit.state != 2 ) {
                        allPassed = false;
                        break;
                    }
                }
            }
            if ( allPassed ) {
                endPhase();
            }
        }
        visiting = false;
        waitedOrVisited = false;
        activeEntry = null;
    }

    /**
     * 把格子的当前值写入格子状态图，并标记所有列需要重绘。
     *
     * @param c 格子 X
     * @param r 格子 y
     */
    public final void setCell( int c, int r ) {
        byte v;
        if ( ( v = lookupCell( c, r ) ) < 0 ) {
            return;
        }
        tileMap[ r ][ c ] = v;
        for ( int k = 0; k < columnDirty.length; k++ ) {
            columnDirty[ k ] = true;
        }
    }

    /**
     * 查询格子的值；格子无效时返回 -1。
     *
     * @param c 格子 X
     * @param r 格子 y
     * @return byte 格子值
     */
    private static byte lookupCell( int c, int r ) {
        if ( Stats.cellValue( c, r, (byte) 0 ) == 0 )
            return -1;
        byte val;
        if ( ( val = Stats.cellValue( c, r, (byte) 1 ) ) < 0 ) {
            return val;
        }
        return val;
    }

    /**
     * 把物品交给单位，并弹出相应的提示。
     *
     * @param receiver 接收物品的单位
     * @param item  物品
     * @return boolean 是否成功
     */
    public final boolean giveItem( Unit receiver, Gate item ) {
        if ( receiver != null && item != null ) {
            if ( receiver.addItem( item ) ) {
                addEventEntry( BaseScreen.text( 51 ), item.def.name, receiver,
                        itemImages.frames[ Unit.iconIndex( item ) ],
                        DisplayManager.accentColor, -1 );
                return true;
            } else if ( Gate.claim( item ) ) {
                addEventEntry( BaseScreen.text( 51 ),
                        new StringBuffer().append( item.def.name )
                                .append( "\n" ).append( BaseScreen.text( 53 ) )
                                .append( BaseScreen.format( 55, BaseScreen.text( 59 ) ) )
                                .toString(), //$NON-NLS-1$
                        receiver,
                        itemImages.frames[ Unit.iconIndex( item ) ],
                        DisplayManager.accentColor, -1 );
                return true;
            } else {
                addEventEntry( null, BaseScreen.format( 66, BaseScreen.text( 59 ) ),
                        receiver,
                        itemImages.frames[ Unit.iconIndex( item ) ],
                        DisplayManager.accentColor, -1 );
            }
        }
        return false;
    }

    /**
     * 标记事件表的指定行已使用。
     *
     * @param b  未使用，总是记在第 2 组
     * @param id 行号
     */
    private void markVisited( int b, int id ) {
        actionCounts[ 2 ] |= 1 << id;
    }

    /**
     * 移动光标到指定格子，并把视口直接对准该格子中心。
     *
     * @param x 目标格子 X
     * @param y 目标格子 y
     */
    public final void setCursor( int x, int y ) {
        centerOn( x, y );
        setScrollTarget( ( x << 4 ) + 8, ( y << 4 ) + 8 );
    }

    /**
     * 按像素坐标直接设定视口滚动量。
     *
     * @param x 目标像素 X
     * @param y 目标像素 y
     */
    private void setScrollTarget( int x, int y ) {
        scrollX = clampScrollX( x );
        scrollY = clampScrollY( y );
    }

    /**
     * 把光标移到指定格子并更新光标下的单位（不滚动视口）。
     *
     * @param x 目标格子 X
     * @param y 目标格子 y
     */
    public final void centerOn( int x, int y ) {
        cursorCol = x;
        cursorRow = y;
        cellMarker.setPosition( x << 4, y << 4 );
        hoverUnit = pieceAt( cursorCol, cursorRow );
    }

    /**
     * 平滑地朝目标像素移动视口，每次走剩余距离的一半，并限制在最小、最大步长之间。
     *
     * @param x 目标像素 X
     * @param y 目标像素 y
     */
    private void scrollToward( int x, int y ) {
        atTarget = true;
        int ctx = clampScrollX( x );
        int cty = clampScrollY( y );
        int diffX = ctx - scrollX;
        int diffY = cty - scrollY;
        if ( diffX != 0 ) {
            int inc = diffX / 2;
            if ( diffX < 0 ) {
                if ( inc > -stepMin ) {
                    inc = -stepMin;
                } else if ( inc < -stepMax ) {
                    inc = -stepMax;
                }
            } else {
                if ( inc < stepMin ) {
                    inc = stepMin;
                } else if ( inc > stepMax ) {
                    inc = stepMax;
                }
            }
            scrollX += inc;
            atTarget = false;
        }
        if ( diffY != 0 ) {
            int inc = diffY / 2;
            if ( diffY < 0 ) {
                if ( inc > -stepMin ) {
                    inc = -stepMin;
                } else if ( inc < -stepMax ) {
                    inc = -stepMax;
                }
            } else {
                if ( inc < stepMin ) {
                    inc = stepMin;
                } else if ( inc > stepMax ) {
                    inc = stepMax;
                }
            }
            scrollY += inc;
            atTarget = false;
        }
    }

    /**
     * 由目标像素算出横向滚动量，防止地图被拖出屏幕；地图比视口窄时居中。
     *
     * @param ctx 目标像素 X
     * @return int 滚动量
     */
    private int clampScrollX( int ctx ) {
        if ( pixelWidth > viewWidth ) {
            ctx = cursorX - ctx;
            if ( ctx > 0 ) {
                ctx = 0;
            } else if ( ctx < viewWidth - pixelWidth ) {
                ctx = viewWidth - pixelWidth;
            }
        } else {
            ctx = ( viewWidth - pixelWidth ) / 2;
        }
        return ctx;
    }

    /**
     * 由目标像素算出纵向滚动量，防止地图被拖出屏幕；地图比视口矮时居中。
     *
     * @param cty 目标像素 y
     * @return int 滚动量
     */
    private int clampScrollY( int cty ) {
        if ( pixelHeight > viewHeight ) {
            cty = cursorY - cty;
            if ( cty > 0 ) {
                cty = 0;
            } else if ( cty < viewHeight - pixelHeight ) {
                cty = viewHeight - pixelHeight;
            }
        } else {
            cty = ( viewHeight - pixelHeight ) / 2;
        }
        return cty;
    }

    /**
     * 返回指定格子上的单位；有格子索引表时直接查表。
     *
     * @param col 格子 X
     * @param row 格子 y
     * @return Unit 单位实例，没有时为 null
     */
    public final Unit pieceAt( int col, int row ) {
        if ( unitGrid != null ) {
            if ( col < 0 || col >= columnCount )
                return null;
            if ( row < 0 || row >= rowCount )
                return null;
            return unitGrid[ col ][ row ];
        } else {
            int count = units.size();
            for ( int i = 0; i < count; i++ ) {
                Unit pc = (Unit) units.elementAt( i );
                byte tmpCol, tmpRow;
                // 移动中的单位按出发格计算
                if ( pc.state == 1 ) {
                    tmpCol = pc.fromCol;
                    tmpRow = pc.fromRow;
                } else {
                    tmpCol = pc.col;
                    tmpRow = pc.row;
                }
                if ( col == tmpCol && row == tmpRow ) {
                    if ( !pc.hasStatus( (byte) 1 ) )
                        return pc;
                }
            }
            return null;
        }
    }

    /**
     * 按类型编号查找单位。
     *
     * @param id 类型编号
     * @return Unit 单位实例，没有时为 null
     */
    public final Unit findByType( byte id ) {
        int count = units.size();
        for ( int i = 0; i < count; i++ ) {
            Unit unit = (Unit) units.elementAt( i );
            if ( unit.typeId() == id ) {
                return unit;
            }
        }
        return null;
    }

    /**
     * 收集所属势力为 2 的全部单位。
     *
     * @return Vector 单位列表
     */
    private Vector playerPieces() {
        Vector pieces = new Vector();
        int count = units.size();
        for ( int i = 0; i < count; i++ ) {
            Unit unit = (Unit) units.elementAt( i );
            if ( unit.info.faction == 2 )
                pieces.addElement( unit );
        }
        return pieces;
    }

    /**
     * 统计状态为 0 且可用的单位数，可按阵营过滤。
     *
     * @param x    未使用
     * @param y    未使用
     * @param side 阵营，-1 表示不过滤
     * @return int 单位数
     */
    private int countPieces( int x, int y, byte side ) {
        int tmpCount = 0;
        int count = units.size();
        for ( int k = 0; k < count; k++ ) {
            Unit unit = (Unit) units.elementAt( k );
            if ( !unit.hasStatus( (byte) 1 ) ) {
                if ( 0 == unit.state ) {
                    if ( side == -1 || unit.side == side )
                        tmpCount++;
                }
            }
        }
        return tmpCount;
    }

    /**
     * 按状态和阵营筛选单位；游戏模式 20 时也包括不可用的单位。
     *
     * @param x    未使用
     * @param state    状态，-1 表示不过滤
     * @param side 阵营，-1 表示不过滤
     * @return Unit[] 单位数组
     */
    public final Unit[] piecesOf( int x, int state, byte side ) {
        Vector list = new Vector();
        int count = units.size();
        for ( int k = 0; k < count; k++ ) {
            Unit unit = (Unit) units.elementAt( k );
            if ( ( gameMode == 20 || !unit.hasStatus( (byte) 1 ) ) && ( state == -1 || state == unit.state )
                    && ( side == -1 || unit.side == side ) ) {
                list.addElement( unit );
            }
        }
        Unit tpiece[] = new Unit[ list.size() ];
        list.copyInto( tpiece );
        return tpiece;
    }

    /**
     * 收集与指定阵营同盟的可用单位。
     *
     * @param x    未使用
     * @param y    未使用
     * @param side 阵营，-1 表示不过滤
     * @return Unit[] 单位数组
     */
    private Unit[] alliedPieces( int x, int y, byte side ) {
        Vector list = new Vector();
        int count = units.size();
        for ( int k = 0; k < count; k++ ) {
            Unit unit = (Unit) units.elementAt( k );
            if ( !unit.hasStatus( (byte) 1 ) )
                if ( ( side == -1 ) || ( alliances[ unit.side ] == alliances[ side ] ) ) {
                    list.addElement( unit );
                }
        }
        Unit tpiece[] = new Unit[ list.size() ];
        list.copyInto( tpiece );
        return tpiece;
    }

    /**
     * 为 AI 单位规划本回合行动：先评估全图目标决定前进方向，
     * 再对可达格子逐个评估技能、目标和站位，最后移动镜头。
     *
     * @param AIUnit AI 单位
     */
    private void planAiMove( Unit AIUnit ) {
        activeUnit = AIUnit;
        showRange = true;
        clearGrid( attrMap, 0 );
        activeUnit.fillMoveArea( attrMap );
        showCursor = false;
        // 重建按格子索引的单位表
        unitGrid = null;
        unitGrid = new Unit[ columnCount ][ rowCount ];
        int count = units.size();
        for ( int i = 0; i < count; i++ ) {
            Unit unit = (Unit) units.elementAt( i );
            if ( !unit.hasStatus( (byte) 1 ) ) {
                byte tmpCol, tmpRow;
                if ( unit.state == 1 ) {
                    tmpCol = unit.fromCol;
                    tmpRow = unit.fromRow;
                } else {
                    tmpCol = unit.col;
                    tmpRow = unit.row;
                }
                unitGrid[ tmpCol ][ tmpRow ] = unit;
            }
        }
        alliedUnits = alliedPieces( -1, -1, phaseSide );
        opposingUnits = alliedPieces( -1, -1, phaseSide == 2 ? (byte) 0
                : (byte) 2 );
        int entryCount = 0;
        goalCandidates = new int[ opposingUnits.length + alliedUnits.length ][ 5 ];
        maxScore = 0;
        // [0] 最近目标距离，[1] 最近同盟目标距离，[2] 最近敌对目标距离
        int nearest[] = new int[ 4 ];
        nearest[ 0 ] = 10000;
        nearest[ 1 ] = 10000;
        nearest[ 2 ] = 10000;
        goalCol = -1;
        goalRow = -1;
        for ( int j = 0; j < alliedUnits.length + opposingUnits.length; j++ ) {
            Unit candidate = null;
            if ( j >= alliedUnits.length ) {
                if ( activeUnit.weapon != null ) {
                    candidate = opposingUnits[ j - alliedUnits.length ];
                    if ( candidate != null ) {
                        goalCandidates[ entryCount ][ 2 ] += Unit.evaluate( candidate, candidate.col,
                                candidate.row,
                                null ) << 1;
                    }
                }
            } else {
                candidate = alliedUnits[ j ];
            }
            if ( candidate != null ) {
                goalCandidates[ entryCount ][ 0 ] = candidate.col;
                goalCandidates[ entryCount ][ 1 ] = candidate.row;
                if ( alliances[ candidate.side ] == alliances[ phaseSide ] ) {
                    Unit nearbyFoes[] = findUnitsInRange( candidate, 1, 3, (byte) 0, null );
                    for ( int i = 0; i < nearbyFoes.length; i++ ) {
                        if ( nearbyFoes[ i ].state == 4 )
                            continue;
                        goalCandidates[ entryCount ][ 2 ] += Unit.evaluate( nearbyFoes[ i ],
                                nearbyFoes[ i ].col,
                                nearbyFoes[ i ].row, candidate );
                    }
                }

                if ( goalCandidates[ entryCount ][ 2 ] > 0 ) {
                    goalCandidates[ entryCount ][ 4 ] += Unit.evaluate( candidate, candidate.col,
                            candidate.row,
                            null );
                    goalCandidates[ entryCount ][ 4 ] += candidate.pressure;
                    if ( goalCandidates[ entryCount ][ 2 ] > maxScore ) {
                        maxScore = goalCandidates[ entryCount ][ 2 ];
                    }
                    goalCandidates[ entryCount ][ 3 ] = Math.abs( candidate.col
                            - activeUnit.col )
                            + Math.abs( candidate.row - activeUnit.row );
                    if ( goalCandidates[ entryCount ][ 3 ] < 1 )
                        goalCandidates[ entryCount ][ 3 ] = 1;
                    if ( goalCandidates[ entryCount ][ 3 ] < nearest[ 0 ] ) {
                        nearest[ 0 ] = goalCandidates[ entryCount ][ 3 ];
                    }

                    if ( alliances[ candidate.side ] == alliances[ activeUnit.side ] ) {
                        if ( goalCandidates[ entryCount ][ 3 ] < nearest[ 1 ] )
                            nearest[ 1 ] = goalCandidates[ entryCount ][ 3 ];
                    } else {
                        if ( goalCandidates[ entryCount ][ 3 ] < nearest[ 2 ] )
                            nearest[ 2 ] = goalCandidates[ entryCount ][ 3 ];
                    }
                } else {
                    goalCandidates[ entryCount ][ 2 ] = -6666;
                }
            } else {
                goalCandidates[ entryCount ][ 2 ] = -6666;
            }

            entryCount++;
        }

        // 有首领时取分数最高者，否则取分数最低者
        int best = -1;
        int scoreMax = -6666;
        int scoreMin = 10000;
        for ( int a = 0; a < entryCount; a++ ) {
            if ( goalCandidates[ a ][ 2 ] > -6666 || activeUnit.weapon == null ) {
                if ( goalCandidates[ a ][ 2 ] > 0 ) {
                    if ( activeUnit.weapon == null ) {
                        goalCandidates[ a ][ 2 ] = goalCandidates[ a ][ 2 ]
                                * ( goalCandidates[ a ][ 3 ] - nearest[ 0 ] )
                                / goalCandidates[ a ][ 3 ];

                    } else {
                        goalCandidates[ a ][ 2 ] = goalCandidates[ a ][ 2 ]
                                * nearest[ 0 ] / goalCandidates[ a ][ 3 ];

                    }
                }

                goalCandidates[ a ][ 2 ] -= goalCandidates[ a ][ 4 ];

                if ( activeUnit.weapon != null ) {
                    if ( goalCandidates[ a ][ 2 ] > scoreMax ) {
                        scoreMax = goalCandidates[ a ][ 2 ];
                        best = a;
                    }
                } else {
                    if ( goalCandidates[ a ][ 2 ] < scoreMin ) {
                        scoreMin = goalCandidates[ a ][ 2 ];
                        best = a;
                    }
                }
            }
        }
        if ( best != -1 ) {
            int value = Unit.evaluate( activeUnit, activeUnit.col,
                    activeUnit.row, null );
            if ( best < alliedUnits.length ) {
                alliedUnits[ best ].pressure = (short) ( alliedUnits[ best ].pressure + value );
            } else {
                opposingUnits[ best - alliedUnits.length ].pressure = (short) ( opposingUnits[ best - alliedUnits.length ].pressure + value );
            }
            goalCol = goalCandidates[ best ][ 0 ];
            goalRow = goalCandidates[ best ][ 1 ];
            clearGrid( threatMap, 0 );
            Unit.floodFill( threatMap,
                    goalCol,
                    goalRow,
                    10
                    , -1, activeUnit.stats[7], phaseSide, false,
                    activeUnit.info.moveType
            );
        }

        int bestScore = -10000;
        int weaponIndex = -1;

        // 逐个评估前四个技能在每个可达格子上的得分
        targetX = activeUnit.col;
        targetY = activeUnit.row;
        for ( int a = 0; a < activeUnit.items.size(); a++ ) {
            if ( a > 3 )
                break;
            Gate gate = (Gate) activeUnit.items
                    .elementAt( a );

            Gate attackItem = gate;
            Gate healSkill = null;

            Gate selfItem = null;

            if ( Unit.canUse( activeUnit, gate, (byte) 0 ) )
                selfItem = gate;
            if ( !Unit.canUse( activeUnit, gate, (byte) 3 ) ) {
                attackItem = null;
            }
            if ( gate.category() == 2 && activeUnit.supports( gate.category() ) ) {
                if ( gate.def.hasFlag( 28 )
                        && !gate.def.hasFlag( 25 ) )
                    healSkill = gate;
            }

            for ( int j = 0; j < attrMap.length; j++ ) {
                for ( int i = 0; i < attrMap[ j ].length; i++ ) {
                    if ( attrMap[ j ][ i ] > 0 ) {
                        Unit target = pieceAt( i, j );
                        if ( target == null || target == activeUnit ) {
                            boolean allowed = true;
                            if ( activeUnit.aiMode == 2 ) {
                                if ( target != activeUnit ) {
                                    allowed = false;
                                }
                            }
                            if ( allowed ) {
                                // 对可攻击的目标评分
                                if ( attackItem != null ) {
                                    Unit pieces[] = activeUnit.targetsFrom( activeUnit.weapon,
                                            i,
                                            j,
                                            Unit.itemStat( attackItem, 4 ),
                                            Unit.itemStat( attackItem, 5 ),
                                            (byte) 0 );
                                    for ( int pi = 0; pi < pieces.length; pi++ ) {
                                        int score = scoreMove( activeUnit,
                                                attackItem, i, j,
                                                pieces[ pi ],
                                                null, null );
                                        if ( score > bestScore ) {
                                            aiSkillTarget = null;
                                            aiAttackTarget = pieces[ pi ];
                                            bestScore = score;

                                            weaponIndex = a;
                                            targetX = i;
                                            targetY = j;
                                        }
                                    }
                                }

                                // 对可施放辅助技能的目标评分
                                if ( attackItem == null && healSkill != null ) {
                                    byte min = Unit.itemStat( healSkill,
                                            4 );
                                    byte max = Unit.itemStat( healSkill,
                                            5 );
                                    byte attackValue = Unit.itemStat( healSkill, 0 );
                                    if ( attackValue > 0 ) {
                                        if ( max == 99 ) {
                                            targetChoices = this.alliedUnits;
                                        } else {
                                            targetChoices = activeUnit.targetsFrom( activeUnit.weapon, i, j,
                                                    min, max, (byte) 2 );
                                        }
                                    } else {
                                        targetChoices = null;
                                    }
                                    if ( targetChoices != null ) {
                                        for ( int pi = 0; pi < targetChoices.length; pi++ ) {
                                            if ( targetChoices[ pi ] == activeUnit )
                                                continue;
                                            if ( targetChoices[ pi ].hp == targetChoices[ pi ].stats[ 6 ] )
                                                continue;
                                            int score = scoreMove( activeUnit,
                                                    healSkill, i, j,
                                                    null,
                                                    targetChoices[ pi ],
                                                    null );

                                            if ( score > bestScore ) {
                                                aiAttackTarget = null;
                                                aiSkillTarget = targetChoices[ pi ];
                                                selectedCard = healSkill;

                                                bestScore = score;

                                                targetX = i;
                                                targetY = j;
                                            }
                                        }
                                    }
                                }

                                // 对原地技能评分
                                if ( selfItem != null ) {
                                    byte healAmount = Unit.bonus( selfItem, 2 );
                                    if ( healAmount > 0 ) {
                                        if ( activeUnit.hp != activeUnit.stats[ 6 ] ) {
                                            int score = scoreMove( activeUnit,
                                                    selfItem, i, j,
                                                    null, null, null );
                                            if ( score > bestScore ) {
                                                aiAttackTarget = null;
                                                aiSkillTarget = null;
                                                aiSelfItem = selfItem;
                                                bestScore = score;

                                                targetX = i;
                                                targetY = j;
                                            }
                                        }
                                    }
                                }

                                // 对只移动到该格评分
                                int score = scoreMove( activeUnit,
                                        attackItem, i, j, null,
                                        null, null );
                                if ( score > bestScore ) {
                                    aiAttackTarget = null;
                                    aiSkillTarget = null;
                                    bestScore = score;

                                    targetX = i;
                                    targetY = j;
                                }
                            }
                        }
                    }
                }
            }
        }

        if ( activeUnit.aiMode == 1 ) {
            if ( aiAttackTarget == null && aiSkillTarget == null ) {
                targetX = activeUnit.col;
                targetY = activeUnit.row;
            } else {
                activeUnit.aiMode = 0;
            }
        }
        if ( weaponIndex != -1 ) {
            activeUnit.equip( (Gate) activeUnit.items.elementAt( weaponIndex ) );
        }
        blockingUnit = null;
        // 目标格子被其他单位占用
        Unit occupant = pieceAt( targetX, targetY );
        if ( occupant != null && occupant != activeUnit ) {
            blockingUnit = occupant;
            moveState = 0;
            return;
        }
        int disX = Math.abs( activeUnit.col
                - cursorCol );
        int disY = Math.abs( activeUnit.row
                - cursorRow );
        if ( disX < 8 && disY < 8 ) {
            centerOn( activeUnit.col, activeUnit.row );
        } else {
            setCursor( activeUnit.col, activeUnit.row );
        }
        followedUnit = activeUnit;
        moveState = 3;
    }
    private int scoreMove(Unit unit, Gate skill, int x, int y, Unit victim,
                           Unit healTarget, Unit defender) {
        // movement towards the target position
        int score = 0;
        if (goalCol != -1) {
            if (threatMap[y][x] > 0) {
                score += 100 + threatMap[y][x] * 100 / 10;
            } else {
                int distCurrent = Math.abs(goalCol - unit.col) + Math.abs(goalRow - unit.row);
                int distNew = Math.abs(goalCol - x) + Math.abs(goalRow - y);
                if (unit.stats[7] > 0) {
                    score += 100 * (distCurrent - distNew) / unit.stats[7];
                }
                if (Stats.moveCost(unit.info.moveType, x, y) <= 1) {
                    score += 20;
                }
            }
        }

        // skill scoring
        if (victim != null) {
            if (victim.state == 4) {
                boolean hasAtk = false;
                if (unit.side == 2) {
                    hasAtk = true;
                }
                if (hasAtk) {
                    score += Unit.siegeValue(unit) + 15;
                } else {
                    score -= 250;
                }
            } else {
                if (!victim.canCounter(victim.weapon, unit, x, y)) {
                    score += Unit.expectedDamage(unit, x, y, victim) * 5;
                } else {
                    score += Unit.expectedDamage(unit, x, y, victim) * 9 / 2
                          - Unit.expectedDamage(victim, x, y, unit);
                }
                if (skill != null) {
                    score += Unit.itemStat(skill, 0) * 10
                          + Unit.itemStat(skill, 1);
                }
                if (Unit.itemStat(skill, 7) != 0) {
                    Unit[] v = findUnitsInRange(victim, -1, -1, (byte) 0, skill);
                    score += 150 * v.length;
                }
            }
        }
        if (healTarget != null) {
            if (healTarget.info.kind == 5) {
                score += 500;
            }
            score += 200 + (healTarget.stats[6] - healTarget.hp) * 15;
        }
        byte healValue;
        if (skill != null && (healValue = Unit.bonus(skill, 2)) > 0) {
            int need;
            if ((need = unit.stats[6] - unit.hp) >= healValue) score += 5000;
            score += 40 + need * 150;
        }

        // terrain and position
        score += Stats.defenseBonus(x, y) << 3;
        score += Stats.attackBonus(x, y);
        if (unit.hp < unit.stats[6] && Stats.terrainHeal(x, y) > 0) {
            score += unit.stats[6] - unit.hp;
        }
        if (threatMap[y][x] > 0) {
            int threat = threatMap[y][x];
            int maxThreat = 10 - (unit.stats[7] + 1) / 2;
            if (threat > maxThreat) threat = maxThreat;
            score += 50 + threat * 100 / maxThreat;
        } else if (goalCol != -1) {
            int distCurrent = Math.abs(goalCol - unit.col) + Math.abs(goalRow - unit.row);
            int distNew = Math.abs(goalCol - x) + Math.abs(goalRow - y);
            if (unit.stats[7] > 0) {
                score += 50 * (distCurrent - distNew) / unit.stats[7];
            }
        }
        if (unit.stats[7] > 0) {
            score += 20 * (Math.abs(x - unit.col)
                        + Math.abs(y - unit.row)) / unit.stats[7];
        }
        return score;
    }

    private void advancePhase() {
        if (phaseSide == 0) {
            savedX = (byte) cursorCol;
            savedY = (byte) cursorRow;
        }
        phaseSide = (byte) ((phaseSide + 1) % phaseCount);
        if (phaseSide == 0) {
            turn++;
            totalTurns++;
        }
        if (sideControl[phaseSide] == 2) {
            advancePhase();
            return;
        }

        for (int ix = units.size() - 1; ix >= 0; ix--) {
            Unit u;
            (u = (Unit) units.elementAt(ix)).state = 0;
            u.actionFlags = 0;
            u.removeStatus((byte) 7);
            if (phaseSide == 0) {
                u.removeStatus((byte) 4);
                u.removeStatus((byte) 6);
            }
        }
        if (sideControl[phaseSide] == 1) {
            Unit u;
            if ((u = findByType((byte) 0)) != null && !u.hasStatus((byte) 1)) {
                savedX = u.col;
                savedY = u.row;
            }
            centerOn(savedX, savedY);
        }
        if (sideControl[phaseSide] == 0) {
            // queue the side's units for the AI, by movement priority, then by lost HP
            Unit[] p = piecesOf(-1, 0, phaseSide);
            deferredUnits = new Vector(p.length);
            for (int ix = 0; ix < p.length; ix++) {
                int j;
                for (j = 0; j < ix; j++) {
                    int queuedPriority;
                    Unit u;
                    queuedPriority = Stats.movePriority(
                        (u = (Unit) deferredUnits.elementAt(j))
                            .info.moveType);
                    int unitPriority = Stats.movePriority(
                                p[ix].info
                                    .moveType);
                    if (u.info.kind == 5) {
                        queuedPriority = 100;
                    }
                    if (p[ix].info.kind == 5) {
                        unitPriority = 100;
                    }
                    if (unitPriority < queuedPriority
                        || (unitPriority == queuedPriority && p[ix].stats[6] - p[ix].hp
                            < u.stats[6] - u.hp))
                    {
                        deferredUnits.insertElementAt(p[ix], j);
                        break;
                    }
                }
                if (j == ix) deferredUnits.addElement(p[ix]);
            }
            moveSubState = 0;
            moveState = 0;
        }
        if (countPieces(-1, 0, phaseSide) <= 0) advancePhase();
    }

    private void restoreUnits() {
        int ix = 0;
        while (ix < units.size()) {
            Unit u;
            if (!
                (u = (Unit)units.elementAt(ix)).hasStatus(
                    (byte) 1)
                && u.hp > 0)
            {
                int heal;
                if (alliances[phaseSide] == alliances[u.side]
                    && ObjectDef.findSkill(u, (byte) 14) != null)
                {
                    heal = 0;
                    heal = u.stats[6] * 10 / 100;
                    if (u.hp + heal > u.stats[6])
                        heal = u.stats[6] - u.hp;
                    u.hp += heal;
                    if (heal != 0)
                        ActorScript.showDamage(
                            u, (byte) heal, u.hp, null, true);
                } else {
                    heal = Stats.terrainHeal(u.col, u.row);
                    if ((heal = u.stats[6] * heal / 100) != 0) {
                        if (alliances[phaseSide] == alliances[u.side]) {
                            if (heal > 0) {
                                if (u.hp + heal > u.stats[6])
                                    heal = u.stats[6] - u.hp;
                                u.hp += heal;
                                if (heal != 0)
                                    ActorScript.showDamage(
                                        u,
                                        (byte) heal,
                                        u.hp,
                                        null,
                                        true);
                            }
                        } else if (heal < 0 && u.hp > 1) {
                            if (u.hp + heal <= 1)
                                heal = 1 - u.hp;
                            u.hp += heal;
                            ActorScript.showDamage(
                                u, (byte) heal, u.hp, null, true);
                        }
                    }
                }
            }
            ix++;
        }
    }

    public static Vector sortUnits(Vector list) {
        int size = list.size();
        Vector sorted = new Vector();
        for (int ix = 0; ix < size; ix++) {
            Unit u = (Unit) list.elementAt(ix);
            int j;
            for (j = 0; j < sorted.size(); j++) {
                Unit v = (Unit) sorted.elementAt(j);
                if (u.sprite.offsetY < v.sprite.offsetY) {
                    sorted.insertElementAt(u, j);
                    break;
                }
                if (u.sprite.offsetY == v.sprite.offsetY
                    && u.sprite.offsetX < v.sprite.offsetX)
                {
                    sorted.insertElementAt(u, j);
                    break;
                }
            }
            if (j == sorted.size()) sorted.addElement(u);
        }
        return sorted;
    }

    public final void startShake(int delay, boolean bool) {
        if (shaking) return;
        shaking = true;
        shakeSuppressed = false;
        shakeStart = elapsedTicks;
        shakeDuration = delay;
    }

    public final void setPendingTarget(int x, int y) {
        hasPendingTarget = true;
        pendingY = y;
        pendingX = x;
    }

    public final void startScreenFlash(int delay, int colorIdx) {
        screenFlashing = true;
        screenFlashColor = colorIdx;
        screenFlashTimer = delay;
    }

    private Dialog createLabel(String text) {
        Dialog dialog;
        (dialog = new Dialog((byte) 10, 15, 15))
            .setContent(null, null, text, screenWidth, -1, (byte) 3);
        dialog.selectable = false;
        dialog.borderColor = DisplayManager.labelBorder;
        dialog.fillColor = DisplayManager.plainColor;
        dialog.focusColor = DisplayManager.plainColor;
        return dialog;
    }

    private void buildUnitListPanel(Dialog dialog, Vector data) {
        unitListPanel = new Dialog((byte) 15, 15, 15);
        unitListPanel.maxHeight = screenHeight;
        int yPos = 0;
        Dialog nameLabel = createLabel(
            BaseScreen.text(101));
        unitListPanel.add(nameLabel, 0, 0, 0);
        yPos += nameLabel.height;
        goldLabels = new Dialog[2];
        for (int i = 0; i < goldLabels.length; i++) {
            goldLabels[i] = new Dialog((byte) 1, 14, 15);
            String text;
            if (i == 0) {
                text = Integer.toString(Unit.gold);
            } else {
                text = "";
            }
            goldLabels[i].setText(null, text, centerX, -1);
            if (i == 0) {
                unitListPanel.add(goldLabels[i], 0, yPos, 0);
            } else {
                unitListPanel.add(goldLabels[i], centerX, yPos, 0);
            }
            goldLabels[i].selectable = false;
            goldLabels[i].transparent = true;
            goldLabels[i].scrollBar = false;
            goldLabels[i].fillColor = DisplayManager.buttonBack;
            goldLabels[i].focusColor = DisplayManager.buttonFocus;
        }
        yPos += goldLabels[0].height;
        unitListArea = new Dialog((byte) 11, 12, 15);
        unitListArea.cellWidth = LINE_HEIGHT;
        unitListArea.cellHeight = LINE_HEIGHT;
        Vector names = new Vector();
        Vector iconList = new Vector();
        Vector descriptions = new Vector();
        for (int i = 0; i < data.size(); i++) {
            Unit unit = (Unit) data.elementAt(i);
            names.addElement(unit.info.name);
            byte iconIndex = unit.info.iconIndex;
            if (unit.info.iconIndex >= emImages.length) {
                iconIndex = 0;
            }
            iconList.addElement(emImages[iconIndex]);
            descriptions.addElement(
                String.valueOf(unit.info.price));
        }
        cardNames = null;
        cardIcons = null;
        cardDescriptions = null;
        cardNames = new String[names.size()];
        cardIcons = new Sprite[iconList.size()];
        cardDescriptions
            = new String[descriptions.size()];
        names
            .copyInto(cardNames);
        iconList
            .copyInto(cardIcons);
        descriptions
            .copyInto(cardDescriptions);
        if (this.screenHeight < 170) {
            cardIcons = null;
        }
        unitListArea.setList(cardNames, cardIcons,
                             cardDescriptions, true, 0, yPos,
                             viewWidth, this.screenHeight - yPos, 0, 0,
                             cursorSprite, true);
        unitListArea.scrollable = false;
        unitListArea.scrollBar = false;
        unitListArea.fillColor = DisplayManager.listColor;
        unitListArea.focusColor = DisplayManager.listColor;
        unitListArea.opacity = 100;
        unitListPanel
            .add(unitListArea, 0, yPos, 0);
        unitListPanel.modal = true;
        unitListPanel.attachTo(dialog);
        unitListPanel.setFlag((byte) 1, true);
        unitListPanel.setFlag((byte) 0, true);
        canvas.show(unitListPanel);
    }

    public final Dialog createTextButton(String name, String description,
                                            int areaHeight, int closeTime) {
        return createMenuButton(name, description, areaHeight, -1,
                                    closeTime, 12, 15, true);
    }

    private final Dialog createMenuButton(String name,
                                              String description, int areaHeight, int height, int closeTime,
                                              int icon, int parBS, boolean compact) {
        Dialog button;
        (button = new Dialog((byte) 10,
            12,
            15)).setText(name, description, viewWidth, -1);
        button.setPosition(centerX, areaHeight / 2,
                              Graphics.VCENTER | Graphics.HCENTER);
        button.listener = this;
        button.closeTime = closeTime;
        button.fillColor = DisplayManager.buttonBack;
        button.focusColor = DisplayManager.buttonFocus;
        if (compact) {
            compactHeight(button);
        }
        return button;
    }

    private Dialog createOptionButton(String name,
                                          BaseScreen screen, Dialog parent, int closeTime,
                                          int icon) {
        Dialog btn;
        (btn = new Dialog((byte) 10,
            12,
            15)).setText(null, name, viewWidth,
                              -1);
        btn.setPosition(centerX, centerY,
                              Graphics.VCENTER | Graphics.HCENTER);
        btn.closeTime = closeTime;
        btn.borderColor = DisplayManager.buttonBorder;
        if (icon != -1) {
            btn.focusColor = DisplayManager.optionColor;
        }
        btn.fillColor = DisplayManager.optionColor;
        btn.previous = parent;
        btn.attachTo(screen);
        canvas.show(btn);
        compactHeight(btn);
        return btn;
    }

    public final void addButton(String name, String description) {
        Dialog btn;
        (btn = createTextButton(name, description, screenHeight, 1200))
            .borderColor = DisplayManager.buttonBorder;
        canvas.show(btn);
    }

    public final void addEventEntry(String name, String description,
                                    Unit unit, Sprite portrait, int borderColor, int icon) {
        Dialog btn;
        (btn = createTextButton(name, description, screenHeight, 1200))
            .portrait = portrait;
        btn.unit = unit;
        if (borderColor != -1) btn.borderColor = borderColor;
        Command event = new Command();
        event.opcode = -99;
        ActorScript act = new ActorScript(
            (byte) 2);
        act.focus = unit;
        act.request = btn;
        event.pending = act;
        Command.queue.addElement(event);
    }

    private void buildInfoPanel(byte mode) {
        infoMode = mode;
        infoPanel = new Dialog((byte) 15, 15, 15);
        infoPanel.maxHeight = screenHeight;
        infoList = new Dialog((byte) 3, 15, 15);
        infoList.fillColor = DisplayManager.tabBack;
        infoList.focusColor = DisplayManager.tabFocus;
        int yPos = 0;
        infoTitle = new Dialog((byte) 10, 13, 15);
        infoTitle
            .setContent(infoList.units[0]
           .getFace(false), null, infoList.units[0].info.name, screenWidth, -1, (byte) 3);
        infoTitle.borderColor = DisplayManager.labelBorder;
        infoTitle.fillColor = DisplayManager.titleBack;
        infoTitle.focusColor = DisplayManager.titleFocus;
        infoPanel.add(infoTitle, 0, 0, 0);
        infoTitle.selectable = false;
        yPos += infoTitle.height;
        infoPanel.add(infoList, 0, yPos, 20);
        yPos = infoTitle.height + infoList.height;
        infoBody = buildEntryList(infoList.units[0], infoList.units[0].items, 0, yPos, screenWidth,
                                        this.screenHeight - yPos, true, null, (byte) 2, (byte) 15, 20);
        infoPanel.add(infoBody, 0, yPos, 20);
        infoBody.scrollable = false;
        infoBody.scrollBar = false;
        infoBody.fillColor = DisplayManager.listColor;
        infoBody.focusColor = DisplayManager.listColor;
        infoPanel.modal = true;
        infoPanel.attachTo(this);
        infoPanel.setFlag((byte) 0, false);
        infoList.setFlag((byte) 0, true);
        canvas.show(infoPanel);
    }

    private void refreshInfo() {
        Unit selected = infoList.units[infoList.selectedIndex];
        infoTitle.scrollOffset = 0;
        infoTitle.setContent(selected.getFace(false), null, selected.info.name,
                          infoTitle.width, -1, (byte) 3);
        fillEntryArrays(selected, selected.items, true, infoBody);
        infoBody.setList(cardNames, cardIcons, cardDescriptions, true,
                          0, infoBody.top, screenWidth, infoBody.height,
                          0, 0, null, true);
        infoTitle.relayout();
        infoBody.relayout();
    }

    private void swapUnits(Unit first, Unit second, Dialog panel) {
        int i = units.indexOf(first);
        int j = units.indexOf(second);
        units.setElementAt(second, i);
        units.setElementAt(first, j);
        infoList.units[infoList.markedIndex] = second;
        infoList.units[infoList.selectedIndex] = first;
        infoList.labels[infoList.markedIndex] = second.info.name;
        infoList.labels[infoList.selectedIndex] = first.info.name;
        infoList.markedIndex = -1;
        infoList.setFlag((byte) 1, false);
        BaseScreen.canvas.show(panel);
    }

    private void updateSelectedItem(boolean doUpdate) {
        try {
            Gate utility = (Gate)
                                        commandDetail.entries.elementAt(
                                            commandDetail.selectedIndex);
            buildOptionRows(utility, -1,
                                                        false);
            if (commandPanelKind == 1 && doUpdate) {
                int count = utility.def.price;
                if (commandList != null
                    && commandList.selectedIndex == 1)
                    count = Gate.sellPrice(utility);
                goldLabels[1].setText(null,
                                             String.valueOf(count), centerX, -1);
            }
        } catch (Exception ex) {
        }
        return;
    }

    private void buildTradePanel(Unit attacker, Unit defender,
                                       BaseScreen screen) {
        if (attacker.items.size() > 0
            || defender.items.size() > 0) {
            tradePanel = new Dialog((byte)
                15, 15, 15);
            tradePanel.maxHeight = screenHeight;
            tradePanel.unit = attacker;
            tradePanel.otherUnit = defender;
            int rowY = 0;
            String[] names
                = new String[] {attacker.info.name,
                                     defender.info.name};
            combatHeader = new Dialog((byte) 14,
                15, 15);
            combatHeader.setItems(names, viewWidth, -1);
            combatHeader.wrap = false;
            combatHeader.focusColor
                = (combatHeader.fillColor = DisplayManager.plainColor);
            tradePanel.add(combatHeader, 0, rowY, 0);
            rowY += combatHeader.height;
            int sideHeight = (this.screenHeight - rowY) / 2;
            combatSides = new Dialog[2];
            for (int i = 0; i < combatSides.length; i++) {
                Unit unit = i == 0 ? attacker : defender;
                combatSides[i] = buildEntryList(unit, unit.items, 0, rowY, screenWidth, sideHeight,
                    true,
                    cursorSprite, (byte) 14, (byte) 15, 20);
                combatSides[i].fillColor
                    = (combatSides[i].focusColor = DisplayManager.listColor);
                tradePanel.add(combatSides[i], 0, rowY, 0);
                rowY += combatSides[i].height;
                combatSides[i].scrollBar = false;
            }
            if (combatSides[0].size > 0) {
                combatSides[1].scrollable
                    = combatSides[1].selectable = false;
            } else {
                combatSides[0].scrollable = combatSides[0].selectable
                                                = false;
                combatHeader.selectedIndex = 1;
            }
            // the other side starts unmarked and takes no keys until the first OK
            int idle = 1 - combatHeader.selectedIndex;
            combatSides[idle].highlighted = combatSides[idle].active = false;
            tradePanel.modal = true;
            tradePanel.setFlag((byte) 0, false);
            combatHeader.setFlag((byte) 0, true);
            tradePanel.attachTo(screen);
            canvas.show(tradePanel);
        }
        return;
    }

    private Vector itemList(int tab, Unit unit) {
        Vector list = null;
        if (tab == 1) {
            list = unit.items;
        } else if (commandPanelKind == 2) {
            list = Gate.inventory;
        } else if (commandPanelKind == 1) {
            list = Cell.itemsFor(currentLevel);
        }
        return list;
    }

    private void resetSelection() {
        try {
            if (commandPanelKind == 1) {
                goldLabels[1].setText(null, "", centerX,
                                             -1);
            }
            commandList.markedIndex = -1;
            commandList.state = 2;
            commandList.active = true;
            commandDetail.selectedIndex = 0;
            commandDetail.scrollOffset = 0;
            commandDetail.selectable = false;
            commandDetail.scrollable = false;
            commandDetail.active = false;
            if (commandTarget != null) commandTarget.selectable = false;
            commandList.selectable = true;
            commandPanel.relayout();
            commandPanel.closing = false;
        } catch (Exception ex) {
        }
        return;
    }

    private void buildCommandPanel(byte type, BaseScreen screen,
                                          Unit unit) {
        commandPanelKind = type;
        Vector list = itemList(0, unit);
        String[] names = new String[] {""};
        if (type == 1 || type == 2) {
            commandPanel = new Dialog((byte)
                15, 15, 15);
            commandList = new Dialog((byte) 14, 15,
                                                   15);
            commandDetail = new Dialog((byte) 11, 14,
                                                 15);
            if (type == 1) {
                names = commandNames;
            } else {
                names = new String[] {
                          BaseScreen.text(59),
                          unit.info.name};
            }
        }
        commandPanel.maxHeight = screenHeight;
        commandPanel.unit = unit;
        int yPos = 0;
        commandList
            .setItems(names, viewWidth, -1);
        commandList.markedIndex = -1;
        commandList.fillColor = DisplayManager.plainColor;
        commandList.focusColor = DisplayManager.plainColor;
        commandPanel.add(commandList, 0, yPos, 0);
        yPos += commandList.height;
        int m = yPos;
        if (commandPanelKind == 1) {
            goldLabels = new Dialog[2];
            for (int i = 0; i < goldLabels.length; i++) {
                goldLabels[i] = new Dialog((byte) 1,
                    14,
                    15);
                String text;
                if (i == 0) {
                    text = Integer.toString(Unit.gold);
                } else {
                    text = "";
                }
                goldLabels[i].setText(null, text, centerX,
                                             -1);
                if (i == 0) {
                    commandPanel.add(goldLabels[i],
                                                    0, m, 0);
                } else {
                    commandPanel.add(goldLabels[i],
                                                    centerX, m, 0);
                }
                goldLabels[i].selectable = false;
                goldLabels[i].transparent = true;
                goldLabels[i].scrollBar = false;
                goldLabels[i].fillColor
                    = DisplayManager.buttonBack;
                goldLabels[i].focusColor = DisplayManager.buttonFocus;
            }
            m += goldLabels[0].height;
        }
        Gate first;
        if (list.size() > 0) {
            fillEntryArrays(unit, list, true, commandDetail);
            first = (Gate) list.elementAt(0);
            commandDetail.fallback = false;
        } else {
            fillEntryArrays(unit, unit.items, true, commandDetail);
            first = (Gate) unit.items.elementAt(0);
            commandList.selectedIndex = 1;
            commandDetail.fallback = true;
        }
        commandTarget = buildOptionRows(first, -1, false);
        commandTarget.selectable = false;
        commandDetail.setList(cardNames, cardIcons,
                            cardDescriptions, true, 0, m, screenWidth,
                            this.screenHeight
                          - m
                          - commandExtras
                        [0].height,
                            0, 0, cursorSprite, true);
        commandDetail.selectable = false;
        commandDetail.scrollable = false;
        commandDetail.active = false;
        commandDetail.scrollBar = false;
        commandDetail.fillColor
            = (commandDetail.focusColor = DisplayManager.listColor);
        if (commandPanelKind == 2) {
            commandDetail.fillColor = DisplayManager.shopBack;
            commandDetail.focusColor = DisplayManager.shopFocus;
            commandDetail.opacity = 100;
        }
        commandPanel.add(commandDetail, 0, m, 0);
        commandPanel.add(commandTarget, 0, 0, 20);
        commandPanel.modal = true;
        commandPanel.setFlag((byte) 0, false);
        commandList.setFlag((byte) 0, true);
        commandDetail.setFlag((byte) 0, true);
        commandDetail.setFlag((byte) 1, true);
        commandPanel.attachTo(screen);
        canvas.show(commandPanel);
    }

    private void clearDetailPanels() {
        commandTarget = null;
        commandExtras = null;
        activePanel = null;
    }
    public Sprite markerSprite;
    public Sprite frameSprite;
    public Actor tileImages;
    public Actor unitImages;
    public Sprite[] unitSprites;
    public Actor iconImages;
    public Unit targetUnit;
    public static byte baseDelay = 38;
    public byte stageIndex;
    public boolean inputLocked;
    public boolean battleOver;
    public boolean fastMode;
    public Dialog activeDialog;
    public boolean overlayVisible;
    public byte phase;
    public boolean sel;  
    public byte choiceIndex = -1; 
    

    private Dialog buildOptionRows(Gate gate, int pick, boolean combat) {
        commandExtras = null;
        int MENU_MARGIN = 2;
        String[] rows = BaseScreen.wrapText(gate.def.description, screenWidth - (MENU_MARGIN + Dialog.padding) * 2, DisplayManager.font);//layout wrapped rows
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
            if (!gate.def.hasWeaponStats() && cmd != 14 && cmd != 13) {
                continue;
            }
            entries.addElement(labels[cmd]);
            icons.addElement(labelActor.frames[cmd]);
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
                        valStr = String.valueOf(Unit.attackSpeed(activeUnit, gate));
                    }
                    break;
                case 12:
                    byte minRange = Unit.itemStat(gate, 4);
                    byte maxRange;
                    if ((maxRange = Unit.itemStat(gate, 5)) != (byte)99) {
                        if (minRange == maxRange) {
                            valStr = String.valueOf(minRange);
                        } else {
                            valStr = new StringBuffer().append(minRange)
                                    .append(".")
                                    .append(maxRange)
                                    .toString();
                        }
                    }
                    break;
                case 13:
                    valStr = String.valueOf(gate.def.weight);
                    break;
                case 14:
                    byte qty;
                    if ((qty = gate.def.maxUses) > 0) {
                        valStr = String.valueOf(qty);
                    }
                    break;
            }
            values.addElement(valStr);
        }
        String[] labels = new String[entries.size()];
        Sprite[] iconArray = new Sprite[icons.size()];
        String[] valueArray = new String[values.size()];
        entries.copyInto(labels);
        icons.copyInto(iconArray);
        values.copyInto(valueArray);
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
                gridRows[r].setItemRows(labels, iconArray, valueArray, true, subset, pick);
                if (combat) {
                    gridRows[r].unit = activeUnit;
                }
            } else {
                gridRows[r].setTextLines(subset, pick);
            }
            if (r != 0) {
                gridRows[r].frameStyle = 3;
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
            commandTarget.add(commandExtras[r], 0, screenHeight, 36);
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
            list.setList(texts, cursorX, centerY, -1, screenHeight - 14, 3, 0, cursorSprite);
        } else {
            list.setList(texts, cursorX, cursorY, -1, viewHeight - 14, 3, 0, cursorSprite);
        }

        list.scrollBar = false;
        list.fillColor = DisplayManager.defaultFillColor;
        list.opacity = 100;
        list.attachTo(dlg);
        compactHeight(list);
        canvas.show(list);

        return list;
    }
        
    private static void compactHeight(Dialog dlg) {
        if (dlg == null) {
            return;
        }
        if (dlg.height > 30) {
            dlg.collapsedY = dlg.top + (dlg.height >> 1) - 10;
            dlg.fullHeight = dlg.height;
            dlg.height = 20;
            dlg.frameStyle = 0;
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
        cardDetailPanel.add(cardMenuPanel, cursorX, 0, 17);
        int posY = height + cardMenuPanel.height;
        
        cardSelectPanel = new Dialog((byte)14, 15, 15);
        cardSelectPanel.setItems(detailLabels, viewWidth, -1);
        cardSelectPanel.textColor = DisplayManager.tabTextColor;
        cardSelectPanel.borderColor = DisplayManager.tabBorderColor;
        cardSelectPanel.fillColor = DisplayManager.tabFillColor;
        cardDetailPanel.add(cardSelectPanel, cursorX, posY, 17);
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
            cardDetailPanel.add(cardSlots[i], width, posY, 20);
            cardSlots[i].selectable = false;
            cardSlots[i].shown = i == 0;
        }
        cardSlots[2].setFlag((byte)0, true);
        cardDetailPanel.attachTo(nextScreen);       
        cardDetailPanel.setFlag((byte)0, false);     
        cardDetailPanel.modal = true;
        canvas.show(cardDetailPanel);
    }

    private Dialog buildStatRow(byte[] cmds, Unit unit, int x, int y, int width, int height, int flags) {
        int extra = 0;
        Dialog dlg = new Dialog((byte)1, 2, 15);        
        int stats = cmds.length;      
        Vector labelList = new Vector(stats);    
        Vector iconList = new Vector(stats);  
        Vector valueList = new Vector(stats);          
        String valStr;
        for (int i = 0; i < stats; ++i) {
            byte key = cmds[i];
            labelList.addElement(labels[key]);
            iconList.addElement(labelActor.frames[key]);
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
                    if (unit.weapon != null) {
                        valStr = String.valueOf(Unit.attackValue(unit, unit.weapon, (Unit)null, false));
                    }
                    break;
                case 9:
                    if (unit.weapon != null) {
                        valStr = String.valueOf(Unit.hitValue(unit, unit.weapon, (Unit)null));
                    }
                    break;
                case 10:
                    if (unit.weapon != null) {
                        valStr = String.valueOf(Unit.criticalValue(unit, unit.weapon, (Unit)null));
                    }
                    break;
                case 11:
                    if (unit.weapon != null) {
                        valStr = String.valueOf(Unit.attackSpeed(unit, unit.weapon));
                    }
                    break;
                case 12:
                    if (unit.weapon != null) {
                        byte uses = Unit.itemStat(unit.weapon, 4);
                        byte count;
                        if ((count = Unit.itemStat(unit.weapon, 5)) != (byte)99) {
                            if (uses == count) {
                                valStr = String.valueOf(uses);
                            } else {
                                valStr = new StringBuffer().append(uses).append(".").append(count).toString();
                            }
                        }
                    }
                    break;
            }
            valueList.addElement(valStr);
        }
        String[] labels = new String[labelList.size()];
        Sprite[] icons = new Sprite[iconList.size()];
        String[] values = new String[valueList.size()];
        labelList.copyInto(labels);
        iconList.copyInto(icons);
        valueList.copyInto(values);
        dlg.setStatTable(labels, icons, values, true, width, height);
        dlg.setPosition(extra, y, 0);
        return dlg;
    }    
    
    private Dialog buildEntryList(Unit unit, Vector entryList, int x, int y, int width, int height, boolean combat, Sprite targetIndicator, byte hAlign, byte vAlign, int style) {
        Dialog dlg = new Dialog((byte)11, hAlign, vAlign);
        fillEntryArrays(unit, entryList, true, dlg);
        dlg.setList(cardNames, cardIcons, cardDescriptions, true, x, y, width, height, style, 0, targetIndicator, combat);
        dlg.entries = entryList;
        return dlg;
    }
    
    private void fillEntryArrays(Unit unit, Vector entryList, boolean colorRows, Dialog list) {
        int count = entryList.size();
        Vector nameList = new Vector(count);
        Vector iconList = new Vector(count);
        Vector usesList = new Vector(count);
        byte key;
        for (int i = 0; i < count; ++i) {
            Gate gate = (Gate)entryList.elementAt(i);
            nameList.addElement(gate.def.name);
            if ((key = Unit.iconIndex(gate)) != (byte) - 1) {
                iconList.addElement(itemImages.frames[key]);
            } else {
                iconList.addElement(null);
            }
            if (gate.uses == 0) {
                usesList.addElement("-");
            } else {
                usesList.addElement(String.valueOf(gate.uses));
            }
        }
        cardNames = null;
        cardIcons = null;
        cardDescriptions = null;
        cardNames = new String[nameList.size()];
        cardIcons = new Sprite[iconList.size()];
        cardDescriptions = new String[usesList.size()];
        nameList.copyInto(cardNames);
        iconList.copyInto(cardIcons);
        usesList.copyInto(cardDescriptions);
        list.entries = entryList;
        if (!colorRows) {
            return;
        }
        list.selectedRow = -1;
        if (entryList.size() > 0 && colorRows) {
            list.rowColors = new int[entryList.size()];
            for (int i = 0; i < entryList.size(); ++i) {
                Gate entry = (Gate)entryList.elementAt(i);
                list.rowColors[i] = list.textColor;
                if (unit.side == 2 && unit.pendingItem == entry) {
                    list.rowColors[i] = DisplayManager.dropItemColor;
                } else {
                    if (!Unit.canUse(unit, entry, (byte)1)) {
                        list.rowColors[i] = DisplayManager.unusableColor;
                    }
                    if (list.highlightEquipped) {
                        if (entry == unit.weapon) {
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
        int y = DisplayManager.lineHeight << 1;
        y += Dialog.padding << 1;
        int h = y;
        h = h < ITEM_HEIGHT ? ITEM_HEIGHT : h;
        bubble.setMessage(text, screenWidth, h, unitIndex, side == 0);      
        bubble.setPosition(0, screenHeight - h, 0);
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
        canvas.show(bubble);
        return bubble;
    }
    
    public final Dialog createMessageFor(String text, Unit unit) {
        byte unitIndex = -1;
        int side = -1;
        if (unit != null) {
            unitIndex = unit.portraitId();
            side = unit.side == 2 ? 1 : 0;
        }
        if (unit != null && unitIndex == -1) {
            text = new StringBuffer().append(unit.info.name).append("\uff1a\n").append(text).toString();
        }
        return createMessage(text, unitIndex, side); 
    }
    
    private void refreshPanels(boolean refreshList, boolean refreshDetails) {
        try {
            if (refreshList) {
                fillEntryArrays((Unit)null, activePanel.entries, false, activePanel);
                activePanel.setList(cardNames, cardIcons, cardDescriptions, true, activePanel.left, activePanel.top, activePanel.width, activePanel.height, 0, 0, cursorSprite, false);
            }
            if (refreshDetails) {
                buildOptionRows((Gate) activePanel.entries.elementAt(activePanel.selectedIndex), ITEM_HEIGHT, actionType == 2 || actionType == 4);
                commandTarget.add(activePanel, activePanel.left, activePanel.top, 0);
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
        int col = columnTiles - 1;
        while (col >= 0) {
            drawTileColumn(col + firstColumn, firstRow, col, 0);
            col--;
        }
        int row = rowTiles - 1;
        while (row >= 0) {
            rowDirty[row] = false;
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
            colIndices[idx] = col < 0 || col >= columnCount || rowStart < 0 || rowStart >= rowCount ? 255 : tileMap[rowStart][col] & 255;
            rowStart++;
            idx--;
        }
        int row = bufRow;
        bufferGraphics.setClip(bufCol << 4, 0, 16, bufferHeight);
        idx = rowTiles - 1;
        while (idx >= 0) {
            if (colIndices[idx] < 252) {
                mapTiles[colIndices[idx]].draw(bufferGraphics, bufCol << 4, row << 4);
            }
            row++;
            if (row >= rowTiles) {
                row = 0;
            }
            idx--;
        }
    }
	public static int baseSize = 24;
	public boolean active;
	private boolean placeLeft;
	public static boolean dialogOpen;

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
					if (col >= 0 && col < columnCount && ry >= 0 && ry < rowCount) {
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
						mapTiles[row[rx]].draw(bufferGraphics, dcc << 4, tileRow << 4);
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
		if (showRange) {
			int sc = -scrollX / 16;
			if (sc < 0) sc = 0;
			int ec = (viewWidth - scrollX - 1) / 16;
			if (ec >= columnCount) ec = columnCount - 1;
			int sr = -scrollY / 16;
			if (sr < 0) sr = 0;
			int er = (viewHeight - scrollY - 1) / 16;
			if (er >= rowCount) er = rowCount - 1;
			int px = scrollX < 0 ? scrollX % 16 : scrollX,
					py = scrollY < 0 ? scrollY % 16 : scrollY;
			for (int ry = sr; ry <= er; ry++) {
				int rx = px;
				for (int cx = sc; cx <= ec; cx++) {
					if (showRange && attrMap[ry][cx] > 0)
						alphaImage.draw(g, rx, py);
					rx += 16;
				}
				py += 16;
			}
		}

		// --- 光标格标记：可放置为绿色，否则红色 ---
		if (gameMode == 21) {
			if (canPlaceAt(pendingUnit, cursorCol, cursorRow))
				g.setColor(1868533);
			else
				g.setColor(16711680);
			g.fillRect(cellMarker.offsetX + scrollX, cellMarker.offsetY + scrollY, 16, 16);
		}

		// --- 区域高亮（随 blinkOn 显示）---
		if (Command.blinkRect != null && blinkOn) {
			g.setColor(1868533);
			for (int qx = Command.blinkRect[0]; qx <= Command.blinkRect[2]; qx++) {
				for (int qy = Command.blinkRect[1]; qy <= Command.blinkRect[3]; qy++) {
					int px = (qx << 4) + scrollX, py = (qy << 4) + scrollY;
					g.fillRect(px + 1, py + 1, 14, 14);
				}
			}
		}

	}

	// --- 放置阶段 ---

	public final void beginDeployment() {
		if (boundLeft != -1 && boundTop != -1) {
			if (boundLeft + 2 >= columnCount / 2) placeLeft = true;
			else placeLeft = false;
			hoverUnit = null;
			deployedCount = 0;
			inMoveMode = true;
			deployUnits = playerPieces();

			// 条件满足时，把队伍中 team 为 0 的单位也加入放置列表
			if (Cell.includesParty(menuSelection)) {
				for (int i = 0; i < units.size(); i++) {
					Unit u = (Unit) units.elementAt(i);
					if (u.info.faction == 0) deployUnits.addElement(u);
				}
			}

			if (deployUnits.size() <= 0) {
				addButton((String) null, BaseScreen.text(107));
				if (!cheatUnlocked) DisplayManager.postEvent("   ");
				return;
			}

			// 计算放置区域并把单位摆好
			int rows = deployUnits.size() / 5;
			if (deployUnits.size() % 5 != 0) rows++;
			minX = boundLeft;
			if (placeLeft) minX -= rows;
			maxX = (byte) (minX + 5 + rows);
			int sc = minX;
			if (!placeLeft) sc = minX + 5;
			for (int i = 0, c = 0, r = 0; i < deployUnits.size(); i++, c++) {
				if (c == 5) {
					c = 0;
					r++;
				}
				Unit u = (Unit) deployUnits.elementAt(i);
				u.removeStatus((byte) 1);
				u.moveTo(sc + r, boundTop + c);
				if (placeLeft) u.sprite.facing = 1;
				else u.sprite.facing = 0;
			}

			cursorCol = boundLeft;
			cursorRow = boundTop;
			cellMarker.setPosition(cursorCol << 4, cursorRow << 4);
			savedMenuMode = menuMode;
			releaseImages();
			// the deployment is the stage's first screen: no blinds left over for the opening
			blindsShown = false;
			setMenuMode((byte) 36);
		} else {
			if (!cheatUnlocked) DisplayManager.postEvent("   ");
		}
	}

	/** 放置阶段：清理放置区域外的单位 */
	private void dropUnitsOutsideArea() {
		for (int i = 0; i < deployUnits.size(); i++) {
			Unit u = (Unit) deployUnits.elementAt(i);
			if (u.col < boundLeft || u.col >= boundLeft + 5 || u.row < boundTop || u.row >= boundTop + 5) {
				u.addStatus((byte) 1);
			}
		}
		units = sortUnits(units);
	}

	/** 找指定位置的单位（可排除高亮中的单位） */
	private Unit findUnitAt(int col, int row, boolean skipHighlighted) {
		for (int i = 0; i < deployUnits.size(); i++) {
			Unit u = (Unit) deployUnits.elementAt(i);
			if (skipHighlighted && u == hoverUnit) continue;
			if (u.col == col && u.row == row) return u;
		}
		return null;
	}

	// --- 放置阶段绘制 ---

	private void paintDeployment(Graphics g) {
		fillBackground(g);
		drawTileLayer(g);

		// 放置区域的阴影覆盖（5×5区域）
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				alphaImage.draw(g, scrollX + ((i + boundLeft) << 4),
						scrollY + ((j + boundTop) << 4));
			}
		}

		// 画所有已放置的单位（除了高亮中的）
		for (int i = 0; i < deployUnits.size(); i++) {
			Unit u = (Unit) deployUnits.elementAt(i);
			if (u == hoverUnit) continue;
			u.paint(g, scrollX, scrollY);
		}

		// 画高亮中的单位（显示在最上面）
		if (hoverUnit != null) {
			if (!inMoveMode) hoverUnit.refresh();
			hoverUnit.paint(g, scrollX, scrollY);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		// 每200帧刷新一次光标标记
		if (elapsedTicks % 200L == 0L) {
			cellMarker.update();
		}
		cellMarker.drawAt(g, scrollX + 8, scrollY + 8, 3);

		// 显示已放置数量（随放置方向调整位置）
		int xPos = screenWidth - 30;
		if (placeLeft) xPos = 0;
		DisplayManager.drawSmallText(g, deployedCount + "/" + deployLimit, xPos, 2, 1, Graphics.TOP | Graphics.LEFT);

		paintStatusBar(g, 10);
		paintSoftKeys(g);
	}

	private static byte tierOf(int row) {
		byte tier;
		if (row < 3) tier = 0;
		else if (row < 4) tier = 1;
		else tier = 2;
		return tier;
	}

	private final void updateRosterInfo() {
		String info = BaseScreen
				.format(122, rosterCount <= 0 ? ""
						: rosterCount + "")
				+ " ";
		info = info
				+ BaseScreen.format(123, rosterCost <= 0 ? ""
						: rosterCost + "");
		rosterListPanel.setText(null, info, screenWidth, -1);
	}

	private final boolean hasTwoUnits() {
		int count = 0;
		for (int i = 0; i < rosterCards.length; i++) {
			if (rosterCards[i] == null) continue;
			if (rosterCards[i].category() == 13) continue;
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

			if (scene.rosterCards[i].category() == 13) {
				scene.rosterCount += Unit.bonus(scene.rosterCards[i], 5);
				continue;
			}

			switch (scene.rosterCards[i].def.level) {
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

		if (!hasTwoUnits()) return;

		for (int i = 0; i < rosterCards.length; i++) {
			if (rosterCards[i] == null || rosterCards[i].category() == 13)
				continue;

			switch (rosterCards[i].def.level) {
				case 1:
					rosterCost = 100;
					break;
				case 3:
					rosterCost = 200;
					break;
				case 7:
					rosterCost = 400;
					break;
				case 11:
					rosterCost = 700;
					break;
				case 16:
					rosterCost = 1100;
					break;
				default:
					rosterCost = 1600;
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
		String[] items = new String[]{BaseScreen.text(120),
				BaseScreen.text(120), BaseScreen.text(120),
				BaseScreen.text(121), BaseScreen.text(119)};
		rosterDetail.rowColors = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			rosterDetail.rowColors[i] = DisplayManager.textColor;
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
			if (rosterCards[i].category() != 13) type = rosterCards[i].def.level;
		}
		return type;
	}

	private void openRosterDialog(BaseScreen parent) {
		int type = lastRosterType();
		byte tier = tierOf(rosterDetail.selectedIndex);
		rosterList = new Vector();
		for (int i = 0; i < Gate.inventory.size(); i++) {
			Gate gate = (Gate) Gate.inventory.elementAt(i);
			if (isRostered(gate)) continue;

			boolean valid;
			if (tier == 1) {
				valid = gate.category() == 13;
			} else {
				valid = gate.def.hasWeaponStats() && (type == -1 || gate.def.level == type);
			}
			if (valid) rosterList.addElement(gate);
		}

		if (rosterList.size() <= 0) {
			createOptionButton(BaseScreen.text(124), parent,
					(Dialog) parent, 1000, -1);
		} else {
			rosterSelectPanel = new Dialog((byte) 15, 15, 15);
			rosterSelectPanel.maxHeight = screenHeight;
			rosterIndexPanel = new Dialog((byte) 11, 14, 15);
			fillEntryArrays(null, rosterList, false, rosterIndexPanel);
			Gate first = (Gate) rosterList.elementAt(0);
			commandTarget = buildOptionRows(first, -1, false);
			rosterIndexPanel.setList(cardNames, cardIcons,
					cardDescriptions, true,
					0, 0, viewWidth,
					screenHeight - commandExtras[0].height,
					0, 0, cursorSprite,
					true);
			rosterIndexPanel.animated = false;
			rosterSelectPanel.add(rosterIndexPanel, 0, 0, 0);
			rosterSelectPanel.add(commandTarget, 0, 0, 20);
			rosterSelectPanel.modal = true;
			rosterSelectPanel.setFlag((byte) 0, true);
			rosterSelectPanel.setFlag((byte) 1, true);
			rosterSelectPanel.attachTo(parent);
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
		BaseScreen.canvas.pause();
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
		DisplayManager.display.setCurrent(BaseScreen.canvas);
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
		BaseScreen.canvas.resume();
		dialogOpen = false;
		return result;
	}

	private static void showDialogHost(int code) {
		BaseScreen.canvas.pause();
		int height = ((Displayable) BaseScreen.canvas).getHeight();
		String appName = ((MIDlet) GameMIDlet.instance)
				.getAppProperty("MIDlet-Name");
		String extra = "";
		ExternalScreen.instance.busy = false;
		ExternalScreen.instance.resultCode = code;
		ExternalScreen.instance.show(GameMIDlet.instance, BaseScreen.canvas, "",
				appName, extra, screenWidth,
				height, -6, -7);
		BaseScreen.canvas.resume();
		System.gc();
	}

	// --- 成绩计算 ---

	private int computeScore() {
		int score = 0;
		try {
			for (int i = 0; i < touchState; i++) score += 70;
			for (int i = 0; i < 6 && (Flag.entries[i] == null
					|| Flag.entries[i].state == 2); i++) {
				if (i == 5) score += 200;

			}
			if (totalTurns <= 300) score += 240;

			achievementScore = (short) score;
			return score;
		} catch (Exception ex) {
			return 50;
		}
	}

	// --- 辅助方法 ---

	/** 加载随机提示文字 */
	public static void loadHints() {
		byte idx = (byte) DisplayManager.random(9);
		messageLines = null;
		String text = hintTexts[idx];
		messageLines = BaseScreen.wrapText(text, screenWidth,
				DisplayManager.font);
	}
}
