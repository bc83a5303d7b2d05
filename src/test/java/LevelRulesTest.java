import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every level and resource through the game's own readers, and the rules the levels keep. */
public class LevelRulesTest {
	@BeforeClass
	public static void launch() {
		Game.toMainMenu();
		// The levels run in this thread: with the canvas hidden the game loop paints nothing.
		Display.getDisplay(Main.app).setCurrent(new Form(""));
		Game.waitForScreen(31);
	}

	@Test
	public void everyLevelLoadsAndIsWonByAPlainRun() {
		// Levels 0 to 36, the tutorial included.
		for (int id = 0; id <= 36; id++) {
			GameScreen s = Game.runLevel(id);
			if (id == 0) {
				// The tutorial ends by itself and leaves for the main menu.
				assertEquals(null, s.hero);
				Game.waitForScreen(2);
				continue;
			}
			assertTrue("level " + id + " has actors", s.actorCount > 0);
			assertEquals("level " + id + " ends with its message", 9, s.state);
			assertTrue("level " + id + " can be won", Game.canvas.isLevelComplete());
			// Each level must be won with fire alone and leave a positive score.
			assertTrue("level " + id + " scores", s.hero[0].getScore() > 0);
		}
	}

	@Test
	public void everyResourceIsRead() {
		// These counts must change together with the resources.
		assertEquals(75, SlotGameCanvas.texts.length);
		for (int i = 0; i < 163; i++) {
			assertNotNull("image " + i, SlotGameCanvas.images[i == 0 ? 1 : i]);
		}
		assertEquals(41, ObjectData.count);
		assertNotNull(Beam.anchors[36]);
		assertEquals(7, BlockData.shapes.length);
		assertEquals(36, SlotGameCanvas.bestScores.length);
		for (int id : new int[]{0, 36, 2}) {
			assertFalse(SlotGameCanvas.levelHint(id, 0).length() == 0);
		}
		assertNotNull(Main.openResource("/s7"));
	}

	/** A level started in this thread, shown once, as the game loop does before play. */
	private static GameScreen begin(int id) {
		Game.canvas.selectedLevel = 0;
		Game.canvas.playMode = 1;
		SlotGameCanvas.level = id;
		GameScreen s = new GameScreen(Game.canvas);
		Game.set(Game.canvas, "session", s);
		s.start(false, false);
		return s;
	}

	private static void frames(GameScreen s, int n) {
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(480, 800).getGraphics();
		for (int i = 0; i < n; i++) {
			s.update();
			BitmapFont.screen = g;
			s.paint(g);
		}
	}

	/** Closes the intro hints with fire until set-up. */
	private static void toSetUp(GameScreen s) {
		frames(s, 1);
		// Up to 500 frames, until state 1 is reached with no effect running.
		for (int i = 0; i < 500 && (s.state != 1 || EffectManager.isActive()); i++) {
			if (s.state == 7) {
				s.keyEvent(0, 3);
			}
			frames(s, 1);
		}
		assertEquals(1, s.state);
	}

	@Test
	public void theHeroWaitsOnTheSwingOrThePath() {
		GameScreen swing = begin(9);
		Vector2 seat = new Vector2(swing.hero[0].getPosition().x, swing.hero[0].getPosition().y);
		frames(swing, 60);
		// On the swing the hero doesn't move at all for 60 frames before fire.
		assertEquals(seat.x, swing.hero[0].getPosition().x);
		assertEquals(seat.y, swing.hero[0].getPosition().y);

		GameScreen path = begin(7);
		Vector2 at = new Vector2(path.hero[0].getPosition().x, path.hero[0].getPosition().y);
		frames(path, 60);
		// On the path only the height must stay.
		assertEquals(at.y, path.hero[0].getPosition().y);
		// Fire: the hero jumps along the path's points.
		path.keyEvent(0, 3);
		frames(path, 30);
		// 100 << 9 is 100 pixels in fixed point.
		assertTrue(path.hero[0].getPosition().x > at.x + (100 << 9));
	}

	@Test
	public void theLiftStaysWithinItsBoundsAndWindsItsRope() {
		GameScreen s = begin(36);
		toSetUp(s);
		Actor lift = s.actors[s.focused];
		s.keyEvent(14, 7);
		s.keyEvent(16, 5);
		// The two keys are held together for 200 frames, enough to reach the right bound.
		frames(s, 200);
		s.keyReleased(14, 7);
		s.keyReleased(16, 5);
		int[] bounds = (int[]) Game.get(s, "levelBounds");
		assertEquals(bounds[2], lift.getPosition().x);
		// 102400 is 200 pixels in fixed point.
		assertEquals(102400, s.liftJoint.getLength());
	}

	@Test
	public void theGoalsDecideTheResult() {
		GameScreen s = Game.runLevel(21);
		assertTrue(s.hasExit);
		assertTrue(s.hero[0].done);
		assertTrue(Game.canvas.isLevelComplete());
		// Each goal is broken on its own while the others still hold.
		s.hero[0].done = false;
		assertFalse("a level with an exit needs it reached", Game.canvas.isLevelComplete());
		s.hero[0].done = true;
		s.minDistance = s.hero[0].maxDistance + 1;
		assertFalse("the distance goal", Game.canvas.isLevelComplete());
		s.minDistance = 0;
		s.minScore = s.hero[0].getScore() + 1;
		assertFalse("the score goal", Game.canvas.isLevelComplete());
	}

	@Test
	public void removingHalfOfAPairRemovesBothAndReturnsItToTheStock() {
		GameScreen s = begin(3);
		int count = s.actorCount;
		Actor weight = null;
		for (int i = 0; i < s.actorCount; i++) {
			if (s.actors[i].getType() == 2) {
				weight = s.actors[i];
			}
		}
		// The lift's spring, when there is one, is left out, so only the pair's spring counts.
		assertEquals(1, s.world.springCount - (s.liftJoint != null ? 1 : 0));
		s.removeActor(weight);
		// Removing one half removes both actors.
		assertEquals(count - 2, s.actorCount);
		int[][] stock = (int[][]) Game.get(s, "wallData");
		int wallCount = (Integer) Game.get(s, "wallCount");
		boolean returned = false;
		for (int i = 0; i < wallCount; i++) {
			// Stock rows are {type, count}.
			returned |= stock[i][0] == 3 && stock[i][1] == 1;
		}
		assertTrue("one beam back in stock", returned);
		assertEquals(s.liftJoint != null ? 1 : 0, s.world.springCount);
	}

	@Test
	public void theIntroEffectShowsTheExitThenItsHintAndIsSkipped() {
		GameScreen s = begin(1);
		frames(s, 2);
		assertTrue(EffectManager.isActive());
		for (int i = 0; i < 300 && s.state != 7; i++) {
			frames(s, 1);
		}
		assertEquals(7, s.state);
		int[] view = GameScreen.viewRect;
		Vector2 exit = s.exitActor.getPosition();
		assertTrue("the camera shows the exit", exit.x > view[0] && exit.x < view[2] && exit.y > view[1] && exit.y < view[3]);
		s.keyEvent(2, 0); // the right soft key skips
		frames(s, 2);
		assertFalse(EffectManager.isActive());
		assertEquals(1, s.state);
	}

	private static int stock(GameScreen s, int type) {
		int[][] rows = (int[][]) Game.get(s, "wallData");
		int n = (Integer) Game.get(s, "wallCount");
		for (int i = 0; i < n; i++) {
			if (rows[i][0] == type) {
				return rows[i][1];
			}
		}
		return 0;
	}

	@Test
	public void theBuildBarPlacesAStockObjectAndTakesItBack() {
		// A static, so it is cleared again at the end.
		SlotGameCanvas.gameCompleted = true;
		GameScreen s = begin(3);
		toSetUp(s);
		// Two planks (type 5) are in stock; placing one takes one away and removing it gives it
		// back.
		assertEquals(2, stock(s, 5));
		s.keyEvent(19, 0); // *
		frames(s, 2);
		assertEquals(3, s.state);
		s.keyEvent(0, 3); // the first slot: a plank
		frames(s, 30);
		assertEquals(4, s.state);
		Actor placed = s.actors[s.selected];
		assertEquals(5, placed.getType());
		assertEquals(1, stock(s, 5));
		int x = placed.getPosition().x;
		s.keyEvent(14, 7);
		frames(s, 10);
		s.keyReleased(14, 7);
		assertTrue(placed.getPosition().x > x);
		s.keyEvent(0, 3); // the edit bar: move, next, remove
		frames(s, 2);
		s.keyEvent(14, 7);
		// Two presses move from move to remove on the edit bar.
		s.keyEvent(14, 7);
		s.keyEvent(0, 3);
		frames(s, 2);
		SlotGameCanvas.gameCompleted = false;
		assertEquals(2, stock(s, 5));
	}
}
