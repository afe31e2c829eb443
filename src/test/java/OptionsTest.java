/*
 * Checks that the options switch music and speech, that the music player follows the music switch,
 * and that both switches come back from the record store after a restart. The single test depends
 * on its order: it leaves music on and speech off before restarting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The options and the settings record: the toggles, the music following the sound switch, record 0 read back at the next start. */
public class OptionsTest extends GameHarness {

	/**
	 * The test reads a null player as no music playing.
	 */
	static Object music() {
		return get(DisplayManager.class, "player");
	}

	static Dialog[] options(Dialog menu) {
		choose(32);
		waitFor("the options", () -> canvas.current != menu);
		return (Dialog[]) get(scene, "optionRows");
	}

	@Test
	public void togglesAreSavedAndReadBackAtTheNextStart() {
		Dialog menu = mainMenu();
		assertNotNull("FIRE on the sound question starts the music", music());
		options(menu);
		// RIGHT flips the music row, DOWN moves to the speech row, and RIGHT flips that one.
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> canvas.current == menu);
		assertFalse(DisplayManager.settings[0]);
		assertFalse(DisplayManager.settings[1]);
		assertNull("music off stops the music", music());
		options(menu);
		press(RIGHT);
		press(SOFT_RIGHT);
		waitFor("the music", () -> music() != null);

		// restart resets the statics to music off and speech on, so the values seen next can only
		// come from the saved record.
		restart();
		waitFor("the sound question", () -> menuMode() == 34);
		assertTrue("music on, read back from record 0", DisplayManager.settings[0]);
		assertFalse("speech off, read back from record 0", DisplayManager.settings[1]);
		press(SOFT_RIGHT);
		waitFor("the title", () -> menuMode() == 4 && (Integer) get(scene, "introStep") == 4);
		assertFalse("back on the sound question turns the music off", DisplayManager.settings[0]);
		assertNull(music());
		press(FIRE);
		waitFor("the main menu", () -> canvas.current instanceof Dialog);
		Dialog[] rows = options((Dialog) canvas.current);
		assertEquals("music shown off", 1, rows[0].selectedIndex);
		assertEquals("speech shown off", 1, rows[1].selectedIndex);
	}
}
