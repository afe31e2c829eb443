import java.util.Vector;

public final class BattleScene extends BaseScreen {

    public Sprite cursorSprite;
    public Sprite avatarSprite;
    public Sprite bodySprite;
    public Actor menuPanel;
    public Actor dialogActor;
    public Actor effectImages;
    public Actor commandCanvas;
    public Sprite[] iconSprites;
    private Sprite currentSprite;
    public Actor cellMarker;
    public Vector units = new Vector<>();
    public Unit activeUnit;
    public Unit followedUnit;
    public Unit activeEntry;
    public Unit hoverUnit;
    private Unit pendingUnit;
    private boolean hasPendingMove;
    private byte pendingMoveStep;
    private Unit attackerUnit;
    public Unit activeUnit2;
    public Unit focusUnit;
    public Unit lastUnit;
    public Unit markedUnit;
    public Unit movingUnit;
    public boolean isMoving = false;
    public int frameIndex;
    public Unit[] allPieces;
    public static byte ITEM_HEIGHT = 38;
    public int viewWidth;
    public int viewHeight;
    private int cursorX;
    private int cursorY;
    private byte menuMode;
    public byte gameMode;
    private byte previousMode;
    private byte menuSelection = -1;
    public byte[] activeIndices = {0, 0, 1};
    public byte currentSide;
    public byte goldCount;
    public boolean menuOpen;
    public boolean boardChanged;
    private boolean cursorMoved;
    public boolean atTarget;
    public boolean paused3;
    public boolean endingPending;
    private boolean pendingSurrender;
    public boolean fullRedraw;
    private int moveFromX;
    private int moveFromY;
    private byte touchState;
    public byte flags;
    private static boolean soundEnabled;
    private byte[] canAct = {};
    private int scrollX;
    private int scrollY;
    public int cursorCol;
    public int cursorRow;
    private int loadProgress;
    public long elapsedTicks;
    private long lastRedrawTick;
    private long lastBlinkTick;
    private long actionTick;
    private boolean blinkOn;
    private boolean busy;
    private int idleCount;
    private boolean endingTurn;
    private int endingTimer;
    private boolean flashOn;
    private boolean flashing2;
    private int delay2;
    private byte subState;
    private Gate selectedCard;
    private Gate pendingTile;
    public byte[][] tileMap;
    public int rowCount;
    public int columnCount;
    private byte boundLeft;
    private byte boundTop;
    private byte moveLimit;
    private Effect effectPlayer;
    public Sprite[] tileSprites;
    private byte currentLevel;
    private byte selectedLevel;
    public byte menuIndex = -1;
    private byte pendingAction = -1;
    private byte itemCount = -1;
    private byte[] itemIds;
    private int introStep;
    private ActorScript pendingAction2;
    private boolean attackFlag;
    private boolean deathFlag;
    public Dialog rootPanel;
    private String pendingMessage;
    public byte[][] attrMap;
    public String[] labels;
    private String[] labelsA;
    private String[] labelsB;
    private String[] labelsC;
    private String[] labelsD;
    private String[] itemNames;
    private boolean exitRequested;
    private Dialog confirmDialog;
    private byte[][] cachedTiles;
    private byte savedMenuMode;
    private int scrollStep;
    private int scrollLine;
    private static boolean scrollDone;
    private static short frameCounter;
    private String[] lines;
    private int cooldown;
    private Sprite creditsSprite;
    private Unit infoPiece;
    public static Vector globalQueue;
    public static Vector effectList;
    public boolean actionsEnabled;
    private Unit[][] unitGrid;
    // AI step for the unit being processed
    private byte moveState;
    private int moveSubState;
    private int targetX;
    private int targetY;
    private Unit movingTargetUnit;
    private Unit attackTargetUnit;
    private Unit[] path;
    private Unit[] pathAlt;
    private Unit dragUnit;
    private int[][] costMap;
    public boolean dirty;
    // Units still waiting for the AI this turn
    private Vector deferredUnits;
    public boolean flashing;
    private long flashStart;
    private long flashDuration;
    private boolean hasPendingTarget;
    private int pendingTimer;
    public boolean hintVisible;
    private int hintTimer;
    private Dialog menuDialog;
    private Dialog actionMenu;
    private Dialog commandPanel;
    private Dialog activePanel;
    private Dialog battleMenuPanel;
    private Vector moveHistory;
    private boolean inMoveMode;
    private byte minX;
    private byte maxX;
    private byte moveCount;
    private static String scoreLabel;
    private static String scoreLabel2;
    private static byte[] savedBytes;
    private Dialog confirmExitPanel;
    private static boolean cheatEnabled;

    public final void update() {
        // Toggle the blink state every 300 ms
        elapsedTicks += 50L;
        if (elapsedTicks - lastBlinkTick >= 300L) {
            blinkOn = !blinkOn;
            lastBlinkTick = elapsedTicks;
        }
        if (menuMode == 34) {
            if (input.wasFirePressed()) {
                switchState((byte) 4);
                DisplayManager.keys[0] = true;
                DisplayManager.setView(0, 0);
            } else if (input.isPressed(2048)) {
                switchState((byte) 4);
                DisplayManager.keys[0] = false;
            }
            return;
        }
        if (menuMode == 36) {
            BattleScene self = this;
            int moved = 0;
            if (input.touchEnabled && input.hasKey(1024)) {
                input.pressKey(16);
                input.clearKey(1024);
            }
            if (input.isPressed(2048)) {
                if (!self.inMoveMode) {
                    self.addButton(null, BaseScreen.getText(108));
                    return;
                }
                if (Cell.isLocked(self.menuSelection) && self.moveCount <= 0) {
                    self.addButton(null, BaseScreen.getText(109));
                    return;
                }
                self.menuDialog = self.createButtonRow(null, BaseScreen.getText(110), null, self);
                return;
            }
            if (input.isPressed(16)) {
                self.hoverUnit = self.findUnit(self.cursorCol, self.cursorRow, false);
                if (self.hoverUnit != null) {
                    if (!self.inMoveMode) {
                        Unit unit;
                        if ((unit = self.findUnit(self.cursorCol, self.cursorRow, true)) != null) {
                            self.addButton(null, BaseScreen.getText(111));
                            return;
                        }
                        self.moveHistory = sortUnits(self.moveHistory);
                    }
                    // Count the units inside the 5x5 area
                    BattleScene battle = self;
                    int count = 0;
                    for (int index = 0; index < battle.moveHistory.size(); index++) {
                        Unit unit;
                        if ((unit = (Unit) battle.moveHistory.elementAt(index)).cellX >= battle.boundLeft
                                && unit.cellX < battle.boundLeft + 5
                                && unit.cellY >= battle.boundTop
                                && unit.cellY < battle.boundTop + 5) {
                            count++;
                        }
                    }
                    self.moveCount = (byte) count;
                    if (self.moveCount > self.moveLimit) {
                        self.addButton(null, BaseScreen.getText(112));
                        return;
                    }
                    self.inMoveMode = !self.inMoveMode;
                }
            } else if (input.isPressed(1)) {
                if (self.cursorRow > self.boundTop) {
                    self.cursorRow--;
                }
                moved = 1;
            } else if (input.isPressed(2)) {
                if (self.cursorRow < self.boundTop + 5 - 1) {
                    self.cursorRow++;
                }
                moved = 1;
            } else if (input.isPressed(4)) {
                if (self.cursorCol > self.minX) {
                    self.cursorCol--;
                }
                moved = 1;
            } else if (input.isPressed(8)) {
                if (self.cursorCol < self.maxX - 1) {
                    self.cursorCol++;
                }
                moved = 1;
            } else if (input.isPressed(524288) && self.hoverUnit != null) {
                self.buildDetailPanel(self.hoverUnit, self);
            }
            if (moved != 0) {
                self.cellMarker.setPosition(self.cursorCol << 4, self.cursorRow << 4);
                if (self.inMoveMode) {
                    self.hoverUnit = self.findUnit(self.cursorCol, self.cursorRow, false);
                } else if (self.hoverUnit != null) {
                    self.hoverUnit.setTarget(self.cursorCol, self.cursorRow);
                }
            }
            self.scrollX = self.clampScrollX(self.cellMarker.offsetX + 8);
            self.scrollY = self.clampScrollY(self.cellMarker.offsetY + 8);
            return;
        }
        if (menuMode == 35) {
            BattleScene bs = this;
            if (scrollDone) {
                bs.switchState(bs.savedMenuMode);
                bs.infoPiece = null;
                bs.creditsSprite = null;
                bs.lines = null;
                return;
            }
            boolean animating = false;
            if (bs.infoPiece != null) {
                bs.infoPiece.sprite.update();
                if (bs.infoPiece.sprite.state != -1) {
                    animating = true;
                }
            }
            if (!animating) {
                if (bs.cooldown > 0) {
                    bs.cooldown--;
                }
                // frameCounter counts to 118 before scrolling one step
                if (++frameCounter == 118) {
                    frameCounter = 0;
                    bs.scrollLine += bs.scrollStep;
                    if (bs.scrollLine >= bs.lines.length) {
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
            BattleScene self = this;
            if (loadProgress == 100) {
                self.menuMode = self.savedMenuMode;
                if (self.gameMode == 20) {
                    input.show(self.confirmDialog);
                } else {
                    input.showScreen(self);
                }
                self.loadProgress = 0;
                if (self.exitRequested) {
                    int first = 0;
                    int second = 0;
                    int third = 1;
                    String message = "Press OK close game\uff01";
                    BattleScene owner = self;
                    int withScore = 0;
                    boolean secondEnabled = false;
                    boolean firstEnabled = true;
                    String text = message;
                    BaseScreen screen = self;
                    if (withScore != 0) {
                        String[] params = {String.valueOf(scoreLabel), String.valueOf(scoreLabel2)};
                        text = new StringBuffer().append(text).append(BaseScreen.formatAll(143, params)).toString();
                    }
                    Dialog dialog;
                    (dialog = new Dialog((byte) 10, 15, 15)).setContent(null, null, text, screen.areaWidth, screen.areaHeight, (byte) 2);
                    dialog.selectedIndex = 0;
                    dialog.titleFont = DisplayManager.fontDefault;
                    dialog.bodyFont = DisplayManager.fontDefault;
                    dialog.attach(owner);
                    dialog.setEnabled((byte) 0, firstEnabled);
                    dialog.setEnabled((byte) 1, secondEnabled);
                    input.show(dialog);
                    self.confirmExitPanel = dialog;
                }
                return;
            }
            self.loadProgress += 10;
            if (self.loadProgress >= 100) {
                self.loadProgress = 100;
            }
            return;
        }
        if (menuMode == 4) {
            BattleScene self = this;
            switch (introStep) {
                case 0:
                    self.introStep++;
                    return;

                case 1:
                case 2:
                    self.busy = true;
                    if (self.introStep == 1) {
                        prepareMap();
                    }
                    input.flush();
                    self.introStep++;
                    return;

                case 3:
                    self.finishIntro();
                    self.busy = false;
                    self.introStep++;
                    return;

                case 4:
                    if (input.isFiring()) {
                        int unused = 0;
                        int bottom;
                        if ((bottom = self.cursorY + (self.currentSprite.height >> 1) + DisplayManager.lineHeight - 2) > self.viewHeight || self.currentSprite.width <= 128) {
                            bottom = self.viewHeight - 2;
                        }
                        Dialog dialog;
                        (dialog = new Dialog((byte) 14, 15, 15)).setItems(soundEnabled ? self.labelsA : self.labelsB, self.cursorX, DisplayManager.lineHeight);
                        dialog.setPosition(self.cursorX, bottom, 33);
                        dialog.wrap = false;
                        dialog.modal = true;
                        dialog.attach(self);
                        dialog.setEnabled((byte) 0, true);
                        input.show(dialog);
                    }
                    break;

                default:
                    break;
            }
            return;
        }
        // Game logic only runs while this screen is active
        if (input.currentScreen != this) {
            return;
        }
        if (flashing && elapsedTicks - flashStart >= flashDuration) {
            flashing = false;
        }
        if (hintVisible) {
            hintTimer--;
            if (hintTimer <= 0) {
                hintVisible = false;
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
                    idleCount = 1;
                } else if (gameMode == 11) {
                    startEnding();
                }
                endingTurn = false;
            }
            return;
        }
        if (flashing2 && flashOn && delay2 < 6) {
            delay2++;
        }
        if (boardChanged && elapsedTicks - lastRedrawTick >= 200L) {
            cellMarker.advanceFrame();
            lastRedrawTick = elapsedTicks;
        }
        // A menu entry was chosen: set up the selected stage
        if (this.pendingAction != -1) {
            byte action = this.pendingAction;
            BattleScene self = this;
            try {
                self.menuOpen = false;
                self.menuIndex = -1;
                self.menuSelection = (byte) action;
                self.busy = true;
                input.clearAll();
                self.prepareTurn();
                BattleScene battle = self;
                if (self.gameMode == 20) {
                    battle.itemCount = Level.itemCount;
                    battle.itemIds = Level.itemIds;
                }
                self.loadState();
                self.startTurn(self.menuSelection, false, true, false);
                self.resetCamera();
                self.renderMap();
                self.busy = false;
                BattleScene battle2 = self;
                if (self.pendingMessage != null) {
                    battle2.rootPanel = battle2.createPopup(null, battle2.pendingMessage, battle2.areaHeight, -1, 2000, 12, 15, false);
                    battle2.rootPanel.setPosition(battle2.centerX, battle2.centerY, 3);
                    input.show(battle2.rootPanel);
                    battle2.rootPanel.titleFont = DisplayManager.fontLarge;
                    battle2.rootPanel.bodyFont = DisplayManager.fontMedium;
                }
                battle2.flashing2 = true;
                battle2.flashOn = true;
                battle2.delay2 = 0;
                battle2.setCursor(0, 0);
                battle2.menuOpen = false;
                battle2.boardChanged = false;
                battle2.units = sortUnits(battle2.units);
                DisplayManager.setView(battle2.getCurrentLevel(), 0);
            } catch (Exception ignored) {
            }
            this.pendingAction = -1;
            return;
        }
        if (pendingSurrender) {
            Level.flush();
            idleCount = 1;
            flags |= 0x10;
            setMode((byte) 14);
            pendingSurrender = false;
        }
        if (paused3) {
            Level.flush();
            idleCount = 0;
            setMode((byte) 10);
            paused3 = false;
            return;
        }
        if (endingPending) {
            Level.flush();
            endingTurn = true;
            endingTimer = 0;
            setMode((byte) 11);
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
        playerPieces();
        if (this.effectPlayer != null) {
            this.effectPlayer.update();
        }
        logic: {
            if (isMoving) {
                // Special attacks can hit several targets at once
                if (Unit.bit(activeUnit2.statusBits, 7) != 0) {
                    this.allPieces = findUnitsInRange(movingUnit, -1, -1, (byte) 2, activeUnit2.statusBits);
                    attackFlag = true;
                    int length = this.allPieces.length;
                    for (int i = 0; i < length; i++) {
                        applyDamage(activeUnit2, this.allPieces[i]);
                    }
                    for (int i = 0; i < this.allPieces.length; i++) {
                        if (this.allPieces[i].hp <= 0) {
                            deathFlag = true;
                        }
                    }
                    Command cmd;
                    (cmd = new Command()).opcode = -99;
                    cmd.pending = pendingAction2;
                    Command.queue.addElement(cmd);
                    pendingAction2 = null;
                    activeUnit2.setFlag(activeUnit2.statusBits, activeUnit2.kind == 2);
                } else {
                    resolveAttack(activeUnit2, movingUnit);
                }
                Command cmd;
                (cmd = new Command()).opcode = -99;
                ActorScript script;
                (script = new ActorScript((byte) 6)).leader = activeUnit2;
                script.partner = movingUnit;
                cmd.pending = script;
                Command.queue.addElement(cmd);
                cellMarker.setSequence(cachedTiles[0]);
                isMoving = false;
            } else if (hasPendingMove && pendingUnit != null) {
                if (pendingMoveStep == 0) {
                    pendingUnit.setTarget(cursorCol, cursorRow);
                    Effect effect = Effect.spawn(pendingUnit.sprite.offsetX, pendingUnit.sprite.offsetY, (byte) 39);
                    effectList.addElement(effect);
                    pendingMoveStep = 1;
                } else if (++pendingMoveStep == 10) {
                    pendingMoveStep = 0;
                    placeUnit(pendingUnit);
                    activeUnit.reset();
                    refreshView();
                    cellMarker.setSequence(cachedTiles[0]);
                    battleMenuPanel = null;
                    clearPanels();
                    boardChanged = true;
                    pendingUnit = null;
                    hasPendingMove = false;
                }
            } else if (gameMode == 8) {
                if (subState == 0) {
                    if (Command.queue.size() == 0 && menuOpen) {
                        closeMenu();
                        Object marker = null;
                        if (currentSide == 2) {
                            DisplayManager.resetDialog();
                            Dialog dialog;
                            (dialog = createTextButton(null, BaseScreen.getText(76), viewHeight, 1500)).titleFont = DisplayManager.fontHeader;
                            dialog.bodyFont = DisplayManager.fontBody;
                            DisplayManager.setView(3, 0);
                            input.show(dialog);
                        } else if (currentSide == 0) {
                            DisplayManager.resetDialog();
                            Dialog dialog = createTextButton(BaseScreen.getText(75),
                                    BaseScreen.format(67, String.valueOf(goldCount)), viewHeight, 1500);
                            DisplayManager.setView(getCurrentLevel(), 0);
                            input.show(dialog);
                        }
                        subState = 1;
                    }
                } else if (subState == 1) {
                    restoreUnits();
                    subState = 2;
                } else if (subState == 2 && globalQueue.size() <= 0) {
                    gameMode = 0;
                    if (canAct[currentSide] == 1) {
                        applyItems();
                    }
                    subState = 0;
                }
            } else if (gameMode != 10 && gameMode != 14) {
                if (!paused3) {
                    if (gameMode == 2) {
                        if (activeUnit.status != 1 && actionsEnabled) {
                            openActions(activeUnit);
                        }
                    } else if (canAct[currentSide] == 0) {
                        // Computer-controlled side
                        try {
                            BattleScene self = this;
                            if (gameMode != 20) {
                                if (self.moveState == 4) {
                                    if (self.movingTargetUnit == null && self.attackTargetUnit == null) {
                                        if (self.pendingTile != null) {
                                            Unit.link(self.activeUnit, self.pendingTile, false);
                                            self.pendingTile = null;
                                            self.activeUnit.reset();
                                            self.actionTick = self.elapsedTicks;
                                            self.moveState = 6;
                                        } else {
                                            self.moveState = 0;
                                        }
                                        self.activeUnit.reset();
                                        self.activeUnit = null;
                                    } else {
                                        self.moveState = 5;
                                        if (self.attackTargetUnit != null) {
                                            byte a1 = Unit.bit(self.selectedCard, 4);
                                            byte a2;
                                            if ((a2 = Unit.bit(self.selectedCard, 5)) != 99) {
                                                self.activeUnit.moveTo(self.attrMap, self.activeUnit.cellX, self.activeUnit.cellY, a1, a2, null);
                                            }
                                        } else {
                                            if (Unit.bit(self.activeUnit.statusBits, 7) != 0) {
                                                self.moveState = 8;
                                            }
                                            self.activeUnit.moveTo(self.attrMap, self.activeUnit.cellX, self.activeUnit.cellY, -1, -1, null);
                                        }
                                        self.cellMarker.setSequence(self.cachedTiles[1]);
                                        if (self.movingTargetUnit != null) {
                                            self.centerOn(self.movingTargetUnit.cellX, self.movingTargetUnit.cellY);
                                        } else {
                                            self.centerOn(self.attackTargetUnit.cellX, self.attackTargetUnit.cellY);
                                        }
                                        self.atTarget = true;
                                        self.boardChanged = true;
                                        self.actionTick = self.elapsedTicks;
                                    }
                                } else if (self.moveState == 5) {
                                    // Wait 500 ms, then fire the attack or skill
                                    if (self.elapsedTicks - self.actionTick >= 500L) {
                                        if (self.movingTargetUnit != null) {
                                            self.moveAndAttack(self.activeUnit, self.movingTargetUnit);
                                            self.actionTick = self.elapsedTicks;
                                            self.moveState = 6;
                                        } else if (self.attackTargetUnit != null) {
                                            self.attackerUnit = null;
                                            self.moveState = 7;
                                            Command cmd;
                                            (cmd = new Command()).opcode = -99;
                                            ActorScript script;
                                            (script = new ActorScript((byte) 7)).source = self.activeUnit;
                                            script.target = self.attackTargetUnit;
                                            script.skill = self.selectedCard;
                                            cmd.pending = script;
                                            Command.queue.addElement(cmd);
                                            self.attackTargetUnit = null;
                                            self.cellMarker.setSequence(self.cachedTiles[0]);
                                        }
                                        self.atTarget = false;
                                    }
                                } else if (self.moveState == 8) {
                                    if (self.elapsedTicks - self.actionTick >= 500L) {
                                        self.clearGrid(self.attrMap, 0);
                                        self.activeUnit.moveTo(self.attrMap, self.movingTargetUnit.cellX, self.movingTargetUnit.cellY, -1, -1, self.activeUnit.statusBits);
                                        self.actionTick = self.elapsedTicks;
                                        self.moveState = 5;
                                    }
                                } else if (self.moveState == 7) {
                                    // Wait for all queued commands to finish
                                    if (!Command.hasQueued()) {
                                        self.moveState = 0;
                                        self.gameMode = 0;
                                    }
                                } else if (self.moveState == 6) {
                                    if (Command.hasQueued()) {
                                        self.actionTick = self.elapsedTicks;
                                    } else if (self.elapsedTicks - self.actionTick >= 300L) {
                                        self.movingTargetUnit = null;
                                        self.moveState = 0;
                                        self.gameMode = 0;
                                    }
                                } else if (self.moveState != 2) {
                                    if (self.moveState == 3) {
                                        // Scroll to the unit, move the cursor to the target, then walk there
                                        if (self.moveSubState == 0) {
                                            byte cellX = self.activeUnit.cellX;
                                            byte cellY = self.activeUnit.cellY;
                                            byte col = cellX;
                                            BattleScene battle = self;
                                            int row = (cellY << 4) + 8;
                                            int column = (col << 4) + 8;
                                            BattleScene battle2 = self;
                                            if ((self.scrollX == battle2.clampScrollX(column) && battle2.scrollY == battle2.clampScrollY(row) ? 1 : 0) != 0) {
                                                self.moveSubState = 1;
                                                self.actionTick = self.elapsedTicks;
                                            }
                                        } else if (self.moveSubState == 1) {
                                            if (self.elapsedTicks - self.actionTick >= 100L) {
                                                if (self.targetX == self.activeUnit.cellX && self.targetY == self.activeUnit.cellY) {
                                                    self.moveSubState = 3;
                                                } else {
                                                    self.atTarget = true;
                                                    self.moveSubState = 2;
                                                }
                                                self.actionTick = self.elapsedTicks;
                                            }
                                        } else if (self.moveSubState == 2) {
                                            if (self.elapsedTicks - self.actionTick >= 200L) {
                                                self.cursorCol = self.targetX;
                                                self.cursorRow = self.targetY;
                                                self.cellMarker.setPosition(self.targetX << 4, self.targetY << 4);
                                                self.moveSubState = 3;
                                                self.actionTick = self.elapsedTicks;
                                            }
                                        } else if (self.moveSubState == 3 && self.elapsedTicks - self.actionTick >= 200L) {
                                            Vector vector = self.activeUnit.reachable(self.cursorCol, self.cursorRow, true);
                                            Command.enqueueSetup(self.activeUnit, vector, (byte) 0);
                                            self.atTarget = false;
                                            self.moveState = 2;
                                            self.moveSubState = 0;
                                            self.gameMode = 2;
                                        }
                                    } else if (self.deferredUnits.size() == 0) {
                                        self.path = null;
                                        self.pathAlt = null;
                                        self.deferredUnits = null;
                                        self.movingTargetUnit = null;
                                        self.attackTargetUnit = null;
                                        self.costMap = null;
                                        self.unitGrid = null;
                                        self.dirty = true;
                                        self.finishAiTurn();
                                    } else {
                                        Unit unit;
                                        if ((unit = self.dragUnit) == null) {
                                            unit = (Unit) self.deferredUnits.elementAt(0);
                                        }
                                        try {
                                            self.planAiMove(unit);
                                        } catch (Exception ignored) {
                                        }
                                        if (self.dragUnit == null) {
                                            self.deferredUnits.removeElement(unit);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    } else if (canInteract()) {
                        if (gameMode != 0 && input.touchEnabled && input.hasKey(1024)) {
                            input.pressKey(16);
                            input.clearKey(1024);
                        }
                        if (gameMode == 20) {
                            BattleScene self = this;
                            if (!input.isPressed(4) && !input.isPressed(1)) {
                                if (!input.isPressed(8) && !input.isPressed(2)) {
                                    if (input.isPressed(16)) {
                                        if (self.selectedLevel == self.currentLevel) {
                                            // Build the option list for the current level
                                            BattleScene battle = self;
                                            int flag = 0;
                                            byte[] ids = new byte[battle.itemNames.length];
                                            int hasCell = 0;
                                            Cell cell;
                                            if ((cell = Cell.find(battle.currentLevel)) != null && cell.spriteA != null) {
                                                hasCell = 1;
                                            }
                                            if (hasCell != 0) {
                                                flag++;
                                                ids[0] = 0;
                                                flag++;
                                                ids[1] = 1;
                                            } else {
                                                flag++;
                                                ids[0] = 2;
                                                int hasB = 0;
                                                if (cell != null && cell.spriteB != null) {
                                                    hasB = 1;
                                                }
                                                if (hasB != 0) {
                                                    flag++;
                                                    ids[1] = 3;
                                                }
                                                int hasC = 0;
                                                if (cell != null && cell.spriteC != null) {
                                                    hasC = 1;
                                                }
                                                if (Cell.options(battle.currentLevel).size() <= 0) {
                                                    hasC = 0;
                                                }
                                                if (hasC != 0) {
                                                    ids[flag++] = 4;
                                                }
                                                ids[flag++] = 5;
                                                ids[flag++] = 6;
                                                ids[flag++] = 7;
                                                ids[flag++] = 8;
                                            }
                                            String[] params = new String[flag];
                                            for (int i = 0; i < params.length; i++) {
                                                params[i] = battle.itemNames[ids[i]];
                                            }
                                            self.createMenu(null, params, self.effectPlayer, self);
                                        } else {
                                            int flag = 0;
                                            if ((self.flags & 0x10) == 0
                                                    && (self.touchState == 1 && self.selectedLevel == 1
                                                    || self.selectedLevel == 7)) {
                                                flag = 1;
                                            }
                                            if (flag != 0) {
                                                boolean ok;
                                                if (!(ok = isLockedKey(1))) {
                                                    break logic;
                                                }
                                                int count = 1;
                                                if (self.selectedLevel == 7) {
                                                    count = 80;
                                                }
                                                int amount = count;
                                                try {
                                                    input.lockCanvas();
                                                    savedBytes = store.PromptDialog.ask(GameMIDlet.instance, input, "",
                                                            new StringBuffer().append("").append(amount).toString());
                                                    DisplayManager.display.setCurrent(input);
                                                    input.unlockCanvas();
                                                } catch (Exception ex) {
                                                    input.unlockCanvas();
                                                    savedBytes = null;
                                                }
                                                if (savedBytes == null) {
                                                    break logic;
                                                }
                                            }
                                            BattleScene battle = self;
                                            self.menuIndex = battle.selectedLevel;
                                            battle.currentLevel = battle.selectedLevel;
                                            if (battle.effectPlayer != null) {
                                                battle.effectPlayer.setPosition(Cell.coord(battle.currentLevel, (byte) 0), Cell.coord(battle.currentLevel, (byte) 1));
                                            }
                                        }
                                    }
                                } else {
                                    self.selectedLevel = (byte) Cell.cycle(1, (int) self.selectedLevel);
                                    self.cellMarker.setPosition(Cell.coord(self.selectedLevel, (byte) 0), Cell.coord(self.selectedLevel, (byte) 1));
                                }
                            } else {
                                self.selectedLevel = (byte) Cell.cycle(-1, (int) self.selectedLevel);
                                self.cellMarker.setPosition(Cell.coord(self.selectedLevel, (byte) 0), Cell.coord(self.selectedLevel, (byte) 1));
                            }
                        } else if (gameMode == 22) {
                            if (input.isPressed(16)) {
                                moveAndAttack(activeUnit, this.allPieces[frameIndex]);
                                atTarget = false;
                                battleMenuPanel = null;
                                clearPanels();
                            }
                        } else if (gameMode != 6 && gameMode != 7 && gameMode != 9) {
                            // Move the cursor only when the marker sits on a cell boundary
                            if (cellMarker.offsetX % 16 == 0 && cellMarker.offsetY % 16 == 0) {
                                if (input.isPressed(4) || input.isHeld(4)) {
                                    if (cursorCol > 0) {
                                        cursorCol--;
                                    }
                                    cursorMoved = true;
                                } else if (input.isPressed(8) || input.isHeld(8)) {
                                    if (cursorCol < columnCount - 1) {
                                        cursorCol++;
                                    }
                                    cursorMoved = true;
                                }
                                if (input.isPressed(1) || input.isHeld(1)) {
                                    if (cursorRow > 0) {
                                        cursorRow--;
                                    }
                                    cursorMoved = true;
                                } else if (input.isPressed(2) || input.isHeld(2)) {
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
                            if ((gameMode == 0 || gameMode == 1) && input.isPressed(524288)) {
                                Unit unit;
                                if ((unit = pieceAt(cursorCol, cursorRow)) != null) {
                                    buildDetailPanel(unit, this);
                                }
                                input.clearKey(524288);
                            }
                            if (gameMode == 0 && input.isPressed(32) && actionsEnabled) {
                                startCapture();
                            }
                            if (gameMode == 21) {
                                if (input.isPressed(16)) {
                                    if (canPlaceAt(pendingUnit, cursorCol, cursorRow)) {
                                        hasPendingMove = true;
                                        atTarget = false;
                                        setMode((byte) 0);
                                    } else {
                                        createOptionButton(BaseScreen.getText(99), this, null, 1000, 0);
                                    }
                                    input.flush();
                                }
                            } else if (gameMode == 1) {
                                if (input.isPressed(16) && activeUnit != null) {
                                    Unit unit = pieceAt(cursorCol, cursorRow);
                                    if (canAct[activeUnit.kind] != 1) {
                                        input.pressKey(2048);
                                    } else if (attrMap[cursorRow][cursorCol] > 0 && (unit == null || unit == activeUnit)) {
                                        moveFromX = activeUnit.cellX;
                                        moveFromY = activeUnit.cellY;
                                        Vector vector = activeUnit.reachable(cursorCol, cursorRow, true);
                                        Command.enqueueSetup(activeUnit, vector, (byte) 0);
                                        boardChanged = false;
                                        atTarget = false;
                                        battleMenuPanel = null;
                                        clearPanels();
                                        setMode((byte) 2);
                                    }
                                    input.clearKey(16);
                                }
                            } else if (gameMode == 0) {
                                if (input.isPressed(262144)) {
                                    // Jump to the next idle unit of the player's side
                                    Vector vector = new Vector<>();
                                    for (int i = 0; i < units.size(); i++) {
                                        Unit unit;
                                        if ((unit = (Unit) units.elementAt(i)) != null
                                                && unit.status == 0 && !unit.hasState((byte) 1)
                                                && unit.kind == 0) {
                                            vector.addElement(unit);
                                        }
                                    }
                                    int index = 0;
                                    int size = vector.size();
                                    for (int i = 0; i < size; i++) {
                                        Unit unit = (Unit) vector.elementAt(i);
                                        if (hoverUnit != null && hoverUnit.kind == 0
                                                && unit.info.type == hoverUnit.info.type) {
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
                                            setCursor(unit.cellX, unit.cellY);
                                            break;
                                        }
                                        i++;
                                    }
                                } else if (input.isPressed(16)) {
                                    activeUnit = pieceAt(cursorCol, cursorRow);
                                    if (activeUnit != null) {
                                        if (activeUnit.status == 0) {
                                            beginUnitAction(activeUnit);
                                        }
                                        input.flush();
                                    } else {
                                        input.flush();
                                        input.pressKey(1024);
                                    }
                                } else if (input.touchEnabled && input.isPressed(1024)) {
                                    activeUnit = null;
                                    battleMenuPanel = createCommandMenu(this, cheatEnabled ? labelsD : labelsC, null);
                                    input.flush();
                                }
                            }
                        } else {
                            // Cycle through the candidate targets
                            if (input.isPressed(4) || input.isPressed(1)) {
                                frameIndex--;
                                if (frameIndex < 0) {
                                    frameIndex = this.allPieces.length - 1;
                                }
                                cursorMoved = true;
                            } else if (input.isPressed(8) || input.isPressed(2)) {
                                frameIndex++;
                                if (frameIndex >= this.allPieces.length) {
                                    frameIndex = 0;
                                }
                                cursorMoved = true;
                            }
                            centerOn(this.allPieces[frameIndex].cellX, this.allPieces[frameIndex].cellY);
                            if (cursorMoved) {
                                hoverUnit = pieceAt(cursorCol, cursorRow);
                            }
                            if (input.isPressed(16)) {
                                if (gameMode != 7 && gameMode != 9) {
                                    if (this.allPieces[frameIndex].status == 4) {
                                        moveAndAttack(activeUnit, this.allPieces[frameIndex]);
                                        atTarget = false;
                                        battleMenuPanel = null;
                                        clearPanels();
                                    } else if (Unit.bit(activeUnit.statusBits, 7) != 0) {
                                        gameMode = 22;
                                        clearGrid(attrMap, 0);
                                        activeUnit.moveTo(attrMap, this.allPieces[frameIndex].cellX, this.allPieces[frameIndex].cellY, -1, -1, activeUnit.statusBits);
                                    } else {
                                        actionMenu = new Dialog((byte) 12, 15, 15);
                                        actionMenu.attach(this);
                                        input.show(actionMenu);
                                    }
                                } else {
                                    if (gameMode == 7) {
                                        if (selectedCard != null) {
                                            if (selectedCard.ability.has(25)) {
                                                pendingUnit = this.allPieces[frameIndex];
                                                setMode((byte) 21);
                                                boardChanged = false;
                                                return;
                                            }
                                            Command cmd;
                                            (cmd = new Command()).opcode = -99;
                                            ActorScript script;
                                            (script = new ActorScript((byte) 7)).source = activeUnit;
                                            script.target = this.allPieces[frameIndex];
                                            script.skill = selectedCard;
                                            cmd.pending = script;
                                            Command.queue.addElement(cmd);
                                        }
                                    } else {
                                        if (activeUnit.moves.size() <= 0 && this.allPieces[frameIndex].moves.size() <= 0) {
                                            createOptionButton(BaseScreen.getText(69), this, null, 1000, -1);
                                            return;
                                        }
                                        buildCombatPanel(activeUnit, this.allPieces[frameIndex], this);
                                        setCursor(activeUnit.cellX, activeUnit.cellY);
                                    }
                                    gameMode = 0;
                                    applyItems();
                                    cellMarker.setSequence(cachedTiles[0]);
                                    battleMenuPanel = null;
                                    clearPanels();
                                }
                            }
                            cursorMoved = false;
                        }
                    }
                }
            } else {
                BattleScene self = this;
                if (idleCount == 0) {
                    self.endingTurn = true;
                    self.endingTimer = 0;
                } else if (self.idleCount == 1) {
                    self.prepareTurn();
                    self.idleCount++;
                } else if (self.idleCount == 2) {
                    self.idleCount++;
                    if (self.gameMode == 14) {
                        Dialog dialog;
                        (dialog = self.createTextButton(BaseScreen.getText(114), self.buildSummary(), self.areaHeight, 4000)).messageFont = DisplayManager.fontNotice;
                        input.show(dialog);
                    }
                } else {
                    self.fullRedraw = false;
                    self.busy = true;
                    input.clearAll();
                    self.resetBoard(true);
                    self.startNextRound();
                    self.busy = false;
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
        BattleScene self = this;
        if (followedUnit == null) {
            self.scrollToward(self.cellMarker.offsetX + 8, self.cellMarker.offsetY + 8);
        } else {
            self.scrollToward(self.followedUnit.sprite.offsetX + 8, self.followedUnit.sprite.offsetY + 8);
        }
        // Back key: leave the current selection mode
        if (input.pendingKeys && input.hasKey(2048)) {
            if (gameMode == 1) {
                gameMode = 0;
                clearGrid(attrMap, 0);
                cellMarker.setSequence(cachedTiles[0]);
                if (activeUnit.kind == 0) {
                    centerOn(activeUnit.cellX, activeUnit.cellY);
                } else {
                    hoverUnit = null;
                }
                activeUnit = null;
                atTarget = false;
            } else if (gameMode == 22) {
                gameMode = 6;
                clearGrid(attrMap, 0);
                activeUnit.moveTo(attrMap, activeUnit.cellX, activeUnit.cellY, -1, -1, null);
            } else if (gameMode == 6 || gameMode == 7 || gameMode == 9) {
                gameMode = previousMode;
                clearGrid(attrMap, 0);
                cellMarker.setSequence(cachedTiles[0]);
                centerOn(activeUnit.cellX, activeUnit.cellY);
                if (commandPanel != null && activePanel != null) {
                    input.show(commandPanel);
                } else {
                    input.show(battleMenuPanel);
                }
                atTarget = false;
            } else if (gameMode == 21) {
                gameMode = 7;
                centerOn(pendingUnit.cellX, pendingUnit.cellY);
                pendingUnit = null;
                boardChanged = true;
            }
            input.clearKey(2048);
            applyItems();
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
}
