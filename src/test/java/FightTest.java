/*
 * Plays three player actions on stage 2 through key presses and checks what they do to the units:
 * an attack that kills and levels up, a Heal staff and a Warp staff. Each test deploys templates
 * 0, 1 and 2, picks a unit with act and chooses a command by its text. It then waits for the
 * targeting game mode (6 for weapons, 7 for staves, 21 for a warp cell) and lets awaitInput answer
 * the panels until the action is over.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** On the Border Field (stage 2): lead (5,4), archer (5,5) and cleric (5,7) deployed. */
public class FightTest extends GameHarness {

	/**
	 * Unboxes the scene's byte field so the waits and asserts compare plain ints.
	 */
	static int gameMode() {
		return (Byte) get(scene, "gameMode");
	}

	/** Weapon, target, forecast, then hit, counter, second strike as a critical, death, drop, EXP and level up. */
	@Test
	public void attackKillsAndLevelsUp() {
		startStage(2, 0, 1, 2);
		Unit lead = scene.findByType((byte) 0), brigand = scene.pieceAt(10, 3);
		Gate sword = lead.weapon, drop = brigand.pendingItem;
		// Puts the brigand on the cell right of the lead so it is in reach and can be checked as
		// the first target.
		brigand.moveTo(6, 4);
		// 95 EXP plus 30 for the kill crosses 100, giving level 1 with 25 left over.
		lead.exp = 95;
		byte[] stats = lead.stats.clone();
		// The zeros at the end answer the growth rolls, so every stat but move is expected to rise
		// by one.
		rolls(99, 0, 99, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		act(lead, 5, 4);
		choose(42);
		waitFor("the weapon list", () -> canvas.current == get(scene, "commandTarget"));
		press(FIRE);
		waitFor("the target", () -> gameMode() == 6 && canvas.current == scene);
		assertSame(brigand, ((Unit[]) get(scene, "targetChoices"))[0]);
		press(FIRE);
		waitFor("the forecast", () -> canvas.current instanceof Dialog && ((Dialog) canvas.current).kind == 12);
		press(FIRE);
		awaitInput(() -> gameMode() == 0 && brigand.hasStatus((byte) 1));
		assertEquals("7, then a critical 21 on the 15 left", 0, brigand.hp);
		assertEquals("the counter hit for 10", 10, lead.hp);
		assertEquals(44, sword.uses);
		assertTrue("the drop", lead.items.contains(drop));
		assertEquals(1, lead.level);
		assertEquals("95 + 30 for the kill", 25, lead.exp);
		for (int i = 0; i < 7; i++)
			assertEquals("stat " + i, stats[i] + 1, lead.stats[i]);
		assertEquals("no move growth", stats[7], lead.stats[7]);
		assertEquals(2, lead.state);
	}

	/** The Heal staff restores an adjacent unit's HP and gives the healer EXP. */
	@Test
	public void staffHeals() {
		startStage(2, 0, 1, 2);
		Unit lead = scene.findByType((byte) 0), cleric = scene.findByType((byte) 2);
		Gate heal = (Gate) cleric.items.elementAt(0);
		int uses = heal.uses, exp = cleric.exp + 10 + lead.level - cleric.level;
		lead.hp = 8;
		rolls(99);
		act(cleric, 4, 4);
		choose(43);
		waitFor("the staff list", () -> canvas.current == get(scene, "commandTarget"));
		press(FIRE);
		waitFor("the target", () -> gameMode() == 7 && canvas.current == scene);
		press(FIRE);
		awaitInput(() -> gameMode() == 0 && cleric.state == 2);
		assertEquals("8 + 10 + magic 6, up to the maximum", lead.stats[6], lead.hp);
		assertEquals(uses - 1, heal.uses);
		assertEquals(exp, cleric.exp);
	}

	/** The Warp staff places an adjacent unit on a free cell of the player's choice. */
	@Test
	public void staffWarps() {
		startStage(2, 0, 1, 2);
		Unit lead = scene.findByType((byte) 0), cleric = scene.findByType((byte) 2);
		Gate warp = (Gate) cleric.items.elementAt(1);
		int uses = warp.uses;
		act(cleric, 4, 4);
		choose(43);
		waitFor("the staff list", () -> canvas.current == get(scene, "commandTarget"));
		// The Warp staff is the second item, one row below Heal.
		press(DOWN);
		press(FIRE);
		waitFor("the target", () -> gameMode() == 7 && canvas.current == scene);
		press(FIRE);
		waitFor("the destination choice", () -> gameMode() == 21);
		cursorTo(5, 5);
		press(FIRE);
		assertEquals("the archer's cell is refused", 21, gameMode());
		awaitInput(() -> true);
		cursorTo(3, 2);
		press(FIRE);
		awaitInput(() -> gameMode() == 0 && cleric.state == 2);
		// Packing column and row into one int checks both in a single assert.
		assertEquals(3 * 16 + 2, lead.col * 16 + lead.row);
		assertEquals(uses - 1, warp.uses);
	}
}
