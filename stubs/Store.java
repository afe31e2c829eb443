import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone platform's purchase store (level unlocks and the
 * store's modifiers). It always answers "not paid", so what it locks stays
 * locked. Only a test may set paidForTests; the game never does.
 */
public class Store {

	public static Store instance = new Store();

	/** Set by tests only: makes every purchase count as paid. */
	public static boolean paidForTests;

	/** Whether the item key was bought. */
	public boolean contains(String key, int price) {
		return paidForTests;
	}

	/** Offers the item; true if it was paid. */
	public boolean openDialog(MIDlet midlet, Displayable back, String message, String title, String key, String info, int price) {
		return paidForTests;
	}

	/** Resets a consumable item; nothing is stored here. */
	public void put(String key, int value) {
	}
}
