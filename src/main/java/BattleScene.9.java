import java.util.Vector;

public final class BattleScene extends BaseScreen {
    private int scoreMove(Unit unit, Skill skill, int x, int y, Unit victim,
                           Unit attacker, Unit defender) {
        // movement towards the target position
        int move = 0;
        if (targetX2 != -1) {
            if (threatMap[y][x] > 0) {
                move += 100 + threatMap[y][x] * 100 / 10;
            } else {
                int distCurrent = Math.abs(targetX2 - unit.tileX) + Math.abs(targetY2 - unit.tileY);
                int distNew = Math.abs(targetX2 - x) + Math.abs(targetY2 - y);
                if (unit.stats[7] > 0) {
                    move += 100 * (distCurrent - distNew) / unit.stats[7];
                }
                if (Stats.moveCost(unit.info.moveType, x, y) <= 1) {
                    move += 20;
                }
            }
        }

        // skill scoring
        if (victim != null) {
            if (victim.state == 4) {
                boolean hasAtk = false;
                if (unit.owner == 2) {
                    hasAtk = true;
                }
                if (hasAtk) {
                    move += Unit.siegeValue(unit) + 15;
                } else {
                    move -= 250;
                }
            } else {
                if (!victim.canReach(skill, unit, x, y)) {
                    move += Unit.skillDelay(unit, x, y, victim) * 5;
                } else {
                    move += Unit.skillDelay(unit, x, y, victim) * 9 / 2
                          - Unit.skillDelay(victim, x, y, unit);
                }
                if (skill != null) {
                    move += Unit.skillStat(skill, 0) * 10
                          + Unit.skillStat(skill, 1);
                }
                if (Unit.skillStat(skill, 7) != 0) {
                    Unit[] v = findUnitsInRange(victim, -1, -1, (byte) 0, skill);
                    move += 150 * v.length;
                }
            }
        }
        if (attacker != null) {
            if (attacker.kind.type == 5) {
                move += 500;
            }
            move += 200 + (attacker.stats[6] - attacker.hp) * 15;
        }
        byte healValue;
        if (skill != null && (healValue = Unit.skillBonus(skill, 2)) > 0) {
            int need;
            if ((need = unit.stats[6] - unit.hp) >= healValue) move += 5000;
            move += 40 + need * 150;
        }

        // terrain and position
        move += Stats.terrainDefense(x, y) << 3;
        move += Stats.terrainBonus(x, y);
        if (unit.hp < unit.stats[6] && Stats.terrainHeal(x, y) > 0) {
            move += unit.stats[6] - unit.hp;
        }
        if (threatMap[y][x] > 0) {
            int threat = threatMap[y][x];
            int maxThreat = 10 - (unit.stats[7] + 1) / 2;
            if (threat > maxThreat) threat = maxThreat;
            move += 50 + threat * 100 / maxThreat;
        } else if (targetX2 != -1) {
            int distCurrent = Math.abs(targetX2 - unit.tileX) + Math.abs(targetY2 - unit.tileY);
            int distNew = Math.abs(targetX2 - x) + Math.abs(targetY2 - y);
            if (unit.stats[7] > 0) {
                move += 50 * (distCurrent - distNew) / unit.stats[7];
            }
        }
        if (unit.stats[7] > 0) {
            move += 20 * (Math.abs(x - unit.tileX)
                        + Math.abs(y - unit.tileY)) / unit.stats[7];
        }
        return move;
    }

    private void advancePhase() {
        if (moveState == 0) {
            resetView = (byte) cursorCol;
            savedY = (byte) cursorRow;
        }
        moveState = (byte) ((moveState + 1) % phaseCount);
        if (moveState == 0) {
            offsetX++;
            gameStage++;
        }
        if (canAct[moveState] == 2) {
            advancePhase();
            return;
        }

        for (int ix = units.size() - 1; ix >= 0; ix--) {
            Unit u;
            (u = (Unit) units.elementAt(ix)).state = 0;
            u.actionFlags = 0;
            u.removeStatus((byte) 7);
            if (moveState == 0) {
                u.removeStatus((byte) 4);
                u.removeStatus((byte) 6);
            }
        }
        if (canAct[moveState] == 1) {
            Unit u;
            if ((u = findByType((byte) 0)) != null && !u.hasStatus((byte) 1)) {
                resetView = u.tileX;
                savedY = u.tileY;
            }
            centerOn(resetView, savedY);
        }
        if (canAct[moveState] == 0) {
            // queue the side's units for the AI, by movement priority, then by lost HP
            Unit[] p = piecesOf(-1, 0, moveState);
            deferredUnits = new Vector(p.length);
            for (int ix = 0; ix < p.length; ix++) {
                int j;
                for (j = 0; j < ix; j++) {
                    int prio1;
                    Unit u;
                    prio1 = Stats.movePriority(
                        (u = (Unit) deferredUnits.elementAt(j))
                            .info.moveType);
                    int prio2 = Stats.movePriority(
                                p[ix].info
                                    .moveType);
                    if (u.kind.type == 5) {
                        prio1 = 100;
                    }
                    if (p[ix].kind.type == 5) {
                        prio2 = 100;
                    }
                    if (prio2 < prio1
                        || (prio2 == prio1 && p[ix].stats[6] - p[ix].hp
                            < u.stats[6] - u.hp))
                    {
                        deferredUnits.insertElementAt(p[ix], j);
                        break;
                    }
                }
                if (j == ix) deferredUnits.addElement(p[ix]);
            }
            aiIndex = 0;
            aiStep = 0;
        }
        if (countPieces(-1, 0, moveState) <= 0) advancePhase();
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
                if (phaseTeams[moveState] == phaseTeams[u.owner]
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
                    heal = Stats.terrainHeal(u.tileX, u.tileY);
                    if ((heal = u.stats[6] * heal / 100) != 0) {
                        if (phaseTeams[moveState] == phaseTeams[u.owner]) {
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
                if (u.view.drawY < v.view.drawY) {
                    sorted.insertElementAt(u, j);
                    break;
                }
                if (u.view.drawY == v.view.drawY
                    && u.view.drawX < v.view.drawX)
                {
                    sorted.insertElementAt(u, j);
                    break;
                }
            }
            if (j == sorted.size()) sorted.addElement(u);
        }
        return sorted;
    }

    public final void beginTransition(int delay, boolean bool) {
        if (isSave) return;
        isSave = true;
        isTotalDamage = false;
        mTime = elapsedTicks;
        mTimeout = delay;
    }

    public final void setPendingTarget(int x, int y) {
        hasPendingTarget = true;
        pendingY = y;
        pendingX = x;
    }

    public final void setSecondaryTarget(int delay, int colorIdx) {
        messageScreen = true;
        mInverse = colorIdx;
        mTimeout2 = delay;
    }

    public final boolean containsPoint(Effect obj, int x, int y) {
        return obj == null
               ? false
               : Effect.intersects(obj.drawX + x + 8 - 12, obj.drawY + y + 16 - 24,
                             24, 24, 0, 0, screenWidth, screenHeight);
    }

    private Dialog createLabel(String text) {
        Dialog dialog;
        (dialog = new Dialog((byte) 10, 15, 15))
            .setContent(null, null, text, screenWidth, -1, (byte) 3);
        dialog.selectable = false;
        dialog.borderColor = DisplayManager.labelBorder;
        dialog.backColor = DisplayManager.plainColor;
        dialog.focusColor = DisplayManager.plainColor;
        return dialog;
    }

    private void buildUnitListPanel(Dialog dialog, Vector data) {
        unitListPanel = new Dialog((byte) 15, 15, 15);
        unitListPanel.maxHeight = panelHeight;
        int yPos = 0;
        Dialog nameLabel = createLabel(
            BaseScreen.getText(101));
        unitListPanel.add(nameLabel, 0, 0, 0);
        yPos += nameLabel.height;
        cardDisplay = new Dialog[2];
        for (int i = 0; i < cardDisplay.length; i++) {
            cardDisplay[i] = new Dialog((byte) 1, 14, 15);
            String text;
            if (i == 0) {
                text = Integer.toString(Unit.gold);
            } else {
                text = "";
            }
            cardDisplay[i].setText(null, text, centerX, -1);
            if (i == 0) {
                unitListPanel.add(cardDisplay[i], 0, yPos, 0);
            } else {
                unitListPanel.add(cardDisplay[i], centerX, yPos, 0);
            }
            cardDisplay[i].selectable = false;
            cardDisplay[i].transparent = true;
            cardDisplay[i].scrollBar = false;
            cardDisplay[i].backColor = DisplayManager.buttonBack;
            cardDisplay[i].focusColor = DisplayManager.buttonFocus;
        }
        yPos += cardDisplay[0].height;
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
                String.valueOf(unit.info.cost));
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
        if (this.panelHeight < 170) {
            cardIcons = null;
        }
        unitListArea.setList(cardNames, cardIcons,
                             cardDescriptions, true, 0, yPos,
                             panelWidth, this.panelHeight - yPos, 0, 0,
                             cursorSprite, true);
        unitListArea.scrollable = false;
        unitListArea.scrollBar = false;
        unitListArea.backColor = DisplayManager.listColor;
        unitListArea.focusColor = DisplayManager.listColor;
        unitListArea.weight = 100;
        unitListPanel
            .add(unitListArea, 0, yPos, 0);
        unitListPanel.modal = true;
        unitListPanel.setPrevious(dialog);
        unitListPanel.setOption((byte) 1, true);
        unitListPanel.setOption((byte) 0, true);
        BaseScreen.dialogs.show(unitListPanel);
    }

    public final Dialog createTextButton(String name, String description,
                                            int width, int alignment) {
        return createMenuButton(name, description, width, -1,
                                    alignment, 12, 15, true);
    }

    private final Dialog createMenuButton(String name,
                                              String description, int width, int height, int alignment,
                                              int icon, int parBS, boolean sb) {
        Dialog btn2;
        (btn2 = new Dialog((byte) 10,
            12,
            15)).setText(name, description, panelWidth, -1);
        btn2.setPosition(centerX, width / 2,
                              3);
        btn2.listener = this;
        btn2.tag = alignment;
        btn2.backColor = DisplayManager.buttonBack;
        btn2.focusColor = DisplayManager.buttonFocus;
        if (sb) {
            compactHeight(btn2);
        }
        return btn2;
    }

    private Dialog createOptionButton(String name,
                                          BaseScreen screen, Dialog parent, int param,
                                          int icon) {
        Dialog btn;
        (btn = new Dialog((byte) 10,
            12,
            15)).setText(null, name, panelWidth,
                              -1);
        btn.setPosition(centerX, centerY,
                              3);
        btn.tag = param;
        btn.borderColor = DisplayManager.buttonBorder;
        if (icon != -1) {
            btn.focusColor = DisplayManager.optionColor;
        }
        btn.backColor = DisplayManager.optionColor;
        btn.parentDialog = parent;
        btn.setOwner(screen);
        BaseScreen.dialogs.show(btn);
        compactHeight(btn);
        return btn;
    }

    public final void addButton(String name, String description) {
        Dialog btn;
        (btn = createTextButton(name, description, screenHeight, 1200))
            .borderColor = DisplayManager.buttonBorder;
        BaseScreen.dialogs.show(btn);
    }

    public final void addEventEntry(String name, String description,
                                    Unit action, Sprite actionScript, int param3, int icon) {
        Dialog btn;
        (btn = createTextButton(name, description, screenHeight, 1200))
            .icon = actionScript;
        btn.unit = action;
        if (param3 != -1) btn.borderColor = param3;
        Command event = new Command();
        event.id = -99;
        ActorScript act = new ActorScript(
            (byte) 2);
        act.unit = action;
        act.dialog = btn;
        event.script = act;
        Command.queue.addElement(event);
    }

    private void buildInfoPanel(byte mode) {
        stateVar = mode;
        infoPanel = new Dialog((byte) 15, 15, 15);
        infoPanel.maxHeight = panelHeight;
        infoList = new Dialog((byte) 3, 15, 15);
        infoList.backColor = DisplayManager.tabBack;
        infoList.focusColor = DisplayManager.tabFocus;
        int yPos = 0;
        infoTitle = new Dialog((byte) 10, 13, 15);
        infoTitle
            .setContent(infoList.units[0]
           .getFace(false), null, infoList.units[0].kind.name, screenWidth, -1, (byte) 3);
        infoTitle.borderColor = DisplayManager.labelBorder;
        infoTitle.backColor = DisplayManager.titleBack;
        infoTitle.focusColor = DisplayManager.titleFocus;
        infoPanel.add(infoTitle, 0, 0, 0);
        infoTitle.selectable = false;
        yPos += infoTitle.height;
        infoPanel.add(infoList, 0, yPos, 20);
        yPos = infoTitle.height + infoList.height;
        infoBody = buildEntryList(infoList.units[0], infoList.units[0].items, 0, yPos, screenWidth,
                                        this.panelHeight - yPos, true, null, (byte) 2, (byte) 15, 20);
        infoPanel.add(infoBody, 0, yPos, 20);
        infoBody.scrollable = false;
        infoBody.scrollBar = false;
        infoBody.backColor = DisplayManager.listColor;
        infoBody.focusColor = DisplayManager.listColor;
        infoPanel.modal = true;
        infoPanel.setOwner(this);
        infoPanel.setOption((byte) 0, false);
        infoList.setOption((byte) 0, true);
        BaseScreen.dialogs.show(infoPanel);
    }

    private void refreshInfo() {
        Unit selected = infoList.units[infoList.selectedIndex];
        infoTitle.scrollOffset = 0;
        infoTitle.setContent(selected.getFace(false), null, selected.kind.name,
                          infoTitle.width, -1, (byte) 3);
        fillEntryArrays(selected, selected.items, true, infoBody);
        infoBody.setList(cardNames, cardIcons, cardDescriptions, true,
                          0, infoBody.top, screenWidth, infoBody.height,
                          0, 0, null, true);
        infoTitle.refresh();
        infoBody.refresh();
    }

    private void updateSelectedUnit(boolean doUpdate) {
        try {
            Skill utility = (Skill)
                                        actionArea.entries.elementAt(
                                            actionArea.selectedIndex);
            buildOptionRows(utility, -1,
                                                        false);
            if (stateVarB == 1 && doUpdate) {
                int count = utility.data.price;
                if (actionList != null
                    && actionList.selectedIndex == 1)
                    count = Skill.sellPrice(utility);
                cardDisplay[1].setText(null,
                                             String.valueOf(count), centerX, -1);
            }
        } catch (Exception ex) {
        }
        return;
    }

    private void buildCombatPanel(Unit attacker, Unit defender,
                                       BaseScreen screen) {
        if (attacker.items.size() > 0
            || defender.items.size() > 0) {
            battleDialog = new Dialog((byte)
                15, 15, 15);
            battleDialog.maxHeight = panelHeight;
            battleDialog.unit = attacker;
            battleDialog.otherUnit = defender;
            int m = 0;
            String[] names
                = new String[] {attacker.kind.name,
                                     defender.kind.name};
            battleInfo = new Dialog((byte) 14,
                15, 15);
            battleInfo.setTabs(names, panelWidth, -1, cursorSprite,
                                 (byte) 1);
            battleInfo.cyclic = false;
            battleInfo.focusColor
                = (battleInfo.backColor = DisplayManager.plainColor);
            battleDialog.add(battleInfo, 0, m, 0);
            m += battleInfo.height;
            int up = (this.panelHeight - m) / 2;
            battles = new Dialog[2];
            for (int i = 0; i < battles.length; i++) {
                Unit unit = i == 0 ? attacker : defender;
                battles[i] = buildEntryList(unit, unit.items, 0, m, screenWidth, up,
                    true,
                    cursorSprite, (byte) 14, (byte) 15, 20);
                battles[i].backColor
                    = (battles[i].focusColor = DisplayManager.listColor);
                battleDialog.add(battles[i], 0, m, 0);
                m += battles[i].height;
                battles[i].scrollBar = false;
            }
            if (battles[0].itemCount > 0) {
                battles[1].scrollable
                    = battles[1].selectable = false;
            } else {
                battles[0].scrollable = battles[0].selectable
                                                = false;
                battleInfo.selectedIndex = 1;
            }
            battleDialog.modal = true;
            battleDialog.setOption(
                (byte) 0, false);
            battleInfo.setOption((byte) 0, true);
            battleDialog.setOwner(screen);
            BaseScreen.dialogs.show(battleDialog);
        }
        return;
    }

    private Vector getUnitList(int param, Unit unit) {
        Vector list = null;
        if (param == 1) {
            list = unit.items;
        } else if (stateVarB == 2) {
            list = Skill.shopItems;
        } else if (stateVarB == 1) {
            list = Cell.itemsFor(stateVarC);
        }
        return list;
    }

    private void resetSelection() {
        try {
            if (stateVarB == 1) {
                cardDisplay[1].setText(null, "", centerX,
                                             -1);
            }
            actionList.hoverIndex = -1;
            actionList.state = 2;
            actionList.active = true;
            actionArea.selectedIndex = 0;
            actionArea.topIndex = 0;
            actionArea.selectable = false;
            actionArea.scrollable = false;
            actionArea.active = false;
            if (cardTarget != null) cardTarget.selectable = false;
            actionList.selectable = true;
            actionListPanel.refresh();
            actionListPanel.closing = false;
        } catch (Exception ex) {
        }
        return;
    }

    private void buildCommandPanel(byte type, BaseScreen screen,
                                          Unit unit) {
        stateVarB = type;
        Vector list = getUnitList(0, unit);
        String[] names = new String[] {""};
        if (type == 1 || type == 2) {
            actionListPanel = new Dialog((byte)
                15, 15, 15);
            actionList = new Dialog((byte) 14, 15,
                                                   15);
            actionArea = new Dialog((byte) 11, 14,
                                                 15);
            if (type == 1) {
                names = actionListNames;
            } else {
                names = new String[] {
                          BaseScreen.getText(59),
                          unit.kind.name};
            }
        }
        actionListPanel.maxHeight = panelHeight;
        actionListPanel.unit = unit;
        int yPos = 0;
        actionList
            .setTabs(names, panelWidth, -1, cursorSprite, (byte) 1);
        actionList.hoverIndex = -1;
        actionList.backColor = DisplayManager.plainColor;
        actionList.focusColor = DisplayManager.plainColor;
        actionListPanel.add(actionList, 0, yPos, 0);
        yPos += actionList.height;
        int m = yPos;
        if (stateVarB == 1) {
            cardDisplay = new Dialog[2];
            for (int i = 0; i < cardDisplay.length; i++) {
                cardDisplay[i] = new Dialog((byte) 1,
                    14,
                    15);
                String text;
                if (i == 0) {
                    text = Integer.toString(Unit.gold);
                } else {
                    text = "";
                }
                cardDisplay[i].setText(null, text, centerX,
                                             -1);
                if (i == 0) {
                    actionListPanel.add(cardDisplay[i],
                                                    0, m, 0);
                } else {
                    actionListPanel.add(cardDisplay[i],
                                                    centerX, m, 0);
                }
                cardDisplay[i].selectable = false;
                cardDisplay[i].transparent = true;
                cardDisplay[i].scrollBar = false;
                cardDisplay[i].backColor
                    = DisplayManager.buttonBack;
                cardDisplay[i].focusColor = DisplayManager.buttonFocus;
            }
            m += cardDisplay[0].height;
        }
        Skill first;
        if (list.size() > 0) {
            fillEntryArrays(unit, list, true, actionArea);
            first = (Skill) list.elementAt(0);
            actionArea.fallback = false;
        } else {
            fillEntryArrays(unit, unit.items, true, actionArea);
            first = (Skill) unit.items.elementAt(0);
            actionList.selectedIndex = 1;
            actionArea.fallback = true;
        }
        cardTarget = buildOptionRows(first, -1, false);
        cardTarget.selectable = false;
        actionArea.setList(cardNames, cardIcons,
                            cardDescriptions, true, 0, m, screenWidth,
                            this.panelHeight
                          - m
                          - detailButtons
                        [0].height,
                            0, 0, cursorSprite, true);
        actionArea.selectable = false;
        actionArea.scrollable = false;
        actionArea.active = false;
        actionArea.scrollBar = false;
        actionArea.backColor
            = (actionArea.focusColor = DisplayManager.listColor);
        if (stateVarB == 2) {
            actionArea.backColor = DisplayManager.shopBack;
            actionArea.focusColor = DisplayManager.shopFocus;
            actionArea.weight = 100;
        }
        actionListPanel.add(actionArea, 0, m, 0);
        actionListPanel.add(cardTarget, 0, 0, 20);
        actionListPanel.modal = true;
        actionListPanel.setOption((byte) 0, false);
        actionList.setOption((byte) 0, true);
        actionArea.setOption((byte) 0, true);
        actionArea.setOption((byte) 1, true);
        actionListPanel.setOwner(screen);
        BaseScreen.dialogs.show(actionListPanel);
    }

    private void clearDetailPanels() {
        cardTarget = null;
        detailButtons = null;
        detailPanel = null;
    }

    public Sprite cursorSprite;
    public Sprite markerSprite;
    public Sprite frameSprite;
    public ImageSet tileImages;
    public ImageSet unitImages;
    public ImageSet effectImages;
    public Sprite[] unitSprites;
    public ImageSet iconImages;
    public Vector units = new Vector();
    public Unit selectedUnit;
    public Unit targetUnit;
    public Unit cursorUnit;
    public boolean isMoving = false;
    public int frameIndex;
    public static byte baseDelay = 38;
    public int screenWidth;
    public int screenHeight;
    public byte gameMode;
    public byte[] phaseTeams = {0, 0, 1};
    private byte phaseCount = 3;
    public byte moveState;
    public byte offsetX;
    public byte stageIndex;
    public boolean inputLocked;
    public boolean battleOver;
    public boolean fastMode;
    public byte menuIndex;
    private byte[] canAct = {1, 0, 0};
    public int cursorCol;
    public int cursorRow;
    public long elapsedTicks;
    public Sprite[] emImages;
    public static int LINE_HEIGHT = 24;
    private byte stateVarC;
    public Dialog activeDialog;
    private byte[][] threatMap;
    private String[] actionListNames;
    public boolean overlayVisible;
    private byte aiStep;
    private int aiIndex;
    private int targetX2;
    private int targetY2;
    private byte resetView;
    private byte savedY;
    public boolean busy;
    private Vector deferredUnits;
    public boolean isSave;
    private boolean isTotalDamage;
    private long mTime;
    private long mTimeout;
    private boolean hasPendingTarget;
    private int pendingX;
    private int pendingY;
    public boolean messageScreen;
    private int mTimeout2;
    private int mInverse;
    private Dialog unitListPanel;
    private Dialog unitListArea;
    private Dialog infoPanel;
    private Dialog infoList;
    private Dialog infoTitle;
    private Dialog infoBody;
    private byte stateVar;
    private Dialog battleDialog;
    private Dialog battleInfo;
    private Dialog[] battles;
    private byte stateVarB;
    private Dialog actionListPanel;
    private Dialog actionList;
    private Dialog actionArea;
    private Dialog[] cardDisplay;
    private Dialog cardTarget;
    private Dialog[] detailButtons;
    private Dialog detailPanel;
    private String[] cardNames;
    private String[] cardDescriptions;
    private Sprite[] cardIcons;
    private byte gameStage;
}
