/**
 * A point or offset in the game's fixed point: 9 fractional bits, so a pixel is 512.
 */
public final class Vector2 {
	public int x;
	public int y;

	public Vector2() {
	}

	public Vector2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void set(Vector2 v) {
		x = v.x;
		y = v.y;
	}

	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setNegated(Vector2 v) {
		x = -v.x;
		y = -v.y;
	}

	public void add(Vector2 v) {
		x += v.x;
		y += v.y;
	}

	public void subtract(Vector2 v) {
		x -= v.x;
		y -= v.y;
	}

	/** A new vector: this less v. */
	public Vector2 minus(Vector2 v) {
		return new Vector2(x - v.x, y - v.y);
	}

	/** A new vector with both components made positive. */
	public Vector2 absolute() {
		return new Vector2(Math.abs(x), Math.abs(y));
	}

	/** Rotates about the origin by the rotation's angle. */
	public void rotate(Rotation r) {
		// cos and sin carry 16 fractional bits; the long products keep large coordinates from
		// overflowing before the shift.
		int nx = (int) (((long) x * r.cos - (long) y * r.sin) >> 16);
		int ny = (int) (((long) x * r.sin + (long) y * r.cos) >> 16);
		x = nx;
		y = ny;
	}

	/** Same as rotate: a shape point taken into the frame of its body. */
	public void transform(Rotation r) {
		rotate(r);
	}

	/** Multiplies by factor / 1024. */
	public void scale(int factor) {
		// With factor 512, x = 1024 gives 512; the shift rounds down, so -1 gives -1.
		x = (int) ((long) x * factor >> 10);
		y = (int) ((long) y * factor >> 10);
	}

	public long lengthSquared() {
		return (long) x * x + (long) y * y;
	}

	public long length() {
		// The root of the double is cut toward zero.
		return (long) Math.sqrt((double) lengthSquared());
	}

	public boolean isZero() {
		return x == 0 && y == 0;
	}
}
