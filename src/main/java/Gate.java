import java.util.Vector;

/**
 * An item instance: its definition plus the uses left. Held by units, in the convoy and in shop lists.
 */
public final class Gate {

	/** The convoy (storage), at most 20 items */
	public static Vector inventory = new Vector();

	/** Item definition */
	public ObjectDef def;
	/** Remaining uses */
	public byte uses;

	/**
	 * Creates an item of the given id.
	 * 
	 * @param id item id
	 * @param uses remaining uses, below 0 for the definition's maximum
	 * @return item or null if the id is unknown
	 */
	public static Gate create(byte id, byte uses) {
		// Unknown or negative ids give null.
		if (id < 0 || ObjectDef.forId(id) == null) return null;
		Gate gate = new Gate();
		gate.def = ObjectDef.forId(id);
		// A uses value of 0 is kept as 0; only negative values mean full uses.
		gate.uses = uses < 0 ? gate.def.maxUses : uses;
		return gate;
	}

	/**
	 * Creates an item of the given id with full uses.
	 */
	public static Gate create(byte id) {
		return Gate.create(id, (byte) -1);
	}

	/**
	 * Puts an item into the convoy if there is room.
	 * 
	 * @return true if stored
	 */
	public static boolean claim(Gate gate) {
		// Null items and a full convoy of 20 are both refused.
		if (gate == null || Gate.inventory.size() >= 20) return false;
		Gate.inventory.addElement(gate);
		return true;
	}

	/**
	 * The gold a shop pays for an item.
	 */
	public static int sellPrice(Gate gate) {
		// Integer halving rounds down, so a price of 25 pays 12.
		return gate.def.price / 2;
	}

	public final byte category() {
		return this.def.category;
	}
}
