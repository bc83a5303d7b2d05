import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Test harness: runs the MIDlet Main in MicroEmulator's headless host on a 480x800 device and
 * drives its canvas through the calls a player's keys and taps make.
 */
final class Game {
	/**
	 * The soft keys and fire are negative codes; the others are the character codes of '2', '8',
	 * '4', '6', '5', '#' and '*'.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54,
			FIVE = 53, HASH = 35, STAR = 42;
	static SlotGameCanvas canvas;

	private Game() {
	}

	/** Starts the game once per test JVM and waits for its first screen. */
	static SlotGameCanvas start() {
		// One emulator per JVM: later calls reuse the canvas.
		if (canvas == null) {
			org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "480", "800", "--propertiesjad",
					System.getProperty("jad", "target/game.jad"), "Main"});
			waitFor("the canvas", () -> Main.app != null && Main.app.canvas != null && canvas() != null, 20000);
			canvas = Main.app.canvas;
		}
		return canvas;
	}

	private static Object canvas() {
		return Main.app.canvas.currentScreen;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// A check that throws, for instance on a null while the game starts, counts as not
			// yet.
			try {
				if (check.ok()) {
					return;
				}
			} catch (Exception e) {
				// not there yet
			}
			// The check runs once more after the deadline before failing.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A key press and release, as the device sends them, then two frames for the loop. */
	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		sleep(120);
	}

	/** A key held for a while, as a player holds it to move something. */
	static void hold(int key, long ms) {
		canvas.keyPressed(key);
		sleep(ms);
		canvas.keyReleased(key);
		sleep(100);
	}

	static void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		sleep(120);
	}

	static MenuList screen() {
		return canvas.currentScreen;
	}

	static int screenType() {
		MenuList s = canvas.currentScreen;
		// -100 when there is no screen, so it never equals an awaited type.
		return s == null ? -100 : s.type;
	}

	/** Waits for the screen, and then for the frames in which the game drops new keys. */
	static void waitForScreen(int type) {
		waitFor("screen " + type, () -> screenType() == type, 20000);
		sleep(200);
	}

	static Object get(Object owner, String name) {
		try {
			// A Class owner reaches a static field. getDeclaredField finds only fields declared in
			// that exact class.
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte gameState() {
		return (Byte) get(canvas, "gameState");
	}

	static GameScreen session() {
		return (GameScreen) get(canvas, "session");
	}

	/** The focused row's label as the player reads it. */
	static String focusedText() {
		MenuList s = screen();
		return label((MenuItem) s.items.elementAt(s.focusIndex));
	}

	static String label(MenuItem item) {
		Object t = get(item, "text");
		// Items with lines and no text read as the lines joined by "|".
		if (t == null && get(item, "lines") != null) {
			return String.join("|", (String[]) get(item, "lines"));
		}
		return t == null ? "" : (String) t;
	}

	/** Moves the focus to the entry labelled text. */
	static void focus(String text) {
		// Up to 40 DOWN presses; fails if the label never gets the focus.
		for (int i = 0; i < 40 && !focusedText().equals(text); i++) {
			press(DOWN);
		}
		if (!focusedText().equals(text)) {
			throw new AssertionError("no entry " + text);
		}
	}

	/** Moves the focus to the entry labelled text and fires it. */
	static void choose(String text) {
		focus(text);
		press(FIRE);
	}

	/** From the first launch to the main menu: English, no sound. */
	static void toMainMenu() {
		start();
		waitForScreen(0);
		press(FIRE);
		waitForScreen(1);
		press(RIGHT_SOFT);
		waitForScreen(2);
	}

	/** From the status screen through set-up to the end message of one run, fire only. */
	static GameScreen playFromStatus() {
		waitForScreen(24);
		press(LEFT_SOFT);
		waitFor("play", () -> gameState() == 7, 5000);
		return playToEndMessage(session());
	}

	/** Fires through set-up and the messages of a level being played until its end message. */
	static GameScreen playToEndMessage(GameScreen s) {
		waitFor("the end message", () -> {
			// Fire is pressed only in state 1, or in state 7 while nextState is also 7.
			if (s.state == 1 || s.state == 7 && s.nextState == 7) {
				press(FIRE);
			}
			return s.state == 9;
		}, 60000);
		return s;
	}

	/** Runs a level in this thread, fire only, until its end message (or its end, level 0). */
	static GameScreen runLevel(int id) {
		// The level is set up directly and run here, without the game loop.
		canvas.selectedLevel = 0;
		canvas.playMode = 1;
		SlotGameCanvas.level = id;
		GameScreen s = new GameScreen(canvas);
		set(canvas, "session", s);
		s.start(false, false);
		javax.microedition.lcdui.Graphics g = Image.createImage(480, 800).getGraphics();
		// At most 5000 frames; it stops at state 9 or when the hero is gone.
		for (int i = 0; i < 5000 && s.state != 9 && s.hero != null; i++) {
			if (s.state == 1 || s.state == 7) {
				s.keyEvent(0, 3);
			}
			s.update();
			// The font's target is set before each paint.
			BitmapFont.screen = g;
			s.paint(g);
		}
		return s;
	}

	/** Calls a method of the game that takes one int. */
	static Object call(Object owner, String name, int arg) {
		try {
			// Only a method declared in that exact class, with one int parameter.
			java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(name, int.class);
			m.setAccessible(true);
			return m.invoke(owner, arg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner instanceof Class ? null : owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
