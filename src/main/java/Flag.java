/**
 * The quests: offered at a location (Cell.questIds), accepted from its menu,
 * shown in the unit menu once taken, and read and set by scripts (opcodes 62, 63).
 */
public final class Flag {

	/**
	 * The array index is the quest id that find and the scripts use. Its texts are read when the
	 * class loads, so the string table must already be loaded.
	 */
	public static Flag[] entries = {
		new Flag(230, 231),
		new Flag(232, 233),
	};

	public byte state;        // 0 offered, 1 accepted, 2 done
	public String rewardText;
	private String text;

	private Flag(int text, int reward) {
		this.text = BaseScreen.text(text);
		rewardText = BaseScreen.text(reward);
	}

	public String description() {
		return text;
	}

	public static Flag find(byte id) {
		// Out-of-range ids give null.
		if (id < 0 || id >= entries.length) return null;
		return entries[id];
	}

	/** New game: no quest taken. */
	public static void reset() {
		for (int i = 0; i < entries.length; i++) entries[i].state = 0;
	}
}
