/**
 * A rope between anchorA on the first entity and anchorB on the second. It pulls the two
 * towards its length and never lets them further apart than the larger of its length and
 * maxLength. The length can be set every frame and is kept at minLength or more; a length of 0
 * takes the distance the two have when the spring is added.
 */
public final class Spring {
	public final Entity first;
	public final Entity second;
	private final Vector2 anchorA;
	private final Vector2 anchorB;
	private final int minLength;
	private final int maxLength;
	private int length;
	private byte mode;
	private final Vector2 start = new Vector2();
	private final Vector2 end = new Vector2();
	private final int[] bounds = new int[4];
	/**
	 * One rotation is shared by all springs, so place() is not meant for calls from two threads at
	 * once.
	 */
	private static final Rotation rotation = new Rotation();
	org.jbox2d.dynamics.joints.DistanceJoint pull;
	org.jbox2d.dynamics.joints.RopeJoint rope;

	public Spring(Entity first, Entity second, Vector2 anchorA, Vector2 anchorB, int minLength, int maxLength,
			int length) {
		this.first = first;
		this.second = second;
		this.anchorA = anchorA;
		this.anchorB = anchorB;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.length = length;
	}

	public void setLength(int length) {
		// Only the lower end is clamped; the rope's limit follows the larger of the length and
		// maxLength.
		this.length = length < minLength ? minLength : length;
		// Before addSpring only the stored length changes; addSpring applies it once both joints
		// exist.
		if (pull != null) {
			pull.setLength(World.toMeters(this.length));
			rope.setMaxLength(World.toMeters(Math.max(this.length, maxLength)));
			// Resting bodies are woken so the solver acts on the new length.
			pull.getBodyA().setAwake(true);
			pull.getBodyB().setAwake(true);
		}
	}

	public int getLength() {
		return length;
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public byte getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public Vector2 getAnchorA() {
		return anchorA;
	}

	public Vector2 getAnchorB() {
		return anchorB;
	}

	/** The world point of anchorA. */
	public Vector2 getStart() {
		// The same Vector2 is returned each call; start and end are separate, so one doesn't
		// overwrite the other.
		return place(first, anchorA, start);
	}

	/** The world point of anchorB. */
	public Vector2 getEnd() {
		return place(second, anchorB, end);
	}

	public int[] getBounds() {
		Vector2 a = getStart();
		Vector2 b = getEnd();
		bounds[0] = Math.min(a.x, b.x);
		bounds[1] = Math.min(a.y, b.y);
		bounds[2] = Math.max(a.x, b.x);
		bounds[3] = Math.max(a.y, b.y);
		return bounds;
	}

	private static Vector2 place(Entity e, Vector2 anchor, Vector2 out) {
		// The anchor is turned by the entity's angle, then moved to its origin.
		out.set(anchor);
		rotation.setAngle(e.angle);
		out.rotate(rotation);
		out.add(e.origin);
		return out;
	}
}
