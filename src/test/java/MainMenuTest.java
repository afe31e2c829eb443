import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The entries of the main menu, each from a fresh start. */
public class MainMenuTest extends GameHarness {

	Dialog menu;

	@Before
	public void start() {
		// Each entry is tested from a new MIDlet start. The record store is kept between starts.
		restart();
		menu = mainMenu();
	}

	static String pageText() {
		return (String) get(get(scene, "pageText"), "body");
	}

	/** New game drops the last game's state and starts the story on the world map. */
	@Test
	public void newGameStartsTheStoryOnTheWorldMap() {
		// Gold and level are set to values a new game must not keep, so the asserts show they are
		// reset.
		Unit.gold = 700;
		set(scene, "currentLevel", (byte) 3);
		choose(31);
		waitFor("the world map", () -> menuMode() == 11 && (Byte) get(scene, "gameMode") == 20);
		waitFor("the story's first speech", () -> canvas.current instanceof Dialog && ((Dialog) canvas.current).kind == 7);
		assertEquals(0, Unit.gold);
		assertEquals((byte) 0, get(scene, "currentLevel"));
	}

	/** Help shows texts 78-85 as eight pages, then back to the menu. */
	@Test
	public void helpPages() {
		choose(35);
		// Waits both for a page to be set and for the menu to leave the screen.
		waitFor("the help", () -> get(scene, "pageText") != null && canvas.current != menu);
		assertEquals(BaseScreen.text(78), pageText());
		for (int page = 79; page <= 85; page++) {
			press(RIGHT);
			assertEquals(BaseScreen.text(page), pageText());
		}
		// From the last page (85), RIGHT goes back to the first (78).
		press(RIGHT);
		assertEquals("the pages wrap", BaseScreen.text(78), pageText());
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> canvas.current == menu);
	}

	/** The community stand-in takes the display and gives it back on a key. */
	@Test
	public void communityAndBack() {
		choose(146);
		waitFor("the community screen", () -> DisplayManager.display.getCurrent() == ExternalScreen.instance);
		// The key goes to the other screen directly, because it holds the display, not the game's
		// canvas.
		ExternalScreen.instance.keyPressed(SOFT_RIGHT);
		waitFor("the game's canvas", () -> DisplayManager.display.getCurrent() == canvas);
		press(FIRE);
		// Compared by identity: the same labels array means the same main menu.
		waitFor("the main menu again", () -> canvas.current instanceof Dialog && ((Dialog) canvas.current).labels == menu.labels);
	}

	/** About shows text 77; the next entry shows text 154. */
	@Test
	public void aboutAndCredits() {
		choose(33);
		waitFor("about", () -> canvas.current != menu);
		assertEquals(BaseScreen.text(77), pageText());
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> canvas.current == menu);
		choose(153);
		waitFor("the credits", () -> canvas.current != menu);
		assertEquals(BaseScreen.text(154), pageText());
	}

	/** Exit asks first; back keeps the game, OK ends the MIDlet. */
	@Test
	public void exitAsksThenEndsTheMidlet() {
		choose(34);
		waitFor("the question", () -> canvas.current != menu);
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> canvas.current == menu);
		// After back, the MIDlet still has its context and so has not ended.
		assertNotNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
		choose(34);
		waitFor("the question", () -> canvas.current != menu);
		press(FIRE);
		waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
		assertFalse((Boolean) get(canvas, "running"));
	}
}
