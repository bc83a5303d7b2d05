import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sounds through the MIDP media API, one clip resource "/s<id>" each: 0 menu music,
 * 1 game music, 2 the settings preview, 3 a hit, 4 the lift, 5 a pick-up, 6 an activation,
 * 7 the swing. Without a working audio device the sounds are left out and the game goes on.
 */
public final class SoundManager {
	private static final int COUNT = 8;
	/** 0 music and effects, 1 effects only. */
	public static byte mode;
	/**
	 * Kept across init(), which gives it to the players it makes.
	 */
	private static int volume = 100;
	private static Player[] players = new Player[COUNT];

	private SoundManager() {
	}

	/** Makes the players of every clip that the machine can play. */
	public static void init() {
		for (int id = 0; id < COUNT; id++) {
			try {
				InputStream in = Main.openResource("/s" + id);
				players[id] = Manager.createPlayer(in, "audio/x-wav");
				players[id].realize();
				players[id].prefetch();
			} catch (Throwable t) {
				players[id] = null;
			}
		}
		setVolume(volume);
	}

	/** Plays clip id loops times, -1 for ever; the music ids play only in mode 0. */
	public static void play(int id, int loops) {
		// Ids out of range are ignored; mode 1 drops the two music ids.
		if (id < 0 || id >= COUNT || (mode != 0 && id <= 1)) {
			return;
		}
		// Music and the settings preview stop every sound first, so only one of them plays;
		// effects 3 to 7 play over it.
		if (id <= 2) {
			stop();
		}
		Player p = players[id];
		if (p == null) {
			return;
		}
		try {
			// Stopping and rewinding restarts a clip that is already playing.
			p.stop();
			p.setMediaTime(0);
			p.setLoopCount(loops);
			p.start();
		} catch (Throwable t) {
		}
	}

	public static void stop() {
		for (int id = 0; id < COUNT; id++) {
			if (players[id] != null) {
				try {
					players[id].stop();
				} catch (Throwable t) {
				}
			}
		}
	}

	/** Silences everything before a new part of the game starts its own sounds. */
	public static void reset() {
		stop();
	}

	public static int getVolume() {
		return volume;
	}

	/** 0 to 100. */
	public static void setVolume(int level) {
		// Clamped, so 150 gives 100 and -5 gives 0.
		volume = level < 0 ? 0 : level > 100 ? 100 : level;
		for (int id = 0; id < COUNT; id++) {
			if (players[id] != null) {
				try {
					VolumeControl c = (VolumeControl) players[id].getControl("VolumeControl");
					if (c != null) {
						c.setLevel(volume);
					}
				} catch (Throwable t) {
				}
			}
		}
	}
}
