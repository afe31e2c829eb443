import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/** The world map and its location menus, each from a new game; the gold rules and the store's refusal. */
public class WorldMapTest extends GameHarness {

	@Before
	public void newGame() {
		// Each test starts from a new game, so gold, units and flags set by one test never reach
		// the next.
		restart();
		mainMenu();
		choose(31);
		settle();
	}

	/** The player has the world map: no dialog, no queued action, no script past its first test. */
	static boolean quiet() {
		// Any open dialog, closed menu or queued command means the player does not have the input
		// yet.
		if (canvas.current != scene || !(Boolean) get(scene, "menuOpen") || Command.hasQueued())
			return false;
		Camera[] list = Level.sequences;
		for (int i = 0; list != null && i < list.length; i++)
			if (list[i].enabled && list[i].index > 1)
				return false;
		return true;
	}

	/** Answers the speeches (or, with all, every dialog) until the player has the input for a while. */
	static void settle(boolean all) {
		int[] calm = { 0 };
		waitFor("the player's input", () -> {
			if (canvas.current instanceof Dialog && (all || ((Dialog) canvas.current).kind == 7))
				press(FIRE);
			// Needs 5 quiet polls in a row. Any busy poll resets the count, so a script that
			// starts just after one quiet poll is not missed.
			calm[0] = quiet() ? calm[0] + 1 : 0;
			return calm[0] >= 5;
		});
	}

	static void settle() {
		settle(false);
	}

	/** Waits for a list with the entry of text n, then picks it. */
	static void pick(int n) {
		// The entry is picked by its text, so the wait holds until a list showing that text is
		// current.
		waitFor("the entry " + BaseScreen.text(n), () -> canvas.current instanceof Dialog
				&& ((Dialog) canvas.current).labels != null
				&& java.util.Arrays.asList(((Dialog) canvas.current).labels).contains(BaseScreen.text(n)));
		choose(n);
	}

	/** FIRE on the party's location, then entry n of its menu. */
	static void open(int n) {
		press(FIRE);
		pick(n);
	}

	static void step(int key, String what, BooleanSupplier done) {
		press(key);
		waitFor(what, done);
	}

	static boolean showing(String panel) {
		return canvas.current != null && canvas.current == get(scene, panel);
	}

	/** Back out of every dialog to the world map. */
	static void leave() {
		waitFor("the world map", () -> {
			if (canvas.current instanceof Dialog)
				press(SOFT_RIGHT);
			return canvas.current == scene;
		});
		settle();
	}

	static void travel(int location) {
		// At most 8 presses. If the location is never selected, FIRE travels to whatever is
		// selected.
		for (int i = 0; i < 8 && (Byte) get(scene, "selectedLevel") != location; i++)
			press(RIGHT);
		press(FIRE);
		settle();
	}

	static Unit join(int template) {
		Unit unit = Unit.create((byte) template, (byte) template, (byte) 0, (byte) -1, (byte) -1);
		Unit.register(unit);
		return unit;
	}

	static int typeOf(Object gate) {
		return ((Gate) gate).def.typeId;
	}

	/** Left/right pick a shown location, FIRE travels there; the stage the store locks refuses. */
	@Test
	public void travelBetweenLocationsAndTheLockedStageRefuses() {
		press(RIGHT);
		assertEquals((byte) 2, get(scene, "selectedLevel"));
		press(RIGHT);
		press(LEFT);
		press(RIGHT);
		assertEquals((byte) 3, get(scene, "selectedLevel"));
		press(FIRE);
		settle();
		assertEquals((byte) 3, get(scene, "currentLevel"));
		// The party marker stands at the pixel coordinate of column 3.
		assertEquals(Cell.coordinate(3, (byte) 0), ((Number) get(get(scene, "partyMarker"), "offsetX")).intValue());
		press(RIGHT);
		// RIGHT from 3 goes straight to 7: only shown locations are selectable.
		assertEquals((byte) 7, get(scene, "selectedLevel"));
		press(FIRE);
		settle();
		// The Store stub never reports a payment, so stage 7 stays locked.
		assertEquals("not paid: the party stays", (byte) 3, get(scene, "currentLevel"));
	}

	/** Buy an item for a unit, then sell it back for half its price. */
	@Test
	public void shopBuysAndSells() {
		Unit buyer = join(0);
		Unit.gold = 1000;
		travel(3);
		open(58);
		step(FIRE, "the shop", () -> showing("commandPanel"));
		press(FIRE);
		step(FIRE, "the price question", () -> showing("itemQuestion"));
		step(FIRE, "the purchase", () -> buyer.items.size() == 1);
		assertEquals(0, typeOf(buyer.items.elementAt(0)));
		// 1000 - 540 gives a price of 460.
		assertEquals(540, Unit.gold);
		press(SOFT_RIGHT);
		press(RIGHT);
		press(FIRE);
		step(FIRE, "the sale question", () -> showing("itemQuestion"));
		step(FIRE, "the sale", () -> buyer.items.size() == 0);
		// The sale pays half the price: 540 + 230 = 770.
		assertEquals(770, Unit.gold);
	}

	/** Three swords and a catalyst from the convoy make a steel sword, for the cost. */
	@Test
	public void synthesisMakesASteelSword() {
		Unit.gold = 1000;
		for (int i = 0; i < 3; i++)
			Gate.inventory.addElement(Gate.create((byte) 0));
		Gate.inventory.addElement(Gate.create((byte) 8));
		travel(3);
		open(119);
		for (int slot = 0; slot < 4; slot++) {
			step(FIRE, "the convoy's items", () -> showing("rosterSelectPanel"));
			step(FIRE, "the synthesis", () -> showing("rosterPanel"));
			press(DOWN);
		}
		// The synthesis cost shown, 100, which the gold assert checks: 1000 - 100 = 900.
		assertEquals(100, ((Number) get(scene, "rosterCount")).intValue());
		step(FIRE, "the question", () -> showing("rosterConfirm"));
		step(FIRE, "the result", () -> Gate.inventory.size() == 1);
		assertEquals(4, typeOf(Gate.inventory.elementAt(0)));
		assertEquals(900, Unit.gold);
	}

	/** A unit's status, items to and from the convoy, the medals of the quests. */
	@Test
	public void unitStatusConvoyAndMedals() {
		Unit lead = join(0);
		Gate.inventory.addElement(Gate.create((byte) 7));
		// State 2 marks quest 1 as done, so its medal page is the one shown.
		Flag.entries[1].state = 2;
		open(63);
		press(FIRE);
		pick(44);
		waitFor("the status", () -> showing("cardDetailPanel"));
		assertSame(lead, ((Dialog) get(scene, "cardMenuPanel")).unit);
		press(SOFT_RIGHT);
		pick(59);
		press(FIRE);
		step(FIRE, "the question", () -> showing("itemQuestion"));
		step(FIRE, "taken from the convoy", () -> lead.items.size() == 1 && Gate.inventory.isEmpty());
		press(FIRE);
		step(FIRE, "the question", () -> showing("itemQuestion"));
		step(FIRE, "stored in the convoy", () -> lead.items.isEmpty() && Gate.inventory.size() == 1);
		assertEquals(7, typeOf(Gate.inventory.elementAt(0)));
		press(SOFT_RIGHT);
		pick(117);
		waitFor("the medals", () -> showing("pageBar"));
		assertEquals(Flag.entries[1].description(), get(get(scene, "pageText"), "body"));
	}

	/** Reorder two units; only a hired unit can be dismissed. */
	@Test
	public void unitsReorderAndDismiss() {
		Unit lead = join(0), hired = join(4);
		open(63);
		press(FIRE);
		pick(45);
		press(RIGHT);
		step(FIRE, "the swap", () -> scene.units.indexOf(lead) == 1);
		assertSame(hired, scene.units.elementAt(0));
		assertEquals(hired.info.name, ((Dialog) get(scene, "infoList")).labels[0]);
		press(FIRE);
		pick(103);
		step(FIRE, "the refusal", () -> canvas.current instanceof Dialog && BaseScreen.text(106).equals(get(canvas.current, "body")));
		assertTrue(scene.units.contains(lead));
		waitFor("the unit list", () -> showing("infoPanel"));
		press(LEFT);
		press(FIRE);
		pick(103);
		step(FIRE, "the dismissal", () -> !scene.units.contains(hired));
		assertEquals(1, scene.units.size());
	}

	/** Hire a unit for its price. */
	@Test
	public void hireAUnit() {
		Unit.gold = 2000;
		open(101);
		press(FIRE);
		pick(61);
		step(FIRE, "the new unit", () -> scene.units.size() == 1);
		Unit unit = (Unit) scene.units.elementAt(0);
		assertEquals(4, unit.info.id);
		assertEquals(0, unit.side);
		// The hire costs 1500: 2000 - 1500.
		assertEquals(500, Unit.gold);
	}

	/** Read the quests, accept one; it is no longer offered, and its script pays on arrival. */
	@Test
	public void questIsAcceptedAndKept() {
		open(115);
		waitFor("the quests", () -> showing("pageBar"));
		assertEquals(Flag.entries[0].description(), get(get(scene, "pageText"), "body"));
		press(RIGHT);
		assertEquals(Flag.entries[1].description(), get(get(scene, "pageText"), "body"));
		Dialog page = (Dialog) canvas.current;
		step(FIRE, "the acceptance", () -> Flag.entries[1].state == 1 && ((Dialog) canvas.current).closeTime > 0);
		assertEquals(0, Flag.entries[0].state);
		waitFor("the end of the popup", () -> ((Dialog) canvas.current).closeTime <= 0);
		assertNotSame("the accepted quest's page is closed", page, canvas.current);
		leave();
		open(115);
		waitFor("the quests", () -> showing("pageBar"));
		// One of the two quests is still offered after the other was accepted.
		assertEquals(1, ((Dialog) get(scene, "pageLabel")).size);
		leave();
		travel(3);
		assertEquals(2, Flag.entries[1].state);
		// Quest 1 pays 500 gold and item 7 on arrival at location 3, starting from the new game's
		// gold.
		assertEquals(500, Unit.gold);
		assertEquals(7, typeOf(Gate.inventory.elementAt(0)));
	}

	/** Save to a slot, then load it back from the world map. */
	@Test
	public void saveToASlotAndLoadIt() {
		join(3);
		Unit.gold = 777;
		Flag.entries[0].state = 1;
		open(90);
		waitFor("the slots", () -> showing("saveSlotMenu"));
		step(FIRE, "the save", () -> {
			if (showing("overwriteConfirm"))
				press(FIRE);
			return menuMode() == 17;
		});
		// Mode 17 is shown while saving and mode 11 once saving is done.
		waitFor("the end of saving", () -> menuMode() == 11);
		leave();
		Unit.gold = 5;
		Flag.entries[0].state = 0;
		// Gold, flag and units are changed after the save, so the asserts can only pass if the
		// load restores them.
		scene.units.removeAllElements();
		open(30);
		waitFor("the slots", () -> showing("loadSlotPanel"));
		press(FIRE);
		settle();
		assertEquals(777, Unit.gold);
		assertEquals(1, Flag.entries[0].state);
		assertEquals(1, scene.units.size());
		assertEquals(3, ((Unit) scene.units.elementAt(0)).info.id);
		assertEquals((byte) 0, get(scene, "currentLevel"));
	}

	/** The gold pack is offered and refused: no gold. */
	@Test
	public void goldPackIsRefused() {
		Unit.gold = 10;
		open(130);
		// The PromptDialog stub returns null, so the offer counts as not paid.
		settle();
		assertEquals(10, Unit.gold);
	}

	/** Back to the title and the main menu. */
	@Test
	public void backToTheMainMenu() {
		open(74);
		step(FIRE, "the title", () -> menuMode() == 4 && (Integer) get(scene, "introStep") == 4);
		step(FIRE, "the main menu", () -> canvas.current instanceof Dialog);
		assertEquals(BaseScreen.text(31), ((Dialog) canvas.current).labels[0]);
	}

	/** Gold rules: no purchase or hire without the gold, none past the army's limit; a sale is capped. */
	@Test
	public void goldIsCheckedBeforeBuyingAndHiring() {
		// 1499 is one short of the 1500 hire price.
		Unit.gold = 1499;
		open(101);
		press(FIRE);
		pick(61);
		step(FIRE, "the refusal", () -> showing("notEnoughPanel"));
		press(SOFT_RIGHT);
		leave();
		assertEquals(0, scene.units.size());
		Unit.gold = 5000;
		// Ten units fill the army, so the next hire is refused with text 102 before any gold is
		// taken.
		for (int i = 0; i < 10; i++)
			join(4);
		open(101);
		press(FIRE);
		pick(61);
		step(FIRE, "the refusal", () -> canvas.current instanceof Dialog && BaseScreen.text(102).equals(get(canvas.current, "body")));
		leave();
		assertEquals(10, scene.units.size());
		assertEquals(5000, Unit.gold);
		Unit buyer = (Unit) scene.units.elementAt(0);
		buyer.addItem((byte) 0, (byte) -1);
		// 459 is one short of the 460 price.
		Unit.gold = 459;
		travel(3);
		open(58);
		step(FIRE, "the shop", () -> showing("commandPanel"));
		press(FIRE);
		step(FIRE, "the refusal", () -> showing("notEnoughPanel"));
		press(SOFT_RIGHT);
		assertEquals(459, Unit.gold);
		assertEquals(1, buyer.items.size());
		Unit.gold = 9999900;
		press(SOFT_RIGHT);
		press(RIGHT);
		press(FIRE);
		step(FIRE, "the sale question", () -> showing("itemQuestion"));
		step(FIRE, "the sale", () -> buyer.items.isEmpty());
		// 9999900 + 230 would be 10000130; the sale is capped at 9999999.
		assertEquals(9999999, Unit.gold);
	}

	/**
	 * Snapshot of everything a modifier could change: the level cap, the cheat flag, and each
	 * unit's hp, level, exp, state and item uses.
	 */
	static String state() {
		StringBuffer s = new StringBuffer("cap " + Unit.levelCap() + " " + get(BattleScene.class, "cheatEnabled"));
		for (int i = 0; i < scene.units.size(); i++) {
			Unit u = (Unit) scene.units.elementAt(i);
			s.append(" ").append(u.hp).append('/').append(u.level).append('/').append(u.exp).append('/').append(u.state);
			for (int j = 0; j < u.items.size(); j++)
				s.append(',').append(((Gate) u.items.elementAt(j)).uses);
		}
		return s.toString();
	}

	/** The store's modifiers in battle: each is offered and refused; nothing changes and nothing unlocks. */
	@Test
	public void storeModifiersAreRefused() {
		startStage(2, 0);
		Unit lead = scene.findByType((byte) 0);
		// hp 1 and uses 1 leave room for a heal or a refill to show up in the snapshot.
		lead.hp = 1;
		((Gate) lead.items.elementAt(0)).uses = 1;
		String before = state();
		for (int i = 0; i < 12; i++) {
			press(SOFT_LEFT);
			pick(147);
			waitFor("the store", () -> canvas.current instanceof Dialog && ((Dialog) canvas.current).size == 12);
			// Moves down to entry i of the 12 in the store.
			press(DOWN, i);
			press(FIRE);
			settle(true);
		}
		assertEquals(before, state());
		for (int level = 1; level <= 15; level++)
			assertFalse(BattleScene.isUnlockedLevel(level));
	}
}
