/**
 * One event sequence of a level script: its commands, the command it is at
 * and the end of a running parallel block (opcode 25).
 */
public final class Camera {

	public Command[] commands;
	public int index;
	public int stopIndex = -1;     // End of the running parallel block, -1 if none.
	public boolean locked;         // Claimed by an interrupt trigger (opcodes 49, 51) until opcode 43.
	public boolean enabled = true; // Cleared by opcode 42: the sequence no longer runs.

	/** Go to command t; a negative t stays (a passed condition already advanced). */
	public void jumpTo(int t) {
		if (t >= 0) index = t;
		if (index >= stopIndex) stopIndex = -1;
	}

	/** End of this sequence's turn: Level runs one command per tick anyway. */
	public void step() {
	}

	/** A parallel block is running: its children finish in place. */
	public boolean isBlocked() {
		return index < stopIndex;
	}

	/** The last command is finishing, so input goes back to the player. */
	public boolean isWaiting() {
		return index >= commands.length - 1;
	}

	/** Take control: the scripts run before queued fights and moves. */
	public void claim() {
		locked = true;
		Level.ready = true;
	}
}
