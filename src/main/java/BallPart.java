import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One jointed part of the hero (BlockData gives its outline and drawing). The parts of one hero
 * never collide with each other.
 */
public final class BallPart extends Entity {
	/**
	 * Read when a hero is built, so changing it leaves heroes already built as they are.
	 */
	private static boolean enabled = true;
	final Ball owner;

	/** Whether a hero built from now on has all its parts, or only the first (a plain ball). */
	public static void setEnabled(boolean on) {
		enabled = on;
	}

	static boolean isEnabled() {
		return enabled;
	}

	BallPart(Ball owner, int index) {
		this.owner = owner;
		// A negative group keeps the parts of one hero from colliding with each other.
		group = -1;
		// Parts of one weight keep the chain of joints stiff.
		mass = 0.2f;
		shape = BlockData.shapes[index];
	}

	/**
	 * Six ints in exactly the order load reads them; changing the order on one side only breaks
	 * reading back.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(origin.x);
		out.writeInt(origin.y);
		out.writeInt(angle);
		out.writeInt(velocity.x);
		out.writeInt(velocity.y);
		out.writeInt(spin);
	}

	public void load(DataInputStream in) throws IOException {
		origin.setXY(in.readInt(), in.readInt());
		angle = in.readInt();
		velocity.setXY(in.readInt(), in.readInt());
		spin = in.readInt();
	}

	protected void onContact(Entity other) {
		owner.touched(other);
	}
}
