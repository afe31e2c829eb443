import java.io.DataInputStream;
import java.util.Vector;

/**
 * Single scripted level command.
 *
 * Each command is a small interpreter. Some commands are instant, some wait,
 * and some spawn ActorScript objects for animated unit motion.
 */
public final class Command {

	// Shared game scene
	public static BattleScene game;

	byte opcode = -1;
	private Camera sequence;

	// Interpreter state for incremental commands. Immediate commands keep state
	// at zero; waiting commands advance through several ticks.
	private byte state;
	private boolean done;
	ActorScript pending; // Active movement/action playback, if any.
	private Command[] children; // Parallel child commands for opcode 25.
	private Unit target;

	// Queued action commands, processed one at a time.
	public static Vector queue = new Vector();

	// --- Opcode operand storage ---
	private short[] shortOperands;            // Branch target, or the shorts of opcode 8.
	private byte[] operands1;
	private byte[] operands2;
	private byte[] operands3;
	private byte[] operands4;
	private byte[] operands5;
	private byte[] operands6;
	private String text6;
	private byte[] operands7;
	private String text7;
	private String[] stringOperands8;
	private byte[] operands9;
	private byte[] operands10;
	private String text11;
	private byte[] operands12;
	private byte[] headerOperands13;
	private byte[] bodyOperands13;
	private byte[] operands14;
	private byte[] operands15;
	private byte[] operands16;
	private byte[] operands17;
	public static byte[] blinkRect;
	/**
	 * Static like blinkRect; reset whenever opcode 17 starts.
	 */
	private static byte blinkTicks;
	private byte[] operands18;
	private byte[] operands19;
	private byte[] operands20;
	private byte[] headerOperands21;
	private byte[] bodyOperands21;
	private byte[] operands22;
	private byte[] operands23;
	private byte[] operands24;
	private short[] shortOperands25;
	private byte[] operands30a;
	private byte[] operands30b;
	private byte[] operands33;
	private byte[] operands34;
	private byte[] operands35;
	private byte[] operands36;
	private byte[] operands37;
	private byte[] operands38;
	private byte[] operands39;
	private byte[] operands40;
	private byte[] operands41;
	private byte[] operands45;
	private byte[] operands46;
	private byte[] operands48;
	private byte[] operands49;
	private byte[] operands50;
	private byte[] operands52;
	private byte[] operands53;
	private byte[] operands54;
	private byte[] operands56;
	private byte[] operands57;
	private byte[] operands58;
	private byte[] operands59;
	private byte[] operands60;

	private byte[] operands62;
	private byte[] operands63;
	private String text64;

	/** Process the first queued command (called every frame from update) */
	public static void processQueue() {
		// Only the head command runs on each call. It leaves the queue once done, and emptying the
		// queue turns the cursor back on.
		if (!hasQueued()) return;
		Command cmd = (Command) queue.firstElement();
		cmd.execute();
		if (cmd.done) {
			queue.removeElement(cmd);
			if (queue.size() == 0) game.showCursor = true;
		}
	}

	/** Check if any commands are queued */
	public static boolean hasQueued() {
		return queue.size() > 0;
	}

	// -----------------------------------------------------------------------
	// Stream parser: reads opcode + operands from level binary
	// -----------------------------------------------------------------------

	/**
	 * Read one command from the level binary stream.
	 * Format: first byte = opcode, remaining bytes = opcode-specific operands.
	 */
	public static Command read(DataInputStream in, Camera cam) {
		try {
			Command c = new Command();
			c.sequence = cam;
			c.opcode = in.readByte();
			switch (c.opcode) {
			case 0: // Jump target short
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				break;

			case 1: // 3 bytes
				c.operands1 = new byte[3];
				in.read(c.operands1);
				break;

			case 2: // 2 bytes
				c.operands2 = new byte[2];
				in.read(c.operands2);
				break;

			case 3: // Move: 5 bytes
				c.operands3 = new byte[5];
				in.read(c.operands3);
				break;

			case 4: // 1 byte
				c.operands4 = new byte[1];
				in.read(c.operands4);
				break;

			case 5: // 2 bytes
				c.operands5 = new byte[2];
				in.read(c.operands5);
				break;

			case 6: // 2 bytes + text
				c.operands6 = new byte[2];
				in.read(c.operands6);
				c.text6 = in.readUTF();
				break;

			case 7: // 1 byte + text
				c.operands7 = new byte[1];
				in.read(c.operands7);
				c.text7 = in.readUTF();
				break;

			case 8: // Count byte, then count × (short + UTF)
				{
					// The count is a signed byte; 0 gives empty arrays.
					int count = in.readByte();
					c.shortOperands = new short[count];
					c.stringOperands8 = new String[count];
					for (int i = 0; i < count; i++) {
						c.shortOperands[i] = in.readShort();
						c.stringOperands8[i] = in.readUTF();
					}
				}
				break;

			case 9: // 2 bytes
				c.operands9 = new byte[2];
				in.read(c.operands9);
				break;

			case 10: // 1 byte
				c.operands10 = new byte[1];
				in.read(c.operands10);
				break;

			case 11: // UTF text; builds the close panel right away
				c.text11 = in.readUTF();
				// The panel is built while parsing, not when the command runs, so game must be set
				// before read is called.
				game.closePanel = game.createTextButton(null, c.text11, game.viewHeight, -1);
				game.closePanel.setFlag((byte) 0, true);
				game.closePanel.setFlag((byte) 1, false);
				break;

			case 12: // 4 bytes
				c.operands12 = new byte[4];
				in.read(c.operands12);
				break;

			case 13: // 2-byte header, then 1 (unit id) or 5 bytes (rectangle)
				c.headerOperands13 = new byte[2];
				in.read(c.headerOperands13);
				// Header byte 0 selects the one-byte unit-id form; any other value selects the
				// five-byte rectangle.
				if (c.headerOperands13[0] == 0)
					c.bodyOperands13 = new byte[1]; // Set faction for one specific unit id.
				else
					c.bodyOperands13 = new byte[5]; // Set faction for all units inside a rectangle.
				in.read(c.bodyOperands13);
				break;

			case 14: // 7 bytes
				c.operands14 = new byte[7];
				in.read(c.operands14);
				break;

			case 15: // Conditional: 2-byte branch target + 5-byte unit id and region
				// The branch target comes before the condition bytes in the stream.
				c.shortOperands = new short[1];	// Branch target read first
				c.shortOperands[0] = in.readShort();
				c.operands15 = new byte[5];
				in.read(c.operands15);
				break;

			case 16: // Conditional: 2-byte branch target + position compare
				c.shortOperands = new short[1];	// Branch target read first
				c.shortOperands[0] = in.readShort();
				c.operands16 = new byte[3];
				in.read(c.operands16);
				break;

			case 17: // 4 bytes
				c.operands17 = new byte[4];
				in.read(c.operands17);
				break;

			case 18: // Move actor: 6 bytes
				c.operands18 = new byte[6];
				in.read(c.operands18);
				break;

			case 19: // Move: 7 bytes
				c.operands19 = new byte[7];
				in.read(c.operands19);
				break;

			case 20: // 4 bytes
				c.operands20 = new byte[4];
				in.read(c.operands20);
				break;

			case 21: // 1-byte header, then 1 (unit id) or 5 bytes (rectangle)
				c.headerOperands21 = new byte[1];
				in.read(c.headerOperands21);
				if (c.headerOperands21[0] == 0)
					c.bodyOperands21 = new byte[1]; // One unit id.
				else
					c.bodyOperands21 = new byte[5]; // Units inside a rectangle.
				in.read(c.bodyOperands21);
				break;

			case 22: // 1 byte
				c.operands22 = new byte[1];
				in.read(c.operands22);
				break;

			case 23: // 2 bytes
				c.operands23 = new byte[2];
				in.read(c.operands23);
				break;

			case 24: // 5 bytes
				c.operands24 = new byte[5];
				in.read(c.operands24);
				break;

			case 25: // 2-byte end address
				// Kept apart from shortOperands, which applyResult inspects on the following
				// command.
				c.shortOperands25 = new short[1];
				c.shortOperands25[0] = in.readShort();
				break;

			case 30: // Conditional: 2-byte address + variable-length arrays
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				// Length bytes are signed; a length of 0 reads nothing.
				c.operands30a = new byte[in.readByte()];
				in.read(c.operands30a);
				c.operands30b = new byte[in.readByte()];
				in.read(c.operands30b);
				break;

			case 31:   // Condition: 2-byte branch target address
			case 32:
			case 61:
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				break;

			case 33: // Conditional: 2-byte address + 5 bytes
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				c.operands33 = new byte[5];
				in.read(c.operands33);
				break;

			case 34: // Conditional: 2-byte address + 4 bytes
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				c.operands34 = new byte[4];
				in.read(c.operands34);
				break;

			case 35: // Conditional: 2-byte address + 3 bytes
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				c.operands35 = new byte[3];
				in.read(c.operands35);
				break;

			case 36: // Conditional: 2-byte address + 1 byte
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				c.operands36 = new byte[1];
				in.read(c.operands36);
				break;

			case 37: // Conditional: 2-byte address + 4 bytes
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				c.operands37 = new byte[4];
				in.read(c.operands37);
				break;

			case 38: // 5 bytes
				c.operands38 = new byte[5];
				in.read(c.operands38);
				break;

			case 39: // 4 bytes
				c.operands39 = new byte[4];
				in.read(c.operands39);
				break;

			case 40: // 3 bytes
				c.operands40 = new byte[3];
				in.read(c.operands40);
				break;

			case 41: // 1 byte
				c.operands41 = new byte[1];
				in.read(c.operands41);
				break;

			case 45: // 2 bytes
				c.operands45 = new byte[2];
				in.read(c.operands45);
				break;

			case 46: // 5 bytes
				c.operands46 = new byte[5];
				in.read(c.operands46);
				break;

			case 48: // 3 bytes
				c.operands48 = new byte[3];
				in.read(c.operands48);
				break;

			case 49: // Conditional: 2-byte address + 1 byte unit id
			// Opcode 51 also reads its unit id from operands49.
			case 51: // Same on-wire shape as 49
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				c.operands49 = new byte[1];
				in.read(c.operands49);
				break;

			case 50: // 2 bytes
				c.operands50 = new byte[2];
				in.read(c.operands50);
				break;

			case 52: // 3 bytes
				c.operands52 = new byte[3];
				in.read(c.operands52);
				break;

			case 53: // 2 bytes
				c.operands53 = new byte[2];
				in.read(c.operands53);
				break;

			case 54: // 1 byte
				c.operands54 = new byte[1];
				in.read(c.operands54);
				break;

			case 56: // Conditional: 2-byte address + 2 bytes
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				c.operands56 = new byte[2];
				in.read(c.operands56);
				break;

			case 57: // Conditional: 2-byte address + 1 byte
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				c.operands57 = new byte[1];
				in.read(c.operands57);
				break;

			case 58: // 1 byte
				c.operands58 = new byte[1];
				in.read(c.operands58);
				break;

			case 59: // 5 bytes
				c.operands59 = new byte[5];
				in.read(c.operands59);
				break;

			case 60: // 1 byte
				c.operands60 = new byte[1];
				in.read(c.operands60);
				break;
			case 62: // 2 bytes (Flag.state)
				c.operands62 = new byte[2];
				in.read(c.operands62);
				break;

			case 63: // Conditional: 2-byte jump offset + 2 bytes (flag id, value)
				c.shortOperands = new short[1];
				c.shortOperands[0] = in.readShort();
				c.operands63 = new byte[2];
				in.read(c.operands63);
				break;

			case 64: // 1 UTF (message text)
				c.text64 = in.readUTF();
				break;

			default:    // No operands
				break;
			}
			return c;
		} catch (Exception e) {
			// Any read failure yields null instead of a command. This includes end of stream, a
			// negative count in opcode 8, and a length byte above 127 in opcode 30.
			return null;
		}
	}

	// -----------------------------------------------------------------------
	// Main dispatcher — called each tick
	// -----------------------------------------------------------------------

	public final void execute() {
		switch (opcode) {
		case -99:  // Queued action playback
			done = pending.update();
			break;

		case 0:  // Jump to the address stored in shortOperands[0]
			// If the sequence is waiting, the menu flag is raised before the jump.
			if (sequence.isWaiting()) game.menuOpen = true;
			sequence.jumpTo(shortOperands[0]);
			// After the jump the sequence steps once more.
			sequence.step();
			break;

		case 1:  // Camera snap/slide to target position
			switch (state) {
			case 0:  // Init: set cursor or center camera
				if (operands1[0] == 0)
					game.setCursor(operands1[1], operands1[2]);
				else
					game.centerOn(operands1[1], operands1[2]);
				state = 2;
				break;
			case 1:  // unused
				break;
			case 2:  // Wait for camera to arrive
				if (game.atTarget) {
					advance(true);
				}
				break;
			}
			break;

		case 2:  // Set the view frame of a unit
			target = game.findByType(operands2[0]);
			if (target != null)
			{
				byte animation = target.sprite.lookupAnimation(operands2[1]);
				// A negative result means the sprite has no such animation, and the unit is left
				// as it is.
				if (animation >= 0)
				{
					target.sprite.setAnimation(animation);
					target.sprite.frameDelay = 400;
					target.sprite.phase = 1;
				}
			}
			advance(true);
			break;

		case 3:  // Move unit to target cell
			if (state == 0)
			{
				this.target = game.findByType(operands3[0]);
				state = 1;
			}
			else if (state == 1)
			{
				// Any earlier action must finish before a new one is built. A missing attacker or
				// target ends the command instead.
				if (pending == null || pending.update())
				{
					Unit unit = game.findByType(operands3[1]);
					if (target == null || unit == null) {
						advance(true);
						break;
					}

					ActorScript actorscript = new ActorScript((byte) 3);
					actorscript.leader = target;
					actorscript.critical = operands3[2] == 1;
					byte effectType = 0;
					if (target.weapon != null)
						effectType = Unit.itemStat(target.weapon, 8);
					actorscript.addTarget(unit, operands3[3], operands3[4], effectType);
					actorscript.showHealthBar = false;
					pending = actorscript;
					state = 2;
				}
			}
			else
				finishPending();
			break;

		case 4:  // Flash the screen
			switch (state) {
			case 0:  // Init
				game.startScreenFlash(operands4[0], DisplayManager.flashColor);
				state = 2;
				break;
			case 1:  // unused
				break;
			case 2:  // Wait until the flash is over
				if (!game.screenFlashing) {
					advance(true);
				}
				break;
			}
			break;

		case 5:  // Shake the screen
			switch (state) {
			case 0:  // Init: start the shake
				game.startShake(operands5[0] * 50, false);
				state = 2;
				break;
			case 1:  // unused
				break;
			case 2:  // Wait for the shake to finish
				if (!game.shaking) {
					advance(true);
				}
				break;
			}
			break;

		case 6:  // Show a message for a unit; when operands6[1] is 0 it is
		         // gated on switch 1 and skipped if that is not set.
			if (operands6[1] == 0 && !DisplayManager.settings[1]) {
				advance(true);
				break;
			}
			if (state == 0) {
				// Resolve the speaker and center the camera on it.
				target = game.findByType(operands6[0]);
				// In game mode 20 the camera is not moved.
				if (target != null && game.gameMode != 20)
				{
					game.centerOn(target.col, target.row);
					game.hoverUnit = null;
				}
				state = 2;
			}
			else if (game.atTarget) {
				// Fall back to the unit info when no unit is on the map.
				if (target != null)
					game.createMessageFor(text6, target);
				else
				{
					UnitInfo def = UnitInfo.forId(operands6[0]);
					if (def != null)
					{
						int flag = 0;
						// Units of kind 5 are shown with flag 1. An id with no unit info falls
						// back to icon -1.
						if (def.kind == 5) flag = 1;
						game.createMessage(text6, def.iconId, flag);
					}
					else
						game.createMessage(text6, (byte) -1, -1);
				}
				advance(true);
			}
			break;

		case 7:  // Show piece info for a unit.
		{
			target = game.findByType(operands7[0]);
			game.showPieceInfo(target, text7);
			advance(true);
			break;
		}

		case 8:  // No runtime effect.
			break;

		case 9:  // Mark a level entry
			Level.mark(operands9[0], operands9[1]);
			advance(true);
			break;

		case 10:  // Run a type-1 action with a limit.
			switch (state) {
			case 0:  // Init: create the action
				this.pending = new ActorScript((byte) 1);
				this.pending.limit = operands10[0];
				state = 2;
				break;
			case 1:  // unused
				break;
			case 2:  // Advance once the action finishes.
				finishPending();
				break;
			}
			break;

		case 11:  // Remove the close panel and refresh the view, then wait
				  // until the HUD selects the scene and advance.
			if (state == 0) {
				game.rootPanel = null;
				if (game.closePanel != null)
					BaseScreen.canvas.show(game.closePanel);
				game.showCursor = true;
				game.menuOpen = true;
				DisplayManager.playMusic(game.musicTrack(), 0);
				state = 2;
			} else if (BaseScreen.canvas.current == game) {
				game.showMenuMessage();
				advance(true);
			}
			break;

		case 12:  // No runtime effect.
			break;

		case 13:  // Faction/owner override: reassign one unit or a selected rectangle
			byte newFaction = headerOperands13[1];

			if (headerOperands13[0] == 0)
			{
				// Single unit mode: reassign ownership by piece type.
				Unit unit = game.findByType(bodyOperands13[0]);
				if (unit != null)
					unit.aiMode = newFaction;
			}
			else
			{
				// Rectangle mode: reassign units inside the inclusive x/y bounds.
				byte minCol = bodyOperands13[0];
				byte minRow = bodyOperands13[1];
				byte maxCol = bodyOperands13[2];
				byte maxRow = bodyOperands13[3];
				byte classMask = bodyOperands13[4];

				// The bounds are passed as -1 and the check is done below instead, so this returns
				// every unit the mask selects.
				Vector candidates = collectSprites(classMask, (byte) -1, (byte) -1, (byte) -1, (byte) -1, false, false);
				for (int i = 0; i < candidates.size(); i++)
				{
					Unit unit = (Unit) candidates.elementAt(i);
					// Bounds are inclusive at both ends. Because requireActive is false, units
					// carrying status 1 are reassigned too.
					if (unit.col < minCol || unit.col > maxCol ||
						unit.row < minRow || unit.row > maxRow)
						continue;
					else
						unit.aiMode = newFaction;
				}
			}
			advance(true);
			break;

		case 14: // Move a unit, change its buff and faction, and set its view frame.
			if (state == 0)
			{
				target = game.findByType(operands14[0]);
				if (target == null)
				{
					advance(true);
				}
				else
				{
					if (operands14[6] == 0)
						game.centerOn(target.col, target.row);
					state = 2;
				}
			}
			else if (game.atTarget)
			{
				byte targetX = operands14[1];
				byte targetY = operands14[2];
				// The pair -1, -1 keeps the unit's cell; any other pair moves it.
				if (targetX != -1 || targetY != -1)
					target.moveTo((int)operands14[1], (int)operands14[2]);
				// A value of 0 adds status 1; any other value removes it.
				if (operands14[5] == 0)
					target.addStatus((byte) 1);
				else
					target.removeStatus((byte) 1);
				target.aiMode = operands14[4];
				setFacing(target, operands14[3]);
				advance(true);
			}
			break;

		case 15: // Conditional: unit in region? Jump if NO
			    // Note: jump target address read first, condition bytes second
				// Operands: shortOperands[0]=jumpTo, operands15[0]=spriteType, [1..4]=region
		{
			boolean inRegion = false;
			Unit active = game.activeUnit;
			// An active unit on side 0 overrides the listed type on every tick. Otherwise the
			// first tick only resolves target, and the test starts on the next tick.
			if (active != null && active.side == 0)
				target = active;
			else if (state == 0)
			{
				target = game.findByType(operands15[0]);
				state = 2;
				break;
			}
			// Outside game mode 0 nothing is decided and the command waits.
			if (game.gameMode == 0)
			{
				// Only a unit in state 2 can satisfy the test. The region bounds are inclusive.
				if (target != null && target.state == 2)
				{
					if (target.col >= operands15[1] && target.col <= operands15[3])
					{
						if (target.row >= operands15[2] && target.row <= operands15[4])
							inRegion = true;
					}
				}
				applyResult(inRegion);
			}
			break;
		}

		case 16: // Conditional: unit on cell? Jump if NO
			// Note: jump target address read first, condition bytes second
			// Operands: shortOperands[0]=jumpTo, operands16[0]=spriteType, [1..2]=cellX,Y
		{
			boolean atCell = false;
			Unit active = game.activeUnit;
			if (active != null && active.side == 0)
				target = active;
			else if (state == 0)
			{
				target = game.findByType(operands16[0]);
				state = 2;
				break;
			}
			if (game.gameMode == 0)
			{
				if (target != null && target.state == 2)
				{
					if (target.col == operands16[1])
					{
						if (target.row == operands16[2])
							atCell = true;
					}
				}
				applyResult(atCell);
			}
			break;
		}

		case 17: // Blink the cells of a rectangle for 40 ticks.
				// Operands: left, top, right, bottom.
			if (state == 0) {
				// blinkRect is static, so one rectangle is shared by all commands. It is published
				// here and set back to null after 40 ticks.
				blinkTicks = 0;
				blinkRect = new byte[4];
				blinkRect[0] = operands17[0];
				blinkRect[1] = operands17[1];
				blinkRect[2] = operands17[2];
				blinkRect[3] = operands17[3];
				state = 1;
			} else {
				blinkTicks++;
				// The first tick sets up, then 40 further ticks run before the command advances.
				if (blinkTicks >= 40) {
					blinkRect = null;
					advance(true);
				}
			}
			break;

		case 18: // Move unit to target cell
			if (state == 0) {
				target = game.findByType(operands18[0]);
				if (target == null) {
					advance(true);
					break;
				}
				pending = newMoveAction(this, target, operands18[1], operands18[2], operands18[4]);
				if (pending != null) {
					// operands18[5] is a divisor and must not be 0; for example, 8 / 3 gives speed
					// 2.
					pending.speed = (short) (8 / operands18[5]);
				}
				setFacing(target, operands18[3]);
				state = 2;
			} else {
				finishPending();
			}
			break;

		case 19: // Move unit; finish at once when it is already at the destination
			if (state == 0)
			{
				target = game.findByType(operands19[0]);
				if (target == null) {
					advance(true);
					break;
				}
				if (operands19[6] == 0)
					target = Unit.recruit(target, (byte) 6, (byte) 2);
				setFacing(target, operands19[3]);
				ActorScript actorscript = newMoveAction(this, target, operands19[1], operands19[2], operands19[4]);
				Unit occupant;
				if (actorscript != null)
					actorscript.speed = (short) (8 / operands19[5]);
				// If the unit is already on its destination and a unit occupies that cell, the
				// motion built above is dropped and the command ends at once with unit state 0.
				if (target.col == operands19[1] && target.row == operands19[2]
					&& (occupant = game.pieceAt(operands19[1], operands19[2])) != null)
				{
					target.state = 0;
					if (operands19[6] == 0)
						target.refresh();
					advance(true);
				}
				else
				{
					Effect effect = Effect.create(target.sprite.offsetX, target.sprite.offsetY, (byte) 39);
					BattleScene.effectList.addElement(effect);
					pending = actorscript;
					state = 2;
				}
			}
			else
				finishPending();
			break;


		case 20:  // Set a unit's level from attribute 6.
		{
			target = game.findByType(operands20[0]);
			if (target != null)
				target.level = target.stats[6];
			// setFacing accepts null, so this line also runs when no unit was found.
			setFacing(target, operands20[3]);
			advance(true);
			break;
		}

		case 21:  // Apply buff 1 to one unit or to the units inside a rectangle.
			// headerOperands21[0] == 0: direct match by unit type id; otherwise use the 5-byte selection rectangle.
			// bodyOperands21[4] is the class mask.
		{
			Vector selected = new Vector();
			if (headerOperands21[0] == 0)
			{
				Unit one = game.findByType(bodyOperands21[0]);
				if (one != null)
					selected.addElement(one);
			}
			else
			{
				// Here both the bounds check and requireActive are on, so units already carrying
				// status 1 are skipped.
				selected = collectSprites(bodyOperands21[4], bodyOperands21[0],
										  bodyOperands21[1], bodyOperands21[2], bodyOperands21[3],
										  true, true);
			}
			for (int i = 0; i < selected.size(); i++)
			{
				Unit unit = (Unit) selected.elementAt(i);
				unit.addStatus((byte) 1);
				Effect effect = Effect.create(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 38);
				BattleScene.effectList.addElement(effect);
			}

			advance(true);
			break;
		}

		case 22:  // Camera move resolving by unit id
			switch (state) {
			case 0:  // Init: resolve the unit and center the camera on its
					 // cell, then wait for the camera to arrive.
				target = game.findByType(operands22[0]) ;
				if (target == null) {
					advance(true);
					break;
				}
				game.centerOn(target.col, target.row);
				state = 2;
				break;
			case 1:  // unused
				break;
			case 2:  // Wait for arrival
				if (game.atTarget) {
					advance(true);
				}
				break;
			}
			break;

		case 23:  // Attack a gate, or claim it when the attacker is missing.
			{
				Unit attacker = game.findByType(operands23[0]);
				Gate g = Gate.create(operands23[1]);

				if (attacker == null)
				{
					// With no attacker the gate is claimed directly and announced with a null
					// unit.
					Gate.claim(g);
					game.addEventEntry(
						BaseScreen.text(51),
						g.def.name,
						attacker, game.itemImages.frames[Unit.iconIndex(g)],
						DisplayManager.accentColor, -1);
				}
				else
				{
					game.giveItem(attacker, g);
				}

				advance(true);
			}
			break;

		case 24:	// Claim three gates at once and award gold.
			{
				Gate gate0 = Gate.create(operands24[0]);
				Gate gate1 = Gate.create(operands24[1]);
				Gate gate2 = Gate.create(operands24[2]);

				int gold = DisplayManager.readShort(operands24, 3);
				Unit.addGold(gold);

				boolean stored0 = Gate.claim(gate0);
				boolean stored1 = Gate.claim(gate1);
				boolean stored2 = Gate.claim(gate2);

				String message = new StringBuffer()
					.append(gold)
					.append(BaseScreen.text(52))
					.append("\n").toString();

				// The message lists the gold line first, then one line per gate that was stored.
				// The last name has no trailing newline.
				if (stored0) message = new StringBuffer()
					.append(message)
					.append(gate0.def.name)
					.append("\n").toString();
				if (stored1) message = new StringBuffer()
					.append(message)
					.append(gate1.def.name)
					.append("\n").toString();
				if (stored2) message = new StringBuffer()
					.append(message)
					.append(gate2.def.name)
					.toString();

				game.addEventEntry(BaseScreen.text(51), message, null, null, DisplayManager.accentColor, -1);

				advance(true);
			}
			break;

			case 25: // Run the commands up to the end address in parallel.
				// Jumps to the end address once all children are done.
			{
				if (this.state == 0)
				{
					this.sequence.stopIndex = this.shortOperands25[0];

					// Collect child commands (indices between cursor and stopIndex)
					Vector childVec = new Vector();
					// Children are the commands strictly between this one and the end address. For
					// example, index 10 with end 14 gives children 11, 12 and 13.
					for (int i = this.sequence.index + 1; i < this.shortOperands25[0]; i++)
						childVec.addElement(this.sequence.commands[i]);

					this.children = new Command[childVec.size()];
					for (int i = 0; i < childVec.size(); i++)
						this.children[i] = (Command) childVec.elementAt(i);

					this.state = 2;
				}
				else // await
				{
					boolean allDone = true;
					// Set when any child runs a type-0 action; the unit list is then re-sorted
					// after the pass.
					boolean moveRunning = false;

					for (int i = 0; i < this.children.length; i++)
					{
						if (this.children[i].pending != null)
						{
							// These flags are set on every pass, so an action a child creates
							// during one tick is marked parallel before its next update.
							this.children[i].pending.waitForCamera = false;
							this.children[i].pending.parallel = true;
							if (this.children[i].pending.type == 0)
								moveRunning = true;
						}
						if (this.children[i].state != 3)
						{
							this.children[i].execute();
							allDone = false;
						}
					}

					// re-sort units when a child runs a type-0 action
					if (moveRunning)
						game.units = BattleScene.sortUnits(game.units);

					// all children done: reset them and jump to the end address
					if (allDone)
					{
						// Children go back to state 0 so the block can run again if the sequence
						// returns to it.
						for (int i = 0; i < this.children.length; i++)
						   this.children[i].state = 0;

						this.state = 0;
						this.sequence.jumpTo(this.shortOperands25[0]);
					}
				}
			}
			break;

		case 30:  // Condition: every cell in operands30a equals 1 and every
			// cell in operands30b equals 0? Jump to shortOperands[0] if NO.
		{
			// Each byte indexes Level.switches. An empty list passes its own test, so two empty
			// lists always match.
			boolean allOn = true;
			for (int i = 0; i < operands30a.length; i++) {
				if (Level.switches[operands30a[i]] != 1) { allOn = false; break; }
			}
			boolean allOff = true;
			for (int i = 0; i < operands30b.length; i++) {
				if (Level.switches[operands30b[i]] != 0) { allOff = false; break; }
			}
			if (!allOn || !allOff) sequence.step();
			applyResult(allOn && allOff);
			break;
		}

		case 31: // Conditional: victoryShown? Jump if NO
			applyResult(game.victoryShown);
			break;

		case 32: // Conditional: defeatShown set? Jump if NO
			applyResult(game.defeatShown);
			break;

		case 33: // Compare one unit's level or attribute byte against a target value.
			// Outside game mode 0 the command neither resolves nor branches, so it waits.
			if (game.gameMode != 0)
				break;
			if (state == 0)
			{
				target = game.findByType(operands33[0]);
				state = 2;
				break;
			}
			// Each comparison opcode reads its value as a short starting at the given operand
			// offset; here that is operands33[3..4].
			int value = DisplayManager.readShort(operands33, 3);
			byte attribute = operands33[1];
			boolean matches = false;
			if (target != null)
			{
				// Comparison codes are 0 equal, 2 less than and 5 greater or equal. Any other code
				// never matches, so the sequence takes the branch. Attribute 8 compares the level
				// instead of stats.
				switch (operands33[2])
				{
				case 0:
					if (attribute == 8)
					{
						if (target.level == value)
						{
							// A match against level 0 also needs status 1 on the unit.
							if (value == 0)
								matches = target.hasStatus((byte) 1);
							else
								matches = true;
						}
					}
					else if (target.stats[attribute] == value)
					{
						matches = true;
					}
					break;
				case 2:
					if (attribute == 8)
					{
						if (target.level < value)
						{
							if (value == 0)
								matches = target.hasStatus((byte) 1);
							else
								matches = true;
						}
					}
					else if (target.stats[attribute] < value)
					{
						matches = true;
					}
					break;
				case 5:
					if (attribute == 8)
					{
						if (target.level >= value)
							matches = true;
					}
					else if (target.stats[attribute] >= value)
					{
						matches = true;
					}
					break;
				}
			}
			applyResult(matches);
			break;

		case 34: // No runtime effect.
			break;

		case 35: // Turn comparison branch.
			// The test only runs while game.dirty is set; otherwise the command waits.
			if (game.dirty)
			{
				matches = false;
				value = DisplayManager.readShort(operands35, 1);
				int turn = game.turn;
				switch (operands35[0])
				{
				case 0:
					if (value < 0)
					{
						// A negative value means every nth turn: -3 matches turns 3, 6 and 9, and
						// also turn 0.
						if (turn % -value == 0)
							matches = true;
						break;
					}
					if (turn == value)
						matches = true;
					break;
				case 2:
					if (turn < value)
						matches = true;
					break;
				case 5:
					if (turn >= value)
						matches = true;
					break;
				}
				applyResult(matches);
			}
			break;

		case 36: // Conditional: phaseSide matches? Jump if NO
			if (game.gameMode == 0)
			{
				matches = false;
				if (game.phaseSide == operands36[0])
					matches = true;
				applyResult(matches);
			}
			break;

		case 37: // Conditional: count units and compare
			// operands:
			//   operands37[0] = class mask for unit selection
			//   operands37[1] = comparison (0=equal, 2=less, 5=greater or equal)
			//   operands37[2-3] = count value
		{
			if (game.gameMode == 0)
			{
				matches = false;
				value = DisplayManager.readShort(operands37, 2);
				byte classMask = operands37[0];
				int count = countSprites(classMask,
										  (byte) -1, (byte) -1, (byte) -1, (byte) -1,
										  false, true);

				switch (operands37[1])
				{
				case 0:  // equal
					if (count == value)
						matches = true;
					break;
				case 2:  // less than
					if (count < value)
						matches = true;
					break;
				case 5:  // greater or equal
					if (count >= value)
						matches = true;
					break;
				}
				applyResult(matches);
			}
			break;
		}

		case 38: // Attribute write: set/add/subtract a unit attribute; index 8 is the level
		{
			target = game.findByType(operands38[0]);
			value = DisplayManager.readShort(operands38, 3);
			attribute = operands38[1];
			if (target != null)
			{
				// Mode codes are 0 set, 6 add and 7 subtract. Any other code changes nothing but
				// still advances.
				switch (operands38[2])
				{
				case 0:  // set
					if (attribute == 8)
					{
						// Results are cast to byte and keep only the low 8 bits, so level 120 plus
						// 10 is stored as -126.
						Unit.setLevel(target, (byte) value);
						break;
					}
					Unit.setAttribute(target, attribute, (byte) value);
					break;
				case 6:  // add
					if (attribute == 8)
					{
						value = target.level + value;
						Unit.setLevel(target, (byte) value);
						break;
					}
					value = target.stats[attribute] + value;
					Unit.setAttribute(target, attribute, (byte) value);
					break;
				case 7:  // subtract
					if (attribute == 8)
					{
						value = target.level - value;
						Unit.setLevel(target, (byte) value);
						break;
					}
					value = target.stats[attribute] - value;
					Unit.setAttribute(target, attribute, (byte) value);
					break;
				}
			}
			advance(true);
			break;
		}

		case 39: // Gold update: set/add/subtract
			{
				attribute = operands39[0];
				value = DisplayManager.readShort(operands39, 2);
				// Only attribute 0 is handled. Other attributes do nothing but still advance.
				switch (operands39[1])
				{
				case 0:  // set
					if (attribute == 0)
					{
						// Assigning Unit.gold directly and then calling addGold(0) routes the new
						// total through addGold with a zero change.
						Unit.gold = value;
						Unit.addGold(0);
					}
					break;
				case 6:  // add
					if (attribute == 0)
					{
						Unit.addGold(value);
						game.addEventEntry(
							BaseScreen.text(57), "+" + value,
							null, null, DisplayManager.accentColor, -1);
					}
					break;
				case 7:  // subtract
					if (attribute == 0)
					{
						Unit.addGold(-value);
						game.addEventEntry(
							BaseScreen.text(57), "" + -value,
							null, null, DisplayManager.accentColor, -1);
					}
					break;
				}
				advance(true);
				break;
			}

		case 40: // No runtime effect.
			break;

		case 41: // Set or clear the menu flag; refresh the level view when set
			// A value of 0 opens the menu and refreshes the level view; any other value closes it.
			if (operands41[0] == 0) {
				game.menuOpen = true;
				game.showCursor = true;
				game.updateLevelView();
			} else {
				game.menuOpen = false;
			}
			advance(true);
			break;

		case 42: // Disable the sequence's gate, reopen the menu and step.
			sequence.enabled = false;
			game.menuOpen = true;
			sequence.step();
			advance(true);
			break;

		case 43: // Unlock the sequence, reopen the menu and step.
			sequence.locked = false;
			game.menuOpen = true;
			sequence.step();
			advance(true);
			break;

		case 44: // Start the next turn.
			game.resetSubState();
			advance(true);
			break;

		case 45: // No runtime effect.
			break;

		case 46: // Group motion along repeated steps.
			if (state == 0)
			{
				Vector steps = new Vector();
				// Builds operands46[1] copies of the single step operands46[2]; a count of 0 gives
				// no steps.
				for (byte i = 0; i < operands46[1]; i++)
					steps.addElement(new byte[] { operands46[2] });
				Unit mover = game.findByType(operands46[0]);
				if (mover == null) {
					advance(true);
					break;
				}
				pending = newGroupAction(mover, steps, operands46[3]);
				if (pending != null)
					pending.speed = (short) (8 / operands46[4]);
				state = 2;
			}
			else
				finishPending();
			break;

		case 47: // Reset the selection.
			game.clearSelection();
			advance(true);
			break;

		case 48: // Teleport unit to target cell
			Unit unit = game.findByType(operands48[0]);
			if (unit != null)
				unit.moveTo((int)operands48[1], (int)operands48[2]);
			advance(true);
			break;

		case 49: // Conditional: target is the active or moving unit while units move? Jump if NO
			if (state == 0)
			{
				target = game.findByType(operands49[0]);
				state = 2;
				break;
			}
			boolean result = false;
			// A match needs a pending fight, a target without status 1, and the target as attacker
			// or defender. On a match the sequence is claimed before branching.
			if (game.fightPending && target != null && !target.hasStatus((byte) 1))
			{
				if (target == game.fightAttacker || target == game.fightDefender)
				{
					sequence.claim();
					result = true;
				}
			}
			applyResult(result);
			break;

		case 50: // Spawn an action request
			if (state == 0)
			{
				pending = newCellAction(operands50[0], operands50[1]);
				state = 2;
			}
			else
				finishPending();
			break;

		case 51: // Conditional: target has a route? Jump if NO
			if (state == 0)
			{
				target = game.findByType(operands49[0]);
				state = 2;
				break;
			}
			result = false;
			// A match needs a target without status 1 that has a route; the sequence is claimed
			// before branching.
			if (target != null && !target.hasStatus((byte) 1) && target.route != null)
			{
				sequence.claim();
				result = true;
			}
			applyResult(result);
			break;

		case 52: // Optionally center on a unit, then set its view frame.
			if (state == 0) {
				target = game.findByType(operands52[0]);
				if (target == null) {
					advance(true);
					break;
				}
				if (operands52[2] == 0) game.centerOn(target.col, target.row);
				state = 2;
			} else if (game.atTarget) {
				setFacing(target, operands52[1]);
				advance(true);
			}
			break;

		case 53: // Set a cell value (cell id, value)
			Cell cell = Cell.find(operands53[0]);
			if (cell != null)
				cell.state = operands53[1];
			advance(true);
			break;

		case 54: // Load portrait at index
			game.loadPortrait(operands54[0]);
			advance(true);
			break;

		case 55: // End the current phase
			game.endPhase();
			advance(true);
			break;

		case 56: // Conditional: cell has the given value? Jump if NO
			boolean cellMatch = false;
			Cell c = Cell.find(operands56[0]);
			if (c != null && c.state == operands56[1]) cellMatch = true;
			applyResult(cellMatch);
			break;

		case 57: // Conditional: active entry matches? Jump if NO
			boolean entryMatch = false;
			if (game.menuIndex == operands57[0]) entryMatch = true;
			applyResult(entryMatch);
			break;

		case 58: // Set the level marker range, then wait for the camera.
			if (state == 0)
			{
				game.cellMarker.setPosition(Cell.coordinate(operands58[0], (byte) 0), Cell.coordinate(operands58[0], (byte) 1));
				state = 2;
				break;
			}
			if (game.atTarget)
				advance(true);
			break;

		case 59: // Place a level effect across a rectangle of cells.
			for (int i = operands59[0]; i <= operands59[2]; i++)
			{
				for (int j = operands59[1]; j <= operands59[3]; j++)
				{
					// Cell coordinates are shifted left by 4, so cell 3 becomes 48. Both ranges
					// are inclusive, so columns 0..2 by rows 0..1 place six effects.
					Effect effect = Effect.create(i << 4, j << 4, operands59[4]);
					BattleScene.effectList.addElement(effect);
				}
			}
			advance(true);
			break;

		case 60: // Level full-redraw toggle.
			if (operands60[0] == 0)
				game.fullRedraw = true;
			else
				game.fullRedraw = false;
			advance(true);
			break;

		case 61: // Conditional: flag bit 0x10 set? Jump if NO
			applyResult((game.flags & 0x10) != 0);
			break;

		case 62: // Set a flag value.
		{
			Flag flag;
			if ((flag = Flag.find(operands62[0])) != null)
				flag.state = operands62[1];
			advance(true);
			break;
		}

		case 63: // Conditional: flag has the given value? Jump if NO
		{
			matches = false;
			Flag flag;
			if ((flag = Flag.find(operands63[0])) != null)
			{
				if (flag.state == operands63[1])
					matches = true;
			}
			applyResult(matches);
			break;
		}

		case 64: // Button with the given text.
		{
			game.addButton((String) null, text64);
			advance(true);
			break;
		}
		}
	}

	// -----------------------------------------------------------------------
	// Sequence advancing
	// -----------------------------------------------------------------------

	/** Shared tail logic for advancing after a completed command. */
	private final void advance(boolean rerun) {
		if (rerun) {
			// State 3 marks a command finished while the sequence is blocked. Opcode 25 skips
			// children in state 3 and counts the group as done only when every child has reached
			// it.
			if (sequence.isBlocked()) state = 3;
			else state = 0;
		}
		// A parallel child never moves the cursor. The opcode-25 parent owns it and jumps past the
		// block itself.
		if (pending != null && pending.parallel) {
			return;
		}
		if (!sequence.isBlocked()) {
			if (sequence.isWaiting()) game.menuOpen = true;
			sequence.index++;
			// Reaching or passing the stop index clears it to -1.
			if (sequence.index >= sequence.stopIndex) sequence.stopIndex = -1;
		}
	}

	/** Finish the pending movement/action and advance. */
	private final void finishPending() {
		if (pending == null) {
			return;
		}
		if (pending.update()) {
			// advance reads pending.parallel, so pending must still be set here. Clearing it first
			// would let a parallel child move the shared cursor.
			advance(true);
			pending = null;
		}
	}

	// -----------------------------------------------------------------------
	// Unit selection helpers
	// -----------------------------------------------------------------------

	/** Collect map units that match the class mask and optional bounds. */
	private final Vector collectSprites(byte classMask, byte minX, byte minY, byte maxX, byte maxY,
										boolean boundsCheck, boolean requireActive) {
		Vector result = new Vector();
		for (int i = 0; i < game.units.size(); i++) {
			Unit unit = (Unit) game.units.elementAt(i);
			if (unit == null) continue;
			if (requireActive && unit.hasStatus((byte) 1)) continue;
			if (boundsCheck) {
				if (unit.col < minX || unit.col > maxX) continue;
				if (unit.row < minY || unit.row > maxY) continue;
			}
			// Mask bit 1 selects every side. Bit 2 adds side 0, bit 4 adds side 1, bit 8 adds side
			// 2, and bit 16 adds side-2 units whose typeId is 6. Units on any other side are never
			// selected.
			if (unit.side == 0) {
				if (hasFlag(classMask, (byte) 1) | hasFlag(classMask, (byte) 2)) result.addElement(unit);
			} else if (unit.side == 2) {
				if (hasFlag(classMask, (byte) 1) | hasFlag(classMask, (byte) 8) | (hasFlag(classMask, (byte) 16) && unit.typeId() == 6)) result.addElement(unit);
			} else if (unit.side == 1) {
				if (hasFlag(classMask, (byte) 1) | hasFlag(classMask, (byte) 4)) result.addElement(unit);
			}
		}
		return result;
	}

	/** Count map units that match the selection rules for opcode 37. */
	private final int countSprites(byte classMask, byte minX, byte minY, byte maxX, byte maxY,
								   boolean boundsCheck, boolean requireActive) {
		int count = 0;
		for (int i = 0; i < game.units.size(); i++) {
			Unit unit = (Unit) game.units.elementAt(i);
			if (unit == null) continue;
			if (requireActive && unit.hasStatus((byte) 1)) continue;
			// Uses the same side and mask rules as collectSprites.
			if (unit.side == 0) {
				if (hasFlag(classMask, (byte) 1) || hasFlag(classMask, (byte) 2)) count++;
			} else if (unit.side == 2) {
				if (hasFlag(classMask, (byte) 1) || hasFlag(classMask, (byte) 8)
					|| hasFlag(classMask, (byte) 16) && unit.typeId() == 6) count++;
			} else if (unit.side == 1) {
				if (hasFlag(classMask, (byte) 1) || hasFlag(classMask, (byte) 4)) count++;
			}
		}
		return count;
	}

	private static boolean hasFlag(byte classMask, byte flag) {
		return (classMask & flag) != 0;
	}

	// -----------------------------------------------------------------------
	// Externally queued action helpers
	// -----------------------------------------------------------------------

	/** Queue one group action for playback as opcode -99. */
	public static void enqueueMove(Unit leader, Vector steps, byte phase) {
		Command cmd = new Command();
		cmd.opcode = -99;
		// Queued moves always use mode 0, are marked as player moves and do not wait for the
		// camera.
		cmd.pending = newGroupAction(leader, steps, (byte) 0);
		cmd.pending.player = true;
		cmd.pending.waitForCamera = false;
		queue.addElement(cmd);
	}

	/** Build one opcode-50 event object from the two byte operands carried by the bytecode. */
	public static ActorScript newCellAction(byte col, byte row) {
		ActorScript actorscript = new ActorScript((byte) 4);
		actorscript.cellX = col;
		actorscript.cellY = row;
		return actorscript;
	}

	/** Build one type-0 action that moves the leader along the given steps. */
	private static ActorScript newGroupAction(Unit leader, Vector steps, byte mode) {
		ActorScript actorscript = new ActorScript((byte) 0);
		actorscript.steps = steps;
		actorscript.owner = leader;
		actorscript.mode = mode;
		return actorscript;
	}

	/** Build one opcode 18 / 19 motion to the requested destination (-1, -1 keeps the unit's cell). */
	private static ActorScript newMoveAction(Command owner, Unit unit, byte destX, byte destY,
											 byte mode) {
		if (destX == -1 && destY == -1) {
			destX = unit.col;
			// The pair -1, -1 means stay: the unit's current cell becomes the destination.
			destY = unit.row;
		}
		return newGroupAction(unit, unit.reachable(destX, destY, false), mode);
	}

	/** Branch-or-continue helper shared by conditional opcodes. */
	private void applyResult(boolean matches) {
		// On a match the cursor moves on through advance(false), which leaves state untouched; on
		// no match the sequence jumps to shortOperands[0]. Every caller therefore needs a branch
		// target in shortOperands.
		if (matches) {
			advance(false);
			Camera seq = sequence;
			Command cmd = seq.commands[seq.index];
			if (cmd != null && cmd != this) {
				// If the command now under the cursor also carries shortOperands and this command
				// has exactly one, the sequence is sent to -1 and menuOpen is left as it was.
				// Otherwise menuOpen is cleared.
				if (cmd.shortOperands != null && shortOperands.length == 1) {
					seq.jumpTo((byte) -1);
					return;
				}
				game.menuOpen = false;
			}
			return;
		}
		sequence.jumpTo(shortOperands[0]);
	}

	/** Turn the unit by a direction byte (1 -> right, facing 0; 3 -> left, facing 1, mirrored). */
	private static final void setFacing(Unit unit, byte direction) {
		if (unit == null) {
			return;
		}
		// Direction 0 keeps the current facing. Only 1 and 3 change it; any other value is
		// ignored.
		if (direction != 0) {
			if (direction == 1) {
				unit.sprite.facing = 0;
			}
			if (direction == 3) {
				unit.sprite.facing = 1;
			}
		}
	}
}
