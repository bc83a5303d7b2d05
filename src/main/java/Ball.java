import javax.microedition.lcdui.Graphics;

/**
 * The hero: jointed parts (BallPart) that wait on the level's lift, swing or path, and fly,
 * tumble and crash once the run starts. It counts what happens in the run; getScore() sums it.
 */
public final class Ball {
	/** Set when a level starts; the first step of the run then takes the start point. */
	public static boolean firstRun;
	/** Seconds of one physics step, as the world is configured. */
	private static final double STEP = 102 / 4096.0;
	/** Gravity of a path jump in fixed point per second squared. */
	private static final double PATH_GRAVITY = 400000;

	public BallPart[] parts;
	/** 0 waiting at the start, 1 under way. */
	public byte mode;
	/** Under way: 0 in the air, 1 touching something, 2 at rest. */
	public byte subMode;
	/** Speed of the first part in 16 pixels per second. */
	public int speed;
	/** Reached the exit. */
	public boolean done;
	public int gems, keys, stars, maxDistance, maxHeight, bounces, hits, airTime;

	private final GameScreen screen;
	private int points;
	private byte action = -1;
	private final Vector2 start = new Vector2();
	private int[][] path;
	private int pathTick;
	private int pathStep;
	private final Vector2 pathPos = new Vector2();
	private final Vector2 pathVel = new Vector2();
	private final Vector2 flight = new Vector2();
	private boolean touching;
	private int airTicks;
	private int frame;
	private final int[] bounds = new int[4];
	private static final Rotation rotation = new Rotation();

	public Ball(GameScreen screen, Vector2 position) {
		this.screen = screen;
		parts = new BallPart[BlockData.shapes.length];
		// With BallPart disabled only part 0 exists and the others stay null, which is why loops
		// skip nulls.
		int n = BallPart.isEnabled() ? parts.length : 1;
		for (int i = 0; i < n; i++) {
			parts[i] = new BallPart(this, i);
			parts[i].origin.set(position);
			parts[i].origin.add(MapData.partOffset[i]);
			parts[i].motion = Entity.HELD;
			parts[i].init(screen.world, parts[i].getShape());
		}
		for (int i = 1; i < n; i++) {
			screen.world.addHinge(new Hinge(parts[i], parts[BlockData.parent[i]], BlockData.ownAnchor[i],
					BlockData.parentAnchor[i]));
		}
		start.set(position);
	}

	public Vector2 getPosition() {
		return parts[0].origin;
	}

	public int[] getBounds() {
		// The result is one shared array, overwritten by the next call.
		int[] b = parts[0].getBounds();
		System.arraycopy(b, 0, bounds, 0, 4);
		for (int i = 1; i < parts.length; i++) {
			if (parts[i] != null) {
				b = parts[i].getBounds();
				bounds[0] = Math.min(bounds[0], b[0]);
				bounds[1] = Math.min(bounds[1], b[1]);
				bounds[2] = Math.max(bounds[2], b[2]);
				bounds[3] = Math.max(bounds[3], b[3]);
			}
		}
		return bounds;
	}

	private void setMotion(byte motion) {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) {
				parts[i].setMotion(motion);
				// Any motion other than FREE also stops the parts, so a held hero keeps no old
				// velocity.
				if (motion != Entity.FREE) {
					parts[i].velocity.setXY(0, 0);
					parts[i].spin = 0;
				}
			}
		}
	}

	private void setVelocity(Vector2 v) {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) {
				parts[i].velocity.set(v);
			}
		}
	}

	/** 2 holds the hero where it is; 3 lets it fall. */
	public void setControl(byte control) {
		if (control == 2) {
			setMotion(Entity.HELD);
			mode = 0;
		} else if (control == 3) {
			release();
		}
	}

	/** 5 hangs on the lift, 0 sits in the swing, 4 has let go of the lift. */
	public void setAction(byte action) {
		this.action = action;
		if (action == 5) {
			setMotion(Entity.FREE);
			mode = 0;
		} else if (action == 4) {
			release();
		}
	}

	public void release() {
		setMotion(Entity.FREE);
		mode = 1;
	}

	/**
	 * Puts the hero at (x, y) turned by angle, moving at (vx, vy) and turning at spin; it is let go
	 * only when free is set.
	 */
	public void launch(byte kind, int vx, int vy, int spin, int x, int y, int angle, boolean free) {
		rotation.setAngle(angle);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) {
				Vector2 offset = new Vector2(MapData.partOffset[i].x, MapData.partOffset[i].y);
				offset.rotate(rotation);
				parts[i].origin.setXY(x + offset.x, y + offset.y);
				parts[i].angle = angle;
			}
		}
		setMotion(free ? Entity.FREE : Entity.HELD);
		setVelocity(new Vector2(vx, vy));
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) {
				parts[i].spin = spin;
			}
		}
		mode = (byte) (free ? 1 : 0);
	}

	/**
	 * The jump from (fromX, fromY) to (x, y), both relative to the start, at the horizontal
	 * speed given in pixels per second << 10: {tick it lands on, vx, vy}, counted on from
	 * startTick, velocities in fixed point per second.
	 */
	public static int[] computeJump(int x, int y, int fromX, int fromY, int speed, int startTick) {
		// Positions are in 512ths of a pixel. A dx of 51200 (100 px) at speed 200 << 10 needs 0.5
		// s, which rounds up to 21 steps: 21 × 102 / 4096 ≈ 0.523 s, so vx ≈ 97900. Short jumps
		// take at least 0.3 s.
		double seconds = Math.max(0.3, Math.abs((double) (x - fromX) / 512) / (speed / 1024.0));
		int ticks = (int) Math.ceil(seconds / STEP);
		seconds = ticks * STEP;
		int vx = (int) ((x - fromX) / seconds);
		// Half of gravity times the time is taken off, so that vy·t + g·t²/2 comes out at y -
		// fromY.
		int vy = (int) ((y - fromY) / seconds - PATH_GRAVITY * seconds / 2);
		return new int[]{startTick + ticks, vx, vy};
	}

	/** Follows the jumps (entry 0 is the start); after the last one the hero is let go. */
	public void followPath(byte pathMode, int[][] jumps) {
		path = jumps;
		pathTick = 0;
		pathStep = 0;
		pathPos.setXY(0, 0);
		pathVel.setXY(0, 0);
		setMotion(Entity.HELD);
		mode = 1;
	}

	public void preStep() {
		if (!screen.isPlaying()) {
			return;
		}
		// The first step of a run takes the start from where part 0 actually is, so distance and
		// height are measured from there.
		if (firstRun) {
			firstRun = false;
			start.set(parts[0].origin);
		}
		if (path != null) {
			stepPath();
		} else if (action == 0 && screen.rightPillar != null) {
			Beam arm = screen.rightPillar;
			// While the arm moves, the hero is held on its seat and flight keeps the arm's
			// velocity. Once the arm stops, the hero is let go with that velocity, and action 4
			// keeps this from happening again.
			if (!arm.getVelocity().isZero()) {
				flight.set(arm.getVelocity());
				Vector2 seat = new Vector2(Beam.anchors[36][2].x, Beam.anchors[36][2].y);
				rotation.setAngle(arm.angle);
				seat.rotate(rotation);
				seat.add(arm.origin);
				launch((byte) 1, flight.x, flight.y, 0, seat.x, seat.y, arm.angle, false);
				mode = 1;
			} else if (!flight.isZero()) {
				release();
				setVelocity(flight);
				action = 4;
			}
		}
	}

	/** One tick of the jump under way; a jump ends on the tick its entry names. */
	private void stepPath() {
		// A jump's entry ends after the tick it names, and moving on takes the next entry's
		// velocity. Running past the last entry lets the hero go at the current velocity.
		if (++pathTick > path[pathStep][0]) {
			if (++pathStep >= path.length) {
				path = null;
				release();
				setVelocity(pathVel);
				return;
			}
			pathVel.setXY(path[pathStep][1], path[pathStep][2]);
		}
		// Gravity is added before the move: 400000 × 102 / 4096 gives 9960 per step.
		pathVel.y += (int) (PATH_GRAVITY * STEP);
		pathPos.x += (int) (pathVel.x * STEP);
		pathPos.y += (int) (pathVel.y * STEP);
		launch((byte) 2, pathVel.x, pathVel.y, 0, start.x + pathPos.x, start.y + pathPos.y, 0, false);
		mode = 1;
	}

	public void postStep() {
		BallPart root = parts[0];
		for (int i = 0; i < parts.length && !touching; i++) {
			// touching may already be set by touched() during the step. It is cleared at the end
			// so the next step starts afresh.
			touching = parts[i] != null && screen.world.isTouching(parts[i]);
		}
		speed = (int) (root.velocity.length() >> 13);
		if (mode == 1 && screen.isPlaying()) {
			// 32768 is 64 pixels at 512 units each, so distance and height count in 64-pixel
			// steps.
			maxDistance = Math.max(maxDistance, (root.origin.x - start.x) / 32768);
			maxHeight = Math.max(maxHeight, (start.y - root.origin.y) / 32768);
			if (touching) {
				subMode = (byte) (speed <= 4 ? 2 : 1);
				airTicks = 0;
			} else {
				subMode = 0;
				// Every 20 steps in the air, about 0.5 s, add one to airTime.
				if (++airTicks % 20 == 0) {
					airTime++;
				}
			}
		}
		touching = false;
	}

	public void animate() {
		frame++;
	}

	public void paint(Graphics g) {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null) {
				// When done, (frame & 4) flips every 4 frames and the hero blinks.
				screen.drawPolygons(g, BlockData.drawing[i], parts[i].origin, parts[i].angle,
						done && (frame & 4) != 0 ? 0xFFFF80 : 0xFFFFFF, Actor.ZOOM, Actor.ZOOM);
			}
		}
	}

	/** The run is over: the hero stays where it is. */
	public void finish() {
		path = null;
		setMotion(Entity.HELD);
	}

	public int getScore() {
		// For example, 150 points, distance 12, height 3, 2 bounces and 4 air-time units give 150
		// + 150 + 30 = 330.
		return points + (maxDistance + maxHeight) * 10 + (bounces + airTime) * 5;
	}

	public boolean isAttached(Hinge hinge) {
		return hinge.first instanceof BallPart && ((BallPart) hinge.first).owner == this
				|| hinge.second instanceof BallPart && ((BallPart) hinge.second).owner == this;
	}

	void touched(Entity other) {
		if (other.sensor) {
			return;
		}
		// A bounce counts only on the step where contact with layer 3 begins, while under way and
		// faster than 8.
		if (!touching && other.layer == 3 && mode == 1 && speed > 8) {
			bounces++;
		}
		touching = true;
	}

	void addPoints(Actor actor) {
		int p = ObjectData.points[actor.getType()];
		if (p != 0) {
			points += p;
			screen.addFloatText(actor.origin.x >> 9, actor.origin.y >> 9, p);
		}
	}

	void collect(Actor actor) {
		switch (ObjectData.counter[actor.getType()]) {
			case 1:
				gems++;
				break;
			case 2:
				keys++;
				break;
			case 3:
				stars++;
				break;
			default:
				break;
		}
		addPoints(actor);
	}

	void reachExit(Actor exit) {
		// Only the first arrival during the run counts.
		if (!done && mode == 1) {
			done = true;
			addPoints(exit);
			screen.startFlash(exit.origin);
			finish();
			mode = 0;
		}
	}
}
