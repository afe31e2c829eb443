import static org.junit.Assert.*;

import org.junit.Test;

/** On the Border Field (stage 2): lead (5,4), archer (5,5) and cleric (5,7) deployed. */
public class PlayerPhaseTest extends GameHarness {

	static int gameMode() {
		return (Byte) get(scene, "gameMode");
	}

	/** A unit moves only within its move range; back from its command menu puts it where it stood. */
	@Test
	public void moveWithinRangeAndCancel() {
		startStage(2, 0, 1, 2);
		Unit lead = scene.findByType((byte) 0);
		cursorTo(5, 4);
		press(FIRE);
		waitFor("the move range", () -> gameMode() == 1);
		// FIRE there is refused, so the game mode stays 1.
		cursorTo(11, 4);
		press(FIRE);
		assertEquals("six cells away is out of reach", 1, gameMode());
		// (8,2) is 3 columns and 2 rows from (5,4): 5 steps.
		cursorTo(8, 2);
		press(FIRE);
		waitFor("the command menu", () -> gameMode() == 3 && canvas.current instanceof Dialog);
		assertEquals(8 * 16 + 2, lead.col * 16 + lead.row);
		press(SOFT_RIGHT);
		waitFor("the move range again", () -> gameMode() == 1);
		assertEquals(5 * 16 + 4, lead.col * 16 + lead.row);
		press(SOFT_RIGHT);
		waitFor("the free cursor", () -> gameMode() == 0);
		// After the cancel the state is back to 0. State 2 marks a finished action in these tests.
		assertEquals(0, lead.state);
	}

	/** The # key and the Status command show the unit's page: header, stats, items. */
	@Test
	public void statusAndInfoKey() {
		startStage(2, 0, 1, 2);
		Unit archer = scene.findByType((byte) 1);
		cursorTo(archer.col, archer.row);
		press(POUND);
		waitFor("the unit page", () -> canvas.current == get(scene, "cardDetailPanel"));
		assertSame(archer, ((Dialog) get(scene, "cardMenuPanel")).unit);
		Dialog[] tabs = (Dialog[]) get(scene, "cardSlots");
		// tabs[2] lists the items, one entry per item.
		assertEquals(archer.items.size(), tabs[2].size);
		press(RIGHT);
		waitFor("the second tab", () -> tabs[1].shown && !tabs[0].shown);
		press(SOFT_RIGHT);
		waitFor("the map", () -> canvas.current == scene);
		// The target is the archer's own cell, so it does not move.
		Dialog menu = act(archer, archer.col, archer.row);
		choose(44);
		waitFor("the unit page", () -> canvas.current == get(scene, "cardDetailPanel"));
		assertSame(archer, ((Dialog) get(scene, "cardMenuPanel")).unit);
		press(SOFT_RIGHT);
		waitFor("the command menu", () -> canvas.current == menu);
	}

	/** Swap trades items between two adjacent units; the trade cannot be undone by moving back. */
	@Test
	public void tradeItems() {
		startStage(2, 0, 1, 2);
		Unit lead = scene.findByType((byte) 0), archer = scene.findByType((byte) 1);
		Gate mine = (Gate) lead.items.elementAt(0), theirs = (Gate) archer.items.elementAt(0);
		// The lead on (5,4) is next to the archer's cell (5,5). The cleric on (5,7) is not, so the
		// lead is the only partner.
		act(archer, 5, 5);
		choose(45);
		waitFor("the partner choice", () -> gameMode() == 9);
		press(FIRE);
		waitFor("the trade panel", () -> canvas.current == get(scene, "tradePanel"));
		// FIRE takes the archer's first item, RIGHT goes to the lead's side, and FIRE swaps the
		// two.
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertSame(mine, archer.items.elementAt(0));
		assertSame(theirs, lead.items.elementAt(0));
		press(SOFT_RIGHT);
		waitFor("the command menu", () -> gameMode() == 3 && canvas.current instanceof Dialog);
		// After a trade, back from the command menu ends the action instead of undoing the move.
		press(SOFT_RIGHT);
		waitFor("the free cursor", () -> gameMode() == 0 && canvas.current == scene);
		assertEquals("the archer's action is over", 2, archer.state);
	}

	/** Moves the shown item list to the item and presses FIRE, then FIRE on the confirmation. */
	static void pick(Gate g) {
		// The list is read once. The wait assumes the same panel stays shown while DOWN is
		// pressed.
		Dialog list = (Dialog) get(scene, "activePanel");
		waitFor("the item", () -> {
			if (list.entries.elementAt(list.selectedIndex) != g)
				press(DOWN);
			return list.entries.elementAt(list.selectedIndex) == g;
		});
		press(FIRE);
		press(FIRE);
	}

	/** Items: equip another weapon, discard an item, use a vulnerary (which ends the action). */
	@Test
	public void equipDiscardAndUseItems() {
		startStage(2, 0, 1, 2);
		Unit lead = scene.findByType((byte) 0);
		// Two separate type 7 items: one is discarded and the other is used, so the asserts can
		// tell them apart.
		Gate steel = Gate.create((byte) 4), vulnerary = Gate.create((byte) 7), spare = Gate.create((byte) 7);
		lead.addItem(steel);
		lead.addItem(vulnerary);
		lead.addItem(spare);
		lead.hp = 5;
		act(lead, 5, 4);
		choose(46);
		choose(49);
		pick(steel);
		assertSame(steel, lead.weapon);
		press(SOFT_RIGHT);
		choose(50);
		pick(spare);
		assertFalse(lead.items.contains(spare));
		press(SOFT_RIGHT);
		choose(48);
		pick(vulnerary);
		awaitInput(() -> true);
		// 5 + 10 = 15.
		assertEquals(15, lead.hp);
		assertEquals(2, vulnerary.uses);
		assertEquals(2, lead.state);
	}

	/** Wait ends a unit's action; * jumps between the units that have not acted; the last Wait ends the phase. */
	@Test
	public void waitAndNextIdleUnit() {
		startStage(2, 0, 1, 2);
		Unit lead = scene.findByType((byte) 0), archer = scene.findByType((byte) 1), cleric = scene.findByType((byte) 2);
		act(lead, 5, 4);
		choose(47);
		awaitInput(() -> gameMode() == 0);
		assertEquals(2, lead.state);
		boolean archerSeen = false, clericSeen = false;
		// Three presses must land only on the archer and the cleric, because the lead has already
		// acted.
		for (int i = 0; i < 3; i++) {
			press(STAR);
			Unit at = scene.pieceAt((Integer) get(scene, "cursorCol"), (Integer) get(scene, "cursorRow"));
			assertTrue("an idle unit, not the lead", at == archer || at == cleric);
			archerSeen |= at == archer;
			clericSeen |= at == cleric;
		}
		assertTrue(archerSeen && clericSeen);
		act(archer, 5, 5);
		choose(47);
		awaitInput(() -> gameMode() == 0);
		// The phase stays with the player while the cleric has not acted.
		assertEquals(0, scene.phaseSide);
		// Every percent draw answers 99, so the enemy phase plays out the same on every run.
		rolls(99);
		act(cleric, 5, 7);
		choose(47);
		waitFor("the enemy phase", () -> scene.phaseSide == 2);
		// Uses its own 60 s deadline, because waitFor's timeout is 15 s here.
		for (long end = System.currentTimeMillis() + 60000; scene.phaseSide != 0; ticks(5))
			assertTrue("the enemy phase ends", System.currentTimeMillis() < end);
		awaitInput(() -> (Byte) get(scene, "gameMode") == 0);
	}
}
