import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event-script rules (Command): small scripts read the way Level reads "e<N>", run by the world map's ticks. */
public class ScriptRulesTest extends GameHarness {

	@BeforeClass
	public static void worldMap() {
		mainMenu();
		choose(31);
		// Waits until the world map's own first script is disabled, so that replacing
		// Level.sequences below cuts nothing short.
		awaitInput(() -> (Byte) get(scene, "gameMode") == 20 && Level.sequences != null && !Level.sequences[0].enabled);
	}

	/** Loads sequences given as commands of bytes (values above 127 are written as two-byte targets). */
	static void run(int[][]... sequences) {
		// Each int[][] becomes one sequence (Camera) with one Command per int[].
		Camera[] list = new Camera[sequences.length];
		for (int i = 0; i < list.length; i++) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (int[] command : sequences[i])
				for (int v : command)
					out.write(v);
			// All commands of a sequence share this stream, so each Command.read must consume
			// exactly its own op's bytes or every later command is misread.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
			list[i] = new Camera();
			list[i].commands = new Command[sequences[i].length];
			for (int j = 0; j < sequences[i].length; j++)
				list[i].commands[j] = Command.read(in, list[i]);
		}
		// The whole list is swapped in at once, so the map's ticks never see a half-built set.
		Level.sequences = list;
	}

	static int[] op(int... v) {
		return v;
	}

	/**
	 * True once every sequence is disabled, and also for an empty list.
	 */
	static boolean done() {
		for (Camera c : Level.sequences)
			if (c.enabled)
				return false;
		return true;
	}

	/** Conditions chain with AND, a failed one jumps to its target, a jump skips. */
	@Test
	public void conditionsAndJumps() {
		// Switch 1 and cell 2's state are what the conditions in the first three sequences test.
		Level.switches[1] = 1;
		Cell.find((byte) 2).state = 1;
		int[] end = op(9, 11, 1), last = op(42);
		// Each sequence sets switches only after its conditions or jump; the assert reads switches
		// 10..17, two per sequence.
		run(new int[][] { op(30, 0, 3, 1, 1, 1, 2), op(56, 0, 3, 2, 1), op(9, 10, 1), end, last },
				new int[][] { op(30, 0, 3, 1, 1, 1, 2), op(56, 0, 3, 2, 2), op(9, 12, 1), op(9, 13, 1), last },
				new int[][] { op(30, 0, 3, 1, 2, 0), op(56, 0, 3, 2, 1), op(9, 14, 1), op(9, 15, 1), last },
				new int[][] { op(63, 0, 3, 0, 0), op(0, 0, 3), op(9, 16, 1), op(9, 17, 1), last });
		waitFor("the scripts", ScriptRulesTest::done);
		// Expected: sequence one sets 10 and 11; each of the others sets only the switch after the
		// command it skipped (13, 15, 17).
		assertArrayEquals("both passed; second failed; first failed; jumped over",
				new byte[] { 1, 1, 0, 1, 0, 1, 0, 1 }, java.util.Arrays.copyOfRange(Level.switches, 10, 18));
	}

	/** A wait holds its sequence; a parallel block runs its children together, also when entered again. */
	@Test
	public void waitsAndParallelBlocks() {
		run(new int[][] { op(25, 0, 3), op(10, 60), op(9, 21, 1), op(9, 22, 1), op(42) },
				new int[][] { op(10, 60), op(9, 23, 1), op(42) },
				new int[][] { op(25, 0, 2), op(9, 24, 1), op(30, 0, 6, 0, 1, 26), op(9, 26, 1), op(9, 24, 0), op(0, 0, 0), op(42) });
		// Taken before the waits, so the elapsed time covers the full 60-tick wait.
		long start = System.currentTimeMillis();
		// The block's second child ran while its first is still waiting, which shows the children
		// run together.
		waitFor("the block's second child", () -> Level.switches[21] == 1);
		assertEquals("the block still waits", 0, Level.switches[22]);
		assertEquals("the sequence still waits", 0, Level.switches[23]);
		waitFor("the scripts", ScriptRulesTest::done);
		// 2900 ms for 60 ticks allows about 48 ms a tick, a little under the full time.
		assertTrue("60 ticks", System.currentTimeMillis() - start >= 2900);
		assertEquals(1, Level.switches[22]);
		assertEquals(1, Level.switches[23]);
		assertEquals("the block ran again", 1, Level.switches[24]);
		assertEquals(1, Level.switches[26]);
	}

	/** A finished sequence starts over and waits on its trigger again; one that ends with 42 runs once. */
	@Test
	public void finishedSequencesRearmUnless42() {
		// Each sequence waits on its own trigger switch (31, 33) and clears it at the end; only
		// the second ends with 42.
		run(new int[][] { op(30, 0, 0, 1, 31, 0), op(9, 32, 1), op(9, 31, 0) },
				new int[][] { op(30, 0, 0, 1, 33, 0), op(9, 34, 1), op(9, 33, 0), op(42) });
		// Round 0 fires both sequences. Round 1 sets both triggers again, but only the sequence
		// without 42 may answer.
		for (int round = 0; round < 2; round++) {
			Level.switches[32] = Level.switches[34] = 0;
			Level.switches[31] = Level.switches[33] = 1;
			waitFor("the trigger", () -> Level.switches[31] == 0);
			assertEquals(1, Level.switches[32]);
			// Gives the 42 sequence the ticks it would need to fire again, so a 0 in round 1 is
			// not just early.
			ticks(4);
			assertEquals("42 ran it once", round == 0 ? 1 : 0, Level.switches[34]);
		}
	}

	/** A command that names a unit that is not on the map does nothing and the script goes on. */
	@Test
	public void missingUnitsAreSkipped() {
		// Unit 120 is absent. Every command naming it must be skipped, and switch 40 proves the
		// script reached its end.
		run(new int[][] { op(13, 0, 1, 120), op(20, 120, 0, 0, 0), op(21, 0, 120), op(52, 120, 0, 0), op(3, 120, 0, 0, 0, 0),
				op(18, 120, 1, 1, 0, 0, 1), op(19, 120, 1, 1, 0, 0, 1, 1), op(46, 120, 1, 0, 0, 1), op(9, 40, 1), op(42) });
		waitFor("the scripts", ScriptRulesTest::done);
		assertEquals(1, Level.switches[40]);
	}
}
