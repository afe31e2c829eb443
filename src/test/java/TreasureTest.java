import static org.junit.Assert.*;

import org.junit.Test;

/** On the Old Fort (stage 4): the chest behind the door, and the hidden gold at (6,11). */
public class TreasureTest extends GameHarness {

	/** Visit opens the chest (its item, the open tile); ending an action on the hidden cell gives its gold. */
	@Test
	public void openChestAndFindHiddenGold() {
		// Fixes the rolls so the hidden gold comes out at 300, the bottom of 300..799.
		rolls(99);
		startStage(4, 0, 1, 2, 3);
		Unit lead = scene.findByType((byte) 0), archer = scene.findByType((byte) 1);
		int items = lead.items.size(), gold = Unit.gold;
		lead.moveTo(13, 4);
		act(lead, 13, 3);
		choose(41);
		awaitInput(() -> lead.state == 2);
		assertEquals(items + 1, lead.items.size());
		assertEquals("the steel sword", 4, ((Gate) lead.items.lastElement()).def.typeId);
		// tileMap is indexed row first, so [3][13] is the chest at column 13, row 3.
		assertEquals("the open chest", 11, scene.tileMap[3][13]);
		archer.moveTo(6, 10);
		act(archer, 6, 11);
		choose(47);
		awaitInput(() -> archer.state == 2);
		assertEquals("300..799, the lowest roll", gold + 300, Unit.gold);
	}
}
