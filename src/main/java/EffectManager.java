/**
 * The scripted effects a level asks for (its effect id) and the finale (16). A script moves the
 * camera, shows the level's hint rows and pictures, a banner, sets off fireworks and may start the
 * run; the session's states 7 (message) and 8 (watching) answer the keys meanwhile. The finale
 * ends on its message, which the session closes by ending the level.
 */
public final class EffectManager {
	private static final int CAMERA_EXIT = 1, CAMERA_HERO = 2, MESSAGE = 3, BANNER = 4, FIREWORKS = 5, PLAY = 6,
			CAMERA_FOCUS = 7, LAST_MESSAGE = 8, PICTURE = 9;
	/** Scripts by effect id: pairs of step and argument. */
	private static final int[][] SCRIPTS = new int[17][];
	static {
		SCRIPTS[0] = new int[]{MESSAGE, 0};
		SCRIPTS[1] = new int[]{CAMERA_EXIT, 0, MESSAGE, 0, CAMERA_HERO, 0, MESSAGE, 1};
		SCRIPTS[2] = new int[]{CAMERA_FOCUS, 0, MESSAGE, 0, PICTURE, 94};
		SCRIPTS[3] = new int[]{BANNER, 2, MESSAGE, 0};
		SCRIPTS[4] = new int[]{MESSAGE, 0, MESSAGE, 1, PLAY, 0};
		SCRIPTS[16] = new int[]{FIREWORKS, 60, LAST_MESSAGE, 1};
	}

	private static GameScreen screen;
	/**
	 * Only the first slot is ever started by trigger.
	 */
	private static final Effect[] effects = {new Effect(), new Effect()};

	/** One running script. */
	public static final class Effect {
		private int[] script;
		private int step;
		private int ticks;
		private boolean waiting;

		public boolean isRunning() {
			return script != null;
		}

		void start(int[] script) {
			this.script = script;
			step = 0;
			ticks = 0;
			waiting = false;
		}

		void update() {
			if (script == null) {
				return;
			}
			// When a script runs out it releases the camera and returns to idle, unless the run
			// has started.
			if (step >= script.length) {
				script = null;
				screen.setTouch(-1, -1);
				if (!screen.isPlaying()) {
					screen.requestIdle();
				}
				return;
			}
			// Every script has even length, so the argument always exists.
			int arg = script[step + 1];
			switch (script[step]) {
				case CAMERA_EXIT:
				case CAMERA_HERO:
				case CAMERA_FOCUS:
					if (!waiting) {
						Vector2 p = screen.hero[0].getPosition();
						if (script[step] == CAMERA_EXIT && screen.exitActor != null) {
							p = screen.exitActor.getPosition();
						} else if (script[step] == CAMERA_FOCUS && screen.focused != -1) {
							p = screen.actors[screen.focused].getPosition();
						}
						// >> 9 turns fixed point into pixels, since a pixel is 512 units.
						screen.setTouch(p.x >> 9, p.y >> 9);
						screen.requestMenu();
						waiting = true;
						return;
					}
					// The step holds until the screen reports the touch point visible.
					if (!screen.isTouchVisible()) {
						return;
					}
					break;
				case MESSAGE:
				case PICTURE:
					// The next step waits until the player has closed the message.
					if (!waiting) {
						if (script[step] == MESSAGE) {
							screen.showTimedMessage(arg, 0);
						} else {
							screen.showPicture(arg);
						}
						waiting = true;
						return;
					}
					// Both current and pending state are checked, so a message queued but not yet
					// shown is not taken as closed.
					if (screen.state == 7 || screen.nextState == 7) {
						return;
					}
					break;
				case LAST_MESSAGE:
					// Shown as the effect ends: closing it is the session's business.
					screen.showTimedMessage(arg, 0);
					// The script is dropped here rather than at its end, so the touch reset and
					// idle request are skipped. The session ends the level.
					script = null;
					return;
				case BANNER:
					screen.setDifficulty((byte) arg);
					break;
				case FIREWORKS:
					// With arg 60 there are bursts at ticks 1, 11, …, 51. The x offset stays
					// within -80..79; tick 1 gives -73 and tick 11 gives -3.
					if (ticks++ < arg) {
						if (ticks % 10 == 1) {
							Vector2 p = screen.hero[0].getPosition();
							screen.spawnDebris((p.x >> 9) + (ticks * 7 % 160) - 80, (p.y >> 9) - 60, 0, 900, (byte) 3);
							screen.startFlash(p);
						}
						return;
					}
					break;
				case PLAY:
					screen.requestPlay();
					break;
				default:
					break;
			}
			// Each step uses two entries, step and argument.
			step += 2;
			ticks = 0;
			waiting = false;
		}
	}

	private EffectManager() {
	}

	public static void init(GameScreen session) {
		screen = session;
		clear();
	}

	/** Forgets the session and every effect. */
	public static void reset() {
		clear();
		screen = null;
	}

	/** Starts effect id; an unknown id does nothing. */
	public static void trigger(int id) {
		if (screen == null || id < 0 || id >= SCRIPTS.length || SCRIPTS[id] == null) {
			return;
		}
		// A trigger while an effect runs restarts that slot with the new script.
		effects[0].start(SCRIPTS[id]);
	}

	public static void update() {
		for (int i = 0; i < effects.length; i++) {
			effects[i].update();
		}
	}

	public static boolean isActive() {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].isRunning()) {
				return true;
			}
		}
		return false;
	}

	public static Effect get(int i) {
		return effects[i];
	}

	/** Skips what is running and gives the camera back. */
	public static void stop() {
		clear();
		if (screen != null) {
			screen.setTouch(-1, -1);
		}
	}

	public static void clear() {
		for (int i = 0; i < effects.length; i++) {
			// Unlike stop, this leaves the touch point as it is.
			effects[i].script = null;
		}
	}
}
