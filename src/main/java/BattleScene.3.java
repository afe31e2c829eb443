import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class BattleScene extends GameScreen {
	public Picture cursorSprite;
	public Picture avatarSprite;
	public Picture bodySprite;
	public Animation menuPanel;
	private Animation labelActor;
	public Animation dialogActor;
	public Animation commandCanvas;
	public Picture[] iconSprites;
	private Picture splashImage;
	private Picture titleImage;
	public Animation cellMarker;
	public Vector units = new Vector();
	public Unit activeUnit, followedUnit, activeEntry;
	public Unit hoverUnit;
	private Unit attackerUnit;
	public Unit activeUnit2, attackerUnit2, cursorUnit;
	public Unit lastUnit, movingUnit;
	private Unit deferredTarget;

	public boolean isMoving = false;
	public int frameIndex;
	public Unit[] allPieces;

	public static byte ITEM_HEIGHT = 38;

	public int viewHeight;
	private int cursorY;
	private byte menuMode;
	public byte gameMode;
	private byte prevMode;
	private byte menuSelection = -1;
	public byte offsetX;
	public byte goldCount;
	public byte pageIndex;

	public boolean menuOpen, boardChanged;
	private boolean mapLoaded;
	public boolean aiDirty;

	public boolean paused, drawnOnce;
	private boolean pendingSurrender;
	public boolean fullRedraw;
	private byte touchState;
	public byte flags;

	private byte[] canAct = new byte[] { 1, 0, 0 };
	public long elapsedTicks;
	private long actionTick;

	private boolean busy;
	private boolean endingTurn;
	private boolean flashing2;

	private byte subState;

	private Gate selectedCard;

	private Picture[] tileSprites2;
	public byte[][] tileMap;
	private byte boundRight;
	private Effect effectPlayer;

	private byte currentLevel;
	private ActorScript pendingAction2;
	private boolean attackFlag, deathFlag;
	private boolean[] visitedTiles;

	private String pendingMessage;
	public byte[][] attrMap;
	private byte[][] threatMap;
	private Picture[] portraitCache;
	private String labels[];
	private byte archiveIndex;
	private byte[][] cachedTiles;
	public static Vector globalQueue;

	private int[] actionCounts;
	private int pendingCount;

	private Unit[][] unitGrid;
	private byte moveState;
	private Unit movingTargetUnit, attackTargetUnit;
	private Unit[] path, pathAlt;
	private int[][] costMap;
	private Vector deferredUnits;

	public Dialog closePanel;
	private Dialog battleMenuPanel;

	private static byte[] savedBytes;

	public final void selectUnit(Unit unit) {
		if (activeUnit.side == 0)
			queueDamage(activeUnit, unit, false, true, false);
		activeUnit.consume(selectedCard, true);
	}

	private void unloadSets() {
		TileSets.releaseFirstSet();
		TileSets.releaseSecondSet();
		TileSets.releaseThirdSet();
		TileSets.releaseFourthSet();
		TileSets.releaseFifthSet();
		TileSets.releaseSixthSet();
		TileSets.releaseSeventhSet();
		for (int index = units.size() - 1; index >= 0; index--) {
			Unit unit;
			Effect.detach(unit = (Unit) units.elementAt(index));
			if (unit.side == 2) {
				unit.dispose();
			} else if (unit.type.kind == 1) {
				unit.dispose();
			} else if (unit.type.kind == 2 && unit.hp <= 0) {
				unit.dispose();
			} else {
				Unit.refresh(unit);
				if (unit.side == 1)
					unit.dispose();
				if (unit.side == 0)
					unit.setState((byte) 1);
			}
		}
	}

	private final String computeRank() {
		int alive = 0;
		for (int index = 0; index < Roster.members.length; index++) {
			if (Roster.members[index] == null || Roster.members[index].status == 2)
				continue;
			alive++;
		}
		if (pageIndex < 6 && alive <= 0)
			return "S";
		if (pageIndex < 16 && alive <= 2)
			return "A";
		return "B";
	}

	private void resetBattle() {
		Util.stopMusic();
		TileSets.releaseFirstSet();
		TileSets.releaseSecondSet();
		TileSets.releaseThirdSet();
		TileSets.releaseFourthSet();
		TileSets.releaseFifthSet();
		TileSets.releaseSixthSet();
		TileSets.releaseSeventhSet();
		busy = true;
		resetLevel();
		GameScreen.display.reset();
		releaseImages();
		portraitCache = null;
		tileSprites2 = null;
		flushQueue();
		TileSets.resetAll();
		loadMenuImages();
		menuMode = 4;
		rebuildPanels();
		viewHeight = screenHeight;
		cursorY = viewHeight >> 1;
		menuOpen = true;
		paused = false;
		drawnOnce = false;
		pendingSurrender = false;
		busy = false;
		Util.playMusic(0, 0);
	}

	private void loadMenuImages() {
		System.gc();
		if (splashImage == null)
			splashImage = Picture.load("splash");
		if (titleImage == null)
			titleImage = Picture.load("title");
	}

	public final void showMenuDialog() {
		if (!StageRecord.isCleared(menuSelection))
			touchState++;
		clearTurnState();
		Util.playMusic(6, 1);
		GameScreen.display.showDialog(createTextButton(null, GameScreen.text(70), viewHeight, 3700));
		paused = true;
	}

	public final void markSurrender() {
		pendingSurrender = true;
		clearTurnState();
	}

	public final void showDefeatDialog() {
		clearTurnState();
		Util.stopMusic();
		Util.playMusic(7, 1);
		GameScreen.display.showDialog(createTextButton(null, GameScreen.text(71), viewHeight, 2000));
		drawnOnce = true;
	}

	private void clearTurnState() {
		offsetX = 0;
		menuOpen = false;
		boardChanged = false;
	}

	private void openCommandMenu(Unit unit) {
		followedUnit = null;
		clearGrid(attrMap, 0);
		aiDirty = false;
		if (canAct[offsetX] == 1) {
			pendingCount = 1;
			boardChanged = true;
			cellMarker.setSequence(cachedTiles[0]);
			gameMode = 3;
			Unit currentUnit = unit;
			BattleScene battle = this;
			// collect the commands available to this unit
			int count = 0;
			byte opts[] = new byte[battle.labels.length];
			if (Terrain.typeAt((int) battle.activeUnit.x, (int) battle.activeUnit.y,
					(byte) 0) == 1)
				opts[count++] = 0;
			if (battle.collectTargets(currentUnit, (byte) 0).size() > 0)
				opts[count++] = 1;
			if ((currentUnit.job.flags & 8) != 0)
				if (battle.collectTargets(currentUnit, (byte) 2).size() > 0)
					opts[count++] = 2;
			opts[count++] = 3;
			if (battle.findUnitsInRange(battle.activeUnit, 1, 1,
					(byte) 3, null).length > 0)
				opts[count++] = 4;
			if (currentUnit.items.size() > 0)
				opts[count++] = 5;
			opts[count++] = 6;
			byte reduced[] = new byte[count];
			System.arraycopy(opts, 0, reduced, 0, count);
			battleMenuPanel = createMenu(reduced, labels, unit.label, this);
			rebuildPanels();
			return;
		}
		if (canAct[offsetX] == 0) {
			moveState = 4;
			gameMode = 0;
		}
	}

	private void startAction(byte kind, int x, int y, byte level) {
		clearGrid(attrMap, 0);
		prevMode = gameMode;
		gameMode = level;
		mapLoaded = true;
		if (kind != 2 && kind != 3)
			allPieces = activeUnit.findTargets(activeUnit.x,
					activeUnit.y, kind);
		else
			allPieces = findUnitsInRange(activeUnit, x, y, kind, null);
		frameIndex = 0;
		aiDirty = true;
		if (kind != 2 && kind != 3)
			activeUnit.markRange(attrMap, activeUnit.x,
					activeUnit.y, -1, -1, null);
		else if (y != 99)
			activeUnit.markRange(attrMap, activeUnit.x,
					activeUnit.y, x, y, null);
		cellMarker.setSequence(cachedTiles[1]);
		centerOn(allPieces[frameIndex].x,
				allPieces[frameIndex].y);
		GameScreen.display.setScreen(this);
	}

	public final void clearSelection() {
		frameIndex = 0;
		activeUnit = null;
		allPieces = new Unit[0];
		clearGrid(attrMap, 0);
		aiDirty = false;
	}

	private void resetSubState() {
		subState = 0;
		setMenuMode((byte) 8);
	}

	private void setActivePair(Unit attacker, Unit defender) {
		if (defender.category == 4) {
			Command cmd;
			(cmd = new Command()).opcode = -99;
			cmd.pending = Command.forTile(defender.x, defender.y);
			Command.queue.addElement(cmd);
			activeUnit.endAction();
			gameMode = 0;
			rebuildPanels();
			clearSelection();
			cellMarker.setSequence(cachedTiles[0]);
			if (canAct[offsetX] == 0) {
				actionTick = elapsedTicks;
				moveState = 6;
				return;
			}
		} else {
			activeUnit2 = attacker;
			movingUnit = defender;
			hoverUnit = null;
			isMoving = true;
		}
	}

	private static void flushEffects(Unit unit) {
		if (unit.side != 2 && unit.weapon != null
				&& unit.weapon.uses == 3)
			Util.showMessage("    ");
		if (unit.items.size() <= 0)
			return;
		for (int index = unit.items.size() - 1; index >= 0; index--) {
			Gate gate;
			if ((gate = (Gate) unit
					.items.elementAt(index)).def.isConsumable() && gate.uses <= 0)
				unit.dropItem(gate, false,
						unit.side == 0);
		}
		unit.recalculate();
		unit.clearStatus((byte) 4);
		unit.clearStatus((byte) 6);
	}

	public final void resolveClash(Unit first, Unit second) {
		flushEffects(first);
		flushEffects(second);
		clearSelection();
		Unit other = second;
		Unit self = first;
		BattleScene battle = this;
		if (self.hp <= 0)
			battle.deferredTarget = self;
		if (other.hp <= 0)
			battle.deferredTarget = other;
		Unit survivor;
		if (battle.deferredTarget != null
				&& battle.deferredTarget.side == 2 && (survivor = battle.deferredTarget == self ? other
				: self) != null
				&& battle.deferredTarget.pendingItem != null) {
			for (int index = 0; index < battle.deferredTarget.items
					.size(); index++) {
				Gate gate;
				if (battle.deferredTarget.pendingItem == (gate = (Gate) battle.deferredTarget.items
						.elementAt(index))) {
					battle.tryAttack(survivor, gate);
					break;
				}
			}
			battle.deferredTarget.pendingItem = null;
		}
		if (attackFlag) {
			if (activeUnit2.side != 2)
				queueDamage(activeUnit2, movingUnit, deathFlag,
						true, false);
		} else {
			int go = 1;
			if (deferredTarget != null
					&& deferredTarget.side != 2)
				go = 0;
			if (first.side == 2 && second.side == 2)
				go = 0;
			boolean enemyDied = deferredTarget != null
					&& deferredTarget.side == 2;
			if (go != 0) {
				Unit striker = first;
				Unit struck = second;
				if (offsetX == 2) {
					striker = second;
					struck = first;
				}
				queueDamage(striker, struck, enemyDied, Unit.playerHit, false);
			}
			deferredTarget = null;
		}
		cellMarker.setSequence(cachedTiles[0]);
		setMenuMode((byte) 0);
		first.endAction();
		first.ready = true;
		second.ready = true;
		movingUnit = null;
		activeUnit2 = null;
		deferredTarget = null;
		Unit.playerHit = false;
		attackFlag = false;
		deathFlag = false;
	}

	private void queueDamage(Unit attacker, Unit defender, boolean critical, boolean flag, boolean flag2) {
		if (attacker.level == Unit.levelCap() - 1)
			return;
		int overflow = 0;
		int amount = attacker
				.expFor(defender, critical, flag, false);
		if (attacker.exp + amount >= 100)
			overflow = 1;
		Dialog dialog = buildLevelNotice(attacker.exp, amount, attacker);
		Command cmd;
		(cmd = new Command()).opcode = -99;
		ActorScript script;
		(script = new ActorScript((byte) 2)).unit = attacker;
		script.request = dialog;
		cmd.pending = script;
		Command.queue.addElement(cmd);
		attacker.exp = (byte) ((attacker.exp + amount) % 100);
		if (overflow != 0)
			queueLevelUp(attacker, false);
	}

	private void queueLevelUp(Unit unit, boolean flag) {
		String title = GameScreen.text(65);
		Dialog dialog;
		(dialog = createTextButton(unit.type.name, title, viewHeight, 1500)).titleColor = Util.highlightColor;
		dialog.unit = unit;
		dialog.textColor = Util.textColor;
		dialog.borderColor = Util.textColor;
		Command cmd;
		(cmd = new Command()).opcode = -99;
		ActorScript script;
		(script = new ActorScript((byte) 2)).unit = unit;
		script.request = dialog;
		cmd.pending = script;
		Command.queue.addElement(cmd);
		unit.level++;
		Dialog dialog1 = buildStatDialog(Unit.levelGains(unit.growthType()),
				unit, false);
		Command cmd1;
		(cmd1 = new Command()).opcode = -99;
		ActorScript script1;
		(script1 = new ActorScript((byte) 2)).unit = unit;
		script1.request = dialog1;
		cmd1.pending = script1;
		Command.queue.addElement(cmd1);
	}

	private Dialog buildStatDialog(byte[] gains, Unit unit, boolean flag) {
		if (unit.level == Unit.levelCap() - 1) {
			Util.showMessage(new StringBuffer().append(unit.type.name)
					.append("等级已达到上限25,按'0'键购买'开放等级',可提升等级上限！")
					.toString());
		}
		Dialog dialog = new Dialog((byte) 31, 12, 3);
		int length;
		Picture[] icons = new Picture[length = gains.length];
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
		dialog.place(centerX, cursorY, 3);
		dialog.listener = this;
		dialog.unit = unit;
		dialog.textColor = Util.textColor;
		dialog.borderColor = Util.textColor;
		return dialog;
	}

	private Dialog buildLevelNotice(int value, int delta, Unit unit) {
		Dialog dialog;
		(dialog = new Dialog((byte) 30, 12, 15))
				.place(centerX, cursorY, 3);
		dialog.startValue = value;
		dialog.currentValue = value;
		dialog.gainValue = delta;
		dialog.listener = this;
		dialog.unit = unit;
		dialog.textColor = Util.textColor;
		dialog.borderColor = Util.textColor;
		return dialog;
	}

	private void resolveCombat(Unit first, Unit second) {
		attackFlag = false;
		first.ready = true;
		second.ready = true;
		int firstTimes = 1;
		int secondTimes = 1;
		if (first.weapon != null)
			firstTimes = ObjectDef
					.hasFlag(first.weapon.def);
		if (second.weapon != null)
			secondTimes = ObjectDef
					.hasFlag(second.weapon.def);
		boolean counter = second.canCounter(second.weapon, first,
				first.x, first.y);
		// first strike, counter-attack, then follow-up strikes
		for (int index = 0; index < firstTimes; index++) {
			applyStrike(first, second);
			if (second.hp <= 0)
				return;
		}
		if (counter && second.ready)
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
		if (counter && Unit.strikesTwice(second, first) && second.ready)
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
		boolean hit = Util.random(100) < Unit.hitRate(
				source, source.weapon, target);
		if (Unit.weaponAttr(source.weapon, 7) == 5
				&& target.type.kind == 5)
			hit = false;
		boolean rolled;
		boolean critical = false;
		if (Unit.weaponAttr(source.weapon, 7) == 0) {
			if (hit) {
				int chance = Unit.critRate(source,
						source.weapon, target);
				if (source.side == 2 && chance <= 10)
					chance = 0;
				rolled = Util.random(100) < chance;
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
					.hasEffect(13))
				target.ready = false;
			if (source.side != 2)
				Unit.playerHit = true;
			if ((damage = Unit.damage(source,
					source.weapon, target, critical)) > target.hp)
				damage = target.hp;
			if (ObjectDef.findSkill(target, (byte) 23) != null)
				damage = 0;
			if (target.type.kind == 5 && damage > 10)
				damage = 10;
			target.hp -= damage;
			if (target.hp <= 0)
				target.hp = 0;
			if (source.weapon.def
					.hasEffect(1))
				heal = damage;
			else if (source.weapon.def
					.hasEffect(4)
					&& target.hp <= 0)
				heal = 20;
			if (heal > 0) {
				if (source.hp + heal > source.stats[6])
					heal = source.stats[6] - source.hp;
				source.hp += heal;
			}
			if (Unit.weaponAttr(source.weapon, 7) == 0)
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
		byte extra = Unit.weaponAttr(source.weapon, 8);
		boolean ranged;
		int distance;
		if ((ranged = source.weapon.def
				.hasEffect(8))
				&& (distance = Math
						.abs(source.x - target.x)
						+ Math.abs(source.y
								- target.y)) <= 1)
			extra = 0;
		if (attackFlag) {
			if (pendingAction2 == null)
				pendingAction2 = new ActorScript((byte) 3);
			pendingAction2.source = source;
			pendingAction2.addTarget(target, (byte) state,
					(byte) -damage, extra);
		} else {
			Command cmd;
			(cmd = new Command()).opcode = -99;
			ActorScript script;
			(script = new ActorScript((byte) 3)).source = source;
			script.critical = critical;
			script.heal = (byte) heal;
			script.sourceHp = source.hp;
			script.addTarget(target, (byte) state,
					(byte) -damage, extra);
			cmd.pending = script;
			Command.queue.addElement(cmd);
		}
		return damage;
	}

	private boolean isIdle() {
		if (Command.queue.size() == 0 && menuOpen
				&& GameScreen.display.current == this)
			return true;
		return false;
	}

	private void startLevel(int level, boolean flag,
			boolean flag1, boolean flag2) {
		Util.stopMusic();
		globalQueue = new Vector();
		boardChanged = true;
		flashing2 = false;
		endingTurn = false;
		attackerUnit = null;
		actionCounts[2] = 0;
		actionCounts[1] = 0;
		goldCount = 1;
		offsetX = 0;
		if (!flag2)
			archiveIndex = -1;
		resetState(flag);
		deferredUnits = null;
		path = null;
		pathAlt = null;
		movingTargetUnit = null;
		attackTargetUnit = null;
		costMap = null;
		unitGrid = null;
		tileMap = null;
		attrMap = null;
		threatMap = null;
		mapLoaded = true;
		pendingMessage = null;
		if (level != 99)
			pendingMessage = stageTitle(
					currentLevel, false, flags);
		closePanel = null;
		setLoadProgress(level);
		if (!flag2) {
			loadLevel(level);
			if (flag1) {
				BattleScene battle = this;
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
								Util.openResource(new StringBuffer()
										.append("p").append(level)
										.toString()));
					battle.readUnitRecords(stream);
					stream.close();
				} catch (Exception e) {
				}
			}
			EventScript.reset();
			EventScript.load(level);
		}
		savedBytes = null;
		paused = false;
		drawnOnce = false;
		pendingSurrender = false;
		fullRedraw = false;
	}

	private void markTile(byte index) {
		if (index == -1)
			return;
		visitedTiles[(int) index & 255] = true;
	}

	private void resetToTitle() {
		splashImage = null;
		titleImage = null;
		releaseImages();
		portraitCache = null;
		System.gc();
		viewHeight = screenHeight
				- ITEM_HEIGHT;
		cursorY = viewHeight >> 1;
		Util.stopMusic();
		menuMode = 11;
		gameMode = 0;
	}

	private void loadTileImages() {
		tileSprites2 = null;
		System.gc();
		try {
			int flavor = -2;
			if (boundRight == 1)
				flavor = 0;
			else if (boundRight == 2)
				flavor = 1;
			tileSprites2 = new Picture[200];
			for (int index = 0; index < 200; index++) {
				int tile = index;
				BattleScene battle = this;
				if ((tile >= battle.visitedTiles.length ? false
						: battle.visitedTiles[tile]))
					if (index < 10)
						tileSprites2[index] = Picture.loadVariant(
								new StringBuffer().append("map_0")
										.append(index).toString(),
								flavor);
					else
						tileSprites2[index] = Picture.loadVariant(
								new StringBuffer().append("map_")
										.append(index).toString(),
								flavor);
			}
			if (menuSelection == 80) {
				TileSets.loadFirstSet();
				TileSets.loadThirdSet();
			}
			if (menuSelection == 6) {
				TileSets.loadSecondSet();
				TileSets.loadFifthSet();
			}
			if (menuSelection == 5) {
				TileSets.loadFourthSet();
				TileSets.loadSixthSet();
				TileSets.loadFifthSet();
			}
			if (menuSelection == 2 || menuSelection == 4
					|| menuSelection == 6)
				TileSets.loadThirdSet();
			if (menuSelection == 3)
				TileSets.loadSixthSet();
			if (menuSelection == 1) {
				TileSets.loadFourthSet();
				TileSets.loadFifthSet();
			}
			if (menuSelection >= 60 && menuSelection < 80)
				TileSets.loadSeventhSet();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final int screenKind() {
		if (menuSelection == 99)
			return 5;
		if (offsetX == 2)
			return 3;
		if (menuSelection < 80 && menuSelection != 4
				&& menuSelection != 6)
			return 2;
		return 1;
	}

	private void resetState(boolean reset) {
		if (reset) {
			units = new Vector();
			Gate.registry = new Vector();
			Unit.nextId = 0;
		}
		this.allPieces = null;
		followedUnit = null;
		activeUnit = null;
	}
}
