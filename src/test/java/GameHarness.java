import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Boots the game in MicroEmulator's headless host (memory record store), as a phone starts the MIDlet,
 * and drives it with key presses. Each test class runs in a JVM of its own (see pom.xml).
 */
public abstract class GameHarness {

	/**
	 * Digit, star and pound codes equal their characters, as MIDP numbers the keypad keys.
	 */
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', ZERO = '0', STAR = '*', POUND = '#';
	/**
	 * Negative codes, as the game reads the two soft keys.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Static, so one booted MIDlet serves every test of a class. Each test class runs in its own
	 * JVM.
	 */
	static DisplayManager canvas;
	static BattleScene scene;

	@BeforeClass
	public static void boot() {
		// Skips a second boot, because the statics keep the running engine for the rest of the
		// JVM.
		if (canvas == null) {
			// The system class loader lets the test read the same static fields the MIDlet writes,
			// such as GameMIDlet.engine.
			Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "GameMIDlet" });
			waitFor("the engine", () -> GameMIDlet.engine != null);
			canvas = GameMIDlet.engine;
			scene = (BattleScene) get(canvas, "scene");
		}
	}

	/** Presses and releases a key; the game sees it in its next tick. */
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		// The key is held for two ticks so that at least one game tick sees it down.
		ticks(2);
		canvas.keyReleased(keyCode);
		ticks(1);
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	static void ticks(int n) {
		try {
			// One tick is 50 ms, plus a 10 ms margin. For example, ticks(2) sleeps 110 ms.
			Thread.sleep(n * 50L + 10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** How long waitFor waits, in ms (an enemy phase may need more). */
	static long timeout = 15000;

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeout;
		// Polls once per tick. fail throws, so the loop ends on timeout.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ticks(1);
		}
	}

	/** From the sound question (FIRE: music on) through the title to the main menu. */
	static Dialog mainMenu() {
		waitFor("the sound question", () -> menuMode() == 34);
		press(FIRE);
		waitFor("the title", () -> menuMode() == 4 && (Integer) get(scene, "introStep") == 4);
		press(FIRE);
		waitFor("the main menu", () -> canvas.current instanceof Dialog);
		return (Dialog) canvas.current;
	}

	/** Moves the shown list or selector to the entry of text n and presses FIRE. */
	static void choose(int n) {
		Dialog d = (Dialog) canvas.current;
		// Entries are found by their text, so a change in menu order does not break the tests.
		int i = java.util.Arrays.asList(d.labels).indexOf(BaseScreen.text(n));
		if (i < 0)
			fail("no entry " + BaseScreen.text(n));
		while (d.selectedIndex != i)
			press(d.selectedIndex < i ? (d.kind == 14 ? RIGHT : DOWN) : (d.kind == 14 ? LEFT : UP));
		press(FIRE);
	}

	/**
	 * The next start of the game: ends the MIDlet if it runs, gives the statics that the start reads from
	 * record 0 their first values, and starts the MIDlet again in the host. The record store stays.
	 */
	static void restart() {
		// The JVM and its statics outlive the MIDlet, so the old engine is stopped and the statics
		// are set by hand.
		if ((Boolean) get(canvas, "running"))
			canvas.setState((byte) -1);
		GameMIDlet.engine = null;
		DisplayManager.settings = new boolean[] { false, true, false };
		DisplayManager.optionLevel = 0;
		set(BattleScene.class, "quickSaved", false);
		try {
			// The host's singleton is private, so it is reached by reflection and asked to start
			// the MIDlet again.
			Field host = Common.class.getDeclaredField("instance");
			host.setAccessible(true);
			((Common) host.get(null)).initMIDlet(true);
		} catch (IllegalAccessException | NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
		waitFor("the engine", () -> GameMIDlet.engine != null);
		canvas = GameMIDlet.engine;
		scene = (BattleScene) get(canvas, "scene");
	}

	/**
	 * Starts a stage the way the world map's script does (after a New Game from the title if no story runs),
	 * deploys the units of the given templates and answers the opening until the player has the input.
	 */
	static void startStage(int stage, int... templates) {
		// Menu mode 11 means a story is already running. Mode 4 is the title, which only needs the
		// intro to finish.
		if (menuMode() != 11) {
			if (menuMode() == 4) {
				waitFor("the title", () -> (Integer) get(scene, "introStep") == 4);
				press(FIRE);
				waitFor("the main menu", () -> canvas.current instanceof Dialog);
			} else
				mainMenu();
			choose(31);
			awaitInput(() -> (Byte) get(scene, "gameMode") == 20);
		}
		// SOFT_RIGHT closes whatever covers the map. It is pressed once per poll until the scene
		// shows.
		waitFor("the map", () -> {
			if (canvas.current != scene)
				press(SOFT_RIGHT);
			return canvas.current == scene;
		});
		set(scene, "currentLevel", (byte) stage);
		scene.setPendingAction((byte) stage);
		waitFor("the deployment", () -> menuMode() == 36 && canvas.current == scene);
		// Each template's unit is picked, moved one cell toward the field, and dropped. Which way
		// is the field depends on placeLeft.
		int into = (Boolean) get(scene, "placeLeft") ? RIGHT : LEFT;
		for (int t : templates) {
			Unit u = scene.findByType((byte) t);
			cursorTo(u.col, u.row);
			press(FIRE);
			press(into);
			press(FIRE);
		}
		// Ends the deployment, then confirms it.
		press(SOFT_RIGHT);
		press(FIRE);
		awaitInput(() -> menuMode() == 11 && (Byte) get(scene, "gameMode") == 0);
	}

	/** The dialogs awaitInput has seen, in order. */
	static java.util.Vector shown = new java.util.Vector();

	/** Answers speeches and OK panels with FIRE until the player has the input on the map and the condition holds. */
	static void awaitInput(BooleanSupplier also) {
		waitFor("the player's input", () -> {
			if (canvas.current instanceof Dialog && !shown.contains(canvas.current))
				shown.addElement(canvas.current);
			// Speeches (kind 7) are always answered. Kind 10 panels are answered only once
			// closeTime is 0 or less.
			if (canvas.current instanceof Dialog && (((Dialog) canvas.current).kind == 7
					|| ((Dialog) canvas.current).kind == 10 && ((Dialog) canvas.current).closeTime <= 0))
				press(FIRE);
			// Also waits for the command queue to empty, so scripted steps are finished before the
			// test goes on.
			return canvas.current == scene && (Boolean) get(scene, "menuOpen") && !Command.hasQueued() && also.getAsBoolean();
		});
	}

	/** Moves the cursor of the map or of the deployment to a cell. */
	static void cursorTo(int col, int row) {
		waitFor("the cursor at " + col + "," + row, () -> {
			int c = ((Number) get(scene, "cursorCol")).intValue(), r = ((Number) get(scene, "cursorRow")).intValue();
			if (c != col || r != row)
				press(c < col ? RIGHT : c > col ? LEFT : r < row ? DOWN : UP);
			return c == col && r == row;
		});
	}

	/** Picks a unit on the map, moves it to a cell (its own to stay) and waits for its command menu. */
	static Dialog act(Unit u, int col, int row) {
		cursorTo(u.col, u.row);
		press(FIRE);
		cursorTo(col, row);
		press(FIRE);
		waitFor("the command menu", () -> (Byte) get(scene, "gameMode") == 3 && canvas.current instanceof Dialog);
		return (Dialog) canvas.current;
	}

	/** Makes the game's percent rolls (hit, critical, growth) answer these values in turn, then rest; other draws answer 0. */
	static void rolls(int rest, int... values) {
		set(DisplayManager.class, "randomizer", new java.util.Random() {
			int next;

			public int nextInt(int n) {
				// Only draws with bound 100 count as percent rolls. Every other draw gets 0, the
				// lowest value in its range.
				return n != 100 ? 0 : next < values.length ? values[next++] : rest;
			}
		});
	}

	static int menuMode() {
		// Read as Number so the width of the field's integer type does not matter.
		return ((Number) get(scene, "menuMode")).intValue();
	}

	/** Reads a field of the game's own state, whatever its access. */
	static Object get(Object target, String name) {
		try {
			// Passing a Class reads a static field, with a null receiver.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object target, String name) {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		// Walks up the superclasses so private fields of a parent are found. The subclass's field
		// wins when names repeat.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		// No class in the hierarchy declares the name.
		throw new IllegalArgumentException(name);
	}
}
