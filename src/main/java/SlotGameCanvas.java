/*
 * Runs the game on its own thread and draws it on a full-screen canvas. run() sets up the screen
 * size, asks for a language on first launch, loads texts, images and data tables behind an
 * animated logo, builds the menu screens and then runs gameLoop until an exit action sets
 * quitRequested. Each frame the loop takes the key events that keyPressed and keyReleased queued
 * from the UI thread and hands them to the current menu, or to the GameScreen session when no menu
 * is shown. gameState decides how paint draws: -1, 0, 4 and 5 are loading backgrounds, 6 and 8
 * draw currentScreen, 7 lets the session draw, and 9 makes the next loop pass build a session.
 * Menus report choices through onMenuAction, which switches screens, starts or ends sessions and
 * writes settings, seen flags, level progress and session saves to four record stores through
 * saveState and loadState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the canvas and the Runnable for the game thread; run must start before repaintNow
 * or any menu building, because it sets instance, screenHeight and centerY.
 */
public final class SlotGameCanvas extends Canvas implements Runnable {

	private Main midlet;
	/**
	 * repaintNow is static and calls through this, so a repaint requested before run assigns it
	 * cannot be serviced.
	 */
	private static SlotGameCanvas instance;
	public static Thread gameThread;
	private static Graphics graphics;
	private GameScreen session;
	/**
	 * splashY stays -1 until paint first shows the logo with images[0] loaded; baseY is then moved
	 * down by the same amount once. Example: canvas height 800 and image height 200 give splashY
	 * 300 and baseY 9 + 300 = 309.
	 */
	private static int splashY = -1, baseY = 9;
	/**
	 * The five level arrays are parallel and indexed by list position, not by level id. A negative
	 * id keeps a position out of the level lists.
	 */
	private static byte[] levelIds;
	/**
	 * Status 0 marks a level that startGame may still pick; status 1 counts as won in canContinue.
	 */
	public static byte[] levelStatus;
	public static int[] levelScores;
	/**
	 * A value above 0 opens the level in the free-play list; resetLevels starts every entry at -1.
	 */
	public static byte[] levelPlayed;
	public static int[] bestScores;
	
	/**
	 * When set, canContinue returns true whatever the level statuses are.
	 */
	public static boolean continueUnlocked;
	
	/**
	 * Position in the level arrays; level below holds the id found at that position, with 0 used
	 * for the tutorial.
	 */
	public int selectedLevel;
	public boolean hintPending;
	public static int level;
	public static boolean gameCompleted;
	public boolean levelWon;
	/**
	 * Level ids that have a hint row; levelHints is read in this order, so position k in this
	 * array is row k there.
	 */
	private static int hintLevelIds[] = { 0, 36, 1, 2, 3, 27, 5, 21, 19, 6, 8, 15, 16, 28, 13, 14, 10, 22, 18, 25, 29 };
	/**
	 * Holds up to 30 {pressed flag, raw key code} pairs written by queueKey; gameLoop swaps it
	 * with pendingInputs under the same lock.
	 */
	private int[][] inputQueue = new int[30][2];
	private static int inputCount = 0;
	/**
	 * Null while a session is playing and draws itself; input and pointer handlers then go to the
	 * session.
	 */
	MenuList currentScreen;
	/**
	 * The menu that the pause notice (type 31) returns to when no game is waiting to resume.
	 */
	private MenuList previousScreen;
	/**
	 * The menu that Home or back returns to from settings, the level lists and the new-game
	 * prompt; onToggle also rebuilds it by type.
	 */
	private MenuList returnScreen;
	private MenuList landscapeScreen;
	private Vector screens = new Vector(30);
	private MenuItem musicToggle, soundSelector, vibrationToggle, languageSelector;
	public static MenuItem backButton;
	private MenuItem homeButton, cancelButton;
	/**
	 * Loading steps take -1 to 4; 6 shows a menu, 7 is play, 8 is a menu over loading, and 9 asks
	 * gameLoop to create a session on its next pass.
	 */
	private byte gameState = -1;
	/**
	 * Ends gameLoop; run uses it twice, first for the language picker loop and then, after
	 * clearing it, for the main loop.
	 */
	private boolean quitRequested;
	/**
	 * Set when Continue starts a game, so the state-9 pass loads the saved session from slot 2
	 * after creating it.
	 */
	private boolean saveRequested = false;
	/**
	 * Set by hideNotify when a running game is paused, so dismissing the pause notice resumes play
	 * instead of restoring previousScreen.
	 */
	private boolean resumeFromPause;
	/**
	 * 1 for normal play from startGame, 2 for free play from the level list.
	 */
	public byte playMode;
	public static int screenHeight, centerY;
	/**
	 * The portrait height measured at startup; sizeChanged compares against it to recognise the
	 * portrait canvas.
	 */
	private static int canvasHeight = 0;
	private MenuList loadingScreen;
	/**
	 * While set, paint draws only the background and the loading screen; it wraps slow saves and
	 * screen rebuilds.
	 */
	public static boolean suppressPaint;
	public static int frameCount;
	/**
	 * Filled from the "/i" resource in order; slot 0 holds the current splash image during
	 * loading.
	 */
	public static Image[] images = new Image[163];
	/**
	 * Digits typed between '#' and '*' when cheatEntry is on; keyPressed compares and clears it on
	 * '*'.
	 */
	private StringBuffer keyBuffer = new StringBuffer(10);
	private boolean cheatEntry;
	private static boolean cheatEnabled = false;
	public static boolean endRequested = false;
	/**
	 * Menu frames are paced to 1000 / 20 = 50 ms each; play uses its own pacing.
	 */
	private static int targetFps = 20;
	public static boolean soundOn;
	protected static boolean vibrationOn = true;
	/**
	 * Height of each language row and of the highlight bar drawn behind the focused row.
	 */
	private static int rowHeight;
	private static int markerCount;
	private static final int markerCenterX;
	private static final int markerOffset;
	/**
	 * Selects the font id in languageFontIds and the "/l" text resource; saved in slot 0.
	 */
	private static byte languageIndex;
	private byte languageCount = 0;
	private byte[] languageFontIds;
	public static String[] texts;
	private static String aboutText;
	private static String titleText;
	private static String[] levelNames;
	private static String[][] levelHints;
	private static boolean showLogo;
	private static long lastLogoTime;
	private static int logoFrame;
	/**
	 * Appended to the version text on the info screen only while cheatEnabled is set.
	 */
	private static final String buildTag;
	/**
	 * The second half of the input double buffer; gameLoop reads events from here after the swap.
	 */
	private static int[][] pendingInputs;
	/**
	 * Indexed by slot: 0 holds settings, 1 level progress, 2 the session save and 3 the seen
	 * flags, as saveState and loadState use them.
	 */
	private static final String[] recordStoreNames;

	static {
		rowHeight = 28;
		markerCount = 30;
		// With markerCount 30 this gives 15 + 2 = 17, the x of the marker's middle line on the
		// language screen.
		markerCenterX = (markerCount >> 1) + 2;
		// 15, the marker's height above its base line.
		markerOffset = markerCount >> 1;
		languageIndex = 0;
		lastLogoTime = 0;
		logoFrame = 0;
		buildTag = "~||Sa_360H1_NS 18-05-2011 10:29".toUpperCase()
				+ "|buildbot".toUpperCase() + "|STUDIO TEST";
		pendingInputs = new int[30][2];
		recordStoreNames = new String[] {"CTD_COMMON", "CTD_SLOT_GAME_STATUS", "CTD_SLOT_LEVEL_STATUS",
			"CTD_SLOT_FREEPLAY_ITEMS"};
	}
    
	/**
	 * Only links the midlet and requests full-screen mode; sizes and assets wait for run on the
	 * game thread.
	 */
	public SlotGameCanvas(Main midlet) {
		this.midlet = midlet;
		Main.app = midlet;
		suppressPaint = false;
		frameCount = 0;
		setFullScreenMode(true);
	}
    
	/**
	 * Sleeps for the given milliseconds; an interruption just ends the sleep early.
	 */
	private static void sleepMillis(int delay) {
		try {
			Thread.sleep(delay);
		} catch (Exception e) {
			
		}
	}
    
	/**
	 * Runs the whole life of the game: setup, optional language picking, asset loading, a sound
	 * prompt, the main loop, and then shutdown of sound and the midlet.
	 */
	public final void run() {
		DataInputStream stream;
		MenuList menu;
		setFullScreenMode(true);
		// The canvas height is read only after this pause, once the full-screen request has been
		// made.
		sleepMillis(250);
		// centerY is half the height, for example 400 on an 800-pixel canvas.
		centerY = (screenHeight = getHeight()) >> 1;
		canvasHeight = getHeight();
		instance = this;
		// "/li" starts with a language count byte and one font id byte for each language, then
		// holds one picker image record for each language.
		stream = new DataInputStream(Main.openResource("/li"));
		try {
			// A read error leaves languageCount at 0, so the picker would have no entries.
			languageCount = stream.readByte();
			languageFontIds = new byte[languageCount];
			readFully(stream, languageFontIds);
		} catch (Exception error) {
			
		}
		// A stored settings record means the language is already known, so the picker is skipped.
		// The stream is then left with the picker images unread, and closed after either branch.
		if (hasSaveRecord(0)) {
			loadState(0);
		} else {
			// One image entry for each language; onMenuAction case 0 stores the chosen index and
			// ends the loop below.
			menu = new MenuList(0, 0, 480, screenHeight, -1);
			for (int index = 0; index < languageCount; index++) {
				menu.addItem(new MenuItem((byte) 3, decodeImage(stream, 0, true)));
			}
			menu.leftSoftKey = new MenuItem((byte) -1, null);
			menu.type = 0;
			menu.listener = this;
			menu.layout();
			// Centers the list vertically: shift binds after subtraction, so 800 high with 200 of
			// content gives (800 - 200) >> 1 = 300.
			menu.scrollOffset = screenHeight - menu.contentHeight >> 1;
			gameState = 6;
			currentScreen = menu;
			// Returns once a language is chosen, because that choice sets quitRequested.
			gameLoop();
		}
		try {
			stream.close();
		} catch (Exception error) {

		}
		// Cleared so that the main gameLoop call below can run.
		quitRequested = false;
		loadAssets();
		// Slot 0 held the loading splash; it is released before the menus are shown.
		images[0] = null;
		System.gc();
		gameState = 6;
		(menu = new MenuList(0, 0, 480, screenHeight, 3)).addItem(new MenuItem((byte) 0, 7));
		menu.leftSoftKey = new MenuItem((byte) 3, images[12]);
		menu.rightSoftKey = new MenuItem((byte) 3, images[13]);
		// findScreen also adds or removes the Continue entry to match the loaded progress.
		MenuList mainMenu = findScreen((byte) 2);
		menu.leftSoftKey.target = mainMenu;
		menu.rightSoftKey.target = mainMenu;
		menu.type = 1;
		menu.listener = this;
		menu.y += 11;
		menu.height -= 11;
		menu.layout();
		currentScreen = menu;
		// A 480 x canvasHeight canvas is portrait. Any other size at this point is treated as the
		// 800x480 landscape case, which shows the landscape screen.
		if (super.getWidth() != 480 || super.getHeight() != canvasHeight) {
			sizeChanged(800, 480);
		}
		// Ends only after an exit action sets quitRequested; then sound stops and the midlet is
		// destroyed.
		gameLoop();
		SoundManager.stop();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
    
	/**
	 * Loads everything for the chosen language in a fixed order: texts and font, splash and logo
	 * images, all remaining images, data tables, level data, saved or default state, effects and
	 * sound, and finally the menu screens, keeping the logo up for at least 2.5 seconds.
	 */
	private void loadAssets() {
		int step;
		DataInputStream stream;
		int startTime;
		showLogo = false;
		inputCount = 0;
		loadTexts();
		BitmapFont.load(languageFontIds[languageIndex]);
		stream = new DataInputStream(Main.openResource("/i"));
		gameState = -1;
		// The first splash record is decoded before the step loop so that state 0 has an image to
		// show.
		images[0] = decodeImage(stream, 0, false);
		// Only the first pass (state 0) shows a splash, decodes the next one into slot 0 and waits
		// 2 seconds. Passes 1 to 3 only repaint, and the last pass reaches state 4 with no wait,
		// which paints black behind the logo.
		for (step = 0; step < 5; step++) {
			gameState++;
			repaintNow();
			startTime = (int) System.currentTimeMillis();
			if (gameState != 1 && gameState != 2 && gameState != 3) {
				if (gameState < 3) {
					images[0] = decodeImage(stream, 0, false);
				}
				if (step != 4) {
					while ((int) System.currentTimeMillis() < startTime + 2000) {
						sleepMillis(100);
					}
				}
			}
		}
		// Images 1 to 5 are the logo parts paint uses: 1 and 2 on either side, and 3 to 5 as the
		// three animation frames.
		images[1] = decodeImage(stream, 0, false);
		images[2] = decodeImage(stream, 0, false);
		images[3] = decodeImage(stream, 0, false);
		images[4] = decodeImage(stream, 0, false);
		images[5] = decodeImage(stream, 0, false);
		updateLogoFrame(0);
		long loadStart = System.currentTimeMillis();
		int index;
		// Decodes every remaining slot in file order, skipping any already filled; the argument to
		// updateLogoFrame only needs to be 0 or more to keep the logo visible.
		for (index = 6; index < 163; index++) {
			if (images[index] == null) {
				images[index] = decodeImage(stream, 0, false);
				updateLogoFrame(index * 376);
			}
		}
		try {
			stream.close();
		} catch (Exception error) {

		}
		updateLogoFrame(index * 376);
		// "/vo" holds three tables back to back, so they must be read in this order from the one
		// stream.
		DataInputStream data = new DataInputStream(Main.openResource("/vo"));
		updateLogoFrame(1);
		ObjectData.readData(data);
		ElementData.readData(data);
		BlockData.readData(data);
		try {
			data.close();
		} catch (Exception error) {

		}
		updateLogoFrame(1);
		GameScreen.loadLevel();
		updateLogoFrame(1);
		MapData.init();
		updateLogoFrame(1);
		resumeFromPause = false;
		continueUnlocked = false;
		selectedLevel = 0;
		hintPending = false;
		level = 0;
		gameCompleted = false;
		levelWon = false;
		// On first launch, defaults are written for settings and seen flags, the level list is
		// built and progress is saved; otherwise the three slots are read back in the same order.
		if (!hasSaveRecord(0)) {
			saveState(0);
			updateLogoFrame(1);
			saveState(3);
			updateLogoFrame(1);
			resetLevels(true);
			updateLogoFrame(1);
			saveState(1);
		} else {
			loadState(0);
			updateLogoFrame(1);
			loadState(3);
			updateLogoFrame(1);
			loadState(1);
		}
		updateLogoFrame(1);
		EffectManager.reset();
		updateLogoFrame(1);
		SoundManager.init();
		updateLogoFrame(1);
		buildScreens();
		updateLogoFrame(1);
		// Spins until at least 2.5 seconds have passed since loading began; the logo advances at
		// most every 55 ms while it waits.
		while ((System.currentTimeMillis() - loadStart) < 2500) {
			updateLogoFrame(1);
		}
		updateLogoFrame(102400);
		// A negative argument hides the logo before the menus appear.
		updateLogoFrame(-1);
	}
    
	/**
	 * With isFirstLaunch, parses the fixed id list and reallocates all five level arrays at its
	 * length, 36 entries. Otherwise only status and score are cleared, and ids, played flags and
	 * best scores are kept.
	 */
	private static void resetLevels(boolean isFirstLaunch) {
		byte[] parsedIds = new byte[60];
		if (isFirstLaunch) {
			// Entries not filled by parsing stay -1.
			for (int i = 0; i < parsedIds.length; i++) {
				parsedIds[i] = -1;
			}
			String listData = "36,1,2,3,27,5,21,4,19,6,8,11,15,24,32,7,16,34,33,28,12,26,13,35,14,9,10,31,30,22,20,17,18,23,25,29";
			int count = 0;
			int id = 0;
			while (true) {
				int index;
				String str;
				// Splits off text up to the first comma; the last number has no comma and is taken
				// whole. Example: "36,1" gives 36, then "1", then an empty string that ends the
				// loop.
				if ((index = listData.indexOf(",")) > 0) {
					str = listData.substring(0, index);
					listData = listData.substring(index + 1);
				} else {
					str = listData;
					listData = "";
				}
				if (str.length() <= 0) {
					break;
				}
				parsedIds[id] = Byte.parseByte(str);
				id++;
			}
			// 36 numbers are parsed, so count is 36 and the arrays below are that long.
			if (id > 0) {
				count = id;
			}
			levelIds = new byte[count];
			levelStatus = new byte[count];
			levelScores = new int[count];
			levelPlayed = new byte[count];
			bestScores = new int[count];
		}
		// Runs over the current arrays, so on a later reset the stored list length is kept.
		for (int index = 0; index < levelIds.length; index++) {
			if (isFirstLaunch) {
				levelIds[index] = parsedIds[index];
				levelPlayed[index] = (byte) -1;
				bestScores[index] = 0;
			}
			levelStatus[index] = 0;
			levelScores[index] = 0;
		}
	}
	/**
	 * Reads "/l<languageIndex>": title, about text, the text table, level names, and then one
	 * string list for each entry of hintLevelIds, in that order. Any failure leaves the fields as they
	 * were.
	 */
	private void loadTexts() {
		try {
			DataInputStream in = new DataInputStream(Main.openResource(new StringBuffer().append("/l").append(languageIndex).toString()));
			// Title text, a space, the MIDlet-Version property and a trailing '|'.
			titleText = new StringBuffer()
			.append(in.readUTF())
			.append(" ")
			.append(midlet.getAppProperty("MIDlet-Version"))
			.append("|").toString();
			aboutText = in.readUTF();
			// Each list read here is null if its checksum does not match.
			texts = readStringArray(in);
			levelNames = readStringArray(in);
			// levelHints row i belongs to hintLevelIds[i], as levelHint uses it.
			levelHints = new String[hintLevelIds.length][];
			for (int index = 0; index < hintLevelIds.length; index++) {
				levelHints[index] = readStringArray(in);
			}
			in.close();
			return;
		} catch (Exception error) {
			return;
		}
	}
	// Reads a counted list of strings; the trailing checksum must match the sum of their first characters.
	private static String[] readStringArray(DataInputStream stream) {
		String[] values = null;
		try {
			// The count is a signed short read first; an exception after that returns the array as
			// far as it was filled.
			values = new String[stream.readShort()];
			short sum = 0;
			for (int index = 0; index < values.length; index++) {
				values[index] = stream.readUTF();
				if (values[index].length() > 0) {
					// The sum is kept as a short and wraps. Example: "Ab" and "Cd" sum to 65 + 67
					// = 132, and the short that follows must equal 132.
					sum = (short) (sum + values[index].charAt(0));
				}
			}
			if (sum != stream.readShort()) {
				values = null;
			}
		} catch (Exception error) {

		}
		return values;
	}
	/**
	 * Builds every menu for the current language and registers the reusable ones by type for
	 * findScreen: 2 main, 5 paused game, 6 settings, 18 scores, 20 level scores, 16 level end, 11
	 * result, 13 free play and 31 pause notice. The loading and landscape screens are kept in
	 * fields, and confirmation screens only in item targets.
	 */
	private void buildScreens() {
		// Shared soft-key items; onMenuAction recognises Home by comparing with homeButton.
		backButton = new MenuItem((byte) 3, images[12]);
		homeButton = new MenuItem((byte) 3, images[14]);
		cancelButton = new MenuItem((byte) 3, images[14]);

		MenuList mainMenu = new MenuList(0, 0, 480, screenHeight, 3);
		// The Continue entry must be first, because updateTopItem inserts and removes it at index
		// 0.
		if (canContinue()) {
			mainMenu.addItem(new MenuItem((byte) 0, 2));
		}
		mainMenu.addItem(new MenuItem((byte) 0, 1));
		MenuItem freePlayItem = new MenuItem((byte) 0, 45);
		// Action 9 lets refreshFreePlayItem find this entry and update its check mark from
		// gameCompleted.
		freePlayItem.setChecked(gameCompleted);
		freePlayItem.action = 9;
		mainMenu.addItem(freePlayItem);
		// A link entry is added only when the WAP-LINK application property is present.
		if (midlet.getAppProperty("WAP-LINK") != null) {
			mainMenu.addItem(new MenuItem((byte) 0, 23));
		}
		mainMenu.addItem(new MenuItem((byte) 0, 22));
		mainMenu.addItem(new MenuItem((byte) 0, 3));
		mainMenu.addItem(new MenuItem((byte) 0, 4));
		mainMenu.addItem(new MenuItem((byte) 0, 5));
		MenuItem exitItem = new MenuItem((byte) 0, 6);
		// Exit confirmation: both soft keys lead back to the main menu, but the left one carries
		// action 1, which ends the game loop.
		exitItem.target = buildConfirmScreen(0, 0, 480, screenHeight, 3, 38, mainMenu, mainMenu);
		exitItem.target.leftSoftKey.action = 1;
		mainMenu.addItem(exitItem);
		mainMenu.leftSoftKey = backButton;
		mainMenu.rightSoftKey = cancelButton;
		// The main menu's right soft key opens the same exit confirmation.
		mainMenu.rightSoftKey.target = exitItem.target;
		mainMenu.type = 2;
		mainMenu.listener = this;
		addScreen(mainMenu);
		mainMenu.layout();

		MenuList pausedMenu = new MenuList(0, 0, 480, screenHeight, 3);
		pausedMenu.addItem(new MenuItem((byte) 0, 11));
		MenuItem restartItem = new MenuItem((byte) 0, 34);
		// Restart confirmation; action 5 reloads the current level through the second switch in
		// onMenuAction.
		restartItem.target = buildConfirmScreen(0, 0, 480, screenHeight, 3, 37, pausedMenu, pausedMenu);
		restartItem.target.leftSoftKey.action = 5;
		pausedMenu.addItem(restartItem);
		MenuItem replayItem = new MenuItem((byte) 0, 35);
		// Action 8 lets openMenu find the replay entry and set its check mark.
		replayItem.action = 8;
		pausedMenu.addItem(replayItem);
		pausedMenu.addItem(new MenuItem((byte) 0, 47));
		pausedMenu.addItem(new MenuItem((byte) 0, 3));
		pausedMenu.addItem(new MenuItem((byte) 0, 4));
		MenuItem quitItem = new MenuItem((byte) 0, 28);
		// Quit confirmation: the left key goes to the main menu with action 3, which saves and
		// ends the session; the right key returns to the paused menu.
		quitItem.target = buildConfirmScreen(0, 0, 480, screenHeight, 3, 15, mainMenu, pausedMenu);
		quitItem.target.leftSoftKey.action = 3;
		pausedMenu.addItem(quitItem);
		MenuItem pauseExitItem = new MenuItem((byte) 0, 6);
		pauseExitItem.target = buildConfirmScreen(0, 0, 480, screenHeight, 3, 38, pausedMenu, pausedMenu);
		pauseExitItem.target.leftSoftKey.action = 1;
		pausedMenu.addItem(pauseExitItem);
		pausedMenu.leftSoftKey = backButton;
		pausedMenu.rightSoftKey = homeButton;
		pausedMenu.type = 5;
		pausedMenu.listener = this;
		addScreen(pausedMenu);
		pausedMenu.layout();

		MenuList settingsMenu = new MenuList(0, 0, 480, screenHeight, 3);
		// The first shared label is set before the music item is built from that array.
		MenuItem.sharedLabels[0] = texts[21];
		musicToggle = new MenuItem((byte) 4, MenuItem.sharedLabels);		
		musicToggle.setText(texts[16]);
		settingsMenu.addItem(musicToggle); // 0
		soundSelector = new MenuItem((byte) 4, new String[]{texts[25], texts[26]});
		soundSelector.setText(texts[24]);
		soundSelector.value = SoundManager.mode;
		settingsMenu.addItem(soundSelector); // 1
		vibrationToggle = new MenuItem((byte) 4, new int[]{21, 20});
		vibrationToggle.setText(texts[17]);
		// Value 1 means vibration on, matching onToggle, which tests for a value other than 0.
		vibrationToggle.value = (byte) (vibrationOn ? 1 : 0);
		settingsMenu.addItem(vibrationToggle); // 2
		int[] choices = new int[languageCount];
		for (int i = 1; i < languageCount; i++) {
			choices[i] = 0;
		}
		// One choice for each language; the value is the language index that onToggle applies.
		languageSelector = new MenuItem((byte) 4, choices);
		languageSelector.value = languageIndex;
		languageSelector.setText(texts[18]);
		settingsMenu.addItem(languageSelector); // 3
		settingsMenu.leftSoftKey = backButton;
		settingsMenu.rightSoftKey = homeButton;
		settingsMenu.type = 6;
		settingsMenu.listener = this;
		addScreen(settingsMenu);
		settingsMenu.layout();

		MenuList scoresScreen = new MenuList(0, 0, 480, screenHeight, 3);
		scoresScreen.rightSoftKey = homeButton;
		scoresScreen.type = 18;
		scoresScreen.listener = this;
		addScreen(scoresScreen);
		scoresScreen.layout();

		MenuList levelScoresScreen = new MenuList(0, 0, 480, screenHeight, 3);
		levelScoresScreen.leftSoftKey = backButton;
		levelScoresScreen.type = 20;
		levelScoresScreen.listener = this;
		addScreen(levelScoresScreen);
		levelScoresScreen.layout();

		MenuList levelEndScreen = new MenuList(0, 0, 480, screenHeight, 3);
		levelEndScreen.leftSoftKey = backButton;
		levelEndScreen.type = 16;
		levelEndScreen.listener = this;
		addScreen(levelEndScreen);
		levelEndScreen.layout();

		MenuList resultScreen = new MenuList(0, 0, 480, screenHeight, 3);
		resultScreen.type = 11;
		resultScreen.layoutMode = 2;
		resultScreen.wrap = false;
		resultScreen.listener = this;
		resultScreen.leftSoftKey = backButton;
		addScreen(resultScreen);
		resultScreen.layout();

		MenuList freePlayScreen = new MenuList(0, 0, 480, screenHeight, 3);
		freePlayScreen.type = 13;
		freePlayScreen.listener = this;
		freePlayScreen.leftSoftKey = backButton;
		freePlayScreen.rightSoftKey = homeButton;
		addScreen(freePlayScreen);
		freePlayScreen.layout();
		// The loading screen is not registered and is reached only through showLoading or
		// suppressPaint.
		loadingScreen = new MenuList(0, 0, 480, screenHeight, 3);
		loadingScreen.addTyped((byte) 0, texts[31]);
		loadingScreen.type = 23;
		loadingScreen.listener = this;
		loadingScreen.y += 11;
		loadingScreen.height -= 11;
		loadingScreen.layout();
		// No item is focused on this screen.
		loadingScreen.focusIndex = -1;
		// Pause notice; gameLoop closes it on the fire key or the key mapped to code 13.
		MenuList pauseScreen = new MenuList(0, 0, 480, screenHeight, 3);
		pauseScreen.addTyped((byte) 2, BitmapFont.wrapText(texts[29], 430, 2));
		pauseScreen.type = 31;
		pauseScreen.listener = this;
		addScreen(pauseScreen);
		pauseScreen.layout();
		// The landscape screen is sized 800x480 and shown by sizeChanged. Type 127
		// makes drawScreen clear to black.
		landscapeScreen = new MenuList(0, 0, 800, 480, -1);
		String[] landscapeLines;
		landscapeLines = BitmapFont.wrapText(texts[30], 750, 2);
		landscapeScreen.addTyped((byte) 2, landscapeLines);
		landscapeScreen.paddingX = 400;
		// Centers the wrapped lines in 480 pixels: 3 lines of 40 pixels give (480 - 120) >> 1 =
		// 180.
		landscapeScreen.scrollOffset = 480 - landscapeLines.length * BitmapFont.getCellHeight(2) >> 1;
		landscapeScreen.type = 127;
		landscapeScreen.listener = this;
		landscapeScreen.layout();
	}
	/**
	 * Builds a prompt with the wrapped text of the given index; the left key (images[12]) leads to
	 * backTarget and the right key (images[13]) to forwardTarget. Callers then set the left key's
	 * action.
	 */
	private MenuList buildConfirmScreen(int screenX, int screenY, int screenWidth, int screenHeight, int anchor, int titleStringIndex, MenuList backTarget, MenuList forwardTarget) {
		MenuList screen = new MenuList(0, 0, 480, screenHeight, 3);
		String[] wrappedLines = BitmapFont.wrapText(texts[titleStringIndex], 430, 2);
		screen.addItem(new MenuItem((byte) 2, wrappedLines));
		MenuItem backButton = new MenuItem((byte) 3, images[12]);
		MenuItem forwardButton = new MenuItem((byte) 3, images[13]);
		backButton.target = backTarget;
		forwardButton.target = forwardTarget;
		screen.leftSoftKey = backButton;
		screen.rightSoftKey = forwardButton;
		screen.listener = this;
		// Type -1 matches no case in onMenuAction's first switch, so only the soft key's action
		// and target take effect.
		screen.type = -1;
		screen.layoutMode = 2;
		screen.y += 11;
		screen.height -= 11;
		screen.layout();
		return screen;
	}
	/**
	 * With level 0 only a header is shown. Otherwise the level number (selectedLevel + 1) and
	 * name are shown, then either the target score or the exit hint lines.
	 */
	private MenuList buildStatusScreen() {
		MenuItem headerItem, blankItem, nameItem, goalsItem, hintItem;
		MenuList screen = new MenuList(0, 0, 480, screenHeight, 3);
		if (level == 0) {
			headerItem = new MenuItem((byte) 1, texts[48]);
			headerItem.anchor = 3;
			screen.addItem(headerItem);
		} else {
			headerItem = new MenuItem((byte) 1, new StringBuffer()
					.append(texts[60])
					.append(" ")
					.append(selectedLevel + 1)
					.toString());
			headerItem.anchor = 3;
			screen.addItem(headerItem);
			nameItem = new MenuItem((byte) 1, new StringBuffer()
					.append("\"")
					.append(levelNames[selectedLevel])
					.append("\"").toString());
			nameItem.anchor = 3;
			screen.addItem(nameItem);
			blankItem = new MenuItem((byte) 1, "");
			blankItem.anchor = 0;
			screen.addItem(blankItem);
			// The same blank item is added twice, giving two empty rows.
			screen.addItem(blankItem);
			goalsItem = new MenuItem((byte) 1, texts[47]);
			goalsItem.anchor = 0;
			screen.addItem(goalsItem);
			hintItem = new MenuItem((byte) 1, "");
			hintItem.anchor = 0;
			screen.addItem(hintItem);
			// Without an exit the target score is shown as a '|' line, with the gap capped at six
			// space widths.
			if (!session.hasExit) {
				screen.addItem(makeTextItem(new StringBuffer()
				.append(texts[58])
				.append("|")
				.append(session.minScore).toString(), 430, BitmapFont.getSpaceWidth(0) * 6, 0));
			} else {
				String[] hintLines = BitmapFont.wrapText(texts[56], 476, 0);
				for (int index = 0; index < hintLines.length; index++) {
					MenuItem rule = new MenuItem((byte) 1, hintLines[index]);
					rule.anchor = 0;
					screen.addItem(rule);
				}
			}
		}
		screen.layoutMode = 2;
		screen.type = 24;
		screen.leftSoftKey = new MenuItem((byte) 3, images[12]);
		screen.listener = this;
		screen.y += 11;
		screen.height -= 11;
		screen.layout();
		return screen;
	}	
	/**
	 * Type 3 shows the about text; type 4 shows the title and version, plus the build tag when
	 * cheatEnabled is set. The right soft key returns to forwardTarget.
	 */
	private MenuList buildInfoScreen(MenuList forwardTarget, byte screenType) {
		MenuList screen = new MenuList(0, 0, 480, screenHeight, 3);
		BitmapFont.resetState(2, 5);
		String copyrightText = "";
		if (screenType == 3) {
			copyrightText = aboutText;
			screen.type = 3;
		} else if (screenType == 4) {
			copyrightText = titleText;
			if (cheatEnabled) {
				copyrightText = new StringBuffer().append(copyrightText).append(buildTag).toString();
			}
			screen.type = 4;
		}
		screen.addTyped((byte) 2, BitmapFont.wrapText(copyrightText, 430, 2));
		screen.wrap = false;
		screen.rightSoftKey = new MenuItem((byte) 3, images[14]);
		screen.rightSoftKey.target = forwardTarget;
		screen.listener = this;
		screen.layoutMode = 2;
		screen.y += 11;
		screen.height -= 11;
		screen.layout();
		return screen;
	}
	/**
	 * Public wrapper so other classes can decode a record with the same rules.
	 */
	public static Image loadImage(DataInputStream stream, int index, boolean flag) {
		return decodeImage(stream, index, flag);
	}
	/**
	 * Reads one image record: a flag byte, an optional patch count (flag 0x02) and a length that
	 * is an int with 0x08 and an unsigned short otherwise. Flag 0x80 marks an empty record, and
	 * records with 0x01 are skipped unless skipImage is true. Each patch is a length-prefixed
	 * block; only the one numbered patchIndex (counted from 1) is copied over the image bytes from
	 * offset 41. Any read or decode error returns null.
	 */
	private static Image decodeImage(DataInputStream stream, int patchIndex, boolean skipImage) {
		byte patchCount = 0;
		try {
			byte flags = stream.readByte();
			if ((flags & 0x80) != 0) {
				return null;
			}
			if ((flags & 0x2) != 0) {
				patchCount = stream.readByte();
			}
			// The record's data and all its patches are skipped so the stream stays positioned at
			// the next record.
			if ((flags & 0x1) != 0 && !skipImage) {
				int length;
				if ((flags & 0x8) != 0) {
					length = stream.readInt();
				} else {
					length = stream.readUnsignedShort();
				}
				skipBytes(stream, length);
				for (int j = 0; j < patchCount; j++) {
					skipBytes(stream, stream.readUnsignedShort());
				}
				return null;
			}
			int length;
			if ((flags & 0x8) != 0) {
				length = stream.readInt();
			} else {
				length = stream.readUnsignedShort();
			}
			byte[] buffer = new byte[length];
			readFully(stream, buffer);
			for (int j = 0; j < patchCount; j++) {
				// Example: with 3 patches and patchIndex 2, patches 1 and 3 are skipped and patch
				// 2 is copied in; patchIndex 0 applies none.
				if (j + 1 == patchIndex) {
					int remaining = stream.readUnsignedShort();
					int offset = 41;
					while (remaining > 0) {
						int read = stream.read(buffer, offset, remaining);
						remaining -= read;
						offset += read;
					}
				} else {
					skipBytes(stream, stream.readUnsignedShort());
				}
			}
			return Image.createImage(buffer, 0, buffer.length);
		} catch (Exception error) {
			return null;
		}
	}

	/**
	 * Moves the stream past one record without decoding it, reading its length as an unsigned
	 * short and skipping each patch.
	 */
	public static void skipImage(DataInputStream stream, int index) {
		for (int i = 0; i < 1; i++) {
			byte patchCount = 0;
			try {
				byte flags = stream.readByte();
				if ((flags & 0x80) == 0) {
					if ((flags & 0x2) != 0) {
						patchCount = stream.readByte();
					}
					skipBytes(stream, stream.readUnsignedShort());
					for (int j = 0; j < patchCount; j++) {
						skipBytes(stream, stream.readUnsignedShort());
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loops because skip may skip fewer bytes than asked.
	 */
	private static void skipBytes(DataInputStream stream, int byteCount) throws IOException {
		while (byteCount > 0) {
			byteCount -= (int) stream.skip(byteCount);
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked, until the whole buffer is filled.
	 */
	private static void readFully(DataInputStream stream, byte[] buffer) throws IOException {
		int lengthRead = 0;
		int length = buffer.length;
		int offset = 0;
		while (length > 0) {
			lengthRead = stream.read(buffer, offset, length);
			length -= lengthRead;
			offset += lengthRead;
		}
	}
        
	/**
	 * Each pass handles queued input, applies menu scrolling, advances play or builds a pending
	 * session, repaints synchronously and then sleeps for the rest of the frame.
	 */
	private void gameLoop() {
		inputCount = 0;
		frameCount = 0;
		while (!quitRequested) {
			long frameStart = System.currentTimeMillis();
			if (inputCount > 0) {
				// Swaps the queues and clears the count before handling, so events arriving from
				// the UI thread during this pass go to the other array and are handled next frame.
				// queueKey holds the same lock, so no event falls between the two.
				int count;
				synchronized (this) {
					count = inputCount;
					int[][] temp = pendingInputs;
					pendingInputs = inputQueue;
					inputQueue = temp;
					inputCount = 0;
				}
				for (int index = 0; index < count; index++) {
					// Each event is mapped twice: to a key code for digits and soft keys, and to a
					// direction or fire action.
					int rawKey = pendingInputs[index][1];
					int keyCode = mapKeyToCode(rawKey);
					int action = mapKeyToAction(rawKey);
					switch (pendingInputs[index][0]) {
					// A release resets menu scrolling; in play it is passed to the session.
					case 0:
						if (currentScreen != null) {
							currentScreen.resetScroll();
							break;
						}
						if (gameState == 7) {
							session.keyReleased(keyCode, action);
						}
						break;
					case 1:
						if (currentScreen != null) {
							// On the pause notice, fire or the key mapped to code 13 closes it. A
							// paused game resumes with game music; otherwise previousScreen
							// returns.
							if (currentScreen.type == 31 && (action == 3 || keyCode == 13)) {
								if (resumeFromPause) {
									resumeFromPause = false;
									session.showMessage = true;
									currentScreen = null;
									gameState = 7;
									if (soundOn) {
										SoundManager.play(1, -1);
									}
									break;
								}
								currentScreen = previousScreen;
								if (soundOn) {
									// Game music resumes on result, level-end and status screens,
									// and on menus whose right key leads to the level-end screen;
									// other menus get menu music only when no session exists.
									if (currentScreen.type != 11
											&& currentScreen.type != 16
											&& currentScreen.type != 24
											&& (currentScreen.rightSoftKey == null
													|| currentScreen.rightSoftKey.target == null
													|| currentScreen.rightSoftKey.target.type != 16)) {
										if (session == null) {
											SoundManager.play(0, -1);
										}
										break;
									}
									SoundManager.play(1, -1);
								}
								break;
							}
							currentScreen.handleKey(keyCode, action);
							break;
						}
						if (gameState == 7) {
							session.keyEvent(keyCode, action);
						}
						break;
					default:
						break;
					}
				}
			}
			if (currentScreen != null) {
				currentScreen.applyPendingScroll();
			}
			switch (gameState) {
			case 7:
				session.update();
				break;
			// Builds the session one pass after showLoading, so the loading screen is painted
			// first. The slot 2 save is applied before start, and keys pressed during loading are
			// dropped.
			case 9:
				gameState = 8;
				SoundManager.reset();
				session = new GameScreen(this);
				if (saveRequested) {
					saveRequested = false;
					loadState(2);
				}
				session.start(false, false);
				if (soundOn) {
					SoundManager.play(1, -1);
				}
				currentScreen = buildStatusScreen();
				inputCount = 0;
				break;
			default:
				break;
			}
			repaintNow();
			frameCount++;
			long frameEnd = System.currentTimeMillis();
			int pauseMs;
			if (gameState == 7) {
				// Play frames last 18 ms times GameScreen.scale; with scale 1 and 5 ms of work the
				// loop sleeps 13 ms.
				pauseMs = (int) (18 * GameScreen.scale - (frameEnd - frameStart));
				if (pauseMs > 0) {
					sleepMillis(pauseMs);
				}
			} else if (targetFps > 0) {
				// Menu frames last 1000 / 20 = 50 ms; 12 ms of work leaves a 38 ms sleep.
				pauseMs = (int) (1000 / targetFps - (frameEnd - frameStart));
				if (pauseMs > 0) {
					sleepMillis(pauseMs);
				}
			}
		}
	}
	protected final void showNotify() {
		
	}
    
	/**
	 * Called when the canvas is hidden and from sizeChanged. A running game is paused and the
	 * pause screen shown. Other menus are remembered in previousScreen, except the language list,
	 * loading, pause and landscape screens.
	 */
	protected final void hideNotify() {
		// The session is told to stop and the pause notice is shown; resumeFromPause makes that
		// notice resume play.
		if (gameState == 7) {
			session.requestMenu();
			resumeFromPause = true;
			gameState = 6;
			currentScreen = findScreen((byte) 31);
		} else if (currentScreen != null
				&& currentScreen.type != 0
				&& currentScreen.type != 23
				&& currentScreen.type != 31 
				&& currentScreen.type != 127) {
			previousScreen = currentScreen;
			gameState = 6;
			currentScreen = findScreen((byte) 31);
		}
		// Sound is stopped on every hide, whether or not a screen changed.
		if (soundOn) {
			SoundManager.stop();
		}
	}
    
	/**
	 * Portrait (480 by the startup height) restores the last menu and pauses again so the user
	 * confirms; 800x480 landscape pauses and shows the landscape screen, except on the language
	 * picker. Any other size only pauses.
	 */
	protected final void sizeChanged(int width, int height) {
		if (width == 480 && height == canvasHeight) {
			// Example: from landscape, previousScreen is put back and hideNotify stores it again
			// behind the pause notice. With no screen stored, state 6 falls back to the pause
			// notice.
			if (currentScreen == null || currentScreen.type != 0) {
				currentScreen = previousScreen;
				hideNotify();
				if (gameState == 6 && currentScreen == null) {
					currentScreen = findScreen((byte) 31);
				}
			}
		} else if (width == 800 && height == 480) {
			// On the language picker a rotation keeps the picker and forgets previousScreen.
			if (currentScreen != null && currentScreen.type == 0) {
				previousScreen = null;
			} else if (currentScreen == null || !currentScreen.equals(landscapeScreen)) {
				hideNotify();
				currentScreen = landscapeScreen;
			}
		} else {
			hideNotify();
		}
	}
    
	/**
	 * Paints synchronously, so the caller's next step runs after the frame is drawn.
	 */
	public static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}
    
	/**
	 * Draws by gameState, then the loading logo on top while showLogo is set; any exception ends
	 * the frame quietly.
	 */
	public final void paint(Graphics g) {
		try {
			graphics = g;
			BitmapFont.screen = g;
			// During slow work only the background and the loading screen are drawn, whatever the
			// state.
			if (suppressPaint) {
				drawScreen();
				loadingScreen.paint(graphics);
				return;
			}
			switch (gameState) {
			case -1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, 480, screenHeight);
				break;
			case 0:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 480, screenHeight);
				graphics.drawImage(images[0], 480 >> 1, centerY, 3);
				break;
			case 4:
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, 480, screenHeight);
					Image splash = images[0];
					// The splash is drawn only after the logo block below has set splashY, so the
					// first logo frame shows black alone.
					if (splash != null && splashY != -1) {
						graphics.drawImage(splash, 480 >> 1, splashY, 17);
					}
				}
				break;
			case 5:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 480, screenHeight);
				break;
			case 6:
			case 8:
				drawScreen();
				if (currentScreen != null) {
					currentScreen.paint(graphics);
				}
				break;
			case 7:
				session.paint(graphics);
				break;
			default:
				break;
			}
			if (showLogo) {
				if ((splashY == -1) && (images[0] != null)) {
					int height = images[0].getHeight();
					splashY = (getHeight() - height) / 2;
					splashY = splashY < 0 ? 0 : splashY;
					baseY = baseY + splashY;
				}
				// Centers the three logo parts. Example with widths 40, 60 and 50: half the total
				// is 75, so x = 240 - 75 + 40 = 205.
				int x = 480 >> 1;
				int align = (images[1].getWidth() + images[2].getWidth() + images[3].getWidth()) >> 1;
				x = x + (-align + images[1].getWidth());
				int y = baseY + (images[3].getHeight() >> 1);
				// Anchor 10 is RIGHT|VCENTER, so part 1 ends at x; anchor 6 is LEFT|VCENTER, so
				// part 2 and the frame start to the right.
				graphics.drawImage(images[1], x, y + 3, 10);
				graphics.drawImage(images[2], x + images[3].getWidth(), y + 3, 6);
				graphics.drawImage(images[3 + logoFrame], x, y, 6);
			}
		} catch (Exception e) {}
	}
	/**
	 * Draws the background under currentScreen: the language picker gets a highlight bar and a
	 * marker, the result screen a tiled frame, and every other screen a dark fill with images[8]
	 * centered.
	 */
	private void drawScreen() {
		// The landscape screen only needs a black clear. 1024x1024 covers the landscape canvas.
		if (currentScreen != null && currentScreen.type == 127) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 1024, 1024);
			return;
		}
		if (currentScreen.type == 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(16762417);
			// The bar sits at the list offset plus focusIndex rows of 28 pixels; focus 2 with
			// offset 300 puts it at y 356.
			graphics.fillRect(0, currentScreen.scrollOffset + currentScreen.focusIndex * rowHeight, 480, rowHeight);
			graphics.setColor(15176728);
			// Fifteen pairs of vertical lines step outward from x 17; line i runs from 18 pixels
			// above the bottom down to 3 + i above it, so together they form a stepped shape.
			for (int index = 0; index < markerCount >> 1; index++) {
				graphics.drawLine(markerCenterX - index, screenHeight - markerOffset - 3, markerCenterX - index, screenHeight - 3 - index);
				graphics.drawLine(markerCenterX + index, screenHeight - markerOffset - 3, markerCenterX + index, screenHeight - 3 - index);
			}
		} else if (!suppressPaint && currentScreen != null && currentScreen.type == 11) {
			graphics.setColor(2733567);
			graphics.fillRect(0, 0, 480, screenHeight);
			int tileY;
			int width;
			int height;
			int columns;
			int rows;
			int borderRight;
			int borderBottom;
			int tileX;
			int row;
			int column;
			int partNo;
			int clipped;
			int panelHeight = screenHeight - 16;
			int firstPart = 120;
			int panelWidth = 464;
			// Framed panel tiled from the nine border images starting at image 120
			width = images[firstPart].getWidth();
			height = images[firstPart].getHeight();
			// Example with 32-pixel tiles: 464 / 32 + 1 = 15 columns, and borderRight = 464 - 14 *
			// 32 = 16.
			columns = (panelWidth / width) + 1;
			rows = (panelHeight / height) + 1;
			borderRight = panelWidth - ((columns - 1) * width);
			borderBottom = panelHeight - ((rows - 1) * height);
			tileY = 8;
			for (row = 0; row < rows; row++) {
				tileX = 8;
				for (column = 0; column < columns; column++) {
					// Parts by position: 7, 1 and 0 on the top row, 5, 3 and 4 on the bottom, 6
					// and 2 on the sides and 8 inside, each offset by 120.
					if (row == 0) {
						if (column == 0) {
							partNo = 7;
						} else if (column == columns - 1) {
							partNo = 1;
						} else {
							partNo = 0;
						}
					} else if (row == rows - 1) {
						if (column == 0) {
							partNo = 5;
						} else if (column == columns - 1) {
							partNo = 3;
						} else {
							partNo = 4;
						}
					} else if (column == 0) {
						partNo = 6;
					} else if (column == columns - 1) {
						partNo = 2;
					} else {
						partNo = 8;
					}
					partNo = partNo + firstPart;
					// The last column is pinned to the right edge at 472 minus the tile width; in
					// the example that is 440.
					if (column == columns - 1) {
						tileX = 472 - width;
					}
					if (row == rows - 1) {
						tileY = panelHeight + 8 - height;
					}
					clipped = 0;
					// The tile before the last column is clipped to borderRight so it meets the
					// pinned column; in the example, column 13 at x 424 is clipped to 16 pixels
					// and ends at 440.
					if (column == columns - 2) {
						graphics.setClip(tileX, tileY, borderRight, height);
						clipped = 1;
					}
					if (row == rows - 2) {
						graphics.setClip(tileX, tileY, width, borderBottom);
						clipped = 1;
					}
					graphics.drawImage(images[partNo], tileX, tileY, 20);
					// The clip is reset to the full screen after each clipped tile.
					if (clipped != 0) {
						graphics.setClip(0, 0, 480, screenHeight);
					}
					tileX = tileX + width;
				}
				tileY = tileY + height;
			}
		} else {
			graphics.setColor(8, 8, 12);
			graphics.fillRect(0, 0, 480, screenHeight);
			graphics.drawImage(images[8], 480 >> 1, centerY, 3);
		}
	}
	/**
	 * Only the sign of the argument matters: 0 or more shows the logo and a negative value hides
	 * it. The frame cycles 0, 1, 2 and repaints at most once every 55 ms.
	 */
	public static void updateLogoFrame(int startTime) {
		showLogo = startTime >= 0;
		if (lastLogoTime + 55 < System.currentTimeMillis()) {
			logoFrame = (logoFrame + 1) % 3;
			repaintNow();
			lastLogoTime = System.currentTimeMillis();
		}
	}
	/**
	 * '#' starts digit capture, each digit is stored as its value (code minus 8, so '5' gives 13 -
	 * 8 = 5), and '*' compares the captured text and clears it. Every key is queued as well.
	 */
	public final void keyPressed(int keyCode) {
		int code;
		code = mapKeyToCode(keyCode);
		if (code == 19 && cheatEntry) {
			String cheatString = keyBuffer.toString();
			if (cheatString.equals("28453")) {
				cheatEnabled = !cheatEnabled;
			} else if (cheatString.equals("946")) {
				// Ends the current level as the top-right tap does, including the special result
				// on list position 2 in normal play.
				if (session != null) {
					endRequested = true;
					if (selectedLevel == 2 && playMode != 2) {
						EffectManager.trigger(16);
						session.levelResult = 16;
					} else {
						session.saveAndExit();
					}
				}
			} else if (cheatString.equals("865625") && currentScreen != null && currentScreen.type == 3) {
				for (int i = 0; i < levelPlayed.length; i++) {
					levelPlayed[i] = 1;
				}
				saveState(1);
			} 

			cheatEntry = false;
			keyBuffer.setLength(0);
		} else if (cheatEntry) {
			keyBuffer.append(code - 8);
		} else if (code == 18 && !cheatEntry) {
			cheatEntry = true;
		}
		queueKey(true, keyCode);
	}
	/**
	 * Synchronized with the swap in gameLoop; when all 30 entries are used the event is dropped.
	 */
	private synchronized void queueKey(boolean pressed, int keyCode) {
		if (inputCount == inputQueue.length) {
			return;
		}
		int insertAt = inputCount;
		inputCount++;
		inputQueue[insertAt][0] = pressed ? 1 : 0;
		inputQueue[insertAt][1] = keyCode;
	}
	public static void clearInputQueue() {
		inputCount = 0;
	}
	public final void keyReleased(int keyCode) {
		queueKey(false, keyCode);
	}
	/**
	 * Handles a choice in two steps: first by screen type, then by the chosen item's action, so a
	 * soft key with an action also runs the second switch.
	 */
	public final void onMenuAction(MenuList menu, MenuItem selectedItem) {
		MenuList target;
		switch (menu.type) {
		case 0:
			// Ends the language picker loop in run; the chosen row is the language index.
			languageIndex = (byte) menu.focusIndex;
			menu.clearSoftKeys();
			quitRequested = true;
			break;
		case 1:
			if (selectedItem.equals(menu.leftSoftKey)) {
				menu.clearSoftKeys();
				soundOn = true;
				SoundManager.play(0, -1);
				// The music setting shows volume in quarters, so volume 75 gives 3.
				musicToggle.value = (byte) (SoundManager.getVolume() / 25);
			} else if (selectedItem.equals(menu.rightSoftKey)) {
				menu.clearSoftKeys();
				soundOn = false;
			}
			break;
		case 2:
			if (selectedItem.hasAction(2)) {
				startGame(false);
				// saveRequested is set after startGame, which only moves to state 9. The next loop
				// pass sees the flag and loads slot 2. The reset notice (state 6) loads nothing.
				saveRequested = gameState == 9;
			} else if (selectedItem.hasAction(1)) {
				returnScreen = currentScreen;
				if (canContinue()) {
					MenuList newGameScreen;
					(newGameScreen = new MenuList(0, 0, 480, screenHeight, 3)).addTyped((byte) 2, BitmapFont.wrapText(texts[69], 430, 2));
					newGameScreen.leftSoftKey = new MenuItem((byte) 3, images[12]);
					newGameScreen.rightSoftKey = new MenuItem((byte) 3, images[13]);
					newGameScreen.type = 15;
					newGameScreen.listener = this;
					newGameScreen.layoutMode = 2;
					newGameScreen.y += 11;
					newGameScreen.height -= 11;
					newGameScreen.layout();
					currentScreen = newGameScreen;
				} else {
					startGame(true);
				}
			} else if (selectedItem.hasAction(45)) {
				returnScreen = currentScreen;
				MenuList levelList = findScreen((byte) 13);
				playMode = 2;
				levelList.clear();
				int index = 0;
				boolean noLevels = true;
				byte lastLevel = 0;
				// Lists every open level (id 0 or more and played above 0), plus the first level
				// after each open run; lastLevel starts at 0, so the first position is always
				// listed. Example: played [1, 1, -1, -1] lists levels 1 to 3, but not 4.
				for (int i = 0; i < levelIds.length; i++) {
					if ((levelIds[i] >= 0 && levelPlayed[i] > 0) || lastLevel != -1) {
						MenuItem levelEntry = new MenuItem((byte) 0, new StringBuffer()
						.append(texts[60])
						.append(" ")
						.append(levelIds[i] >= 0 && levelPlayed[i] > 0 ? i + 1 : lastLevel + 1)
						.toString());
						levelEntry.value = (byte) i;
						levelList.addItem(levelEntry);
						// Focus goes to the first listed entry whose played value is exactly 1.
						if (noLevels && levelPlayed[i] == 1) {
							index = levelList.items.size() - 1;
							noLevels = false;
						}
						if (levelIds[i] >= 0 && levelPlayed[i] > 0) {
							lastLevel = (byte) (i + 1);
						} else {
							lastLevel = -1;
						}
					}
				}
				levelList.layout();
				levelList.focusIndex = index;
				currentScreen = levelList;
			} else if (selectedItem.hasAction(22)) {
				returnScreen = currentScreen;
				currentScreen = buildLevelMenu(false);
			} else if (selectedItem.hasAction(4)) {
				currentScreen = buildInfoScreen(currentScreen, (byte) 3);
			} else if (selectedItem.hasAction(5)) {
				currentScreen = buildInfoScreen(findScreen((byte) 2), (byte) 4);
			} else if (selectedItem.hasAction(3)) {
				returnScreen = currentScreen;
				target = findScreen((byte) 6);
				target.layout();
				currentScreen = target;
			}
			break;
		case 5:
			if (selectedItem.hasAction(11) || selectedItem.equals(homeButton)) {
				session.showMessage = true;
				currentScreen = null;
				gameState = 7;
				if (soundOn) {
					SoundManager.play(1, -1);
				}
			} else if (selectedItem.hasAction(47)) {
				currentScreen = buildStatusScreen();
			} else if (selectedItem.hasAction(4)) {
				currentScreen = buildInfoScreen(currentScreen, (byte) 3);
			} else if (selectedItem.hasAction(3)) {
				returnScreen = currentScreen;
				target = findScreen((byte) 6);
				target.layout();
				currentScreen = target;
			} else if (selectedItem.isEnabled() && selectedItem.hasAction(35)) {
				session.restart(true);
				session.requestPlay();
				currentScreen = null;
				gameState = 7;
				if (soundOn) {
					SoundManager.play(1, -1);
				}
			}
			break;
		case 6:
			if (selectedItem.equals(homeButton)) {
				suppressPaint = true;
				repaintNow();
				saveState(0);
				suppressPaint = false;
				currentScreen = returnScreen;
			} else {
				// Any other choice steps the focused setting with handleKey(14), then applies its
				// new value.
				MenuItem settingItem = (MenuItem) menu.items.elementAt(menu.focusIndex);
				settingItem.handleKey(14);
				onToggle(settingItem, settingItem.value);
			}
			break;
		case 11:
			// Progress is committed before isLevelComplete. In free play (mode 2) a new best score
			// goes straight to the level list; otherwise the retry/quit prompt is shown.
			boolean newBest = session.commitProgress();
			if (isLevelComplete()) {
				levelWon = true;
				switch (playMode) {
				case 1:
					showLevelEndMenu(true);
					break;
				case 2:
					if (newBest) {
						currentScreen = buildLevelMenu(true);
						if (soundOn) {
							SoundManager.play(0, -1);
						}
					} else {
						showLevelEndMenu(false);
					}
					break;
				default:
					break;
				}
			} else {
				levelWon = false;
				switch (playMode) {
					case 1:
					case 2:
						if (selectedItem.equals(menu.leftSoftKey)) {
							if (session.showMessage) {
								showLevelEndMenu(false);
							} else {
								// Returning here keeps the level-end menu that showLevelEndMenu
								// set with state 6.
								showLevelEndMenu(playMode == 1);
								return;
							}
						}
						break;
					default:
						break;
				}
			}
			gameState = 6;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
					
			}
			// Keys queued during the 100 ms pause are dropped.
			inputCount = 0;
			break;
		case 13:
			if (selectedItem.equals(menu.leftSoftKey)) {
				// Each entry stores its array position as its value.
				selectedLevel = ((MenuItem) menu.items.elementAt(menu.focusIndex)).value;
				// The level id comes from the chosen entry.
				level = levelIds[selectedLevel];
				GameScreen.savedBytes = null;
				showLoading();
			} else if (selectedItem.equals(menu.rightSoftKey)) {
				currentScreen = returnScreen;
			}
			break;
		case 15:
			if (selectedItem.equals(menu.rightSoftKey)) {
				menu.clearSoftKeys();
				currentScreen = returnScreen;
			} else {
				menu.clearSoftKeys();
				startGame(true);
			}
			break;
		case 16:
			// Next level: the session is ended and startGame picks the first level still open.
			if (selectedItem.hasAction(49)) {
				session.stop(false);
				session = null;
				startGame(false);
			} else if (selectedItem.hasAction(35)) {
				session.restart(true);
				session.requestPlay();
				currentScreen = null;
				gameState = 7;
				if (soundOn) {
					SoundManager.play(1, -1);
				}
			} else if (selectedItem.hasAction(50)) {
				session.restart(false);
				currentScreen = null;
				gameState = 7;
				if (soundOn) {
					SoundManager.play(1, -1);
				}
			} else if (selectedItem.hasAction(28)) {
				
			}
			break;
		case 17:
			currentScreen = returnScreen;
			break;
		case 18:
			if (selectedItem.equals(menu.rightSoftKey)) {
				currentScreen = returnScreen;
			}
			break;
		case 20:
			startGame(false);
			break;
		case 21:
			// All levels finished: statuses and scores are reset, progress saved and the main menu
			// shown.
			suppressPaint = true;
			repaintNow();
			continueUnlocked = false;
			resetLevels(false);
			saveState(1);
			suppressPaint = false;
			currentScreen = findScreen((byte) 2);
			if (soundOn) {
				SoundManager.play(0, -1);
			}
			break;
		case 24:
			if (selectedItem.equals(menu.leftSoftKey)) {
				gameState = 7;
				currentScreen = null;
				session.showMessage = true;
				if (soundOn) {
					SoundManager.play(1, -1);
				}
			}
			break;
		default:
			break;
		}
		// Item actions: 1 exits after saving a session, 3 saves and ends the session, 5 restarts
		// the level behind the loading and status screens, 6 retries, and 7 continues with the
		// session's next state set to 2.
		switch (selectedItem.action) {
		case 1:
			if (session != null) {
				session.saveForContinue();
			}
			System.out.println("EXITING APPLICATION");
			quitRequested = true;
			break;
		case 2:
			break;
		case 3:
			// Action 3 comes only from quit confirmations opened over a running session.
			session.saveForContinue();
			session.stop(false);
			session = null;
			SoundManager.stop();
			if (soundOn) {
				SoundManager.play(0, -1);
			}
			break;
		case 5:
			EffectManager.clear();
			showLoading();
			gameState = 8;
			session.resetInput();
			session.restart(false);
			if (soundOn) {
				SoundManager.play(1, -1);
			}
			currentScreen = buildStatusScreen();
			break;
		case 6:
		case 7:
			switch (selectedItem.action) {
			case 6:
				session.restart(false);
				currentScreen = null;
				gameState = 7;
				if (soundOn) {
					SoundManager.play(1, -1);
				}
				break;
			case 7:
				currentScreen = null;
				gameState = 7;
				session.nextState = 2;
				if (soundOn) {
					SoundManager.play(1, -1);
				}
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
	 * True when any item carries action 2, the Continue entry.
	 */
	private static boolean containsAction(MenuList menu, int unusedKey) {
		for (int index = 0; index < menu.items.size(); index++) {
			if (((MenuItem) menu.items.elementAt(index)).hasAction(2)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Screen 20 is used after a level in normal play, and 18 otherwise. Only levels with an id of 0
	 * or more are listed, each with its best score.
	 */
	private MenuList buildLevelMenu(boolean useCurrentLevel) {
		MenuList screen;
		(screen = findScreen(useCurrentLevel && playMode == 1 ? (byte) 20 : (byte) 18)).scrollOffset = 0;
		screen.clear();
		for (int index = 0; index < levelIds.length; index++) {
			if (levelIds[index] >= 0) {
				MenuItem levelEntry = new MenuItem((byte) 0, new StringBuffer()
				.append(texts[60])
				.append(" ")
				.append(index + 1)
				.append("   ")
				.append(bestScores[index]).toString());
				levelEntry.value = (byte) index;
				screen.addItem(levelEntry);
			}
		}
		screen.layout();
		if (useCurrentLevel) {
			// Focus is placed on the entry at position selectedLevel and scrolled into view.
			screen.focusIndex = selectedLevel;
			screen.keepFocusVisible();
		}
		return screen;
	}
	/**
	 * Ends the level being played: the session is dropped.
	 */
	public final void endLevel() {
		session = null;
	}
	/**
	 * Play goes on (true) or gives way to the main menu, with menu music when sound is on.
	 */
	public final void setPlaying(boolean playing) {
		gameState = playing ? (byte) 7 : (byte) 6;
		currentScreen = playing ? null : findScreen((byte) 2);
		if (!playing && soundOn) {
			SoundManager.play(0, -1);
		}
	}
	/**
	 * Paints the loading screen once unless it is already up, then sets state 9 so gameLoop builds
	 * the session on its next pass.
	 */
	public final void showLoading() {
		if (gameState != 8) {
			currentScreen = loadingScreen;
			gameState = 8;
			repaintNow();
		}
		gameState = 9;
	}
	public final void startGame(boolean clearCurrentState) {
		playMode = 1;
		showLoading();
		GameScreen.savedBytes = null;
		// A new game clears status and scores, starts at level 0 (the tutorial) and keeps a hint for the first level.
		if (clearCurrentState) {
			resetLevels(false);
			level = 0;
			hintPending = true;
			return;
		}
		boolean noAvailableLevels = true;
		// Picks the first listed level whose status is still 0.
		for (int levelIndex = 0; levelIndex < levelIds.length; levelIndex++) {
			if (levelIds[levelIndex] >= 0 && levelStatus[levelIndex] == 0) {
				selectedLevel = levelIndex;
				noAvailableLevels = false;
				break;
			}
		}
		// With no level open, a notice (type 21) is shown instead, and choosing it resets
		// progress.
		if (noAvailableLevels) {
			MenuList menu = new MenuList(0, 0, 480, screenHeight, 3);
			menu.addTyped((byte) 2, BitmapFont.wrapText(texts[65], 430, 2));
			menu.leftSoftKey = new MenuItem((byte) 3, images[12]);
			menu.type = 21;
			menu.layoutMode = 2;
			menu.listener = this;
			menu.y += 11;
			menu.height -= 11;
			menu.layout();
			currentScreen = menu;
			gameState = 6;
			return;
		}
		level = levelIds[selectedLevel];
	}
	/**
	 * Applies a changed setting at once; saving happens when settings are left through Home.
	 */
	public final void onToggle(MenuItem item, int newValue) {
		if (item.equals(musicToggle)) {
			boolean oldEnabled = soundOn;
			if (newValue > 0) {
				// Volume is 25 per step, so value 2 gives 50; 0 turns sound off and stops anything
				// playing.
				SoundManager.setVolume(newValue * 25);
				soundOn = true;
			} else {
				soundOn = false;
			}
			if (soundOn) {
				if (SoundManager.mode == 1) {
					SoundManager.play(2, 1);
				} else {
					SoundManager.play(0, -1);
				}
			} else if (oldEnabled) {
				SoundManager.stop();
			}
		}
		if (item.equals(soundSelector)) {
			SoundManager.mode = (byte) newValue;
			if (soundOn) {
				// Modes 0 and 2 play menu music; other modes stop it.
				if (SoundManager.mode != 0 && SoundManager.mode != 2) {
					SoundManager.stop();
				} else {
					SoundManager.play(0, -1);
				}
			}
		}
		if (item.equals(vibrationToggle)) {
			vibrationOn = newValue != 0;
			if (vibrationOn) {
				Main.vibrate(70);
			} else {
				Main.vibrate(0);
			}
		}
		// Rebuilding happens under suppressPaint: the font is reloaded only when the old or new
		// font id is 10 or 11, texts are reloaded, every screen is rebuilt and the current and
		// return screens are found again by type with their focus restored. returnScreen must
		// already be set, as it is when settings are opened from a menu.
		if (item.equals(languageSelector)) {
			byte previousLanguage = languageIndex;
			languageIndex = (byte) newValue;
			byte volume = musicToggle.value;
			suppressPaint = true;
			repaintNow();
			byte newFontId = languageFontIds[languageIndex];
			byte fontId = languageFontIds[previousLanguage];
			if (newFontId == 10 || newFontId == 11 || fontId == 10 || fontId == 11) {
				BitmapFont.load(newFontId);
			}
			loadTexts();
			int currentFocus = currentScreen.focusIndex;
			int returnFocus = returnScreen.focusIndex;
			screens.removeAllElements();
			buildScreens();
			currentScreen = findScreen(currentScreen.type);
			currentScreen.focusIndex = currentFocus;
			currentScreen.keepFocusVisible();
			returnScreen = findScreen(returnScreen.type);
			returnScreen.focusIndex = returnFocus;
			returnScreen.keepFocusVisible();
			suppressPaint = false;
			// The rebuilt music item starts fresh, so the value saved before the rebuild is put
			// back.
			musicToggle.value = volume;
		}
	}
	/**
	 * Serialises one slot and stores it as record 1 of that slot's store, adding the record when
	 * the store is empty. Errors are ignored, and nothing is written if building the bytes fails.
	 */
	public final void saveState(int slot) {
		int index;
		DataOutputStream dataOut;
		byte[] stateData = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream(1500);
			dataOut = new DataOutputStream(byteOut);
			if (slot == 0) {
				dataOut.writeByte(languageIndex);
				dataOut.writeByte(SoundManager.getVolume());
				dataOut.writeByte(SoundManager.mode);
				dataOut.writeBoolean(vibrationOn);
			} else if (slot == 3) {
				for (index = 0; index < Actor.seen.length; index++) {
					dataOut.writeBoolean(Actor.seen[index]);
				}
			} else if (slot == 1) {
				// Slot 1 holds 3 header bytes, 11 bytes for each level and a final flag: 36 levels
				// take 3 + 396 + 1 = 400 bytes.
				dataOut.writeByte(selectedLevel);
				dataOut.writeBoolean(gameCompleted);
				dataOut.writeByte(levelIds.length);
				for (index = 0; index < levelStatus.length; index++) {
					dataOut.writeByte(levelIds[index]);
					dataOut.writeByte(levelStatus[index]);
					dataOut.writeInt(levelScores[index]);
					dataOut.writeByte(levelPlayed[index]);
					dataOut.writeInt(bestScores[index]);
				}
				dataOut.writeBoolean(continueUnlocked);
			} else if (slot == 2) {
				session.writeSave(dataOut);
			}
			dataOut.close();
			byteOut.close();
			stateData = byteOut.toByteArray();
		} catch (Exception error) {
			
		}
		if (stateData == null) {
			return;
		}
		try {
			RecordStore dataStore = RecordStore.openRecordStore(recordStoreNames[slot], true);
			if (dataStore.getNumRecords() == 0) {
				dataStore.addRecord(stateData, 0, stateData.length);
			} else {
				dataStore.setRecord(1, stateData, 0, stateData.length);
			}
			dataStore.closeRecordStore();
		} catch (Exception error) {}
	}
	/**
	 * True when continueUnlocked is set, or when the number of listed levels with status 1 is
	 * between 1 and one less than the array length. Example with 36 entries: 5 won gives true,
	 * while 0 or 36 gives false.
	 */
	private static boolean canContinue() {
		int wonLevels = 0;
		for (int index = 0; index < levelStatus.length; index++) {
			if (levelStatus[index] == 1 && levelIds[index] >= 0) {
				wonLevels++;
			}
		}
		if (!continueUnlocked && (wonLevels <= 0 || wonLevels >= levelStatus.length)) {
			return false;
		}
		return true;
	}
	/**
	 * Reads record 1 of the slot into a 1500-byte buffer and parses it in the same order saveState
	 * wrote it; a missing record leaves everything unchanged.
	 */
	private void loadState(int slot) {
		byte[] buffer;
		DataInputStream stream;
		if (!hasSaveRecord(slot)) {
			return;
		}
		buffer = new byte[1500];
		try {
			RecordStore dataStore = RecordStore.openRecordStore(recordStoreNames[slot], true);
			dataStore.getRecord(1, buffer, 0);
			dataStore.closeRecordStore();
		} catch (Exception error) {}
		try {
			stream = new DataInputStream(new ByteArrayInputStream(buffer));
			if (slot == 0) {
				languageIndex = stream.readByte();
				// The stored byte is given straight to SoundManager as the volume.
				SoundManager.setVolume(stream.readByte());
				SoundManager.mode = stream.readByte();
				vibrationOn = stream.readBoolean();
				return;
			}
			if (slot == 3) {
				for (int index = 0; index < Actor.seen.length; index++) {
					Actor.seen[index] = stream.readBoolean();
				}
			} else {
				if (slot == 1) {
					selectedLevel = stream.readByte();
					gameCompleted = stream.readBoolean();
					// Called while the menus may not exist yet. refreshFreePlayItem then does
					// nothing.
					refreshFreePlayItem();
					byte levelCount = stream.readByte();
					// The arrays are reallocated at the stored count, replacing any list built
					// earlier.
					levelIds = new byte[levelCount];
					levelStatus = new byte[levelCount];
					levelScores = new int[levelCount];
					levelPlayed = new byte[levelCount];
					bestScores = new int[levelCount];
					for (int index = 0; index < levelCount; index++) {
						levelIds[index] = stream.readByte();
						levelStatus[index] = stream.readByte();
						levelScores[index] = stream.readInt();
						levelPlayed[index] = stream.readByte();
						bestScores[index] = stream.readInt();
					}
					continueUnlocked = stream.readBoolean();
					return;
				}
				if (slot == 2) {
					session.readSave(stream);
				}
			}
			return;
		} catch (Exception error) {
			return;
		}
	}
	/**
	 * Fire (-5) and key '5' give 3; keys 2, 8, 4 and 6 give 4, 5, 6 and 7, and otherwise the
	 * canvas game actions UP, DOWN, LEFT and RIGHT give the same values; anything else gives 0.
	 */
	private int mapKeyToAction(int keyCode) {
		switch (keyCode) {
		case -5:
			return 3;
		default:
			switch (mapKeyToCode(keyCode)) {
			case 12:
				return 6;
			case 14:
				return 7;
			case 16:
				return 5;
			case 10:
				return 4;
			case 13:
				return 3;
			}
			try {
				switch (getGameAction(keyCode)) {
				case 1:
					return 4;
				case 6:
					return 5;
				case 2:
					return 6;
				case 5:
					return 7;
				}
			} catch (Exception e) {
				
			}
		}
		return 0;
	}
	/**
	 * '*' gives 19 and '#' gives 18, digits '0' to '9' give 8 to 17, and the -6 and -7 soft-key
	 * codes give 1 and 2; every other key gives 0.
	 */
	private static int mapKeyToCode(int keyCode) {
		switch (keyCode) {
		case 42:
			return 19;
		case 35:
			return 18;
		case 48:
			return 8;
		case 49:
			return 9;
		case 50:
			return 10;
		case 51:
			return 11;
		case 52:
			return 12;
		case 53:
			return 13;
		case 54:
			return 14;
		case 55:
			return 15;
		case 56:
			return 16;
		case 57:
			return 17;
		case -6:
			return 1;
		case -7:
			return 2;
		}
		return 0;
	}
	public final void pointerPressed(int x, int y) {
		if (currentScreen != null) {
			// Presses on the pause notice are ignored; its release acts as fire.
			if (currentScreen.type != 31) {
				currentScreen.handlePress(x, y);
				return;
			}
		} else if (gameState == 7) {
			session.pointerPressed(x, y);
		}
	}
	public final void pointerReleased(int x, int y) {
		// A release in the top-right 20-pixel corner during play ends the level; on list position
		// 2 in normal play it triggers effect 16 and result 16 instead of saveAndExit.
		if (x >= 460 && y <= 20 && gameState == 7) {
			endRequested = true;
			if (selectedLevel == 2 && playMode != 2) {
				EffectManager.trigger(16);
				session.levelResult = 16;
			} else {
				session.saveAndExit();
			}
		} else if (currentScreen != null) {
			if (currentScreen.type == 31) {
				// Sent through keyPressed, so it is queued like the fire key and closes the notice
				// in gameLoop.
				keyPressed(-5);
				return;
			}
			currentScreen.handleRelease(x, y);
		} else if (gameState == 7) {
			session.pointerReleased(x, y);
		}
	}
	public final void pointerDragged(int x, int y) {
		if (currentScreen != null) {
			if (currentScreen.type != 31) {
				currentScreen.handleDrag(y);
			}
		} else if (gameState == 7) {
			session.pointerDragged(x, y);
		}
	}
	public static Image image(int index) {
		return images[index];
	}
	public static String getText(int index) {
		return texts[index];
	}
	/**
	 * Finds the row for commandIndex in hintLevelIds. An id not in the list gives "".
	 */
	public static String levelHint(int commandIndex, int index) {
		for (int slot = 0; slot < hintLevelIds.length; slot++) {
			if (hintLevelIds[slot] == commandIndex) {
				// The row's index must be within that level's hint list.
				return levelHints[slot][index];
			}
		}
		return "";
	}
	/**
	 * Registers the screen and moves it 11 pixels down; screens built elsewhere apply the same
	 * shift themselves.
	 */
	private void addScreen(MenuList screen) {
		screens.addElement(screen);
		screen.y += 11;
		screen.height -= 11;
	}
	/**
	 * Keeps the continue entry at index 0 in sync with canContinue.
	 */
	public final void updateTopItem(MenuList mainMenu) {
		if (canContinue()) {
			if (!containsAction(mainMenu, 2)) {
				mainMenu.items.insertElementAt(new MenuItem((byte) 0, 2), 0);
				mainMenu.layout();
				return;
			}
		} else if (containsAction(mainMenu, 2)) {
			mainMenu.items.removeElementAt(0);
			mainMenu.layout();
		}
	}
	/**
	 * Returns the first registered screen of the type, or null before buildScreens has run. Asking
	 * for the main menu also updates its Continue entry.
	 */
	private MenuList findScreen(byte screenType) {
		int index;
		int screenCount = screens.size();
		for (index = 0; index < screenCount; index++) {
			if (((MenuList) screens.elementAt(index)).type == screenType) {
				if (screenType == 2) {
					updateTopItem((MenuList) screens.elementAt(index));
				}
				return (MenuList) screens.elementAt(index);
			}
		}
		return null;
	}
	/**
	 * Shows the paused menu; the replay entry is marked only when a replay is stored and the
	 * session is not recording. When it is not marked but focused, an up action moves focus off
	 * it.
	 */
	public final void openMenu() {
		currentScreen = findScreen((byte) 5);
		boolean replaySaved;
		for (int index = 0; index < currentScreen.items.size(); index++) {
			MenuItem replayEntry = (MenuItem) currentScreen.items.elementAt(index);
			if (replayEntry.action != 8) {
				continue;
			}
			replaySaved = GameScreen.savedBytes != null && !session.recording;
			((MenuItem) currentScreen.items.elementAt(index)).setChecked(replaySaved);
			if (!replaySaved && currentScreen.focusIndex == index) {
				currentScreen.handleKey(0, 4);
			}
			break;
		}
		gameState = 6;
		SoundManager.reset();
	}
	/**
	 * Refills the reused level-end menu: next level only when offered, then retry, replay and a
	 * quit confirmation whose left key ends the session with action 3.
	 */
	public final void showLevelEndMenu(boolean offerNextLevel) {
		currentScreen = findScreen((byte) 16);
		currentScreen.clear();
		if (offerNextLevel) {
			currentScreen.addItem(new MenuItem((byte) 0, 49));
		}
		currentScreen.addItem(new MenuItem((byte) 0, 50));
		currentScreen.addItem(new MenuItem((byte) 0, 35));
		MenuItem quitItem;
		(quitItem = new MenuItem((byte) 0, 28)).target = buildConfirmScreen(0, 0, 480, screenHeight, 3, 15, findScreen((byte) 2), currentScreen);
		quitItem.target.leftSoftKey.action = 3;
		currentScreen.addItem(quitItem);
		currentScreen.layout();
		gameState = 6;
	}
	/**
	 * Does nothing until the main menu exists, which is the case when loadState runs during
	 * loading.
	 */
	public final void refreshFreePlayItem() {
		int index;
		MenuList mainMenu;
		System.out.println("updateFree");
		if ((mainMenu = findScreen((byte) 2)) == null) {
			return;
		}
		for (index = 0; index < mainMenu.items.size(); index++) {
			if (((MenuItem) mainMenu.items.elementAt(index)).action == 9) {
				((MenuItem) mainMenu.items.elementAt(index)).setChecked(gameCompleted);
				return;
			}
		}
	}
	/**
	 * The request flag wins at once. A minimum of 0 means no requirement. On a level with an exit the hero
	 * must also be done.
	 */
	public final boolean isLevelComplete() {
		if (endRequested) {
			return true;
		}
		boolean success = true;
		// Each limit above 0 is compared with the first hero's total; example: minGems 3 with 2
		// gems fails.
		if (session.minGems > 0 && session.hero[0].gems < session.minGems) {
			success = false;
		}
		if (session.minKeys > 0 && session.hero[0].keys < session.minKeys) {
			success = false;
		}
		if (session.minStars > 0 && session.hero[0].stars < session.minStars) {
			success = false;
		}
		if (session.minDistance > 0 && session.hero[0].maxDistance < session.minDistance) {
			success = false;
		}
		if (session.minHeight > 0 && session.hero[0].maxHeight < session.minHeight) {
			success = false;
		}
		if (session.minBounces > 0 && session.hero[0].bounces < session.minBounces) {
			success = false;
		}
		if (session.minHits > 0 && session.hero[0].hits < session.minHits) {
			success = false;
		}
		if (session.minAirTime > 0 && session.hero[0].airTime < session.minAirTime) {
			success = false;
		}
		if (session.minScore > 0 && session.hero[0].getScore() < session.minScore) {
			success = false;
		}
		if (session.hasExit && !session.hero[0].done) {
			return false;
		}
		return success;
	}
	/**
	 * Fills the result screen with the hero's counts, separator rows in white (0xffffff) and the
	 * level score. In normal play it adds a total in which the current level counts its new score
	 * only if higher. Example: stored [100, 50] with level 1 now scoring 80 gives 180.
	 */
	public final void showStatsScreen() {
		currentScreen = findScreen((byte) 11);
		int totalScore;
		currentScreen.clear();
		MenuItem objectiveItem;
		(objectiveItem = new MenuItem((byte) 1, texts[58])).anchor = 3;
		currentScreen.addItem(objectiveItem);
		(objectiveItem = new MenuItem((byte) 6, Integer.valueOf("ffffff", 16))).width = 430;
		currentScreen.addItem(objectiveItem);
		currentScreen.addItem(makeImageItem(129, new StringBuffer().append(session.hero[0].gems).toString(), 430));
		currentScreen.addItem(makeImageItem(130, new StringBuffer().append(session.hero[0].keys).toString(), 430));
		currentScreen.addItem(makeImageItem(131, new StringBuffer().append(session.hero[0].stars).toString(), 430));
		(objectiveItem = new MenuItem((byte) 6, Integer.valueOf("ffffff", 16))).width = 430;
		currentScreen.addItem(objectiveItem);
		currentScreen.addItem(makeTextItem(new StringBuffer()
		.append(texts[51]).append(":|")
		.append(session.hero[0].maxDistance).toString(), 430, Integer.MAX_VALUE, 2));
		currentScreen.addItem(makeTextItem(new StringBuffer()
		.append(texts[52]).append(":|")
		.append(session.hero[0].maxHeight).toString(), 430, Integer.MAX_VALUE, 2));
		currentScreen.addItem(makeTextItem(new StringBuffer()
		.append(texts[53]).append(":|")
		.append(session.hero[0].bounces).toString(), 430, Integer.MAX_VALUE, 2));
		currentScreen.addItem(makeTextItem(new StringBuffer()
		.append(texts[54]).append(":|")
		.append(session.hero[0].hits).toString(), 430, Integer.MAX_VALUE, 2));
		currentScreen.addItem(makeTextItem(new StringBuffer()
		.append(texts[55]).append(":|")
		.append(session.hero[0].airTime).toString(), 430, Integer.MAX_VALUE, 2));
		(objectiveItem = new MenuItem((byte) 6, Integer.valueOf("ffffff", 16))).width = 430;
		currentScreen.addItem(objectiveItem);
		currentScreen.addItem(makeTextItem(new StringBuffer()
		.append(texts[59]).append(":|")
		.append(session.hero[0].getScore()).toString(), 430, Integer.MAX_VALUE, 2));
		if (playMode == 1) {
			totalScore = 0;
			for (int index = 0; index < levelScores.length; index++) {
				if (index == selectedLevel && session.hero[0].getScore() > levelScores[index]) {
					totalScore = totalScore + session.hero[0].getScore();
				} else {
					totalScore = totalScore + levelScores[index];
				}
			}
			currentScreen.addItem(makeTextItem(new StringBuffer()
			.append(texts[57]).append(":|")
			.append(totalScore).toString(), 430, Integer.MAX_VALUE, 5));
		}
		currentScreen.scrollOffset = 0;
		currentScreen.layout();
		gameState = 6;
	}
	/**
	 * Opens the slot's store, creating it if needed; true only when it holds at least one record,
	 * and false on any error.
	 */
	private static boolean hasSaveRecord(int index) {
		boolean result = false;
		try {
			RecordStore recordStore = RecordStore.openRecordStore(recordStoreNames[index], true);
			if (recordStore.getNumRecords() > 0) {
				result = true;
			}
			recordStore.closeRecordStore();
			return result;
		} catch (Exception error) {
			return false;
		}
	}
	/**
	 * Builds an image row (type 5) with the text beside it, 430 pixels wide and anchored with
	 * anchor value 2.
	 */
	private static MenuItem makeImageItem(int imageIndex, String text, int width) {
		MenuItem item;
		(item = new MenuItem((byte) 5, images[imageIndex])).setText(text);
		item.anchor = 2;
		item.width = 430;
		return item;
	}
	// A '|' in the text splits it into a left and right part joined by a spacing marker.
	private static MenuItem makeTextItem(String text, int width, int padding, int fontId) {
		int separatorIndex;
		MenuItem item;
		if ((separatorIndex = text.indexOf('|')) > 0) {
			String left = text.substring(0, separatorIndex);
			String right = text.substring(separatorIndex + 1, text.length());
			int spaceCount;
			// The gap is 430 minus both widths, capped at padding and never below one space width.
			// Example: widths 200 and 50 with no cap give 180; a cap of six 5-pixel spaces gives
			// 30.
			if ((spaceCount = 430 - BitmapFont.getTextWidth(fontId, left) - BitmapFont.getTextWidth(fontId, right)) > padding) {
				spaceCount = padding;
			}
			int remainder = BitmapFont.getSpaceWidth(fontId);
			if (spaceCount < remainder) {
				spaceCount = remainder;
			}
			text = new StringBuffer().append(left).append('\u00b0').append((char) spaceCount).append(right).toString();
		}
		(item = new MenuItem((byte) 1, text)).setStyle(fontId);
		return item;
	}
}
