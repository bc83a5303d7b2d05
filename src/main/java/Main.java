/*
 * Shows the game: the first startApp builds the canvas, displays it and runs it on a new thread
 * kept in SlotGameCanvas.gameThread; later calls only display it again. The static app lets
 * openResource and vibrate reach the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the game canvas and starts its thread once.
 */
public final class Main extends MIDlet {
	public static Main app;
	SlotGameCanvas canvas;

	public Main() {
		app = this;
	}

	protected void startApp() {
		// The host calls startApp again after each pause, so this check keeps one canvas and one
		// thread.
		if (canvas == null) {
			canvas = new SlotGameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			SlotGameCanvas.gameThread = new Thread(canvas);
			SlotGameCanvas.gameThread.start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Works only once the constructor has set app.
	 */
	public static InputStream openResource(String name) {
		return app.getClass().getResourceAsStream(name);
	}

	public static void vibrate(int millis) {
		Display.getDisplay(app).vibrate(millis);
	}
}
