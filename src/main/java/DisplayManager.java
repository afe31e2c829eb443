import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its host: starts the scene, runs the 50 ms tick,
 * turns the phone's keys into the game's key bits and shows the screens.
 * Its static side holds the fonts, colours, text drawing, random numbers,
 * resources, record stores, music, settings and notices.
 */
public class DisplayManager extends Canvas implements Runnable {

	/** Length of one tick in ms. */
	private static final int TICK = 50;

	/**
	 * Set once by the constructor; null until the first DisplayManager is made.
	 */
	public static Display display;

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int lineHeight = font.getHeight();

	/** Font of the small numbers (damage, heal, status bar). */
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/** Colours of the small number styles: 0 text, 1 damage, 2 heal. */
	private static int[] smallColors = { 0xFFFFFF, 0xFF4040, 0x40FF40 };

	public static int textColor = 0xFFFFFF;
	public static int highlightColor = 0xFFE060;
	public static int accentColor = 0xE0C060;
	public static int backgroundColor = 0x000000;
	public static int mapBackgroundColor = 0x000000;
	public static int outlineColor = 0x000000;
	public static int flashColor = 0xFFFFFF;
	public static int barBackgroundColor = 0x400000;
	public static int barColor = 0x30E030;
	public static int barInnerColor = 0xFFFFFF;
	public static int barMiddleColor = 0x60A0FF;
	public static int barOuterColor = 0x204080;
	public static int loadBarInnerColor = 0xFFFFFF;
	public static int loadBarMiddleColor = 0x60A0FF;
	public static int loadBarOuterColor = 0x204080;
	public static int progressColor = 0x40C0FF;
	public static int hpBackColor = 0x402020;
	public static int hpBorderColor = 0xFFFFFF;
	public static int hpFillColor = 0x40E040;
	public static int borderColor = 0xA0B0FF;
	public static int panelColor = 0x102050;
	public static int panelFill = 0x183060;
	public static int panelBorder = 0xA0B0FF;
	public static int panelBorderColor = 0xA0B0FF;
	public static int menuFill = 0x182848;
	public static int labelBorder = 0xA0B0FF;
	public static int plainColor = 0x142040;
	public static int listColor = 0x142040;
	public static int listFillColor = 0x142040;
	public static int listBorderColor = 0x8090C0;
	public static int optionColor = 0x203860;
	public static int buttonBack = 0x204080;
	public static int buttonBorder = 0xC0D0FF;
	public static int buttonFocus = 0x4070C0;
	public static int defaultFillColor = 0x182848;
	public static int defaultBorderColor = 0xA0B0FF;
	public static int detailFillColor = 0x202838;
	public static int detailBorderColor = 0xC0C0C0;
	public static int headerFillColor = 0x304880;
	public static int headerBorderColor = 0xD0D0FF;
	public static int titleColor = 0xFFE080;
	public static int titleBack = 0x304880;
	public static int titleFocus = 0x304880;
	public static int titleFillColor = 0x304880;
	public static int titleBorderColor = 0xD0D0FF;
	public static int tabBack = 0x203060;
	public static int tabFocus = 0x4060A0;
	public static int tabFillColor = 0x203060;
	public static int tabBorderColor = 0xA0B0FF;
	public static int tabTextColor = 0xFFFFFF;
	public static int rowFillColor = 0x1A2A50;
	public static int rowBorderColor = 0x6070A0;
	public static int slotColor = 0x203050;
	public static int shopBack = 0x283818;
	public static int shopFocus = 0x486830;
	public static int enemyFillColor = 0x601818;
	public static int enemyBorderColor = 0xFF8080;
	public static int neutralFillColor = 0x184018;
	public static int neutralBorderColor = 0x80FF80;
	public static int neutralTextColor = 0xFFFFFF;
	public static int dropItemColor = 0xFFD040;
	public static int unusableColor = 0x808080;

	/** [0] music, [1] unit speech in events (on until the player turns it off), [2] not read. */
	public static boolean[] settings = { false, true, false };
	/**
	 * Filled from strings 0 to 2 right after the string table loads, so it must not be read before
	 * the constructor runs.
	 */
	public static String[] optionNames;
	public static byte optionLevel;

	private static Random randomizer = new Random();
	private static Hashtable pack = new Hashtable();
	private static Player player;

	private static String notice;
	private static long noticeEnd;

	/** The screen that is updated and painted. */
	public BaseScreen current;
	public boolean pendingKeys;
	public boolean touchEnabled = true;
	public boolean showLeftKey;
	public boolean showRightKey;
	public int leftKeyFrame = 0;
	public int rightKeyFrame = 1;

	private BattleScene scene;
	private boolean running = true;
	private boolean paused;

	/** Key bits the game reads this tick. */
	private int keyBits;
	/** Bits set by pressKey this tick; they live into the next one. */
	private int injectedBits;
	/** Bits from key events not yet handed to a tick. */
	private int incomingBits;
	/** Keys held down. */
	private int heldBits;

	/**
	 * The order matters. Screen size and centre come first, then the strings, then the option
	 * names built from them, then BaseScreen.canvas, and only then the scene. The tick thread
	 * starts last, once current is set.
	 */
	public DisplayManager(MIDlet midlet) {
		display = Display.getDisplay(midlet);
		setFullScreenMode(true);
		BaseScreen.screenWidth = getWidth();
		BaseScreen.screenHeight = getHeight();
		BaseScreen.centerX = BaseScreen.screenWidth >> 1;
		BaseScreen.centerY = BaseScreen.screenHeight >> 1;
		loadStrings("text.txt");
		optionNames = new String[] { BaseScreen.text(0), BaseScreen.text(1), BaseScreen.text(2) };
		BaseScreen.canvas = this;
		scene = new BattleScene();
		show(scene);
		display.setCurrent(this);
		new Thread(this).start();
	}

	public void run() {
		// Loading runs on the tick thread before the first tick, so the constructor returns at
		// once.
		scene.load();
		// keys pressed while loading are dropped
		synchronized (this) {
			incomingBits = 0;
		}
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				// Key events arrive on the event thread, so the merge and clear happen under the
				// same lock that keyPressed uses.
				synchronized (this) {
					keyBits |= incomingBits;
					incomingBits = 0;
				}
				pendingKeys = keyBits != 0;
				try {
					current.update();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// After the tick only the bits that pressKey set during it survive. With keyBits
				// 1|16 and injectedBits 16, only 16 is left for the next tick, and unread real
				// presses are dropped.
				keyBits &= injectedBits;
				injectedBits = 0;
				pendingKeys = keyBits != 0;
				refresh();
			}
			// This keeps a 50 ms period. An update taking 30 ms sleeps 20 ms, and one taking 60 ms
			// still sleeps 1 ms so other threads can run.
			long rest = TICK - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (current != null)
			current.paint(g);
		// The notice is drawn over the screen and expires here in paint. On the frame where it
		// expires nothing is drawn for it.
		if (notice != null) {
			if (System.currentTimeMillis() > noticeEnd) {
				notice = null;
				return;
			}
			g.setFont(font);
			// Adds 4 px of padding on each side of the text.
			int w = font.stringWidth(notice) + 8;
			int x = (BaseScreen.screenWidth - w) >> 1;
			g.setColor(panelColor);
			g.fillRect(x, 2, w, lineHeight + 4);
			g.setColor(borderColor);
			g.drawRect(x, 2, w - 1, lineHeight + 3);
			g.setColor(textColor);
			g.drawString(notice, BaseScreen.screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Makes s the current screen. A Dialog without an owner gets the
	 * current screen as owner. show(null) closes the current Dialog back
	 * to its owner.
	 */
	public void show(BaseScreen s) {
		// show(null) changes nothing unless a Dialog is current. A Dialog with no owner returns to
		// the scene.
		if (s == null) {
			if (current instanceof Dialog) {
				BaseScreen owner = ((Dialog) current).owner;
				current = owner != null ? owner : scene;
			}
			return;
		}
		// The owner is only set when it is still empty, so showing the same Dialog again keeps its
		// first owner. The current != s check stops a Dialog from owning itself.
		if (s instanceof Dialog && ((Dialog) s).owner == null && current != s)
			((Dialog) s).owner = current;
		current = s;
	}

	public void refresh() {
		repaint();
		// serviceRepaints waits for paint to finish, so a frame is never painted while the next
		// update runs.
		serviceRepaints();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		refresh();
	}

	/** Back to the scene with no keys pending. */
	public void reset() {
		current = scene;
		flush();
	}

	/** State -1 ends the game. */
	public void setState(byte state) {
		// Other states are ignored.
		if (state == -1) {
			running = false;
			stopMusic();
			GameMIDlet.instance.notifyDestroyed();
		}
	}

	/**
	 * Consumes the bits it finds, so only the first caller in a tick sees the press.
	 */
	public boolean isPressed(int mask) {
		if ((keyBits & mask) == 0)
			return false;
		keyBits &= ~mask;
		pendingKeys = keyBits != 0;
		return true;
	}

	/**
	 * Unlike isPressed, this leaves the bits set.
	 */
	public boolean hasKey(int mask) {
		return (keyBits & mask) != 0;
	}

	public boolean isHeld(int mask) {
		return (heldBits & mask) != 0;
	}

	/**
	 * The mask is also kept in injectedBits so that it lasts into the next tick.
	 */
	public void pressKey(int mask) {
		keyBits |= mask;
		injectedBits |= mask;
		pendingKeys = true;
	}

	public void clearKey(int mask) {
		keyBits &= ~mask;
		injectedBits &= ~mask;
		pendingKeys = keyBits != 0;
	}

	/**
	 * Held keys and events not yet merged into a tick are kept.
	 */
	public void flush() {
		keyBits = 0;
		injectedBits = 0;
		pendingKeys = false;
	}

	/** Shows the soft key buttons for the labels that are not null. */
	public void setCommands(String left, String right) {
		showLeftKey = left != null;
		showRightKey = right != null;
	}

	public void clearCommands() {
		showLeftKey = false;
		showRightKey = false;
	}

	/**
	 * Presses are queued in incomingBits and only seen at the start of the next tick.
	 */
	protected void keyPressed(int keyCode) {
		int mask = keyMask(keyCode);
		synchronized (this) {
			incomingBits |= mask;
			heldBits |= mask;
		}
	}

	protected void keyReleased(int keyCode) {
		int mask = keyMask(keyCode);
		synchronized (this) {
			heldBits &= ~mask;
		}
	}

	/** Keys released while another screen is shown never arrive. */
	protected void hideNotify() {
		// Without this, a key released while hidden would stay held.
		heldBits = 0;
	}

	protected void pointerPressed(int x, int y) {
		synchronized (this) {
			// Any touch counts as key bit 1024, whatever the position.
			incomingBits |= 1024;
		}
	}

	/** The game's key bit for a key code, 0 if none. */
	private int keyMask(int keyCode) {
		switch (keyCode) {
		// Fixed codes are checked before getGameAction, so these keys never fall through to a game
		// action.
		case -6:
			return 1024;
		case -7:
			return 2048;
		// The digit keys give the same bits as UP, DOWN, LEFT, RIGHT and FIRE below.
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
			return 16;
		case KEY_NUM0:
			return 32;
		case KEY_STAR:
			return 262144;
		case KEY_POUND:
			return 524288;
		}
		int action = 0;
		try {
			// getGameAction throws for codes that are not valid key codes. Action then stays 0 and
			// the key maps to no bit.
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}

	/** Loads the string table: one "N<TAB>text" per line, UTF-8. */
	private static void loadStrings(String name) {
		// A missing file leaves BaseScreen.strings unchanged.
		byte[] data = readFile(name);
		if (data == null)
			return;
		String all;
		try {
			// If UTF-8 is not supported, the platform's default encoding is used.
			all = new String(data, "UTF-8");
		} catch (Exception e) {
			all = new String(data);
		}
		Hashtable table = new Hashtable();
		int max = -1;
		int pos = 0;
		while (pos < all.length()) {
			int end = all.indexOf('\n', pos);
			if (end < 0)
				end = all.length();
			String line = all.substring(pos, end);
			// Steps past the newline. A last line without one ends the loop.
			pos = end + 1;
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			int tab = line.indexOf('\t');
			// Lines with no tab, with the tab first, or with a non-numeric id are skipped.
			if (tab <= 0)
				continue;
			int id;
			try {
				id = Integer.parseInt(line.substring(0, tab).trim());
			} catch (NumberFormatException e) {
				continue;
			}
			// The two characters backslash and n become a real newline. A repeated id keeps its
			// last text.
			table.put(new Integer(id), replace(line.substring(tab + 1), "\\n", "\n"));
			if (id > max)
				max = id;
		}
		// Ids never given stay null. With no valid line at all, max is -1 and the table becomes
		// empty.
		BaseScreen.strings = new String[max + 1];
		for (int i = 0; i <= max; i++)
			BaseScreen.strings[i] = (String) table.get(new Integer(i));
	}

	/**
	 * from must not be empty, or the loop never advances. For example, replace("a\\nb", "\\n",
	 * "\n") gives a, a newline, then b.
	 */
	private static String replace(String s, String from, String to) {
		int i = s.indexOf(from);
		if (i < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (i >= 0) {
			sb.append(s.substring(pos, i)).append(to);
			pos = i + from.length();
			i = s.indexOf(from, pos);
		}
		return sb.append(s.substring(pos)).toString();
	}

	/** drawString with the current font and colour; VCENTER is allowed. */
	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		Font f = g.getFont();
		// VCENTER is emulated. With a 16 px font, y moves up 8 px and the text is drawn with TOP.
		g.drawString(s, x, y - topOffset(anchor, f), stringAnchor(anchor));
	}

	/** Small text in one of the number styles: 0 text, 1 damage, 2 heal. */
	public static void drawSmallText(Graphics g, String s, int x, int y, int style, int anchor) {
		g.setFont(smallFont);
		// style must be 0, 1 or 2, the indexes of smallColors.
		g.setColor(smallColors[style]);
		g.drawString(s, x, y - topOffset(anchor, smallFont), stringAnchor(anchor));
	}

	/** How far a VCENTER anchor moves the text up. */
	private static int topOffset(int anchor, Font f) {
		if ((anchor & Graphics.VCENTER) != 0)
			return f.getHeight() >> 1;
		return 0;
	}

	/** An anchor drawString accepts: VCENTER becomes TOP, missing parts LEFT or TOP. */
	private static int stringAnchor(int anchor) {
		int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		if (horizontal == 0)
			horizontal = Graphics.LEFT;
		if (vertical == 0)
			vertical = Graphics.TOP;
		return horizontal | vertical;
	}

	public static int textWidth(byte style, String s) {
		// style is not used; every style uses smallFont.
		return smallFont.stringWidth(s);
	}

	/** The advance of n characters of the small font. */
	public static int fontWidth(byte style, int n) {
		// Exact only where all characters are as wide as '0', such as a row of digits.
		return smallFont.charWidth('0') * n;
	}

	public static int fontHeight(byte style) {
		return smallFont.getHeight();
	}

	public static void applyColor(Graphics g, int color) {
		g.setColor(color);
	}

	/** 0..n-1. */
	public static int random(int n) {
		// n <= 0 gives 0, so randomRange(lo, lo) returns lo instead of calling nextInt with 0.
		if (n <= 0)
			return 0;
		return randomizer.nextInt(n);
	}

	/** lo..hi-1. */
	public static int randomRange(int lo, int hi) {
		// For example, randomRange(-4, 5) gives -4 to 4.
		return lo + random(hi - lo);
	}

	public static int nextRandom() {
		return randomizer.nextInt();
	}

	/** The bytes of a pack entry or of the class-path resource, null if absent. */
	public static byte[] readFile(String name) {
		// Pack entries win over class-path resources of the same name.
		byte[] data = findPackedData(name);
		if (data != null)
			return data;
		// A leading slash is added because a relative name would resolve against this class's
		// package.
		InputStream in = DisplayManager.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** A stream over readFile(name), null if absent. */
	public static DataInputStream openResource(String name) {
		byte[] data = readFile(name);
		if (data == null)
			return null;
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Loads the optional pack: int n, then n x (UTF name, int length, bytes). */
	public static void loadPack(String path) {
		// The path is used exactly as given, with no slash added.
		InputStream in = DisplayManager.class.getResourceAsStream(path);
		if (in == null)
			return;
		try {
			DataInputStream data = new DataInputStream(in);
			int n = data.readInt();
			for (int i = 0; i < n; i++) {
				String name = data.readUTF();
				byte[] bytes = new byte[data.readInt()];
				data.readFully(bytes);
				// Names are stored as written, and findPackedData strips a leading slash from the
				// name it looks up. A repeated name replaces the earlier bytes.
				pack.put(name, bytes);
			}
			data.close();
		} catch (IOException e) {
		}
	}

	public static byte[] findPackedData(String name) {
		return (byte[]) pack.get(name.startsWith("/") ? name.substring(1) : name);
	}

	/** Big-endian int32. */
	public static int readInt(byte[] b, int off) {
		// For example, bytes 00 00 01 02 give 258.
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	/** Big-endian signed int16. */
	public static int readShort(byte[] b, int off) {
		// The cast sign-extends, so FF FE gives -2.
		return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	/** Record index i of the store (record id i + 1), null if missing. */
	public static byte[] loadRecord(String store, int index) {
		RecordStore rs = null;
		try {
			// The store is not created here; a missing store gives null.
			rs = RecordStore.openRecordStore(store, false);
			// Record ids start at 1, so index i is record id i + 1.
			if (index + 1 >= rs.getNextRecordID())
				return null;
			byte[] data = rs.getRecord(index + 1);
			// An empty record counts as missing. This covers the padding records saveRecord adds.
			if (data != null && data.length == 0)
				data = null;
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/** Writes record index i of the store, creating the store and the records before it. */
	public static void saveRecord(String store, int index, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// Pads with empty records up to the wanted id. For index 2 on a new store, this adds
			// ids 1, 2 and 3 and then overwrites 3.
			while (rs.getNextRecordID() <= index + 1)
				rs.addRecord(new byte[0], 0, 0);
			// Failures are swallowed, and the caller is not told whether the write happened.
			rs.setRecord(index + 1, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		if (rs == null)
			return;
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Plays music track "/m<track>.mid", looping unless once != 0; silent while music is off. */
	public static void playMusic(int track, int once) {
		// While music is off, nothing starts and nothing already playing is stopped.
		if (!settings[0])
			return;
		stopMusic();
		try {
			InputStream in = DisplayManager.class.getResourceAsStream("/m" + track + ".mid");
			if (in == null)
				return;
			player = Manager.createPlayer(in, "audio/midi");
			// A loop count of -1 repeats without end.
			player.setLoopCount(once != 0 ? 1 : -1);
			player.start();
		} catch (Throwable t) {
			// Any failure, missing codecs included, leaves no player.
			player = null;
		}
	}

	public static void stopMusic() {
		if (player == null)
			return;
		try {
			player.stop();
			player.close();
		} catch (Throwable t) {
		}
		// The player is dropped even if stop or close failed.
		player = null;
	}

	/** Shows a short notice over the screen for about 2 s. */
	public static void postEvent(String s) {
		// Blank notices are ignored. A new notice replaces the shown one and restarts the 2 s.
		if (s.trim().length() == 0)
			return;
		notice = s;
		noticeEnd = System.currentTimeMillis() + 2000;
	}

	/** Load step: the tables start empty, nothing to prepare. */
	public static void prepare() {
	}

	/**
	 * Load step: reads data table "/d<part>": 0 item definitions
	 * (ObjectDef.read records to the end), 1 sprite data, 2 palettes.
	 */
	public static void preload(boolean all, int part) {
		DataInputStream in = openResource("d" + part);
		if (in == null)
			return;
		try {
			switch (part) {
			case 0:
				// Stops at the first record ObjectDef.read returns as null.
				while (in.available() > 0 && ObjectDef.read(in) != null) {
				}
				break;
			case 1:
				while (in.available() > 0)
					ObjectDef.readSpriteData(in);
				break;
			case 2:
				while (in.available() > 0)
					ObjectDef.readPalette(in);
				break;
			}
			in.close();
		} catch (IOException e) {
		}
	}

	/** Load step: the fonts and colours are set up statically. */
	public static void initGraphics() {
	}

	/** Load step: nothing is derived from the tables. */
	public static void loadCommon() {
	}
}
