import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fight and growth rules, fought through the menus on the Old Fort (stage 4); the cleric stays idle. */
public class FightRulesTest extends GameHarness {

	static Unit lead, archer, cavalier, brigand, bowman;

	@BeforeClass
	public static void stage() {
		startStage(4, 0, 1, 2, 3);
		lead = scene.findByType((byte) 0);
		archer = scene.findByType((byte) 1);
		cavalier = scene.findByType((byte) 3);
		brigand = scene.pieceAt(7, 3);
		bowman = scene.findByType((byte) 22);
	}

	/** Places a unit ready to act with these stats (strength, skill, speed, defence, magic, luck, max HP, move), HP full. */
	static Unit ready(Unit u, int col, int row, int... stats) {
		u.moveTo(col, row);
		for (int i = 0; i < 8; i++)
			u.stats[i] = (byte) stats[i];
		u.hp = u.stats[6];
		u.state = 0;
		return u;
	}

	/** a attacks d from where it stands with its first weapon; the percent rolls answer the values, then 0. */
	static void attack(Unit a, Unit d, int... values) {
		// The given values answer the percent rolls in combat order; every later roll is 0.
		rolls(0, values);
		act(a, a.col, a.row);
		choose(42);
		waitFor("the weapon list", () -> canvas.current == get(scene, "commandTarget"));
		press(FIRE);
		waitFor("the targets", () -> (Byte) get(scene, "gameMode") == 6 && canvas.current == scene);
		Unit[] targets = (Unit[]) get(scene, "targetChoices");
		while (targets[(Integer) get(scene, "targetIndex")] != d)
			press(RIGHT);
		press(FIRE);
		waitFor("the forecast", () -> canvas.current instanceof Dialog && ((Dialog) canvas.current).kind == 12);
		press(FIRE);
		// Waits until the attacker has acted and each side is either alive or off the map.
		awaitInput(() -> (Byte) get(scene, "gameMode") == 0 && a.state == 2 && (d.hp > 0 || d.hasStatus((byte) 1)) && (a.hp > 0 || a.hasStatus((byte) 1)));
	}

	/** Damage is might + strength - defence - terrain defence, tripled by a critical; a roll below the hit (critical) % hits; only a hit spends a use. */
	@Test
	public void damageHitAndCritical() {
		ready(lead, 3, 1, 5, 5, 7, 4, 1, 6, 20, 5);
		ready(brigand, 2, 1, 6, 1, 3, 3, 0, 0, 40, 5);
		Gate sword = lead.weapon;
		int uses = sword.uses;
		// Rolls: lead hit 96 (hits), crit 2 (no critical), brigand's counter 99 (misses), lead's
		// second strike 97 (misses).
		attack(lead, brigand, 96, 2, 99, 97);
		assertEquals("hit 97%: 96 hits, 97 misses; 10 - 3 - 1 on the forest", 34, brigand.hp);
		assertEquals("crit 2%: 2 is no critical", uses - 1, sword.uses);
		assertEquals(20, lead.hp);
		lead.state = 0;
		// Rolls: hit 0, crit 1 (18 damage), counter 99, second hit 0, crit 99 (6 damage): 34 - 24
		// = 10, and each hit spent a use.
		attack(lead, brigand, 0, 1, 99, 0, 99);
		assertEquals("a critical 18 and a plain 6", 10, brigand.hp);
		assertEquals(uses - 3, sword.uses);
	}

	/** The defender strikes back only if its weapon reaches the attacker; an enemy's critical chance of 10% or less never rolls. */
	@Test
	public void counterOnlyWithinTheDefendersRange() {
		ready(archer, 3, 3, 4, 6, 5, 3, 1, 4, 18, 5);
		ready(brigand, 3, 5, 6, 20, 3, 3, 0, 0, 40, 5);
		// The archer is 2 cells from the brigand, beyond the axe's reach.
		attack(archer, brigand, 0, 99, 0, 99);
		assertEquals("the axe does not reach 2 cells", 18, archer.hp);
		assertEquals("the archer strikes twice for 7", 26, brigand.hp);
		ready(lead, 3, 1, 5, 5, 7, 4, 1, 6, 20, 5);
		ready(bowman, 4, 1, 4, 4, 3, 3, 0, 0, 40, 5);
		attack(lead, bowman, 0, 99, 0, 99);
		assertEquals("the bow does not reach 1 cell", 20, lead.hp);
		assertEquals(26, bowman.hp);
		ready(lead, 3, 1, 5, 5, 7, 4, 1, 6, 20, 5);
		ready(brigand, 4, 1, 6, 20, 3, 3, 0, 0, 40, 5);
		// The lead misses at 99; the counter hits at 0, and a crit roll of 0 gives no critical
		// because 4% never rolls.
		attack(lead, brigand, 99, 0, 0, 99);
		assertEquals("the axe strikes back for 10, no critical at 4%", 10, lead.hp);
		assertEquals(40, brigand.hp);
	}

	/** The side whose attack speed (speed less the weapon weight above strength) is 4 or more higher strikes twice. */
	@Test
	public void secondStrikeForTheFasterSide() {
		ready(lead, 3, 1, 5, 5, 7, 4, 1, 6, 40, 5);
		ready(brigand, 4, 1, 6, 1, 7, 3, 0, 0, 40, 5);
		attack(lead, brigand, 0, 99, 99, 0, 99);
		// Brigand attack speed 7 - 4 = 3, and the lead's 7 >= 3 + 4: two strikes of 7.
		assertEquals("7 against 7 - 4: two strikes", 26, brigand.hp);
		ready(lead, 3, 1, 5, 5, 7, 4, 1, 6, 40, 5);
		ready(brigand, 4, 1, 6, 1, 8, 3, 0, 0, 40, 5);
		attack(lead, brigand, 0, 99, 99);
		assertEquals("7 against 8 - 4: one strike", 33, brigand.hp);
		assertEquals(40, lead.hp);
		ready(lead, 3, 1, 5, 5, 7, 4, 1, 6, 40, 5);
		ready(brigand, 4, 1, 6, 1, 15, 3, 0, 0, 40, 5);
		// Speed 15 gives the brigand 11 >= 7 + 4, so it strikes back twice for 10.
		attack(lead, brigand, 99, 0, 99, 0, 99);
		assertEquals("the faster defender strikes back twice", 20, lead.hp);
		assertEquals(40, brigand.hp);
	}

	/** A unit at 0 HP ends the fight and leaves the map; an enemy's drop goes to its killer (or the convoy); a fallen player unit earns nothing. */
	@Test
	public void deathEndsTheFightAndDropsTheItem() {
		ready(lead, 3, 1, 5, 5, 7, 4, 1, 6, 20, 5);
		ready(bowman, 3, 0, 4, 4, 3, 3, 0, 0, 5, 5);
		Gate drop = bowman.pendingItem;
		assertNotNull(drop);
		attack(lead, bowman, 0, 99);
		assertTrue(bowman.hasStatus((byte) 1));
		assertNull(scene.pieceAt(3, 0));
		assertTrue("the drop", lead.items.contains(drop));
		// Six items fill the lead, so the next drop must go to the convoy.
		while (lead.items.size() < 6)
			lead.addItem(Gate.create((byte) 7));
		ready(bowman, 3, 0, 4, 4, 3, 3, 0, 0, 5, 5);
		bowman.addItem(bowman.pendingItem = Gate.create((byte) 8));
		lead.state = 0;
		attack(lead, bowman, 0, 99);
		assertTrue("with 6 items the drop goes to the convoy", Gate.inventory.contains(bowman.items.lastElement()));
		ready(cavalier, 3, 3, 6, 4, 5, 6, 0, 3, 5, 7);
		ready(brigand, 4, 3, 6, 1, 3, 3, 0, 0, 40, 5);
		int exp = cavalier.exp, items = cavalier.items.size();
		// The brigand's counter kills the 5-HP cavalier, so the cavalier's second strike never
		// comes.
		attack(cavalier, brigand, 99, 0, 99);
		assertTrue(cavalier.hasStatus((byte) 1));
		assertEquals("no strike after the death", 40, brigand.hp);
		assertEquals(exp, cavalier.exp);
		assertEquals(items, cavalier.items.size());
	}

	/** EXP: 1 for a miss, 10 + level gap for a hit, 20 + 3 x gap more for a kill; at 100 a level with the growth rolls, stats at their cap stay. */
	@Test
	public void experienceAndLevelUp() {
		ready(lead, 3, 1, 5, 5, 7, 4, 1, 6, 20, 5);
		ready(brigand, 4, 1, 6, 1, 3, 3, 0, 0, 40, 5);
		lead.level = 0;
		brigand.level = 2;
		lead.exp = 0;
		// Lead level 0 against level 2: a miss 1, then a hit 1 + 12 = 13, then a kill 13 + 38 =
		// 51.
		attack(lead, brigand, 99, 99, 99);
		assertEquals(1, lead.exp);
		lead.state = 0;
		attack(lead, brigand, 0, 99, 99, 99);
		assertEquals(13, lead.exp);
		lead.state = 0;
		brigand.hp = 7;
		attack(lead, brigand, 0, 99);
		assertEquals(51, lead.exp);
		ready(lead, 3, 1, 20, 5, 7, 4, 1, 6, 20, 5);
		ready(brigand, 4, 1, 6, 1, 3, 3, 0, 0, 40, 5);
		lead.exp = 99;
		// 99 + 12 crosses 100: one level, 11 left over. The later rolls answer the growth rolls.
		attack(lead, brigand, 0, 99, 99, 99, 0, 50, 0, 99, 19, 45, 79, 0);
		assertEquals(1, lead.level);
		assertEquals(11, lead.exp);
		assertArrayEquals("growth 50 55 30 20 45 80 0 against the rolls; strength at its cap 20",
				new byte[] { 20, 5, 8, 4, 2, 6, 21, 5 }, lead.stats);
		ready(lead, 3, 1, 5, 5, 7, 4, 1, 6, 20, 5);
		// The last level allowed by the cap.
		lead.level = (byte) (Unit.levelCap() - 1);
		lead.exp = 50;
		attack(lead, brigand, 0, 99, 99, 99);
		assertEquals("no EXP at the level cap", 50, lead.exp);
	}
}
