/**
 * Anything with a place in the physics world. Its state is kept in the game's fixed point:
 * what the game writes into origin, angle, velocity or spin is handed to the solver on the next
 * World.step, and the solver's result is read back after it.
 */
public class Entity {
	/** Static: never moves by itself. */
	public static final byte FIXED = 0;
	/** Moved by the game only; pushes dynamic bodies but ignores gravity and contacts. */
	public static final byte HELD = 1;
	/** Moved by the solver. */
	public static final byte FREE = 2;

	/** 3 marks terrain. */
	public byte layer;
	public Vector2 origin = new Vector2();
	public int angle;
	protected Vector2 velocity = new Vector2();
	protected int spin;
	protected Shape shape;
	protected World world;
	protected byte motion = FIXED;
	/** Bodies of one negative group never collide with each other, as the hero's parts. */
	protected int group;
	protected boolean sensor;
	/** The body's mass in solver kilograms; 0 gives it one kilogram per square meter. */
	protected float mass;

	org.jbox2d.dynamics.Body body;
	int syncX, syncY, syncAngle, syncVX, syncVY, syncSpin;

	private final Vector2 moveTarget = new Vector2();
	private boolean moving;
	private final int[] bounds = new int[4];

	public void init(World world, Shape shape) {
		// After init the shape is never null.
		this.shape = shape != null ? shape : new Shape(null, false);
		this.world = world;
		if (world != null) {
			world.addBody(this);
		}
	}

	public Shape getShape() {
		return shape;
	}

	public Vector2 getPosition() {
		return origin;
	}

	public Vector2 getVelocity() {
		return velocity;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public int getSpin() {
		return spin;
	}

	public void setSpin(int spin) {
		this.spin = spin;
	}

	/** Remembers a position that applyMove then takes. */
	public void moveTo(Vector2 position) {
		moveTarget.set(position);
		moving = true;
	}

	public void applyMove() {
		if (moving) {
			// A target is taken once per moveTo; further calls do nothing until the next moveTo.
			origin.set(moveTarget);
			moving = false;
		}
	}

	/** How the solver treats this entity: FIXED, HELD or FREE. */
	public void setMotion(byte motion) {
		// The world is refreshed only on a real change, so repeated calls cost nothing.
		if (this.motion != motion) {
			this.motion = motion;
			if (world != null) {
				world.refreshBody(this);
			}
		}
	}

	/** Per-tick work of the entity; the plain entity has none. */
	public void update() {
	}

	/** The box {left, top, right, bottom} that holds the shape in any rotation. */
	public int[] getBounds() {
		// The same array is returned each time and overwritten by the next call. Copy it to keep a
		// result.
		int r = shape == null ? 0 : shape.radius();
		bounds[0] = origin.x - r;
		bounds[1] = origin.y - r;
		bounds[2] = origin.x + r;
		bounds[3] = origin.y + r;
		return bounds;
	}

	/** Takes the entity out of its world, with the hinges and springs that hold it. */
	public void destroy() {
		if (world != null) {
			// The world field stays set after removal.
			world.removeBody(this);
		}
	}

	/** Called after a step in which this entity began touching another. */
	protected void onContact(Entity other) {
	}
}
