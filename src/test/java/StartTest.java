/*
 * Starts the game and checks its first screens in order: sound question, title with its music,
 * then the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Loading, the sound question, the title, FIRE opens the main menu. */
public class StartTest extends GameHarness {

	@Test
	public void soundQuestionThenTitleThenMainMenu() {
		waitFor("the sound question", () -> menuMode() == 34);
		// Text 113 must be non-empty, so the question has something to show.
		assertFalse(BaseScreen.text(113).length() == 0);
		press(FIRE);
		waitFor("the title", () -> menuMode() == 4);
		assertTrue("FIRE turns the music on", DisplayManager.settings[0]);
		waitFor("the title music", () -> get(DisplayManager.class, "player") != null);
		waitFor("the title's intro", () -> (Integer) get(scene, "introStep") == 4);
		press(FIRE);
		waitFor("the main menu", () -> canvas.current instanceof Dialog);
	}
}
