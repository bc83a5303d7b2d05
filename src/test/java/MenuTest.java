/*
 * Walks the menus from the first launch: the tests run in name order on one shared game, each
 * ending on the main menu where the next begins. The first test picks Spanish and sound on, so
 * Spanish labels appear until the settings test switches to English, which the later tests rely
 * on. The settings test also checks that loadState restores the stored values over changed ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens from the first launch on, as a player uses them; the steps build on each other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@Test
	public void a_firstLaunchPicksTheLanguageThenAsksForSound() {
		Game.start();
		Game.waitForScreen(0);
		assertEquals(2, Game.screen().items.size());
		// Focus moves to the second of the two language entries, whose texts are Spanish as the
		// next screen shows.
		Game.press(Game.DOWN);
		assertEquals(1, Game.screen().focusIndex);
		Game.press(Game.FIRE);
		Game.waitForScreen(1);
		assertEquals("¿Activar el sonido?", Game.focusedText());
		// The left soft key answers yes, so sound is on afterwards.
		Game.press(Game.LEFT_SOFT);
		Game.waitForScreen(2);
		assertTrue(SlotGameCanvas.soundOn);
		assertEquals("Nueva partida", Game.focusedText());
	}

	@Test
	public void b_mainMenuHasNoContinueAndGreysFreePlay() {
		assertFalse(PlayTest.hasEntry("Continuar"));
		MenuItem freePlay = (MenuItem) Game.screen().items.elementAt(1);
		assertEquals("Juego libre", Game.label(freePlay));
		// Free play shows but cannot be activated on a fresh game, and the focus skips it: one
		// DOWN from the first entry lands on scores.
		assertFalse(freePlay.canActivate());
		Game.press(Game.DOWN);
		assertEquals("Puntuaciones", Game.focusedText());
		Game.press(Game.UP);
	}

	@Test
	public void c_settingsTakeEffectAndAreKept() {
		Game.choose("Opciones");
		Game.waitForScreen(6);
		MenuItem music = (MenuItem) Game.screen().items.elementAt(0);
		// The music row starts at 4, full volume; 3 gives 75, and one step right of 4 turns sound
		// off.
		assertEquals(4, music.value);
		Game.press(Game.LEFT); // volume 3
		assertEquals(75, SoundManager.getVolume());
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT); // off
		assertFalse(SlotGameCanvas.soundOn);
		Game.press(Game.LEFT); // 4 again
		Game.press(Game.LEFT); // 3
		assertTrue(SlotGameCanvas.soundOn);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertEquals(1, SoundManager.mode);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertFalse((Boolean) Game.get(SlotGameCanvas.class, "vibrationOn"));
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT); // English: the screens are built again in it
		assertEquals("Language", Game.label((MenuItem) Game.screen().items.elementAt(3)));
		assertEquals("English", SlotGameCanvas.texts[0]);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScreen(2);
		assertEquals("Settings", Game.focusedText());
		// A restart reads the settings record back.
		SoundManager.setVolume(100);
		SoundManager.mode = 0;
		Game.set(SlotGameCanvas.class, "vibrationOn", true);
		Game.set(SlotGameCanvas.class, "languageIndex", (byte) 1);
		// loadState(0) must bring back volume 75, effects-only mode, no vibration and English,
		// overriding the values just set.
		Game.call(Game.canvas, "loadState", 0);
		assertEquals(75, SoundManager.getVolume());
		assertEquals(1, SoundManager.mode);
		assertFalse((Boolean) Game.get(SlotGameCanvas.class, "vibrationOn"));
		assertEquals(0, (byte) (Byte) Game.get(SlotGameCanvas.class, "languageIndex"));
	}

	@Test
	public void d_aboutAndVersionShowTheirTexts() {
		Game.choose("About");
		Game.waitForScreen(3);
		assertEquals("~Physics Game~", Game.label((MenuItem) Game.screen().items.elementAt(0)));
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScreen(2);
		Game.choose("Version");
		Game.waitForScreen(4);
		// Game.label joins multi-line text with |, so the trailing | marks an empty second line
		// before the keys are entered.
		assertEquals("Physics Game 1.0.0|", Game.label((MenuItem) Game.screen().items.elementAt(0)));
		// #28453* adds the build tag to the version text.
		for (int key : new int[]{Game.HASH, 50, 56, 52, 53, 51, Game.STAR}) {
			Game.press(key);
		}
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScreen(2);
		Game.choose("Version");
		Game.waitForScreen(4);
		// After the key sequence the first row is a single line and further rows follow.
		assertEquals("Physics Game 1.0.0", Game.label((MenuItem) Game.screen().items.elementAt(0)));
		assertTrue("the tag's lines follow", Game.screen().items.size() > 1);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScreen(2);
	}

	@Test
	public void e_exitAsksFirst() {
		Game.choose("Exit");
		// The confirmation is a screen of type -1; the right soft key leads back to the main menu.
		Game.waitFor("the question", () -> Game.screen().type == -1, 5000);
		assertEquals("Leave the game?", Game.label((MenuItem) Game.screen().items.elementAt(0)).trim());
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScreen(2);
	}

	@Test
	public void f_scoresListEveryLevel() {
		Game.choose("Scores");
		Game.waitForScreen(18);
		// The scores screen has 36 rows, the first a level with score 0.
		assertEquals(36, Game.screen().items.size());
		assertEquals("Level 1   0", Game.focusedText());
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScreen(2);
	}
}
