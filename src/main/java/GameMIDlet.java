/*
 * Creates a single DisplayManager on the first startApp and keeps static references to it; later
 * startApp calls reuse it.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    public static DisplayManager  engine;
    public static GameMIDlet      instance;

    protected void startApp()
    {
        if (engine == null)
        {
            instance = this;
            engine = new DisplayManager(this);
        }
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
