import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the one GameCanvas. "Link-Mode" and "Link-URL" (application properties) set the More games link.
public final class HPMIDlet extends MIDlet {
	public static HPMIDlet instance;
	public static int linkMode;
	public static String linkUrl;
	private GameCanvas canvas;

	public HPMIDlet() {
		instance = this;
		String mode = getAppProperty("Link-Mode");
		linkMode = mode == null ? 0 : Integer.parseInt(mode.trim());
		linkUrl = getAppProperty("Link-URL");
	}

	// the Display exists before the canvas starts its game loop on it
	public void startApp() {
		Display display = Display.getDisplay(this);
		if (canvas == null)
			canvas = new GameCanvas();
		display.setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
