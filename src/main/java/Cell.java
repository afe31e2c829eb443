import java.util.Vector;

/**
 * The world-map locations. A location's id is the id of its stage. Each has
 * its icon position on the world picture, its name, a state byte (drawn,
 * saved, and set and tested by scripts) and what its menu offers.
 */
public final class Cell {

	// Index = location id; null = no location. Names are string-table numbers.
	public static Cell[] entries = {
		new Cell(24, 120, 200, null, new byte[] {4, 5}, new byte[] {0, 1}),     // 0 home village: hire, quests
		null,                                                                 // 1 stage of the purchase prompt
		new Cell(72, 96, 202, null, null, null),                              // 2 first battle
		new Cell(56, 40, 203, new byte[] {0, 1, 2, 3, 5, 7, 8}, null, null),  // 3 market town: shop, synthesis
		new Cell(136, 64, 204, null, null, null),                             // 4 second battle
		null,
		null,
		new Cell(176, 120, 207, null, null, null),                            // 7 locked by the purchase prompt
	};

	public static Vector flagList, shopUnits; // Lists of the open menu.

	public int x, y;        // Icon position on the world picture, pixels
	public byte state;      // 0 hidden, 1 open (arrow shown), 2 cleared
	public byte[] shopItems;  // Shop item ids: the menu offers the shop and synthesis
	public byte[] hireTypes;  // Template ids of the units for hire
	public byte[] questIds;  // Quest ids offered here
	private int name;

	private Cell(int x, int y, int name, byte[] items, byte[] hires, byte[] quests) {
		this.x = x;
		this.y = y;
		this.name = name;
		shopItems = items;
		hireTypes = hires;
		questIds = quests;
	}

	/**
	 * Any id outside the table, negative ones included, gives null instead of an exception. Int
	 * callers cast to byte first, so 200 becomes -56 and also gives null.
	 */
	public static Cell find(byte id) {
		if (id < 0 || id >= entries.length) return null;
		return entries[id];
	}

	/** Pixel position of a location's icon: axis 0 = x, 1 = y; -1 if there is none. */
	public static int coordinate(int id, byte axis) {
		Cell cell = find((byte) id);
		if (cell == null) return -1;
		return axis == 0 ? cell.x : cell.y;
	}

	/** The next shown location from cur in direction dir (+1 or -1), wrapping; cur if none. */
	public static int cycle(int dir, int cur) {
		int id = cur;
		for (int i = 0; i < entries.length; i++) {
			// Adding the length keeps the sum non-negative when dir is -1: with 8 entries, cur 0
			// steps to 7. The loop runs length times, so cur itself is tested last and is returned
			// when it is the only shown location.
			id = (id + dir + entries.length) % entries.length;
			if (entries[id] != null && entries[id].state != 0) return id;
		}
		return cur;
	}

	public static String getName(byte id) {
		Cell cell = find(id);
		// A missing location reads as an empty name.
		return cell == null ? "" : BaseScreen.text(cell.name);
	}

	/** New game: only the home village is open. */
	public static void reset() {
		for (int i = 0; i < entries.length; i++)
			if (entries[i] != null) entries[i].state = 0;
		// The home village starts cleared (2), not just open. This needs entries[0] to be
		// non-null.
		entries[0].state = 2;
	}

	public static boolean isCleared(byte id) {
		Cell cell = find(id);
		return cell != null && cell.state >= 2;
	}

	/** Every stage needs at least one unit deployed. */
	public static boolean isLocked(byte id) {
		return true;
	}

	/** Entering the world map gives input back at once. */
	public static boolean hasNotice(byte id) {
		return true;
	}

	/** The story units a stage places may be moved during deployment too. */
	public static boolean includesParty(byte id) {
		return true;
	}

	/** The quests offered here and not taken yet. */
	public static Vector flagsFor(byte id) {
		Vector list = new Vector();
		Cell cell = find(id);
		// An unknown id or a location without quests gives an empty list, never null. Quest ids
		// index Flag.entries directly.
		if (cell != null && cell.questIds != null)
			for (int i = 0; i < cell.questIds.length; i++)
				if (Flag.entries[cell.questIds[i]].state == 0)
					list.addElement(Flag.entries[cell.questIds[i]]);
		return list;
	}

	/** The units for hire here, not on the board. */
	public static Vector shopUnitsFor(byte id) {
		Vector list = new Vector();
		Cell cell = find(id);
		if (cell != null && cell.hireTypes != null)
			for (int i = 0; i < cell.hireTypes.length; i++)
				list.addElement(Unit.create((byte) -1, cell.hireTypes[i], (byte) 0, (byte) -1, (byte) -1));
		return list;
	}

	/** The items on sale here. */
	public static Vector itemsFor(byte id) {
		Vector list = new Vector();
		Cell cell = find(id);
		if (cell != null && cell.shopItems != null)
			for (int i = 0; i < cell.shopItems.length; i++)
				list.addElement(Gate.create(cell.shopItems[i]));
		return list;
	}
}
