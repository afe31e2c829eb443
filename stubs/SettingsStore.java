import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the platform's online score board. upload keeps what it was
 * sent in memory, so that it can be read back.
 */
public class SettingsStore {

	public static SettingsStore scoreBoard = new SettingsStore();

	/** What the last upload sent. */
	public String message, info, score, title;

	public void upload(MIDlet midlet, Displayable back, String message, String info, String score, String title) {
		this.message = message;
		this.info = info;
		this.score = score;
		this.title = title;
	}
}
