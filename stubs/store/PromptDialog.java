package store;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the platform's purchase prompt on the world map. Nothing is
 * paid, so it returns no data.
 */
public class PromptDialog {

	/** The paid data, or null when not paid. */
	public static byte[] ask(MIDlet midlet, Displayable back, String message, String amount) {
		return null;
	}
}
