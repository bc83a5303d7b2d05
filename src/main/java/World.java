/*
 * Mirrors the game's entities into a JBox2D world and back. Entities are registered through
 * addBody, or lazily through bodyOf when a joint names them. Hinges become revolute joints,
 * springs a distance plus a rope joint, and setTerrain turns a block map into one static body of
 * edges. Each step() first pushes only what the game changed since the last sync, then steps the
 * solver, caps speeds, reads the results back and clamps free bodies to the bounds. Only then does
 * it hand the contacts begun during the step to both entities. Removing a body always drops its
 * joints before the body itself.
 */
import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.EdgeShape;
import org.jbox2d.collision.shapes.MassData;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.dynamics.joints.DistanceJoint;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.RevoluteJointDef;
import org.jbox2d.dynamics.joints.RopeJoint;
import org.jbox2d.dynamics.joints.RopeJointDef;

/**
 * The physics world of a level. Entities keep their state in the game's fixed point; step()
 * hands it to JBox2D, steps, and reads it back. A solver meter is 32 pixels (16384 fixed), an
 * angle is radians with 16 fractional bits, velocities are per second.
 */
public final class World implements ContactListener {
	private static final float FIXED_PER_METER = 16384f;

	/**
	 * Live entries are 0 to count-1 and the rest are null; removal moves the last entry into the
	 * gap, so order is not kept and indices change.
	 */
	public Spring[] springs = new Spring[16];
	public int springCount;
	public Hinge[] hinges = new Hinge[32];
	public int hingeCount;

	/**
	 * Gravity starts at 10 meters per second squared towards positive y until setGravity replaces
	 * it.
	 */
	private final org.jbox2d.dynamics.World solver = new org.jbox2d.dynamics.World(new Vec2(0, 10));
	private Entity[] entities = new Entity[64];
	private int entityCount;
	private org.jbox2d.dynamics.Body terrain;
	/**
	 * Pairs of entities whose contact began during the current step, filled by beginContact and
	 * delivered at the end of step(); more than 64 in one step are dropped.
	 */
	private Entity[] touchA = new Entity[64];
	private Entity[] touchB = new Entity[64];
	private int touchCount;

	/**
	 * Defaults until configure or setIterations: a 1/60 s step, no speed cap, 8 velocity and 3
	 * position passes.
	 */
	private float timeStep = 1 / 60f;
	private int maxSpeed = Integer.MAX_VALUE;
	private int velocityIterations = 8;
	private int positionIterations = 3;
	/**
	 * With the full int range for both the bounds and the map size, keepInside moves nothing until
	 * setBounds or setGrid narrows them.
	 */
	private int width = Integer.MAX_VALUE;
	private int height = Integer.MAX_VALUE;
	private int marginX;
	private int marginY;
	private final int[] bounds = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
	/**
	 * Reused by every getActiveRect call, so a caller that keeps the array sees it change on the
	 * next call.
	 */
	private final int[] activeRect = new int[4];

	public World() {
		// Makes the solver call beginContact and preSolve of this world while it steps.
		solver.setContactListener(this);
	}

	/**
	 * stepTime is the simulated time of one step in 1/4096 s, maxSpeed the furthest a body may
	 * travel in one step (fixed point), velocityIterations the solver's velocity passes.
	 */
	public void configure(byte mode, int stepTime, int maxSpeed, int velocityIterations) {
		// For example 68 gives about 0.0166 s, close to one sixtieth of a second.
		this.timeStep = stepTime / 4096f;
		this.maxSpeed = maxSpeed;
		this.velocityIterations = velocityIterations;
	}

	/** Gravity in 1/32 pixel per second squared. */
	public void setGravity(Vector2 gravity) {
		// One unit is 1/1024 meter, so 10240 gives 10 meters per second squared.
		solver.setGravity(new Vec2(gravity.x / 1024f, gravity.y / 1024f));
	}

	public void setIterations(int positionIterations) {
		this.positionIterations = positionIterations;
	}

	/**
	 * The map is width x height (fixed point) in cells of 1 << cellShift; the simulated part
	 * reaches marginX and marginY cells beyond the view.
	 */
	public void setGrid(int cellShift, int width, int height, int cellWidth, int cellHeight, int marginX,
			int marginY) {
		this.width = width;
		this.height = height;
		// Margins arrive in cells; with cellShift 14 a margin of 2 becomes 32768 fixed, 64 pixels.
		this.marginX = marginX << cellShift;
		this.marginY = marginY << cellShift;
	}

	/** Bodies are kept inside {left, top, right, bottom}. */
	public void setBounds(int[] limits) {
		// Copies the four values so later changes to the caller's array have no effect; limits
		// needs at least four entries.
		System.arraycopy(limits, 0, bounds, 0, 4);
	}

	/** The part of the map that is simulated: the view and the margins around it. */
	public int[] getActiveRect() {
		// Reads GameScreen.viewRect as {left, top, right, bottom} and widens it by the margins on
		// every side.
		activeRect[0] = GameScreen.viewRect[0] - marginX;
		activeRect[1] = GameScreen.viewRect[1] - marginY;
		activeRect[2] = GameScreen.viewRect[2] + marginX;
		activeRect[3] = GameScreen.viewRect[3] + marginY;
		return activeRect;
	}

	/**
	 * Makes the map solid. map[col][row] is a block index or -1; each block gives its shape's
	 * edge i -> i+1 to the terrain only where sides[block][i] is true, so neighbouring blocks leave
	 * no inner edges. An edge stops what comes from outside its block and lets through what comes
	 * from inside.
	 */
	public void setTerrain(int tileSize, byte[][] map, Stage[] nodes, boolean[][] sides, boolean[] round) {
		// The old terrain body goes first, so a second call replaces the edges instead of adding
		// to them.
		if (terrain != null) {
			solver.destroyBody(terrain);
		}
		// A default BodyDef makes a static body at the origin, so the edge points are world
		// points.
		terrain = solver.createBody(new BodyDef());
		for (int col = 0; col < map.length; col++) {
			for (int row = 0; row < map[col].length; row++) {
				int block = map[col][row];
				// Empty cells (-1) and indices without a node are skipped.
				if (block < 0 || block >= nodes.length) {
					continue;
				}
				Vector2[] p = nodes[block].getShape().getPoints();
				// Shape points are offsets from the cell's centre: with tileSize 16384, column 2
				// centres at 32768 + 8192 = 40960.
				int cx = col * tileSize + (tileSize >> 1);
				int cy = row * tileSize + (tileSize >> 1);
				for (int i = 0; i < p.length; i++) {
					if (!sides[block][i]) {
						continue;
					}
					Vector2 a = p[i];
					// The modulo closes the outline, joining the last point to the first.
					Vector2 b = p[(i + 1) % p.length];
					EdgeShape edge = new EdgeShape();
					edge.set(vec(cx + a.x, cy + a.y), vec(cx + b.x, cy + b.y));
					FixtureDef def = new FixtureDef();
					def.shape = edge;
					def.friction = round[block] ? 0.3f : 0.6f;
					// Stage is an Entity, so beginContact also reports contacts between an entity
					// and a terrain block's node.
					def.userData = nodes[block];
					terrain.createFixture(def);
				}
			}
		}
	}

	void addBody(Entity e) {
		// A body already made is kept, so a second call registers nothing twice.
		if (e.body != null) {
			return;
		}
		if (entityCount == entities.length) {
			Entity[] grown = new Entity[entityCount * 2];
			System.arraycopy(entities, 0, grown, 0, entityCount);
			entities = grown;
		}
		entities[entityCount++] = e;
		BodyDef def = new BodyDef();
		// Positions go to meters and the angle, with 16 fractional bits, to radians.
		def.position.set(toMeters(e.origin.x), toMeters(e.origin.y));
		def.angle = e.angle / 65536f;
		def.type = typeOf(e);
		e.body = solver.createBody(def);
		e.body.setUserData(e);
		addFixtures(e);
		// The sync values match the state just handed over, so the next step pushes nothing back;
		// velocity and spin sync start at zero, so a nonzero starting velocity or spin reaches the
		// body on the first step.
		e.syncX = e.origin.x;
		e.syncY = e.origin.y;
		e.syncAngle = e.angle;
		e.syncVX = e.syncVY = e.syncSpin = 0;
	}

	private void addFixtures(Entity e) {
		Vector2[] p = e.shape.getPoints();
		FixtureDef def = new FixtureDef();
		def.density = 1;
		def.friction = 0.5f;
		def.restitution = 0.2f;
		def.isSensor = e.sensor;
		def.filter.groupIndex = e.group;
		def.userData = e;
		// One point or a round shape becomes a circle of at least 512 fixed, one pixel; two points
		// an edge; three or more a polygon of the first 8 points at most, if twice its area
		// reaches 262144; anything else gets no fixture, leaving the body without a shape.
		if (e.shape.round || p.length == 1) {
			CircleShape c = new CircleShape();
			c.m_radius = toMeters(Math.max(e.shape.radius(), 512));
			def.shape = c;
		} else if (p.length == 2) {
			EdgeShape edge = new EdgeShape();
			edge.set(vec(p[0].x, p[0].y), vec(p[1].x, p[1].y));
			def.shape = edge;
		} else if (p.length > 2 && area(p) >= 262144L) {
			PolygonShape poly = new PolygonShape();
			Vec2[] v = new Vec2[Math.min(p.length, 8)];
			for (int i = 0; i < v.length; i++) {
				v[i] = vec(p[i].x, p[i].y);
			}
			poly.set(v, v.length);
			def.shape = poly;
		} else {
			return;
		}
		// With a mass given, the shape's mass at density 1 sets the density that makes the fixture
		// weigh e.mass: a unit mass of 0.5 and e.mass 2 give density 4.
		if (e.mass > 0) {
			MassData unit = new MassData();
			def.shape.computeMass(unit, 1);
			def.density = e.mass / unit.mass;
		}
		e.body.createFixture(def);
	}

	/** Takes a changed motion or shape of the entity into the solver. */
	void refreshBody(Entity e) {
		if (e.body == null) {
			return;
		}
		e.body.setType(typeOf(e));
		e.body.setAwake(true);
	}

	/** Builds the entity's collision shape again from its (changed) points. */
	void refreshShape(Entity e) {
		if (e.body == null) {
			return;
		}
		// Destroys the head of the fixture list until it is empty, since each destroy changes the
		// head.
		while (e.body.getFixtureList() != null) {
			e.body.destroyFixture(e.body.getFixtureList());
		}
		addFixtures(e);
	}

	/** Twice the area of the outline in fixed point squared; a sliver has none worth keeping. */
	private static long area(Vector2[] p) {
		// Shoelace sum: a right triangle with legs of 512 (one pixel) gives 262144, just enough
		// for addFixtures to keep it as a polygon.
		long a = 0;
		for (int i = 0; i < p.length; i++) {
			Vector2 q = p[(i + 1) % p.length];
			a += (long) p[i].x * q.y - (long) q.x * p[i].y;
		}
		return Math.abs(a);
	}

	/**
	 * FREE entities are dynamic, HELD ones kinematic, every other motion static.
	 */
	private static BodyType typeOf(Entity e) {
		return e.motion == Entity.FREE ? BodyType.DYNAMIC
				: e.motion == Entity.HELD ? BodyType.KINEMATIC : BodyType.STATIC;
	}

	void removeBody(Entity e) {
		// Counting down is needed because each removal moves the last entry into slot i, an entry
		// this loop has already checked.
		for (int i = springCount - 1; i >= 0; i--) {
			if (springs[i].first == e || springs[i].second == e) {
				removeSpring(springs[i]);
			}
		}
		for (int i = hingeCount - 1; i >= 0; i--) {
			if (hinges[i].first == e || hinges[i].second == e) {
				removeHinge(i);
			}
		}
		for (int i = 0; i < entityCount; i++) {
			if (entities[i] == e) {
				entities[i] = entities[--entityCount];
				entities[entityCount] = null;
				break;
			}
		}
		// Joints went first while both bodies still existed; clearing body lets addBody register
		// the entity again.
		if (e.body != null) {
			solver.destroyBody(e.body);
			e.body = null;
		}
	}

	/**
	 * Registers an entity that a joint names but the game never added, with an empty shape if it
	 * has none, which gives a body without fixtures.
	 */
	private org.jbox2d.dynamics.Body bodyOf(Entity e) {
		if (e.body == null) {
			e.world = this;
			if (e.shape == null) {
				e.shape = new Shape(null, false);
			}
			addBody(e);
		}
		return e.body;
	}

	public void addHinge(Hinge hinge) {
		if (hingeCount == hinges.length) {
			Hinge[] grown = new Hinge[hingeCount * 2];
			System.arraycopy(hinges, 0, grown, 0, hingeCount);
			hinges = grown;
		}
		hinges[hingeCount++] = hinge;
		RevoluteJointDef def = new RevoluteJointDef();
		def.bodyA = bodyOf(hinge.first);
		def.bodyB = bodyOf(hinge.second);
		def.localAnchorA.set(vec(hinge.getAnchorA().x, hinge.getAnchorA().y));
		def.localAnchorB.set(vec(hinge.getAnchorB().x, hinge.getAnchorB().y));
		// The two hinged bodies do not collide with each other.
		def.collideConnected = false;
		hinge.joint = solver.createJoint(def);
	}

	private void removeHinge(int index) {
		Hinge h = hinges[index];
		// A joint is destroyed only while both of its bodies still exist.
		if (h.joint != null && h.first.body != null && h.second.body != null) {
			solver.destroyJoint(h.joint);
		}
		h.joint = null;
		hinges[index] = hinges[--hingeCount];
		hinges[hingeCount] = null;
	}

	public void addSpring(Spring spring) {
		if (springCount == springs.length) {
			Spring[] grown = new Spring[springCount * 2];
			System.arraycopy(springs, 0, grown, 0, springCount);
			springs = grown;
		}
		springs[springCount++] = spring;
		// A length of 0 or less becomes the anchors' present distance clamped to
		// minLength..maxLength: distance 3000 with 1024 and 2048 gives 2048. No joint exists yet,
		// so setLength only stores it here.
		if (spring.getLength() <= 0) {
			Vector2 a = spring.getStart();
			Vector2 b = spring.getEnd();
			int distance = MathUtil.length(b.x - a.x, b.y - a.y);
			spring.setLength(Math.min(Math.max(distance, spring.getMinLength()), spring.getMaxLength()));
		}
		DistanceJointDef pull = new DistanceJointDef();
		pull.bodyA = bodyOf(spring.first);
		pull.bodyB = bodyOf(spring.second);
		pull.localAnchorA.set(vec(spring.getAnchorA().x, spring.getAnchorA().y));
		pull.localAnchorB.set(vec(spring.getAnchorB().x, spring.getAnchorB().y));
		// A soft pull towards the length at 3 Hz with 0.7 damping, while the rope joint below caps
		// how far apart the anchors get; both let the tied bodies still collide.
		pull.frequencyHz = 3;
		pull.dampingRatio = 0.7f;
		pull.collideConnected = true;
		spring.pull = (DistanceJoint) solver.createJoint(pull);
		RopeJointDef rope = new RopeJointDef();
		rope.bodyA = pull.bodyA;
		rope.bodyB = pull.bodyB;
		rope.localAnchorA.set(pull.localAnchorA);
		rope.localAnchorB.set(pull.localAnchorB);
		rope.collideConnected = true;
		spring.rope = (RopeJoint) solver.createJoint(rope);
		// Called again now that both joints exist, to hand the length and rope limit to them and
		// wake both bodies.
		spring.setLength(spring.getLength());
	}

	public void removeSpring(Spring spring) {
		for (int i = 0; i < springCount; i++) {
			if (springs[i] == spring) {
				if (spring.pull != null && spring.first.body != null && spring.second.body != null) {
					solver.destroyJoint(spring.pull);
					solver.destroyJoint(spring.rope);
				}
				spring.pull = null;
				spring.rope = null;
				springs[i] = springs[--springCount];
				springs[springCount] = null;
				return;
			}
		}
	}

	/** Removes every entity; the terrain stays. */
	public void clearBodies() {
		// Takes the last entity each time, so removeBody finds it at the end and its swap moves
		// nothing.
		while (entityCount > 0) {
			Entity e = entities[entityCount - 1];
			removeBody(e);
			e.world = null;
		}
	}

	public void clearHinges() {
		while (hingeCount > 0) {
			removeHinge(hingeCount - 1);
		}
	}

	public void clearSprings() {
		while (springCount > 0) {
			removeSpring(springs[springCount - 1]);
		}
	}

	/** One step of the simulation, then the contacts begun in it go to their entities. */
	public void step() {
		// Only what game code changed since the last sync is pushed, so the solver's own motion is
		// otherwise left alone; each change wakes the body.
		for (int i = 0; i < entityCount; i++) {
			Entity e = entities[i];
			org.jbox2d.dynamics.Body b = e.body;
			if (e.origin.x != e.syncX || e.origin.y != e.syncY || e.angle != e.syncAngle) {
				b.setTransform(vec(e.origin.x, e.origin.y), e.angle / 65536f);
				b.setAwake(true);
			}
			if (e.velocity.x != e.syncVX || e.velocity.y != e.syncVY) {
				b.setLinearVelocity(vec(e.velocity.x, e.velocity.y));
				b.setAwake(true);
			}
			if (e.spin != e.syncSpin) {
				b.setAngularVelocity(e.spin / 65536f);
				b.setAwake(true);
			}
		}
		// Cleared before stepping because beginContact fills the pairs during solver.step.
		touchCount = 0;
		solver.step(timeStep, velocityIterations, positionIterations);
		// maxSpeed is per step, the solver's velocity per second: 8192 fixed (16 pixels) per 1/60
		// s step gives 0.5 m / 0.0167 s, 30 m/s.
		float limit = toMeters(maxSpeed) / timeStep;
		for (int i = 0; i < entityCount; i++) {
			Entity e = entities[i];
			org.jbox2d.dynamics.Body b = e.body;
			Vec2 v = b.getLinearVelocity();
			if (v.length() > limit) {
				v.mulLocal(limit / v.length());
				b.setLinearVelocity(v);
			}
			// Casting truncates towards zero: 0.99999 m reads back as 16383, not 16384.
			e.origin.x = toFixed(b.getPosition().x);
			e.origin.y = toFixed(b.getPosition().y);
			e.angle = (int) (b.getAngle() * 65536);
			e.velocity.x = toFixed(v.x);
			e.velocity.y = toFixed(v.y);
			e.spin = (int) (b.getAngularVelocity() * 65536);
			// Only FREE bodies are held inside; the clamped position and zeroed velocity go back
			// into the solver so it does not undo them.
			if (e.motion == Entity.FREE && keepInside(e)) {
				b.setTransform(vec(e.origin.x, e.origin.y), b.getAngle());
				b.setLinearVelocity(vec(e.velocity.x, e.velocity.y));
			}
			// Synced after clamping, so the next step treats only later game changes as changes.
			e.syncX = e.origin.x;
			e.syncY = e.origin.y;
			e.syncAngle = e.angle;
			e.syncVX = e.velocity.x;
			e.syncVY = e.velocity.y;
			e.syncSpin = e.spin;
		}
		// Contacts are delivered only after every entity holds its new state, and each side hears
		// about the other.
		for (int i = 0; i < touchCount; i++) {
			touchA[i].onContact(touchB[i]);
			touchB[i].onContact(touchA[i]);
		}
	}

	/** Whether the entity is touching a solid body now. */
	boolean isTouching(Entity e) {
		if (e.body == null) {
			return false;
		}
		// Sensor contacts and contacts that preSolve disabled do not count as touching.
		for (org.jbox2d.dynamics.contacts.ContactEdge c = e.body.getContactList(); c != null; c = c.next) {
			Contact k = c.contact;
			if (k.isTouching() && k.isEnabled() && !k.getFixtureA().isSensor() && !k.getFixtureB().isSensor()) {
				return true;
			}
		}
		return false;
	}

	/** Stops a body at the bounds and the map's edges; true when it had left them. */
	private boolean keepInside(Entity e) {
		int left = bounds[0];
		int top = bounds[1];
		// The right and bottom limits are the nearer of the bounds and the map size; x = -100 with
		// left 0 becomes 0 and its x velocity 0.
		int right = Math.min(bounds[2], width);
		int bottom = Math.min(bounds[3], height);
		boolean out = false;
		if (e.origin.x < left || e.origin.x > right) {
			e.origin.x = e.origin.x < left ? left : right;
			e.velocity.x = 0;
			out = true;
		}
		if (e.origin.y < top || e.origin.y > bottom) {
			e.origin.y = e.origin.y < top ? top : bottom;
			e.velocity.y = 0;
			out = true;
		}
		return out;
	}

	public void beginContact(Contact contact) {
		Object a = contact.getFixtureA().getUserData();
		Object b = contact.getFixtureB().getUserData();
		// Only pairs whose fixtures both carry an Entity are kept, up to 64 per step.
		if (a instanceof Entity && b instanceof Entity && touchCount < touchA.length) {
			touchA[touchCount] = (Entity) a;
			touchB[touchCount++] = (Entity) b;
		}
	}

	public void endContact(Contact contact) {
	}

	/** A terrain edge holds only what is on its outer side (the side its normal points to). */
	public void preSolve(Contact contact, Manifold oldManifold) {
		Fixture edge = contact.getFixtureA();
		Fixture other = contact.getFixtureB();
		// Finds which fixture, if any, belongs to the terrain body; contacts between other bodies
		// are left as they are.
		if (edge.getBody() != terrain) {
			edge = contact.getFixtureB();
			other = contact.getFixtureA();
		}
		if (edge.getBody() != terrain) {
			return;
		}
		EdgeShape s = (EdgeShape) edge.getShape();
		Vec2 c = other.getBody().getWorldCenter();
		// (dy, -dx) of the edge from vertex1 to vertex2: for (0,0) to (1,0) the normal is (0,-1),
		// so a centre at y = -0.5 gives 0.5 and collides, while one at y = 0.5 gives -0.5 and
		// passes through for this step.
		float nx = s.m_vertex2.y - s.m_vertex1.y;
		float ny = s.m_vertex1.x - s.m_vertex2.x;
		if ((c.x - s.m_vertex1.x) * nx + (c.y - s.m_vertex1.y) * ny < 0) {
			contact.setEnabled(false);
		}
	}

	public void postSolve(Contact contact, ContactImpulse impulse) {
	}

	static float toMeters(int fixed) {
		return fixed / FIXED_PER_METER;
	}

	static int toFixed(float meters) {
		return (int) (meters * FIXED_PER_METER);
	}

	private static Vec2 vec(int x, int y) {
		return new Vec2(toMeters(x), toMeters(y));
	}
}
