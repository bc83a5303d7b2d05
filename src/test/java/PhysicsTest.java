/*
 * Tests the physics layer in small scenes, one World per case. world builds a world sized in
 * tiles, box adds a 16-pixel square entity, terrain lays one level block in the middle of a 3 x 3
 * map, and steps advances time. The cases check one-sided block collision, a hinge holding its
 * body at a fixed radius and leaving with it, and a spring's length limits. Coordinates use 512
 * units per pixel, so a 32768-unit tile is 64 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the game's physics layer, on JBox2D, without the host. */
public class PhysicsTest {
	/**
	 * Equal to 1 << 15, the same shift setGrid uses for the map's width and height.
	 */
	private static final int TILE = 32768;

	private static World world(int cols, int rows) {
		World w = new World();
		w.configure((byte) 0, 102, 164709, 40);
		w.setGravity(new Vector2(0, 25000));
		w.setIterations(2);
		w.setGrid(15, cols << 15, rows << 15, 64, 64, 32, 32);
		return w;
	}

	private static Entity box(World w, int x, int y, byte motion) {
		Entity e = new Entity();
		e.origin.setXY(x, y);
		e.setMotion(motion);
		e.init(w, new Shape(new Vector2[]{new Vector2(-4096, -4096), new Vector2(4096, -4096), new Vector2(4096, 4096),
				new Vector2(-4096, 4096)}, false));
		return e;
	}

	/** One block of type block at tile (1, 1) of a 3 x 3 map, as GameScreen.buildTerrain makes it. */
	private static void terrain(World w, int block) {
		// Block nodes must be initialised in this world before setTerrain uses them.
		GameScreen.loadLevel();
		Stage[] nodes = (Stage[]) Game.get(GameScreen.class, "blockNodes");
		Shape[] shapes = (Shape[]) Game.get(GameScreen.class, "blockShapes");
		for (int i = 0; i < nodes.length; i++) {
			nodes[i].init(w, shapes[i]);
		}
		// A value of -1 leaves a cell empty, so only the centre cell (1, 1) holds a block.
		byte[][] map = {{-1, -1, -1}, {-1, (byte) block, -1}, {-1, -1, -1}};
		w.setTerrain(TILE, map, nodes, (boolean[][]) Game.get(GameScreen.class, "blockSides"),
				(boolean[]) Game.get(GameScreen.class, "blockRound"));
	}

	private static void steps(World w, int n) {
		for (int i = 0; i < n; i++) {
			w.step();
		}
	}

	@Test
	public void aBodyRestsOnASolidSideAndPassesAnOpenOne() {
		World w = world(3, 3);
		terrain(w, 0); // the top side only
		// Starts at x = 1.5 tiles, the block column's centre, and falls onto the block's top at y
		// = TILE.
		Entity falling = box(w, TILE + TILE / 2, TILE / 4, Entity.FREE);
		steps(w, 120);
		// At rest on the block's top, 64 pixels down: its centre 8 pixels above.
		assertEquals(TILE - 4096, falling.origin.y, 512);
		assertEquals(0, falling.getVelocity().y, 512);

		World w2 = world(3, 3);
		terrain(w2, 0);
		// Starts below the block in row 2, thrown upward.
		Entity rising = box(w2, TILE + TILE / 2, 2 * TILE + TILE / 2, Entity.FREE);
		rising.getVelocity().setXY(0, -(900 << 9));
		steps(w2, 20);
		assertTrue("through the open bottom and the top from inside", rising.origin.y < TILE);
	}

	@Test
	public void aHingedBodySwingsAboutItsAnchor() {
		World w = world(20, 20);
		Stage root = new Stage();
		root.init(null, null);
		Entity bob = box(w, 100 << 9, 0, Entity.FREE);
		w.addHinge(new Hinge(bob, root, new Vector2(-(100 << 9), 0), new Vector2(0, 0)));
		steps(w, 20);
		assertTrue("it swung down", bob.origin.y > 40 << 9);
		// The radius stays 100 pixels, within 2 pixels.
		assertEquals(100 << 9, bob.origin.minus(root.origin).length(), 1024);
		bob.destroy();
		assertEquals("the hinge goes with its body", 0, w.hingeCount);
	}

	@Test
	public void aSpringKeepsItsLimits() {
		World w = world(20, 20);
		Entity top = box(w, 200 << 9, 100 << 9, Entity.FIXED);
		Entity hanging = box(w, 200 << 9, 140 << 9, Entity.FREE);
		Spring s = new Spring(top, hanging, new Vector2(), new Vector2(), 5120, 35840, 20480);
		w.addSpring(s);
		// A requested 1000 is below the minimum of 5120, so it is clamped.
		s.setLength(1000);
		assertEquals("never below its minimum", 5120, s.getLength());
		s.setLength(20480);
		steps(w, 200);
		int d = MathUtil.length(s.getEnd().x - s.getStart().x, s.getEnd().y - s.getStart().y);
		assertTrue("held within its maximum: " + d, d <= 35840 + 1024);
		s.setLength(102400);
		steps(w, 200);
		d = MathUtil.length(s.getEnd().x - s.getStart().x, s.getEnd().y - s.getStart().y);
		assertTrue("a longer rope lets it down: " + d, d > 35840 + 1024 && d <= 102400 + 2048);
	}
}
