import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game as a player plays it: the tutorial, then the first levels from the status screen
 * to the result screen, the pause menu, quitting and continuing, and free play once level 3 is
 * won. The steps build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void launch() {
		Game.toMainMenu();
	}

	@Test
	public void a_newGameRunsTheTutorialThenOffersContinue() {
		assertFalse(hasEntry("Continue"));
		Game.choose("New game");
		Game.waitForScreen(24);
		assertEquals(0, SlotGameCanvas.level);
		Game.press(Game.LEFT_SOFT);
		// Its two hints are closed with fire; the run then plays by itself.
		Game.waitFor("the tutorial's end", () -> {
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
		// A tap on the lift fires: the run starts; the in-play hint of the first level comes once.
		Game.tap((lift.getPosition().x - GameScreen.viewRect[0]) >> 9, (lift.getPosition().y - GameScreen.viewRect[1]) >> 9);
		Game.waitFor("the hint in play", () -> s.state == 7, 20000);
		assertTrue(Game.canvas.showingLevels);
		Game.press(Game.FIRE);
		assertFalse(Game.canvas.showingLevels);
		Game.waitFor("the end message", () -> s.state == 9, 30000);
		assertTrue(s.hero[0].getScore() > 0);
		// Closing the end message shows the result screen with the run's counters.
		Game.press(Game.FIRE);
		Game.waitForScreen(11);
		String score = Game.label((MenuItem) Game.screen().items.elementAt(12));
		assertTrue(score, score.startsWith("Score") && score.endsWith("" + s.hero[0].getScore()));
		Game.press(Game.FIRE);
		Game.waitForScreen(16);
		assertEquals(1, SlotGameCanvas.levelStatus[0]);
		assertEquals(s.hero[0].getScore(), SlotGameCanvas.levelWins[0]);
		// The progress record holds the result: reading it back keeps it.
		SlotGameCanvas.levelStatus[0] = 0;
		Game.call(Game.canvas, "loadState", 1);
		assertEquals(1, SlotGameCanvas.levelStatus[0]);
		assertEquals("Next level", Game.focusedText());
	}

	@Test
	public void c_thePauseMenuOpensAndQuittingKeepsTheLayoutForContinue() {
		Game.choose("Next level");
		Game.waitForScreen(24);
		assertEquals(1, SlotGameCanvas.level);
		Game.press(Game.LEFT_SOFT);
		GameScreen s = Game.session();
		Game.waitFor("set-up", () -> {
			if (s.state == 7) {
				Game.press(Game.FIRE);
			}
			return s.state == 1;
		}, 20000);
		Actor lift = s.actors[s.focused];
		Game.canvas.keyPressed(Game.LEFT);
		Game.sleep(300);
		Game.canvas.keyReleased(Game.LEFT);
		Game.sleep(100);
		int moved = lift.getPosition().x;
		Game.press(Game.FIRE);
		Game.waitFor("the run", () -> s.state == 2, 5000);
		Game.tap(10, 790); // the left soft key's corner
		Game.waitForScreen(5);
		Game.choose("Quit level");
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
	public void d_freePlayOpensOnceLevelThreeIsWon() {
		GameScreen s = Game.session();
		Game.waitFor("the end message", () -> {
			if (s.state == 1 || s.state == 7 && s.nextState == 7) {
				Game.press(Game.FIRE);
			}
			return s.state == 9;
		}, 60000);
		Game.press(Game.FIRE);
		Game.waitForScreen(11);
		Game.press(Game.FIRE);
		Game.waitForScreen(16);
		Game.choose("Next level");
		assertFalse(SlotGameCanvas.gameCompleted);
		GameScreen third = Game.playFromStatus();
		assertEquals(2, SlotGameCanvas.level);
		// The finale came first: its effect was triggered by the won third level.
		assertEquals(-1, third.levelResult);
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
		Game.press(Game.LEFT_SOFT);
		GameScreen free = Game.playFromStatus();
		assertEquals(36, SlotGameCanvas.level);
		assertEquals(2, Game.canvas.playMode);
		Game.press(Game.FIRE);
		Game.waitForScreen(11);
		assertTrue(Game.canvas.canFinishSpin());
		boolean best = free.hero[0].getScore() > SlotGameCanvas.levelWins[0];
		Game.press(Game.FIRE);
		// A won free play run with a new best goes back to the level list, any other to the prompt.
		Game.waitForScreen(best ? 18 : 16);
	}

	static boolean hasEntry(String text) {
		for (int i = 0; i < Game.screen().items.size(); i++) {
			if (Game.label((MenuItem) Game.screen().items.elementAt(i)).equals(text)) {
				return true;
			}
		}
		return false;
	}
}
