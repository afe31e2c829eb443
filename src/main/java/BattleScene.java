import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends BaseScreen
{

    private Sprite alphaImage;
    public Sprite cursorSprite;
    public Sprite avatarSprite;
    public Sprite bodySprite;
    public Actor menuPanel;
    public Actor itemImages;
    private Actor letterImages;
    public Actor buttonImages;
    public Actor dialogActor;
    public Actor arrowImages;
    public Actor effectImages;
    public Actor commandCanvas;
    public Sprite[] iconSprites;
    private Sprite currentSprite;
    private Sprite cursorOverlay;
    public Actor cellMarker;
    private Actor altCursor;
    public Actor missImages;
    public Vector units = new Vector();
    private Unit selectedUnit;
    public Unit activeUnit;
    public Unit followedUnit;
    public Unit activeEntry;
    public Unit hoverUnit;
    private Unit pendingUnit;
    private boolean hasPendingMove;
    private byte pendingMoveStep;
    private Unit attackerUnit;
    public Unit activeUnit2;
    public Unit attackerUnit2;
    public Unit cursorUnit;
    public Unit lastUnit;
    public Unit movingUnit;
    private Unit markedUnit;
    public boolean isMoving = false;
    public int frameIndex;
    public Unit[] allPieces;
    public static byte ITEM_HEIGHT = 38;
    public int viewWidth;
    public int viewHeight;
    private int halfWidth;
    private int halfHeight;
    private byte layoutMode;
    public byte gameMode;
    private byte subMode;
    private byte menuSelection = -1;
    public byte activeIndices[] = {
        0, 0, 1
    };
    private byte phaseCount = 3;
    public byte offsetX;
    public byte goldCount;
    public byte pageIndex;
    public boolean menuOpen;
    public boolean boardChanged;
    private boolean mapLoaded;
    public boolean aiDirty;
    public boolean paused;
    public boolean drawnOnce;
    private boolean pendingSurrender;
    public boolean fullRedraw;
    private int moveFromX;
    private int moveFromY;
    private byte touchState;
    public byte flags;
    private static boolean soundEnabled;
    private byte canAct[] = {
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
    private boolean busy;
    private int idleCount;
    private boolean endingTurn;
    private int endingTimer;
    private boolean flashing2;
    private boolean flashOn;
    private int flashStep;
    private byte subState;
    private Gate selectedCard;
    private Gate pendingTile;
    private byte actionType;
    private Sprite tileSprites2[];
    private byte spawnPoints[][];
    public byte tileMap[][];
    public int mapCols;
    public int columnCount;
    private int pixelWidth;
    private int pixelHeight;
    private byte boundLeft;
    private byte boundTop;
    private byte boundRight;
    private byte boundBottom;
    private Sprite worldImage;
    private Sprite worldTiles[];
    private Sprite worldIconImage;
    private Effect effectPlayer;
    public Sprite emImages[];
    public Sprite tileSprites[];
    public static int LINE_HEIGHT = 24;
    private byte currentLevel;
    private byte lastLevel;
    public byte menuIndex = -1;
    private byte pendingAction = -1;
    private byte itemCount = -1;
    private byte itemIds[];
    private int introStep;
    private ActorScript pendingAction2;
    private boolean attackFlag;
    private boolean deathFlag;
    private boolean visitedTiles[];
    public Dialog rootPanel;
    private String pendingMessage;
    public byte attrMap[][];
    private byte threatMap[][];
    private boolean cursorBonus;
    private Sprite portraitCache[];
    private Dialog toggleButton;
    private Dialog optionRows[];
    private Dialog pageBar;
    private Dialog pageLabel;
    private Dialog pageText;
    private byte listMode;
    private Dialog confirmPanel;
    private Dialog exitPanel;
    private Dialog slotPanel;
    private Dialog helpPanel;
    private Dialog notEnoughPanel;
    private Dialog panelEast;
    private Dialog panelWest;
    private Dialog loadPanel;
    private Dialog panelCenter;
    private Dialog upgradePanel;
    private Dialog mergePanel;
    public String labels[];
    private String leftLabels[];
    private String rightLabels[];
    private String dialogLabels[];
    private String commandNames[];
    private String detailLabels[];
    private String optionLabels[];
    private String labelsA[];
    private String labelsB[];
    private String labelsC[];
    private String labelsD[];
    private String attributeLabels[];
    private String skillLabels[];
    private String itemNames[];
    private byte detailKinds[];
    private byte altRowKinds[];
    private byte rowKinds[];
    private String fireNames[];
    private static byte fireFlags[];
    private static byte fireLevels[];
    private static byte fireStages[];
    private byte archiveIndex;
    private static byte savedData[];
    private boolean exitRequested;
    private Dialog confirmDialog;
    private Dialog slotDetailPanel;
    private Dialog loadSlotPanel;
    private Dialog slotListPanel;
    private byte cachedTiles[][];
    private byte lastLevel2;
    private int scrollBase;
    private int scrollStep;
    private int scrollPos;
    private int scrollLimit;
    private static boolean resumePending;
    private static short recordIndex;
    private String infoLines[];
    private int infoScroll;
    private Sprite dialogMenu;
    private Unit infoPiece;
    public static Vector effectQueue;
    public static Vector effectPool;
    private boolean inspectMode;
    private boolean combatStarted;
    private int actionCounts[];
    private static byte effectTable[][];
    private int stepSize;
    private int stepDelay;
    public boolean atTarget;
    private Unit unitGrid[][];
    private byte moveState;
    private int moveSubState;
    private int targetX;
    private int targetY;
    private Unit movingTargetUnit;
    private Unit attackTargetUnit;
    private Unit path[];
    private Unit pathAlt[];
    private Unit dragUnit;
    private int costMap[][];
    private int pathLength;
    private int targetX2;
    private int targetY2;
    private byte savedX;
    private byte savedY;
    public boolean dirty;
    private Vector deferredUnits;
    public boolean flashing;
    private boolean shakeSuppressed;
    private long flashStart;
    private long flashDuration;
    private boolean hasPendingTarget;
    private int pendingX;
    private int pendingY;
    public boolean hintVisible;
    private int hintTimer;
    private int screenFlashColor;
    private Dialog purchaseConfirmPanel;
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
    private byte equipSlot;
    private Dialog equipMenuPanel;
    private Dialog combatPanel;
    private Dialog combatHeader;
    private Dialog combatSides[];
    private byte commandMode;
    private Dialog commandPanel;
    private Dialog commandList;
    private Dialog commandDetail;
    private Dialog commandCounters[];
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
    private Vector moveHistory;
    private boolean inMoveMode;
    private boolean moveLocked;
    private byte minX;
    private byte maxX;
    private byte moveCount;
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
        effectQueue = new Vector();
        effectPool = new Vector();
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
        labelsA = new String[] {
            BaseScreen.text(29), BaseScreen.text(30), BaseScreen.text(31), BaseScreen.text(35), BaseScreen.text(32),
            BaseScreen.text(146), BaseScreen.text(33), BaseScreen.text(153), BaseScreen.text(34)
        };
        labelsB = new String[] {
            BaseScreen.text(31), BaseScreen.text(30), BaseScreen.text(35), BaseScreen.text(32), BaseScreen.text(146),
            BaseScreen.text(33), BaseScreen.text(153), BaseScreen.text(34)
        };
        labelsC = new String[] {
            BaseScreen.text(72), BaseScreen.text(73), BaseScreen.text(28), BaseScreen.text(147), BaseScreen.text(140),
            BaseScreen.text(35), BaseScreen.text(32), BaseScreen.text(74)
        };
        labelsD = new String[] {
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
        rowKinds = new byte[] {
            8, 10, 9, 12, 14, 13
        };
        archiveIndex = -1;
        exitRequested = false;
        cachedTiles = new byte[][] {
            {0, 1}, {2, 3}, {0, 1}, {2}
        };
        actionCounts = new int[3];
        stepSize = 1;
        stepDelay = 8;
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
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        if(viewHeight >= 260)
            ITEM_HEIGHT = 45;
        layoutMode = 3;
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

            cheatEnabled = checkOption(14);
            setLoadProgress(15);
            setLoadProgress(18);
            DisplayManager.initGraphics();
            setLoadProgress(28);
            Dialog.scene = this;
            Unit.scene = this;
            SceneEvents.scene = this;
            SceneAi.scene = this;
            ActorScript.scene = this;
            DisplayManager.loadPack("/fe");
            setLoadProgress(30);
            DisplayManager.loadCommon();
            setLoadProgress(32);
            itemImages = new Actor("item");
            setLoadProgress(34);
            letterImages = new Actor("letter");
            setLoadProgress(36);
            cellMarker = new Actor("cursor");
            cellMarker.setFrames(cachedTiles[0]);
            altCursor = new Actor(cellMarker);
            altCursor.setFrames(cachedTiles[3]);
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
            FrameStore.data = DisplayManager.readFile("all.fr");
            setLoadProgress(60);
            FrameStore.load(2);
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

            fireStages = new byte[2];
            fireLevels = new byte[2];
            try
            {
                loadSaveInfo(DisplayManager.readRecord("firevs2", 0));
            }
            catch(Exception ignored) { }
            // empty save slots (-1) get the default label
            for(int i = 0; i < 2; i++)
            {
                if(fireFlags[i] == -1)
                    fireNames[i] = BaseScreen.text(22);
                else
                    fireNames[i] = slotLabel(fireLevels[i], true, fireStages[i]);
            }

            BaseScreen.canvas.refresh();
            setLoadProgress(100);
            enterState((byte)34);
            messageLines = null;
        }
        catch(Exception ignored) { }
    }

    private void releaseImages()
    {
        worldImage = null;
        worldTiles = null;
        worldIconImage = null;
        effectPlayer = null;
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
                Effect.imageCache.remove(s);
            }

            System.gc();
        }
    }

    public final void setPendingAction(byte action)
    {
        menuOpen = false;
        pendingAction = action;
    }

    private void applyItems()
    {
        if(gameMode != 20)
            return;
        for(int i = 0; i < itemCount; i++)
            Inventory.slots[i] = null;

        Inventory.count = itemCount;
        if(itemIds != null)
        {
            for(int i = 0; i < itemIds.length; i++)
                Inventory.set(i, itemIds[i]);

        }
    }

    public final void updateLevelView()
    {
        if(gameMode != 20)
            return;
        effectPlayer.setPosition(WorldMap.coordinate(currentLevel, (byte)0), WorldMap.coordinate(currentLevel, (byte)1));
        cellMarker.setPosition(WorldMap.coordinate(currentLevel, (byte)0), WorldMap.coordinate(currentLevel, (byte)1));
    }

    private void resetLevel(boolean flag)
    {
        currentSprite = null;
        cursorOverlay = null;
        portraitCache = null;
        effectQueue = new Vector();
        followedUnit = null;
        hoverUnit = null;
        markedUnit = null;
        offsetX = 0;
        viewHeight = screenHeight - ITEM_HEIGHT;
        halfHeight = viewHeight >> 1;
        layoutMode = 11;
        gameMode = 20;
        resetBoard();
        FrameStore.clear();
        tileSprites2 = null;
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
        if(effectPlayer == null)
        {
            effectPlayer = new Effect(String.valueOf(207), (byte)0);
            effectPlayer.setAction(0);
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
        centerOn(WorldMap.coordinate(currentLevel, (byte)0), WorldMap.coordinate(currentLevel, (byte)1));
        updateLevelView();
        if(WorldMap.hasNotice(menuSelection))
        {
            menuOpen = true;
            boardChanged = true;
        }
        if(flag)
            Inventory.refresh(-1, itemCount, true);
        menuIndex = -1;
        lastLevel = currentLevel;
        resetSelection();
        BaseScreen.canvas.refresh();
        DisplayManager.playSound(5, 0);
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
        for(int i = 0; i < WorldMap.stages.length; i++)
        {
            if(WorldMap.stages[i] == null)
                continue;
            int x = WorldMap.coordinate(i, (byte)0);
            int y = WorldMap.coordinate(i, (byte)1);
            if(x == -1 && y == -1)
                continue;
            if(WorldMap.stages[i].state != 0 && worldIconImage != null)
                worldIconImage.drawAnchored(g, scrollX + x, scrollY + y, 0);
            if(WorldMap.stages[i].state == 1)
            {
                int bob = 0;
                if(blinkOn)
                    bob = 2;
                effectImages.drawFrame(g, 1, scrollX + x + (worldIconImage.width >> 1) - 1, scrollY + y - (worldIconImage.height >> 1) + bob, 17);
            }
        }

        if(effectPlayer != null)
            effectPlayer.draw(g, scrollX + (worldIconImage.width >> 1), scrollY + (worldIconImage.height >> 1) + 2);
        g.setClip(0, 0, viewWidth, viewHeight);
        if(boardChanged && cursorSprite != null)
        {
            int y = cellMarker.y + scrollY + (worldIconImage.height >> 1);
            if(currentLevel == lastLevel)
                y -= 10;
            cursorSprite.drawAnchored(g, cellMarker.x + scrollX + (worldIconImage.width >> 1), y, 10);
        }
    }

}
