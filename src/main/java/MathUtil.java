/**
 * Fixed-point helpers. Angles are radians with 16 fractional bits (65536 is one radian).
 */
public final class MathUtil {
	public static final int ONE_RADIAN = 65536;

	private MathUtil() {
	}

	/** Block units (-16..16 spans a 64 pixel tile) to fixed point: 16 becomes 32 pixels. */
	public static void toFixed(Vector2[] points) {
		for (int i = 0; i < points.length; i++) {
			// 16 becomes 16384, which is 32 pixels, so a pixel is 512 units.
			points[i].x <<= 10;
			points[i].y <<= 10;
		}
	}

	/** The angle of the offset (x, y), 0 pointing right and growing clockwise on screen. */
	public static int angle(int x, int y) {
		// Screen y grows downward, hence clockwise. angle(0, 1) is round(π/2·65536) = 102944.
		return (int) Math.round(Math.atan2(y, x) * ONE_RADIAN);
	}

	/** The shortest signed turn from a to b, within half a circle. */
	public static int angleDiff(int a, int b) {
		double d = toRadians(b - a);
		// atan2 of sin and cos folds the difference into -π..π; a turn of 2π + 0.5 radians gives
		// 0.5.
		d = Math.atan2(Math.sin(d), Math.cos(d));
		return (int) Math.round(d * ONE_RADIAN);
	}

	/** True when the rectangles {left, top, right, bottom} overlap. */
	public static boolean intersects(int[] a, int[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static int length(int x, int y) {
		// The squares are taken in double so large offsets cannot overflow. The result is
		// truncated.
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}

	/** Degrees with 10 fractional bits. */
	public static int toDegrees(int angle) {
		// One radian (65536) gives about 58671, that is 57.3 degrees.
		return (int) Math.round(toRadians(angle) * 180 / Math.PI * 1024);
	}

	static double toRadians(int angle) {
		return (double) angle / ONE_RADIAN;
	}
}
