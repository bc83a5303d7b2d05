import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game as a player plays it: the tutorial, then the first levels from the status screen
 * to the result screen, a replay, the pause menu, quitting and continuing, interruptions, free
 * play once level 3 is won, the swing, and the reset once every level is won. The steps build on
 * each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * The lift's x after the set-up in b, which c compares against the replay.
	 */
	private static int liftX;

	@BeforeClass
	public static void launch() {
		// Runs once. Each step then starts where the one before left the game.
		Game.toMainMenu();
	}

	@Test
	public void a_newGameRunsTheTutorialThenOffersContinue() {
		assertFalse(hasEntry("Continue"));
		Game.choose("New game");
		Game.waitForScreen(24);
		// The tutorial is level 0.
		assertEquals(0, SlotGameCanvas.level);
		Game.press(Game.LEFT_SOFT);
		// Its two hints are closed with fire; the run then plays by itself.
		Game.waitFor("the tutorial's end", () -> {
			// Fire is pressed only while a hint is shown, so the tutorial's own run is left alone.
			if (Game.gameState() == 7 && Game.session().state == 7) {
				Game.press(Game.FIRE);
			}
			return Game.gameState() == 6 && Game.screenType() == 2;
		}, 30000);
		assertTrue(SlotGameCanvas.continueUnlocked);
		assertTrue(hasEntry("Continue"));
	}

	@Test
	public void b_theChosenLevelIsLoadedAndItsResultSaved() {
		Game.choose("Continue");
		Game.waitForScreen(24);
		// The first level after the tutorial is level 36. Its result lands in slot 0 of
		// levelStatus and bestScores, as the checks below show.
		assertEquals(36, SlotGameCanvas.level);
		assertEquals("\"First Flight\"", Game.label((MenuItem) Game.screen().items.elementAt(1)));
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("set-up", () -> Game.gameState() == 7 && Game.session().state == 7, 5000);
		GameScreen s = Game.session();
		// The intro hint, then the hero waits on the lift, below it.
		Game.press(Game.FIRE);
		Game.waitFor("set-up", () -> s.state == 1, 5000);
		Actor lift = s.actors[s.focused];
		assertEquals(6, lift.getType());
		Game.sleep(500);
		assertTrue(s.hero[0].getPosition().y > lift.getPosition().y);
		assertTrue(s.hero[0].getPosition().y < lift.getPosition().y + (200 << 9));
		// The lift moves right with the key held, its rope winds with down.
		int x = lift.getPosition().x;
		int rope = s.liftJoint.getLength();
		Game.canvas.keyPressed(Game.RIGHT);
		Game.canvas.keyPressed(Game.DOWN);
		Game.sleep(400);
		Game.canvas.keyReleased(Game.RIGHT);
		Game.canvas.keyReleased(Game.DOWN);
		Game.sleep(100);
		assertTrue(lift.getPosition().x > x);
		assertTrue(s.liftJoint.getLength() > rope);
		liftX = lift.getPosition().x;
		// A tap on the lift fires: the run starts; the in-play hint of the first level comes once.
		Game.tap((lift.getPosition().x - GameScreen.viewRect[0]) >> 9, (lift.getPosition().y - GameScreen.viewRect[1]) >> 9);
		Game.waitFor("the hint in play", () -> s.state == 7, 20000);
		assertTrue(Game.canvas.hintPending);
		Game.press(Game.FIRE);
		assertFalse(Game.canvas.hintPending);
		// Fire during the run activates the booster nearest the hero.
		Game.waitFor("a booster in reach", () -> s.state == 2 && (Integer) Game.get(s, "nearestIdx") != -1, 20000);
		Actor booster = s.actors[(Integer) Game.get(s, "nearestIdx")];
		Game.press(Game.FIRE);
		// The booster's status drops to 0. keys counts the fire, which c expects the replay to
		// repeat.
		assertEquals(0, booster.getStatus());
		assertEquals(1, s.hero[0].keys);
		Game.waitFor("the end message", () -> s.state == 9, 30000);
		assertTrue(s.hero[0].getScore() > 0);
		// Closing the end message shows the result screen with the run's counters.
		Game.press(Game.FIRE);
		Game.waitForScreen(11);
		// Entry 12 holds the score line.
		String score = Game.label((MenuItem) Game.screen().items.elementAt(12));
		assertTrue(score, score.startsWith("Score") && score.endsWith("" + s.hero[0].getScore()));
		Game.press(Game.FIRE);
		Game.waitForScreen(16);
		assertEquals(1, SlotGameCanvas.levelStatus[0]);
		assertEquals(s.hero[0].getScore(), SlotGameCanvas.bestScores[0]);
		// The progress record holds the result: reading it back keeps it.
		SlotGameCanvas.levelStatus[0] = 0;
		Game.call(Game.canvas, "loadState", 1);
		assertEquals(1, SlotGameCanvas.levelStatus[0]);
		assertEquals("Next level", Game.focusedText());
	}

	@Test
	public void c_aReplayPlaysTheRecordedRunAgain() {
		Game.choose("Replay");
		Game.waitFor("the replay", () -> Game.gameState() == 7, 5000);
		GameScreen s = Game.session();
		assertTrue(s.recording);
		assertEquals("the recorded layout", liftX, s.actors[s.focused].getPosition().x);
		Game.waitFor("the replay's end", () -> s.state == 9, 30000);
		assertEquals("the recorded fire", 1, s.hero[0].keys);
		// A replay goes straight to the result screen.
		Game.waitForScreen(11);
		Game.press(Game.FIRE);
		Game.waitForScreen(16);
	}

	@Test
	public void d_thePauseMenuOpensAndQuittingKeepsTheLayoutForContinue() {
		Game.choose("Next level");
		Game.waitForScreen(24);
		assertEquals(1, SlotGameCanvas.level);
		Game.press(Game.LEFT_SOFT);
		GameScreen s = toSetUp();
		Actor lift = s.actors[s.focused];
		int start = lift.getPosition().x;
		Game.hold(Game.LEFT, 300);
		int moved = lift.getPosition().x;
		assertTrue(moved < start);
		Game.press(Game.FIRE);
		Game.waitFor("the run", () -> s.state == 2, 5000);
		// The bottom-left corner of the 480 x 800 upright screen.
		Game.tap(10, 790); // the left soft key's corner
		Game.waitForScreen(5);
		Game.choose("Quit level");
		// Confirms leaving the level.
		Game.press(Game.LEFT_SOFT);
		Game.waitForScreen(2);
		Game.choose("Continue");
		Game.waitForScreen(24);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("play", () -> Game.gameState() == 7, 5000);
		GameScreen again = Game.session();
		assertEquals(moved, again.actors[again.focused].getPosition().x);
	}

	@Test
	public void e_anInterruptionOrALandscapeScreenPausesThePlay() {
		// Showing another screen, as an incoming call would, pauses the game.
		Display.getDisplay(Main.app).setCurrent(new Form("call"));
		Game.waitForScreen(31);
		assertEquals(6, Game.gameState());
		Display.getDisplay(Main.app).setCurrent(Game.canvas);
		// 5 resumes from the pause screen.
		Game.press(Game.FIVE);
		Game.waitFor("play", () -> Game.gameState() == 7 && Game.screen() == null, 5000);
		// Landscape brings up the turn-the-phone screen. Upright again gives the pause screen,
		// which fire then closes.
		Game.canvas.sizeChanged(800, 480);
		Game.waitForScreen(127);
		assertEquals("Turn the phone upright to play.", Game.label((MenuItem) Game.screen().items.elementAt(0)));
		Game.canvas.sizeChanged(480, 800);
		Game.waitForScreen(31);
		Game.press(Game.FIRE);
		Game.waitFor("play", () -> Game.gameState() == 7 && Game.screen() == null, 5000);
	}

	@Test
	public void f_theFinaleFollowsTheThirdLevelsWinAndOpensFreePlay() {
		Game.playToEndMessage(Game.session());
		Game.press(Game.FIRE);
		Game.waitForScreen(11);
		Game.press(Game.FIRE);
		Game.waitForScreen(16);
		Game.choose("Next level");
		assertFalse(SlotGameCanvas.gameCompleted);
		Game.waitForScreen(24);
		assertEquals(2, SlotGameCanvas.level);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("play", () -> Game.gameState() == 7, 5000);
		GameScreen third = Game.session();
		String finale = SlotGameCanvas.levelHint(2, 1);
		// An array so the lambda can set it.
		boolean[] seen = new boolean[1];
		Game.waitFor("the end message", () -> {
			seen[0] |= third.state == 7 && message(third).equals(finale);
			// Fire is pressed at the set-up and on a hint that leads to another hint. Any other
			// hint is not closed here.
			if (third.state == 1 || third.state == 7 && third.nextState == 7) {
				Game.press(Game.FIRE);
			}
			return third.state == 9;
		}, 60000);
		assertTrue("the finale's message came before the end message", seen[0]);
		Game.press(Game.FIRE);
		Game.waitForScreen(11);
		Game.press(Game.FIRE);
		Game.waitForScreen(16);
		assertTrue(SlotGameCanvas.gameCompleted);
		Game.choose("Quit level");
		Game.press(Game.LEFT_SOFT);
		Game.waitForScreen(2);
		Game.choose("Free play");
		Game.waitForScreen(13);
		// The played levels and the one after them.
		assertEquals(4, Game.screen().items.size());
		Game.focus("Level 4");
		Game.press(Game.LEFT_SOFT);
		GameScreen free = Game.playFromStatus();
		assertEquals(3, SlotGameCanvas.level);
		// Free play runs in play mode 2.
		assertEquals(2, Game.canvas.playMode);
		// A won level with a kind of object not met before gives its tip first.
		assertTrue(message(free), message(free).startsWith("Tip:"));
		Game.press(Game.FIRE);
		Game.waitFor("the end message", () -> !message(free).startsWith("Tip:"), 5000);
		Game.press(Game.FIRE);
		Game.waitForScreen(11);
		Game.press(Game.FIRE);
		// A won free play run with a new best (level 4 has none yet) goes back to the level list.
		Game.waitForScreen(18);
	}

	@Test
	public void g_theAboutScreensSequenceListsEveryLevelInFreePlay() {
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScreen(2);
		Game.choose("About");
		Game.waitForScreen(3);
		for (int key : new int[]{Game.HASH, 56, 54, 53, 54, 50, 53, Game.STAR}) {
			Game.press(key);
		}
		Game.press(Game.RIGHT_SOFT);
		Game.waitForScreen(2);
		Game.choose("Free play");
		Game.waitForScreen(13);
		// After the sequence every level is listed, not only the played ones.
		assertEquals(36, Game.screen().items.size());
	}

	@Test
	public void h_theSwingPulledLeftThrowsTheHeroToTheGround() {
		Game.focus("Level 9");
		Game.press(Game.LEFT_SOFT);
		Game.waitForScreen(24);
		// The list's "Level 9" entry opens level 19.
		assertEquals(19, SlotGameCanvas.level);
		Game.press(Game.LEFT_SOFT);
		GameScreen s = toSetUp();
		Actor pivot = s.actors[s.focused];
		int start = pivot.getPosition().x;
		Game.hold(Game.LEFT, 1000);
		int pulled = pivot.getPosition().x;
		assertTrue(pulled < start);
		// 5 throws the hero with the current pull.
		Game.press(Game.FIVE);
		landsOnTheGround(s);
		// Try again keeps the pull; 5 alone throws him the same way.
		Game.press(Game.FIRE);
		Game.waitForScreen(11);
		Game.press(Game.FIRE);
		Game.waitForScreen(16);
		Game.choose("Try again");
		GameScreen again = toSetUp();
		assertEquals(pulled, again.actors[again.focused].getPosition().x);
		Game.press(Game.FIVE);
		landsOnTheGround(again);
	}

	@Test
	public void i_continueOnceEveryLevelIsWonOffersTheResetAndConfirmingStartsOver() {
		// Closes the end message of h's second run.
		Game.press(Game.FIRE);
		Game.waitForScreen(11);
		Game.press(Game.FIRE);
		Game.waitForScreen(16);
		Game.choose("Quit level");
		Game.press(Game.LEFT_SOFT);
		Game.waitForScreen(2);
		// As if the player had won the 36 levels.
		java.util.Arrays.fill(SlotGameCanvas.levelStatus, (byte) 1);
		Game.choose("Continue");
		Game.waitForScreen(21);
		assertEquals("Every level is done. Start the levels again?", text(Game.screen()));
		assertFalse("no saved level for the next game", (Boolean) Game.get(Game.canvas, "saveRequested"));
		Game.press(Game.LEFT_SOFT);
		Game.waitForScreen(2);
		// The last slot is cleared too, so the whole table was reset.
		assertEquals(0, SlotGameCanvas.levelStatus[35]);
		assertFalse(hasEntry("Continue"));
		// Reading the record back shows the reset was written.
		Game.call(Game.canvas, "loadState", 1);
		assertEquals("the reset is saved", 0, SlotGameCanvas.levelStatus[0]);
	}

	/** Closes the intro hints with fire until the player sets up. */
	private static GameScreen toSetUp() {
		Game.waitFor("play", () -> Game.gameState() == 7, 5000);
		GameScreen s = Game.session();
		Game.waitFor("set-up", () -> {
			if (s.state == 7) {
				Game.press(Game.FIRE);
			}
			// Also waits for any effect to end before returning.
			return s.state == 1 && !EffectManager.isActive();
		}, 20000);
		return s;
	}

	/** The run ends with the hero's flight: on the ground (its top at 832 pixels), not held up. */
	private static void landsOnTheGround(GameScreen s) {
		Game.waitFor("the end message", () -> s.state == 9, 30000);
		int y = s.hero[0].getPosition().y >> 9;
		assertTrue("the hero at " + y, y > 780 && y < 832);
	}

	/** The in-play message as the player reads it. */
	private static String message(GameScreen s) {
		return text((MenuList) Game.get(s, "menuPanel"));
	}

	/** The text of a screen, its lines joined again. */
	private static String text(MenuList panel) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < panel.items.size(); i++) {
			// Lines are joined by single spaces, so wrapped text compares as one sentence.
			text.append(i > 0 ? " " : "").append(Game.label((MenuItem) panel.items.elementAt(i)));
		}
		return text.toString();
	}

	/**
	 * An exact match over the current screen's entries. MenuTest uses it too.
	 */
	static boolean hasEntry(String text) {
		for (int i = 0; i < Game.screen().items.size(); i++) {
			if (Game.label((MenuItem) Game.screen().items.elementAt(i)).equals(text)) {
				return true;
			}
		}
		return false;
	}
}
