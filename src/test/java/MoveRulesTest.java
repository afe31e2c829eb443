import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The move area and the walk path on the Old Fort (stage 4); the map values are the move points left + 1. */
public class MoveRulesTest extends GameHarness {

	/**
	 * Static, because the stage starts once for the class. Each test must end on the free cursor
	 * (back(0)), where the next test can begin.
	 */
	static Unit lead, archer, cavalier, brigand;

	@BeforeClass
	public static void stage() {
		startStage(4, 0, 1, 2, 3);
		lead = scene.findByType((byte) 0);
		archer = scene.findByType((byte) 1);
		cavalier = scene.findByType((byte) 3);
		brigand = scene.pieceAt(7, 3);
	}

	static byte[][] area(Unit u) {
		cursorTo(u.col, u.row);
		press(FIRE);
		waitFor("the move area", () -> (Byte) get(scene, "gameMode") == 1);
		// Indexed [row][col]. A value is the move points left plus 1, and 0 means the cell cannot
		// be reached.
		return scene.attrMap;
	}

	static void back(int mode) {
		press(SOFT_RIGHT);
		waitFor("game mode " + mode, () -> (Byte) get(scene, "gameMode") == mode);
	}

	/** Plains cost 1, forest 2, walls stop, the door opens the fort; allies are passed, enemies block; the walk goes round. */
	@Test
	public void footAreaAndPath() {
		lead.moveTo(6, 6);
		archer.moveTo(6, 5);
		brigand.moveTo(7, 6);
		byte[][] area = area(lead);
		// From (6,6) to (6,1) is 5 plains steps. With 5 move points, 0 are left, so the value is
		// 1.
		assertEquals("5 plains up, through the archer", 1, area[1][6]);
		assertEquals(0, area[0][6]);
		assertEquals("the forest costs 2", 2, area[7][4]);
		assertEquals("a wall", 0, area[6][9]);
		assertEquals("the door", 2, area[5][9]);
		assertEquals(1, area[5][10]);
		assertEquals("the enemy's cell", 0, area[6][7]);
		assertEquals("round the enemy", 2, area[6][8]);
		assertEquals("past the archer", 4, area[4][6]);
		// Each step's first byte is a direction: 1 right, 2 down, 3 left, 4 up, as the loop
		// applies them.
		Vector path = lead.reachable(8, 6, true);
		assertEquals(4, path.size());
		int c = 6, r = 6;
		for (int i = 0; i < path.size(); i++) {
			int d = ((byte[]) path.elementAt(i))[0];
			c += d == 1 ? 1 : d == 3 ? -1 : 0;
			r += d == 2 ? 1 : d == 4 ? -1 : 0;
			assertFalse("through the enemy", c == 7 && r == 6);
		}
		// col * 16 + row packs a cell into one int. This holds while rows stay below 16.
		assertEquals(8 * 16 + 6, c * 16 + r);
		cursorTo(6, 5);
		press(FIRE);
		assertEquals("the archer's cell cannot be the end", 1, (byte) (Byte) get(scene, "gameMode"));
		cursorTo(8, 6);
		press(FIRE);
		waitFor("the command menu", () -> (Byte) get(scene, "gameMode") == 3);
		assertEquals(8 * 16 + 6, lead.col * 16 + lead.row);
		// Back from the command menu undoes the move.
		back(1);
		assertEquals(6 * 16 + 6, lead.col * 16 + lead.row);
		back(0);
	}

	/** A mounted unit pays 3 for forest and cannot enter mountains, where a foot unit pays 3. */
	@Test
	public void mountedAndFootCosts() {
		cavalier.moveTo(6, 10);
		byte[][] area = area(cavalier);
		assertEquals("the mountain", 0, area[11][7]);
		assertEquals("7 + 1 - 1 - 1 - 3", 3, area[10][3]);
		back(0);
		lead.moveTo(6, 10);
		// Moves the cavalier away so the lead can take (6,10).
		cavalier.moveTo(1, 1);
		area = area(lead);
		assertEquals("5 + 1 - 1 - 3", 2, area[11][7]);
		assertEquals("5 + 1 - 1 - 1 - 2", 2, area[10][3]);
		back(0);
	}
}
