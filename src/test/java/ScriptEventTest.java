/*
 * Plays stages 2 and 4 from their start through the harness's key presses and checks what their
 * scripts do: cells blinked, dialogs shown, gold and items given, units moved and turned. The
 * helpers read state afterwards: shown scans each dialog the harness recorded, and count tallies
 * one unit's items of a type, so a test compares before and after.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The stage scripts as played: triggers, speeches, scripted moves and fights, gifts. */
public class ScriptEventTest extends GameHarness {

	/**
	 * Matches the end of each recorded body, so a body with text ahead of the looked-up string
	 * still counts; String.valueOf turns a missing body into text instead of throwing.
	 */
	static boolean shown(int text) {
		for (Object d : shown)
			if (String.valueOf(get(d, "body")).endsWith(BaseScreen.text(text)))
				return true;
		return false;
	}

	static int count(Unit u, int type) {
		int n = 0;
		for (Object g : u.items)
			n += ((Gate) g).def.typeId == type ? 1 : 0;
		return n;
	}

	/** Stage 2: a unit that ends its action in the east half blinks the treasure cell; turn 2 brings gold and items. */
	@Test
	public void regionAndTurnTriggers() {
		startStage(2, 0, 1, 3);
		rolls(99);
		Unit lead = scene.findByType((byte) 0), cavalier = scene.findByType((byte) 3);
		// Taken before any script runs, so the last assertion checks for one added item rather
		// than a fixed count.
		int vulneraries = count(lead, 7);
		act(cavalier, 9, 6);
		choose(47);
		waitFor("the blinking cells", () -> Command.blinkRect != null);
		assertArrayEquals(new byte[] { 8, 9, 10, 11 }, Command.blinkRect);
		awaitInput(() -> !Level.sequences[2].enabled);
		assertTrue(shown(253));
		// The region trigger leaves the gold untouched; the 500 checked below arrives with turn 2.
		assertEquals(0, Unit.gold);
		press(SOFT_LEFT);
		choose(72);
		press(FIRE);
		waitFor("the enemy phase", () -> (Byte) get(scene, "phaseSide") == 2);
		// Raised before the wait that spans the whole enemy phase and the change to turn 2.
		timeout = 60000;
		awaitInput(() -> scene.turn == 2 && !Level.sequences[1].enabled);
		assertTrue(shown(245));
		assertEquals(500, Unit.gold);
		assertEquals(7, ((Gate) Gate.inventory.lastElement()).def.typeId);
		assertEquals("one more for the lead", vulneraries + 1, count(lead, 7));
	}

	/** Stage 4: the opening's scripted step, strike and facing; the chief's quote comes before a fight with him. */
	@Test
	public void openingAndTheChiefsQuote() {
		startStage(4, 0, 1, 2, 3);
		Unit lead = scene.findByType((byte) 0), chief = scene.findByType((byte) 23), soldier = scene.findByType((byte) 21);
		// Column and row are packed as col*16+row so one assertion checks both: column 10, row 4
		// gives 164.
		assertEquals("one step left", 10 * 16 + 4, soldier.col * 16 + soldier.row);
		assertEquals("the chief's strike missed", soldier.stats[6], soldier.hp);
		assertTrue(shown(250));
		assertEquals("the chief faces left", 1, chief.sprite.facing);
		assertTrue(Level.sequences[1].enabled);
		rolls(99);
		lead.moveTo(11, 6);
		act(lead, 11, 6);
		choose(42);
		press(FIRE);
		waitFor("the target", () -> (Byte) get(scene, "gameMode") == 6 && canvas.current == scene);
		assertSame(chief, ((Unit[]) get(scene, "targetChoices"))[0]);
		press(FIRE);
		waitFor("the forecast", () -> canvas.current instanceof Dialog);
		press(FIRE);
		waitFor("the quote", () -> canvas.current instanceof Dialog && ((Dialog) canvas.current).kind == 7);
		assertEquals(BaseScreen.text(249), get(canvas.current, "body"));
		// Both must hold while the quote is current, showing the fight is still held back behind
		// it.
		assertTrue("the fight waits", Level.ready && Command.hasQueued());
		awaitInput(() -> lead.state == 2);
		assertFalse(Level.sequences[1].enabled);
	}
}
