/**
 * A convex outline in fixed point around its body's origin, with its bounds
 * {left, top, right, bottom}. The bounds are worked out again after setCached(false).
 */
public final class Shape {
	/**
	 * The array is shared, not copied, so a change to a point shows here; call setCached(false)
	 * after one or the old bounds stay.
	 */
	private final Vector2[] points;
	private final int[] bounds = new int[4];
	private boolean cached;
	public final boolean round;

	public Shape(Vector2[] points, boolean round) {
		this.points = points == null ? new Vector2[0] : points;
		this.round = round;
	}

	public Vector2[] getPoints() {
		return points;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public int[] getBounds() {
		// Worked out once, then reused until setCached(false).
		if (!cached) {
			cached = true;
			// With no points the bounds keep their last values, all 0 at first.
			if (points.length > 0) {
				bounds[0] = bounds[2] = points[0].x;
				bounds[1] = bounds[3] = points[0].y;
			}
			for (int i = 1; i < points.length; i++) {
				bounds[0] = Math.min(bounds[0], points[i].x);
				bounds[1] = Math.min(bounds[1], points[i].y);
				bounds[2] = Math.max(bounds[2], points[i].x);
				bounds[3] = Math.max(bounds[3], points[i].y);
			}
		}
		return bounds;
	}

	/** The largest distance of a point from the origin. */
	int radius() {
		int[] b = getBounds();
		// This takes the bounds' farthest corner, so it can be larger than the farthest point:
		// bounds {-3, -4, 1, 2} give the corner (3, 4).
		return MathUtil.length(Math.max(-b[0], b[2]), Math.max(-b[1], b[3]));
	}
}
