/**
 * Sine and cosine of an angle, 16 fractional bits each.
 */
public final class Rotation {
	public int sin;
	/**
	 * Starts as angle 0 until setAngle. setAngle(102944) gives sin 65536 and cos about 0.
	 */
	public int cos = 65536;

	public void setAngle(int angle) {
		double a = MathUtil.toRadians(angle);
		sin = (int) Math.round(Math.sin(a) * 65536);
		cos = (int) Math.round(Math.cos(a) * 65536);
	}
}
