import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** On the Border Field (stage 2): every roll hits; the enemies are down to 1 HP and stand close. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEndTest extends GameHarness {

	static void attack(Unit u, int col, int row, Unit target) {
		act(u, col, row);
		choose(42);
		press(FIRE);
		// Game mode 6 is taken as target choice with the map on screen.
		waitFor("the target", () -> (Byte) get(scene, "gameMode") == 6 && canvas.current == scene);
		while (((Unit[]) get(scene, "targetChoices"))[(Integer) get(scene, "targetIndex")] != target)
			press(RIGHT);
		press(FIRE);
		waitFor("the forecast", () -> canvas.current instanceof Dialog);
		press(FIRE);
		// The off-board bit is only set after the hurt animation and queued fights end, so this
		// waits for the whole combat.
		waitFor("the death", () -> target.hasStatus((byte) 1));
	}

	static void place(Unit u, int col, int row) {
		u.moveTo(col, row);
		// At 1 HP any hit kills.
		u.hp = 1;
	}

	static boolean shown(int text) {
		for (Object d : shown)
			if (BaseScreen.text(text).equals(get(d, "body")))
				return true;
		return false;
	}

	/** Victory: three kills, the soldier hits back in the enemy phase and falls in turn 2; the result, the world map. */
	@Test
	public void a_victoryClearsTheStage() {
		startStage(2, 0, 1, 3);
		timeout = 60000;
		rolls(0);
		Unit brigand = scene.pieceAt(10, 3), other = scene.pieceAt(12, 8), archer = scene.findByType((byte) 22);
		place(brigand, 6, 4);
		place(archer, 5, 3);
		place(other, 6, 6);
		Unit soldier = scene.findByType((byte) 21), lead = scene.findByType((byte) 0);
		place(soldier, 6, 5);
		attack(lead, 5, 4, brigand);
		attack(scene.findByType((byte) 1), 5, 5, archer);
		attack(scene.findByType((byte) 3), 5, 6, other);
		awaitInput(() -> scene.turn == 2 && (Byte) get(scene, "gameMode") == 0);
		// A defeated enemy keeps its cell, showing it took no turn.
		assertTrue("the dead do not act", other.col == 6 && other.row == 6);
		attack(lead, 6, 4, soldier);
		awaitInput(() -> (Byte) get(scene, "gameMode") == 20 && Cell.find((byte) 4).state == 1);
		assertTrue("the result", shown(70));
		assertEquals("cleared", 2, Cell.find((byte) 2).state);
		assertTrue("the world script opened the Old Fort", shown(246));
		assertEquals((byte) 1, get(scene, "touchState"));
	}

	/** Defeat: the lead falls in the enemy phase; the defeat dialog, then the title. */
	@Test
	public void b_defeatReturnsToTheTitle() {
		startStage(2, 0);
		// Kept so the defeat can be shown to leave the stage's state as it was.
		byte cleared = Cell.find((byte) 2).state;
		rolls(0);
		// At 1 HP the lead falls to the first enemy hit.
		scene.findByType((byte) 0).hp = 1;
		press(SOFT_LEFT);
		choose(72);
		press(FIRE);
		waitFor("the defeat", () -> canvas.current instanceof Dialog && BaseScreen.text(71).equals(get(canvas.current, "body")));
		waitFor("the title", () -> menuMode() == 4 && canvas.current == scene);
		assertFalse((Boolean) get(scene, "defeatShown"));
		assertEquals("the stage's state stays", cleared, Cell.find((byte) 2).state);
	}
}
