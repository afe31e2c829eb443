import java.io.DataInputStream;

/**
 * The event script of the current stage (or of the world map, level -1) and
 * its switches, run one command per sequence each tick; plus a byte store
 * that the saves keep.
 *
 * Script resource "e<level>": byte sequenceCount, then per sequence
 * short commandCount and that many commands as Command.read parses them.
 */
public final class Level {

	public static Camera[] sequences;
	public static boolean ready;              // A claimed sequence runs before the queued actions.
	public static byte[] switches = new byte[128]; // Script switches (opcodes 9 and 30).

	// Byte store, written by the saves.
	public static byte count = -1;
	public static byte[] data;
	public static Object[] slots = new Object[128];

	/** Read the event script of a level; a missing script gives no sequences. */
	public static void load(int level) {
		try {
			DataInputStream in = DisplayManager.openResource("e" + level);
			// A missing or malformed script throws, and sequences then keeps its earlier value.
			// reset clears it first.
			Camera[] list = new Camera[in.readByte()];
			for (int i = 0; i < list.length; i++) {
				Camera sequence = new Camera();
				sequence.commands = new Command[in.readShort()];
				for (int j = 0; j < sequence.commands.length; j++) {
					// A single unreadable command drops the whole script.
					if ((sequence.commands[j] = Command.read(in, sequence)) == null)
						throw new Exception();
				}
				list[i] = sequence;
			}
			in.close();
			// Assigned only after a full parse, so a partly read script never runs.
			sequences = list;
		} catch (Exception e) {
		}
	}

	/** One tick: each enabled sequence runs its current command; an ended one starts over. */
	public static void update() {
		// The local copy keeps this pass on the same array even if a command reloads or clears the
		// script.
		Camera[] list = sequences;
		if (list == null) return;
		boolean claimed = false;
		for (int i = 0; i < list.length; i++) {
			Camera sequence = list[i];
			if (!sequence.enabled) continue;
			// An index out of range rewinds the sequence and runs no command this tick, so an
			// ended sequence starts over on the next tick with its stop and claim reset.
			if (sequence.index < 0 || sequence.index >= sequence.commands.length) {
				sequence.index = 0;
				sequence.stopIndex = -1;
				sequence.locked = false;
			} else {
				sequence.commands[sequence.index].execute();
			}
			// Checked after execute, because the command may have disabled or claimed its
			// sequence.
			if (sequence.enabled && sequence.locked) claimed = true;
		}
		ready = claimed;
	}

	/** The level ends: release claims and drop the queued actions; the sequences go on. */
	public static void flush() {
		ready = false;
		if (sequences != null)
			for (int i = 0; i < sequences.length; i++)
				sequences[i].locked = false;
		Command.queue.removeAllElements();
	}

	/** Forget the script, its switches and the byte store. */
	public static void clear() {
		sequences = null;
		switches = new byte[128];
		ready = false;
		count = -1;
		data = null;
		for (int i = 0; i < slots.length; i++) slots[i] = null;
	}

	/** Set a script switch (opcode 9). */
	public static void mark(byte id, byte value) {
		// id must be 0 to 127.
		switches[id] = value;
	}

	/** Start afresh with a store of n bytes and, if reload, the script of level (-1 is the world map). */
	public static void reset(int level, byte n, boolean reload) {
		clear();
		count = n;
		// A negative n gives an empty store, while count keeps n.
		data = new byte[n > 0 ? n : 0];
		if (reload) load(level);
	}

	public static void store(int i, byte value) {
		// The store grows to exactly i + 1 bytes. i must not be negative.
		if (data == null || i >= data.length) {
			byte[] grown = new byte[i + 1];
			if (data != null) System.arraycopy(data, 0, grown, 0, data.length);
			data = grown;
		}
		data[i] = value;
	}
}
