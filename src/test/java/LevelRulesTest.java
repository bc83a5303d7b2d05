import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every level and resource through the game's own readers, and the rules the levels keep. */
public class LevelRulesTest {
	@BeforeClass
	public static void launch() {
		Game.toMainMenu();
	}

	@Test
	public void everyLevelLoadsAndIsWonByAPlainRun() {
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
			assertTrue("level " + id + " can be won", Game.canvas.canFinishSpin());
			assertTrue("level " + id + " scores", s.hero[0].getScore() > 0);
		}
	}

	@Test
	public void everyResourceIsRead() {
		assertEquals(75, SlotGameCanvas.texts.length);
		for (int i = 0; i < 163; i++) {
			assertNotNull("image " + i, SlotGameCanvas.images[i == 0 ? 1 : i]);
		}
		assertEquals(41, ObjectData.count);
		assertNotNull(Beam.anchors[36]);
		assertEquals(7, BlockData.shapes.length);
		assertEquals(36, SlotGameCanvas.levelWins.length);
		for (int id : new int[]{0, 36, 2}) {
			assertFalse(SlotGameCanvas.getSymbol(id, 0).length() == 0);
		}
		assertNotNull(Main.openResource("/s7"));
	}
}
