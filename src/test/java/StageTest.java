/*
 * Plays a new game up to stage 2's battle and checks one sprite alignment. Tests run in ascending
 * name order, so the a_, b_, c_ prefixes make b_ start from the deployment that a_ leaves open.
 * message reads one dialog's body, then waits until the scene is current again so the next key
 * reaches the deployment; shown looks for a recorded body, optionally only one drawn with a
 * portrait.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Played from the main menu: travel to the Border Field, its load, the deployment, the opening. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameHarness {

	static String message() {
		waitFor("a message", () -> canvas.current instanceof Dialog);
		String text = (String) get(canvas.current, "body");
		waitFor("the deployment", () -> canvas.current == scene);
		return text;
	}

	static boolean shown(int text, boolean portrait) {
		for (Object d : shown)
			if (String.valueOf(get(d, "body")).endsWith(BaseScreen.text(text)) && (!portrait || ((Dialog) d).portrait != null))
				return true;
		return false;
	}

	/** New game, travel to stage 2: its map, units and script load, then its deployment opens. */
	@Test
	public void a_travelLoadsTheStage() {
		mainMenu();
		choose(31);
		awaitInput(() -> (Byte) get(scene, "gameMode") == 20 && Level.sequences != null && !Level.sequences[0].enabled);
		press(RIGHT);
		press(FIRE);
		// Answers any kind 7 dialog met on the way, so the wait can reach menu mode 36 with the
		// scene current.
		waitFor("the deployment", () -> {
			if (canvas.current instanceof Dialog && ((Dialog) canvas.current).kind == 7)
				press(FIRE);
			return menuMode() == 36 && canvas.current == scene;
		});
		assertEquals((byte) 2, get(scene, "menuSelection"));
		assertEquals(16, scene.columnCount);
		assertEquals(12, scene.rowCount);
		assertEquals("the village", 6, scene.tileMap[0][7]);
		assertEquals(8, scene.units.size());
		assertEquals(4, scene.piecesOf(-1, -1, (byte) 2).length);
		assertEquals(5, Level.sequences.length);
	}

	/** None deployed and too many are refused; three go into the area, Back and FIRE start the battle. */
	@Test
	public void b_deployThenTheOpeningPlays() {
		press(SOFT_RIGHT);
		assertEquals(BaseScreen.text(109), message());
		// Each pass puts the cursor on a unit, FIRE takes it, LEFT moves one cell and FIRE sets it
		// down; the fourth, type 2, brings text 112.
		for (int t : new int[] { 0, 1, 3, 2 }) {
			Unit u = scene.findByType((byte) t);
			cursorTo(u.col, u.row);
			press(FIRE);
			press(LEFT);
			press(FIRE);
		}
		assertEquals(BaseScreen.text(112), message());
		assertFalse("the cleric is still carried", (Boolean) get(scene, "inMoveMode"));
		press(RIGHT);
		press(FIRE);
		press(SOFT_RIGHT);
		waitFor("the question", () -> canvas.current instanceof Dialog);
		assertEquals(BaseScreen.text(110), get(canvas.current, "body"));
		// blinds[0] records whether the blinds ever showed below step 6 during the opening and
		// blinds[1] stops the polling thread; an array because the lambda cannot assign a local.
		boolean[] blinds = new boolean[2];
		new Thread(() -> {
			for (; !blinds[1]; ticks(0))
				blinds[0] |= (Boolean) get(scene, "blindsShown") && (Integer) get(scene, "blindStep") < 6;
		}).start();
		press(FIRE);
		awaitInput(() -> menuMode() == 11 && (Byte) get(scene, "gameMode") == 0);
		blinds[1] = true;
		assertFalse("no blinds over the opening", blinds[0]);
		Unit lead = scene.findByType((byte) 0), soldier = scene.findByType((byte) 21);
		// Column and row packed as col*16+row: column 5, row 4 gives 84; below, column 11, row 5
		// gives 181.
		assertEquals(5 * 16 + 4, lead.col * 16 + lead.row);
		assertFalse(lead.hasStatus((byte) 1));
		assertTrue("the cleric stays out", scene.findByType((byte) 2).hasStatus((byte) 1));
		assertTrue("the lead's speech with his portrait", shown(243, true));
		assertTrue(shown(244, false));
		assertEquals("the soldier walked in", 11 * 16 + 5, soldier.col * 16 + soldier.row);
		assertTrue("the objective", shown(252, false));
	}

	/** A figure's frame takes the vertical anchor of its .sp file: centred, or top turned to bottom when mirrored. */
	@Test
	public void c_framesAlignInTheirCells() {
		Sprite image = Sprite.load("0"), centred = new Sprite(image, 0), flipped = new Sprite(image, Sprite.TRANS_MIRROR_V);
		// The cell is 10 pixels taller than the frame: centred gives offsetY 5, half of the 10,
		// while TOP on a vertically mirrored frame anchors to the bottom, giving 10.
		centred.align(Graphics.VCENTER | Graphics.HCENTER, image.width, image.height + 10);
		flipped.align(Graphics.TOP | Graphics.LEFT, image.width, image.height + 10);
		assertEquals(5, get(centred, "offsetY"));
		assertEquals(10, get(flipped, "offsetY"));
	}
}
