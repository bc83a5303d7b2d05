/**
 * An actor with anchor points (ElementData), that a spring or a hinge may hold. Types 35 and 36
 * are the two arms of the swing, which fly back towards its pivot when the run starts and, once
 * they have passed it, stop and fall.
 */
public final class Beam extends Actor {
	public static Vector2[][] anchors;
	/** Ticks until another beam may be activated; counted down by the run. */
	public static int cooldown;

	public Spring spring;
	public Hinge hinge;
	private Actor pivot;

	public Beam(GameScreen screen, byte type, int linkId) {
		super(screen, type, linkId);
	}

	public void beginPlay() {
		super.beginPlay();
		if (type != 35 && type != 36) {
			return;
		}
		Actor pillar = null;
		// If several actors share the link id, the last pivot and the last pillar found are the
		// ones used.
		for (int i = 0; i < screen.actorCount; i++) {
			Actor a = screen.actors[i];
			if (a.getLinkId() == linkId && a.getType() == 33) {
				pivot = a;
			} else if (a.getLinkId() == linkId && a.getType() == 34) {
				pillar = a;
			}
		}
		if (pivot != null && pillar != null) {
			// Pulled back by the pillar's offset, the arm flies back four times as fast.
			Vector2 pull = pivot.origin.minus(pillar.origin);
			pull.scale(4096);
			setMotion(HELD);
			velocity.set(pull);
		}
	}

	public void update() {
		super.update();
		if (pivot != null && motion == HELD && !velocity.isZero()) {
			Vector2 from = pivot.origin.minus(origin);
			// A dot product of zero or less means the arm has reached or passed the pivot. The
			// products are taken in long because two fixed-point ints can overflow int.
			if ((long) from.x * velocity.x + (long) from.y * velocity.y <= 0) {
				// Past the pivot the arm stops and drops: it holds nothing up in the air.
				velocity.setXY(0, 0);
				setMotion(FREE);
			}
		}
	}

	public void activate() {
		if (cooldown > 0) {
			return;
		}
		super.activate();
		// Static, so one activation holds off every beam for 40 ticks.
		cooldown = 40;
	}
}
