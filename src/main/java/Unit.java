import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A piece on the battle map: its template, position, stats, items and figure, plus the rules of the fight.
 */
public final class Unit {

	public static BattleScene scene;
	/** The party's money */
	public static int gold;
	/** A unit not of the enemy side landed a hit in this combat */
	public static boolean playerHit;

	/** Per-unit id, found again by the level records */
	public byte id;
	public UnitInfo info;
	/** 0 player, 1 ally, 2 enemy */
	public byte side;
	public byte col, row;
	/** 0 chase, 1 wait until a target is in reach, 2 stay */
	public byte aiMode;
	/** The cell left while walking (state 1) */
	public byte fromCol, fromRow;
	public byte homeCol, homeRow;
	public Effect sprite, hitEffect, critEffect;
	public Vector items = new Vector();
	public Gate weapon;
	/** Item given to the enemy's slayer */
	public Gate pendingItem;
	public byte hp;
	public byte[] stats = new byte[8];
	/** 0-based */
	public byte level;
	public byte exp;
	/** 0 can act, 1 walking, 2 acted, 4 map object */
	public byte state;
	/** May strike back in this combat */
	public boolean mayCounter = true;
	public short pressure;
	/** The status bits, kept by the quick save. Bit 1: off the map */
	public short status;
	public byte direction;
	public byte actionFlags;
	public UnitInfo companion;
	public Vector route;

	/**
	 * Creates a unit of a template at a cell, with the template's level 1 stats. register() puts it on the board.
	 */
	public static Unit create(byte id, byte infoId, byte side, byte col, byte row) {
		Unit unit = new Unit();
		unit.id = id;
		unit.info = UnitInfo.forId(infoId);
		unit.side = side;
		unit.col = unit.homeCol = col;
		unit.row = unit.homeRow = row;
		unit.sprite = new Effect(String.valueOf(unit.info.code), (byte) 0);
		unit.sprite.setAction(unit, (byte) 0, true);
		// Cells are 16 pixels square, so the figure's pixel position is the cell times 16: column
		// 3 gives x 48.
		unit.sprite.setPosition(col << 4, row << 4);
		unit.applyLevelStats();
		// Stat 6 is the maximum HP and stat 7 the move points, so a new unit starts at full HP.
		unit.hp = unit.stats[6];
		return unit;
	}

	/**
	 * Adds a created unit to the board, at full HP, with a weapon in hand.
	 */
	public static void register(Unit unit) {
		scene.units.addElement(unit);
		// HP is reset here, so a recruit whose stats were copied after create() also starts at its
		// copied maximum.
		unit.hp = unit.stats[6];
		unit.refreshItems();
	}

	/**
	 * Registers a copy of a unit (same template, level, stats, new items) on the given side at the unit's cell.
	 * A player unit waits off the board. The kind is not used (2 on hiring, 6 in scripts).
	 */
	public static Unit recruit(Unit from, byte kind, byte side) {
		Unit unit = create(from.id, from.info.id, side, from.col, from.row);
		unit.level = from.level;
		// The copy overwrites the level 1 stats set by create(), so the source's grown stats carry
		// over; applyLevelStats() is not run again.
		System.arraycopy(from.stats, 0, unit.stats, 0, 8);
		for (int i = 0; i < from.items.size(); i++) {
			Gate gate = (Gate) from.items.elementAt(i);
			// New items are made with full uses; the source's own items stay with it. This path
			// skips the 6-item limit of addItem(Gate).
			unit.addItem(gate.def.typeId, (byte) -1);
		}
		register(unit);
		// The player copy gets the off-board bit (1) and stays off the map until moveTo() places
		// it.
		if (side == 0) unit.addStatus((byte) 1);
		return unit;
	}

	/**
	 * Gives stats from the template's level 1 stats and growth for the unit's level.
	 */
	public final void applyLevelStats() {
		for (int i = 0; i < 8; i++) {
			// Growth is a percentage per level, multiplied before dividing: base 5, growth 50,
			// level 4 gives 5 + 200 / 100 = 7.
			int value = info.base[i] + info.growth[i] * level / 100;
			stats[i] = (byte) Math.min(value, statCap((byte) i));
		}
	}

	public final void dispose() {
		scene.units.removeElement(this);
	}

	/**
	 * Heals a unit fully and clears its state after a battle.
	 */
	public static void refresh(Unit unit) {
		unit.hp = unit.stats[6];
		unit.state = 0;
		unit.status = 0;
	}

	/**
	 * Puts the figure back on the unit's cell.
	 */
	public final void refresh() {
		sprite.setPosition(col << 4, row << 4);
	}

	public final byte typeId() {
		return info.id;
	}

	public final byte portraitId() {
		return info.iconId;
	}

	// ---- state and flags ----

	public final void setState(byte s) {
		if (s == 1) {
			// The cell is saved before walking begins, so state 1 always has the cell it left.
			fromCol = col;
			fromRow = row;
		}
		state = s;
	}

	/**
	 * Ends the unit's action; the scene then runs the end-of-action events of its cell.
	 */
	public final void finishAction() {
		state = 2;
		sprite.setAction(this, (byte) 0, true);
		scene.activeEntry = this;
	}

	public final boolean hasStatus(byte b) {
		// b is a bit index (0..15 for a short): status bit 1 is the value 2.
		return (status & 1 << b) != 0;
	}

	public final void addStatus(byte b) {
		status |= 1 << b;
	}

	public final void removeStatus(byte b) {
		status &= ~(1 << b);
	}

	// ---- items ----

	/**
	 * Adds an item if the unit holds fewer than 6; null adds nothing.
	 */
	public final boolean addItem(Gate gate) {
		// Only this overload holds the 6-item limit and re-picks the weapon.
		if (gate == null || items.size() >= 6) return false;
		items.addElement(gate);
		refreshItems();
		return true;
	}

	/**
	 * Adds a new item of an id (-1 none) with the given uses (-1 full).
	 */
	public final void addItem(byte itemId, byte uses) {
		if (itemId >= 0) items.addElement(Gate.create(itemId, uses));
	}

	public final void equip(Gate gate) {
		weapon = gate;
	}

	/**
	 * Keeps the weapon if it is still held and usable, else takes the first usable weapon.
	 */
	public final void refreshItems() {
		// The weapon stays only if it is still held and can attack (has uses or never wears).
		// Otherwise the first such item in list order is taken, or none.
		if (weapon != null && items.contains(weapon) && canUse(this, weapon, (byte) 3)) return;
		weapon = null;
		for (int i = 0; i < items.size(); i++) {
			Gate gate = (Gate) items.elementAt(i);
			if (canUse(this, gate, (byte) 3)) {
				weapon = gate;
				return;
			}
		}
	}

	/**
	 * Removes an item (discarded or used up). The two flags are not used.
	 */
	public final void removeItem(Gate gate, boolean discard, boolean notify) {
		items.removeElement(gate);
		refreshItems();
	}

	/**
	 * Spends one use of an item; items with no maximum (0) never wear. The flag is not used.
	 */
	public final void consume(Gate gate, boolean flag) {
		// Uses never go below 0.
		if (gate.def.maxUses != 0 && gate.uses > 0) gate.uses--;
	}

	/**
	 * Whether the unit may use support items (kind 2, staves).
	 */
	public final boolean supports(byte kind) {
		// The kind is not read; only bit value 8 of the template's flags decides.
		return (info.flags & 8) != 0;
	}

	/**
	 * mode 0 self-use item, 1 usable at all, 2 equippable weapon, 3 weapon that can attack, 4 staff, 5 passive skill.
	 */
	public static boolean canUse(Unit unit, Gate gate, byte mode) {
		if (gate == null) return false;
		byte category = gate.category();
		switch (mode) {
			case 0:
				return category == 0 && bonus(gate, 2) > 0;
			case 1:
				return canUse(unit, gate, (byte) 0) || canUse(unit, gate, (byte) 2) || canUse(unit, gate, (byte) 4);
			case 2:
				return gate.def.hasWeaponStats() && category != 2 && gate.def.equipsType(unit.info.id);
			case 3:
				return canUse(unit, gate, (byte) 2) && (gate.uses > 0 || gate.def.maxUses == 0);
			case 4:
				return category == 2 && unit.supports(category);
			case 5:
				return category == 11;
		}
		return false;
	}

	/**
	 * Uses an item or skill on a unit: restores its HP; a consumable item spends a use and is gone when used up.
	 */
	public static void useItem(Unit unit, Gate gate, boolean flag) {
		if (gate == null) return;
		int heal = bonus(gate, 2);
		if (heal > 0) {
			// Healing is cut to the HP missing: 15 of 20 HP with a heal of 10 restores 5, and the
			// shown number is 5.
			if (unit.hp + heal > unit.stats[6]) heal = unit.stats[6] - unit.hp;
			unit.hp += heal;
			ActorScript.showDamage(unit, (byte) heal, unit.hp, null, true);
		}
		if (gate.category() == 0) {
			unit.consume(gate, flag);
			if (gate.uses <= 0) unit.removeItem(gate, false, false);
		}
	}

	/**
	 * Weapon byte i: 0 might, 1 crit, 2 hit, 4/5 min/max range (99 unlimited), 6 damage type, 7 shape, 8 hit effect.
	 */
	public static byte itemStat(Gate gate, int i) {
		if (gate == null || gate.def.weaponStats == null) return 0;
		return gate.def.weaponStats[i];
	}

	/**
	 * Item bonus byte i: 2 HP restored, 5 synthesis bonus.
	 */
	public static byte bonus(Gate gate, int i) {
		if (gate == null || gate.def.baseStats == null) return 0;
		return gate.def.baseStats[i];
	}

	/**
	 * Frame of the item's icon.
	 */
	public static byte iconIndex(Gate gate) {
		return gate.def.slot;
	}

	// ---- movement and ranges ----

	/**
	 * Places the unit on a cell at once; a unit off the board comes back on it.
	 */
	public final void moveTo(int x, int y) {
		col = (byte) x;
		row = (byte) y;
		sprite.setPosition(x << 4, y << 4);
		removeStatus((byte) 1);
	}

	/**
	 * Marks the cells the unit can reach this turn: move points left + 1.
	 */
	public final void fillMoveArea(byte[][] grid) {
		// The start is move + 1 because a reached cell keeps at least 1. With 5 move points, a
		// cell reached with all 5 spent holds 1, and 0 means unreached.
		floodFill(grid, col, row, stats[7] + 1, -1, stats[7], side, true, info.moveType);
	}

	/**
	 * Spreads from (x,y), where the value is start, to the neighbours, each losing its move cost; keeps the best value.
	 * With blockUnits, cells of units of another alliance than side cannot be entered. The 5th and 6th
	 * parameters are not used.
	 */
	public static void floodFill(byte[][] grid, int x, int y, int start, int unused, int range, byte side,
			boolean blockUnits, byte moveType) {
		if (blockUnits) {
			for (int i = 0; i < scene.units.size(); i++) {
				Unit unit = (Unit) scene.units.elementAt(i);
				if (!unit.hasStatus((byte) 1) && scene.alliances[unit.side] != scene.alliances[side])
					grid[unit.row][unit.col] = -1;
			}
		}
		grid[y][x] = (byte) start;
		boolean changed = true;
		// Passes repeat until none raises a value, since one scan in row order can miss cheaper
		// routes found later. Values are bytes, so start is at most 127.
		while (changed) {
			changed = false;
			for (int cy = 0; cy < grid.length; cy++) {
				for (int cx = 0; cx < grid[cy].length; cx++) {
					// A cell at 1 has no points left to spread.
					if (grid[cy][cx] <= 1) continue;
					for (int d = 1; d <= 4; d++) {
						int nx = cx + stepX(d), ny = cy + stepY(d);
						if (ny < 0 || ny >= grid.length || nx < 0 || nx >= grid[ny].length || grid[ny][nx] < 0) continue;
						int left = grid[cy][cx] - Stats.moveCost(moveType, nx, ny);
						// Values are only ever raised, so every cell must hold 0 (or -1 to block)
						// before the call; a stale higher value would stay.
						if (left > grid[ny][nx]) {
							grid[ny][nx] = (byte) left;
							changed = true;
						}
					}
				}
			}
		}
		for (int cy = 0; cy < grid.length; cy++) {
			for (int cx = 0; cx < grid[cy].length; cx++) {
				if (grid[cy][cx] < 0) grid[cy][cx] = 0;
			}
		}
	}

	/** Column change of a step direction: 1 right, 2 down, 3 left, 4 up */
	private static int stepX(int d) {
		return d == 1 ? 1 : d == 3 ? -1 : 0;
	}

	private static int stepY(int d) {
		return d == 2 ? 1 : d == 4 ? -1 : 0;
	}

	/**
	 * The steps ({direction}) from the unit's cell to (x,y): through the move area in scene.attrMap,
	 * or over the whole map (units ignored) when useArea is false. Empty if there is no way.
	 */
	public final Vector reachable(int x, int y, boolean useArea) {
		byte[][] grid = scene.attrMap;
		if (!useArea) {
			// A fresh grid is all 0, and 127 is the largest byte start, so any cell on the map
			// within 126 points of move cost is measured.
			grid = new byte[grid.length][grid[0].length];
			floodFill(grid, col, row, 127, -1, 127, side, false, info.moveType);
		}
		Vector steps = new Vector();
		// (x,y) must lie inside the grid.
		if (grid[y][x] <= 0) return steps;
		while (x != col || y != row) {
			// step back to the neighbour with the most points left
			int best = 0;
			for (int d = 1; d <= 4; d++) {
				int nx = x - stepX(d), ny = y - stepY(d);
				if (ny < 0 || ny >= grid.length || nx < 0 || nx >= grid[ny].length) continue;
				// A neighbour with more points left lies one step nearer the unit. Step d leads
				// from that neighbour to the current cell, and inserting at 0 orders the steps
				// from the unit outward.
				if (grid[ny][nx] > grid[y][x] && (best == 0 || grid[ny][nx] > grid[y - stepY(best)][x - stepX(best)]))
					best = d;
			}
			// Without a higher neighbour the walk stops, so it cannot loop. The steps found so far
			// are returned.
			if (best == 0) break;
			steps.insertElementAt(new byte[] { (byte) best }, 0);
			x -= stepX(best);
			y -= stepY(best);
		}
		return steps;
	}

	/**
	 * Marks (1) the cells of a range around (x,y): the shape of area if given, else distance min..max
	 * (-1,-1: the weapon's range).
	 */
	public final void markRange(byte[][] grid, int x, int y, int min, int max, Gate area) {
		if (area == null && min == -1 && max == -1) {
			// With no weapon both bytes read 0, so only the centre cell is marked.
			min = itemStat(weapon, 4);
			max = itemStat(weapon, 5);
		}
		for (int cy = 0; cy < grid.length; cy++) {
			for (int cx = 0; cx < grid[cy].length; cx++) {
				int dx = Math.abs(cx - x), dy = Math.abs(cy - y);
				boolean inside;
				if (area != null) {
					switch (itemStat(area, 7)) {
						// Shape 1 is the plus of 5 cells, 2 the 3x3 square, 3 the diamond of
						// radius 2 (13 cells), 4 the 5x5 square, any other only the centre.
						case 1: inside = dx + dy <= 1; break;
						case 2: inside = dx <= 1 && dy <= 1; break;
						case 3: inside = dx + dy <= 2; break;
						case 4: inside = dx <= 2 && dy <= 2; break;
						default: inside = dx + dy == 0; break;
					}
				} else {
					// Manhattan distance: a range of 2..2 marks a ring and leaves the centre.
					// Cells outside a range are never cleared.
					inside = dx + dy >= min && dx + dy <= max;
				}
				if (inside) grid[cy][cx] = 1;
			}
		}
	}

	/**
	 * Units on the board at distance min..max from (x,y) (-1,-1: the gate's range).
	 * relation 0 other alliance, 2 same alliance, 3 same side.
	 */
	public final Unit[] targetsFrom(Gate gate, int x, int y, int min, int max, byte relation) {
		if (min == -1 && max == -1) {
			min = itemStat(gate, 4);
			max = itemStat(gate, 5);
		}
		Vector found = new Vector();
		for (int i = 0; i < scene.units.size(); i++) {
			Unit unit = (Unit) scene.units.elementAt(i);
			if (unit.hasStatus((byte) 1)) continue;
			boolean allied = scene.alliances[unit.side] == scene.alliances[side];
			// Any other relation value filters nothing.
			if (relation == 0 && allied || relation == 2 && !allied || relation == 3 && unit.side != side) continue;
			int dist = Math.abs(unit.col - x) + Math.abs(unit.row - y);
			if (dist >= min && dist <= max) found.addElement(unit);
		}
		Unit[] result = new Unit[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * Whether this unit can strike back with a weapon at an attacker standing on (x,y).
	 */
	public final boolean canCounter(Gate gate, Unit attacker, int x, int y) {
		// A weapon with an area shape (byte 7 non-zero) never strikes back.
		if (!canUse(this, gate, (byte) 3) || itemStat(gate, 7) != 0) return false;
		int dist = Math.abs(col - x) + Math.abs(row - y);
		return dist >= itemStat(gate, 4) && dist <= itemStat(gate, 5);
	}

	// ---- drawing ----

	/**
	 * Runs the figure and the hit effects each tick; a unit whose HP is gone leaves the board
	 * once its hurt animation has ended and no fight is queued.
	 */
	public final void animate() {
		sprite.update();
		if (hitEffect != null) {
			hitEffect.update();
			if (hitEffect.phase == 0) hitEffect = null;
		}
		if (critEffect != null) {
			critEffect.update();
			if (critEffect.phase == 0) critEffect = null;
		}
		// Removal waits for the hurt animation and queued fights, so the death still plays. The
		// bit is only added once.
		if (hp <= 0 && sprite.phase <= 0 && !Command.hasQueued() && !hasStatus((byte) 1)) addStatus((byte) 1);
	}

	/**
	 * Draws the figure on its cell (bottom centre) and the hit effects; (x,y) is the map's screen offset.
	 */
	public final void paint(Graphics g, int x, int y) {
		// The figure is drawn at the bottom centre of its 16-pixel cell.
		sprite.draw(g, x + 8, y + 16);
		if (hitEffect != null) hitEffect.draw(g, x, y);
		if (critEffect != null) critEffect.draw(g, x, y);
	}

	/**
	 * Draws a small face.
	 */
	public final void drawFace(Graphics g, int x, int y, int anchor, byte frame, int unused, boolean a, boolean b,
			boolean c) {
		// The face frames are loaded on first use and shared through the scene.
		if (scene.emImages == null) scene.emImages = new Actor("em").frames;
		scene.emImages[frame].drawWithFlags(g, x, y, anchor);
	}

	public final Sprite getFace(boolean flag) {
		return scene.emImages[info.iconIndex];
	}

	// ---- level, experience, money ----

	public static int levelCap() {
		return BattleScene.isUnlockedLevel(2) ? 40 : 25;
	}

	public static int statCap(byte i) {
		return UnitInfo.caps[i];
	}

	/**
	 * Random stat gains of a level-up from a template's growth rates (all when unlocked).
	 */
	public static byte[] levelGains(byte infoId) {
		UnitInfo info = UnitInfo.forId(infoId);
		byte[] gains = new byte[8];
		for (int i = 0; i < 8; i++) {
			// When unlocked, every stat with positive growth gains 1. Otherwise a roll below the
			// growth rate gains 1.
			if (BattleScene.isUnlockedLevel(7) ? info.growth[i] > 0 : DisplayManager.random(100) < info.growth[i])
				gains[i] = 1;
		}
		return gains;
	}

	/**
	 * Experience for fighting d (0..100): more for a stronger foe, a hit and a kill.
	 */
	public final int expFor(Unit d, boolean killed, boolean hit, boolean flag) {
		int diff = d.level - level;
		// Level 0 against level 2: a miss gives 1, a hit 10 + 2 = 12, and a kill adds 20 + 6 = 26
		// more (38). Kind 5 adds 40 on a kill. The result is held to 1..100.
		int amount = hit ? 10 + diff : 1;
		if (killed) amount += 20 + diff * 3 + (d.info.kind == 5 ? 40 : 0);
		if (BattleScene.isUnlockedLevel(3)) amount *= 2;
		return Math.max(1, Math.min(100, amount));
	}

	public static void setLevel(Unit unit, byte value) {
		// Level is 0-based, so a cap of 25 allows at most 24.
		unit.level = (byte) Math.max(0, Math.min(levelCap() - 1, value));
	}

	public static void setAttribute(Unit unit, byte i, byte value) {
		unit.stats[i] = (byte) Math.max(0, Math.min(statCap(i), value));
		// Lowering the maximum HP pulls the current HP down with it.
		if (unit.hp > unit.stats[6]) unit.hp = unit.stats[6];
	}

	public static int unitStat(Unit unit, byte i) {
		return unit.stats[i];
	}

	public static void addGold(int amount) {
		gold = Math.max(0, Math.min(9999999, gold + amount));
	}

	public static String statusOf(Unit unit) {
		return unit.hp + "/" + unit.stats[6];
	}

	// ---- combat ----

	/**
	 * Damage of a on d with weapon w: might + strength (magic for magic weapons) + terrain attack
	 * - defence (magic) - terrain defence, tripled by a critical. For a staff, the HP it restores.
	 */
	public static int attackValue(Unit a, Gate w, Unit d, boolean critical) {
		if (w == null) return 0;
		int value;
		if (w.category() == 2) {
			// A staff ignores defence and terrain; might + magic is the HP it restores.
			value = itemStat(w, 0) + a.stats[4];
		} else {
			boolean magic = itemStat(w, 6) == 1;
			// Magic damage (type 1) uses magic against magic, other weapons strength against
			// defence. Strength 5 with might 5 against defence 3 on a forest worth 1 gives 6, and
			// a critical 18.
			value = itemStat(w, 0) + (magic ? a.stats[4] : a.stats[0]) + Stats.attackBonus(a.col, a.row);
			if (d != null) value -= (magic ? d.stats[4] : d.stats[3]) + Stats.defenseBonus(d.col, d.row);
		}
		// The floor of 0 comes before the critical, so a blocked hit stays 0.
		if (value < 0) value = 0;
		return critical ? value * 3 : value;
	}

	/**
	 * Hit %: weapon hit + 2 skill + luck/2 - (2 speed + luck of d).
	 */
	public static int hitValue(Unit a, Gate w, Unit d) {
		if (w == null) return 0;
		// Skill 5 and luck 6 against speed 3 and luck 0 give the weapon's hit + 10 + 3 - 6.
		int value = itemStat(w, 2) + a.stats[1] * 2 + a.stats[5] / 2;
		if (d != null) value -= d.stats[2] * 2 + d.stats[5];
		return Math.max(0, Math.min(100, value));
	}

	/**
	 * Critical %: weapon crit + skill/2 - luck of d.
	 */
	public static int criticalValue(Unit a, Gate w, Unit d) {
		if (w == null) return 0;
		// Halves are rounded down: skill 5 adds 2.
		int value = itemStat(w, 1) + a.stats[1] / 2;
		if (d != null) value -= d.stats[5];
		return Math.max(0, Math.min(100, value));
	}

	/**
	 * Attack speed: speed less the weapon's weight above strength.
	 */
	public static int attackSpeed(Unit unit, Gate w) {
		// Weight only counts above strength: speed 7, weight 8, strength 5 give 4. w must not be
		// null.
		return unit.stats[2] - Math.max(0, w.def.weight - unit.stats[0]);
	}

	/**
	 * a strikes twice when its attack speed is 4 or more above b's.
	 */
	public static boolean strikesTwice(Unit a, Unit b) {
		if (a.weapon == null) return false;
		// An unarmed b is compared on its plain speed.
		int other = b.weapon != null ? attackSpeed(b, b.weapon) : b.stats[2];
		// 7 against 3 strikes twice; 7 against 4 does not.
		return attackSpeed(a, a.weapon) >= other + 4;
	}

	// ---- AI helpers ----

	/**
	 * How dangerous a unit is (level, HP and weapon damage on target); target may be null.
	 */
	public static int evaluate(Unit unit, byte col, byte row, Unit target) {
		return unit.level + unit.hp + attackValue(unit, unit.weapon, target, false);
	}

	/**
	 * Expected damage of a on d: damage times hit %, doubled for a second strike.
	 */
	public static int expectedDamage(Unit a, int x, int y, Unit d) {
		// Integer division rounds down: 6 damage at 97% is 5.
		int value = attackValue(a, a.weapon, d, false) * hitValue(a, a.weapon, d) / 100;
		return strikesTwice(a, d) ? value * 2 : value;
	}

	/**
	 * Score for attacking a map object.
	 */
	public static int siegeValue(Unit unit) {
		return attackValue(unit, unit.weapon, null, false);
	}
}
