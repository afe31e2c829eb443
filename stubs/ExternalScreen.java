import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the platform's community screen opened from the main menu.
 * It shows one line and hands the display back to the game on any key;
 * it is full screen, so the soft keys the caller names (-6, -7) arrive too.
 */
public class ExternalScreen extends Canvas {

	public static ExternalScreen instance = new ExternalScreen();

	/** Written by the game, not read. */
	public boolean busy;
	public int resultCode;

	private Display display;
	private Displayable back;

	public void show(MIDlet midlet, Displayable back, String message, String appName, String extra, int width, int height, int leftSoftKey, int rightSoftKey) {
		this.display = Display.getDisplay(midlet);
		this.back = back;
		setFullScreenMode(true);
		display.setCurrent(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.setFont(Font.getDefaultFont());
		g.drawString("Community", getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode) {
		display.setCurrent(back);
	}
}
