/*
 * Runs one level of a physics puzzle: it reads the level from a resource, builds a World with tile
 * terrain and actors, lets the player place and move actors while the simulation is idle, then
 * steps the simulation while the ball runs, and paints the world, HUD, bottom item bar and message
 * dialogs. A byte state machine connects everything: handlers and callers write nextState, and
 * update() first steps the world in the play and edit states and then moves to the pending state
 * through applyState. Key and pointer handlers set held-direction flags that moveActor and
 * updateCamera read each frame. start() must run before update or paint; it reads level data, then
 * terrain and links, then builds actors or restores a snapshot. The edit layout is serialized into
 * saveData when play begins, and actor picks made during play can be recorded to savedBytes and
 * replayed later. Many fields are static and shared by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {
	private SlotGameCanvas game;
	/**
	 * Number of simulation substeps run per update() call; frame-based timers such as animTick,
	 * bannerTimer, float-text life and debris life advance by this amount per drawn frame, so
	 * their lengths count in substeps.
	 */
	public static int scale = 2;

	/**
	 * Set by showEndMessage to its mode and to 5 by the unseen-object hint in saveAndExit; in
	 * state 9 a confirm with 5 calls saveAndExit again, 1 sets showMessage, and any other value
	 * goes to the stats screen.
	 */
	private byte menuAction = -1;
	boolean showMessage = false;
	/**
	 * State codes as used here: 0 restarts, 1 idle before play, 2 playing, 3 item bar, 4 moving
	 * the selected actor, 5 actor menu, 6 free camera, 7 message box, 8 entered after a message
	 * box and by requestMenu, 9 end-of-level message.
	 */
	byte state;
	/**
	 * Written by input handlers and helpers; update() compares it with state after each tick and
	 * calls applyState when they differ.
	 */
	byte nextState;
	/**
	 * A second state applied right after nextState in the same update; keyEvent sets it to 3 when
	 * restarting after the game is completed, and start() resets it to -1.
	 */
	private byte queuedState;
	/**
	 * Set when the world behind a message box has to be drawn again.
	 */
	boolean redraw = false;
	/**
	 * Counts play substeps while the hero is in mode 0 or in mode 1 with subMode 2; reaching 166
	 * sets finished and ends the tick loop.
	 */
	private int stuckTicks;
	/**
	 * Idle timer during play: it rises by one per substep and is reset to 0 while the hero moves
	 * faster than speed 4 and finished is false; at 142 the run ends through saveAndExit. The time
	 * bar shows 142 minus this value.
	 */
	public int stateTicks;
	/**
	 * Play substeps since play began; recorded picks are keyed to this value, and level 0 ends
	 * itself once it passes 211.
	 */
	public int frameCount;
	/**
	 * Effect id waiting to be triggered by update(), -1 when none; 16 marks the end sequence and
	 * is never triggered from update.
	 */
	public byte levelResult;
	/**
	 * True while savedBytes is being replayed: picks then come from recordIn at their stored frame
	 * and key-driven picks are ignored.
	 */
	public boolean recording = false;
	/**
	 * Once true the idle timer no longer resets on hero speed, and the time bar stays visible with
	 * a zero score.
	 */
	private boolean finished = true;
	/**
	 * Set by restart when a fresh load was asked to play; start() then clears levelResult so the
	 * level's opening effect is not replayed.
	 */
	private boolean restartPending = false;

	/**
	 * Time bar layout in pixels: side margin beyond the image 15 width, gap above the screen
	 * bottom, and bar height.
	 */
	private static int barMargin;
	private static int barGap;
	private static int barHeight;

	/**
	 * Key states.
	 */
	private boolean moveLeft;
	private boolean moveRight;
	private boolean moveUp;
	private boolean moveDown;

	/**
	 * Free-camera pan per held key per frame: 20 * 2 = 40 pixels.
	 */
	private static final int keyStep;
	/**
	 * Easing factor: a step is the remaining distance times this value, shifted right by 10. 1024
	 * * 2 / 8 = 256 gives a quarter of the distance per frame.
	 */
	private static final int camSpeedSmall;
	/**
	 * Default cap on the easing product; 40960 >> 10 caps a step at 40 pixels.
	 */
	private static final int camSpeedMid;
	/**
	 * Easing factor when chasing a touch point: 512 gives half the remaining distance per frame.
	 */
	private static final int camSpeedFast;
	/**
	 * Cap for touch chasing: 26624 >> 10 limits a step to 26 pixels.
	 */
	private static final int camLimitFast;

	/**
	 * Camera top-left in screen pixels, clamped to the map by updateCamera.
	 */
	private int cameraX;
	private int cameraY;
	public boolean cameraLocked = false;

	/**
	 * Visible area in world units (pixels shifted left 9): left, top, right, bottom. Culling of
	 * actors, heroes, springs and nearest-target search test against it.
	 */
	public static int[] viewRect;

	/**
	 * The point which the camera was touched. -1 if the camera wasn't touched.
	 */
	private int touchX = -1;
	/**
	 * The y location of the touch.
	 */
	private int touchY = -1;

	/**
	 * Map size in 64-pixel tiles; pixel size is the count shifted left 6 and world size the count
	 * shifted left 15.
	 */
	private int mapCols;
	private int mapRows;
	/**
	 * Tile row where the ground strip ends; drawWorld places the sky and ground images above it.
	 */
	private int groundRow;

	/**
	 * Shared terrain tile set of 22 entries built by loadLevel; the shape, per-edge flags and
	 * rounding flag at each index are passed together to world.setTerrain.
	 */
	private static Stage[] blockNodes;
	private static Shape[] blockShapes;
	private static boolean[][] blockSides;
	private static boolean[] blockRound;

	/**
	 * Tile map for this level; drawWorld walks its target toward the camera centre before drawing
	 * it.
	 */
	private TileMap mapView;
	/**
	 * Image ids, the level file's byte plus 6 for the sky and plus 7 for the ground strip.
	 */
	private byte skyImage;
	private byte groundImage;
	/**
	 * The Physics system.
	 */
	public World world;
	/**
	 * Empty stage used as the other end of hinges and springs whose saved index is not an actor.
	 */
	private Stage rootNode;
	/**
	 * Physic constants.
	 */
	private int gravity = 25000;
	/**
	 * Our main actor.
	 */
	public Ball[] hero;
	/**
	 * The list of actors.
	 */
	public Actor[] actors;
	/**
	 * The number of actors in the level.
	 */
	public int actorCount;
	/**
	 * Used to store walls and their counts.
	 */
	private int[][] wallData;
	/**
	 * The number of walls.
	 */
	private int wallCount;
	/**
	 * Generates unique ids for every actor.
	 */
	private int idCounter;
	/**
	 * The currently selected actor index.
	 */
	public int selected;
	/**
	 * The actor that the camera is focused on.
	 */
	public int focused;
	/**
	 * The higher the number - the quicker the move.
	 */
	private int inputHold;
	/**
	 * The index of the actor paired with the focused one.
	 */
	private int pickIdx;
	/**
	 * The movement constraints of the focused actor and its pair.
	 */
	private int[] levelBounds;
	/**
	 * Indices into Vertex.vertices read from the level header; readLinks turns them into world
	 * coordinates in levelBounds.
	 */
	private int focusMinVertex;
	private int focusMaxVertex;
	private int pairMinVertex;
	private int pairMaxVertex;
	/**
	 * The number of active actors the player has available.
	 */
	private int activeCount;
	/**
	 * The index of the actor that is potentially going to be controlled.
	 */
	private int nearestIdx;
	/**
	 * The target animation frame.
	 */
	private int animFrame = 0;
	/**
	 * Counts up by scale each cursor draw; the cursor frame advances once it passes 3, every
	 * second draw at scale 2.
	 */
	private int animTick = 0;
	/**
	 * The valid movement directions.
	 */
	private int dirMask;
	/**
	 * A score at or above this ends the run at once and shows end message mode 4.
	 */
	private static int winScore;

	/**
	 * Level Data
	 */
	public Actor exitActor;
	public int minGems;
	public int minKeys;
	public int minStars;
	public int minDistance;
	public int minHeight;
	public int minBounces;
	public int minHits;
	public int minAirTime;
	public int minScore;
	public boolean hasExit;
	/**
	 * The points of the path the ball follows.
	 */
	private int[] linkData;
	/**
	 * Path type read from the level, -1 when the level has no path; otherwise the hero follows
	 * linkData when play starts.
	 */
	private byte pathMode = -1;
	/**
	 * A lift spring.
	 */
	public Spring liftJoint;
	/**
	 * The body that controls the swing.
	 */
	private Body pivotBody;
	/**
	 * The pillar (type 34), the beam of type 35 and the beam of type 36 that make up the swing
	 * together with pivotBody.
	 */
	public Body leftPillar;
	public Beam rightPillar;
	private Beam leftBeam;
	/**
	 * The scale used for locked bodies.
	 */
	public Vector2 mapScale;
	/**
	 * The base shape that should be updated.
	 */
	private Vector2[] baseShape;

	/**
	 * The texture id's that match their types
	 */
	private static final int[] itemIcons;

	/**
	 * The height of the menu bar.
	 */
	private static int bottomBarH;
	/**
	 * The menu horizontal margin.
	 */
	private static int menuMarginX;
	/**
	 * The menu item width.
	 */
	private static int itemHeight;
	/**
	 * Offset from an item's centre to the bottom-right corner where its count is drawn.
	 */
	private static int textInset;
	/**
	 * The gap between menu items.
	 */
	private static int itemGap;
	/**
	 * Ticks the cursor blinks after a choice.
	 */
	private static int moveDelay;
	/**
	 * The arrow margin.
	 */
	private static int arrowMargin;
	/**
	 * The arrow padding.
	 */
	private static int arrowPad;

	/**
	 * => 0=type, 1=item, 2=disabled, 3=data
	 */
	private static byte[][] menuRows;
	/**
	 * The number of items in the menu.
	 */
	private int itemCount;
	/**
	 * The row the cursor is at.
	 */
	private int itemCursor;
	/**
	 * True if the cursor is blinking.
	 */
	private boolean cursorBlink;
	/**
	 * The number of ticks until the cursor is no longer flashing.
	 */
	private int blinkTimer;
	/**
	 * The number items that can be displayed before menu starts scrolling.
	 */
	private int maxRows;
	/**
	 * The number items that can be displayed when scrolling.
	 */
	private int visibleItems;
	/**
	 * The first row drawn.
	 */
	private int scrollTop;
	/**
	 * True if the menu is allowed to scroll.
	 */
	private boolean scrolling;

	/**
	 * Dialog geometry, doubled in the static block; showText and showPicture combine these into
	 * the panel rectangle.
	 */
	private static int dlgBaseH;
	private static int dlgMarginX;
	private static int dlgMarginY;
	private static int dlgTextInset;
	private static int dlgPad;
	private static int dlgIconInset;

	/**
	 * The remaining slide offset of the dialog box.
	 */
	private int dlgScroll = 0;
	/**
	 * The resting Y of the dialog box.
	 */
	private int dlgBaseY = 0;
	/**
	 * 0 draws image 140 at the right of the dialog top, any other value draws image 139 at the
	 * left.
	 */
	private byte dlgIcon;
	/**
	 * Inner dialog height: dlgBaseH less dlgPad on both sides.
	 */
	private int dlgHeight;
	/**
	 * The menu being displayed in a message.
	 */
	private MenuList menuPanel;

	/**
	 * Pixels a float text rises per substep.
	 */
	private static int floatSpeed;
	/**
	 * The number of ticks that the floatText lasts before being removed.
	 */
	private static int lifeTicks;
	/**
	 * The ring buffer for the float text display.
	 */
	private static int[][] textFloats;
	/**
	 * Ring buffer indices into textFloats; head is the oldest live entry and tail the next free
	 * slot, so head equal to tail means empty.
	 */
	private int floatHead;
	private int floatTail;

	/**
	 * The mapping between the mode text and the difficulty.
	 */
	private static int[] modeTextIds;
	/**
	 * Index into modeTextIds for the banner; 5 shows a fixed text instead.
	 */
	private byte difficulty;
	/**
	 * Banner animation clock, -1 when no banner is shown.
	 */
	private int bannerTimer;
	/**
	 * Current frame of the four-frame flash image, -1 when idle.
	 */
	private int flashFrame;
	private Vector2 flashPos = new Vector2();
	/**
	 * False from play start until saveForContinue or a replay marks it; guards saveForContinue so
	 * the continue slot is written once per play.
	 */
	private boolean resumeReady = true;
	/**
	 * Serialized edit layout (focus, lift length, hero parts, actors, hinges, springs, walls),
	 * built in keyEvent when play starts and read back by restoreSave.
	 */
	private byte[] saveData;

	/**
	 * Play record: a short length and the saveData bytes, followed by (short frame, byte actor
	 * index) pairs for each pick.
	 */
	public static byte[] savedBytes;
	private DataInputStream recordIn;
	private DataOutputStream recordOut;
	private ByteArrayOutputStream recordBuffer;
	private int recordTick;
	/**
	 * Frame and actor slot of the next recorded pick; recordTick stays -1 once the stream runs
	 * out, so no frame matches.
	 */
	private int recordSlot;

	/**
	 * Toggled by a fixed seven-key sequence in keyHistory, which also starts the difficulty 5
	 * banner.
	 */
	public static boolean secretUnlocked;
	private static int[] keyHistory;

	/**
	 * Fixed at start(): true when a snapshot exists, choosing restoreSave over buildActors.
	 */
	private boolean hasSaveData;
	/**
	 * Six bytes per linked actor from the level file: [1] start vertex, [2] type, [3] end vertex,
	 * [4] mode (1 focus, 2 locked), [5] non-zero when inactive.
	 */
	private byte[][] pairRows;
	/**
	 * Used when setting up the level, stores type|x|y|mode|inactive
	 */
	private int[][] actorRows;

	/**
	 * Shared scratch vectors; their contents only hold until the next call that uses them.
	 */
	private static Vector2 tmpVec;
	private static Vector2 tmpVec2;
	private static Vector2 tmpVec3;
	/**
	 * Scratch points for drawPolygons, so a shape may have at most 32 points.
	 */
	private static Vector2[] pathPoints;
	private static Rotation rotation;
	private static int[] extraIds;

	/**
	 * Debris colours per debris kind; a piece picks one index at spawn.
	 */
	private static final int[][] paletteColors;
	/**
	 * Per debris kind: [0] pieces per spawn, [1] starting life, [2] size in pixels, [3] and [4]
	 * ranges of the random x and y spawn offsets.
	 */
	private static final byte[][] debrisSpec;
	private Random random = null;

	/**
	 * Debris objects
	 */
	private static short[][] debrisPos;
	private static int[][] debrisVel;
	private static byte[][] debrisData;
	private boolean debrisActive = false;

	/**
	 * Bounds handed to world.setBounds: left and top 0, right and bottom Integer.MAX_VALUE.
	 */
	private static int[] worldBounds;

	/**
	 * Lift spring length restored from a snapshot; keyEvent writes -1 when there is no lift.
	 */
	private int savedFrame;

	/**
	 * Item bar drag: where the drag began, the scroll offset then, whether it scrolled, and
	 * whether the press hit a scroll arrow so the release is ignored.
	 */
	private boolean dragging;
	private boolean dragMoved;
	private int dragStartX;
	private int dragStartScroll;
	private boolean scrollTapped;

	/**
	 * Position before moveActor applied keys, used to tell whether anything moved.
	 */
	private static Vector2 lastPos;

	static {
		barMargin = 10;
		barGap = 4;
		barHeight = 32;
		// These are computed with scale = 2 because that static initializer runs first.
		keyStep = 20 * scale;
		camSpeedSmall = 1024 * scale / 8;
		camSpeedMid = 20480 * scale;
		camSpeedFast = 1024 * scale / 4;
		camLimitFast = 13312 * scale;
		viewRect = new int[4];
		winScore = 10000000;
		// Icons for item bar rows by row type 0 to 6.
		itemIcons = new int[]{30, 34, 33, 32, 29, 31, 37};

		bottomBarH = 46;
		menuMarginX = 10;
		itemHeight = 29;
		textInset = itemHeight / 2;
		itemGap = 7;
		moveDelay = 10;
		arrowMargin = 8;
		arrowPad = 2;
		// Every menu size is doubled here: bottomBarH 92, menuMarginX 20, itemHeight 58, textInset
		// 14 becomes 28, itemGap 14, moveDelay 20, arrowMargin 16, arrowPad 4.
		bottomBarH = bottomBarH * 20 / 10;
		menuMarginX = menuMarginX * 20 / 10;
		itemHeight = itemHeight * 20 / 10;
		textInset = textInset * 20 / 10;
		itemGap = itemGap * 20 / 10;
		moveDelay = moveDelay * 20 / 10;
		arrowMargin = arrowMargin * 20 / 10;
		arrowPad = arrowPad * 20 / 10;

		// Item bar rows: [0] type (-1 separator, -2 inventory wall), [1] slot frame kind, [2] 1
		// when disabled, [3] wall index for -2 rows.
		menuRows = new byte[30][4];

		dlgBaseH = 80;
		dlgMarginX = 4;
		dlgMarginY = 4;
		dlgTextInset = 21;
		dlgPad = 9;
		dlgIconInset = 4;
		// Doubled dialog sizes: base height 160, margins 8, text inset 42, padding 18, icon inset
		// 8.
		dlgBaseH = 20 * dlgBaseH / 10;
		dlgMarginX = 20 * dlgMarginX / 10;
		dlgMarginY = 20 * dlgMarginY / 10;
		dlgTextInset = 20 * dlgTextInset / 10;
		dlgPad = 20 * dlgPad / 10;
		dlgIconInset = 20 * dlgIconInset / 10;

		floatSpeed = 4;
		lifeTicks = 60;
		textFloats = new int[7][4];
		// The last entry is -1 because drawHud uses a literal text for difficulty 5.
		modeTextIds = new int[]{39, 40, 41, 42, 43, -1};
		secretUnlocked = false;
		keyHistory = new int[10];
		tmpVec = new Vector2();
		tmpVec2 = new Vector2();
		tmpVec3 = new Vector2();
		pathPoints = new Vector2[32];
		rotation = new Rotation();
		// Image ids for shapes of kind 3; readShape stores extraIds[index] as the image.
		extraIds = new int[]{86};
		paletteColors = new int[][]{{12632256, 10526880}, {16776960, 16777215}, {16776851, 16777157},
				{9771803, 12067362, 11610409}};
		debrisSpec = new byte[][]{{2, 20, 2, 4, 2}, {2, 50, 1, 2, 1}, {2, 20, 1, 3, 3}, {15, 70, 2, 3, 5}};
		debrisPos = new short[40][2];
		debrisVel = new int[40][4];
		debrisData = new byte[40][3];
		worldBounds = new int[4];
		lastPos = new Vector2();
	}

	private void initRandom() {
		// Fixed seed so the debris looks the same on every run
		this.random = new Random();
		// Clears the life and kind of all forty slots so no debris from a previous run is drawn.
		this.random.setSeed(45648169L);
		for (int i = 0; i < 40; i++) {
			debrisData[i][0] = 0;
			debrisData[i][1] = 0;
		}
		this.debrisActive = false;
	}

	/**
	 * Fills free slots (life 0) in index order until debrisSpec[id][0] pieces are placed or all
	 * forty slots are checked, so fewer appear when slots are busy. Kind 3 gives 15 pieces with
	 * life 70 and x offsets from -2 to 2, y from -4 to 4.
	 */
	public final void spawnDebris(int x, int y, int xv, int yv, byte id) {
		int count = 0;
		for (int d = 0; d < 40; d++) {
			if (debrisData[d][0] == 0) {
				// Random.nextInt() can be negative, so the remainder spreads offsets both ways,
				// from -(n-1) to n-1 pixels before the shift to world units.
				debrisVel[d][0] = (this.random.nextInt() % debrisSpec[id][3]) << 9;
				debrisVel[d][1] = (this.random.nextInt() % debrisSpec[id][4]) << 9;
				debrisVel[d][2] = xv;
				debrisVel[d][3] = yv;

				debrisPos[d][0] = (short) ((debrisVel[d][0] >> 9) + x);
				debrisPos[d][1] = (short) ((debrisVel[d][1] >> 9) + y);

				// Bit 7 marks the first phase that drawWorld uses; the life values in debrisSpec
				// fit in the low seven bits.
				debrisData[d][0] = (byte) (0x80 | debrisSpec[id][1]);
				debrisData[d][1] = id;
				debrisData[d][2] = (byte) (Math.abs(this.random.nextInt()) % paletteColors[id].length);
				count++;
				if (count == debrisSpec[id][0]) {
					break;
				}
			}
		}
		this.debrisActive = true;
	}

	/**
	 * Creates a new instance of GameScreen
	 */
	public GameScreen(SlotGameCanvas game) {
		this.game = game;

		// Init empty root stage
		this.rootNode = new Stage();
		this.rootNode.init(null, null);
		// Writes plus and minus 10240 into the array returned by getBounds, 20 pixels each way in
		// world units.
		int[] limits = this.rootNode.getShape().getBounds();
		limits[0] = -10240;
		limits[1] = -10240;
		limits[2] = 10240;
		limits[3] = 10240;

		// pathPoints is static, so its vectors are created here and reused by every drawPolygons
		// call.
		for (int i = 0; i < pathPoints.length; i++) {
			pathPoints[i] = new Vector2();
		}

		// A new screen starts with no play record.
		savedBytes = null;
	}

	/**
	 * keepWorld means a restart that keeps world, terrain and links; playback turns on playback from
	 * savedBytes. The order matters: the level data must be read before the terrain and the links,
	 * and the actors built before the lift or the swing is attached. Every exception is swallowed,
	 * so a bad level leaves a partly built screen.
	 */
	public final boolean start(boolean keepWorld, boolean playback) {
		EffectManager.init(this);
		try {
			this.recording = playback;
			if (this.recording) {
				try {
					// The record begins with a short length and the snapshot bytes, then
					// readRecordHeader reads the first pick so update() can replay it at its
					// frame.
					this.recordIn = new DataInputStream(new ByteArrayInputStream(savedBytes));
					short num = this.recordIn.readShort();
					this.saveData = null;
					this.saveData = new byte[num];
					this.recordIn.readFully(this.saveData, 0, num);
					readRecordHeader();
				} catch (Exception exce) {
				}
			}
			// A snapshot can come from playback or be left in saveData by keyEvent or readSave;
			// this flag then picks restoreSave over buildActors and stops readLevel from keeping
			// actor rows.
			hasSaveData = this.saveData != null;
			this.state = 1;
			this.nextState = 1;
			this.queuedState = -1;
			this.liftJoint = null;
			this.pivotBody = null;
			this.leftPillar = null;
			this.leftBeam = null;
			this.rightPillar = null;
			this.exitActor = null;
			Beam.cooldown = 0;
			this.frameCount = 0;
			this.nearestIdx = -1;
			this.focused = -1;
			this.pickIdx = -1;
			SlotGameCanvas.endRequested = false;
			this.cameraLocked = false;
			this.touchX = -1;
			this.touchY = -1;
			this.showMessage = false;
			this.finished = false;
			Ball.firstRun = true;
			this.floatHead = 0;
			this.floatTail = 0;
			this.bannerTimer = -1;
			this.flashFrame = -1;
			initRandom();
			// A restart that keeps the world reuses this World, whose bodies, hinges and springs
			// stop(true) already cleared.
			if (!keepWorld) {
				world = new World();
				world.configure((byte) 0, 102, 164709, 40);
				world.setGravity(new Vector2(0, gravity));
				world.setIterations(2);
			}
			if (!keepWorld) {
				// loadLevelData must run before readLinks because it sets the vertex indices and
				// the path indices that readLinks converts.
				loadLevelData();
			}
			// hero[0] is filled by readLevel when it meets the player record (type 0); later steps
			// use it without a check.
			this.hero = new Ball[1];
			this.mapView = new TileMap(this, SlotGameCanvas.level);
			TileMap.setViewport(480, SlotGameCanvas.screenHeight);

			if (!keepWorld) {
				buildTerrain();
			}
			if (!keepWorld) {
				readLinks();
			}
			// Without a snapshot the actors come from the rows the level file supplied; with one,
			// restoreSave destroys whatever exists and rebuilds from the snapshot.
			if (!hasSaveData) {
				buildActors();
			}
			// The hero gets control 2 before restoreSave so restored parts start from that
			// setting.
			hero[0].setControl((byte) 2);
			if (hasSaveData) {
				restoreSave();
			}

			// A focused lift (type 6) is hung from hero part 6 by a new spring; a snapshot
			// restores the spring length so the lift keeps its edited height.
			if ((this.focused != -1) && (this.actors[this.focused].getType() == 6)) {
				Body lb = (Body) this.actors[this.focused];
				BallPart part = this.hero[0].parts[6];
				Vector2 lx = new Vector2(0, 12288);
				Vector2 lx1 = new Vector2(-4096, 5120);
				this.liftJoint = new Spring(lb, part, lx, lx1, 5120, 35840, 20480);
				this.world.addSpring(this.liftJoint);
				if (this.hasSaveData) {
					this.liftJoint.setLength(this.savedFrame);
				}
				this.hero[0].setAction((byte) 5);
			}
			// mapScale is the absolute span between vertices 0 and 2 of the pivot shape as built;
			// updateSwing rescales Body.shapes[33]'s points by the pivot-to-pillar offset relative
			// to it.
			if (this.pivotBody != null) {
				Vector2[] vec = this.pivotBody.getShape().getPoints();
				this.mapScale = vec[0].minus(vec[2]).absolute();
				this.baseShape = Body.shapes[33].getPoints();
				this.hero[0].setAction((byte) 0);
				updateSwing();
			}
			linkActors();
			if (this.focused != -1) {
				this.actors[this.focused].setActive(false);
			}
			updateFocusPair();
			this.actorRows = null;
			this.pairRows = null;
			selectIndex(this.focused);
			// Recounted here because restoreSave builds actors without touching activeCount.
			this.activeCount = 0;
			for (int i = 0; i < this.actorCount; i++) {
				if (this.actors[i].isActive()) {
					this.activeCount += 1;
				}
			}
			// On a first start the levelResult byte from the level file stays set and update()
			// triggers it once; restarts and playMode 2 clear it.
			if ((keepWorld) || (this.restartPending) || (game.playMode == 2)) {
				this.restartPending = false;
				this.levelResult = -1;
			}
			// Snaps the camera without easing and moves the tile map target to the view centre at
			// once.
			updateCamera(true);
			resetCameraLimits();
			this.mapView.setTarget(this.cameraX + 240, this.cameraY + SlotGameCanvas.centerY);
		} catch (Exception exception) {
		}
		System.gc();
		SlotGameCanvas.clearInputQueue();
		resetInput();
		return true;
	}

	/**
	 * Leaves the last actor of type 40 in exitActor, or null when there is none.
	 */
	private void linkActors() {
		this.exitActor = null;
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i].getType() == 40) {
				this.exitActor = this.actors[i];
			}
		}
	}

	/**
	 * Builds the shared terrain block shapes.
	 */
	public static void loadLevel() {
		blockNodes = new Stage[22];
		blockShapes = new Shape[blockNodes.length];
		blockSides = new boolean[blockNodes.length][];
		blockRound = new boolean[blockNodes.length];
		// Corner points in pixels around the tile centre; MathUtil.toFixed converts each array
		// before it becomes a Shape. The 13 arrays cover the full square and the triangle and
		// slope variants.
		Vector2[] points = new Vector2[]{new Vector2(-16, -16), new Vector2(16, -16), new Vector2(16, 16),
				new Vector2(-16, 16)};
		MathUtil.toFixed(points);
		Vector2[] points2 = new Vector2[]{new Vector2(-16, -16), new Vector2(16, -16), new Vector2(-16, 16)};
		MathUtil.toFixed(points2);
		Vector2[] points3 = new Vector2[]{new Vector2(-16, 16), new Vector2(16, -16), new Vector2(16, 16)};
		MathUtil.toFixed(points3);
		Vector2[] points4 = new Vector2[]{new Vector2(-16, -16), new Vector2(16, -16), new Vector2(16, 16)};
		MathUtil.toFixed(points4);
		Vector2[] points5 = new Vector2[]{new Vector2(-16, -16), new Vector2(16, 16), new Vector2(-16, 16)};
		MathUtil.toFixed(points5);
		Vector2[] points6 = new Vector2[]{new Vector2(-16, 16), new Vector2(16, 0), new Vector2(16, 16)};
		MathUtil.toFixed(points6);
		Vector2[] points7 = new Vector2[]{new Vector2(-16, 0), new Vector2(16, -16), new Vector2(16, 16),
				new Vector2(-16, 16)};
		MathUtil.toFixed(points7);
		Vector2[] points8 = new Vector2[]{new Vector2(-16, -16), new Vector2(16, -16), new Vector2(16, 0),
				new Vector2(-16, 16)};
		MathUtil.toFixed(points8);
		Vector2[] points9 = new Vector2[]{new Vector2(-16, -16), new Vector2(16, -16), new Vector2(-16, 0)};
		MathUtil.toFixed(points9);
		Vector2[] points10 = new Vector2[]{new Vector2(-16, -16), new Vector2(16, -16), new Vector2(16, 0)};
		MathUtil.toFixed(points10);
		Vector2[] points11 = new Vector2[]{new Vector2(-16, -16), new Vector2(16, -16), new Vector2(16, 16),
				new Vector2(-16, 0)};
		MathUtil.toFixed(points11);
		Vector2[] points12 = new Vector2[]{new Vector2(-16, -16), new Vector2(16, 0), new Vector2(16, 16),
				new Vector2(-16, 16)};
		MathUtil.toFixed(points12);
		Vector2[] points13 = new Vector2[]{new Vector2(-16, 0), new Vector2(16, 16), new Vector2(-16, 16)};
		MathUtil.toFixed(points13);

		blockShapes[0] = new Shape(points, false);
		// Each flags array has one entry per edge of its shape, four for squares and quads, three
		// for triangles; buildTerrain stores a tile value minus 1 per cell beside these arrays.
		blockSides[0] = new boolean[]{true, false, false, false};
		blockRound[0] = false;
		blockShapes[1] = new Shape(points, false);
		blockSides[1] = new boolean[]{true, false, false, true};
		blockRound[1] = true;
		blockShapes[2] = new Shape(points, false);
		blockSides[2] = new boolean[]{true, true, false, false};
		blockRound[2] = true;
		blockShapes[3] = new Shape(points, false);
		blockSides[3] = new boolean[]{false, true, false, false};
		blockRound[3] = false;
		blockShapes[4] = new Shape(points, false);
		blockSides[4] = new boolean[]{false, false, false, true};
		blockRound[4] = false;
		blockShapes[5] = new Shape(points, false);
		blockSides[5] = new boolean[]{false, false, true, false};
		blockRound[5] = false;
		blockShapes[6] = new Shape(points, false);
		blockSides[6] = new boolean[]{true, false, true, true};
		blockRound[6] = true;
		blockShapes[7] = new Shape(points, false);
		blockSides[7] = new boolean[]{true, false, true, false};
		blockRound[7] = false;
		blockShapes[8] = new Shape(points, false);
		blockSides[8] = new boolean[]{true, true, true, false};
		blockRound[8] = true;
		blockShapes[9] = new Shape(points, false);
		blockSides[9] = new boolean[]{true, true, true, true};
		blockRound[9] = true;
		blockShapes[10] = new Shape(points3, false);
		blockSides[10] = new boolean[]{true, false, false};
		blockRound[10] = true;
		blockShapes[11] = new Shape(points2, false);
		blockSides[11] = new boolean[]{false, true, false};
		blockRound[11] = true;
		blockShapes[12] = new Shape(points4, false);
		blockSides[12] = new boolean[]{false, false, true};
		blockRound[12] = true;
		blockShapes[13] = new Shape(points5, false);
		blockSides[13] = new boolean[]{true, false, false};
		blockRound[13] = true;
		blockShapes[14] = new Shape(points6, false);
		blockSides[14] = new boolean[]{true, false, false};
		blockRound[14] = true;
		blockShapes[15] = new Shape(points7, false);
		blockSides[15] = new boolean[]{true, false, false, false};
		blockRound[15] = true;
		blockShapes[16] = new Shape(points8, false);
		blockSides[16] = new boolean[]{false, false, true, false};
		blockRound[16] = true;
		blockShapes[17] = new Shape(points9, false);
		blockSides[17] = new boolean[]{false, true, false};
		blockRound[17] = true;
		blockShapes[18] = new Shape(points10, false);
		blockSides[18] = new boolean[]{false, false, true};
		blockRound[18] = true;
		blockShapes[19] = new Shape(points11, false);
		blockSides[19] = new boolean[]{false, false, true, false};
		blockRound[19] = true;
		blockShapes[20] = new Shape(points12, false);
		blockSides[20] = new boolean[]{true, false, false, false};
		blockRound[20] = true;
		blockShapes[21] = new Shape(points13, false);
		blockSides[21] = new boolean[]{true, false, false};
		blockRound[21] = true;
		// Nodes get layer 3 here, but their world and shape are set later by buildTerrain once a
		// World exists.
		for (int loop = 0; loop < blockNodes.length; loop++) {
			blockNodes[loop] = new Stage();
			((Entity) blockNodes[loop]).layer = 3;
		}
	}

	/**
	 * Set the point the camera should move to.
	 */
	public final void setTouch(int x, int y) {
		this.touchX = x;
		this.touchY = y;
	}

	/**
	 * Returns true once the camera has reached the touch target, or when none is set.
	 */
	public final boolean isTouchVisible() {
		if (this.touchX != -1 && this.touchY != -1) {
			// The touch point is turned into the camera top-left that would centre it, clamped the
			// same way updateCamera clamps. A 20-column map gives a right limit of 20 * 64 - 480 =
			// 800 pixels.
			int i = this.touchX - 240;
			int k = this.touchY - SlotGameCanvas.centerY;
			int rightRange = (this.mapCols << 6) - 480;
			int bottomRange = (this.mapRows << 6) - SlotGameCanvas.screenHeight;
			int tx = i > rightRange ? rightRange : i < 0 ? 0 : i;
			int ty = k > bottomRange ? bottomRange : k < 0 ? 0 : k;
			if (tx < 0) {
				tx = 0;
			}
			// Allows one pixel of difference on each axis.
			if (this.cameraX >= tx - 1 && this.cameraX <= tx + 1 && this.cameraY >= ty - 1 && this.cameraY <= ty + 1) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Picks a target by state, clamps it to the map and either snaps (lockUpdate) or eases toward
	 * it, then refreshes viewRect. A locked camera keeps its position and viewRect. State 3
	 * returns early too, so the item bar never moves the view.
	 */
	private void updateCamera(boolean lockUpdate) {
		if (this.cameraLocked) {
			return;
		}
		Vector2 position = null;
		int targetX = 0;
		int targetY = 0;

		int speedDiv = camSpeedSmall;
		int speedLimit = camSpeedMid;

		switch (state) {
			case 1:
				if (focused != -1) {
					position = this.actors[this.focused].getPosition();
					break;
				}
				position = this.hero[0].getPosition();
				break;
			case 2:
				position = this.hero[0].getPosition();
				break;
			case 3:
				return;
			case 4:
			case 5:
				position = actors[selected].getPosition();
				break;
			case 6:
				// Free camera pans from the current position; with speedDiv 512 a 40-pixel target
				// offset becomes a 20-pixel step, 40 * 512 >> 10.
				targetX = cameraX;
				targetY = cameraY;
				if (moveLeft) {
					targetX -= keyStep;
				}
				if (moveRight) {
					targetX += keyStep;
				}
				if (moveUp) {
					targetY -= keyStep;
				}
				if (moveDown) {
					targetY += keyStep;
				}
				speedDiv = 512;
				break;
			case 7:
			case 8:
				// While the end sequence (levelResult 16) runs, the camera follows the hero.
				if (levelResult == 16) {
					position = this.hero[0].getPosition();
					break;
				}
				if (SlotGameCanvas.level != 0 && state == 7 && !EffectManager.isActive() && game.hintPending) {
					position = this.hero[0].getPosition();
					break;
				}
				// A touch point, once set, wins over following an actor until cleared; it uses the
				// faster rate and lower cap.
				if (this.touchX != -1 && this.touchY != -1) {
					targetX = this.touchX - 240;
					targetY = this.touchY - SlotGameCanvas.centerY;
					speedDiv = camSpeedFast;
					speedLimit = camLimitFast;
					break;
				}
				if (focused != -1) {
					position = actors[this.focused].getPosition();
					break;
				}
				position = this.hero[0].getPosition();
				break;
			case 9:
				if (this.hero[0].mode == 0 && this.focused != -1) {
					position = this.actors[this.focused].getPosition();
					break;
				}
				position = this.hero[0].getPosition();
				break;
			default:
				break;
		}

		// Snap to point if set
		if (position != null) {
			// Positions are world units, so shifting right 9 gives pixels; subtracting half the
			// 480-pixel width and centerY centres the point.
			targetX = (position.x >> 9) - 240;
			targetY = (position.y >> 9) - SlotGameCanvas.centerY;
		}

		// Map size in pixels less one screen; a map smaller than the screen makes this negative
		// and the clamp below then yields that negative limit.
		int maxRight = (mapCols << 6) - 480;
		int maxBottom = (mapRows << 6) - SlotGameCanvas.screenHeight;
		int clampedX = targetX > maxRight ? maxRight : targetX < 0 ? 0 : targetX;
		int clampedY = targetY > maxBottom ? maxBottom : targetY < 0 ? 0 : targetY;

		if (lockUpdate) {
			cameraX = clampedX;
			cameraY = clampedY;
		} else {
			// Get difference between camera and target
			int diffX = clampedX - cameraX;
			int diffY = clampedY - cameraY;

			// Work out next move and clamp so camera cant move past point
			int dirX = diffX * speedDiv;
			int dirY = diffY * speedDiv;
			dirX = dirX > speedLimit ? speedLimit : dirX < -speedLimit ? -speedLimit : dirX;
			dirY = dirY > speedLimit ? speedLimit : dirY < -speedLimit ? -speedLimit : dirY;
			int stepX = dirX >> 10;
			int stepY = dirY >> 10;
			// A step is never allowed to pass the target.
			if ((stepX > 0 ? stepX : -stepX) > (diffX > 0 ? diffX : -diffX)) {
				stepX = diffX;
			}
			if ((stepY > 0 ? stepY : -stepY) > (diffY > 0 ? diffY : -diffY)) {
				stepY = diffY;
			}

			// Move camera
			cameraX += stepX;
			cameraY += stepY;

			// Just in case camera doesnt reach target exactly clamp it now
			if (stepX == 0 && stepY == 0) {
				cameraX = clampedX;
				cameraY = clampedY;
			}
		}

		// Work out new view rect and store
		viewRect[0] = cameraX << 9;
		viewRect[1] = cameraY << 9;
		viewRect[2] = (cameraX + 480) << 9;
		viewRect[3] = (cameraY + SlotGameCanvas.screenHeight) << 9;
	}

	/**
	 * Called each painted frame and at start, so the world bounds stay at zero to
	 * Integer.MAX_VALUE on both axes.
	 */
	private void resetCameraLimits() {
		// Update the clamping bounds.
		worldBounds[0] = 0;
		worldBounds[1] = 0;
		worldBounds[2] = Integer.MAX_VALUE;
		worldBounds[3] = Integer.MAX_VALUE;
		world.setBounds(worldBounds);
	}

	public final void resetInput() {
		this.moveDown = false;
		this.moveUp = false;
		this.moveRight = false;
		this.moveLeft = false;
	}

	/**
	 * Reads the actor section: one unsigned byte count, then eight bytes per actor (type,
	 * inactive, x, y, object index, extra). Rows are kept only without a snapshot; the player
	 * record also creates hero[0]. Exceptions are swallowed, leaving the rows read so far.
	 */
	public final void readLevel(DataInputStream dataStream, TileMap mapStream) {
		try {
			this.mapCols = mapStream.getMapCols();
			this.mapRows = mapStream.getMapRows();
			// The grid spans the map in world units; one 64-pixel tile is 64 << 9 = 32768, so cols
			// << 15.
			this.world.setGrid(15, this.mapCols << 15, this.mapRows << 15, 64, 64, 32, 32);

			int len = dataStream.readUnsignedByte();
			this.actorRows = null;
			if (!hasSaveData) {
				this.actorRows = new int[len][5];
			}

			for (int i = 0; i < len; i++) {
				byte type = dataStream.readByte();
				byte inactive = dataStream.readByte();
				short x = dataStream.readShort();
				short y = dataStream.readShort();
				byte objectIdx = dataStream.readByte();
				byte extra = dataStream.readByte();

				// Store actor data in array ready to be built later
				// if we are not using a save game
				if (!hasSaveData) {
					actorRows[i][0] = type;
					actorRows[i][1] = x;
					actorRows[i][2] = y;
					actorRows[i][3] = extra;
					actorRows[i][4] = inactive;
				}

				if (type == 0) { // player
					// An object index of 8 disables BallPart before the hero is built.
					BallPart.setEnabled(objectIdx != 8);
					Vector2 position = new Vector2(toWorld(x), toWorld(y));
					// 65536 world units is 128 pixels, so the hero starts 128 pixels above its map
					// point.
					position.y -= 65536;
					this.hero[0] = new Ball(this, position);
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * levelBounds holds the focused actor's min x, min y, max x, max y at [0..3] and its partner's
	 * at [4..7]; moveActor reads them with pickMode 0 or 4.
	 */
	private void readLinks() {
		this.levelBounds = new int[8];
		this.levelBounds[0] = toWorld(Vertex.vertices[this.focusMinVertex].x);
		this.levelBounds[1] = toWorld(Vertex.vertices[this.focusMinVertex].y);
		this.levelBounds[2] = toWorld(Vertex.vertices[this.focusMaxVertex].x);
		this.levelBounds[3] = toWorld(Vertex.vertices[this.focusMaxVertex].y);
		this.levelBounds[4] = toWorld(Vertex.vertices[this.pairMinVertex].x);
		this.levelBounds[5] = toWorld(Vertex.vertices[this.pairMinVertex].y);
		this.levelBounds[6] = toWorld(Vertex.vertices[this.pairMaxVertex].x);
		this.levelBounds[7] = toWorld(Vertex.vertices[this.pairMaxVertex].y);
		// linkData arrives with vertex indices in its even slots only; each pair becomes that
		// vertex's world x and y.
		if (this.linkData != null) {
			for (int i = 0; i < this.linkData.length; i += 2) {
				int idx = this.linkData[i];
				this.linkData[i] = toWorld(Vertex.vertices[idx].x);
				this.linkData[i + 1] = toWorld(Vertex.vertices[idx].y);
			}
		}
	}

	/**
	 * The "/l" resource stores each level behind an unsigned short length, so earlier levels are
	 * skipped by their lengths and the current length is skipped by the following skipBytes(2).
	 * The field order below must match the file exactly.
	 */
	private void loadLevelData() {
		DataInputStream dataStream = null;
		try {
			dataStream = new DataInputStream(Main.openResource("/l"));
			for (int i = 0; i < SlotGameCanvas.level; i++) {
				dataStream.skipBytes(dataStream.readUnsignedShort());
			}

			dataStream.skipBytes(2);

			this.focusMinVertex = dataStream.readUnsignedByte();
			this.focusMaxVertex = dataStream.readUnsignedByte();
			this.pairMinVertex = dataStream.readUnsignedByte();
			this.pairMaxVertex = dataStream.readUnsignedByte();
			this.skyImage = (byte) (dataStream.readByte() + 6);
			this.groundImage = (byte) (dataStream.readByte() + 7);

			this.groundRow = dataStream.readUnsignedByte();

			this.minGems = dataStream.readInt();
			this.minKeys = dataStream.readInt();
			this.minStars = dataStream.readInt();
			minDistance = dataStream.readUnsignedByte();
			minHeight = dataStream.readUnsignedByte();
			minBounces = dataStream.readUnsignedByte();
			minHits = dataStream.readUnsignedByte();
			minAirTime = dataStream.readUnsignedByte();
			minScore = dataStream.readInt();

			// Wait until level data is read to set exit actor flag
			hasExit = false;

			this.levelResult = dataStream.readByte();

			this.wallCount = dataStream.readUnsignedShort();
			// Thirteen extra rows are reserved for the fixed types appended after the file's
			// walls.
			this.wallData = new int[wallCount + 13][3];
			for (int i = 0; i < this.wallCount; i++) {
				this.wallData[i][0] = dataStream.readUnsignedByte();
				this.wallData[i][1] = dataStream.readUnsignedByte();
				this.wallData[i][2] = dataStream.readUnsignedByte();
				if (this.wallData[i][0] == -1) {
					this.wallData[i][1] = 0;
				}
			}

			// These thirteen types are added with count 9 and flag 1; compactWalls then removes
			// them, or in playMode 2 moves the count of seen types into an earlier wall of the
			// same type.
			this.wallData[(this.wallCount++)][0] = 1;
			this.wallData[(this.wallCount++)][0] = 22;
			this.wallData[(this.wallCount++)][0] = 20;
			this.wallData[(this.wallCount++)][0] = 16;
			this.wallData[(this.wallCount++)][0] = 15;
			this.wallData[(this.wallCount++)][0] = 11;
			this.wallData[(this.wallCount++)][0] = 12;
			this.wallData[(this.wallCount++)][0] = 13;
			this.wallData[(this.wallCount++)][0] = 10;
			this.wallData[(this.wallCount++)][0] = 17;
			this.wallData[(this.wallCount++)][0] = 18;
			this.wallData[(this.wallCount++)][0] = 19;
			this.wallData[(this.wallCount++)][0] = 29;

			for (int i = this.wallCount - 13; i < this.wallCount; i++) {
				this.wallData[i][1] = 9;
				this.wallData[i][2] = 1;
			}
			compactWalls();
			this.idCounter = 0;
			int numActors = dataStream.readUnsignedShort();
			pairRows = new byte[numActors][6];
			for (int i = 0; i < numActors; i++) {
				for (int j = 0; j < 6; j++) {
					this.pairRows[i][j] = dataStream.readByte();
				}
			}

			// A path block exists only when this short is 1: path mode, a short that is skipped, a
			// point count, then one vertex index per point.
			if (dataStream.readUnsignedShort() == 1) {
				this.pathMode = dataStream.readByte();
				dataStream.readShort();
				int pointCount = dataStream.readUnsignedShort();
				this.linkData = new int[pointCount * 2];
				for (int i = 0; i < pointCount; i++) {
					linkData[(i << 1)] = dataStream.readUnsignedByte();
				}
			}
		} catch (Exception exception) {
		} finally {
			try {
				dataStream.close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Slots a type needs in the actors array, matching spawnActor: 0 for type 0 or below, 2 for
	 * type 3 (beam plus its body), 4 for type 33 (pivot, pillar and two beams), 1 otherwise.
	 */
	private int costOf(byte type) {
		int slots = (type > 0) ? 1 : 0;
		if (slots != 0) {
			if (type == 3) {
				slots = 2;
			} else if (type == 33) {
				slots = 4;
			} else {
				slots = 1;
			}
		}
		return slots;
	}

	/**
	 * The array is sized for every actor that could ever exist: level rows, linked rows, and each
	 * wall's count times its cost. A wall of type 3 with count 2 reserves 4 slots, so placing from
	 * the item bar never overflows.
	 */
	private void buildActors() {
		int totalCost = 0;
		for (int i = 0; i < this.wallCount; i++) {
			totalCost += costOf((byte) this.wallData[i][0]) * this.wallData[i][1];
		}
		for (int i = 0; i < this.actorRows.length; i++) {
			totalCost += costOf((byte) this.actorRows[i][0]);
		}
		for (int i = 0; i < this.pairRows.length; i++) {
			totalCost += costOf(this.pairRows[i][2]);
		}

		this.actors = new Actor[totalCost];
		this.actorCount = 0;

		for (int i = 0; i < actorRows.length; i++) {
			byte actorId = (byte) this.actorRows[i][0];
			int actorX = this.actorRows[i][1];
			int actorY = this.actorRows[i][2];
			byte mode = (byte) this.actorRows[i][3];
			boolean active = ((byte) this.actorRows[i][4]) == 0;
			boolean lastFocus = mode == 1;
			boolean lastSelect = mode == 2;
			// Exit actors (type 40) mark the level as having an exit and are always inactive.
			if (actorId == 40) {
				this.hasExit = true;
				active = false;
			}
			if (actorId == 37 || actorId == 38 || actorId == 39) {
				active = false;
			}
			if (actorId > 0) {
				tmpVec.setXY(toWorld(actorX), toWorld(actorY));
				Vector2 position = tmpVec;
				// Stand the actor on its spawn point
				if (Actor.alignBottom[actorId]) {
					Shape shape;
					if (Actor.isBeam[actorId]) {
						shape = Beam.shapes[actorId];
					} else {
						shape = Body.shapes[actorId];
					}
					Vector2[] vx = shape.getPoints();
					int maxY = Integer.MIN_VALUE;
					for (int point = 0; point < vx.length; point++) {
						if (vx[point].y > maxY) {
							maxY = vx[point].y;
						}
					}
					if (maxY != Integer.MIN_VALUE) {
						position.y -= maxY;
					}
				}
				int idx = spawnActor(actorId, active, position, 0, null);
				// Row mode 1 makes this actor the focused one, mode 2 locks it.
				if (lastFocus) {
					this.focused = idx;
				}
				if (lastSelect) {
					this.actors[idx].setLocked(true);
				}
			}
		}

		for (int i = 0; i < this.pairRows.length; i++) {
			int vertA = this.pairRows[i][1] & 255;
			byte actorId = this.pairRows[i][2];
			int vertB = this.pairRows[i][3] & 255;
			int actorX = toWorld(Vertex.vertices[vertA].x);
			int actorY = toWorld(Vertex.vertices[vertA].y);
			int endX = toWorld(Vertex.vertices[vertB].x);
			int endY = toWorld(Vertex.vertices[vertB].y);
			byte mode = this.pairRows[i][4];
			boolean active = this.pairRows[i][5] == 0;
			boolean lastFocus = mode == 1;
			boolean lastSelect = mode == 2;
			if (actorId > 0) {
				// Linked actors are placed at the end vertex, with the start vertex passed as the
				// partner position used by types 3 and 33.
				int idx = spawnActor(actorId, active, new Vector2(endX, endY), 0, new Vector2(actorX, actorY));
				if (lastFocus) {
					this.focused = idx;
				}
				if (lastSelect) {
					this.actors[idx].setLocked(true);
				}
			}
		}
	}

	/**
	 * Copies the tile map into a column-major byte grid of tile value minus 1, gives each shared
	 * block node this world and its shape, and hands both to the world with a 32768-unit cell
	 * size.
	 */
	private void buildTerrain() {
		byte[][] map = new byte[this.mapCols][this.mapRows];
		for (int col = 0; col < this.mapCols; col++) {
			for (int row = 0; row < this.mapRows; row++) {
				map[col][row] = (byte) (this.mapView.getTileValue(col, row) - 1);
			}
		}

		for (int i = 0; i < blockNodes.length; i++) {
			blockNodes[i].init(this.world, blockShapes[i]);
		}

		this.world.setTerrain(32768, map, blockNodes, blockSides, blockRound);
	}

	/**
	 * Creates one actor, or a group for types 3 and 33, appends it to actors and returns the slot
	 * of the main actor. Every member shares one fresh link id, which removeActorAt uses to delete
	 * the group as a whole.
	 */
	private int spawnActor(byte id, boolean isDynamic, Vector2 position, int direction, Vector2 position2) {
		// Find the next unused link id
		while (true) {
			// Ids increase from idCounter until none of the existing actors uses the value, so ids
			// loaded from a snapshot are not reused.
			boolean alreadyUsed = false;
			idCounter += 1;
			for (int j = 0; (j < this.actorCount) && (!alreadyUsed); j++) {
				if (this.actors[j].getLinkId() == this.idCounter) {
					alreadyUsed = true;
				}
			}
			if (!alreadyUsed) {
				break;
			}
		}
		int newIdx = idCounter;
		int actorIdx = this.actorCount;
		Actor actor;
		if (Actor.isBeam[id]) {
			actor = new Beam(this, id, newIdx);
		} else {
			actor = new Body(this, id, newIdx);
		}

		actor.place(position, direction);
		actor.setActive(isDynamic);
		// These types are always locked, whatever the level row says.
		switch (id) {
			case 11:
			case 12:
			case 13:
			case 17:
			case 29:
			case 30:
			case 31:
			case 32:
				actor.setLocked(true);
				break;
			default:
				break;
		}
		if (isDynamic) {
			this.activeCount += 1;
		}
		this.actors[(this.actorCount++)] = actor;
		if (id == 3) {
			Beam beam = (Beam) actor;
			// A type 3 beam gets a type 2 body at the partner position joined by a spring with
			// zero anchors and values 10240, 51200 and 0; the beam keeps a reference to that
			// spring.
			Body tmp = new Body(this, (byte) 2, newIdx);
			tmp.place(position2, 0);
			tmp.setActive(isDynamic);
			if (isDynamic) {
				this.activeCount += 1;
			}
			this.actors[(this.actorCount++)] = tmp;
			Vector2 linkA = new Vector2(0, 0);
			Vector2 linkB = new Vector2(0, 0);
			Spring sp = new Spring(beam, tmp, linkA, linkB, 10240, 51200, 0);
			beam.spring = sp;
			this.world.addSpring(sp);
		}
		// A swing is the pivot, a pillar at the partner position and two inactive beams placed at
		// the origin; updateSwing positions the beams later.
		if (id == 33) {
			this.pivotBody = (Body) actor;
			this.leftPillar = new Body(this, (byte) 34, newIdx);
			this.leftPillar.place(position2, 0);
			this.leftPillar.setActive(isDynamic);
			if (isDynamic) {
				this.activeCount += 1;
			}
			this.actors[(this.actorCount++)] = this.leftPillar;
			this.leftBeam = new Beam(this, (byte) 35, newIdx);
			this.leftBeam.place(new Vector2(), 0);
			this.leftBeam.setActive(false);
			this.actors[(this.actorCount++)] = this.leftBeam;
			this.rightPillar = new Beam(this, (byte) 36, newIdx);
			this.rightPillar.place(new Vector2(), 0);
			this.rightPillar.setActive(false);
			this.actors[(this.actorCount++)] = this.rightPillar;
		}
		return actorIdx;
	}

	/**
	 * Stretches and turns the pivot shape so it spans from the pivot to the pillar, places the
	 * type 36 beam and then the type 35 beam by rotating their anchors about the pillar, and
	 * launches the hero at anchor 2 of type 36. Each ratio is the offset divided by mapScale; 1024
	 * leaves baseShape unchanged.
	 */
	private void updateSwing() {
		Vector2 positionA = this.leftPillar.getPosition();
		Vector2 pivotPara = this.pivotBody.getPosition();
		int offsetX = positionA.x - pivotPara.x;
		int offsetY = positionA.y - pivotPara.y;
		long scaleX = offsetX / this.mapScale.x;
		long scaleY = offsetY / this.mapScale.y;
		int angle = MathUtil.angle(offsetX, offsetY);
		Rotation rot = rotation;
		rot.setAngle(angle);
		Vector2[] vertPivot = this.pivotBody.getShape().getPoints();
		for (int point = 0; point < vertPivot.length; point++) {
			vertPivot[point].x = (int) (scaleX * this.baseShape[point].x >> 10);
			vertPivot[point].y = (int) (scaleY * this.baseShape[point].y >> 10);
			vertPivot[point].x += offsetX;
			vertPivot[point].y += offsetY;
		}
		// The pivot's points were rewritten in place, so the cached shape is marked stale and the
		// body refreshes from it.
		this.pivotBody.getShape().setCached(false);
		this.pivotBody.refreshShape();
		Vector2 pivotSegment = Beam.anchors[36][1];
		tmpVec.setNegated(pivotSegment);
		tmpVec.rotate(rot);
		tmpVec.add(positionA);
		this.rightPillar.origin.set(tmpVec);
		this.rightPillar.angle = angle;
		this.rightPillar.update();
		Vector2 rightStart = Beam.anchors[36][0];
		Vector2 pivotAttach = Beam.anchors[35][0];
		tmpVec.set(rightStart);
		tmpVec.subtract(pivotAttach);
		tmpVec.rotate(rot);
		tmpVec.add(this.rightPillar.origin);
		this.leftBeam.origin.set(tmpVec);
		this.leftBeam.angle = angle;
		this.leftBeam.update();
		Vector2 heroOffset = Beam.anchors[36][2];
		tmpVec.set(heroOffset);
		tmpVec.rotate(rot);
		tmpVec.add(this.rightPillar.origin);
		this.hero[0].launch((byte) 1, 0, 0, 0, tmpVec.x, tmpVec.y, angle, false);
	}

	/**
	 * Keeps the current target while its status is 5 and then looks at every on-screen actor with
	 * status 5 for one closer to the hero by squared distance. A kept target is compared even when
	 * it has left the view.
	 */
	private void pickNearestTarget() {
		if ((this.nearestIdx != -1) && (this.actors[this.nearestIdx].getStatus() != 5)) {
			this.nearestIdx = -1;
		}
		long minDist = Long.MAX_VALUE;
		if (this.nearestIdx != -1) {
			tmpVec.set(this.hero[0].getPosition());
			tmpVec.subtract(this.actors[this.nearestIdx].getPosition());
			minDist = tmpVec.lengthSquared();
		}
		for (int counter = 0; counter < this.actorCount; counter++) {
			if (this.actors[counter].getStatus() == 5 && MathUtil.intersects(viewRect, this.actors[counter].getBounds())) {
				tmpVec.set(this.hero[0].getPosition());
				tmpVec.subtract(this.actors[counter].getPosition());
				long test = tmpVec.lengthSquared();
				if (test < minDist) {
					minDist = test;
					this.nearestIdx = counter;
				}
			}
		}
	}

	/**
	 * Reads the next recorded pick; at the end of the stream recordTick stays -1, which frameCount
	 * never equals.
	 */
	private void readRecordHeader() {
		this.recordTick = -1;
		try {
			this.recordTick = this.recordIn.readShort();
			this.recordSlot = (this.recordIn.readByte() & 0xFF);
		} catch (Exception exception) {
		}
	}

	/**
	 * Ends a run. A run being recorded is copied to savedBytes first. Level 0 ends at once.
	 * Otherwise the hero parts finish, and the run may stop early for the end effect or an
	 * unseen-object hint, both marked by levelResult 16 so the next call carries on to the result
	 * message.
	 */
	public final void saveAndExit() {
		if (!recording && recordOut != null) {
			try {
				savedBytes = this.recordBuffer.toByteArray();
				this.recordBuffer.close();
			} catch (Exception exception) {
			}
		}

		if (SlotGameCanvas.level == 0) {
			game.endLevel();
			SlotGameCanvas.continueUnlocked = true;
			game.saveState(1);
			stop(false);
			game.setPlaying(false);
			return;
		}

		for (int i = 0; i < this.hero.length; i++) {
			this.hero[i].finish();
		}

		boolean complete = game.isLevelComplete();
		// On selected level 2 the end effect runs once first; a later call with levelResult 16
		// goes past this branch.
		if (complete && (this.game.selectedLevel == 2) && (this.levelResult != 16) && (this.game.playMode != 2)) {
			EffectManager.trigger(16);
			levelResult = 16;
			return;
		}

		// see if the level holds an object type the player has not met yet
		if ((!recording) && complete && (this.game.selectedLevel > 2) && (this.levelResult != 16)) {
			for (int i = 0; i < this.actorCount; i++) {
				byte id = this.actors[i].getType();
				if (Actor.seen[id]) {
					continue;
				}
				int msg = -1;
				switch (id) {
					case 10:
						msg = 74;
						break;
					case 11:
						msg = 70;
						break;
					case 12:
					case 13:
						msg = 71;
						break;
					case 15:
					case 16:
						msg = 72;
						break;
					case 17:
					case 29:
					case 30:
					case 31:
					case 32:
						msg = 73;
						break;
					default:
						break;
				}
				if (msg != -1) {
					String text = SlotGameCanvas.getText(msg);
					if (msg == 71) {
						text += " " + SlotGameCanvas.getText(72);
					}
					showText(text, 1);
					this.nextState = 9;
					menuAction = 5;
					levelResult = 16;
					return;
				}
			}
		}

		// Result priority: score at or over winScore gives mode 4, completion 3, an earlier score
		// on this level 2, otherwise 1.
		if (hero[0].getScore() >= winScore) {
			showEndMessage((byte) 4);
		} else if (complete) {
			showEndMessage((byte) 3);
		} else if (SlotGameCanvas.levelScores[game.selectedLevel] > 0) {
			showEndMessage((byte) 2);
		} else {
			showEndMessage((byte) 1);
		}

		// During replay the message state is entered at once and a confirm is simulated, so the
		// replay goes straight past the dialog.
		if (recording) {
			state = nextState;
			keyEvent(0, 3);
		}
	}

	/**
	 * Stores the run's results and returns true when the score beats the level's best. The best
	 * score is updated before the playMode check; outside playMode 1 only save slot 1 is written.
	 * Otherwise seen types go to slot 3 and level status and scores to slot 1, each only when
	 * something changed.
	 */
	public final boolean commitProgress() {
		boolean newScore = false;
		boolean complete = game.isLevelComplete();

		boolean update = false;

		if (complete && hero[0].getScore() > SlotGameCanvas.bestScores[game.selectedLevel]) {
			SlotGameCanvas.bestScores[this.game.selectedLevel] = hero[0].getScore();
			update = true;
			newScore = true;
		}

		if (this.game.playMode != 1) {
			// Painting is suppressed around the repaint and save, and re-enabled on every path
			// out.
			SlotGameCanvas.suppressPaint = true;
			SlotGameCanvas.repaintNow();
			this.game.saveState(1);
			SlotGameCanvas.suppressPaint = false;
			return newScore;
		}
		boolean dirty = false;

		// Mark game as complete - update save if required
		if ((complete) && (this.game.selectedLevel == 2) && (!SlotGameCanvas.gameCompleted)) {
			SlotGameCanvas.gameCompleted = true;
			update = true;
		}

		if ((complete) && (this.game.selectedLevel == 2)) {
			this.game.refreshFreePlayItem();
		}

		// Mark the level's object types as seen
		if (complete) {
			for (int i = 0; i < actorCount; i++) {
				byte id = actors[i].getType();
				if (Actor.seen[id]) {
					continue;
				}
				Actor.seen[id] = true;
				dirty = true;
			}
		}

		if (complete && ((SlotGameCanvas.levelStatus[game.selectedLevel] != 1)
				|| (SlotGameCanvas.levelPlayed[game.selectedLevel] != 1))) {
			SlotGameCanvas.levelStatus[game.selectedLevel] = 1;
			SlotGameCanvas.levelPlayed[game.selectedLevel] = 1;
			update = true;
		}

		if (complete && (hero[0].getScore() > SlotGameCanvas.levelScores[game.selectedLevel])) {
			SlotGameCanvas.levelScores[game.selectedLevel] = hero[0].getScore();
			update = true;
		}

		// If there was an update, submit it
		if (dirty || update) {
			SlotGameCanvas.suppressPaint = true;
			SlotGameCanvas.repaintNow();
		}

		if (dirty) {
			game.saveState(3);
		}

		if (update) {
			game.saveState(1);
		}

		SlotGameCanvas.suppressPaint = false;

		return newScore;
	}

	/**
	 * Steps the game once per frame. In states 1 to 5 and 8 it runs scale substeps, each in a
	 * fixed order: replay pick, nearest target, selection, actor updates, hero preStep, world
	 * step, swing sync, hero postStep, counters, effects. Then any pending state change is
	 * applied. The labelled breaks skip the remaining substeps and the levelResult trigger, but
	 * not the state change.
	 */
	public final void update() {
		try {
			stateSwitch:
			switch (this.state) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 8:
					try {
						if ((SlotGameCanvas.level == 0) && (isPlaying()) && (frameCount > 211)) {
							saveAndExit();
							break;
						}

						for (int i = 0; i < scale; i++) {
							// Plays back - picking actors
							if ((recording) && (isPlaying()) && (recordTick == frameCount)) {
								this.actors[recordSlot].activate();
								readRecordHeader();
							}

							if (state == 2) {
								pickNearestTarget();
							}

							if ((selected != -1) && ((state == 1) || (state == 4))) {
								this.actors[selected].select();
							}

							for (int k = 0; k < actorCount; k++) {
								// Only actors and heroes overlapping the world's active rectangle
								// are updated.
								if (MathUtil.intersects(world.getActiveRect(), this.actors[k].getBounds())) {
									this.actors[k].update();
								}
							}

							for (int k = 0; k < hero.length; k++) {
								if (MathUtil.intersects(world.getActiveRect(), hero[k].getBounds())) {
									hero[k].preStep();
								}
							}

							world.step();

							// Keep both halves of the swing moving together
							if ((this.pivotBody != null) && (isPlaying())) {
								int angle = this.leftBeam.getAngle();
								angle += MathUtil.angleDiff(angle, this.rightPillar.getAngle()) >> 1;

								this.leftBeam.setAngle(angle);
								this.rightPillar.setAngle(angle);
								Vector2 paraA = Beam.anchors[36][0];
								Vector2 paraB = Beam.anchors[35][0];
								tmpVec.set(paraA);
								tmpVec.subtract(paraB);
								rotation.setAngle(angle);
								tmpVec.rotate(rotation);
								Vector2 armA = tmpVec;
								tmpVec2.set(this.leftBeam.getPosition());
								tmpVec2.subtract(this.rightPillar.getPosition());
								Vector2 armB = tmpVec2;
								tmpVec3.set(armA);
								tmpVec3.subtract(armB);
								tmpVec3.x >>= 1;
								tmpVec3.y >>= 1;
								Vector2 half = tmpVec3;
								tmpVec.set(half);
								tmpVec.add(this.leftBeam.getPosition());
								this.leftBeam.moveTo(tmpVec);
								tmpVec.setNegated(half);
								tmpVec.add(this.rightPillar.getPosition());
								this.rightPillar.moveTo(tmpVec);
								this.leftBeam.applyMove();
								this.rightPillar.applyMove();
								int spin = this.leftBeam.getSpin() + this.rightPillar.getSpin() >> 1;
								this.leftBeam.setSpin(spin);
								this.rightPillar.setSpin(spin);
								tmpVec.set(this.leftBeam.getVelocity());
								tmpVec.add(this.rightPillar.getVelocity());
								tmpVec.x >>= 1;
								tmpVec.y >>= 1;
								this.leftBeam.getVelocity().set(tmpVec);
								this.rightPillar.getVelocity().set(tmpVec);
							}

							for (int k = 0; k < hero.length; k++) {
								if (MathUtil.intersects(world.getActiveRect(), hero[k].getBounds())) {
									hero[k].postStep();
								}
								hero[k].animate();
							}

							if (isPlaying()) {
								this.frameCount += 1;

								// track if ball is stuck
								boolean stillSticking = (this.hero[0].mode == 0)
										|| ((this.hero[0].mode == 1) && (this.hero[0].subMode == 2));
								// 166 stuck substeps end the run as finished; the idle timer then
								// ends it at 142.
								if (stillSticking && ++this.stuckTicks == 166) {
									this.finished = true;
									break stateSwitch;
								}
								this.stateTicks += 1;
								if ((stateTicks == 142) || (hero[0].getScore() >= winScore)) {
									saveAndExit();
									break stateSwitch;
								}

								if (!this.finished && hero[0].speed > 4) {
									stateTicks = 0;
								}

								if (Beam.cooldown > 0) {
									Beam.cooldown -= 1;
								}
							}

							EffectManager.update();
						}

						// The effect is triggered after the substeps, once, unless it is the end
						// marker or playMode is 2.
						if ((this.levelResult >= 0) && (this.levelResult != 16) && (game.playMode != 2)) {
							EffectManager.trigger(this.levelResult);
							this.levelResult = -1;
						}
					} catch (Exception exception) {
					}
					break;
				case 7:
				case 9:
					this.menuPanel.applyPendingScroll();
					break;
				default:
					break;
			}

			// queuedState is read first because applying state 0 restarts, and start() resets
			// queuedState to -1.
			if (this.nextState != this.state) {
				byte oldQueue = this.queuedState;
				applyState();

				// Apply the queued state now
				if (oldQueue != -1) {
					this.nextState = oldQueue;
					applyState();
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Performs the entry work for nextState and then makes it current. Leaving a message box
	 * enters the requested state for a single update before moving to 8.
	 */
	private void applyState() {
		if ((this.state == 7) || (this.state == 9)) {
			this.menuPanel = null;
		}

		switch (this.nextState) {
			case 0:
				restart(this.recording);
				break;
			case 1:
				selectIndex(this.focused);
				break;
			case 2:
				// Starting play: every actor is told play began, then the hero is freed in one of
				// four ways: the lift spring is removed, the swing is set and sounded, the hero
				// follows the path, or it gets control 3.
				for (int i = 0; i < this.actorCount; i++) {
					this.actors[i].beginPlay();
				}
				if (this.liftJoint != null) {
					this.world.removeSpring(this.liftJoint);
					this.liftJoint = null;
					this.hero[0].setAction((byte) 4);
				} else if (this.pivotBody != null) {
					updateSwing();
					if (SlotGameCanvas.soundOn) {
						SoundManager.play(7, 1);
					}
				} else {
					this.hero[0].release();
					if (this.pathMode != -1) {
						Vector2 ball = this.hero[0].getPosition();
						int offsetBasisX = 0;
						int offsetBasisY = 0;
						// Jump entry 0 is all zeros; each later entry aims at a path point 128
						// pixels (65536 units) above it, relative to the ball, starting from the
						// previous point's offset and passing the previous entry's first value.
						int[][] jumpData = new int[this.linkData.length / 2 + 1][];
						for (int targetIdx = 0; targetIdx < jumpData.length; targetIdx++) {
							if (targetIdx == 0) {
								offsetBasisX = 0;
								offsetBasisY = 0;
								jumpData[targetIdx] = new int[]{0, 0, 0};
							} else {
								jumpData[targetIdx] = Ball.computeJump(
										this.linkData[(targetIdx - 1 << 1)] - ball.x,
										this.linkData[((targetIdx - 1 << 1) + 1)] - 65536 - ball.y,
										offsetBasisX, offsetBasisY, 1000 << 10, jumpData[(targetIdx - 1)][0]);
								offsetBasisX = this.linkData[(targetIdx - 1 << 1)] - ball.x;
								offsetBasisY = this.linkData[((targetIdx - 1 << 1) + 1)] - 65536 - ball.y;
							}
						}
						this.hero[0].followPath(this.pathMode, jumpData);
					} else {
						this.hero[0].setControl((byte) 3);
					}
				}
				this.frameCount = 0;
				selectIndex(-1);
				this.stuckTicks = 0;
				this.stateTicks = 0;

				this.resumeReady = false;

				if (this.recording) {
					this.resumeReady = true;
				}

				// Only a fresh run with a snapshot starts a record, and a replay never records
				// again.
				if ((!this.recording) && (this.saveData != null)) {
					writeRecord();
				}
				break;
			case 3:
			case 4:
			case 5:
				// Menu states rebuild the item bar rows for the new state.
				buildMenuItems(this.nextState, this.state, -1);
				break;
			default:
				break;
		}

		// Leaving a message box goes through the exit popup
		if ((this.state == 7) && (this.nextState != 7)) {
			this.state = this.nextState;
			this.nextState = 8;
			return;
		}
		this.state = this.nextState;
	}

	/**
	 * Returns Short.MAX_VALUE when entity is not an actor.
	 */
	private int indexOfActor(Entity entity) {
		// Short.MAX_VALUE marks a non-actor. Written with writeByte its low byte is 0xFF, which
		// reads back as -1 and actorAt then maps to rootNode.
		int index = Short.MAX_VALUE;
		for (int t = 0; (t < this.actorCount) && (index == Short.MAX_VALUE); t++) {
			if (entity == this.actors[t]) {
				index = t;
			}
		}
		return index;
	}

	/**
	 * Returns rootNode for the not-found marker or any negative index, else the actor at that
	 * slot.
	 */
	private Entity actorAt(int index) {
		Entity entity = this.rootNode;
		if ((index != Short.MAX_VALUE) && (index >= 0)) {
			entity = this.actors[index];
		}
		return entity;
	}

	/**
	 * Writes continue slot 2 once per play, only in playMode 1, and only after play began without
	 * a replay.
	 */
	public final void saveForContinue() {
		if ((!this.resumeReady) && (this.game.playMode == 1)) {
			SlotGameCanvas.suppressPaint = true;
			SlotGameCanvas.repaintNow();
			this.game.saveState(2);
			SlotGameCanvas.suppressPaint = false;
			this.resumeReady = true;
		}
	}

	/**
	 * Rebuilds actors, hinges, springs and walls from saveData, reading in the order keyEvent
	 * wrote them. Existing actors are destroyed first. Swing parts are found again by type, and
	 * the focus and lift length are kept for start() to use. A failure part way leaves whatever
	 * was read.
	 */
	private void restoreSave() {
		if (this.saveData == null) {
			return;
		}

		try {
			DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(this.saveData));

			for (int i = 0; i < this.actorCount; i++) {
				this.actors[i].destroy();
				this.actors[i] = null;
			}
			this.wallData = null;
			this.wallCount = 0;
			this.idCounter = 0;

			this.focused = dataStream.readByte();
			this.savedFrame = dataStream.readInt();
			for (int i = 0; i < hero[0].parts.length; i++) {
				if (this.hero[0].parts[i] != null) {
					this.hero[0].parts[i].load(dataStream);
				}
			}

			// The snapshot stores both the array capacity and the live count, so later placements
			// still fit.
			this.actors = new Actor[dataStream.readUnsignedByte()];
			this.actorCount = dataStream.readUnsignedByte();
			for (int i = 0; i < this.actorCount; i++) {
				byte id = dataStream.readByte();
				if (id == 40) {
					this.hasExit = true;
				}
				byte idx = dataStream.readByte();
				Actor actor;
				if (Actor.isBeam[id]) {
					actor = new Beam(this, id, idx);
				} else {
					actor = new Body(this, id, idx);
				}
				actor.load(dataStream);
				this.actors[i] = actor;
				if (id == 33) {
					this.pivotBody = (Body) actor;
				}
				if (id == 34) {
					this.leftPillar = (Body) actor;
				}
				if (id == 35) {
					this.leftBeam = (Beam) actor;
				}
				if (id == 36) {
					this.rightPillar = (Beam) actor;
				}
			}

			int hingeCount = dataStream.readUnsignedByte();
			for (int i = 0; i < hingeCount; i++) {
				byte idA = dataStream.readByte();
				byte idB = dataStream.readByte();
				Vector2 paraA = new Vector2(dataStream.readInt(), dataStream.readInt());
				Vector2 paraB = new Vector2(dataStream.readInt(), dataStream.readInt());

				// Hinges and springs keep their ends by actor index; the first end is cast to Beam
				// and given the joint.
				Hinge hinge = new Hinge(actorAt(idA), actorAt(idB), paraA, paraB);
				((Beam) hinge.first).hinge = hinge;
				this.world.addHinge(hinge);
			}

			int springCount = dataStream.readUnsignedByte();
			for (int i = 0; i < springCount; i++) {
				byte idA = dataStream.readByte();
				byte idB = dataStream.readByte();
				Vector2 paraA = new Vector2(dataStream.readInt(), dataStream.readInt());
				Vector2 paraB = new Vector2(dataStream.readInt(), dataStream.readInt());
				Spring spring = new Spring(actorAt(idA), actorAt(idB), paraA, paraB, dataStream.readInt(),
						dataStream.readInt(), dataStream.readInt());
				spring.setMode(dataStream.readByte());
				((Beam) spring.first).spring = spring;
				this.world.addSpring(spring);
			}

			for (int i = 0; i < this.wallCount; i++) {
				this.wallData[i] = null;
			}

			this.wallCount = dataStream.readUnsignedByte();
			this.wallData = new int[this.wallCount][];
			for (int i = 0; i < this.wallCount; i++) {
				// Walls are read as signed bytes, each row type, count and flag.
				this.wallData[i] = new int[]{dataStream.readByte(), dataStream.readByte(), dataStream.readByte()};
			}
		} catch (Exception exception) {
		}
	}

	public final void clearSave() {
		this.saveData = null;
	}

	/**
	 * True while playing and also while play has been requested but not yet applied.
	 */
	public final boolean isPlaying() {
		return (this.nextState == 2 || this.state == 2);
	}

	/**
	 * Ignored once play is running or pending.
	 */
	public final void requestPlay() {
		if (!isPlaying()) {
			this.nextState = 2;
		}
	}

	/**
	 * Does nothing while already in state 8.
	 */
	public final void requestMenu() {
		// If already in the menu, ignore
		if (state != 8) {
			this.nextState = 8;
		}
	}

	/**
	 * A pending play request wins over a pause.
	 */
	public final void requestIdle() {
		// If play is asked to be queued - then ignore user pause
		if (this.nextState != 2) {
			this.nextState = 1;
		}
	}

	/**
	 * Starts a fresh record holding the snapshot; picks made during play are appended by keyEvent.
	 */
	private void writeRecord() {
		try {
			recordBuffer = new ByteArrayOutputStream();
			recordOut = new DataOutputStream(recordBuffer);
			recordOut.writeShort(saveData.length);
			recordOut.write(saveData);
		} catch (Exception exception) {
		}
	}

	/**
	 * A restart keeps the World but empties its bodies, hinges and springs and clears the actor
	 * slots; a full stop also stops sound and drops the world, actors, walls, bounds and path.
	 * Both drop the hero, map view, swing parts and record streams.
	 */
	public final void stop(boolean restarting) {
		this.menuPanel = null;

		if (!restarting) {
			SoundManager.stop();
			this.linkData = null;
			this.wallData = null;
			this.levelBounds = null;
			this.world = null;
			this.actors = null;
		} else {
			world.clearBodies();
			world.clearHinges();
			world.clearSprings();

			for (int i = 0; i < this.actorCount; i++) {
				this.actors[i] = null;
			}
		}

		this.actorCount = 0;
		this.exitActor = null;
		this.mapView = null;
		this.hero = null;
		this.liftJoint = null;
		this.pivotBody = null;
		this.leftPillar = null;
		this.leftBeam = null;
		this.rightPillar = null;
		this.exitActor = null;
		this.inputHold = 170;
		recordIn = null;
		recordOut = null;
		recordBuffer = null;
	}

	/**
	 * With a snapshot the restart keeps world, terrain and links and restoreSave rebuilds the
	 * layout; without one the level is loaded from scratch.
	 */
	public final void restart(boolean playing) {
		boolean keepWorld = true;

		// If no save data - we are starting from scratch
		if (saveData == null) {
			keepWorld = false;
			this.restartPending = playing;
		}

		stop(keepWorld);
		start(keepWorld, playing);
	}

	/**
	 * Message states draw the world only when redraw is set, so the dialog is painted over the
	 * last frame, and the panel slides up 32 pixels per frame. States 3, 4 and 5 add the item bar.
	 * Item x positions follow menuTop and menuRowY, the same layout pointerReleased uses for taps.
	 */
	public final void paint(Graphics g) {
		if ((this.state == 7) || (this.state == 9)) {
			if (this.redraw) {
				redraw = false;
				drawWorld(g);
				drawHud(g);
			}
			if (null != this.menuPanel) {
				// Slide the dialog in
				if (this.dlgScroll > 0) {
					// The slide starts at dlgBaseH plus icon 139's height below the resting place,
					// so with a 40-pixel icon it takes 200 / 32, about 7 frames.
					this.dlgScroll -= 32;
					this.redraw = true;
					if (this.dlgScroll < 0) {
						this.dlgScroll = 0;
					}
				}
				this.menuPanel.y = this.dlgBaseY + this.dlgScroll;
				int top = this.menuPanel.y - dlgPad;

				// Draw the border
				g.drawImage(SlotGameCanvas.image(17), dlgMarginX, top, Graphics.TOP | Graphics.LEFT);

				int left = dlgMarginX + SlotGameCanvas.image(17).getWidth();
				int right = 480 - dlgMarginX - SlotGameCanvas.image(18).getWidth();
				int h = SlotGameCanvas.image(18).getHeight();

				g.setColor(0xFFFFFF);
				g.fillRect(left, top, right - left, h);

				// Floor and roof 1pixel lines
				g.setColor(0x000000);
				g.drawLine(left, top, right, top);
				g.drawLine(left, top + h - 1, right, top + h - 1);

				g.drawImage(SlotGameCanvas.image(18), 480 - dlgMarginX - SlotGameCanvas.image(18).getWidth(), top,
						Graphics.TOP | Graphics.LEFT);

				this.menuPanel.paint(g);
				if (this.dlgIcon == 0) {
					g.drawImage(SlotGameCanvas.images[140], 470, top + dlgIconInset, Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					g.drawImage(SlotGameCanvas.images[139], 14, top + dlgIconInset, Graphics.BOTTOM | Graphics.LEFT);
				}
				if (this.state == 7) {
					drawOverlay(g, 12, true);
					if (EffectManager.isActive()) {
						drawOverlay(g, 13, false);
						return;
					}
				} else if (this.state == 9) {
					drawOverlay(g, 12, true);
				}
			}
			return;
		}

		drawWorld(g);
		drawHud(g);

		if ((this.state == 3) || (this.state == 5) || (this.state == 4)) {
			try {
				int barY = SlotGameCanvas.screenHeight - bottomBarH;
				Image iSlot = SlotGameCanvas.image(19);
				Image subSlot = SlotGameCanvas.image(20);
				Image iSlotR = SlotGameCanvas.image(21);
				g.drawImage(iSlot, 0, barY, Graphics.TOP | Graphics.LEFT);
				tileHorizontal(g, subSlot, iSlot.getWidth(), 480 - iSlotR.getWidth(), barY, Graphics.TOP);
				g.drawImage(iSlotR, 480 - iSlotR.getWidth(), barY, Graphics.TOP | Graphics.LEFT);

				int by = SlotGameCanvas.screenHeight - (bottomBarH >> 1);
				int tx = menuTop();
				if (this.scrolling) {
					if (this.scrollTop > 0) {
						g.drawImage(SlotGameCanvas.image(35), arrowMargin, by, Graphics.VCENTER | Graphics.LEFT);
					}
					if (this.scrollTop + this.visibleItems < this.itemCount) {
						g.drawImage(SlotGameCanvas.image(36), 480 - arrowMargin, by, Graphics.VCENTER | Graphics.RIGHT);
					}
				}
				// Without scrolling every row is drawn; with it only visibleItems rows from
				// scrollTop.
				int end = this.scrolling ? this.scrollTop + this.visibleItems : this.itemCount;
				// The blink after a choice counts down here, once per painted frame.
				if (this.cursorBlink && (this.blinkTimer > 0) && (--this.blinkTimer <= 0)) {
					this.cursorBlink = false;
				}
				for (int i = this.scrollTop; i < end; i++) {
					byte[] row = menuRows[i];

					// A separator in a fixed menu moves the next item to menuRowY, pushing the
					// rest against the right edge.
					if (row[0] == -1) {
						if (!this.scrolling) {
							tx = menuRowY(i);
						}
						continue;
					}

					boolean current = this.itemCursor == i;
					boolean disabled = row[2] == 1;

					// Draw the slot
					if (row[1] == 0) {
						g.drawImage(SlotGameCanvas.image(disabled ? 24 : current && this.cursorBlink ? 23 : 22),
								tx, by, Graphics.HCENTER | Graphics.VCENTER);
					} else if (row[1] == 1) {
						g.drawImage(SlotGameCanvas.image(25), tx, by, Graphics.HCENTER | Graphics.VCENTER);
					}

					if (row[0] == -2) {
						// An inventory row shows image 37 plus its wall type and the wall's
						// remaining count.
						g.drawImage(SlotGameCanvas.image(this.wallData[row[3]][0] + 38 - 1), tx, by,
								Graphics.HCENTER | Graphics.VCENTER);
					} else {
						g.drawImage(SlotGameCanvas.image(itemIcons[row[0]]), tx, by, Graphics.HCENTER | Graphics.VCENTER);
					}

					// Draw its count
					if (row[0] == -2) {
						BitmapFont.drawText(2, String.valueOf(this.wallData[row[3]][1]), tx + textInset - 1,
								by + textInset, Graphics.BOTTOM | Graphics.RIGHT);
					}

					// Draw the selection outline of it
					if (current) {
						if ((row[1] == 0) || (row[1] == 1)) {
							g.drawImage(SlotGameCanvas.image(27), tx, by, Graphics.HCENTER | Graphics.VCENTER);
						} else if (row[1] == 2) {
							g.drawImage(SlotGameCanvas.image(28), tx, by, Graphics.HCENTER | Graphics.VCENTER);
						}
					}

					// Items sit 72 pixels apart, 58 wide plus a 14-pixel gap.
					tx += itemHeight + itemGap;
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Draws copies of img from minX to maxX at height y, clipped to that span and the full screen
	 * height, then restores the clip. The arguments are swapped when given in reverse order.
	 */
	public static void tileHorizontal(Graphics g, Image img, int minX, int maxX, int y, int anchor) {
		if (minX > maxX) {
			// Swap vars
			int swap = minX ^ maxX;
			maxX ^= swap;
			minX = swap ^ maxX;
		}

		int imgW = img.getWidth();

		g.getTranslateX();
		int translateY = g.getTranslateY();

		// Get old clip region
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		// Set new clip region
		g.setClip(minX, -translateY, maxX - minX, SlotGameCanvas.screenHeight);

		for (; minX < maxX; minX += imgW) {
			g.drawImage(img, minX, y, Graphics.LEFT | anchor);
		}

		// Restore old clip region
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * The vertical twin of tileHorizontal: copies centred on x from minY down to maxY, clipped to
	 * that span and the 480-pixel width.
	 */
	public static void tileVertical(Graphics g, Image img, int x, int minY, int maxY, int anchor) {
		int imgH = img.getHeight();
		int translateX = g.getTranslateX();
		g.getTranslateY();

		// Get old clip region
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		// Set new clip region
		g.setClip(-translateX, minY, 480, maxY - minY);

		for (; minY < maxY; minY += imgH) {
			g.drawImage(img, x, minY, Graphics.TOP | Graphics.HCENTER);
		}

		// Restore old clip region
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	private static void fillTri(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int col) {
		g.setColor(col);
		g.fillTriangle(x0, y0, x1, y1, x2, y2);
	}

	/**
	 * Draws the animated pointer, skipped in state 4. It sits near the selected actor in state 1,
	 * 60 pixels above the hero on a path, otherwise on the nearest target. The frames run 0, 1, 2,
	 * 1 from image 160.
	 */
	private void drawCursor(Graphics g) {
		if (this.state == 4) {
			return;
		}
		Vector2 position;
		if ((this.state == 1) && (this.selected != -1)) {
			position = tmpVec;
			position.set(this.actors[this.selected].getPosition());
			if (this.actors[this.selected].getType() != 6) {
				position.x -= (35 << 9);
				position.y -= (-5 << 9);
			} else {
				position.x -= (5 << 9);
				position.y += (18 << 9);
			}
		} else if ((this.state == 1) && (this.pathMode != -1)) {
			position = tmpVec;
			position.set(this.hero[0].getPosition());
			position.y -= 30720;
		} else {
			position = this.actors[this.nearestIdx].getPosition();
		}
		this.animTick += scale;
		if (this.animTick > 3) {
			this.animFrame += 1;
			if (this.animFrame >= 4) {
				this.animFrame = 0;
			}
			this.animTick = 0;
		}
		g.drawImage(SlotGameCanvas.image((this.animFrame == 3 ? 1 : this.animFrame) + 160), position.x >> 9,
				(position.y >> 9) - 18, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Paints one world frame in screen space: sky, ground, tile map, then under a camera
	 * translation the ropes, actors, float texts, heroes, lift grip, debris, flash, cursor and
	 * selection arrows. It draws nothing while a state change is pending. Float texts and debris
	 * advance while being drawn, so they move only on painted frames.
	 */
	private void drawWorld(Graphics g) {
		try {
			if (nextState != this.state) {
				return;
			}
			updateCamera(false);
			resetCameraLimits();

			g.setColor(0x0099FF);
			g.fillRect(0, 0, 480, SlotGameCanvas.screenHeight);

			// Sky scrolls at half speed
			Image background = SlotGameCanvas.image(this.skyImage);
			int width = background.getWidth();
			int height = background.getHeight();
			// The sky scrolls at half the camera speed: with cameraX 700 and a 256-pixel image,
			// 350 rounds down to 256 and drawing starts at -94.
			int which = this.cameraX >> 1;
			int wid = which / width * width;
			// Sky and ground are placed from groundRow, so they move up and down with the camera.
			int i = (this.groundRow << 6) - this.cameraY - height - SlotGameCanvas.image(this.groundImage).getHeight();
			if ((i < SlotGameCanvas.screenHeight) && (i + height >= 0)) {
				for (int k = wid - which; k < 480; k += width) {
					g.drawImage(background, k, i, Graphics.TOP | Graphics.LEFT);
				}
			}

			Image ground = SlotGameCanvas.image(this.groundImage);
			int groundW = ground.getWidth();
			int groundH = ground.getHeight();
			wid = this.cameraX / groundW * groundW;
			i = (this.groundRow << 6) - this.cameraY - ground.getHeight();
			if ((i > 0) && (i - groundH < SlotGameCanvas.screenHeight)) {
				for (int k = wid - this.cameraX; k < 480; k += groundW) {
					g.drawImage(ground, k, i, Graphics.TOP | Graphics.LEFT);
				}
			}

			int x = this.mapView.targetX;
			int y = this.mapView.targetY;

			// Get end target to aim for
			int ox = this.cameraX + 240;
			int oy = this.cameraY + SlotGameCanvas.centerY;

			// The tile map target moves toward the view centre at most 64 pixels per setTarget
			// call, x first and then y, with clampCamera after every step.
			while (x < ox) {
				x += 64;
				if (x > ox) {
					x = ox;
				}
				this.mapView.setTarget(x, y);
				this.mapView.clampCamera();
			}

			while (x > ox) {
				x -= 64;
				if (x < ox) {
					x = ox;
				}
				this.mapView.setTarget(x, y);
				this.mapView.clampCamera();
			}

			while (y < oy) {
				y += 64;
				if (y > oy) {
					y = oy;
				}
				this.mapView.setTarget(x, y);
				this.mapView.clampCamera();
			}

			while (y > oy) {
				y -= 64;
				if (y < oy) {
					y = oy;
				}
				this.mapView.setTarget(x, y);
				this.mapView.clampCamera();
			}
			this.mapView.draw(g);

			g.translate(-this.cameraX, -this.cameraY);
			for (int j = 0; j < this.world.springCount; j++) {
				Spring spring = this.world.springs[j];
				if (MathUtil.intersects(viewRect, spring.getBounds())) {
					Vector2 start = spring.getStart();
					Vector2 end = spring.getEnd();
					int dist = MathUtil.length(end.x - start.x, end.y - start.y);
					// Springs shorter than 102 units are not drawn.
					if (dist >= 102) {
						// Rope thickness shrinks as it stretches
						int ropeWidth = (int) (314572800L / dist);
						if (ropeWidth < 341) {
							ropeWidth = 341;
						}
						if (ropeWidth > 4096) {
							ropeWidth = 4096;
						}
						// (nx, ny) is the direction perpendicular to the rope scaled to the
						// half-width; the four corners become two black triangles, and a grey line
						// at half the offset adds a highlight.
						int nx = (int) ((long) (end.y - start.y) * ropeWidth / dist);
						int ny = (int) ((long) (start.x - end.x) * ropeWidth / dist);

						int ax = (start.x - nx) >> 9;
						int ay = (start.y - ny) >> 9;
						int bx = (start.x + nx) >> 9;
						int by = (start.y + ny) >> 9;
						int cx = (end.x - nx) >> 9;
						int cy = (end.y - ny) >> 9;
						int dx = (end.x + nx) >> 9;
						int dy = (end.y + ny) >> 9;

						fillTri(g, ax, ay, cx, cy, dx, dy, 0xFF000000);
						fillTri(g, bx, by, ax, ay, dx, dy, 0xFF000000);

						int axb = (start.x - (nx >> 1)) >> 9;
						int ayb = (start.y - (ny >> 1)) >> 9;
						int cxb = (end.x - (nx >> 1)) >> 9;
						int cyb = (end.y - (ny >> 1)) >> 9;

						g.setColor(0xFF989898);
						g.drawLine(axb, ayb, cxb, cyb);
					}
				}
			}

			// Draw any actors that are on screen
			for (int k = 0; k < this.actorCount; k++) {
				if (MathUtil.intersects(viewRect, this.actors[k].getBounds())) {
					this.actors[k].paint(g);
				}
			}

			// Entries live 60 substeps, 30 frames at scale 2, rising 8 pixels per frame; all share
			// that life, so the oldest is always the one at head when one expires.
			for (int index = this.floatHead; index != this.floatTail; index = (index + 1 == 7) ? 0 : index + 1) {
				int[] textFloat = textFloats[index];
				BitmapFont.renderText(2, String.valueOf(textFloat[2]), textFloat[0], textFloat[1],
						Graphics.HCENTER | Graphics.VCENTER);
				textFloat[3] -= scale;
				if (textFloat[3] <= 0) {
					floatHead++;
					if (floatHead == 7) {
						floatHead = 0;
					}
				} else {
					textFloat[1] -= floatSpeed * scale;
				}
			}

			for (int m = 0; m < this.hero.length; m++) {
				// On level 0 the hero is drawn even when outside the view.
				if ((SlotGameCanvas.level == 0) || (MathUtil.intersects(viewRect, this.hero[m].getBounds()))) {
					this.hero[m].paint(g);
				}
			}

			if (liftJoint != null) {
				Vector2 grip = liftJoint.getEnd();
				g.drawImage(SlotGameCanvas.image(94), grip.x >> 9, grip.y >> 9, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (debrisActive) {
				int totalDbVis = 0;
				for (int d = 0; d < 40; d++) {
					if (debrisData[d][0] != 0) {
						totalDbVis++;
						// Velocity [3] falls by 60 * scale per frame, and by two or three times
						// that on some frames. Offsets subtract velocity, so a positive yv first
						// carries a piece upward before it falls.
						if ((SlotGameCanvas.frameCount ^ d) % 9 == 4) {
							debrisVel[d][3] -= 60 * (d % 2 == 0 ? 3 : 2) * scale;
						} else {
							debrisVel[d][3] -= 60 * scale;
						}

						// While the piece still has its phase bit and its vertical speed passes
						// through the window from 150 to 300 times scale, the bit is cleared and
						// the piece gets a sideways kick of 30 * scale, alternating by slot.
						if ((Math.abs(debrisVel[d][3]) < 300 * scale) && (Math.abs(debrisVel[d][3]) > 150 * scale)) {
							if ((debrisData[d][0] & 0x80) > 0) {
								debrisData[d][0] = (byte) (debrisData[d][0] & 0x7F);
								debrisVel[d][2] += (d % 2 == 0 ? 30 : -30) * scale;
							}
						} else if (((debrisData[d][0] & 0x80) == 0) && ((SlotGameCanvas.frameCount ^ d) % 5 != 4)) {
							debrisVel[d][2] += (debrisVel[d][2] > 0 ? 30 : -30) * scale;
						}

						// In the first phase life falls by scale until it reaches half the
						// starting life; then the bit clears with a sideways kick. Kind 0 with
						// life 20 counts 20, 18, and so on down to 10, where the kick happens.
						if ((debrisData[d][0] & 0x80) > 0) {
							if ((debrisData[d][0] & 0x7F) > debrisSpec[debrisData[d][1]][1] >> 1) {
								int lifeRemaining = (debrisData[d][0] & 0x7F) - scale;
								if (lifeRemaining < 0) {
									debrisData[d][0] = 0;
								} else {
									debrisData[d][0] = (byte) (lifeRemaining + 128);
								}
							} else {
								debrisData[d][0] = (byte) (debrisData[d][0] & 0x7F);
								debrisVel[d][2] += (d % 2 == 0 ? 30 : -30) * scale;
							}
						}
						debrisVel[d][0] -= debrisVel[d][2] * scale;
						debrisVel[d][1] -= debrisVel[d][3] * scale;
						// After the bit is clear, life counts down to 0, which frees the slot.
						if ((debrisData[d][0] & 0x80) == 0) {
							int lifeRemaining = debrisData[d][0] - scale;
							if (lifeRemaining < 0) {
								lifeRemaining = 0;
							}
							debrisData[d][0] = (byte) lifeRemaining;
						}
					}
				}

				// Debris work stops once no slot is live.
				if (totalDbVis == 0) {
					this.debrisActive = false;
				}
			}

			if (this.debrisActive) {
				for (int d = 0; d < 40; d++) {
					if (debrisData[d][0] != 0) {
						int x1 = debrisPos[d][0] + (debrisVel[d][0] >> 9);
						int y1 = debrisPos[d][1] + (debrisVel[d][1] >> 9);

						int dw = 0;
						int dh = 0;
						// Each piece alternates every two frames between 2s by 2s, 2s by s and s
						// by 2s pixels, where s is its kind's size.
						switch ((SlotGameCanvas.frameCount >> 1) % 3) {
							case 0:
								dw = debrisSpec[debrisData[d][1]][2] << 1;
								dh = debrisSpec[debrisData[d][1]][2] << 1;
								break;
							case 1:
								dw = debrisSpec[debrisData[d][1]][2] << 1;
								dh = debrisSpec[debrisData[d][1]][2];
								break;
							case 2:
								dw = debrisSpec[debrisData[d][1]][2];
								dh = debrisSpec[debrisData[d][1]][2] << 1;
								break;
							default:
								break;
						}

						g.setColor(paletteColors[debrisData[d][1]][debrisData[d][2]]);
						g.fillRect(x1, y1, dw, dh);
					}
				}
			}

			if (this.flashFrame != -1) {
				g.drawImage(SlotGameCanvas.image(156 + this.flashFrame), this.flashPos.x >> 9, this.flashPos.y >> 9,
						Graphics.HCENTER | Graphics.VCENTER);
				// Runs images 156 to 159 one per painted frame, then stops.
				this.flashFrame += 1;
				if (this.flashFrame >= 4) {
					this.flashFrame = -1;
				}
			}

			// The pointer shows for a nearest target outside replay, or for a path in state 1,
			// unless the selected actor is a swing pivot (type 33).
			if ((!recording && this.nearestIdx != -1 || this.state == 1 && this.pathMode != -1)
					&& ((this.selected == -1) || (this.actors[this.selected].getType() != 33))) {
				drawCursor(g);
			}

			if (this.selected != -1) {
				Actor tmpActor = this.actors[this.selected];
				if ((this.state == 4) && (tmpActor.getStatus() == 3)) {
					Vector2 position = tmpActor.getCenter();
					g.drawImage(SlotGameCanvas.image(88), position.x >> 9, position.y >> 9,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				if ((this.state != 4) && (this.state != 1)) {
					if ((this.state == 5) || (this.state == 4)) {
						Vector2 temp = tmpActor.getCenter();
						g.drawImage(SlotGameCanvas.image(82), temp.x >> 9, temp.y >> 9,
								Graphics.HCENTER | Graphics.VCENTER);
					}
				} else {
					Vector2 position = tmpActor.getCenter();
					int px = position.x >> 9;
					int py = position.y >> 9;
					int dist = 30;

					// "<-" left of the object
					if ((this.dirMask & 0x1) > 0) {
						g.drawImage(SlotGameCanvas.image(78), px - 30, py, Graphics.VCENTER | Graphics.RIGHT);
					}

					// "->" right of the object
					if ((this.dirMask & 0x2) > 0) {
						g.drawImage(SlotGameCanvas.image(80), px + 30, py, Graphics.VCENTER | Graphics.LEFT);
					}

					// A lift shows its up and down arrows at the winch
					if (tmpActor.getType() == 6) {
						Vector2 winch = this.liftJoint.getEnd();
						px = winch.x >> 9;
						py = winch.y >> 9;
						dist = 5;
					}

					// "^" above the object
					if ((this.dirMask & 0x4) > 0) {
						g.drawImage(SlotGameCanvas.image(79), px, py - dist, Graphics.BOTTOM | Graphics.HCENTER);
					}

					// "V" below the object
					if ((this.dirMask & 0x8) > 0) {
						g.drawImage(SlotGameCanvas.image(81), px, py + dist, Graphics.TOP | Graphics.HCENTER);
					}

					drawCursor(g);
				}
			}

			// Undoes the camera translation so the HUD draws in screen space.
			g.translate(this.cameraX, this.cameraY);
		} catch (Exception exception) {
		}
	}

	/**
	 * A new flash is ignored while one is playing.
	 */
	public final void startFlash(Vector2 vector) {
		if (this.flashFrame == -1) {
			this.flashFrame = 0;
			this.flashPos.set(vector);
		}
	}

	/**
	 * Draws screen-space overlays: banner, score, time bar, free-camera arrows, soft-key images
	 * and the replay indicator. Level 0 shows only the right soft key, and not during a message.
	 */
	private void drawHud(Graphics g) {
		try {
			if (SlotGameCanvas.level == 0) {
				if (state != 7) {
					drawOverlay(g, 13, false);
				}
				return;
			}

			if (this.bannerTimer != -1) {
				String text;
				if (this.difficulty == 5) {
					text = "BRUTALITY MODE";
				} else {
					text = SlotGameCanvas.getText(modeTextIds[this.difficulty]);
				}

				int xOffset = -BitmapFont.getTextWidth(0, text) >> 1;
				int yOffset;

				// Slide in for 8 counts, pause then slide out
				if (this.bannerTimer <= 8) {
					// With x = xOffset + (240 - xOffset) * t / 8 and xOffset = -width / 2, t = 0
					// puts the text centre half its width off the left edge, t = 8 centres it, and
					// t = 16 puts it half its width past the right edge. Timer values 36 to 44 map
					// to t from 8 to 16, sliding it out right.
					yOffset = this.bannerTimer;
				} else if (this.bannerTimer <= 36) {
					yOffset = 8;
				} else {
					yOffset = this.bannerTimer - 28;
				}

				BitmapFont.drawText(0, text, xOffset + (240 - xOffset) * yOffset / 8, SlotGameCanvas.centerY,
						Graphics.HCENTER | Graphics.VCENTER);

				// The banner lasts 44 substeps, 22 frames at scale 2.
				this.bannerTimer += scale;
				if (this.bannerTimer >= 44) {
					this.bannerTimer = -1;
				}
			}

			// Draw the player score
			int value = hero[0].getScore();
			BitmapFont.drawText(0, String.valueOf(value), 1, -2, Graphics.TOP | Graphics.LEFT);

			// Draw the remaining time bar
			if ((SlotGameCanvas.level != 0) && (isPlaying()) && (stateTicks > 0) && ((value > 0) || (finished))) {
				if ((SlotGameCanvas.level == 36) && (!finished) && game.hintPending && frameCount > 10
						&& stateTicks > 23) {
					showTimedMessage(4, 1);
				}

				// + binds before <<, so the bar is 480 less twice (image 15's width plus
				// barMargin).
				int barWidth = 480 - (SlotGameCanvas.image(15).getWidth() + barMargin << 1);
				// Remaining fraction in 1024ths times the inner width: at stateTicks 71, (71 <<
				// 10) / 142 = 512, half the width.
				int inWidth = ((142 - this.stateTicks << 10) / 142) * (barWidth - 2) >> 10;

				int xOffset = 240 - (barWidth >> 1);
				int yOffset = SlotGameCanvas.screenHeight - barHeight - barGap;

				// Images 89 and 90 are the caps, 91 tiles the filled part, 92 marks its end and 93
				// tiles the rest; each span is kept from going negative.
				g.drawImage(SlotGameCanvas.image(89), xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
				g.drawImage(SlotGameCanvas.image(90), xOffset + barWidth - SlotGameCanvas.image(90).getWidth(), yOffset,
						Graphics.TOP | Graphics.LEFT);

				int segStart = xOffset + SlotGameCanvas.image(89).getWidth();
				int segEnd = xOffset + 1 + inWidth - SlotGameCanvas.image(92).getWidth();
				if (segEnd < xOffset + 3) {
					segEnd = xOffset + 3;
				}

				tileHorizontal(g, SlotGameCanvas.image(91), segStart, segEnd, yOffset, Graphics.TOP);

				g.drawImage(SlotGameCanvas.image(92), segEnd, yOffset, Graphics.TOP | Graphics.LEFT);

				segStart = segEnd + SlotGameCanvas.image(92).getWidth();
				segEnd = xOffset + barWidth - SlotGameCanvas.image(90).getWidth();
				if (segEnd < segStart) {
					segEnd = segStart;
				}

				tileHorizontal(g, SlotGameCanvas.image(93), segStart, segEnd, yOffset, Graphics.TOP);
			}

			// The four direction arrows of the free camera
			if (this.state == 6) {
				g.drawImage(SlotGameCanvas.image(78), 1, SlotGameCanvas.centerY, Graphics.VCENTER | Graphics.LEFT);
				g.drawImage(SlotGameCanvas.image(79), 240, 1, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(SlotGameCanvas.image(80), 479, SlotGameCanvas.centerY, Graphics.VCENTER | Graphics.RIGHT);
				g.drawImage(SlotGameCanvas.image(81), 240, SlotGameCanvas.screenHeight - 1,
						Graphics.BOTTOM | Graphics.HCENTER);
			}

			// Draw the soft key options
			if ((this.state != 1) && (this.state != 2) && (this.state != 8)) {
				if (this.state == 6) {
					drawOverlay(g, 13, false);
				}
			} else {
				// States 1, 2 and 8 show image 15 at the left soft key, and the right one depends
				// on pause, completion, replay or play.
				drawOverlay(g, 15, true);
				if (this.state == 8) {
					drawOverlay(g, 13, false);
				} else if ((SlotGameCanvas.gameCompleted) && (!recording)) {
					drawOverlay(g, 16, false);
				} else if ((isPlaying()) && (recording)) {
					drawOverlay(g, 13, false);
				} else if (isPlaying()) {
					drawOverlay(g, 87, false);
				}
			}

			// If we have a recording going on, draw it on the screen
			if (recording) {
				g.drawImage(SlotGameCanvas.image(153 + SlotGameCanvas.frameCount % 3), 480, 0,
						Graphics.TOP | Graphics.RIGHT);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Anchors imgId to the bottom-left or bottom-right corner of the screen.
	 */
	private static void drawOverlay(Graphics g, int imgId, boolean left) {
		if (left) {
			g.drawImage(SlotGameCanvas.image(imgId), 0, SlotGameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}
		g.drawImage(SlotGameCanvas.image(imgId), 480, SlotGameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Builds the end message for a result mode, puts it in a dialog, keeps the mode in menuAction
	 * for the confirm, and requests state 9.
	 */
	private void showEndMessage(byte mode) {
		String s = "";
		switch (mode) {
			case 1:
				s = SlotGameCanvas.getText(61);
				break;
			case 2:
				s = SlotGameCanvas.getText(36);
				break;
			case 3:
				s = SlotGameCanvas.getText(63);
				// Compared before commitProgress stores the new best score, so the extra line
				// appears only when the record is beaten.
				if (hero[0].getScore() > SlotGameCanvas.bestScores[this.game.selectedLevel]) {
					s += "|" + SlotGameCanvas.texts[68];
				}
				break;
			case 4:
				s = SlotGameCanvas.getText(62);
				break;
			default:
				break;
		}
		showText(s, 1);
		this.menuAction = mode;
		this.nextState = 9;
	}

	/**
	 * Shows a hint of the current level in a message box (state 7).
	 */
	public final void showTimedMessage(int idx, int type) {
		showText("" + SlotGameCanvas.levelHint(SlotGameCanvas.level, idx), type);
		this.nextState = 7;
	}

	/**
	 * Builds the bottom dialog and lays out wrapped text, one line per item. With the doubled
	 * sizes the inner height is 160 - 36 = 124, the text inset x = 8 + 42 = 50, and the panel
	 * starts 8 + 18 + 124 = 150 pixels above the bottom and is 380 wide.
	 */
	private void showText(String text, int type) {
		this.dlgHeight = dlgBaseH - (dlgPad << 1);
		int x = dlgMarginX + dlgTextInset;
		int y = dlgMarginY + dlgPad + this.dlgHeight;
		this.menuPanel = new MenuList(x, SlotGameCanvas.screenHeight - y, 480 - x * 2, this.dlgHeight, -1);
		String[] lines = BitmapFont.wrapText(text, 480 - x * 2, 1);
		for (int i = 0; i < lines.length; i++) {
			MenuItem menuItem = new MenuItem((byte) 1, lines[i]);
			// Type 0 uses style 1 and the right icon; other types use style 33 and the left icon.
			menuItem.setStyle(type == 0 ? 1 : 33);
			this.menuPanel.addItem(menuItem);
		}
		this.menuPanel.layoutMode = 2;
		this.menuPanel.wrap = false;
		this.menuPanel.type = 22;
		this.menuPanel.listener = game;
		this.menuPanel.layout();
		this.dlgScroll = dlgBaseH + SlotGameCanvas.images[139].getHeight();
		this.dlgBaseY = this.menuPanel.y;
		this.dlgIcon = (byte) type;
		this.redraw = true;
	}

	/**
	 * Same dialog geometry as showText with one picture item, opened as a message (state 7) with
	 * the left icon.
	 */
	public final void showPicture(int idx) {
		this.dlgHeight = dlgBaseH - (dlgPad << 1);
		int x = dlgMarginX + dlgTextInset;
		int y = dlgMarginY + dlgPad + this.dlgHeight;
		this.menuPanel = new MenuList(x, SlotGameCanvas.screenHeight - y, 480 - x * 2, this.dlgHeight, -1);
		MenuItem menuItem = new MenuItem((byte) 3, SlotGameCanvas.images[idx]);
		this.menuPanel.addItem(menuItem);
		this.menuPanel.wrap = false;
		this.menuPanel.type = 22;
		this.menuPanel.layout();
		this.nextState = 7;
		this.dlgScroll = dlgBaseH + SlotGameCanvas.images[139].getHeight();
		this.dlgBaseY = this.menuPanel.y;
		this.dlgIcon = 1;
		this.redraw = true;
	}

	/**
	 * Moves the cursor one row back, wrapping to the last row and scrolling so it stays visible,
	 * and repeats over separators. One row or fewer leaves it unchanged.
	 */
	private void stepBackItem() {
		do {
			if (this.itemCount <= 1) {
				return;
			}
			if (--this.itemCursor < 0) {
				this.itemCursor = this.itemCount - 1;
				if (this.scrolling) {
					this.scrollTop = this.itemCursor - this.visibleItems + 1;
				} else {
					this.scrollTop = 0;
				}
			} else if ((this.scrolling) && (this.itemCursor < this.scrollTop)) {
				this.scrollTop = this.itemCursor;
			}
		} while (menuRows[this.itemCursor][0] == -1);
	}

	/**
	 * Moves the cursor one row forward, wrapping to the first row and top, scrolling one step when
	 * it leaves the window; separators are skipped.
	 */
	private void stepForwardItem() {
		do {
			if (this.itemCount <= 1) {
				return;
			}
			if (++this.itemCursor >= this.itemCount) {
				this.itemCursor = 0;
				this.scrollTop = 0;
			} else if ((this.scrolling) && (this.scrollTop + this.visibleItems <= this.itemCursor)) {
				this.scrollTop += 1;
			}
		} while (menuRows[this.itemCursor][0] == -1);
	}

	/**
	 * Rebuilds menuRows for the item bar (state 3) or the actor menu (states 4 and 5) and places
	 * the cursor; any other state gives an empty menu. recallRow keeps the cursor on a row when it
	 * is not a separator.
	 */
	private void buildMenuItems(int newState, int oldState, int recallRow) {
		if (newState != oldState) {
			this.cursorBlink = false;
			this.blinkTimer = -1;
		}
		this.itemCount = 0;
		Image arrowImg = SlotGameCanvas.image(35);
		// Example: (480 - 40) / 72 = 6 rows fit without scrolling; with a 20-pixel arrow image,
		// (480 - 32 - 48) / 72 = 5 rows are shown while scrolling.
		this.maxRows = (480 - (menuMarginX << 1)) / (itemHeight + itemGap);
		this.visibleItems = (480 - (arrowMargin << 1) - (arrowImg.getWidth() + arrowPad << 1)) / (itemHeight + itemGap);
		for (int i = 0; i < menuRows.length; i++) {
			menuRows[i][2] = 0;
		}
		if (newState == 3) {
			// Item bar: one inventory row per wall, a separator, then item 3 (off with no active
			// actors), item 6 and item 5; the cursor starts on the last.
			for (int i = 0; i < this.wallCount; i++) {
				menuRows[this.itemCount][0] = -2;
				menuRows[this.itemCount][1] = 2;
				menuRows[this.itemCount][3] = (byte) i;
				this.itemCount += 1;
			}
			menuRows[(this.itemCount++)][0] = -1;
			menuRows[this.itemCount][0] = 3;
			menuRows[this.itemCount][1] = 0;
			if (this.activeCount == 0) {
				menuRows[this.itemCount][2] = 1;
			}
			this.itemCount += 1;
			menuRows[this.itemCount][0] = 6;
			menuRows[(this.itemCount++)][1] = 0;
			menuRows[this.itemCount][0] = 5;
			menuRows[(this.itemCount++)][1] = 1;
			this.itemCursor = this.itemCount - 1;
		} else if ((newState != 5) && (newState != 4)) {
			this.itemCount = 0;
		} else {
			// Actor menu: items 2 and 1 (off with one active actor or fewer), item 0, a separator,
			// and item 4. Coming from state 3 the cursor goes to itemCount - 2, the separator, and
			// the final step moves it on to item 4.
			menuRows[this.itemCount][0] = 2;
			menuRows[(this.itemCount++)][1] = 0;
			menuRows[this.itemCount][0] = 1;
			menuRows[this.itemCount][1] = 0;
			if (this.activeCount <= 1) {
				menuRows[this.itemCount][2] = 1;
			}
			this.itemCount += 1;
			menuRows[this.itemCount][0] = 0;
			menuRows[this.itemCount][1] = 0;

			// The focused actor and its partner can't be removed
			boolean canRemove;
			if (this.selected == -1) {
				canRemove = false;
			} else {
				int linkId = this.actors[this.selected].getLinkId();
				// Removal is refused for the focused actor's whole group, found by its link id.
				canRemove = !(this.focused != -1 && linkId == this.actors[this.focused].getLinkId());
			}
			if (!canRemove) {
				menuRows[this.itemCount][2] = 1;
			}
			this.itemCount += 1;
			menuRows[(this.itemCount++)][0] = -1;
			menuRows[this.itemCount][0] = 4;
			menuRows[(this.itemCount++)][1] = 0;
			if (newState == 4) {
				this.itemCursor = 0;
				this.cursorBlink = true;
			} else if (oldState == 3) {
				this.itemCursor = this.itemCount - 2;
			}
		}

		this.scrollTop = 0;
		this.scrolling = this.itemCount > this.maxRows;

		// Separators are dropped from a scrolling menu
		if (this.scrolling) {
			int nextScrollItem = 0;
			// Replaces the shared static menuRows with a compacted array of the same length.
			byte[][] scrollingList = new byte[menuRows.length][4];
			for (int i = 0; i < this.itemCount; i++) {
				if (menuRows[i][0] != -1) {
					for (int d = 0; d < 4; d++) {
						scrollingList[nextScrollItem][d] = menuRows[i][d];
					}
					nextScrollItem += 1;
				}
			}
			this.itemCount = nextScrollItem;
			menuRows = scrollingList;
		}

		// If we are asked to recall a row, then do if that row is valid
		if ((recallRow != -1) && (menuRows[recallRow][0] != -1)) {
			this.itemCursor = recallRow;
		}

		// Make sure it fits parameters
		if (this.itemCursor < 0) {
			this.itemCursor = 0;
			this.scrollTop = 0;
		} else if (this.itemCursor >= this.itemCount) {
			this.itemCursor = this.itemCount - 1;
			if (this.scrolling) {
				this.scrollTop = this.itemCursor - this.visibleItems + 1;
			} else {
				this.scrollTop = 0;
			}
		} else if (this.scrolling && this.itemCursor > this.visibleItems + this.scrollTop) {
			this.scrollTop = this.itemCursor - (this.visibleItems - 1);
		}

		// Advance if invalid row
		if (menuRows[this.itemCursor][0] == -1) {
			stepForwardItem();
		}
	}

	/**
	 * Acts on the row under the cursor unless it is disabled, starting a 20-substep blink. In the
	 * item bar an inventory row spawns that type at the view centre with one fewer left and goes
	 * to state 4; other items open the actor menu, return to state 1 or open the free camera. In
	 * the actor menu the items remove the selection, select the next active actor, move it, or
	 * open the item bar.
	 */
	private void chooseItem() {
		// If item disabled, dont allow selection
		byte[] row = menuRows[this.itemCursor];
		if (row[2] == 1) {
			return;
		}
		// Start blinking the item
		this.cursorBlink = true;
		this.blinkTimer = moveDelay;
		switch (this.state) {
			case 3:
				switch (row[0]) {
					case -2:
						// The view centre in world units is the midpoint of viewRect.
						Vector2 position = new Vector2(viewRect[2] + viewRect[0] >> 1, viewRect[3] + viewRect[1] >> 1);
						selectIndex(spawnActor((byte) this.wallData[row[3]][0], true, position, 0, position));
						this.wallData[row[3]][1] -= 1;
						// A wall whose count hits zero is removed, which shifts the wall indices
						// stored in later rows.
						compactWalls();
						this.actors[this.selected].setStatus((byte) 3);
						this.nextState = 4;
						break;
					case 3:
						if (this.activeCount > 0) {
							if ((this.selected == -1) || (this.selected == this.focused)) {
								selectIndex(-1);
								// Picks the first active actor when nothing or the focused actor
								// is selected.
								for (int k = 0; (k < this.actorCount) && (this.selected == -1); k++) {
									if (this.actors[k].isActive()) {
										selectIndex(k);
									}
								}
							}
							this.nextState = 5;
						}
						break;
					case 5:
						this.nextState = 1;
						break;
					case 6:
						this.nextState = 6;
						break;
					default:
						break;
				}
				break;
			case 5:
				switch (row[0]) {
					case 0:
						removeActorAt(this.selected);
						buildMenuItems(this.state, this.state, this.itemCursor);
						break;
					case 1:
						if (this.activeCount > 1) {
							advanceSelection();
							buildMenuItems(this.state, this.state, this.itemCursor);
						}
						break;
					case 2:
						this.nextState = 4;
						break;
					case 4:
						this.nextState = 3;
						break;
					case 5:
						this.nextState = 1;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * x of the first item's centre: 48 without scrolling; with five visible rows, (480 - 360 + 14)
	 * / 2 + 28 = 95, centring the window between the arrows.
	 */
	private int menuTop() {
		if (scrolling) {
			return (480 - visibleItems * (itemHeight + itemGap) + itemGap) / 2 + textInset;
		}
		return menuMarginX + textInset;
	}

	/**
	 * x where the next item goes after a separator at row i, so the last item ends at the right
	 * margin. With 6 rows and a separator at 2: 480 - 20 - 28 - 2 * 72 = 288, then 360 and 432.
	 */
	private int menuRowY(int i) {
		return 480 - menuMarginX - textInset - (itemCount - i - 2) * (itemHeight + itemGap);
	}

	/**
	 * Writes the current level number, then the snapshot as a short length and its bytes; nothing
	 * when there is no snapshot.
	 */
	public final void writeSave(DataOutputStream dataStream) {
		try {
			if (this.saveData == null) {
				return;
			}

			dataStream.writeByte(SlotGameCanvas.level);
			dataStream.writeShort(this.saveData.length);
			dataStream.write(this.saveData);
		} catch (Exception exception) {
		}
	}

	/**
	 * Loads a snapshot written by writeSave, keeping it only when it belongs to the current level.
	 */
	public final void readSave(DataInputStream dataStream) {
		try {
			this.saveData = null;

			byte level = dataStream.readByte();
			if (SlotGameCanvas.level != level) {
				return;
			}

			this.saveData = new byte[dataStream.readShort()];
			dataStream.readFully(this.saveData);
		} catch (Exception exception) {
		}
	}

	/**
	 * Reads shape lists after one skipped byte and a count. Kinds: 0 and 2 are fans of one or two
	 * points plus extra points that each carry an int colour; 1 is a colour, centre, radius byte
	 * and two angle shorts; 3 is an image id taken through extraIds plus a point; 4 is a colour
	 * and two points. Unknown kinds leave a null entry. Any read error returns null.
	 */
	public static int[][][] readShape(DataInputStream dataStream) {
		try {
			dataStream.readByte();

			byte shapeCount = dataStream.readByte();
			int[][][] shapeList = new int[shapeCount][][];
			for (int i = 0; i < shapeCount; i++) {
				byte id = dataStream.readByte();
				if (id == 1) {
					shapeList[i] = new int[][]{
							{id, dataStream.readInt()},
							{dataStream.readByte(), dataStream.readByte()},
							{dataStream.readByte()},
							{dataStream.readShort(), dataStream.readShort()}};
				} else if (id == 3) {
					shapeList[i] = new int[][]{
							{id, extraIds[dataStream.readByte()]},
							{dataStream.readByte(), dataStream.readByte()}};
				} else if (id == 4) {
					shapeList[i] = new int[][]{
							{id, dataStream.readInt()},
							{dataStream.readByte(), dataStream.readByte()},
							{dataStream.readByte(), dataStream.readByte()}};
				} else if ((id == 0) || (id == 2)) {
					byte extraPoints = dataStream.readByte();
					boolean linePoly = id == 0;

					int points = linePoly ? 1 : 2;
					shapeList[i] = new int[extraPoints + 1 + points][];
					shapeList[i][0] = new int[]{id};

					for (int j = 0; j < points; j++) {
						shapeList[i][j + 1] = new int[]{dataStream.readByte(), dataStream.readByte()};
					}

					for (int j = 0; j < extraPoints; j++) {
						shapeList[i][j + 1 + points] = new int[]{dataStream.readByte(), dataStream.readByte(),
								dataStream.readInt()};
					}
				}
			}
			return shapeList;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Skips one byte, then reads a count and byte pairs; returns null when the stream fails.
	 */
	public static Vector2[] readPoints(DataInputStream dataStream) {
		try {
			dataStream.readByte();
			return readPointArray(dataStream);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Same format and result as readPoints.
	 */
	public static Vector2[] readPointsChecked(DataInputStream dataStream) {
		try {
			dataStream.readByte();
			return readPointArray(dataStream);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Each coordinate byte is shifted left 10: (3, -2) becomes (3072, -2048).
	 */
	private static Vector2[] readPointArray(DataInputStream dataStream) throws IOException {
		byte dataCount = dataStream.readByte();
		Vector2[] points = new Vector2[dataCount];
		for (int i = 0; i < dataCount; i++) {
			byte x = dataStream.readByte();
			byte y = dataStream.readByte();
			points[i] = new Vector2(x << 10, y << 10);
		}
		return points;
	}

	/**
	 * Draws at full scale on both axes.
	 */
	public final void drawPolygons(Graphics g, int[][][] shapes, Vector2 pos, int rot, int col) {
		drawPolygons(g, shapes, pos, rot, col, 1024, 1024);
	}

	/**
	 * Draws readShape output scaled, turned by rot and moved to pos: terrainZoom scales x and
	 * backgroundAlpha scales y in 1024ths (512 halves), then rotation, offset and a shift right 9
	 * give pixels. col tints each colour through blendColor. A zero or negative factor draws
	 * nothing.
	 */
	public final void drawPolygons(Graphics g, int[][][] shapes, Vector2 pos, int rot, int col, int terrainZoom,
			int backgroundAlpha) {
		if ((terrainZoom <= 0) || (backgroundAlpha <= 0)) {
			return;
		}

		rotation.setAngle(rot);
		Rotation rotator = rotation;
		int scaledRot = MathUtil.toDegrees(rot) >> 10;

		for (int i = 0; i < shapes.length; i++) {
			int[][] shape = shapes[i];
			int id = shape[0][0];
			int count = 0;

			if ((id == 0) || (id == 2) || (id == 3) || (id == 4)) {
				count = shape.length - 1;
			} else if (id == 1) {
				count = 1;
			}

			// Transform the points into screen space
			for (int k = 1; k < count + 1; k++) {
				Vector2 point = pathPoints[k - 1];
				point.setXY(shape[k][0], shape[k][1]);
				if (terrainZoom != 1024) {
					point.x = (int) ((long) terrainZoom * point.x >> 10);
				}
				if (backgroundAlpha != 1024) {
					point.y = (int) ((long) backgroundAlpha * point.y >> 10);
				}
				point.transform(rotator);
				point.add(pos);
				point.x >>= 9;
				point.y >>= 9;
			}

			// Kind 0 fans from point 0; its first triangle uses the last point and point 1,
			// closing the shape. Kind 2 starts from points 1 and 2. Each triangle takes the colour
			// stored with its extra point.
			if (id == 0) {
				int prev = shape.length - 2;
				for (int pointIdx = 1; pointIdx < shape.length - 1; pointIdx++) {
					fillTri(g, pathPoints[0].x, pathPoints[0].y, pathPoints[prev].x, pathPoints[prev].y,
							pathPoints[pointIdx].x, pathPoints[pointIdx].y, blendColor(shape[pointIdx + 1][2], col));
					prev = pointIdx;
				}
			} else if (id == 2) {
				int prev = 1;
				for (int pointIdx = 2; pointIdx < shape.length - 1; pointIdx++) {
					fillTri(g, pathPoints[0].x, pathPoints[0].y, pathPoints[prev].x, pathPoints[prev].y,
							pathPoints[pointIdx].x, pathPoints[pointIdx].y, blendColor(shape[pointIdx + 1][2], col));
					prev = pointIdx;
				}
			} else if (id == 1) {
				g.setColor(blendColor(shape[0][1], col));
				Vector2 center = pathPoints[0];
				// The radius byte is doubled; the arc start is 180 degrees plus the stored start
				// less the rotation in degrees.
				int radius = shape[2][0] << 11 >> 10;
				g.fillArc(center.x - radius, center.y - radius, radius << 1, radius << 1,
						180 + shape[3][0] - scaledRot, shape[3][1] - shape[3][0]);
			} else if (id == 3) {
				g.drawImage(SlotGameCanvas.image(shape[0][1]), pathPoints[0].x, pathPoints[0].y,
						Graphics.VCENTER | Graphics.HCENTER);
			} else if (id == 4) {
				g.setColor(blendColor(shape[0][1], col));
				g.drawLine(pathPoints[0].x, pathPoints[0].y, pathPoints[1].x, pathPoints[1].y);
			}
		}
	}

	/**
	 * Multiplies each channel of col by the matching channel of alpha over 255 and returns it
	 * opaque; a white alpha returns col unchanged. A grey of 128 tinted by a red of 128 gives 128
	 * * 128 / 255 = 64.
	 */
	private static int blendColor(int col, int alpha) {
		if ((alpha & 0xFFFFFF) == 16777215) {
			return col;
		}
		return 0xFF000000 + ((col >> 16 & 0xFF) * (alpha >> 16 & 0xFF) / 255 << 16)
				+ ((col >> 8 & 0xFF) * (alpha >> 8 & 0xFF) / 255 << 8)
				+ (col & 0xFF) * (alpha & 0xFF) / 255;
	}

	/**
	 * Adds a rising number 5 pixels above (x, y). When the ring is full the oldest entry is
	 * dropped, so at most six of the seven slots are live.
	 */
	public final void addFloatText(int x, int y, int amt) {
		textFloats[floatTail][0] = x;
		textFloats[floatTail][1] = y - 5;
		textFloats[floatTail][2] = amt;
		textFloats[floatTail][3] = lifeTicks;
		floatTail += 1;

		if (floatTail == 7) {
			floatTail = 0;
		}
		if (floatTail == this.floatHead) {
			floatHead += 1;
			if (floatHead == 7) {
				floatHead = 0;
			}
		}
	}

	/**
	 * Setting a difficulty also restarts the banner.
	 */
	public final void setDifficulty(byte diff) {
		this.difficulty = diff;
		bannerTimer = 0;
	}

	/**
	 * Touch-down handler. Presses on the soft key corners are left to pointerReleased. Around the
	 * selected actor a 60-pixel square fires and the areas outside it set direction flags. In free
	 * camera mode the screen splits along its diagonals.
	 */
	public final void pointerPressed(int x, int y) {
		// Presses on a soft key corner, twice the key image in each direction, do nothing here so
		// the release can fire the key.
		scrollTapped = false;

		if (hasLeftKey()) {
			Image btn = SlotGameCanvas.image(12);
			if ((x < btn.getWidth() << 1) && (y > SlotGameCanvas.screenHeight - (btn.getHeight() << 1))) {
				return;
			}
		}

		if (hasRightKey()) {
			Image btn = SlotGameCanvas.image(13);
			if ((x > 480 - (btn.getWidth() << 1)) && (y > SlotGameCanvas.screenHeight - (btn.getHeight() << 1))) {
				return;
			}
		}
		if ((this.state == 9) || (this.state == 7)) {
			this.menuPanel.handlePress(x, y);
		}
		if (((this.state == 1) || (state == 4)) && (this.selected != -1)) {
			resetInput();
			// In state 4 a press on the bar opens the actor menu at once, unless the actor's
			// status is 3.
			if ((state == 4) && (y >= SlotGameCanvas.screenHeight - bottomBarH)) {
				if (this.actors[this.selected].getStatus() != 3) {
					nextState = 5;
					applyState();
				}
			} else if (this.actors[this.selected].getType() == 6) {
				// For a lift, presses at or above 30 pixels below its centre steer sideways or
				// fire; lower presses within 60 pixels across the winch raise or lower it.
				Vector2 lift = this.actors[this.selected].getCenter();
				int inDistX = (lift.x >> 9) - this.cameraX;
				int inDistY = (lift.y >> 9) - this.cameraY;
				Vector2 winch = this.liftJoint.getEnd();
				int outDistX = (winch.x >> 9) - this.cameraX;
				int outDistY = (winch.y >> 9) - this.cameraY;
				if (y <= inDistY + 30) {
					if ((x >= inDistX - 30) && (x <= inDistX + 30)) {
						game.keyPressed(-5); // FIRE
					} else if (x < inDistX - 30) {
						this.moveLeft = true;
					} else if (x > inDistX + 30) {
						this.moveRight = true;
					}
				} else if ((x >= outDistX - 60) && (x <= outDistX + 60)) {
					if (y < outDistY) {
						this.moveUp = true;
					} else {
						this.moveDown = true;
					}
				}
			} else {
				Vector2 raw = this.actors[this.selected].getCenter();
				int dx = (raw.x >> 9) - this.cameraX;
				int dy = (raw.y >> 9) - this.cameraY;

				// A press in the 60-pixel square around the actor fires; outside it, each side of
				// the square sets its direction, so a corner press sets two flags.
				if ((x >= dx - 30) && (x <= dx + 30) && (y >= dy - 30) && (y <= dy + 30)) {
					game.keyPressed(-5); // FIRE
				} else if (x < dx - 30) {
					this.moveLeft = true;
					if (y < dy - 30) {
						this.moveUp = true;
					} else if (y > dy + 30) {
						this.moveDown = true;
					}
				} else if (x <= dx + 30) {
					if (y < dy - 30) {
						this.moveUp = true;
					} else if (y > dy + 30) {
						this.moveDown = true;
					}
				} else {
					this.moveRight = true;
					if (y < dy - 30) {
						this.moveUp = true;
					} else if (y > dy + 30) {
						this.moveDown = true;
					}
				}
			}
		}

		if (this.state == 6) {
			resetInput();
			// Split the screen into four triangles around the centre
			if (x < 240) {
				if (y < x + SlotGameCanvas.centerY - 240) {
					this.moveUp = true;
				} else if (y > -x + SlotGameCanvas.centerY + 240) {
					this.moveDown = true;
				} else {
					this.moveLeft = true;
				}
			} else if (y < -x + SlotGameCanvas.centerY + 240) {
				this.moveUp = true;
			} else if (y > x + SlotGameCanvas.centerY - 240) {
				this.moveDown = true;
			} else {
				this.moveRight = true;
			}
		}
		// With no focused actor in state 1, and anywhere in state 2, a press fires.
		if (((this.state == 1) && (this.focused == -1)) || (this.state == 2)) {
			game.keyPressed(-5); // FIRE
		}
		if (((this.state == 3) || (state == 5)) && (y >= SlotGameCanvas.screenHeight - bottomBarH) && (scrolling)) {
			boolean scroll = false;
			// The left and right arrow zones scroll one row, then the cursor is kept inside the
			// window; other bar presses start a drag.
			if (x <= arrowMargin + SlotGameCanvas.image(35).getWidth()) {
				scrollTapped = true;
				if (this.scrollTop > 0) {
					this.scrollTop -= 1;
				}
				scroll = true;
			}
			if (x >= 480 - arrowMargin - SlotGameCanvas.image(36).getWidth()) {
				scrollTapped = true;
				if (this.scrollTop + this.visibleItems < this.itemCount) {
					this.scrollTop += 1;
				}
				scroll = true;
			}

			if (scroll) {
				while (this.itemCursor < this.scrollTop) {
					stepForwardItem();
				}
				while (this.itemCursor >= this.scrollTop + this.visibleItems) {
					stepBackItem();
				}
				return;
			}
			this.dragging = true;
			this.dragMoved = false;
			this.dragStartX = x;
			this.dragStartScroll = this.scrollTop;
		}
	}

	/**
	 * Soft keys fire on release; dialogs get the release; held directions clear. A release that
	 * scrolled or dragged the bar does nothing more. Otherwise a bar tap is matched against the
	 * item x positions used by paint, moves the cursor there and fires.
	 */
	public final void pointerReleased(int x, int y) {
		if (hasLeftKey()) {
			Image btn = SlotGameCanvas.image(12);
			if ((x < btn.getWidth() << 1) && (y > SlotGameCanvas.screenHeight - (btn.getHeight() << 1))) {
				game.keyPressed(-6); // lsk
				return;
			}
		}
		if (hasRightKey()) {
			Image btn = SlotGameCanvas.image(13);
			if ((x > 480 - (btn.getWidth() << 1)) && (y > SlotGameCanvas.screenHeight - (btn.getHeight() << 1))) {
				game.keyPressed(-7); // rsk
				return;
			}
		}
		if ((this.state == 9) || (this.state == 7)) {
			resetInput();
			this.menuPanel.handleRelease(x, y);
		}

		if (((this.state == 1) || (state == 4)) && (this.selected != -1)) {
			resetInput();
		}
		if (this.state == 6) {
			resetInput();
		}
		if (scrollTapped) {
			return;
		}

		if ((this.state == 3) || (this.state == 5)) {
			this.dragging = false;
			if (dragMoved) {
				this.dragMoved = false;
				return;
			}

			if (y >= SlotGameCanvas.screenHeight - bottomBarH) {
				int tx = menuTop();
				int end = this.scrolling ? this.scrollTop + this.visibleItems : this.itemCount;
				for (int i = this.scrollTop; i < end; i++) {
					if (menuRows[i][0] == -1) {
						if (!this.scrolling) {
							tx = menuRowY(i);
						}
					} else {
						// An item counts as hit within half its width of its centre.
						if ((x >= tx - (itemHeight >> 1)) && (x <= tx + (itemHeight >> 1))) {
							this.itemCursor = i;
							game.keyPressed(-5);
							return;
						}
						tx += itemHeight + itemGap;
					}
				}
			}
		}
	}

	/**
	 * Dragging left scrolls one row per 72 pixels: a 150-pixel drag adds two. The result is
	 * clamped to the rows and the cursor is pulled back inside the window.
	 */
	public final void pointerDragged(int x, int y) {
		if ((this.state == 9) || (this.state == 7)) {
			this.menuPanel.handleDrag(y);
		}

		if (((this.state == 3) || (this.state == 5)) && (this.dragging)) {
			int itemWidth = itemHeight + itemGap;
			int newScroll = this.dragStartScroll + (this.dragStartX - x) / itemWidth;
			if (newScroll != this.scrollTop) {
				this.dragMoved = true;
			}
			if (newScroll + this.visibleItems >= this.itemCount) {
				newScroll = this.itemCount - this.visibleItems;
			}
			if (newScroll < 0) {
				newScroll = 0;
			}
			this.scrollTop = newScroll;

			while (this.itemCursor < this.scrollTop) {
				stepForwardItem();
			}
			while (this.itemCursor >= this.scrollTop + this.visibleItems) {
				stepBackItem();
			}

			if (this.dragMoved) {
				return;
			}
		}
	}

	/**
	 * Whether the left soft key applies; never while a dialog item is being pressed.
	 */
	private boolean hasLeftKey() {
		if (((this.state == 7) || (this.state == 9)) && (this.menuPanel.pressed)) {
			return false;
		}
		if ((this.state == 2) || (this.state == 1) || (this.state == 9) || (this.state == 8) || (this.state == 7)) {
			return true;
		}
		return false;
	}

	/**
	 * Whether the right soft key applies; in state 1 only after the game is completed.
	 */
	private boolean hasRightKey() {
		if (((this.state == 7) || (this.state == 9)) && (this.menuPanel.pressed)) {
			return false;
		}
		if ((this.state == 2) || (this.state == 6) || ((this.state == 1) && (SlotGameCanvas.gameCompleted))
				|| (this.state == 8) || (this.state == 7)) {
			return true;
		}
		return false;
	}

	/**
	 * Handles a key k of type t for the current state; types 3 to 7 act as fire, up, down, left
	 * and right. The last ten keys are kept newest first for the sequence check. Most branches
	 * only set nextState for update() to apply. Exceptions are swallowed.
	 */
	public final void keyEvent(int k, int t) {
		try {
			int key = k;
			for (int tmp = keyHistory.length - 1; tmp > 0; tmp--) {
				keyHistory[tmp] = keyHistory[tmp - 1];
			}
			keyHistory[0] = key;
			if (keyHistory[0] == 9 && keyHistory[1] == 11 && keyHistory[2] == 17 && keyHistory[3] == 15
					&& keyHistory[4] == 17 && keyHistory[5] == 11 && keyHistory[6] == 9) {
				secretUnlocked = !secretUnlocked;
				setDifficulty((byte) 5);
			}

			switch (this.state) {
				case 1:
					// On level 0 the only key in states 1 and 2 is 2, which ends the level.
					if (SlotGameCanvas.level == 0) {
						if (k == 2) {
							saveAndExit();
						}
						return;
					}
					if (k == 1) {
						game.openMenu();
						return;
					}
					if (SlotGameCanvas.gameCompleted && (k == 2)) {
						this.nextState = 3;
						return;
					}
					if (SlotGameCanvas.gameCompleted && (k == 18)) {
						if (this.activeCount > 0) {
							if ((this.selected == -1) || (!this.actors[this.selected].isActive())) {
								advanceSelection();
							}
							this.nextState = 4;
						}
						return;
					}
					if (SlotGameCanvas.gameCompleted && (k == 19)) {
						this.nextState = 3;
						this.state = 3;
						buildMenuItems(this.state, this.state, 0);
						return;
					}
					// Fire in state 1 serializes the layout and then requests play; writeRecord
					// and restoreSave depend on this exact field order.
					if (t == 3) {
						this.saveData = null;
						try {
							ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
							DataOutputStream data = new DataOutputStream(byteStream);

							data.writeByte(this.focused);
							if (this.liftJoint != null) {
								data.writeInt(liftJoint.getLength());
							} else {
								data.writeInt(-1);
							}

							for (int f = 0; f < this.hero[0].parts.length; f++) {
								if (this.hero[0].parts[f] != null) {
									this.hero[0].parts[f].save(data);
								}
							}

							// Store all actors
							data.writeByte(this.actors.length);
							data.writeByte(this.actorCount);
							for (int a = 0; a < this.actorCount; a++) {
								data.writeByte(this.actors[a].getType());
								data.writeByte(this.actors[a].getLinkId());
								this.actors[a].save(data);
							}

							// Count the number of hinges remaining
							int hingeCount = 0;
							for (int h = 0; h < this.world.hingeCount; h++) {
								if (!this.hero[0].isAttached(this.world.hinges[h])) {
									hingeCount++;
								}
							}
							data.writeByte(hingeCount);
							for (int h = 0; h < this.world.hingeCount; h++) {
								Hinge hinge = this.world.hinges[h];
								if (!this.hero[0].isAttached(hinge)) {
									data.writeByte(indexOfActor(hinge.first));
									data.writeByte(indexOfActor(hinge.second));
									Vector2 tmp = hinge.getAnchorA();
									data.writeInt(tmp.x);
									data.writeInt(tmp.y);
									Vector2 tmp2 = hinge.getAnchorB();
									data.writeInt(tmp2.x);
									data.writeInt(tmp2.y);
								}
							}

							// Store all springs except the lift
							int springCount = 0;
							for (int s = 0; s < this.world.springCount; s++) {
								if (this.world.springs[s] != this.liftJoint) {
									springCount++;
								}
							}
							data.writeByte(springCount);
							for (int s = 0; s < this.world.springCount; s++) {
								Spring spring = this.world.springs[s];
								if (spring != this.liftJoint) {
									data.writeByte(indexOfActor(spring.first));
									data.writeByte(indexOfActor(spring.second));
									Vector2 para = spring.getAnchorA();
									data.writeInt(para.x);
									data.writeInt(para.y);
									Vector2 para2 = spring.getAnchorB();
									data.writeInt(para2.x);
									data.writeInt(para2.y);
									data.writeInt(spring.getMinLength());
									data.writeInt(spring.getMaxLength());
									data.writeInt(spring.getLength());
									data.writeByte(spring.getMode());
								}
							}

							// Store the walls
							data.writeByte(this.wallCount);
							for (int h = 0; h < this.wallCount; h++) {
								data.writeByte(this.wallData[h][0]);
								data.writeByte(this.wallData[h][1]);
								data.writeByte(this.wallData[h][2]);
							}
							data.flush();

							this.saveData = byteStream.toByteArray();
						} catch (Exception exception) {
						}
						requestPlay();
					}
					break;
				case 2:
					if (SlotGameCanvas.level == 0) {
						if (k == 2) {
							saveAndExit();
						}
						return;
					}
					if (k == 1) {
						game.openMenu();
						return;
					}
					// Key 2 during replay opens the level end menu; otherwise it restarts, going
					// on to the item bar once the game is completed.
					if ((k == 2) && (this.recording)) {
						game.showLevelEndMenu((game.playMode == 1) && (game.levelWon));
						return;
					}
					if (k == 2) {
						this.nextState = 0;
						this.stateTicks = 0;
						if (SlotGameCanvas.gameCompleted) {
							this.queuedState = 3;
						}
						return;
					}
					// A pick activates the nearest target and, while recording, appends the frame
					// and actor index before choosing a new target.
					if ((t == 3) && (this.nearestIdx != -1) && (!this.recording)) {
						this.actors[this.nearestIdx].activate();
						if (this.recordOut != null) {
							this.recordOut.writeShort(this.frameCount);
							this.recordOut.writeByte(this.nearestIdx);
						}
						pickNearestTarget();
					}
					break;
				case 3:
				case 5:
					if ((this.state == 5) && (k == 19)) {
						this.nextState = 3;
						this.state = 3;
						buildMenuItems(this.state, this.state, 0);
						return;
					}
					if (k == 2) {
						this.nextState = 1;
						return;
					}
					if (k == 18) {
						if (this.activeCount > 0) {
							advanceSelection();
							this.nextState = 4;
						}
						return;
					}
					switch (t) {
						case 3:
							chooseItem();
							break;
						case 6:
							stepBackItem();
							break;
						case 7:
							stepForwardItem();
							break;
						default:
							break;
					}
					break;
				case 4:
					// A moving actor with status 3 ignores these keys.
					if (this.actors[this.selected].getStatus() != 3) {
						if (k == 18) {
							if (this.activeCount > 1) {
								advanceSelection();
							}
							return;
						}
						if (k == 19) {
							this.nextState = 3;
							this.state = 3;
							buildMenuItems(this.state, this.state, 0);
							return;
						}
						if (k == 2) {
							this.nextState = 1;
							return;
						}
						if (t == 3) {
							this.nextState = 5;
							return;
						}
					}
					break;
				case 6:
					if (t == 3) {
						this.nextState = 3;
						return;
					}
					if (k == 2) {
						this.nextState = 1;
						return;
					}
					break;
				case 7:
					// Keys other than 1 and fire only scroll the dialog, or with key 2 stop a
					// running effect and end the level when the end marker is set.
					if ((k != 1) && (t != 3)) {
						if (EffectManager.isActive() && (k == 2)) {
							EffectManager.stop();
							requestIdle();
							if ((levelResult == 16) || (SlotGameCanvas.level == 0)) {
								saveAndExit();
								levelResult = -1;
							}
							this.state = 8;
							return;
						}
						switch (t) {
							case 4:
							case 5:
								this.menuPanel.handleKey(k, t);
								break;
							default:
								break;
						}
						break;
					}
					// Closing a hint returns to play; closing the end effect once it stops ends
					// the level; otherwise state 8.
					if ((SlotGameCanvas.level != 0) && !EffectManager.isActive() && game.hintPending) {
						game.hintPending = false;
						this.state = 2;
						this.nextState = 2;
						return;
					}
					if ((levelResult == 16) && !EffectManager.get(0).isRunning()) {
						EffectManager.stop();
						saveAndExit();
						levelResult = -1;
						this.state = 8;
						return;
					}
					this.nextState = 8;
					return;
				case 8:
					if ((SlotGameCanvas.level != 0) && (k == 1)) {
						game.openMenu();
						return;
					}
					if (k == 2) {
						EffectManager.stop();
						requestIdle();
						// Outside level 0, key 2 leaves the level only when the end marker is set.
						if ((levelResult != 16) && (SlotGameCanvas.level != 0)) {
							return;
						}
						saveAndExit();
						levelResult = -1;
						return;
					}
					break;
				case 9:
					// Confirming an end message either runs saveAndExit (menuAction 5) or opens
					// the stats screen.
					if ((k == 1) || (t == 3)) {
						if (this.menuAction == 5) {
							saveAndExit();
						} else {
							this.menuPanel = null;
							if (this.menuAction == 1) {
								this.showMessage = true;
							}
							game.showStatsScreen();
							this.menuAction = -1;
						}
					}
					switch (t) {
						case 4:
						case 5:
							this.menuPanel.handleKey(k, t);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}

			// Direction actions set held flags; keyReleased clears them. The down action
			// returns early, skipping nothing that follows.
			switch (t) {
				case 4:
					this.moveUp = true;
					break;
				case 5:
					this.moveDown = true;
					return;
				case 6:
					// In state 1 with a focused lift, left and right play sound 4.
					if ((this.focused != -1) && (this.state == 1) && (this.actors[this.focused].getType() == 6)
							&& SlotGameCanvas.soundOn) {
						SoundManager.play(4, 1);
					}
					this.moveLeft = true;
					break;
				case 7:
					if ((this.focused != -1) && (this.state == 1) && (this.actors[this.focused].getType() == 6)
							&& SlotGameCanvas.soundOn) {
						SoundManager.play(4, 1);
					}
					this.moveRight = true;
					break;
				default:
					return;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Deletes walls with no count left, and walls flagged 1; in playMode 2 a flagged wall of a
	 * seen type instead gives its count to an earlier wall of that type, replacing that wall's
	 * count, and stays when none exists. Each removal shifts later rows left and the scan
	 * restarts.
	 */
	private void compactWalls() {
		boolean didWork = true;
		while (didWork) {
			didWork = false;

			for (int h = 0; h < this.wallCount; h++) {
				boolean removePane = false;

				if (this.wallData[h][1] <= 0) {
					removePane = true;
				} else if (this.wallData[h][2] == 1) {
					if ((this.game.playMode == 2) && (Actor.seen[this.wallData[h][0]])) {
						// Merge the count into an earlier wall of the same type
						int type = this.wallData[h][0];
						for (int i = 0; i < h; i++) {
							if (this.wallData[i][0] == type) {
								this.wallData[i][1] = this.wallData[h][1];
								removePane = true;
								break;
							}
						}
					} else {
						removePane = true;
					}
				}

				if (removePane) {
					for (int i = h + 1; i < this.wallCount; i++) {
						this.wallData[(i - 1)] = this.wallData[i];
					}
					this.wallData[--this.wallCount] = null;
					didWork = true;
					break;
				}
			}
		}
	}

	/**
	 * Removes the actor group containing entity; a non-actor is ignored.
	 */
	public final void removeActor(Entity entity) {
		int index = indexOfActor(entity);
		if (index == Short.MAX_VALUE) {
			return;
		}
		removeActorAt(index);
	}

	/**
	 * Deletes every actor sharing the link id of the actor at that index, shifting the array and
	 * fixing the focus index, then returns one item of its type to the walls. A type 2 body counts
	 * as its type 3 beam, so removing a pair returns one pair.
	 */
	private void removeActorAt(int activeType) {
		byte id = this.actors[activeType].getType();
		int linkId = this.actors[activeType].getLinkId();

		if (id == 2) {
			id = 3;
		}

		// Remove every actor sharing the link id
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i].getLinkId() != linkId) {
				continue;
			}
			if (this.actors[i].isActive()) {
				this.activeCount -= 1;
			}
			this.actorCount -= 1;
			this.actors[i].destroy();
			for (int j = i; j < this.actorCount; j++) {
				this.actors[j] = this.actors[(j + 1)];
			}
			this.actors[this.actorCount] = null;
			if (i == this.focused) {
				this.focused = -1;
			} else if (i < this.focused) {
				this.focused -= 1;
			}
			updateFocusPair();
			// The next actor has moved into slot i, so it is checked again.
			i--;
		}

		// Give the actor back to the walls
		boolean found = false;
		// The item goes back to an existing wall of that type or to a new row with count 1, which
		// grows the array by one when full.
		for (int h = 0; (h < this.wallCount) && (!found); h++) {
			if (this.wallData[h][0] == id) {
				this.wallData[h][1] += 1;
				found = true;
			}
		}
		if (!found) {
			if (this.wallCount == this.wallData.length) {
				int[][] tmpData = new int[this.wallCount + 1][];
				System.arraycopy(this.wallData, 0, tmpData, 0, this.wallCount);
				this.wallData = tmpData;
			}
			this.wallData[(this.wallCount++)] = new int[]{id, 1, 0};
		}
		if (this.nearestIdx >= this.actorCount) {
			this.nearestIdx = -1;
		}
		if (this.selected >= this.actorCount) {
			selectIndex(this.actorCount - 1);
		}

		// Reselects from one slot back so advanceSelection lands on the nearest active actor at or
		// after the old slot.
		if (this.activeCount > 0) {
			selectIndex(this.selected - 1);
			advanceSelection();
		}

		// With no active actors left the actor menu gives way to the item bar.
		if ((this.activeCount == 0) && (this.state == 5)) {
			this.nextState = 3;
		}
	}

	/**
	 * Selecting an actor allows all four move directions again until moveActor narrows them.
	 */
	private void selectIndex(int index) {
		this.selected = index;
		if (this.selected > -1) {
			this.dirMask = 15;
			this.actors[this.selected].select();
		}
	}

	private void clearDirBit(byte bit) {
		if ((this.dirMask & bit) > 0) {
			this.dirMask ^= bit;
		}
	}

	/**
	 * Finds the type 2 or 34 actor sharing the focused actor's link id; its bounds are levelBounds
	 * [4..7]. When none is found pickIdx keeps its previous value.
	 */
	private void updateFocusPair() {
		if (this.focused == -1) {
			return;
		}
		int focusId = this.actors[this.focused].getLinkId();
		for (int i = 0; i < this.actorCount; i++) {
			int id = this.actors[i].getLinkId();
			byte type = this.actors[i].getType();
			boolean needPair = (type == 2) || (type == 34);
			if ((id == focusId) && (needPair)) {
				this.pickIdx = i;
				return;
			}
		}
	}

	/**
	 * Needs at least one active actor, which every caller checks through activeCount before
	 * calling. Steps forward, wrapping at actorCount, until an active actor is found, and resets
	 * the held-key speed.
	 */
	private void advanceSelection() {
		// With nothing selected, the first step lands on slot 0.
		if (this.selected < 0) {
			selectIndex(-1);
		}
		do {
			this.selected += 1;
			if (this.selected == this.actorCount) {
				selectIndex(0);
			}
		} while (!this.actors[this.selected].isActive());
		this.inputHold = 170;
	}

	/**
	 * Moves an actor by the held keys; returns true if it moved.
	 */
	public final boolean moveActor(Vector2 camera, int[] boundBox, Actor joint) {
		// Held keys ramp the step by 170 per call up to 3072 units: the first step is 340 units,
		// under one pixel, and the cap of 6 pixels is reached after about 17 calls.
		lastPos.set(camera);
		byte linkId = joint.getType();

		// Holding a key speeds the movement up
		if ((this.inputHold < 3072) && (this.moveLeft || this.moveRight || this.moveUp || this.moveDown)) {
			this.inputHold += 170;
			if (this.inputHold > 3072) {
				this.inputHold = 3072;
			}
		}

		if (this.moveLeft) {
			camera.x -= this.inputHold;
		}
		if (this.moveRight) {
			camera.x += this.inputHold;
		}
		if (this.moveUp) {
			camera.y -= this.inputHold;
		}
		if (this.moveDown) {
			camera.y += this.inputHold;
		}

		// Clamp the actor
		if (camera.x + boundBox[0] < 0) {
			camera.x = -boundBox[0];
		}
		if (camera.y + boundBox[1] < 0) {
			camera.y = -boundBox[1];
		}

		int right = this.mapCols << 15;
		if (camera.x + boundBox[2] > right) {
			camera.x = right - boundBox[2];
		}
		int bottom = this.mapRows << 15;
		if (camera.y + boundBox[3] > bottom) {
			camera.y = bottom - boundBox[3];
		}

		// The focused actor uses levelBounds [0..3] and its partner [4..7]; other actors have no
		// level limits.
		int pickMode = -1;
		if ((this.focused != -1) && (this.actors[this.focused] == joint)) {
			pickMode = 0;
		} else if ((this.pickIdx != -1) && (this.actors[this.pickIdx] == joint)) {
			pickMode = 4;
		}

		if ((joint.getType() == 11) && (this.state != 2)) {
			Vector2 tmp = new Vector2();
			tmp.set(camera);
			((Body) joint).setTarget(tmp);
		}

		// Work out if we are near an edge and should disable some movement
		this.dirMask = 15;
		if (pickMode != -1) {
			if (camera.x <= this.levelBounds[pickMode]) {
				clearDirBit((byte) 1);
			}
			if (camera.x >= this.levelBounds[(pickMode + 2)]) {
				clearDirBit((byte) 2);
			}
			if (linkId == 6) {
				if (liftJoint != null) {
					int liftPosition = liftJoint.getLength();
					if (liftPosition <= 5120) {
						clearDirBit((byte) 4);
					}
					if (liftPosition >= 102400) {
						clearDirBit((byte) 8);
					}
				} else {
					clearDirBit((byte) 4);
					clearDirBit((byte) 8);
				}
			} else {
				if (camera.y <= this.levelBounds[(pickMode + 1)]) {
					clearDirBit((byte) 4);
				}
				if (camera.y >= this.levelBounds[(pickMode + 3)]) {
					clearDirBit((byte) 8);
				}
			}
		}

		// An unmoved actor returns false before the level clamp, so limits only apply on frames
		// with movement.
		if ((lastPos.x == camera.x) && (lastPos.y == camera.y)) {
			return false;
		}

		if (pickMode != -1) {
			if (camera.x < this.levelBounds[pickMode]) {
				camera.x = this.levelBounds[pickMode];
			}
			if (camera.y < this.levelBounds[(pickMode + 1)]) {
				camera.y = this.levelBounds[(pickMode + 1)];
			}
			if (camera.x > this.levelBounds[(pickMode + 2)]) {
				camera.x = this.levelBounds[(pickMode + 2)];
			}
			if (camera.y > this.levelBounds[(pickMode + 3)]) {
				camera.y = this.levelBounds[(pickMode + 3)];
			}
		}

		// A paired actor pulls its partner along when too far away
		boolean paired = (linkId == 2) || (linkId == 3);
		if (paired) {
			int id = joint.getLinkId();
			Entity otherJoint = null;
			for (int i = 0; i < this.actorCount; i++) {
				if ((this.actors[i].getLinkId() == id) && (this.actors[i] != joint)) {
					otherJoint = this.actors[i];
					break;
				}
			}

			tmpVec.set(otherJoint.getPosition());
			tmpVec.subtract(camera);
			if (!tmpVec.isZero() && tmpVec.length() >= 307200L) {
				tmpVec.scale(1448);
				tmpVec.scale(this.inputHold);
				camera.add(tmpVec);
			}
		}
		// A lift keeps its y; up and down change the spring length by 2048 per call within 5120 to
		// 102400.
		if (linkId == 6) {
			camera.y = lastPos.y;
			if (liftJoint != null) {
				int dir = this.moveUp ? -1 : this.moveDown ? 1 : 0;
				liftJoint.setLength(liftJoint.getLength() + (dir << 11));
				if (liftJoint.getLength() < 5120) {
					liftJoint.setLength(5120);
				}
				if (liftJoint.getLength() > 102400) {
					liftJoint.setLength(102400);
				}
			}
		}

		// Moving any swing part re-lays out the whole swing.
		if ((linkId == 33) || (linkId == 34)) {
			updateSwing();
		}
		return true;
	}

	/**
	 * Dialogs reset their scroll and drop all held directions; otherwise the released direction is
	 * cleared and the speed ramp resets once no direction is held.
	 */
	public final void keyReleased(int k, int t) {
		try {
			if ((this.state == 7) || (this.state == 9)) {
				switch (t) {
					case 4:
					case 5:
						this.menuPanel.resetScroll();
						break;
					default:
						break;
				}
				resetInput();
				return;
			}
			switch (t) {
				case 4:
					this.moveUp = false;
					break;
				case 5:
					this.moveDown = false;
					break;
				case 6:
					this.moveLeft = false;
					break;
				case 7:
					this.moveRight = false;
					break;
				default:
					break;
			}
			if ((!this.moveLeft) && (!this.moveRight) && (!this.moveUp) && (!this.moveDown)) {
				this.inputHold = 170;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Shifts right 9, turning world units into pixels.
	 */
	public static final int toCell(int coord) {
		return coord >> 9;
	}

	/**
	 * Pixels to world units, placed at the pixel's centre: 10 becomes 10 * 512 + 512 = 5632.
	 */
	private static int toWorld(int coord) {
		return (coord << 9) + 512;
	}
}
