import java.util.Vector;

/**
 * Terrain rules of a map cell, looked up by the tile on it. Read from terrain.txt.
 */
public final class Stats {

	/** Per tile id: kind, replacement tile, attack bonus, defence bonus, heal %, move cost per move type */
	private static byte[][] tiles = new byte[256][];
	/** AI move order per move type */
	private static byte[] priorities;
	/** Row of the tiles not in the table: plain */
	private static final byte[] PLAIN = { 0, -1, 0, 0, 0, 1, 1 };

	static {
		Vector rows = UnitInfo.readTable("terrain.txt");
		for (int r = 0; r < rows.size(); r++) {
			String[] row = (String[]) rows.elementAt(r);
			byte[] values = new byte[row.length - 1];
			for (int i = 0; i < values.length; i++) values[i] = Byte.parseByte(row[1 + i]);
			if (row[0].equals("prio")) {
				priorities = values;
			} else {
				tiles[Integer.parseInt(row[0])] = values;
			}
		}
	}

	/**
	 * The terrain row of a cell; null off the map.
	 */
	private static byte[] terrainAt(int x, int y) {
		byte[][] map = Unit.scene.tileMap;
		if (map == null || y < 0 || y >= map.length || x < 0 || x >= map[y].length) return null;
		byte[] row = tiles[map[y][x] & 255];
		return row == null ? PLAIN : row;
	}

	/**
	 * k 0: 0 nothing, 1 needs the visit command, 2 changes when a unit ends its action on it;
	 * k 1: the tile that replaces it, -1 none.
	 */
	public static byte cellValue(int x, int y, byte k) {
		byte[] row = terrainAt(x, y);
		if (row == null) return k == 0 ? 0 : (byte) -1;
		return row[k];
	}

	public static int attackBonus(int x, int y) {
		byte[] row = terrainAt(x, y);
		return row == null ? 0 : row[2];
	}

	public static int defenseBonus(int x, int y) {
		byte[] row = terrainAt(x, y);
		return row == null ? 0 : row[3];
	}

	/**
	 * % of max HP healed at the start of the own phase; negative hurts.
	 */
	public static int terrainHeal(int x, int y) {
		byte[] row = terrainAt(x, y);
		return row == null ? 0 : row[4];
	}

	/**
	 * Move points spent to enter a cell; above 60 it is impassable.
	 */
	public static int moveCost(byte moveType, int x, int y) {
		byte[] row = terrainAt(x, y);
		return row == null ? 99 : row[5 + moveType];
	}

	public static int movePriority(byte moveType) {
		return priorities[moveType];
	}
}
