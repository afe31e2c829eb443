import static org.junit.Assert.*;

import org.junit.Test;

/** On the Border Field (stage 2): the system menu of the battle map. */
public class BattleMenuTest extends GameHarness {

	static Dialog systemMenu(int key) {
		press(key);
		// The system menu is recognised by its first label, text 72, the entry that ends the turn.
		waitFor("the system menu", () -> canvas.current instanceof Dialog && BaseScreen.text(72).equals(((Dialog) canvas.current).labels[0]));
		return (Dialog) canvas.current;
	}

	/** FIRE on an empty cell opens it; objective, help pages, options, achievements with the score upload, back to the main menu. */
	@Test
	public void systemMenuEntries() {
		startStage(2, 0, 1, 2);
		// On an empty cell FIRE opens the system menu rather than a unit's commands.
		cursorTo(3, 3);
		Dialog menu = systemMenu(FIRE);
		choose(73);
		assertSame(scene.closePanel, canvas.current);
		press(SOFT_RIGHT);
		waitFor("the menu", () -> canvas.current == menu);
		choose(35);
		Dialog page = (Dialog) get(scene, "pageText");
		assertEquals(BaseScreen.text(78), get(page, "body"));
		press(RIGHT);
		assertEquals(BaseScreen.text(79), get(page, "body"));
		press(SOFT_RIGHT);
		waitFor("the menu", () -> canvas.current == menu);
		// Kept to check that RIGHT flips the music switch.
		boolean music = DisplayManager.settings[0];
		choose(32);
		press(RIGHT);
		press(SOFT_RIGHT);
		assertEquals("the music switch", !music, DisplayManager.settings[0]);
		waitFor("the menu", () -> canvas.current == menu);
		choose(140);
		press(FIRE);
		waitFor("the map", () -> canvas.current == scene);
		// The uploaded score is the scene's score as a string.
		assertEquals(String.valueOf(get(scene, "achievementScore")), SettingsStore.scoreBoard.score);
		systemMenu(SOFT_LEFT);
		choose(74);
		press(FIRE);
		waitFor("the title", () -> menuMode() == 4);
	}

	/** End turn hands the map to the enemy, then the player's second turn begins. */
	@Test
	public void endTurn() {
		startStage(2, 0, 1, 2);
		// Rolls of 99 miss unless the hit chance is 100.
		rolls(99);
		systemMenu(SOFT_LEFT);
		choose(72);
		press(FIRE);
		waitFor("the enemy phase", () -> scene.phaseSide == 2);
		// The enemy phase is given at most 60 seconds.
		for (long end = System.currentTimeMillis() + 60000; scene.phaseSide != 0; ticks(5))
			assertTrue("the enemy phase ends", System.currentTimeMillis() < end);
		awaitInput(() -> (Byte) get(scene, "gameMode") == 0);
		assertEquals(2, scene.turn);
	}
}
