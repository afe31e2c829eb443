import java.util.Vector;

public final class BattleScene extends BaseScreen {
    public Sprite cursorSprite;
    public Sprite avatarSprite;
    public Sprite bodySprite;
    public Actor menuPanel;
    public Actor dialogActor;
    public Actor commandCanvas;
    public Sprite[] iconSprites;
    public Actor cellMarker;
    public Vector units = new Vector();
    private Unit selectedUnit;
    public Unit activeUnit;
    public Unit activeEntry;
    public Unit hoverUnit;
    public Unit activeUnit2;
    public Unit attackerUnit2;
    public Unit cursorUnit;
    public Unit lastUnit;
    public Unit movingUnit;
    public boolean isMoving = false;
    public int frameIndex;
    public Unit[] allPieces;
    public static byte ITEM_HEIGHT = 38;
    public int viewWidth;
    public int viewHeight;
    private byte menuMode;
    public byte gameMode;
    private byte menuSelection = -1;
    public byte[] activeIndices = {0, 0, 1};
    public byte offsetX;
    public byte goldCount;
    public byte pageIndex;
    public boolean menuOpen;
    public boolean boardChanged;
    private boolean mapLoaded;
    public boolean aiDirty;
    public boolean paused;
    public boolean drawnOnce;
    public boolean fullRedraw;
    private int moveFromX;
    private int moveFromY;
    private byte touchState;
    public byte flags;
    private static boolean soundEnabled;
    public int cursorCol;
    public int cursorRow;
    public long elapsedTicks;
    private boolean busy;
    private Gate selectedCard;
    private byte actionType;
    public byte[][] tileMap;
    private Effect effectPlayer;
    public Sprite[] tileSprites;
    public static int LINE_HEIGHT = 24;
    private byte currentLevel;
    public byte menuIndex = -1;
    private byte itemCount = -1;
    public Dialog rootPanel;
    public byte[][] attrMap;
    private Dialog toggleButton;
    private Dialog[] optionRows;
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
    public String[] labels;
    private String[] leftLabels;
    private String[] rightLabels;
    private String[] dialogLabels;
    private String[] skillLabels;
    private String[] fireNames;
    private static byte[] fireFlags;
    private byte archiveIndex;
    private static byte[] cachedSave;
    private boolean exitRequested;
    private Dialog confirmDialog;
    private Dialog slotDetailPanel;
    private Dialog loadSlotPanel;
    private Dialog slotListPanel;
    private byte[][] cachedTiles;
    private byte lastLevel2;
    public static Vector effectList;
    private boolean inspectMode;
    private boolean combatStarted;
    private int[] actionCounts;
    public boolean flashing;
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
    private Dialog[] combatSides;
    private byte commandMode;
    private Dialog commandPanel;
    private Dialog commandList;
    private Dialog commandDetail;
    private Dialog[] commandCounters;
    private Dialog commandTarget;
    private Dialog activePanel;
    private Dialog cardPanel;
    public Dialog closePanel;
    private Dialog battleMenuPanel;
    private Dialog cardDetailPanel;
    private Dialog cardMenuPanel;
    private Dialog cardSelectPanel;
    private Dialog[] cardSlots;
    private String[] cardNames;
    private String[] cardDescriptions;
    private Sprite[] cardIcons;
    private Vector moveHistory;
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
    private Dialog warningPanel;
    private Dialog confirmExitPanel;
    private Dialog notifyPanel;
    private static boolean cheatUnlocked;
    private byte gameStage;
    private Dialog achievementPanel;
    private static short achievementScore;
    private static boolean cheatEnabled;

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
                        rosterDetail.labelColors[rosterDetail.selectedIndex] = DisplayManager.highlightColor;
                    } else {
                        rosterDetail.labelColors[rosterDetail.selectedIndex] = DisplayManager.textColor;
                    }
                    updateRosterCost();
                    updateRosterChance();
                    refreshRosterPreview();
                    BaseScreen.canvas.show(rosterPanel);
                    rosterPanel.relayout();
                    rosterPanel.dirty = false;
                }
                clearPanels();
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
                        int tier = rosterTier();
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
                            if (def != null && def.tier == targetTier) {
                                if (def.category == 12) {
                                    pool.addElement(def);
                                } else if (onlyWeapons) {
                                    if (def.category == 5 && def.attributes != null && def.attributes[8] != 4) {
                                        pool.addElement(def);
                                    }
                                } else if (def.category < 5) {
                                    pool.addElement(def);
                                }
                            }
                        }
                        if (pool.size() > 0) {
                            Gate newCard = Gate.create(((ObjectDef) pool.elementAt(DisplayManager.random(pool.size()))).id);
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
                            resetRoster();
                            refreshRosterPreview();
                            rosterDetail.labels = rosterSlotLabels();
                            Unit.gold -= rosterCost;
                        }
                    } else {
                        Unit.gold -= rosterCost;
                        if (rosterCards[rosterCards.length - 1] != null) {
                            Gate.inventory.removeElement(rosterCards[rosterCards.length - 1]);
                        }
                        createOptionButton(BaseScreen.text(125), rosterPanel, rosterPanel, 1000, -1);
                    }
                    if (archiveIndex != -1) {
                        DisplayManager.saveRecord("firevs2", archiveIndex + 2, saveData(true));
                    }
                }
                rosterConfirm = null;
                return;
            }
            if (d == rosterPanel) {
                if (type == 0) {
                    switch (rosterSlotType(rosterDetail.selectedIndex)) {
                        case 0:
                        case 1:
                            editSlot((BaseScreen) rosterPanel);
                            return;
                        case 2:
                            if (canSynthesize()) {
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
                    loadLevel(lastLevel2);
                    beginLevel();
                    moveHistory = null;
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
                    if (selectedUnit.profile.rank != 2) {
                        createOptionButton(BaseScreen.text(106), sellPanel.previous, infoPanel, 1500, -1);
                    } else {
                        BaseScreen.canvas.show(sellPanel.previous);
                        units.removeElement(selectedUnit);
                        openUnitList(equipSlot);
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
                                purchaseConfirmPanel, buyPanel.previous);
                    } else if (playerPieces().size() >= 10) {
                        createOptionButton(BaseScreen.text(102), buyPanel.previous, purchaseConfirmPanel, 1500, -1);
                    } else {
                        Unit.recruit(selectedUnit, (byte) 2, (byte) 0);
                        String goldText = Integer.toString(Unit.gold -= selectedUnit.info.price);
                        commandCounters[0].setText(null, goldText, centerX, -1);
                    }
                }
                buyPanel = null;
                return;
            }
            if (d == purchaseDialog) {
                if (type == 0) {
                    selectedUnit = (Unit) Cell.shopUnits.elementAt(detailPanel.selectedIndex);
                    if (action.equals(BaseScreen.text(100))) {
                        showUnitInfo(selectedUnit, d);
                        return;
                    }
                    if (action.equals(BaseScreen.text(61))) {
                        buyPanel = createButtonRow(null,
                                selectedUnit.info.name + BaseScreen.format(93, "" + selectedUnit.info.price),
                                purchaseConfirmPanel, purchaseConfirmPanel);
                        return;
                    }
                }
                return;
            }
            if (d == purchaseConfirmPanel) {
                if (type == 0) {
                    purchaseDialog = null;
                    purchaseDialog = new Dialog((byte) 11, 12, 15);
                    purchaseDialog.setMenu(dialogLabels, centerX, centerY, -1, screenHeight, 3, 4, cursorSprite);
                    purchaseDialog.highlighted = false;
                    purchaseDialog.opacity = 100;
                    purchaseDialog.fillColor = DisplayManager.panelColor;
                    purchaseDialog.borderColor = DisplayManager.borderColor;
                    purchaseDialog.returnTo = purchaseConfirmPanel;
                    purchaseDialog.attachTo(purchaseConfirmPanel);
                    BaseScreen.canvas.show(purchaseDialog);
                }
                if (type == 1) {
                    purchaseConfirmPanel = null;
                    detailPanel = null;
                    purchaseDialog = null;
                    commandCounters = null;
                    selectedUnit = null;
                    Cell.shopUnits = null;
                }
                return;
            }
            if (d == actionMenu) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    endUnitTurn(activeUnit, allPieces[frameIndex]);
                    aiDirty = false;
                    battleMenuPanel = null;
                    clearPanels();
                    BaseScreen.canvas.refresh();
                }
                actionMenu = null;
                return;
            }
            if (d == infoList) {
                if (type == 0) {
                    if (infoList.markedIndex == -1) {
                        if (equipSlot == 0) {
                            equipMenuPanel = null;
                            openCardPanel((byte) 1, infoPanel, infoList.units[infoList.selectedIndex]);
                            return;
                        }
                        equipMenuPanel = new Dialog((byte) 11, 12, 3);
                        int hint = infoBody.top + infoBody.height / 2;
                        int width = infoBody.height;
                        if (screenHeight <= 160) {
                            hint = centerY;
                            width = screenHeight - 4;
                        }
                        equipMenuPanel.setMenu(equipSlot == 1 ? leftLabels : rightLabels, centerX, hint, -1, width, 3, 4,
                                cursorSprite);
                        equipMenuPanel.highlighted = false;
                        equipMenuPanel.fillColor = DisplayManager.panelColor;
                        equipMenuPanel.borderColor = DisplayManager.borderColor;
                        equipMenuPanel.returnTo = infoPanel;
                        equipMenuPanel.attachTo(infoPanel);
                        positionDialog(equipMenuPanel);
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
                        for (int i = 0; i < Flag.all.length; i++) {
                            if (Flag.all[i] != null && Flag.all[i].state != 0) {
                                Cell.flagList.addElement(Flag.all[i]);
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
                            openCardPanel((byte) 2, equipMenuPanel, holder);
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
                            showUnitInfo(holder, d);
                            return;
                        }
                        if (action.equals(BaseScreen.text(103))) {
                            String text = BaseScreen.format(104, "" + holder.profile.title + " " + holder.info.name);
                            infoList.setFlag((byte) 1, false);
                            equipMenuPanel = null;
                            selectedUnit = holder;
                            sellPanel = createButtonRow(null, text, infoPanel, infoPanel);
                            return;
                        }
                        if (action.equals(BaseScreen.text(137)) && holder.level < Unit.maxLevel() - 1) {
                            selectedUnit = holder;
                            if (purchase(11)) {
                                BaseScreen.canvas.show(this);
                                if (selectedUnit != null) {
                                    selectedUnit.level++;
                                    Dialog levelUpPanel = createLevelUpPanel(Unit.statGains(selectedUnit.classId()),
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
                        if (commandMode == 1) {
                            updateSelectedUnit(true);
                        }
                        commandList.markedIndex = commandList.selectedIndex;
                        commandList.selectedIndex = commandList.markedIndex;
                        commandList.active = false;
                        commandList.acceptsInput = false;
                        commandDetail.active = true;
                        commandDetail.acceptsInput = true;
                        if (commandTarget != null) {
                            commandTarget.active = true;
                        }
                    }
                } else {
                    if (commandList.markedIndex >= 0) {
                        return;
                    }
                    Vector v = getUnitList(commandList.selectedIndex, commandPanel.unit);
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
                    updateSelectedUnit(false);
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
                            if (commandMode == 1) {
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
                                    mergePanel = createButtonRow(null, name + BaseScreen.format(93, String.valueOf(price)),
                                            commandPanel, commandPanel);
                                } else {
                                    mergePanel = createButtonRow(null,
                                            BaseScreen.format(68, new String[]{BaseScreen.text(62), name}),
                                            commandPanel, commandPanel);
                                }
                            } else if (commandMode == 2) {
                                if (commandList.selectedIndex == 0) {
                                    if (commandPanel.unit.items.size() >= 6) {
                                        createOptionButton(BaseScreen.text(53), commandPanel, commandPanel, 1500, -1);
                                        return;
                                    }
                                    mergePanel = createButtonRow(null,
                                            BaseScreen.format(68, new String[]{BaseScreen.text(94), name}),
                                            commandPanel, commandPanel);
                                } else {
                                    if (Gate.inventory.size() >= 20) {
                                        createOptionButton(BaseScreen.format(66, BaseScreen.text(59)), commandPanel,
                                                commandPanel, 1500, -1);
                                        return;
                                    }
                                    mergePanel = createButtonRow(null, BaseScreen.format(95, name), commandPanel,
                                            commandPanel);
                                }
                            }
                        } else if (type == 1) {
                            returnToCommandList();
                            return;
                        }
                    }
                } else {
                    updateSelectedUnit(true);
                }
                commandPanel.relayout();
                commandPanel.dirty = false;
                return;
            }
            if (d == mergePanel) {
                boolean emptied = false;
                int focusIndex = -1;
                int focusOffset = 0;
                if (type == 0) {
                    BaseScreen.canvas.show(mergePanel.previous);
                    Gate card = (Gate) commandDetail.entries.elementAt(commandDetail.selectedIndex);
                    short price = card.def.price;
                    Unit parent = commandPanel.unit;
                    if (commandMode == 1) {
                        if (commandList.selectedIndex == 0) {
                            boolean added = parent.tryAddItem(card);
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
                        commandCounters[0].setText(null, String.valueOf(Unit.gold), centerX, -1);
                    } else if (commandMode == 2) {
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
                        returnToCommandList();
                        commandList.selectedIndex = (commandList.selectedIndex + 1) % 2;
                    }
                    fillEntryArrays(commandPanel.unit, getUnitList(commandList.selectedIndex, parent), true, commandDetail);
                    commandDetail.setList(cardNames, cardIcons, cardDescriptions, true, 0, commandDetail.top, viewWidth,
                            commandDetail.height, 0, 0, cursorSprite, true);
                    if (focusIndex != -1) {
                        commandDetail.selectedIndex = focusIndex;
                        commandDetail.scrollOffset = focusOffset;
                    }
                    updateSelectedUnit(!emptied);
                }
                mergePanel = null;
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
                commandCounters = null;
                commandPanel = null;
                clearPanels();
                return;
            }
            if (d == infoPanel && type == 1) {
                infoList = null;
                infoTitle = null;
                infoBody = null;
                infoPanel = null;
                clearPanels();
                return;
            }
            if (d == combatPanel && type == 1) {
                if (infoList != null) {
                    refreshInfo();
                }
                combatPanel.unit.refreshItems();
                combatPanel.otherUnit.refreshItems();
                combatSides = null;
                combatHeader = null;
                combatPanel = null;
                if (gameMode != 20) {
                    reopenActionMenu(activeUnit);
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
                                source = combatPanel.otherUnit;
                                target = combatPanel.unit;
                                srcIndex = combatSides[1].selectedIndex;
                                destIndex = combatSides[0].selectedIndex;
                            } else {
                                source = combatPanel.unit;
                                target = combatPanel.otherUnit;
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
                                    Gate card2 = (Gate) target.items.elementAt(destIndex);
                                    source.items.setElementAt(card2, srcIndex);
                                    target.items.setElementAt(card, destIndex);
                                    moveResult = 1;
                                }
                            } else {
                                moveResult = -1;
                            }
                            fillEntryArrays(combatPanel.unit, combatPanel.unit.items, true, combatSides[0]);
                            combatSides[0].setList(cardNames, cardIcons, cardDescriptions, true, 0, combatSides[0].top,
                                    viewWidth, combatSides[0].height, 0, 0, cursorSprite, true);
                            fillEntryArrays(combatPanel.otherUnit, combatPanel.otherUnit.items, true, combatSides[1]);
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
                            BaseScreen.canvas.show(combatPanel);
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
                combatPanel.relayout();
                combatPanel.dirty = false;
                return;
            }
            if (d == battleMenuPanel && type == 1) {
                if (gameMode == 3) {
                    if (battleMenuPanel.cancelled) {
                        setCursorMode((byte) 0);
                        activeUnit.finishAction();
                        refreshBoard();
                        clearPanels();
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
                BaseScreen.canvas.invalidate();
                int length = cardSlots.length;
                for (int i = 0; i < length; i++) {
                    cardSlots[index].shown = false;
                    cardSlots[index].animState = 3;
                    cardSlots[index].scrollOffset = 0;
                    cardSlots[index].selectedIndex = 0;
                    cardSlots[index].animFrame = 0;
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
                                refreshBoard();
                                setCursorMode((byte) 0);
                                cellMarker.setTiles(cachedTiles[0]);
                                battleMenuPanel = null;
                                clearPanels();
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
                    upgradePanel = createButtonRow(null,
                            BaseScreen.format(68, new String[]{actionTitle, card.def.name}), null, d);
                    return;
                }
                clearPanels();
                return;
            }
            if (d == upgradePanel) {
                if (type == 0) {
                    if (actionType == 3) {
                        Unit.useItem(activeUnit, selectedCard, true);
                        activeUnit.finishAction();
                        BaseScreen.canvas.show(this);
                        refreshBoard();
                        gameMode = 0;
                        enterMapMode();
                        upgradePanel = null;
                        cardPanel = null;
                        battleMenuPanel = null;
                        clearPanels();
                        return;
                    }
                    if (actionType == 4) {
                        activeUnit.equip(selectedCard);
                        activeUnit.refreshStats();
                        if (activePanel != null) {
                            activePanel.entries.removeElementAt(activePanel.selectedIndex);
                            activePanel.entries.insertElementAt(selectedCard, 0);
                        }
                    } else if (actionType == 5) {
                        activeUnit.removeItem(selectedCard, true, false);
                        activePanel.entries = activeUnit.items;
                        if (activeUnit.items.size() <= 0) {
                            upgradePanel = null;
                            cardPanel = null;
                            clearPanels();
                            reopenActionMenu(activeUnit);
                            return;
                        }
                    }
                    refreshPanels(true, true);
                    BaseScreen.canvas.show(upgradePanel.previous);
                }
                upgradePanel = null;
                return;
            }
            if (d == closePanel) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                }
                return;
            }
            if (d == toggleButton) {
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
                        DisplayManager.saveRecord("firevs2", 0, settingsData());
                        if (music != DisplayManager.settings[0]) {
                            if (!DisplayManager.settings[0]) {
                                DisplayManager.stopMusic();
                                return;
                            }
                            if (menuMode == 11) {
                                DisplayManager.playMusic(currentTrack(), 0);
                                return;
                            }
                            if (menuMode == 4) {
                                DisplayManager.playMusic(0, 0);
                                return;
                            }
                        }
                    }
                    toggleButton = null;
                    optionRows = null;
                }
                return;
            }
            if (d == slotPanel) {
                if (type == 0) {
                    newGame(slotListPanel.selectedIndex, true);
                }
                slotPanel = null;
                return;
            }
            if (d == confirmDialog) {
                if (type == 0) {
                    int t = slotListPanel.selectedIndex;
                    if (fireFlags[t] == -1) {
                        newGame(t, true);
                        return;
                    }
                    slotPanel = createButtonRow(null, BaseScreen.text(92), d.returnTo, d);
                    return;
                }
                confirmDialog = null;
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
                        loadGame(s, true);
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
                        (Dialog.rowHeight << 1) + DisplayManager.fontHeight * 3 + 2);
                slotDetailPanel.relayout();
                return;
            }
            if (d == panelEast) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    soundEnabled = true;
                    exitRequested = true;
                    newGame(-1, false);
                    battleMenuPanel = null;
                }
                panelEast = null;
                return;
            }
            if (d == panelWest) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    soundEnabled = true;
                    newGame(-1, false);
                    battleMenuPanel = null;
                }
                panelWest = null;
                return;
            }
            if (d == loadPanel) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    byte[] t = cachedSave;
                    if (t == null) {
                        t = DisplayManager.loadRecord("firevs2", 1);
                    }
                    loadGame(t, false);
                    battleMenuPanel = null;
                }
                loadPanel = null;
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
                    pageText.setText(null, null, text, viewWidth, pageText.height, (byte) 2);
                }
                pageText.relayout();
                return;
            }
            if (d == pageBar) {
                if (type == 0) {
                    Flag flag = (Flag) Cell.flagList.elementAt(pageLabel.selectedIndex);
                    if (flag != null) {
                        flag.state = 1;
                        addButton(BaseScreen.text(51) + BaseScreen.text(115), flag.rewardText);
                    }
                }
                Cell.flagList = null;
                pageBar = null;
                pageLabel = null;
                pageText = null;
                return;
            }
            if (d == panelCenter) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    saveProgress();
                    battleMenuPanel = null;
                }
                panelCenter = null;
                return;
            }
            if (d == helpPanel) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    openHelp();
                    battleMenuPanel = null;
                }
                helpPanel = null;
                return;
            }
            if (d == confirmPanel) {
                if (type == 0) {
                    exitTo(1);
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
                BaseScreen.canvas.invalidate();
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
                toggleButton = createSettingsPanel(d, (byte) 0);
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
                itemCount = 0;
                currentLevel = 0;
                pageIndex = 0;
                menuSelection = -1;
                touchState = 0;
                gameStage = 1;
                actionCounts[0] = 0;
                flags = 0;
                Cell.reset();
                Flag.reset();
                busy = true;
                initLevel();
                BaseScreen.canvas.reset();
                startLevel(true);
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
                pageBar.update();
            }
            if (action.equals(BaseScreen.text(72))) {
                panelCenter = createButtonRow(null, BaseScreen.format(68, new String[]{action, ""}), null, d);
                return;
            }
            if (action.equals(BaseScreen.text(73))) {
                if (closePanel != null) {
                    closePanel.setFlag((byte) 0, false);
                    closePanel.attachTo(d);
                    positionDialog(closePanel);
                    BaseScreen.canvas.show(closePanel);
                }
                return;
            }
            if (action.equals(BaseScreen.text(90))) {
                confirmDialog = createSlotPanel(action, (byte) 0);
                confirmDialog.attachTo(d);
                BaseScreen.canvas.show(confirmDialog);
                return;
            }
            if (action.equals(BaseScreen.text(28))) {
                panelEast = createButtonRow(null, BaseScreen.text(127), null, d);
                DisplayManager.postEvent("   ");
                return;
            }
            if (action.equals(BaseScreen.text(151))) {
                panelWest = createButtonRow(null, BaseScreen.format(68, new String[]{BaseScreen.text(151), ""}), null, d);
                return;
            }
            if (action.equals(BaseScreen.text(30))) {
                loadSlotPanel = createSlotPanel(action, (byte) 0);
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
                    loadGame(s, false);
                    return;
                }
                loadPanel = createButtonRow(null, BaseScreen.format(68, new String[]{action, ""}), null, d);
                return;
            }
            if (action.equals(BaseScreen.text(63))) {
                openUnitList((byte) 1);
                return;
            }
            if (action.equals(BaseScreen.text(58))) {
                openUnitList((byte) 0);
                return;
            }
            if (action.equals(BaseScreen.text(119))) {
                Dialog owner = d;
                resetRoster();
                rosterPanel = new Dialog((byte) 15, 15, 15);
                rosterPanel.maxHeight = screenHeight;
                Dialog title = createLabel(BaseScreen.text(119));
                rosterPanel.addChild(title, 0, 0, 0);
                int y2 = 0 + title.height;
                rosterListPanel = new Dialog((byte) 1, 14, 15);
                refreshRosterPreview();
                rosterListPanel.active = false;
                rosterListPanel.framed = false;
                rosterListPanel.textColor = DisplayManager.textColor;
                rosterListPanel.borderColor = DisplayManager.listBorderColor;
                rosterListPanel.fillColor = DisplayManager.listFillColor;
                rosterPanel.addChild(rosterListPanel, 0, y2, 0);
                int detailTop = y2 + rosterListPanel.height;
                rosterDetail = new Dialog((byte) 11, 12, 15);
                rosterDetail.setList(rosterSlotLabels(), null, null, true, 0, detailTop, screenWidth,
                        screenHeight - detailTop, 0, 0, null, true);
                rosterDetail.framed = false;
                rosterDetail.fillColor = DisplayManager.backgroundColor;
                rosterDetail.borderColor = DisplayManager.backgroundColor;
                rosterPanel.addChild(rosterDetail, 0, detailTop, 0);
                rosterPanel.modal = true;
                rosterPanel.attachTo(owner);
                rosterPanel.setFlag((byte) 1, true);
                rosterPanel.setFlag((byte) 0, true);
                BaseScreen.canvas.show(rosterPanel);
                return;
            }
            if (action.equals(BaseScreen.text(74))) {
                helpPanel = createButtonRow(null, BaseScreen.format(68, new String[]{action, ""}), null, d);
                return;
            }
            if (action.equals(BaseScreen.text(42))) {
                showItemList(itemsOfType(activeUnit, (byte) 0), (byte) 2, true, d);
                return;
            }
            if (action.equals(BaseScreen.text(43))) {
                showItemList(itemsOfType(activeUnit, (byte) 2), (byte) 1, false, d);
                return;
            }
            if (action.equals(BaseScreen.text(48))) {
                showItemList(filterByRelation(activeUnit, activeUnit.items, (byte) 3), (byte) 3, false, d);
                return;
            }
            if (action.equals(BaseScreen.text(49))) {
                showItemList(filterByRelation(activeUnit, activeUnit.items, (byte) 4), (byte) 4, true, d);
                return;
            }
            if (action.equals(BaseScreen.text(50))) {
                showItemList(filterByRelation(activeUnit, activeUnit.items, (byte) 5), (byte) 5, false, d);
                return;
            }
            if (action.equals(BaseScreen.text(45))) {
                startAction((byte) 3, 1, 1, (byte) 9);
                return;
            }
            if (action.equals(BaseScreen.text(44))) {
                showUnitInfo(activeUnit, d);
                return;
            }
            if (action.equals(BaseScreen.text(46))) {
                Unit b = activeUnit;
                int count = 0;
                byte[] menu = new byte[skillLabels.length];
                if (filterByRelation(b, b.items, (byte) 3).size() > 0) {
                    count++;
                    menu[0] = 0;
                }
                if (filterByRelation(b, b.items, (byte) 4).size() > 0) {
                    menu[count++] = 1;
                }
                if (filterByRelation(b, b.items, (byte) 5).size() > 0) {
                    menu[count++] = 2;
                }
                byte[] menu2 = new byte[count];
                System.arraycopy(menu, 0, menu2, 0, count);
                cardPanel = createMenu(menu2, skillLabels, activeUnit.sprite, d);
                return;
            }
            if (action.equals(BaseScreen.text(41)) || action.equals(BaseScreen.text(47))) {
                BaseScreen.canvas.show(this);
                if (action.equals(BaseScreen.text(41))) {
                    inspectMode = true;
                    // a chest tile needs the advanced chest feature
                    if ((tileMap[cursorRow][cursorCol] & 0xff) == 126 && !isUnlocked(10)) {
                        addButton("",
                                "\u65e0\u6cd5\u6253\u5f00\uff0c\u8bf7\u5148\u5f00\u542f\u9ad8\u7ea7\u5b9d\u7bb1\u529f\u80fd\uff01");
                        inspectMode = false;
                    }
                }
                combatStarted = true;
                activeUnit.finishAction();
                refreshBoard();
                hoverUnit = pieceAt(cursorCol, cursorRow);
                gameMode = 0;
                enterMapMode();
                return;
            }
            if (action.equals(BaseScreen.text(128))) {
                BaseScreen.canvas.show(this);
                if (purchase(2)) {
                    addButton("Cheat", "\u7b49\u7ea7\u4e0a\u9650\u5f00\u653e\u523040\u7ea7\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(129))) {
                BaseScreen.canvas.show(this);
                if (purchase(3)) {
                    addButton("Cheat", "\u53cc\u500d\u7ecf\u9a8c\u529f\u80fd\u542f\u52a8\uff0c\u6c38\u4e45\u6709\u6548\uff01\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(130))) {
                BaseScreen.canvas.show(this);
                if (purchase(4)) {
                    int goldget = 50000;
                    Unit.addGold(50000);
                    addButton(BaseScreen.text(51), goldget + BaseScreen.text(52));
                }
                return;
            }
            if (action.equals(BaseScreen.text(131))) {
                BaseScreen.canvas.show(this);
                if (purchase(5)) {
                    for (int i = 0; i < Gate.inventory.size(); i++) {
                        Gate card = (Gate) Gate.inventory.elementAt(i);
                        card.durability = card.def.maxDurability;
                    }
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = (Unit) units.elementAt(i);
                        if (unit != null && unit.side != 2) {
                            for (int j = 0; j < unit.items.size(); j++) {
                                Gate card = (Gate) unit.items.elementAt(j);
                                card.durability = card.def.maxDurability;
                            }
                        }
                    }
                    addButton("Cheat", "\u60a8\u6240\u6709\u6b66\u5668\u8010\u4e45\u5df2\u4fee\u590d\uff01\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(132))) {
                BaseScreen.canvas.show(this);
                if (purchase(6)) {
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = (Unit) units.elementAt(i);
                        if (unit != null && unit.side != 2 && unit.hp != unit.stats[6]) {
                            unit.hp = unit.stats[6];
                            if (pieceAt(unit.col, unit.row) == null) {
                                unit.actionState = 0;
                                unit.setState((byte) 1);
                                Effect effect = Effect.create(unit.sprite.x, unit.sprite.y, (byte) 39);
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
                if (purchase(7)) {
                    addButton("Cheat", "\u60a8\u83b7\u5f97\u5347\u7ea7100\u6210\u957f\u7387,\u6c38\u4e45\u6709\u6548\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(134))) {
                BaseScreen.canvas.show(this);
                if (purchase(8)) {
                    addButton("Cheat", "\u5408\u6210\u6210\u529f\u7387\u63d0\u5347\u81f3100%,\u6c38\u4e45\u6709\u6548\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(136))) {
                BaseScreen.canvas.show(this);
                if (purchase(10)) {
                    addButton("Cheat", "\u60a8\u5df2\u5f00\u901a\u9ad8\u7ea7\u5b9d\u7bb1,\u6c38\u4e45\u6709\u6548\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(137))) {
                BaseScreen.canvas.show(this);
                if (purchase(11)) {
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = (Unit) units.elementAt(i);
                        if (unit.side == 0 && !unit.hasStatus((byte) 1)) {
                            if (unit.level != Unit.maxLevel() - 1) {
                                boolean leveled = false;
                                if (unit.exp + 100 >= 100) {
                                    leveled = true;
                                }
                                Dialog levelupPanel = createExpBar(unit.exp, 100, unit);
                                Command nc = new Command();
                                nc.opcode = -99;
                                ActorScript so = new ActorScript((byte) 2);
                                so.focus = unit;
                                so.request = levelupPanel;
                                nc.pending = so;
                                Command.queue.addElement(nc);
                                unit.exp = (byte) ((unit.exp + 100) % 100);
                                if (leveled) {
                                    levelUp(unit, false);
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
                if (purchase(12)) {
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = (Unit) units.elementAt(i);
                        if (unit.side == 0) {
                            unit.actionState = 0;
                        }
                    }
                    addButton("Cheat", "\u6240\u6709\u6211\u65b9\u4eba\u5458\u5df2\u6062\u590d\u884c\u52a8\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(139))) {
                BaseScreen.canvas.show(this);
                if (purchase(13)) {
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
                if (purchase(14)) {
                    addButton("Cheat", "");
                    cheatEnabled = true;
                }
                return;
            }
            if (action.equals("")) {
                BaseScreen.canvas.show(this);
                if (purchase(15)) {
                    cheatUnlocked = true;
                    cheatEnabled = true;
                    addButton("Cheat", "\u8d2d\u4e70\u4fee\u6539\u5668\u6210\u529f\uff01");
                }
                return;
            }
            if (action.equals(BaseScreen.text(146))) {
                BaseScreen.canvas.show(this);
                exitTo(0);
                return;
            }
            if (action.equals(BaseScreen.text(147))) {
                openExtras();
                return;
            }
            if (d == notEnoughPanel) {
                if (type == 0) {
                    BaseScreen.canvas.show(this);
                    if (purchase(4)) {
                        int amount = 50000;
                        Unit.addGold(50000);
                        addButton(BaseScreen.text(51), amount + BaseScreen.text(52));
                    }
                }
                notEnoughPanel = null;
            }
            if (action.equals(BaseScreen.text(140))) {
                computeAchievementScore();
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
                achievementPanel.setText(null, null, bf.toString(), viewWidth, screenHeight, (byte) 3);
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
}
