import static org.junit.Assert.*;

import org.junit.Test;

/** On the Border Field (stage 2): lead (5,4), archer (5,5) and cavalier (5,6) deployed, every roll hits. */
public class EnemyPhaseTest extends GameHarness {

	static int hp() {
		int sum = 0;
		for (Unit u : scene.piecesOf(-1, -1, (byte) 0))
			sum += u.hp;
		return sum;
	}

	/** End turn; the enemy banner, terrain healing at its start, the AI moves, attacks, heals; then turn 2. */
	@Test
	public void enemyPhaseMovesAttacksAndHeals() {
		startStage(2, 0, 1, 3);
		rolls(0);
		Unit brigand = scene.pieceAt(10, 3), wounded = scene.pieceAt(12, 8), archer = scene.findByType((byte) 22);
		// The wounded brigand's second item is its vulnerary.
		Gate vulnerary = (Gate) wounded.items.elementAt(1);
		int uses = vulnerary.uses, before = hp();
		wounded.hp = 5;
		archer.moveTo(12, 7);
		// The archer stands on the fort at 12,7 with 10 of 18 HP. 20% of 18 is 3 after rounding
		// down, giving 13.
		archer.hp = 10;
		press(SOFT_LEFT);
		choose(72);
		press(FIRE);
		waitFor("the enemy phase", () -> (Byte) get(scene, "phaseSide") == 2);
		timeout = 60000;
		awaitInput(() -> (Byte) get(scene, "gameMode") == 0 && (Byte) get(scene, "phaseSide") == 0);
		assertEquals(2, scene.turn);
		boolean banner = false;
		for (Object d : shown)
			banner |= BaseScreen.text(76).equals(get(d, "body"));
		assertTrue("the enemy banner", banner);
		assertEquals("the fort healed 20% of 18 at the phase start", 13, archer.hp);
		assertEquals("the archer holds its post", 12 * 16 + 7, archer.col * 16 + archer.row);
		assertFalse("the brigand moved", brigand.col == 10 && brigand.row == 3);
		assertTrue("an attack hit", hp() < before);
		// 5 HP plus the vulnerary's 10.
		assertEquals("the wounded brigand drank its vulnerary", 15, wounded.hp);
		assertEquals(uses - 1, vulnerary.uses);
	}
}
