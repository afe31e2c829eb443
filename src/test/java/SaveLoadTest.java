import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The save round trips: the quick save with Continue, a slot save with Load, read back at the next start. */
public class SaveLoadTest extends GameHarness {

	@Before
	public void start() {
		// Each test starts a new MIDlet. The record store, and with it any saves, stays.
		restart();
	}

	static String items(Vector items) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < items.size(); i++)
			s.append(((Gate) items.elementAt(i)).def.typeId).append(':').append(((Gate) items.elementAt(i)).uses).append(' ');
		return s.toString();
	}

	/** What a save keeps, read from the game's objects. */
	static String state(boolean quick) {
		StringBuffer s = new StringBuffer();
		// Compared as text, so any kept field that differs after loading shows in the diff.
		for (String f : new String[] { "menuSelection", "currentLevel", "flags", "totalTurns", "touchState", "pageIndex" })
			s.append(f).append('=').append(get(scene, f)).append(' ');
		// Only the quick save also keeps the cursor and the turn.
		if (quick)
			for (String f : new String[] { "cursorCol", "cursorRow", "turn" })
				s.append(f).append('=').append(get(scene, f)).append(' ');
		s.append("gold=").append(Unit.gold).append(" stages=");
		for (int i = 0; i < Cell.entries.length; i++)
			s.append(Cell.entries[i] == null ? 0 : Cell.entries[i].state);
		s.append(" quests=");
		for (int i = 0; i < Flag.entries.length; i++)
			s.append(Flag.entries[i] == null ? 0 : Flag.entries[i].state);
		s.append(" convoy=").append(items(Gate.inventory));
		Vector units = (Vector) get(scene, "units");
		String[] list = new String[units.size()];
		for (int i = 0; i < list.length; i++) {
			Unit u = (Unit) units.elementAt(i);
			list[i] = u.id + "/" + u.info.id + " lv" + u.level + " exp" + u.exp + " side" + u.side + " hp" + u.hp + " "
					+ Arrays.toString(u.stats) + " at" + u.col + "," + u.row + " state" + u.state
					+ (u.hasStatus((byte) 1) ? " off the map" : " drawn" + u.sprite.offsetX + "," + u.sprite.offsetY) + " weapon"
					+ (u.weapon == null ? -1 : u.weapon.def.typeId) + " items " + items(u.items);
		}
		// Sorted so that the order of the units vector does not matter.
		Arrays.sort(list);
		s.append(" units=").append(Arrays.toString(list));
		return s.toString();
	}

	/** The game state a fresh start has, so that only the save can bring it back. */
	static void forget() {
		// These statics survive restart, so they are cleared by hand. A match after loading then
		// proves the save brought them back.
		Unit.gold = 0;
		Cell.reset();
		Flag.reset();
	}

	/**
	 * Save & quit in battle ends the game; at the next start Continue resumes the battle as it was: the moved
	 * lead drawn on its new cell, the templates left out of the deployment (2 and 3) still off the map.
	 */
	@Test
	public void saveAndQuitThenContinueAtTheNextStart() {
		startStage(2, 0, 1);
		Unit lead = scene.findByType((byte) 0);
		act(lead, 5, 4);
		choose(47);
		awaitInput(() -> lead.state == 2);
		// Set to a value a new start would not have.
		Unit.gold = 1234;
		// Moves the cursor so the saved cursor row differs from where it stood.
		press(DOWN);
		String saved = state(true);
		// Opens the battle menu and picks text 28. FIRE confirms, and the FIRE below answers the
		// close question.
		press(SOFT_LEFT);
		choose(28);
		press(FIRE);
		waitFor("the close question", () -> get(scene, "confirmExitPanel") != null);
		press(FIRE);
		waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
		forget();
		restart();
		Dialog menu = mainMenu();
		// When a quick save exists, the first entry is text 29.
		assertEquals(BaseScreen.text(29), menu.labels[0]);
		choose(29);
		waitFor("the battle", () -> menuMode() == 11 && canvas.current == scene && (Boolean) get(scene, "menuOpen"));
		// Gives a stage opening time to start if it were going to run again.
		ticks(10);
		assertSame("the stage's opening does not run again", scene, canvas.current);
		assertEquals(saved, state(true));
	}

	/** A slot saved on the world map is named at the next start and Load from the main menu restores it. */
	@Test
	public void slotSaveThenLoadAtTheNextStart() {
		mainMenu();
		choose(31);
		waitFor("the story's first speech", () -> canvas.current instanceof Dialog && ((Dialog) canvas.current).kind == 7);
		awaitInput(() -> true);
		Unit.gold = 2345;
		Gate.inventory.addElement(Gate.create((byte) 7));
		Flag.entries[0].state = 1;
		// A unit made and registered only here, so the save must carry it.
		Unit u = Unit.create((byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0);
		Unit.register(u);
		u.level = 4;
		u.exp = 55;
		String saved = state(false);
		press(FIRE);
		waitFor("the stage's menu", () -> canvas.current instanceof Dialog);
		choose(90);
		waitFor("the slots", () -> get(scene, "saveSlotMenu") != null);
		press(FIRE);
		waitFor("the save", () -> menuMode() == 17);
		waitFor("the world map", () -> menuMode() == 11);
		String label = ((String[]) get(scene, "fireNames"))[0];
		// Once the slot is saved, its name is no longer text 22.
		assertNotEquals(BaseScreen.text(22), label);
		forget();
		restart();
		mainMenu();
		choose(30);
		waitFor("the slots", () -> get(scene, "loadSlotPanel") != null);
		assertEquals("the slot's name, read back from record 0", label, get(get(scene, "slotDetailPanel"), "body"));
		press(FIRE);
		waitFor("the world map", () -> menuMode() == 11 && (Byte) get(scene, "gameMode") == 20 && canvas.current == scene);
		assertEquals(saved, state(false));
	}
}
