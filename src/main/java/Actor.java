import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An object of a level: placed by the level or by the player, held in place while the player
 * sets up, and from the start of the run falling, collected, activated or just in the way, as
 * its type's data (ObjectData) says.
 */
public abstract class Actor extends Entity {
	/** Per type: stands on its spawn point, is a Beam, has been met on a won level. */
	public static boolean[] alignBottom;
	public static boolean[] isBeam;
	public static boolean[] seen;
	/** Per type: the collision outline; each actor works on its own copy. */
	public static Shape[] shapes;
	/** Drawing points are bytes of 2 pixels: scaled by ZOOM / 1024 into fixed point. */
	static final int ZOOM = 1 << 20;

	protected final GameScreen screen;
	protected final byte type;
	protected final int linkId;
	private boolean active;
	private boolean locked;
	private byte status;
	private int statusTicks;
	/** Taken by the hero: no longer drawn or touched. */
	protected boolean collected;
	private boolean hit;

	protected Actor(GameScreen screen, byte type, int linkId) {
		this.screen = screen;
		this.type = type;
		this.linkId = linkId;
		// Each actor copies the type's points, so moving or turning its shape leaves shapes[type]
		// as it is.
		Vector2[] base = shapes[type].getPoints();
		Vector2[] own = new Vector2[base.length];
		for (int i = 0; i < base.length; i++) {
			own[i] = new Vector2(base[i].x, base[i].y);
		}
		shape = new Shape(own, shapes[type].round);
		// Collectables and exits are sensors, and Ball.touched ignores sensors when it counts
		// contact.
		sensor = (ObjectData.flags[type] & (ObjectData.COLLECT | ObjectData.EXIT)) != 0;
	}

	public byte getType() {
		return type;
	}

	public int getLinkId() {
		return linkId;
	}

	/** Puts the actor into the level's world at position, turned by direction. */
	public void place(Vector2 position, int direction) {
		origin.set(position);
		angle = direction;
		init(screen.world, shape);
	}

	/** Whether the player may move or remove it while setting up. */
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/** A locked actor stays where it is when the run starts. */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
		statusTicks = 20;
	}

	/** While selected, the held keys move it through GameScreen.moveActor. */
	public void select() {
		Vector2 to = new Vector2(origin.x, origin.y);
		if (screen.moveActor(to, shape.getBounds(), this)) {
			origin.set(to);
		}
	}

	public void update() {
		// A placed stock item shows its placing marker for a moment.
		if (status == 3 && --statusTicks <= 0) {
			status = 0;
		}
	}

	/** The run starts: falling types are let go, activatable ones wait for fire. */
	public void beginPlay() {
		int f = ObjectData.flags[type];
		if ((f & ObjectData.FALLS) != 0 && !locked) {
			setMotion(FREE);
		}
		if ((f & ObjectData.ACTIVATE) != 0 && !collected) {
			status = 5;
		}
	}

	/**
	 * Fire near it during the run: it pushes the hero's parts within 200 pixels away from
	 * itself, counts for the hero, and is spent.
	 */
	public void activate() {
		// Only an actor readied by beginPlay() acts, and only once, since status drops to 0 here.
		if (status != 5) {
			return;
		}
		status = 0;
		Ball hero = screen.hero[0];
		for (int i = 0; i < hero.parts.length; i++) {
			BallPart part = hero.parts[i];
			if (part == null) {
				continue;
			}
			Vector2 push = part.origin.minus(origin);
			long d = push.length();
			// 102400 is 200 pixels at 512 units per pixel. The d > 0 check keeps a part sitting on
			// the origin from dividing by zero.
			if (d > 0 && d < 102400) {
				push.scale((int) ((900L << 19) / d));
				part.velocity.add(push);
			}
		}
		hero.keys++;
		hero.addPoints(this);
		screen.startFlash(origin);
		screen.spawnDebris(origin.x >> 9, origin.y >> 9, 0, 600, (byte) 1);
		playSound();
	}

	/** The hero touched it. */
	void touchedBy(Ball hero) {
		int f = ObjectData.flags[type];
		if (collected) {
			return;
		}
		// An exit takes precedence over collecting. A plain object counts one hit per actor, and
		// only during the run.
		if ((f & ObjectData.EXIT) != 0) {
			hero.reachExit(this);
		} else if ((f & ObjectData.COLLECT) != 0) {
			collected = true;
			status = 0;
			hero.collect(this);
			screen.spawnDebris(origin.x >> 9, origin.y >> 9, 0, 300, (byte) 2);
			playSound();
			// Removing the body stops further contacts; world is null for an actor that was never
			// placed.
			if (world != null) {
				world.removeBody(this);
			}
		} else if (!hit && screen.isPlaying()) {
			hit = true;
			hero.hits++;
			hero.addPoints(this);
			screen.spawnDebris(origin.x >> 9, origin.y >> 9, 0, 400, (byte) 0);
			playSound();
		}
	}

	protected void onContact(Entity other) {
		if (other instanceof BallPart) {
			touchedBy(((BallPart) other).owner);
		}
	}

	private void playSound() {
		if (SlotGameCanvas.soundOn && ObjectData.sound[type] >= 0) {
			SoundManager.play(ObjectData.sound[type], 1);
		}
	}

	public Vector2 getCenter() {
		return origin;
	}

	public void paint(Graphics g) {
		if (collected) {
			return;
		}
		int tint = active && !screen.isPlaying() ? 0xFFFFFF : 0xE0E0E0;
		int[][][] d = ObjectData.drawing[type];
		if (d != null && d.length > 0) {
			screen.drawPolygons(g, d, origin, angle, tint, ZOOM, ZOOM);
		} else {
			// No drawing of its own: the outline in the type's colour.
			Vector2[] p = shape.getPoints();
			g.setColor(ObjectData.colour[type]);
			// This draws a fan of triangles from the first point, converting fixed point to pixels
			// with >> 9.
			for (int i = 1; i + 1 < p.length; i++) {
				g.fillTriangle((origin.x + p[0].x) >> 9, (origin.y + p[0].y) >> 9, (origin.x + p[i].x) >> 9,
						(origin.y + p[i].y) >> 9, (origin.x + p[i + 1].x) >> 9, (origin.y + p[i + 1].y) >> 9);
			}
		}
	}

	/** The layout snapshot: place, turn and the player's flags. */
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(origin.x);
		out.writeInt(origin.y);
		out.writeInt(angle);
		out.writeBoolean(active);
		out.writeBoolean(locked);
	}

	public void load(DataInputStream in) throws IOException {
		Vector2 at = new Vector2(in.readInt(), in.readInt());
		int turn = in.readInt();
		active = in.readBoolean();
		locked = in.readBoolean();
		// Fields are read in the order save() writes them. place() also puts the actor back into
		// the world, so load restores a working actor.
		place(at, turn);
	}
}
