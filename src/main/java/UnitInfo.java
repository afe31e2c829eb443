import java.util.Vector;

/**
 * A unit template: who or what a unit is (name, figure, portrait, growth). Read from units.txt.
 */
public final class UnitInfo {

	/** Templates by id */
	private static UnitInfo[] table = new UnitInfo[128];
	/** Stat caps by stat index */
	static byte[] caps = new byte[8];

	public byte id;
	public String name;
	public String title;
	/** 1 guest, 2 permanent death, 5 boss */
	public byte kind;
	/** Figure (Effect) name */
	public byte code;
	/** Portrait number, -1 none */
	public byte iconId;
	/** Frame of the small faces */
	public byte iconIndex;
	/** Hire price */
	public short price;
	/** Column of the terrain move costs */
	public byte moveType;
	/** 0 story member, 2 hired */
	public byte faction;
	/** 8 = may use staves */
	public byte flags;
	/** Stats at level 1 */
	byte[] base = new byte[8];
	/** Growth % per level */
	byte[] growth = new byte[8];

	/**
	 * Returns the template of an id, or null.
	 */
	public static UnitInfo forId(byte id) {
		if (id < 0 || id >= table.length) return null;
		return table[id];
	}

	static {
		Vector rows = readTable("units.txt");
		for (int r = 0; r < rows.size(); r++) {
			String[] row = (String[]) rows.elementAt(r);
			if (row[0].equals("cap")) {
				for (int i = 0; i < 8; i++) caps[i] = Byte.parseByte(row[1 + i]);
				continue;
			}
			UnitInfo info = new UnitInfo();
			info.id = Byte.parseByte(row[0]);
			info.kind = Byte.parseByte(row[1]);
			info.code = (byte) Integer.parseInt(row[2]);
			info.iconId = Byte.parseByte(row[3]);
			info.iconIndex = Byte.parseByte(row[4]);
			info.price = Short.parseShort(row[5]);
			info.moveType = Byte.parseByte(row[6]);
			info.faction = Byte.parseByte(row[7]);
			info.flags = Byte.parseByte(row[8]);
			for (int i = 0; i < 8; i++) {
				info.base[i] = Byte.parseByte(row[9 + i]);
				info.growth[i] = Byte.parseByte(row[17 + i]);
			}
			info.name = row[25];
			info.title = row[26];
			table[info.id] = info;
		}
	}

	/**
	 * Reads a text table: one row per line, fields separated by spaces or tabs, '#' starts a comment line.
	 */
	static Vector readTable(String name) {
		Vector rows = new Vector();
		String text;
		try {
			text = new String(DisplayManager.readFile(name), "UTF-8");
		} catch (Exception e) {
			return rows;
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') continue;
			Vector words = new Vector();
			int i = 0;
			while (i < line.length()) {
				while (i < line.length() && line.charAt(i) <= ' ') i++;
				int j = i;
				while (j < line.length() && line.charAt(j) > ' ') j++;
				if (j > i) words.addElement(line.substring(i, j));
				i = j;
			}
			String[] row = new String[words.size()];
			words.copyInto(row);
			rows.addElement(row);
		}
		return rows;
	}
}
