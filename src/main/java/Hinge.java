/**
 * Two entities pinned together: anchorA on the first meets anchorB on the second.
 * Anchors are in each entity's own frame.
 */
public final class Hinge {
	public final Entity first;
	public final Entity second;
	private final Vector2 anchorA;
	private final Vector2 anchorB;
	org.jbox2d.dynamics.joints.Joint joint;

	public Hinge(Entity first, Entity second, Vector2 anchorA, Vector2 anchorB) {
		this.first = first;
		this.second = second;
		// The vectors are stored, not copied; later changes to them by the caller show through.
		this.anchorA = anchorA;
		this.anchorB = anchorB;
	}

	public Vector2 getAnchorA() {
		return anchorA;
	}

	public Vector2 getAnchorB() {
		return anchorB;
	}
}
