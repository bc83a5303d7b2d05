/**
 * A plain actor. Type 11 is a platform that, during the run, rises and sinks by a tile about
 * the target the player set.
 */
public final class Body extends Actor {
	private final Vector2 target = new Vector2();
	private int phase;

	public Body(GameScreen screen, byte type, int linkId) {
		super(screen, type, linkId);
	}

	public void place(Vector2 position, int direction) {
		super.place(position, direction);
		// Without setTarget, the platform swings about its spawn point.
		target.set(position);
	}

	public void setTarget(Vector2 target) {
		this.target.set(target);
	}

	/** Takes changed outline points into the physics world. */
	public void refreshShape() {
		shape.setCached(false);
		if (world != null) {
			world.refreshShape(this);
		}
	}

	public void beginPlay() {
		super.beginPlay();
		if (type == 11) {
			setMotion(HELD);
		}
	}

	public void update() {
		super.update();
		if (type == 11 && motion == HELD) {
			phase++;
			// The period is 2π·20, about 126 ticks. 32768 units is 64 pixels, one tile, either
			// way.
			origin.setXY(target.x, target.y + (int) (Math.sin(phase / 20.0) * 32768));
		}
	}
}
