/*
 * Runs a full-screen game on a MIDP Canvas. Each pass of run calls updateFrame for logic, asks for
 * a repaint and then queues itself again through Display.callSerially, while paint draws whatever
 * screenId selects. Almost all state is static and shared. screenId picks the screen, keyMask
 * holds pressed keys as bits, and setScreen resets per-screen timing, keys and soft-key labels.
 * Startup shows two logo screens and a language menu, then calls loadNextAsset once per frame
 * behind a progress bar. Levels are read from binary resources into actorGroups and tile arrays,
 * updated by updateWorld and drawn through a wrap-around back buffer that redraws only newly
 * exposed strips.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can serve as the game loop; the constructor starts it once on a
 * new thread and each later pass is queued on the display thread.
 */
public final class GameCanvas extends Canvas implements Runnable, Actionable, AnimTable {
	public static Frame tilesetSprite;
	public static int screenId;
	/**
	 * Incremented once per updateFrame; drawBattleHud uses frameCount % 6 to make the opponent's
	 * health bar flicker.
	 */
	public static int frameCount;
	public static boolean soundEnabled = true;
	public static boolean hintsEnabled = true;
	public static boolean vibrationEnabled = true;
	public static boolean tutorialShown = false;
	public static boolean firstHintShown = false;
	public static boolean secondHintShown = false;
	public static boolean godMode = false;
	public static boolean missHintShown = false;
	public static byte currentLevel;
	/**
	 * Re-rolled with rd(0, 1024), so in the range 0 to 1024, on every update and every paint of
	 * screen 2.
	 */
	public static int randomRoll;
	/**
	 * -1 means no earlier frame exists, so the first delta computed by updateFrame is 0 instead of
	 * the whole time since the epoch.
	 */
	public static long lastFrameMillis = -1L;
	/**
	 * Milliseconds spent on the current screen. setScreen zeroes it, and the logo screens 18 and
	 * 21 move on once it passes 3000.
	 */
	public static long elapsedMillis;
	/**
	 * Screen that updateFrame switches to when a dialogue shown on screen 10 ends; startDialogue
	 * and showLine both set it to 2.
	 */
	public static int nextScreen;
	public static Player musicPlayer;
	/**
	 * The index is the track number given to playMusic. Track 0 plays on the main menu, 1 on the
	 * level statistics screen 6, 2 on the game-over screen 7, and 3 when sound is switched back on
	 * from the pause options.
	 */
	public static String[] musicFiles = { "/mainmenu.mid", "/victory.mid", "/defeat.mid", "/good.mid" };
	/**
	 * MIDI bytes kept in memory after load step 12 so that playMusic can build a Player from a
	 * ByteArrayInputStream without reopening resources.
	 */
	public static byte[][] musicData;
	/**
	 * -1 means no player is running; playMusic compares against it to decide whether a new Player
	 * is needed.
	 */
	public static int currentTrack = -1;
	/**
	 * Only the top byte is used, as the faces frame index (heroFace >> 24). loadLevel sets
	 * 33554432 for level 3, which is 2 << 24 and selects frame 2.
	 */
	public static int heroFace;
	/**
	 * Holds the last four digits typed on the pause screen; handleCheatDigit checks it for code
	 * numbers.
	 */
	public static int cheatBuffer = 0;
	/**
	 * Start offsets into animText. String i runs from stringOffsets[i] up to stringOffsets[i + 1],
	 * so the last entry marks the end of the text.
	 */
	public static short[] stringOffsets;
	/**
	 * Number of the next loadNextAsset step; 16 means every step has run. The loading bar scales
	 * it against 15.
	 */
	public static int loadStep = 0;
	public static boolean loadFinished = false;
	/**
	 * Scratch buffer for readResource, so any resource read through that method must fit in 5120
	 * bytes including the end marker.
	 */
	public static byte[] ioBuffer = new byte[5120];
	public static String appVersion = "";
	public static Frame font;
	public static Image fontImage;
	public static Image fontImageBold;
	public static Frame spriteSheet;
	public static Image splashImage;
	public static Frame owlSprite;
	/**
	 * Shared generator behind rd.
	 */
	public static Random rng = new Random();
	public static Frame[] mainSprites = new Frame[2];
	public static Frame[] hermioneSprites = new Frame[1];
	public static Frame[] nevilleSprites = new Frame[1];
	public static Frame[] ronSprites = new Frame[2];
	public static Frame[] ginnySprites = new Frame[1];
	public static Frame[] ghostSprites = new Frame[1];
	public static Frame[] gargoyleSprites = new Frame[1];
	public static Frame[] umbridgeSprites = new Frame[1];
	public static Frame[] snapeSprites = new Frame[1];
	public static Frame[] choLunaSprites = new Frame[1];
	public static Frame[] deathSprites = new Frame[1];
	public static Frame[] bellatrixSprites = new Frame[1];
	public static Frame[] dumbledoreSprites = new Frame[1];
	public static Frame[] voldemortSprites = new Frame[1];
	public static Frame[] siriusSprites = new Frame[1];
	public static Frame[] luciusSprites = new Frame[1];
	/**
	 * Ingredient and logo frames are loaded in step 7 and faces in step 8; drawBackdrop and the
	 * HUD code assume those steps have completed.
	 */
	public static Frame ingredientSprites;
	public static Frame facesSprites;
	public static Frame logoSprites;

	public static final short[][] itemTemplates = { { 1, 0, -6, -6, 6, 6, 34 }, { 1, 0, -6, -6, 6, 6, 35 } };

	/**
	 * Parameter arrays that getAnimTemplate hands to actors as params. In the shown code index 0
	 * is the maximum HP used for health bars and index 1 is a kind value that the radar filters
	 * on. Indices 2 and 4 are the left and right extents, and 6 and 5 the top and bottom extents,
	 * relative to tileX and tileY, used by the on-screen tests.
	 */
	public static final short[] creatureTemplate1 = { 100, 0, -5, 0, 5, 6, -15, 500, 12, 8, 0, 4, 12, 12, 12, 16 };
	public static final short[] creatureTemplate2 = { 100, 0, -2, -2, 2, 2 };
	public static final short[] creatureTemplate3 = { 100, 0, -5, 0, 5, 5, -16, 8, 0, 8, 8 };
	public static final short[] creatureTemplate4 = { 100, 0, -5, 0, 5, 6, -15, 12, 0, 4, 12 };
	public static final short[] creatureTemplate5 = { 20, 1, -5, 0, 5, 5, -16, 120, 10, 1000, 10, 250, 10, 10, 128, 0, 1,
			8, 4, 0, 12, 13, 8, 4, 4 };
	public static final short[] creatureTemplate6 = { 20, 8, -9, 0, 9, 15, -40, 120, 10, 1000, 10, 500, 10, 12, 250, 0,
			1, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final short[] creatureTemplate7 = { 20, 0, -9, 0, 9, 15, -40, 120, 10, 1000, 10, 500, 10, 12, 250, 0,
			1, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final short[] creatureTemplate8 = { 20, 7, -5, 0, 5, 5, -16, 120, 10, 1000, 10, 500, 10, 12, 128, 0, 1,
			8, 4, 0, 12, 13, 8, 4, 4 };
	public static final short[] creatureTemplate9 = { 20, 10, -9, 0, 9, 12, -25, 120, 10, 1000, 10, 500, 10, 12, 250, 0,
			1, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final short[] creatureTemplate10 = { 20, 11, -9, 0, 9, 12, -25, 120, 10, 1000, 10, 500, 10, 12, 250,
			0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final short[] creatureTemplate11 = { 100, 14, -5, 0, 5, 6, -15, 1000, 10, 1000, 250, 500, 10, 12, 128,
			0, 1, 12, 8, 0, 0, 512, 4, 4, 4 };
	public static final short[] creatureTemplate12 = { 20, 17, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 12, 250, 0,
			1, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final short[] creatureTemplate13 = { 20, 9, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 12, 250, 0,
			1, 2, 2, 2, 2, 2, 2, 2, 2 };
	public static final short[] creatureTemplate14 = { 30, 2, -6, 0, 6, 7, -19, 1500, 100, 500, 250, 500, 4000, 128,
			128, 0, 1, 4, 4, 0, 4, 12, 4, 8, 12 };
	public static final short[] creatureTemplate15 = { (short) 255, 21, -6, 0, 6, 7, -19, 1000, 10, 1000, 128, 500, 10,
			12, 128, 0, 1, 4, 4, 0, 4, 12, 4, 8, 12 };

	/**
	 * Menu arrays: slot 0 is a title string id, or -1 for no title, and slots 1 onward are item
	 * string ids. Negative ids below -1 name languages through languageNames[-2 - id].
	 */
	public static int[] menuGame;
	public static int[] menuLevelSelect;
	public static int[] menuPauseItems;
	public static int[] menuExit;
	public static String[] languageNames;
	public static int[] menuMain;
	public static int[] menuOptions;
	public static int[] currentMenu;
	/**
	 * 1-based because slot 0 of every menu is the title.
	 */
	public static int menuIndex;
	/**
	 * String ids shown at the bottom corners by drawSoftKeys; -1 hides a label.
	 */
	public static int leftKeyLabel;
	public static int rightKeyLabel;
	/**
	 * Cleared by the exit menu; run then destroys the MIDlet.
	 */
	public static boolean running;
	public static String[] languageCodes;
	public static Graphics screenGraphics;
	public static Image logoImage;
	public static String[] pageTexts;
	public static int pageIndex;
	/**
	 * String id of the tutorial page drawn as the header on screen 22, advanced by the fire key in
	 * updateFrame.
	 */
	public static int cutsceneState;
	public static boolean busy;
	public static int keyMask;
	/**
	 * -255 is the sentinel for no pending key release.
	 */
	public static int lastKey;
	/**
	 * Story string id per level index for screen 5; -1 makes setScreen skip the story and load the
	 * level at once.
	 */
	public static int[] levelOrder;
	public static InputStream resourceStream;
	/**
	 * Screen that the pause menu's resume item returns to, either 2 or 10.
	 */
	public static int returnScreen;
	/**
	 * Screen that the info, help and link pages go back to: 13 for the main game menu, 14 for the
	 * pause menu.
	 */
	public static int infoReturnScreen;
	public static byte[][] binSprites;
	public static byte[] slotsA;
	public static byte[] slotsB;
	public static byte[] slotsC;
	public static byte[] slotsD;
	public static byte[][] slotGroups;
	/**
	 * Highest level offered in level select, capped at 6 by advanceLevel and raised to 6 by a
	 * cheat code.
	 */
	public static byte maxUnlockedLevel;
	public static byte savedLevel;
	/**
	 * Chosen language index into languageCodes and logo frames; -1 until the player picks one.
	 */
	public static byte savedLanguage;
	/**
	 * Snapshot of level actors written by saveState and read by loadState, persisted as record 2
	 * of the record store.
	 */
	public static byte[] saveBuffer;
	public static int saveOffset;
	/**
	 * Set to difficultyNone by the level load; startBattle picks a minigame index below
	 * currentRules.levels.length, and startBattleCheck offers fewer choices when it is
	 * difficultyEasy.
	 */
	public static Catalog currentRules;
	public static final Catalog difficultyEasy;
	public static final Catalog difficultyNormal;
	public static final Catalog difficultyHard;
	public static final Catalog difficultyExpert;
	public static final Catalog difficultyNone;
	/**
	 * Number of map cells, which is also the offset in tileRaw where the packed 2-bit high parts
	 * of the cell indices begin.
	 */
	public static int tileCount;
	/**
	 * True while a line started by showLineInPlay is shown during play; updateWorld then advances
	 * it itself without switching to screen 10.
	 */
	public static boolean autoMode;
	/**
	 * Letterbox bar height, doubled, and the height it animates toward. While the two differ,
	 * updateWorld does nothing else.
	 */
	public static int transitionOffset;
	public static int transitionTarget;
	public static boolean inBattle;
	public static boolean cameraLocked;
	public static boolean chaseMode;
	public static int mapWidthTiles;
	public static int mapHeightTiles;
	public static PlayerCharacter hero;
	public static Minigame minigame;
	/**
	 * Countdown in milliseconds. While it is positive the level timers in statCounters[0],
	 * totalDistance and the battle time do not advance.
	 */
	public static int popupTimer;
	/**
	 * Bounding box of every route point read by loadLevel; loadLevel widens it but does not reset
	 * it.
	 */
	public static int minX;
	public static int minY;
	public static int maxX;
	public static int maxY;
	/**
	 * Depth-sort buffer of 40 slots filled each paint by drawActors with visible pickups, enemies
	 * and the hero.
	 */
	public static Actor[] visibleActors;
	/**
	 * Actors by group, as loadLevel builds them: 0 player, 2 Crane, 3 Companion, 4 Route, 5 Enemy,
	 * 6 Pickup, 8 Bouncer.
	 */
	public static Actor[][] actorGroups;
	public static int visibleCount;
	/**
	 * One low byte of the tileFlags index per map cell, followed by the packed 2-bit high parts,
	 * four cells per byte; tileIndex combines them.
	 */
	public static byte[] tileRaw;
	public static int tileFlagCount;
	/**
	 * Per-tile-type words. Bits 0-23 are three 8-bit layer tile numbers with 255 meaning empty,
	 * bit 24 and up are collision bits tested by findFreeTile, and bits 26, 28 and 30 hold 2-bit
	 * flips for the three layers.
	 */
	public static int[] tileFlags;
	public static int worldType;
	/**
	 * Maps an Integer kind to a Vector of actors. The shown code uses kind 64 for Effect, 65 for
	 * Hazard and 66 for Emitter.
	 */
	public static Hashtable eventListeners;
	public static int totalDistance;
	public static int aliveMonsters;
	/**
	 * True while the battle choice menu is shown on screen 2; input then goes to updateMenu
	 * instead of the world.
	 */
	public static boolean showDialog;
	/**
	 * Amount chosen in the battle menu, 10 + 10 × menuIndex, so the third entry gives 40.
	 */
	public static int dialogValue;
	/**
	 * When set, updateFrame calls startBattleCheck once no kind-65 listeners are left and no
	 * letterbox transition is running.
	 */
	public static boolean pendingDialog;
	/**
	 * Seventeen per-level statistics, zeroed by loadLevel. Entry 0 counts play milliseconds; the
	 * others feed drawStatsScreen and getScore.
	 */
	public static final int[] statCounters;
	public static boolean needsRedraw;
	/**
	 * Index of the running scripted dialogue, or -1 for a single line built in frameData[0].
	 */
	public static int dialogueId;
	public static int dialogueLine;
	public static int spellTimer;
	/**
	 * Index into AnimTable.frameData of the line on screen, or -1 when no line is shown; isTalking
	 * tests it.
	 */
	public static int spellAnimIndex;
	/**
	 * Auto-advance delay in 100 ms units, or -1 to wait for a key.
	 */
	public static int spellTarget;
	public static byte[] animText;
	/**
	 * Camera position in 1/64 pixel units (shifted left by 6), so followCamera can move it in
	 * fractions of a pixel.
	 */
	public static int camXFixed;
	public static int camYFixed;
	public static int camX;
	public static int camY;
	/**
	 * Camera position that followCamera eases toward, clamped to the bounds by clampCamera.
	 */
	public static int targetX;
	public static int targetY;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * When true, followCamera skips recomputing the target from the player for one frame, keeping
	 * a target set by setCameraTarget.
	 */
	public static boolean cameraSnapped;
	public static int boundLeft;
	public static int boundTop;
	public static int boundRight;
	public static int boundBottom;
	/**
	 * Look-ahead direction 0 to 3 from directionOf, which focusPlayer uses to frame the player.
	 */
	public static int cameraMode;
	/**
	 * Wrap-around origin inside backBuffer: the pixel where world position scrollX, scrollY is
	 * stored.
	 */
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static int lastScrollX;
	public static int lastScrollY;
	/**
	 * World coordinates of the area held in backBuffer.
	 */
	public static short scrollX;
	public static short scrollY;
	/**
	 * Width and height in pixels of the wrapped area of backBuffer, equal to the 132×176 screen.
	 */
	public static int tileW;
	public static int tileH;
	public static boolean firstScroll;
	/**
	 * Pending redraw requests, six ints each (world x, world y, buffer x, buffer y, width,
	 * height); 48 ints hold 8 requests.
	 */
	public static int drawQueueCount;
	public static int[] drawQueue;
	/**
	 * Wrap-around buffer for the tile map, also used for the splash image behind menus;
	 * drawScrollBuffer reads its first 132×176 pixels.
	 */
	public static Image backBuffer;
	/**
	 * Time the menu track last started; playMusic will not restart it within 76000 ms of that.
	 */
	private static long lastMenuMusicTime;

	static {
		// Placeholder; choosing level select rebuilds this array from maxUnlockedLevel.
		menuLevelSelect = new int[] { -1, 85, 86, 87, 88, 89, 90, 91 };
		menuPauseItems = new int[] { -1, 92, 93, 14, 15, 94 };
		menuExit = new int[] { 96, 111, 112 };
		languageNames = new String[] { "ENGLISH", "FRANCAIS", "ITALIANO", "DEUTSCH", "ESPANOL" };
		// Each entry maps to a language name, for example -4 gives languageNames[2].
		menuMain = new int[] { -1, -2, -3, -4, -5, -6 };
		menuOptions = new int[] { -1, 104, 108, 106, 110 };
		menuIndex = 1;
		leftKeyLabel = -1;
		rightKeyLabel = -1;
		running = true;
		languageCodes = new String[] { "en", "fr", "it", "de", "es" };
		pageTexts = null;
		pageIndex = 0;
		cutsceneState = 51;
		busy = false;
		keyMask = 0;
		lastKey = -255;
		levelOrder = new int[] { 99, -1, 100, 101, 102, 103, -1 };
		returnScreen = 0;
		infoReturnScreen = 0;
		slotsA = new byte[] { 0, 1, 2, 14 };
		slotsB = new byte[] { 3, 4, 8, 13 };
		slotsC = new byte[] { 5, 6, 11, 12 };
		slotsD = new byte[] { 7, 9, 16, 18 };
		slotGroups = new byte[][] { slotsA, slotsB, slotsC, slotsD };
		maxUnlockedLevel = 0;
		savedLevel = -1;
		savedLanguage = -1;
		saveBuffer = new byte[1024];
		saveOffset = 0;
		transitionOffset = 0;
		transitionTarget = 0;
		difficultyEasy = new Catalog(new int[] { 6, 7, 6, 7, 7, 6, 6, 7 }, new int[] { 0, 1, 2, 3, 4 }, 60,
				new int[] { 2, 4 }, new int[] { 4, 2 }, 1000, 40, 4, 30, 2, 30, 3, 40, 0);
		difficultyNormal = new Catalog(new int[] { 0, 1, 1, 0, 1, 0, 0, 1 }, new int[] { 0, 1, 2, 3, 4 }, 60,
				new int[] { 2, 4, 0, 1 }, new int[] { 1, 4, 2, 0 }, 1000, 50, 4, 35, 2, 20, 3, 45, 0);
		difficultyHard = new Catalog(new int[] { 3, 1, 3, 1, 1, 3, 1, 3, 3, 1 }, new int[] { 0, 1, 2, 3, 4 }, 60,
				new int[] { 2, 4, 0, 1 }, new int[] { 1, 4, 2, 0 }, 1000, 60, 6, 40, 2, 20, 3, 50, 0);
		difficultyExpert = new Catalog(new int[] { 8, 4, 8, 8, 4, 8, 4, 4, 8, 8, 4, 8, 4, 4, 8, 8, 4 },
				new int[] { 0, 1, 2, 3, 4 }, 60, new int[] { 2, 4, 0, 1 }, new int[] { 1, 4, 2, 0 }, 1000, 70, 6, 60,
				2, 20, 3, 60, 0);
		difficultyNone = new Catalog(new int[0], new int[0], 60, new int[0], new int[0], 0, 0, 0, 0, 0, 0, 0, 0, 0);
		cameraLocked = false;
		chaseMode = false;
		visibleActors = null;
		totalDistance = 0;
		showDialog = false;
		dialogValue = 0;
		pendingDialog = false;
		statCounters = new int[17];
		needsRedraw = false;
		spellAnimIndex = -1;
		spellTarget = -1;
		targetX = -1;
		targetY = -1;
		// Matches the 132×176 screen assumed by paint and the scroll code.
		viewWidth = 132;
		viewHeight = 176;
		cameraMode = 2;
		scrollX = 600;
		scrollY = 600;
		tileW = 132;
		tileH = 176;
		firstScroll = true;
		drawQueue = new int[48];
		backBuffer = Image.createImage(142, 176);
		lastMenuMusicTime = 0L;
	}

	/**
	 * Key codes 48 to 57 are the Canvas digit keys, so subtracting 48 gives 0 to 9. Multiplying by
	 * ten, adding and taking the result modulo 10000 keeps the last four digits: typing 7, 2, 9, 6
	 * leaves 7296, which toggles the hero's invulnerability. 7134 jumps to the statistics screen,
	 * 9713 to game over and 7173 unlocks all levels.
	 */
	private static void handleCheatDigit(int keyCode) {
		int digit = keyCode - 48;
		if (digit < 0 || digit > 9)
			return;
		cheatBuffer *= 10;
		cheatBuffer += digit;
		cheatBuffer %= 10000;
		if (cheatBuffer == 7296)
			hero.invulnerable = !hero.invulnerable;
		if (cheatBuffer == 7134)
			screenId = 6;
		if (cheatBuffer == 9713)
			screenId = 7;
		if (cheatBuffer == 7173)
			maxUnlockedLevel = 6;
	}

	/**
	 * Reads a string table: a little-endian short count, one ignored short, count offsets, then
	 * the text bytes. The last offset is the text length, so animText is sized from it.
	 */
	private static void loadStrings(String suffix) {
		openResource("/strings_" + suffix + ".sbin");
		short count = readShort();
		stringOffsets = new short[count];
		readShort();
		for (int i = 0; i < count; i++)
			stringOffsets[i] = readShort();
		animText = new byte[stringOffsets[count - 1]];
		try {
			resourceStream.read(animText);
		} catch (IOException e) {
		}
		closeResource();
		// Runs a collection after closing, like the other loaders.
		System.gc();
	}

	/**
	 * Reads the saved record header first, so options and the last language are in place before
	 * any menu is shown.
	 */
	private static boolean init() {
		frameCount = 0;
		loadSaveRecords(true);

		font = new Frame();
		font.spacing = -1;
		font.loadData(readResource("/font.mfa"));
		try {
			fontImage = Image.createImage("/font1.png");
			fontImageBold = Image.createImage("/font2.png");
		} catch (IOException e) {
		}
		font.image = fontImage;

		// The version string is later put in place of the % in the about text.
		appVersion = HPMIDlet.instance.getAppProperty("MIDlet-Version");

		return true;
	}

	/**
	 * Used to cut the fixed byte ranges out of bin.png in load step 6.
	 */
	private static byte[] copyRange(byte[] source, int offset, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(source, offset, copy, 0, length);
		return copy;
	}

	/**
	 * Runs only the step numbered loadStep, then increments it, so each frame of screen 0 loads
	 * one group of assets and the progress bar can advance. Steps 0 and 4 load nothing. Returns
	 * true once loadStep reaches 16.
	 */
	private static boolean loadNextAsset() {
		System.gc();
		try {
			if (loadStep == 1) {
				tilesetSprite = new Frame();
				tilesetSprite.image = Image.createImage("/tileset.png");
				tilesetSprite.setTileMode(true);

				System.gc();
			}

			if (loadStep == 2) {
				mainSprites[0] = new Frame();
				mainSprites[0].image = Image.createImage("/h0.png");
				System.gc();
			}

			if (loadStep == 3) {
				deathSprites[0] = new Frame();
				deathSprites[0].image = Image.createImage("/death.png");
				ghostSprites[0] = new Frame();
				ghostSprites[0].image = Image.createImage("/s0.png");
				System.gc();
			}

			if (loadStep == 5) {
				spriteSheet = new Frame();
				spriteSheet.image = Image.createImage("/sprites.png");
				System.gc();
			}

			if (loadStep == 6) {
				// The file is read as raw bytes and sliced at fixed offsets rather than decoded as
				// an image.
				byte[] data = readResource("/bin.png");
				binSprites = new byte[19][];
				binSprites[0] = copyRange(data, 756, 51);
				binSprites[1] = copyRange(data, 807, 36);
				binSprites[2] = copyRange(data, 843, 48);
				binSprites[3] = copyRange(data, 891, 72);
				binSprites[4] = copyRange(data, 963, 129);
				binSprites[5] = copyRange(data, 1092, 120);
				binSprites[6] = copyRange(data, 1212, 87);
				binSprites[7] = copyRange(data, 1299, 114);
				binSprites[8] = copyRange(data, 1413, 117);
				binSprites[9] = copyRange(data, 1530, 141);
				binSprites[11] = copyRange(data, 1671, 141);
				binSprites[12] = copyRange(data, 1812, 39);
				binSprites[13] = copyRange(data, 1851, 72);
				binSprites[14] = copyRange(data, 1923, 36);
				binSprites[15] = copyRange(data, 1959, 72);
				binSprites[16] = copyRange(data, 2031, 111);
				binSprites[17] = copyRange(data, 2142, 48);
				binSprites[18] = copyRange(data, 2190, 87);
			}

			if (loadStep == 7) {
				ingredientSprites = new Frame();
				ingredientSprites.image = Image.createImage("/ingred.png");
				ingredientSprites.loadData(readResource("/ingred.mfa"));
				logoSprites = new Frame();
				logoSprites.image = Image.createImage("/hp.png");
				logoSprites.loadData(readResource("/hp.mfa"));
			}

			if (loadStep == 8) {
				facesSprites = new Frame();
				facesSprites.image = Image.createImage("/faces.png");
				facesSprites.loadData(readResource("/faces.mfa"));
			}

			if (loadStep == 9) {
				owlSprite = new Frame();
				owlSprite.loadData(readResource("/owl.mfa"));
				owlSprite.image = Image.createImage("/owl.png");
			}

			// Reuses the image loaded in step 5, so this step depends on that one having run.
			if (loadStep == 10) {
				gargoyleSprites[0] = new Frame();
				gargoyleSprites[0].loadData(readResource("/gargoyle.mfa"));
				gargoyleSprites[0].image = spriteSheet.image;
				gargoyleSprites[0].setSharedImage(true);
			}

			if (loadStep == 11) {
				// One image is shared by six frames here; their animation data is attached in step
				// 14.
				Image store = Image.createImage("/profs.png");
				dumbledoreSprites[0] = new Frame();
				dumbledoreSprites[0].image = store;
				voldemortSprites[0] = new Frame();
				voldemortSprites[0].image = store;
				siriusSprites[0] = new Frame();
				siriusSprites[0].image = store;
				luciusSprites[0] = new Frame();
				luciusSprites[0].image = store;
				snapeSprites[0] = new Frame();
				snapeSprites[0].image = store;
				umbridgeSprites[0] = new Frame();
				umbridgeSprites[0].image = store;
			}

			if (loadStep == 12) {
				musicData = new byte[4][];
				for (int i = 0; i < 4; i++)
					musicData[i] = readResource(musicFiles[i]);
			}

			if (loadStep == 13) {
				choLunaSprites[0] = new Frame();
				choLunaSprites[0].loadData(readResource("/cho_luna.mfa"));
				choLunaSprites[0].image = Image.createImage("/cho_luna.png");
			}

			if (loadStep == 14) {
				umbridgeSprites[0].loadData(readResource("/umbridge.mfa"));
				snapeSprites[0].loadData(readResource("/snape.mfa"));
				dumbledoreSprites[0].loadData(readResource("/dumbledore.mfa"));
				voldemortSprites[0].loadData(readResource("/voldemort.mfa"));
				siriusSprites[0].loadData(readResource("/sirius.mfa"));
				luciusSprites[0].loadData(readResource("/lucius.mfa"));
			}

			// Attaches animation data to images loaded in steps 1, 2, 3 and 5, and builds more
			// frames that reuse the image of mainSprites[0] or deathSprites[0]. A collection runs
			// after each load to keep the heap small.
			if (loadStep == 15) {
				System.gc();

				tilesetSprite.loadData(readResource("/tileset.mfa"));
				System.gc();

				mainSprites[0].loadData(readResource("/h0.mfa"));
				System.gc();
				deathSprites[0].loadData(readResource("/death.mfa"));
				System.gc();
				bellatrixSprites[0] = new Frame();
				bellatrixSprites[0].loadData(readResource("/bellatrix.mfa"));
				bellatrixSprites[0].image = deathSprites[0].image;
				System.gc();
				ghostSprites[0].loadData(readResource("/s0.mfa"));
				System.gc();
				spriteSheet.loadData(readResource("/sprites.mfa"));
				System.gc();
				splashImage = Image.createImage("/splash.png");
				System.gc();

				hermioneSprites[0] = new Frame();
				hermioneSprites[0].loadData(readResource("/hermione1.mfa"));
				hermioneSprites[0].image = mainSprites[0].image;
				System.gc();
				ronSprites[0] = new Frame();
				ronSprites[0].loadData(readResource("/ron0.mfa"));
				ronSprites[0].image = mainSprites[0].image;
				System.gc();
				ronSprites[1] = new Frame();
				nevilleSprites[0] = new Frame();
				nevilleSprites[0].loadData(readResource("/neville1.mfa"));
				nevilleSprites[0].image = mainSprites[0].image;
				System.gc();
				ginnySprites[0] = new Frame();
				ginnySprites[0].loadData(readResource("/ginny1.mfa"));
				ginnySprites[0].image = mainSprites[0].image;
				System.gc();
			}

			System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The step counter moves on even after an IOException, so a failed step is skipped, not
		// retried.
		loadStep++;
		loadFinished = loadStep == 16;
		return loadFinished;
	}

	/**
	 * Reads one byte at a time into ioBuffer until read returns -1. The end marker is stored too
	 * and then dropped by the decrement: a 3-byte file makes 4 writes, count becomes 4 and then 3.
	 */
	public static byte[] readResource(String path) {
		int count = 0;
		openResource(path);
		int value = -1;
		do {
			try {
				value = resourceStream.read();
			} catch (Exception e) {
			}
			ioBuffer[count++] = (byte) (value & 255);
		} while (value != -1);
		closeResource();
		System.gc();
		count--;
		byte[] result = new byte[count];
		System.arraycopy(ioBuffer, 0, result, 0, result.length);
		return result;
	}

	/**
	 * The new thread makes the first call to run, which queues every later pass on the display
	 * thread through callSerially; init runs alongside that first pass. Screen 18 is the first
	 * logo.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
		new Thread(this).start();// start game loop
		init();
		setScreen(18);
	}

	/**
	 * Little-endian: the first byte is the low byte. Returns 0 if reading throws.
	 */
	private static short readShort() {
		try {
			return (short) ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8));
		} catch (Exception e) {
		}
		return 0;
	}

	private static void setMenu(int[] items, int selected) {
		currentMenu = items;
		menuIndex = selected;
	}

	/**
	 * Builds the game menu from what is unlocked and stores it in menuGame, so that updateMenu's
	 * identity checks against menuGame match it. With no unlocked level and linkMode 0 it is {-1,
	 * 11, 14, 16, 15, 18}. With both extras it has 8 entries, level select after 11 and the link
	 * item before 18.
	 */
	private static int[] buildGameMenu() {
		boolean hasLevelSelect = (maxUnlockedLevel != 0);
		boolean hasExtra = (HPMIDlet.linkMode != 0);
		int size = 6;
		if (hasLevelSelect) size++;
		if (hasExtra) size++;
		menuGame = new int[size];
		int index = 0;
		menuGame[index++] = -1;
		menuGame[index++] = 11;
		if (hasLevelSelect) menuGame[index++] = 12;
		menuGame[index++] = 14;
		menuGame[index++] = 16;
		menuGame[index++] = 15;
		if (hasExtra) menuGame[index++] = 17;
		menuGame[index] = 18;
		return menuGame;
	}

	/**
	 * Draws the title at y 50, then each item 11 pixels lower; the selected item uses fontImage
	 * and the others fontImageBold. It records a point left of the selected label in
	 * PlayerCharacter.pathX and pathY as the cursor target for PlayerCharacter.updateTrail and
	 * drawAim.
	 */
	private static void drawMenu() {
		int y = 50;
		if (currentMenu[0] != -1) {
			drawCenteredText(getString(currentMenu[0]), 50);
			y += 22;
		}
		for (int i = 1; i < currentMenu.length; i++) {
			if (menuIndex == i)
				font.image = fontImage;
			else
				font.image = fontImageBold;
			int id;
			// Ids 104, 108 and 106 are on/off options; when an option is off the next string id is
			// shown, for example 105 when sound is off.
			if ((id = currentMenu[i]) == 104 && !soundEnabled)
				id++;
			if (id == 108 && !vibrationEnabled)
				id++;
			if (id == 106 && !hintsEnabled)
				id++;
			String label;
			if (id < -1)
				label = languageNames[-2 - id];
			else
				label = getString(id);
			// On the untitled main game menu, labels are right-aligned at x 131 (anchor
			// RIGHT|TOP). A 40-pixel label places the cursor at 132 - 40 - 10 = 82. Elsewhere
			// labels are centred at x 66.
			if (screenId == 13 && currentMenu[0] == -1) {
				int w = font.drawText(label, screenGraphics, 131, y, 24);
				if (menuIndex == i) {
					PlayerCharacter.pathX = 132 - w - 10;
					PlayerCharacter.pathY = y + 5;
				}
			} else {
				int w = font.drawText(label, screenGraphics, 66, y, 17);
				if (menuIndex == i) {
					PlayerCharacter.pathX = 62 - w / 2;
					PlayerCharacter.pathY = y + 5;
				}
			}
			y += 11;
		}
		if (currentMenu != menuMain)
			PlayerCharacter.drawAim(0, 0);
		font.image = fontImage;
	}

	/**
	 * The right label comes first in the arguments.
	 */
	public static void setSoftKeys(int right, int left) {
		leftKeyLabel = left;
		rightKeyLabel = right;
	}

	/**
	 * Labels sit at y 167, anchored LEFT|TOP on the left and RIGHT|TOP on the right.
	 */
	private static void drawSoftKeys() {
		if (leftKeyLabel != -1)
			font.drawText(getString(leftKeyLabel), screenGraphics, 1, 167, 20);
		if (rightKeyLabel != -1)
			font.drawText(getString(rightKeyLabel), screenGraphics, 131, 167, 24);
	}

	/**
	 * Handles input for every menu in one pass. The key masks combine bits from keyToMask: 81952
	 * is key -1, -26 or '5'; 16416 is -26 or '5'; 32768 is -4; 1028 is -59 or '2'; 2304 is -60 or
	 * '8'. Keys are cleared at the end, so each press acts once.
	 */
	private static void updateMenu() {
		if (currentMenu != menuMain)
			PlayerCharacter.updateTrail();
		// Title 60 marks the battle choice menu built by startBattleCheck. The first confirm with
		// hints on shows tutorial screen 22 instead, and the choice is applied when that screen
		// closes.
		if (currentMenu != null && currentMenu.length > 0 && currentMenu[0] == 60 && isKeyHeld(16416)) {
			dialogValue = 10 + menuIndex * 10;
			if (hintsEnabled && !tutorialShown) {
				tutorialShown = true;
				showDialog = false;
				setScreen(22);
			} else
				endBattle(menuIndex - 1);
		}

		if (currentMenu == menuMain) {
			setSoftKeys(-1, 113);
			// The chosen row minus one indexes languageCodes. If assets were already loaded, the
			// language was changed from options, so that menu is reopened; otherwise loading
			// starts on screen 0.
			if (isKeyHeld(81952)) {
				savedLanguage = (byte) (menuIndex - 1);
				loadStrings(languageCodes[savedLanguage]);
				setMenu(buildGameMenu(), 1);

				if (loadFinished) {
					setMenu(menuOptions, 1);
					setSoftKeys(114, 115);
				} else {
					setScreen(0);
					setSoftKeys(-1, -1);
				}

				clearKeys();
			}
		}
		if (currentMenu == menuLevelSelect)
			setSoftKeys(114, 113);
		// Up and down wrap within rows 1 to length - 1, never landing on the title slot.
		if (isKeyHeld(1028)) {
			menuIndex--;
			if (menuIndex < 1)
				menuIndex = currentMenu.length - 1;
		}
		if (isKeyHeld(2304)) {
			menuIndex++;
			if (menuIndex >= currentMenu.length)
				menuIndex = 1;
		}
		// Read after navigation, so a confirm acts on the row that is selected now.
		int id = currentMenu[menuIndex];
		if (currentMenu == menuExit && isKeyHeld(81952)) {
			if (id == 111) {
				running = false;
			} else {
				setMenu(buildGameMenu(), 1);
			}
		}
		if (currentMenu == menuOptions) {
			setSoftKeys(114, 115);
			if (isKeyHeld(81952)) {
				if (id == 104) {
					soundEnabled = !soundEnabled;
					if (soundEnabled) {
						if (infoReturnScreen == 13)
							playMusic(0);
						else
							playMusic(3);
					} else
						stopMusic();
				}
				if (id == 108) {
					vibrationEnabled = !vibrationEnabled;
					vibrate();
				}
				if (id == 106) {
					hintsEnabled = !hintsEnabled;
				}
			}
			// Leaving options writes the settings to the record store through
			// loadSaveRecords(false).
			if (isKeyHeld(32768)) {
				if (infoReturnScreen == 13) {
					setMenu(buildGameMenu(), 1);
					setSoftKeys(-1, 113);
				} else {
					setMenu(menuPauseItems, 1);
					setSoftKeys(114, 113);
				}
				loadSaveRecords(false);
			}
		}
		if (isKeyHeld(81952)) {
			// Id 110 reopens the language menu with the saved language highlighted.
			if (id == 110) {
				if (savedLanguage == -1)
					setMenu(menuMain, 1);
				else
					setMenu(menuMain, savedLanguage + 1);
				clearKeys();
				return;
			}
			if (id == 14) {
				if (currentMenu == menuGame)
					infoReturnScreen = 13;
				else
					infoReturnScreen = 14;
				setMenu(menuOptions, 1);
				setSoftKeys(114, 115);
			}
			if (id == 18) {
				setMenu(menuExit, 1);
				clearKeys();
				return;
			}
			if (currentMenu == menuGame) {
				if (id == 11) {
					currentLevel = 0;
					saveBuffer = new byte[1024];
					setScreen(5);
					setSoftKeys(-1, -1);
				}
				// Offers levels 0 to maxUnlockedLevel: with 2 unlocked the menu is {-1, 85, 86,
				// 87}, and row i later sets currentLevel to i - 1.
				if (id == 12) {
					menuLevelSelect = new int[maxUnlockedLevel + 2];
					menuLevelSelect[0] = -1;
					for (int i = 0; i <= maxUnlockedLevel; i++)
						menuLevelSelect[i + 1] = 85 + i;
					setMenu(menuLevelSelect, 1);
				}
				if (id == 15) {
					infoReturnScreen = 13;
					String text = getString(97);
					String wrapped = wrapText(text, 126);
					pageTexts = splitLines(wrapped, 10);
					pageIndex = 0;
					setScreen(16);
				}
				if (id == 16) {
					infoReturnScreen = 13;
					String text = getString(98);
					// Puts appVersion in place of the first % before wrapping into pages of 11
					// lines.
					String withVersion = replacePercentStr(text, appVersion);
					String wrapped = wrapText(withVersion, 126);
					pageTexts = splitLines(wrapped, 11);
					pageIndex = 0;
					setScreen(17);
				}
				if (id == 17) {
					infoReturnScreen = 13;
					setScreen(20);
				}
			} else if (currentMenu == menuLevelSelect) {
				currentLevel = (byte) (menuIndex - 1);
				setScreen(5);
				setSoftKeys(-1, -1);
			} else if (currentMenu == menuPauseItems) {
				if (id == 92)
					setScreen(returnScreen);
				else if (id == 94) {
					setMenu(buildGameMenu(), 1);
					spellAnimIndex = -1;
					clearLevelData();
					setScreen(13);
				} else if (id == 93) {
					showDialog = false;
					pendingDialog = false;
					saveBuffer[0] = 7;
					setScreen(3);
				} else if (id == 15) {
					infoReturnScreen = 14;
					String text = getString(97);
					String wrapped = wrapText(text, 126);
					pageTexts = splitLines(wrapped, 10);
					pageIndex = 0;
					drawTileRegion(camX, camY, 0, 0, 132, 176, backBuffer.getGraphics());
					setScroll((short) camX, (short) camY);
					setScreen(16);
				}
			}
		}
		if (isKeyHeld(32768) && currentMenu == menuLevelSelect) {
			setMenu(buildGameMenu(), 1);
			setSoftKeys(-1, 113);
		}
		clearKeys();
	}

	/**
	 * Splits wrapped text into pages of perLine lines. '|' counts as one line, and '^' rounds the
	 * count up to the next page. The first pass sizes the array: with perLine 10, a '^' after 3
	 * lines adds 7. Each later page starts with the separator that ended the page before it.
	 */
	private static String[] splitLines(String text, int perLine) {
		int length = text.length();
		int count = 0;
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == '|')
				count++;
			if (text.charAt(i) == '^')
				count += perLine - count % perLine;
		}
		String[] lines = new String[count / perLine + 1];
		int start = 0;
		int run = 0;
		int line = 0;
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == '|')
				run++;
			if (text.charAt(i) == '^')
				run = perLine;
			if (run >= perLine) {
				lines[line] = text.substring(start, i);
				line++;
				start = i;
				run = 0;
			}
		}
		lines[line] = text.substring(start, length);
		return lines;
	}

	/**
	 * Adds up glyph widths and, once the total reaches width, emits the text up to the last space
	 * and restarts the scan after it. A '|' or '^' forces a break and is kept as that break's
	 * separator. The first width-forced break emits a space, and later ones emit '|'.
	 */
	private static String wrapText(String text, int width) {
		String result = "";
		int lineWidth = 0;
		int start = 0;
		int breakAt = 0;
		char separator = ' ';
		for (int i = 0; i < text.length(); i++) {
			if (lineWidth >= width) {
				result += text.substring(start, start + breakAt) + separator;
				separator = '|';
				i = start += breakAt;
				start++;
				lineWidth = 0;
				breakAt = 0;
			} else {
				char ch = text.charAt(i);
				lineWidth += font.charWidth(ch);
				if (ch == ' ')
					breakAt = i - start;
				if (ch == '|' || ch == '^') {
					breakAt = i - start;
					lineWidth = width;
					separator = ch;
				}
			}
		}
		return result + text.substring(start, text.length());
	}

	/**
	 * The first call gets null Graphics, and the line count it returns sizes the panel before the
	 * header text is drawn.
	 */
	private static void drawHeader(int id) {
		drawPanel(0, 0, 132, drawWrappedText(null, getString(id), 0, 0, 125, 0) * Frame.lineHeight + 6);
		drawWrappedText(screenGraphics, getString(id), 66, 3, 125, 17);
	}

	/**
	 * Keeps g in screenGraphics so the static drawing helpers can use it. Exceptions are printed
	 * and swallowed, so the soft keys are still drawn.
	 */
	public final void paint(Graphics g) {
		screenGraphics = g;
		try {
			switch (screenId) {
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, 132, 176);
				if (font != null) font.drawText(getString(24), g, 66, 88, 17);
				g.setColor(13535793);
				g.drawRect(10, 101, 112, 5);
				// The bar fills 108 × loadStep / 15 pixels, so step 5 shows 36.
				g.fillRect(12, 103, 108 * loadStep / 15, 2);
				break;
			case 13:
				drawBackdrop(false);
				drawMenu();
				break;
			case 14:
				drawWorld(g);
				if (isTalking())
					drawDialogue();
				drawPanel(7, 30, 119, 116);
				drawMenu();
				break;
			case 2:
				randomRoll = rd(0, 1024);
				drawWorld(g);
				if (screenId != 10)
					drawOverlay();
				// The battle menu path returns early, so drawSoftKeys is skipped and no soft-key
				// labels cover the choice.
				if (showDialog) {
					if (inBattle) {
						drawBattleHud(10 + menuIndex * 10, false);
					}
					drawMenu();
					drawPanel(15, 130, 102, 20);
					font.drawText(getString(65) + " " + (10 + menuIndex * 10), screenGraphics, 66, 136,
							17);
					return;
				}
				hero.drawAimHud();
				if (autoMode && isTalking())
					drawDialogue();
				break;
			case 10:
				drawWorld(g);
				hero.drawAimHud();
				if (isTalking())
					drawDialogue();
				break;
			case 17:
				screenGraphics.setColor(0);
				drawBackdrop(true);
				drawWrappedText(g, pageTexts[pageIndex], 66, 50, 132, 17);
				if (pageIndex > 0)
					spriteSheet.drawFrame(0, screenGraphics, 66, 170);
				if (pageIndex < pageTexts.length - 1)
					spriteSheet.drawFrame(1, screenGraphics, 66, 170);
				break;
			case 16:
				screenGraphics.setColor(0);
				drawBackdrop(true);
				drawWrappedText(g, pageTexts[pageIndex], 2, 50, 128, 20);
				if (pageIndex > 0)
					spriteSheet.drawFrame(0, screenGraphics, 66, 170);
				if (pageIndex < pageTexts.length - 1)
					spriteSheet.drawFrame(1, screenGraphics, 66, 170);
				break;
			case 20:
				screenGraphics.setColor(0);
				drawBackdrop(true);
				String text;
				if (HPMIDlet.linkMode == 2)
					text = getString(28);
				else
					text = getString(29);
				drawWrappedText(g, text, 66, 68, 122, 17);
				break;
			case 18:
				g.setColor(0);
				g.fillRect(0, 0, 132, 176);
				// Loaded lazily and shared with screen 21; updateFrame sets it to null when
				// leaving screen 18, so the second logo loads its own image.
				if (logoImage == null) {
					logoImage = Image.createImage("/ealogo.png");
				}
				g.drawImage(logoImage, 66, 88, 3);
				break;
			case 21:
				g.setColor(0);
				g.fillRect(0, 0, 132, 176);
				if (logoImage == null) {
					logoImage = Image.createImage("/wb.png");
				}
				g.drawImage(logoImage, 66, 88, 3);
				break;
			case 7:
				drawGameOver();
				break;
			case 5:
				drawStoryPage();
				break;
			case 6:
				drawStatsScreen();
				break;
			case 19:
				g.setColor(0);
				g.fillRect(0, 0, 132, 176);
				drawMenu();
				break;
			case 22:
				drawWorld(g);
				drawHeader(cutsceneState);
				PlayerCharacter.drawHud();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		drawSoftKeys();
	}

	/**
	 * Queued strips must be flushed into backBuffer before it is copied to the screen. On the play
	 * and dialogue screens a black 20-pixel band at the top backs the HUD.
	 */
	private static void drawWorld(Graphics g) {
		try {
			flushDrawQueue();
			drawScrollBuffer(g);
			if (screenId == 2 || screenId == 10) {
				g.setColor(0);
				g.fillRect(0, 0, 176, 20);
			}
			drawActors();
			drawTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void run() {
		// When another displayable is in front, music stops.
		if (Display.getDisplay(HPMIDlet.instance).getCurrent() != null
				&& !Display.getDisplay(HPMIDlet.instance).getCurrent().isShown())
			stopMusic();
		try {
			updateFrame();
		} catch (Exception e) {
			// An exception is rethrown before callSerially runs, so no further pass is queued.
			e.printStackTrace();
			throw new NullPointerException();
		}

		repaint();
		Thread.yield();
		try {
			Thread.sleep(10L);
		} catch (Exception exp) {
		}

		// Queues the next pass of this loop; the exit check runs after it.
		Display.getDisplay(HPMIDlet.instance).callSerially(this);
		if (!running) {
			HPMIDlet.instance.destroyApp(true);
		}
	}

	public static void setBusy() {
		if (!busy)
			busy = true;
	}

	public static void clearBusy() {
		if (busy)
			busy = false;
	}

	// each key code gets its own bit in keyMask
	private static int keyToMask(int keyCode) {
		// Codes 48 to 57 are the Canvas digit keys and get bits 1 to 512; 42 and 35 are star and
		// pound. Negative device codes get bits from 1024 up, and unknown codes give 0, which
		// keyPressed ignores.
		switch (keyCode) {
		case -62:
			return 8192;
		case -61:
			return 4096;
		case -60:
			return 2048;
		case -59:
			return 1024;
		case -26:
			return 16384;
		case -4:
			return 32768;
		case -1:
			return 65536;
		case 35:
			return 262144;
		case 42:
			return 131072;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0;
		}
	}

	public final void keyPressed(int keyCode) {
		// Cheat digits are read only on the pause screen.
		if (screenId == 14)
			handleCheatDigit(keyCode);
		keyMask |= keyToMask(keyCode);
	}

	/**
	 * Clears the bit of the key released before this one and keeps this key in lastKey.
	 * updateFrame clears lastKey's bit at the end of the frame, so even a quick tap is seen by at
	 * least one update.
	 */
	public final void keyReleased(int keyCode) {
		if (lastKey != -255)
			keyMask &= ~keyToMask(lastKey);
		lastKey = keyCode;
	}

	public static boolean isKeyHeld(int mask) {
		if ((keyMask & mask) != 0)
			return true;
		return false;
	}

	public static void releaseKey(int mask) {
		keyMask &= ~mask;
	}

	public static void clearKeys() {
		keyMask &= 0;
	}

	/**
	 * Zeroes elapsedMillis and drops held keys so a press does not carry over to the new screen,
	 * then sets music, soft keys and page text for that screen.
	 */
	public static void setScreen(int screen) {
		screenId = screen;
		elapsedMillis = 0L;
		clearKeys();
		if (screen == 13) {
			drawSplashToBuffer();
			playMusic(0);
			setSoftKeys(-1, 113);
		}
		if (screen == 5) {
			int level;
			// A level whose levelOrder entry is -1 skips its story and goes straight to screen 3
			// to load; currentLevel 1 does this.
			if ((level = levelOrder[currentLevel]) == -1) {
				screenId = 3;
				return;
			}
			pageIndex = 0;
			String text = getString(level);
			String wrapped = wrapText(text, 126);
			pageTexts = splitLines(wrapped, 7);
		}
		if (screen == 2) {
			stopMusic();
			setSoftKeys(118, -1);
		}
		if (screen == 16 || screen == 17)
			setSoftKeys(114, -1);
		if (screen == 20) {
			if (HPMIDlet.linkMode == 2)
				setSoftKeys(114, -1);
			else
				setSoftKeys(114, 116);
		}
		if (screen == 10) {
			if (spellAnimIndex != 0)
				setSoftKeys(118, 117);
			else
				setSoftKeys(118, -1);
		}
		if (screen == 22)
			setSoftKeys(-1, 117);
		if (screen == 14) {
			currentMenu = menuPauseItems;
			menuIndex = 1;
		}

		if (screen == 7) {
			playMusic(2);
		}
		if (screen == 6) {
			playMusic(1);
		}

	}

	/**
	 * One shared stream: callers must close it before opening another.
	 */
	private static void openResource(String path) {
		resourceStream = HPMIDlet.instance.getClass().getResourceAsStream(path);
	}

	private static void closeResource() {
		try {
			resourceStream.close();
		} catch (IOException e) {
		}
		resourceStream = null;
		System.gc();
	}

	/**
	 * Computes the frame delta, runs the current screen's logic and then releases the key noted by
	 * keyReleased.
	 */
	private static void updateFrame() {
		long now = System.currentTimeMillis();
		frameCount++;
		long delta = 0L;
		if (lastFrameMillis != -1L)
			delta = now - lastFrameMillis;
		lastFrameMillis = now;
		// Caps a long stall, such as the app being hidden, at 500 ms: a 2000 ms gap advances the
		// game by only 500.
		if (delta > 500L)
			delta = 500L;
		elapsedMillis += delta;

		// A pending battle menu opens only once no letterbox transition is running and the kind-65
		// hazard list is empty or absent.
		if (transitionOffset == 0 && transitionTarget == 0) {
			if (eventListeners != null && eventListeners.get(new Integer(65)) != null) {
				if (0 == ((Vector) eventListeners.get(new Integer(65))).size() && pendingDialog) {
					pendingDialog = false;
					startBattleCheck();
				}
			} else {
				if (pendingDialog) {
					pendingDialog = false;
					startBattleCheck();
				}
			}
		}
		switch (screenId) {
		case 0:
			if (!loadNextAsset())
				break;
			setScreen(13);
			setSoftKeys(-1, 113);
			break;
		case 18:
			if (elapsedMillis > 3000L) {
				logoImage = null;
				System.gc();
				setScreen(21);
			}
			break;
		case 19:
			updateMenu();
			break;
		case 21:
			if (elapsedMillis > 3000L) {
				logoImage = null;
				System.gc();
				setScreen(19);
				if (savedLanguage != -1)
					setMenu(menuMain, savedLanguage + 1);
				else
					setMenu(menuMain, 1);
			}
			break;
		case 13:
			dialogueId = -1;
			spellAnimIndex = -1;
			popupTimer = 0;
			updateMenu();
			break;
		case 20:
			// Key -1 saves, asks the platform to open HPMIDlet.linkUrl and then exits the MIDlet.
			if (isKeyHeld(32768)) {
				clearKeys();
				setScreen(infoReturnScreen);
			}
			if (isKeyHeld(65536)) {
				try {
					loadSaveRecords(false);
					HPMIDlet.instance.platformRequest(HPMIDlet.linkUrl);
				} catch (Exception e) {
				}
				HPMIDlet.instance.notifyDestroyed();
			}
			break;
		case 17:
		case 16:
			if (isKeyHeld(32768))
				setScreen(infoReturnScreen);
			if (isKeyHeld(1028)) {
				pageIndex--;
				if (pageIndex < 0)
					pageIndex = 0;
			}

			if (isKeyHeld(2304)) {
				pageIndex++;
				if (pageIndex >= pageTexts.length)
					pageIndex = pageTexts.length - 1;
			}
			clearKeys();
			break;
		// Tutorial pages: from 51 the fire key goes to 52 and then 53, and key -1 jumps to 53. The
		// else-if chain moves at most one page per frame. When a page finishes, settings are saved
		// and play resumes; leaving from 53 also applies the battle choice held in menuIndex.
		case 22:
			boolean flag = false;
			if (isKeyHeld(65536)) {
				if (cutsceneState == 51 || cutsceneState == 52)
					cutsceneState = 53;
				flag = true;
			}
			if (isKeyHeld(16416)) {
				if (cutsceneState == 51)
					cutsceneState = 52;
				else if (cutsceneState == 52)
					cutsceneState = 53;
				else if (cutsceneState == 53)
					flag = true;
				if (cutsceneState == 57)
					cutsceneState = 58;
				else if (cutsceneState == 58)
					flag = true;
				if (cutsceneState == 55)
					cutsceneState = 56;
				else if (cutsceneState == 56)
					flag = true;
				if (cutsceneState == 59)
					flag = true;
				if (cutsceneState == 54)
					flag = true;
			}
			if (flag) {
				loadSaveRecords(false);
				setScreen(2);
				if (cutsceneState == 53)
					endBattle(menuIndex - 1);
			}
			clearKeys();
			break;
		case 2:
			if (showDialog) {
				updateMenu();
				return;
			}
			// The buffer is scrolled to the camera from the last frame before the world moves it
			// again.
			randomRoll = rd(0, 1024);
			try {
				if (isKeyHeld(32768)) {
					returnScreen = 2;
					setScreen(14);
					clearKeys();
					return;
				}
				scrollTo((short) camX, (short) camY);
				updateWorld((int) delta);
			} catch (Exception e) {
			}

			break;
		case 5:
			updateStoryPage();
			break;
		case 6:
			// Runs each frame on the statistics screen: it unlocks the next level, waits for a key
			// and writes the record store.
			advanceLevel();
			loadSaveRecords(false);
			break;
		case 7:
			updateGameOver();
			break;
		case 8:
			snapCamera();
			setScreen(2);
			break;
		case 3:
			switch (currentLevel) {
			case 0:
				loadLevel("/level1.bin", 0);
				break;
			case 1:
				loadLevel("/level2.bin", 1);
				break;
			case 2:
				loadLevel("/level3.bin", 2);
				break;
			case 3:
				loadLevel("/level4.bin", 3);
				break;
			case 4:
				loadLevel("/level5.bin", 4);
				break;
			case 5:
				loadLevel("/level6.bin", 5);
				break;
			case 6:
				loadLevel("/level7.bin", 6);
				break;
			default:
				break;
			}
			// Set after loadLevel, which calls resetLevel, so battles in the new level use
			// difficultyNone.
			currentRules = difficultyNone;
			setScreen(2);
			break;
		case 14:
			setSoftKeys(-1, 115);
			updateMenu();
			break;
		case 10:
			if (isKeyHeld(32768)) {
				returnScreen = 10;
				setScreen(14);
				clearKeys();
				return;
			}
			updateDialogue((int) delta);
			Actor[] group;
			// Pickups in group 6 keep animating while dialogue freezes the rest of the world.
			if ((group = actorGroups[6]) != null) {
				for (int index = 0; index < group.length; index++) {
					group[index].updateState((int) delta);
				}
			}
			if (!isTalking()) {
				setScreen(nextScreen);
			}
			break;
		default:
			break;
		}
		if (lastKey != -255) {
			keyMask &= ~keyToMask(lastKey);
			lastKey = -255;
		}
	}

	/**
	 * Draws diagonal lines every 2 pixels in the current colour across the rectangle, dimming what
	 * lies beneath it.
	 */
	private static void drawHatch(int x0, int y0, int x1, int y1) {
		drawHatchLinesInternal(x0, y0, x1, y1);
	}

	private static void drawHatchLinesInternal(int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x += 2)
			screenGraphics.drawLine(x, y0, x1, y0 + x1 - x);
		for (int y = y0; y < y1; y += 2)
			screenGraphics.drawLine(x0, y, x0 + y1 - y, y1);
	}

	/**
	 * Overwrites the back buffer with the splash image without changing scroll state; drawBackdrop
	 * then copies it unshifted.
	 */
	private static void drawSplashToBuffer() {
		if (backBuffer == null)
			return;

		Graphics g = backBuffer.getGraphics();
		g.drawImage(splashImage, 0, 0, 0);

	}

	/**
	 * The logo frame index is savedLanguage, so each language has its own logo.
	 */
	private static void drawBackdrop(boolean clear) {
		screenGraphics.drawImage(backBuffer, 0, 0, 20);

		if (clear) {
			drawHatch(0, 0, 132, 176);
		}
		// game logo
		logoSprites.drawFrame(savedLanguage, screenGraphics, 66, 21);
	}

	/**
	 * Key -1 skips to loading the level, and so does fire on the last page. 18720 is key -26, -60,
	 * '8' or '5', so fire on an earlier page turns the page. The last-page check runs first, so
	 * fire on the second-to-last page only advances.
	 */
	private static void updateStoryPage() {

		if (pageTexts == null)
			return;

		setSoftKeys(118, 117);

		if (isKeyHeld(32768)) {
			setMenu(buildGameMenu(), 1);
			setScreen(13);
		}

		if (isKeyHeld(65536) || (pageIndex == pageTexts.length - 1 && isKeyHeld(16416))) {
			setScreen(3);
		}

		if (isKeyHeld(1028)) {
			pageIndex--;
			if (pageIndex < 0)
				pageIndex = 0;
		}

		if (isKeyHeld(18720)) {
			pageIndex++;
			if (pageIndex >= pageTexts.length)
				pageIndex = pageTexts.length - 1;
		}

		clearKeys();
	}

	/**
	 * Draws text wrapped at width, or only counts lines when graphics is null, and returns the
	 * number of lines. Breaks happen at the last space before the width is reached and at each
	 * '|'. Text that fits returns 1.
	 */
	private static int drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height) {
		int lineWidth = 0;
		int start = 0;
		int breakAt = 0;
		int lines = 0;
		for (int i = 0; i < text.length(); i++) {
			if (lineWidth >= width) {
				font.drawText(text.substring(start, start + breakAt), graphics, x, y, height);
				i = start += breakAt;
				start++;
				lineWidth = 0;
				y += 9;
				breakAt = 0;
				lines++;
			} else {
				char ch = text.charAt(i);
				lineWidth += font.charWidth(ch);
				if (ch == ' ')
					breakAt = i - start;
				if (ch == '|') {
					breakAt = i - start;
					lineWidth = width;
				}
			}
		}

		if (lineWidth >= width) {
			font.drawText(text.substring(start, start + breakAt), graphics, x, y, height);
			start += breakAt;
			start++;
			y += Frame.lineHeight;
			lines++;
		}

		font.drawText(text.substring(start, text.length()), graphics, x, y, height);
		return lines + 1;
	}

	private static void drawStoryPage() {
		drawBackdrop(true);
		// Title string 85 + currentLevel is the same label the level select shows.
		font.drawText(getString(85 + currentLevel), screenGraphics, 1, 50, 20);
		drawWrappedText(screenGraphics, pageTexts[pageIndex], 1, 65, 130, 20);
		if (pageIndex > 0)
			spriteSheet.drawFrame(0, screenGraphics, 66, 169);
		if (pageIndex < pageTexts.length - 1)
			spriteSheet.drawFrame(1, screenGraphics, 66, 169);
	}

	/**
	 * Runs every frame of the statistics screen. It raises maxUnlockedLevel to at least the next
	 * level, capped at 6, and releases the level. 81920 is key -1 or -26 and moves on to the next
	 * story; finishing level 6 returns to the menu.
	 */
	private static void advanceLevel() {
		maxUnlockedLevel = (byte) Math.max(currentLevel + 1, maxUnlockedLevel);
		if (maxUnlockedLevel > 6)
			maxUnlockedLevel = 6;
		clearLevelData();
		setSoftKeys(118, 116);
		dialogueId = -1;
		spellAnimIndex = -1;
		if (isKeyHeld(32768)) {
			setScreen(13);
			setMenu(buildGameMenu(), 1);
		}
		if (isKeyHeld(81920)) {
			currentLevel++;
			if (currentLevel > 6) {
				setScreen(13);
				setMenu(buildGameMenu(), 1);
				return;
			}
			setScreen(5);
			setSoftKeys(-1, -1);
		}
	}

	/**
	 * Drops every reference to level data so the collector can reclaim it.
	 */
	private static void clearLevelData() {
		tileFlags = null;
		tileRaw = null;
		actorGroups = null;
		minigame = null;
		eventListeners = null;
		currentRules = null;
		hero = null;
		visibleActors = null;
		System.gc();
	}

	/**
	 * Minutes without padding and seconds padded to two digits: 125000 ms gives "2:05".
	 */
	private static String formatTime(int millis) {
		int minutes = millis / 60000;
		int seconds = millis / 1000 % 60;
		String text = "" + minutes + ":";
		if (seconds < 10)
			text += "0";
		text += seconds;
		return text;
	}

	/**
	 * Only the first % is replaced.
	 */
	private static String replacePercent(String text, int value) {
		int index;
		if ((index = text.indexOf("%")) == -1)
			return text;
		return text.substring(0, index) + value + text.substring(index + 1);
	}

	private static String replacePercentStr(String text, String value) {
		int index;
		if ((index = text.indexOf("%")) == -1)
			return text;
		return text.substring(0, index) + value + text.substring(index + 1);
	}

	/**
	 * Builds the statistics text for the finished level, one line per statistic joined by '|',
	 * with the score last.
	 */
	private static void drawStatsScreen() {
		drawSplashToBuffer();
		drawBackdrop(true);
		drawCenteredText(getString(25), 55);
		String text = "" + getString(66) + " " + formatTime(statCounters[0]);
		switch (currentLevel) {
		case 0:
			text += "|" + getString(67) + " " + statCounters[1];
			text += "|" + getString(68) + " " + formatTime(statCounters[2]);
			text += "|" + getString(69) + " " + statCounters[3];
			break;
		case 1:
			text += "|" + replacePercent((getString(72)), statCounters[7]);
			text += "|" + replacePercent((getString(73)), statCounters[8]);
			text += "|" + replacePercent((getString(74)), statCounters[9]);
			text += "|" + getString(75) + " " + statCounters[10];
			break;
		case 2:
			text += "|" + getString(67) + " " + statCounters[1];
			text += "|" + getString(68) + " " + formatTime(statCounters[2]);
			text += "|" + getString(69) + " " + statCounters[3];
			break;
		case 3:
			text += "|" + replacePercent((getString(72)), statCounters[7]);
			text += "|" + replacePercent((getString(73)), statCounters[8]);
			text += "|" + getString(75) + " " + statCounters[10];
			break;
		case 4:
			text += "|" + replacePercent((getString(72)), statCounters[7]);
			text += "|" + replacePercent((getString(73)), statCounters[8]);
			text += "|" + getString(75) + " " + statCounters[10];
			text += "|" + getString(70) + " " + formatTime(statCounters[4]);
			text += "|" + getString(71) + " " + statCounters[5];
			break;
		case 5:
			text += "|" + getString(78) + " " + statCounters[13];
			text += "|" + getString(79) + " " + statCounters[14];
			break;
		case 6:
			text += "|" + getString(79) + " " + statCounters[14];
			break;
		default:
			break;
		}
		text += "|" + getString(82) + " " + getScore();
		drawWrappedText(screenGraphics, text, 0, 70, 132, 20);
	}

	/**
	 * For example, 120000 ms with statCounters[1] = 2, [8] = 1, [15] = 0 and [9] = 3 gives a
	 * penalty of 2 + 100 = 102 and a score of 30000 - 1200 - 306 - 300 = 28194.
	 */
	private static int getScore() {
		int penalty = statCounters[1] + (statCounters[8] + statCounters[15]) * 100;
		return 30000 - statCounters[0] / 100 - penalty * 3 - statCounters[9] * 100;
	}

	/**
	 * Retry restores the level from saveBuffer through resetLevel; back returns to the main game
	 * menu.
	 */
	private static void updateGameOver() {
		if (isKeyHeld(16416)) {
			resetLevel();
			setScreen(2);
		}
		if (isKeyHeld(32768)) {
			setMenu(buildGameMenu(), 1);
			setScreen(13);
		}
	}

	/**
	 * Shows the frozen world under red hatching with two centred lines of text.
	 */
	private static void drawGameOver() {
		flushDrawQueue();
		drawScrollBuffer(screenGraphics);
		screenGraphics.setColor(0xff0000);
		drawHatch(0, 0, 132, 176);

		drawCenteredText(getString(26), 50);
		drawCenteredText(getString(27), 90);
	}

	/**
	 * Weight passed to Hazard.init by startBattle for an attack or opponent type; unlisted ids
	 * give 1.
	 */
	public static int getTileWeight(int id) {
		switch (id) {
		case 0:
			return 1;
		case 1:
			return 1;
		case 3:
			return 2;
		case 4:
			return 1;
		case 5:
			return 1;
		case 2:
			return 1;
		case 6:
			return 1;
		case 7:
			return 1;
		case 9:
			return 0;
		case 8:
			return 3;
		case 10:
			return 0;
		default:
			return 1;
		}
	}

	/**
	 * kind matches the actor group number: 0 player, 3 companion, 5 enemy, 6 pickup. For
	 * companions and enemies the type picks frames, and unknown types fall back to ghostSprites.
	 * Pickups get a new one-element array wrapping spriteSheet on every call.
	 */
	public static Frame[] spritesForState(int kind, int state) {
		switch (kind) {
		default:
			return mainSprites;
		case 0:
			if (worldType == 3)
				return ronSprites;
			return mainSprites;
		case 3:
		case 5:
			switch (state) {
			case 18:
				return ginnySprites;
			case 5:
				return hermioneSprites;
			case 6:
				return nevilleSprites;
			case 2:
			case 3:
			case 4:
				return deathSprites;
			case 10:
			case 11:
				return gargoyleSprites;
			case 21:
				return bellatrixSprites;
			case 17:
			case 9:
				return choLunaSprites;
			case 8:
				return umbridgeSprites;
			case 0:
				return snapeSprites;
			case 20:
				return voldemortSprites;
			case 13:
			case 15:
				return ronSprites;
			case 19:
				return dumbledoreSprites;
			case 12:
				return luciusSprites;
			case 22:
				return siriusSprites;
			case 16:
				return mainSprites;
			}
			return ghostSprites;
		case 6:
			return new Frame[] { spriteSheet };
		}
	}

	/**
	 * Companion ids 5, 6 and 15 get creatureTemplate4 and id 7 gets creatureTemplate3. Other
	 * companion ids fall through to the id switch that enemies use, so companion id 2 gets
	 * creatureTemplate14. Kinds other than 0, 3 and 5 get null.
	 */
	public static short[] getAnimTemplate(int kind, int id) {
		switch (kind) {
		case 0:
			return creatureTemplate1;
		case 3:
			switch (id) {
			case 5:
			case 6:
			case 15:
				return creatureTemplate4;
			case 7:
				return creatureTemplate3;
			default:
				break;
			}
			break;
		case 5:
			break;
		default:
			return null;
		}
		switch (id) {
		case 0:
			return creatureTemplate7;
		case 1:
			return creatureTemplate5;
		case 2:
			return creatureTemplate14;
		case 5:
		case 6:
		case 13:
		case 15:
		case 16:
		case 18:
			return creatureTemplate11;
		case 7:
			return creatureTemplate8;
		case 8:
			return creatureTemplate6;
		case 9:
			return creatureTemplate13;
		case 10:
			return creatureTemplate9;
		case 11:
			return creatureTemplate10;
		case 17:
			return creatureTemplate12;
		case 21:
			return creatureTemplate15;
		default:
			return creatureTemplate7;
		}
	}

	/**
	 * Both ends are included: the modulus is max + 1 - min, so rd(0, 1024) yields 0 to 1024.
	 */
	public static int rd(int min, int max) {
		return Math.abs(rng.nextInt()) % (max + 1 - min) + min;
	}

	private static void drawCenteredText(String text, int y) {
		drawWrappedText(screenGraphics, text, 66, y, 130, 17);
	}

	/**
	 * Angle in degrees from 0 to 360, handled one quadrant at a time with sinTable indexed 0 to
	 * 90. Angle 0 gives (sinTable[90], -sinTable[0]) and 90 gives (sinTable[0], -sinTable[90]);
	 * both parts are shifted right by 10. Negative y points up the screen.
	 */
	public static Point getPositionOffset(int angle) {
		Point result = new Point(0, 0);
		int dx;
		int dy;
		if (angle <= 90) {
			dx = Actionable.sinTable[90 - angle];
			dy = -Actionable.sinTable[angle];
		} else if (angle <= 180) {
			angle -= 90;
			dx = -Actionable.sinTable[angle];
			dy = -Actionable.sinTable[90 - angle];
		} else if (angle <= 270) {
			int offset = angle - 180;
			dx = -Actionable.sinTable[90 - offset];
			dy = Actionable.sinTable[offset];
		} else {
			int offset = angle - 270;
			dx = Actionable.sinTable[offset];
			dy = Actionable.sinTable[90 - offset];
		}
		result.x = dx >> 10;
		result.y = dy >> 10;
		return result;
	}

	private static byte boolToByte(boolean value) {
		return (byte) (value ? 1 : 0);
	}

	/**
	 * Record 1 is an 11-byte header of options and progress, record 2 is saveBuffer. An empty
	 * store first gets the current values as records 1 and 2. With read false both are
	 * overwritten; with read true they are loaded. Either way the header bytes are then copied
	 * into the statics, so a write leaves them unchanged.
	 */
	public static void loadSaveRecords(boolean read) {
		try {
			RecordStore store = RecordStore.openRecordStore("harry", true);
			byte[] header = { boolToByte(soundEnabled), boolToByte(vibrationEnabled), boolToByte(hintsEnabled),
					maxUnlockedLevel, savedLanguage, savedLevel, boolToByte(tutorialShown), boolToByte(firstHintShown),
					boolToByte(secondHintShown), boolToByte(missHintShown), boolToByte(godMode) };
			if (store.getNumRecords() == 0) {
				store.addRecord(header, 0, header.length);
				store.addRecord(saveBuffer, 0, saveBuffer.length);
			}
			if (!read) {
				store.setRecord(1, header, 0, header.length);
				store.setRecord(2, saveBuffer, 0, saveBuffer.length);
			}
			if (store.getNumRecords() > 0 && read) {
				header = store.getRecord(1);
				saveBuffer = store.getRecord(2);
			}
			store.closeRecordStore();
			soundEnabled = header[0] == 1;
			vibrationEnabled = header[1] == 1;
			hintsEnabled = header[2] == 1;
			maxUnlockedLevel = header[3];
			savedLanguage = header[4];
			savedLevel = header[5];
			tutorialShown = header[6] == 1;
			firstHintShown = header[7] == 1;
			secondHintShown = header[8] == 1;
			missHintShown = header[9] == 1;
			godMode = header[10] == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout: worldType byte, a flag byte 1, then groups in index order skipping 3 and 4: one
	 * state byte per crane in group 2, 12 bytes for the player in group 0, 6 per enemy in group 5
	 * and 4 per bouncer in group 8. One player, three cranes, ten enemies and two bouncers take 85
	 * bytes. loadState must read in exactly this order.
	 */
	public static void saveState() {
		savedLevel = currentLevel;
		maxUnlockedLevel = (byte) Math.max(savedLevel, maxUnlockedLevel);
		saveBuffer = new byte[1024];
		saveOffset = 0;
		writeByte((byte) worldType);
		writeBoolean(true);
		for (int i = 0; i < actorGroups.length; i++) {
			if (i == 4 || i == 3)
				continue;
			for (int j = 0; j < actorGroups[i].length; j++) {
				switch (i) {
				case 2:
					writeByte((byte) ((Crane) actorGroups[i][j]).state);
					break;
				case 0:
					PlayerCharacter pc;
					writeShort((short) (pc = (PlayerCharacter) actorGroups[i][j]).tileX);
					writeShort((short) pc.tileY);
					writeByte((byte) pc.dir);
					writeBoolean(pc.riding);
					writeByte((byte) pc.secondItemCount);
					writeByte((byte) pc.firstItemCount);
					writeByte(pc.checkpointIndex);
					writeBoolean(pc.canHide);
					writeShort((short) pc.hp);
					break;
				case 5:
					Actor en;
					writeShort((short) (en = (Enemy) actorGroups[i][j]).tileX);
					writeShort((short) en.tileY);
					writeByte((byte) en.dir);
					writeByte((byte) en.state);
					break;
				case 8:
					Bouncer bo;
					writeShort((short) (bo = (Bouncer) actorGroups[i][j]).points[0]);
					writeShort((short) bo.points[1]);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Replays saveState's layout into spawn and initial fields, which the reset calls in
	 * resetLevel then apply. A fresh zeroed buffer matches worldType 0 but fails on the flag byte
	 * and returns. An enemy's mode is restored only for values 17, 9 and 1.
	 */
	private static void loadState() {
		if (saveBuffer != null) {
			saveOffset = 0;
			if (readByteValue() != worldType)
				return;
			if (!readBooleanValue())
				return;
			for (int i = 0; i < actorGroups.length; i++) {
				if (i == 4 || i == 3)
					continue;
				for (int j = 0; j < actorGroups[i].length; j++) {
					switch (i) {
					case 2:
						((Crane) actorGroups[i][j]).initialState = readByteValue();
						break;
					case 0:
						PlayerCharacter pc;
						(pc = (PlayerCharacter) actorGroups[i][j]).tileX = pc.spawnX = readShortValue();
						pc.tileY = pc.spawnY = readShortValue();
						pc.dir = pc.spawnDir = readByteValue();
						pc.riding = readBooleanValue();
						pc.initialSecondItemCount = readByteValue();
						pc.initialFirstItemCount = readByteValue();
						pc.checkpointIndex = readByteValue();
						pc.canHide = readBooleanValue();
						pc.hp = readShortValue();
						break;
					case 5:
						Sprite li;
						(li = (Enemy) actorGroups[i][j]).spawnX = readShortValue();
						li.spawnY = readShortValue();
						li.spawnDir = readByteValue();
						byte mode;
						if ((mode = readByteValue()) == 17 || mode == 9 || mode == 1)
							li.mode = mode;
						break;
					case 8:
						Bouncer bo;
						(bo = (Bouncer) actorGroups[i][j]).points[0] = readShortValue();
						bo.points[1] = readShortValue();
						break;
					default:
						break;
					}
				}
			}
		}
		System.out.println(saveOffset);
	}

	private static void writeByte(byte value) {
		saveBuffer[saveOffset] = value;
		saveOffset++;
	}

	private static void writeBoolean(boolean value) {
		saveBuffer[saveOffset] = (byte) (value ? 1 : 0);
		saveOffset++;
	}

	/**
	 * Little-endian: -2 is stored as bytes 0xFE then 0xFF.
	 */
	private static void writeShort(short value) {
		saveBuffer[saveOffset] = (byte) (value & 255);
		saveBuffer[saveOffset + 1] = (byte) (value >> 8 & 255);
		saveOffset += 2;
	}

	private static byte readByteValue() {
		return saveBuffer[saveOffset++];
	}

	private static boolean readBooleanValue() {
		if (saveBuffer[saveOffset++] != 0)
			return true;
		return false;
	}

	private static short readShortValue() {
		// Masking each byte with 255 keeps the sign extension of the low byte from spreading into
		// the high byte.
		short value = (short) (saveBuffer[saveOffset] & 255 | (saveBuffer[saveOffset + 1] & 255) << 8);
		saveOffset += 2;
		return value;
	}

	private static byte readByteFrom(InputStream stream) throws IOException {
		// At end of stream read returns -1, which becomes the byte -1.
		return (byte) stream.read();
	}

	private static short readShortFrom(InputStream stream) throws IOException {
		// Little-endian; the cast to short restores the sign of the high byte.
		return (short) (stream.read() | stream.read() << 8);
	}

	private static int readIntFrom(InputStream stream) throws IOException {
		return stream.read() | stream.read() << 8 | stream.read() << 16 | stream.read() << 24;
	}

	private static boolean readBooleanFrom(InputStream stream) throws IOException {
		if (stream.read() == 1)
			return true;
		return false;
	}

	/**
	 * Level file: width and height bytes, a short count of tileFlags ints, then tileRaw, a short
	 * group count and each group's records. Every record except a route begins with x and y shorts
	 * and a facing byte, and every record ends with a count byte and that many link ints. Read
	 * errors are printed and the level continues with whatever was read.
	 */
	private static void loadLevel(String path, int levelId) {
		for (int i = 0; i < 17; i++)
			statCounters[i] = 0;
		inBattle = false;
		System.gc();
		worldType = levelId;
		if (levelId == 3)
			heroFace = 33554432;
		else
			heroFace = 0;
		InputStream in = null;
		try {
			mapWidthTiles = readByteFrom(in = HPMIDlet.instance.getClass().getResourceAsStream(path)) & 255;
			mapHeightTiles = readByteFrom(in) & 255;
			tileFlagCount = readShortFrom(in);
			tileFlags = new int[tileFlagCount];
			for (int i = 0; i < tileFlagCount; i++) {
				tileFlags[i] = readIntFrom(in);
			}
			tileCount = mapWidthTiles * mapHeightTiles;
			// One byte per cell plus 2 bits per cell rounded up: a 40×30 map takes 1200 + 1203 / 4
			// = 1500 bytes.
			tileRaw = new byte[mapWidthTiles * mapHeightTiles + (mapWidthTiles * mapHeightTiles + 3) / 4];
			in.read(tileRaw);
			short groupCount;
			actorGroups = new Actor[groupCount = readShortFrom(in)][];
			for (int i = 0; i < groupCount; i++) {
				short count = readShortFrom(in);
				actorGroups[i] = new Actor[count];
				for (int j = 0; j < count; j++) {
					short x = 0;
					short y = 0;
					byte facing = 0;
					if (i != 4) {
						x = readShortFrom(in);
						y = readShortFrom(in);
						facing = readByteFrom(in);
					}
					switch (i) {
					case 0: {
						hero = new PlayerCharacter(x, y, facing);
						byte spriteType = readByteFrom(in);
						hero.params = getAnimTemplate(0, spriteType);
						hero.frames = spritesForState(0, spriteType);
						actorGroups[i][j] = hero;
						break;
					}
					case 2: {
						Crane cr;
						(cr = new Crane(x, y, facing)).kind = readByteFrom(in);
						cr.initialState = readByteFrom(in);
						cr.left = readShortFrom(in);
						cr.top = readShortFrom(in);
						cr.right = readShortFrom(in);
						cr.bottom = readShortFrom(in);
						cr.oneShot = readBooleanFrom(in);
						readByteFrom(in);
						cr.targetX = readIntFrom(in);
						cr.targetY = readIntFrom(in);
						cr.amount = readIntFrom(in);
						cr.variant = readIntFrom(in);
						actorGroups[i][j] = cr;
						break;
					}
					case 3: {
						Sprite companion = new Companion(x, y, facing);
						byte spriteType = readByteFrom(in);
						companion.spawnX = x;
						companion.spawnY = y;
						companion.params = getAnimTemplate(3, spriteType);
						companion.frames = spritesForState(3, spriteType);
						actorGroups[i][j] = companion;
						break;
					}
					case 4: {
						Route route;
						(route = new Route()).looping = readBooleanFrom(in);
						route.count = readByteFrom(in);
						route.points = new Point[route.count];
						for (int k = 0; k < route.count; k++) {
							short px = readShortFrom(in);
							short py = readShortFrom(in);
							route.points[k] = new Point(px, py);
							if (minX > px)
								minX = px;
							if (maxX < px)
								maxX = px;
							if (minY > py)
								minY = py;
							if (maxY < py)
								maxY = py;
						}
						actorGroups[i][j] = route;
						break;
					}
					case 5: {
						Enemy en;
						(en = new Enemy(x, y, facing)).spawnX = x;
						en.spawnY = y;
						byte spriteType = readByteFrom(in);
						en.frames = spritesForState(5, spriteType);
						en.params = getAnimTemplate(5, spriteType);
						// The same byte sets both the current state and the mode that loadState
						// may later restore.
						en.state = en.mode = readByteFrom(in);
						en.moving = readBooleanFrom(in);
						en.speed = readShortFrom(in);
						en.variant = readByteFrom(in);
						readShortFrom(in);
						en.dirRange = readShortFrom(in);
						en.flagD = readByteFrom(in);
						actorGroups[i][j] = en;
						break;
					}
					case 6: {
						Pickup pk;
						(pk = new Pickup(x, y, facing)).tileX = x;
						pk.tileY = y;
						pk.group = readByteFrom(in);
						pk.frames = spritesForState(6, pk.group);
						actorGroups[i][j] = pk;
						break;
					}
					case 8: {
						Bouncer bo;
						(bo = new Bouncer(x, y, facing)).dir = readByteFrom(in);
						readByteFrom(in);
						readByteFrom(in);
						readByteFrom(in);
						actorGroups[i][j] = bo;
						break;
					}
					default:
						break;
					}
					byte extraCount;
					if ((extraCount = readByteFrom(in)) == 0)
						actorGroups[i][j].links = null;
					else {
						actorGroups[i][j].links = new int[extraCount];
						for (int k = 0; k < extraCount; k++)
							actorGroups[i][j].links[k] = readIntFrom(in);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		// The camera, scroll buffer and actors are initialised only after everything has been
		// read.
		resetLevel();
		if (visibleActors == null)
			visibleActors = new Actor[40];
	}

	/**
	 * Advances one frame of play. Letterbox movement freezes everything else; the hero's death
	 * ends the level on screen 7, and in world type 5 so does killing every enemy, but on screen
	 * 6. Other actors update only inside a window around the hero, and listeners and the camera
	 * run after the actors.
	 */
	private static void updateWorld(int delta) {
		if (advanceTransition(delta))
			return;
		if (transitionTarget != 0)
			transitionTarget = 0;

		int left;
		int right;
		int top;
		int bottom;

		if (popupTimer > 0) {
			popupTimer -= delta;
			if (popupTimer < 0)
				popupTimer = 0;
		} else {
			statCounters[0] += delta;
			totalDistance += delta;
			if (inBattle)
				Crane.battleTime += delta;
		}
		// On death the cranes refresh their tiles and companions are dropped before the game-over
		// screen.
		if (hero.hp <= 0) {
			Actor[] cranes = actorGroups[2];
			for (int i = 0; i < cranes.length; i++) {
				((Crane) cranes[i]).refreshTiles();
			}
			actorGroups[3] = new Actor[0];
			System.gc();
			inBattle = false;
			setScreen(7);
			return;
		}
		if (worldType == 5) {
			aliveMonsters = 0;
			for (int i = 0; i < actorGroups[5].length; i++) {
				if (((Enemy) actorGroups[5][i]).hp > 0)
					aliveMonsters++;
			}
			if (aliveMonsters == 0) {
				setScreen(6);
				return;
			}
		}
		hero.updateState(delta);
		hero.animateIfNeeded();
		int heroX = hero.tileX;
		int heroY = hero.tileY;
		if (hero.state == 26 || hero.state == 32) {
			heroX = hero.mover.tileX;
			heroY = hero.mover.tileY;
		}

		if (worldType >= 5) {
			left = boundLeft;
			right = boundRight;
			top = boundTop;
			bottom = boundBottom;
		} else {
			// The active window reaches two screens each way (2 × 132 and 2 × 176); world types 5
			// and up use the camera bounds instead.
			left = heroX - 264;
			right = heroX + 264;
			top = heroY - 352;
			bottom = heroY + 352;
		}
		// Starts at group 1 because the hero was updated above. Cranes in group 2 pause during
		// battle, and actors outside the window are marked inactive, which also hides them in
		// drawActors.
		for (int i = 1; i < actorGroups.length; i++) {
			try {
				if (!inBattle || i != 2) {
					for (int j = 0; j < actorGroups[i].length; j++) {
						Actor actor;
						if ((actor = actorGroups[i][j]).tileX > left && actor.tileX < right && actor.tileY > top
								&& actor.tileY < bottom) {
							actor.updateState(delta);
							actor.active = true;
						} else
							actor.active = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cranes of kind 14 update even outside the window.
		for (int i = 0; i < actorGroups[2].length; i++) {
			Crane cr;
			if ((cr = (Crane) actorGroups[2][i]).kind == 14 && !cr.active) {
				cr.updateState(delta);
				cr.active = true;
			}
		}
		// In world type 6, enemies in states 21 to 24 keep updating off-window too.
		if (worldType == 6) {
			for (int i = 0; i < actorGroups[5].length; i++) {
				Actor actor;
				if (!(actor = actorGroups[5][i]).active) {
					if (actor.state == 24 || actor.state == 21 || actor.state == 22 || actor.state == 23) {
						actor.updateState(delta);
						actor.active = true;
					}
				}
			}
		}
		if (eventListeners != null) {
			Vector list;
			int i;
			if ((list = (Vector) eventListeners.get(new Integer(64))) != null) {
				for (i = 0; i < list.size(); i++)
					((Effect) list.elementAt(i)).updateState(delta);
			}
			Vector list1;
			if ((list1 = (Vector) eventListeners.get(new Integer(66))) != null) {
				for (i = 0; i < list1.size(); i++)
					((Emitter) list1.elementAt(i)).updateState(delta);
			}
			Vector list2;
			if ((list2 = (Vector) eventListeners.get(new Integer(65))) != null) {
				for (i = 0; i < list2.size(); i++)
					((Hazard) list2.elementAt(i)).updateState(delta);
			}
		}
		// During battle the camera keeps its target instead of following the hero.
		if (inBattle)
			cameraSnapped = true;
		followCamera(delta);
		if (autoMode)
			updateDialogue(delta);
		// Waiting cranes are toggled after every update in the frame has run.
		for (int i = 0; i < actorGroups[2].length; i++) {
			Crane cr;
			if ((cr = (Crane) actorGroups[2][i]).waiting) {
				cr.waiting = false;
				cr.toggleActive();
			}
		}
	}

	/**
	 * Returns the first 12-pixel tile covered by the box whose collision bits (tileFlags >> 24)
	 * share a bit with mask, or null when none do. The column range is rounded up: x 10 and w 14
	 * cover columns 0 and 1. Lookups that throw are treated as no match.
	 */
	public static Point findFreeTile(int x, int y, int w, int h, int mask) {
		for (int ty = y / 12; ty < (y + h) / 12 + ((y + h) % 12 > 0 ? 1 : 0); ty++) {
			for (int tx = x / 12; tx < (x + w) / 12 + ((x + w) % 12 > 0 ? 1 : 0); tx++) {
				try {
					if ((tileFlags[tileIndex(tx, ty)] >> 24 & mask) == 0)
						continue;
					return new Point((short) tx, (short) ty);
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Rebuilds a 10-bit tileFlags index from the low byte and a 2-bit high part. Cell 5 takes its
	 * high bits from byte tileCount + 1, shifted right by (5 & 3) << 1 = 2.
	 */
	private static int tileIndex(int tx, int ty) {
		int index = ty * mapWidthTiles + tx;
		return tileRaw[index] & 255 | (tileRaw[tileCount + (index >> 2)] >> ((index & 3) << 1) & 3) << 8;
	}

	/**
	 * Returns the movement to apply after blocking, as a Point. With no solid tile in the moved
	 * box the move is returned unchanged. On a horizontal move it first tries to slide the box
	 * vertically round a tile corner when the tile next to it is free, and drops the slide if that
	 * collides; otherwise dx stops at the tile edge. Vertical moves mirror this.
	 */
	public static Point resolveCollision(int x, int y, int offX, int offY, int right, int bottom, int moveX,
			int moveY) {
		Point hit = findFreeTile(x + offX + moveX, y + offY + moveY, right - offX, bottom - offY,
				1);
		int resultX = 0;
		int resultY = 0;
		int resultDir = 0;
		int resultFlag = 0;
		if (hit == null)
			return new Point((short) moveX, (short) moveY);
		int tileX = hit.x;
		int tileY = hit.y;
		int tileWorldX = hit.x * 12;
		int tileWorldY = hit.y * 12;
		int dx = 0;
		int dy = 0;
		int blocked = 0;
		if (moveX != 0) {
			if (tileWorldY + 12 > y + bottom
					&& (tileFlags[tileIndex(tileX, tileY - 1)] >> 24 & 1) == 0) {
				dx = 0;
				dy = -Math.abs(moveX);
				blocked = 1;
			} else if (tileWorldY < y + offY
					&& (tileFlags[tileIndex(tileX, tileY + 1)] >> 24 & 1) == 0) {
				dx = 0;
				dy = Math.abs(moveX);
				blocked = 1;
			}
			if (blocked != 0
					&& findFreeTile(x + offX, y + dy + offY, right - offX, bottom - offY,
							1) != null) {
				dy = 0;
				blocked = 0;
			}
			// Moving right by 3 with x 100 and right 5 into the tile at world x 108 gives dx = 108
			// - 105 = 3, which ends exactly at the edge.
			if (blocked == 0) {
				if (moveX > 0)
					dx = tileWorldX - (x + right);
				else
					dx = tileWorldX + 12 - (x + offX);
			}
		} else {
			if (tileWorldX + 12 > x + right
					&& (tileFlags[tileIndex(tileX - 1, tileY)] >> 24 & 1) == 0) {
				dy = 0;
				dx = -Math.abs(moveY);
				blocked = 1;
			} else if (tileWorldX < x + offX
					&& (tileFlags[tileIndex(tileX + 1, tileY)] >> 24 & 1) == 0) {
				dy = 0;
				dx = Math.abs(moveY);
				blocked = 1;
			}
			if (blocked != 0
					&& findFreeTile(x + dx + offX, y + offY, right - offX, bottom - offY,
							1) != null) {
				dx = 0;
				blocked = 0;
			}
			if (blocked == 0) {
				if (moveY > 0)
					dy = tileWorldY - (y + bottom);
				else
					dy = tileWorldY + 12 - (y + offY);
			}
		}
		return new Point((short) dx, (short) dy);
	}

	/**
	 * Draws the world rectangle at x, y of size w × h into graphics at left, top. It covers one
	 * tile of margin on each side and clips each cell so nothing leaks outside the rectangle.
	 * Three layers are drawn per cell, each with its own flip.
	 */
	private static void drawTileRegion(int x, int y, int left, int top, int w, int h, Graphics graphics) {
		graphics.setClip(left, top, w, h);
		graphics.setColor(0);
		graphics.fillRect(left, top, w, h);
		if (x >= mapWidthTiles * 12 || y >= mapHeightTiles * 12)
			return;
		try {
			int startX = Math.max(x / 12 - 1, 0);
			int startY = Math.max(y / 12 - 1, 0);
			int endX = Math.min((x + w) / 12 + 1, mapWidthTiles);
			int endY = Math.min((y + h) / 12 + 1, mapHeightTiles);
			int wy = startY * 12;
			for (int ty = startY; ty < endY; ty++) {
				int wx = startX * 12;
				for (int tx = startX; tx < endX; tx++) {
					// If the lookup throws, flags keeps this value, whose three low bytes are each
					// 255, so drawTileCell draws nothing for the cell.
					int flags = 268435455;
					try {
						flags = tileFlags[tileIndex(tx, ty)];
					} catch (Exception e) {
						e.printStackTrace();
					}
					short s1 = (short) (flags & 255);
					byte b1 = (byte) (flags >> 26 & 3);
					short s2 = (short) (flags >> 8 & 255);
					byte b2 = (byte) (flags >> 28 & 3);
					short s3 = (short) (flags >> 16 & 255);
					byte b3 = (byte) (flags >> 30 & 3);
					graphics.setClip(left + (Math.max(wx, x) - x), top + (Math.max(wy, y) - y),
							Math.min(Math.min(x + w - wx, 12), w), Math.min(Math.min(y + h - wy, 12),
									h));
					graphics.setColor(0);
					graphics.fillRect(left + wx - x, top + wy - y, 12, 12);
					drawTileCell(graphics, s1, left + wx - x, top + wy - y, b1);
					drawTileCell(graphics, s2, left + wx - x, top + wy - y, b2);
					drawTileCell(graphics, s3, left + wx - x, top + wy - y, b3);
					wx += 12;
				}
				wy += 12;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawTileCell(Graphics graphics, short tile, int x, int y, byte flip) {
		// 255 marks an empty layer.
		if (tile == 255)
			return;
		tilesetSprite.drawTile(tile, graphics, x, y, flip, 12, 12);
	}

	private static void drawTimer() {
		if (popupTimer == 0)
			return;
		// Seconds rounded up: 2500 ms shows "3". It is drawn only during battle.
		String text = "" + (popupTimer / 1000 + 1);
		if (inBattle) {
			drawShadowText(text, 0, 13535793);
			drawPanel(0, 141, 132, 24);
			drawCenteredText(getString(119), 149);
		}
	}

	/**
	 * Draws the text at four one-pixel offsets in color, then once in the centre in shadow, so it
	 * gets an outline.
	 */
	public static void drawShadowText(String text, int color, int shadow) {
		screenGraphics.setColor(color);
		int half = screenGraphics.getFont().getHeight() >> 1;
		screenGraphics.drawString(text, 65, 88 - half, 17);
		screenGraphics.drawString(text, 67, 88 - half, 17);
		screenGraphics.drawString(text, 66, 87 - half, 17);
		screenGraphics.drawString(text, 66, 89 - half, 17);
		screenGraphics.setColor(shadow);
		screenGraphics.drawString(text, 66, 88 - half, 17);
	}

	private static void startBattleCheck() {
		// No menu outside battle or when the partner's HP has dropped below 0. The easy rules
		// offer two choices, and every other set four.
		if (inBattle && hero.partner != null && hero.partner.hp < 0 || !inBattle) {
			showDialog = false;
			return;
		}
		showDialog = true;
		if (currentRules == difficultyEasy) {
			setMenu(new int[] { 60, 61, 62 }, 1);
			return;
		}
		setMenu(new int[] { 60, 61, 62, 63, 64 }, 1);
	}

	/**
	 * choice is the menu row minus one.
	 */
	private static void endBattle(int choice) {
		showDialog = false;
		popupTimer = 3000;
		hero.beginRandomAction(choice);
		hero.partner.release();
		clearKeys();
	}

	public static Actor createActor(int kind) {
		Sprite actor;
		if (kind == 64)
			actor = new Effect();
		else
			actor = new Sprite(0, 0, 0, kind);
		addListener(actor, kind);
		return actor;
	}

	/**
	 * Returns 0 when no listener map or no list exists for kind.
	 */
	public static int countListeners(int kind) {
		if (eventListeners == null)
			return 0;
		Vector list;
		if ((list = (Vector) eventListeners.get(new Integer(kind))) == null)
			return 0;
		return list.size();
	}

	public static Hud emptyDialog() {
		return null;
	}

	/**
	 * Registers two kind-65 hazards, one coloured for the hero's attack type and one for the
	 * opponent's type. updateFrame holds back the pending battle menu until both are gone. A
	 * minigame is then picked at random from currentRules and started at x, y.
	 */
	public static void startBattle(int x, int y) {
		Hazard hz;
		addListener(hz = new Hazard(), 65);
		byte attackType = hero.attackKind;
		hz.init(x, y, getTileWeight(attackType));
		switch (attackType) {
		case 2:
			hz.addBand(100, 500, 0, 400, 36, Effect.color(31, 31, 31), Effect.color(31, 25, 25), Effect
					.color(31, 19, 0));
			break;
		case 3:
			hz.addWaves(100, 800, 400, 400, 18, Effect.color(0, 10, 0), Effect.color(11, 25, 0),
					Effect.color(4, 15, 0));
			break;
		case 5:
			hz.addBand(0, 800, 400, 768, 36, Effect.color(31, 31, 31), Effect.color(25, 25, 31),
					Effect.color(0, 19, 31));
			break;
		case 6:
			hz.addBand(0, 800, 400, 768, 36, Effect.color(31, 31, 31), Effect.color(15, 31, 4),
					Effect.color(11, 25, 0));
			break;
		default:
			break;
		}
		Hazard hz1;
		addListener(hz1 = new Hazard(), 65);
		int enemyType = hero.partner.type;
		hz1.init(x, y, getTileWeight(enemyType));
		switch (enemyType) {
		case 2:
			hz1.addBand(100, 500, 0, 400, 36, 3223857, 3220773, 3217664);
			break;
		case 3:
			hz1.addWaves(100, 800, 400, 400, 18, 4096, 1123584, 267520);
			break;
		case 5:
			hz1.addBand(0, 800, 400, 768, 36, 3223857, 2434353, 6449);
			break;
		case 6:
			hz1.addBand(0, 800, 400, 768, 36, 3223857, 1388804, 1123584);
			break;
		default:
			break;
		}
		minigame = Catalog.pick(rd(0,
				currentRules.levels.length - 1));
		minigame.start(x, y);
		hero.stopAction();
		hero.partner.refresh();
	}

	/**
	 * Draws in layers. Listener lists whose first element is not kind 64 go first, along with
	 * cranes, companions and bouncers. Then come visible pickups, enemies and the hero sorted by
	 * tileY, then kind-64 effects, then the hero's overlay and the letterbox.
	 */
	private static void drawActors() {
		visibleCount = 0;
		if (eventListeners != null && !eventListeners.isEmpty()) {
			Enumeration keys = eventListeners.elements();
			while (keys.hasMoreElements()) {
				Vector list;
				if ((list = (Vector) keys.nextElement()).isEmpty()
						|| ((Actor) list.elementAt(0)).kind != 64)
					for (int i = 0; i < list.size(); i++)
						((Actor) list.elementAt(i)).render();
			}
		}
		if (actorGroups == null)
			return;
		for (int i = 1; i < actorGroups.length; i++) {
			int count = actorGroups[i].length;
			for (int j = 0; j < count; j++) {
				Actor actor;
				if ((actor = actorGroups[i][j]).active) {
					if (i == 3 || i == 2 || i == 8)
						actor.render();
					// Pickups get a wider margin than the view: 20 pixels sideways, 40 below and
					// 50 above.
					if (i == 6) {
						if (actor.tileX < camX + viewWidth + 20 && actor.tileX > camX - 20
								&& actor.tileY < camY + viewHeight + 40 && actor.tileY > camY - 50)
							visibleActors[visibleCount++] = actor;
					}
					// Enemies are hidden during battle. Off-screen enemies in state 9 are still
					// drawn, but outside the sort.
					if (i == 5 && !inBattle) {
						Enemy en;
						if ((en = (Enemy) actor).tileX + en.params[2] < camX + viewWidth
								&& en.tileX + en.params[4] > camX
								&& en.tileY + en.params[6] < camY + viewHeight
								&& en.tileY + en.params[5] > camY) {
							visibleActors[visibleCount++] = en;
							en.onScreen = true;
						} else if (en.state == 9) {
							en.render();
							en.onScreen = true;
						} else {
							en.onScreen = false;
						}
					}
				}
			}
		}
		if (hero.tileX + hero.params[2] < camX + viewWidth && hero.tileX + hero.params[4] > camX
				&& hero.tileY + hero.params[6] < camY + viewHeight && hero.tileY + hero.params[5] > camY)
			hero.visible = true;
		else
			hero.visible = false;
		visibleActors[visibleCount++] = hero;
		sortByY(visibleActors);
		int i;
		for (i = 0; i < visibleCount; i++) {
			visibleActors[i].render();
		}
		Vector list;
		if (eventListeners != null
				&& (list = (Vector) eventListeners.get(new Integer(64))) != null) {
			for (i = 0; i < list.size(); i++)
				((Actor) list.elementAt(i)).render();
		}
		hero.draw();
		drawLetterbox();
	}

	/**
	 * Exchange sort on tileY over the first visibleCount entries. Actors lower on screen end up
	 * later and so are drawn on top. Its cost grows with the square of the count, which is bounded
	 * by the 40 slots.
	 */
	private static void sortByY(Actor[] list) {
		int i = 0;
		for (; i < visibleCount - 1; i++) {
			for (int j = i + 1; j < visibleCount; j++)
				if (list[i].tileY > list[j].tileY) {
					Actor tmp = list[i];
					list[i] = list[j];
					list[j] = tmp;
				}
		}
	}

	/**
	 * Draws a full-length background bar, then the HP bar over it, scaled by params[0].
	 */
	private static void drawHud() {
		drawBar(19, 10, 38, hero.params[0], hero.params[0], 12910613, 6428190,
				4525844);
		drawBar(19, 10, 38, hero.hp, hero.params[0], 50453, 1466910,
				1000724);
		spriteSheet.drawFrame(5, screenGraphics, 19, 8);
	}

	/**
	 * World types 5 and up always show the HP bar, face and radar. Battles show the battle HUD
	 * once the letterbox is still. Exploration shows the face, radar and item count only when no
	 * battle, camera lock, chase or letterbox is active.
	 */
	private static void drawOverlay() {
		if (worldType >= 5) {
			drawHud();
			facesSprites.drawFrame(heroFace >> 24, screenGraphics, 1, 1, 0);
			drawRadar();
		}
		if (inBattle && transitionOffset == 0 && transitionTarget == 0) {
			drawBattleHud(0, hero.state == 16);
		}
		if (worldType < 5 && !inBattle && !cameraLocked && !chaseMode && transitionOffset <= 0) {
			screenGraphics.setClip(0, 0, 132, 176);
			facesSprites.drawFrame(heroFace >> 24, screenGraphics, 1, 1, 0);
			drawRadar();
			if (hero.secondItemCount > 0) {
				spriteSheet.drawFrame(8, screenGraphics, 20, 3, 0);
				font.drawText("   :" + hero.secondItemCount, screenGraphics, 20, 3, 20);
			}
		}
	}

	/**
	 * Always draws 8 slots 5 pixels apart: count filled frames, then empty ones.
	 */
	private static void drawHearts(int x, int y, int count) {
		for (int i = 0; i < count; i++) {
			spriteSheet.drawFrame(22, screenGraphics, x + 5 * i, y);
		}
		for (int i = count; i < 8; i++) {
			spriteSheet.drawFrame(21, screenGraphics, x + 5 * i, y);
		}
	}

	/**
	 * pulse is the amount chosen in the battle menu. On frames where frameCount % 6 is 3, 4 or 5,
	 * the opponent's bar is shortened by pulse, so the bar flickers to preview the loss.
	 */
	private static void drawBattleHud(int pulse, boolean showItems) {
		facesSprites.drawFrame(heroFace >> 24, screenGraphics, 1, 1, 0);
		facesSprites.drawFrame(hero.partner.variant >> 24, screenGraphics, 1, 21, 0);
		if (showItems) {
			getString(Actionable.typeNameIds[hero.attackKind]);
			drawHearts(22, 13, hero.shownHits);
			getString(Actionable.typeNameIds[hero.partner.type]);
			drawHearts(22, 33, hero.partner.charges);
		}
		drawBar(19, 10, 38, hero.params[0], hero.params[0], 12910613, 6428190,
				4525844);
		drawBar(19, 10, 38, hero.hp, hero.params[0], 50453, 1466910,
				1000724);
		spriteSheet.drawFrame(5, screenGraphics, 19, 8);
		int opponentHealth = hero.partner.hp;
		if (frameCount % 6 > 2)
			opponentHealth -= pulse;
		if (opponentHealth < 0)
			opponentHealth = 0;
		drawBar(19, 30, 38, hero.partner.params[0], hero.partner.params[0],
				12910613, 6428190, 4525844);
		drawBar(19, 30, 38, opponentHealth, hero.partner.params[0], 50453,
				1466910, 1000724);
		spriteSheet.drawFrame(5, screenGraphics, 19, 28);
	}

	/**
	 * Draws three one-pixel rows, the top one a pixel shorter. The fill uses 6 extra bits of
	 * precision: width 38, value 50 and max 100 give 1216 >> 6 = 19 pixels. Returns without
	 * drawing when value is 0 or less.
	 */
	private static void drawBar(int x, int y, int width, int value, int max, int c1, int c2, int c3) {
		if (value <= 0)
			return;
		int filled = (width << 6) * value / max >> 6;
		screenGraphics.setColor((c1 & 16711680) >> 16, (c1 & 65280) >> 8, c1 & 255);
		screenGraphics.drawLine(x, y - 2, x + filled - 1, y - 2);
		screenGraphics.setColor((c2 & 16711680) >> 16, (c2 & 65280) >> 8, c2 & 255);
		screenGraphics.drawLine(x, y - 1, x + filled, y - 1);
		screenGraphics.setColor((c3 & 16711680) >> 16, (c3 & 65280) >> 8, c3 & 255);
		screenGraphics.drawLine(x, y, x + filled, y);
	}

	/**
	 * Plots each live enemy inside the camera bounds on a 19-pixel circle at the top right, 16
	 * world pixels to one radar pixel, centred on the hero or on what he rides. An enemy 64 pixels
	 * to the right lands at px 12. Each one is a 2-pixel tick showing its direction of travel, or
	 * its facing when still.
	 */
	private static void drawRadar() {
		Enemy en;
		screenGraphics.setColor(255, 0, 0);
		int length = actorGroups[5].length;
		Actor[] group = actorGroups[5];
		for (int i = 0; i < length; i++) {
			short kind;
			if ((kind = (en = (Enemy) group[i]).params[1]) != 17 && kind != 9
					&& kind != 14 && kind != 0 && en.state != 1 && en.state != 9
					&& en.hp > 0 && en.tileX <= boundRight && en.tileX >= boundLeft
					&& en.tileY <= boundBottom && en.tileY >= boundTop) {
				int dx;
				int dy;
				if (hero.state == 26) {
					dx = en.tileX - hero.mover.tileX >> 4;
					dy = en.tileY - hero.mover.tileY >> 4;
				} else {
					dx = en.tileX - hero.tileX >> 4;
					dy = en.tileY - hero.tileY >> 4;
				}
				int px = 8 + dx;
				int py = 8 + dy;
				if (isInRadar(px, py)) {
					if (en.dx == 0 && en.dy == 0) {
						switch (en.dir) {
						case 0:
						case 1:
							screenGraphics.drawLine(111 + px - 1, 1 + py, 111 + px, 1 + py);
							break;
						case 2:
						case 3:
							screenGraphics.drawLine(111 + px, 1 + py - 1, 111 + px, 1 + py);
							break;
						default:
							break;
						}
					} else if (Math.abs(en.dx) > Math.abs(en.dy) << 1) {
						screenGraphics.drawLine(111 + px - 1, 1 + py, 111 + px, 1 + py);
					} else if (Math.abs(en.dy) > Math.abs(en.dx) << 1) {
						screenGraphics.drawLine(111 + px, 1 + py - 1, 111 + px, 1 + py);
					} else if (en.dx * en.dy <= 0) {
						screenGraphics.drawLine(111 + px - 1, 1 + py, 111 + px, 1 + py - 1);
					} else {
						screenGraphics.drawLine(111 + px - 1, 1 + py - 1, 111 + px, 1 + py);
					}
				}
			}
		}
		screenGraphics.setColor(255, 255, 255);
		screenGraphics.drawRect(119, 9, 2, 2);
		screenGraphics.setColor(14725252);
		screenGraphics.drawArc(111, 1, 19, 19, 0, 360);
	}

	/**
	 * Accepts points in 2 to 19 on both axes whose squared distance from 9, 9 is below 128.
	 */
	private static boolean isInRadar(int x, int y) {
		if (x < 2 || y < 2 || x > 19 || y > 19)
			return false;
		int dx = 9 - x;
		int dy = 9 - y;
		if (dx * dx + dy * dy >= 128)
			return false;
		return true;
	}

	/**
	 * Creates the map and the list for kind on first use.
	 */
	public static void addListener(Actor listener, int kind) {
		if (eventListeners == null)
			eventListeners = new Hashtable();
		Vector list;
		if ((list = (Vector) eventListeners.get(new Integer(kind))) == null) {
			list = new Vector();
			eventListeners.put(new Integer(kind), list);
		}
		list.addElement(listener);
	}

	public static void removeListener(Actor listener, int kind) {
		if (eventListeners == null)
			return;
		if (eventListeners.get(new Integer(kind)) != null)
			((Vector) eventListeners.get(new Integer(kind))).removeElement(listener);
	}

	public static boolean canVibrate() {
		return true;
	}

	/**
	 * loadState runs before the actors' reset calls so they start from the restored spawn values.
	 * During a countdown the camera is bounded to a box round the hero; otherwise it gets the
	 * whole map. setScroll then rebuilds the back buffer at the new camera, and listeners and the
	 * letterbox are cleared.
	 */
	private static void resetLevel() {
		cameraLocked = false;
		chaseMode = false;
		loadState();
		if (Crane.countdownActive)
			setCameraBounds(hero.tileX - 66 - 27, hero.tileY - 88 + 40, hero.tileX
					+ 66 + 27, hero.tileY + 88 - 40);
		else
			setCameraBounds(0, 0, mapWidthTiles * 12, mapHeightTiles * 12);
		snapCamera();
		for (int i = 0; i < actorGroups.length; i++) {
			for (int j = 0; j < actorGroups[i].length; j++) {
				actorGroups[i][j].reset();
			}
		}
		setScroll((short) camX, (short) camY);
		cameraMode = hero.dir;
		focusPlayer(hero, true);
		hero.pendingTarget = null;
		Actor[] group = actorGroups[5];
		for (int i = 0; i < group.length; i++) {
			((Enemy) group[i]).path = null;
		}
		eventListeners = null;
		Crane.savedLetterbox = -1;
		transitionOffset = 0;
		transitionTarget = 0;
	}

	/**
	 * Sorts both rectangles' corners first, so corners may come in any order; rectangles that only
	 * touch at an edge count as overlapping.
	 */
	public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int t = 0;
		if (x1 > x2) {
			t = x1;
			x1 = x2;
			x2 = t;
		}
		if (y1 > y2) {
			t = y1;
			y1 = y2;
			y2 = t;
		}
		if (x3 > x4) {
			t = x3;
			x3 = x4;
			x4 = t;
		}
		if (y3 > y4) {
			t = y3;
			y3 = y4;
			y4 = t;
		}
		if (y4 < y1 || y3 > y2 || x4 < x1 || x3 > x2)
			return false;
		return true;
	}

	// cutscene letterbox
	private static void drawLetterbox() {
		// Each bar is half the offset: an offset of 60 gives 30-pixel bars at top and bottom.
		if (transitionOffset == 0)
			return;
		Graphics g = screenGraphics;
		g.setClip(0, 0, 132, 176);
		g.setColor(0);
		g.fillRect(0, 0, 132, transitionOffset >> 1);
		g.fillRect(0, 176 - (transitionOffset >> 1), 132, transitionOffset >> 1);
	}

	/**
	 * Moves the offset 176 pixels per second toward the target, so 8 pixels for a 50 ms frame, and
	 * clamps it there. Returns true while it moves, which makes updateWorld skip the rest of the
	 * frame.
	 */
	private static boolean advanceTransition(int delta) {
		if (transitionOffset == transitionTarget)
			return false;
		if (transitionTarget > 0)
			transitionOffset += 176 * delta / 1000;
		else
			transitionOffset -= 176 * delta / 1000;
		if (transitionTarget == 0) {
			if (transitionOffset < 0)
				transitionOffset = 0;
		} else if (transitionOffset > transitionTarget)
			transitionOffset = transitionTarget;
		return true;
	}

	/**
	 * Dialogues are stored back to back in frameData from index 1, since index 0 holds single
	 * lines. With frameCounts starting {3, 2}, dialogue 1 begins at 1 + 3 = 4.
	 */
	private static int computeLineIndex() {
		int frame = 1;
		for (int i = 0; i < AnimTable.frameCounts.length && i < dialogueId; i++)
			frame += AnimTable.frameCounts[i];
		return frame + dialogueLine;
	}

	/**
	 * Advances the shown line on key -26 or '5', unless in autoMode, or once spellTimer passes 100
	 * × spellTarget ms. With hints off, lines whose text begins with '_' are skipped. The dialogue
	 * closes after its last line or on key -1.
	 */
	private static void updateDialogue(int delta) {
		if (spellAnimIndex != -1) {
			spellTimer += delta;
			if ((isKeyHeld(16384) || isKeyHeld(32)) && !autoMode
					|| spellTarget != -1 && spellTimer > 100 * spellTarget) {
				if (!autoMode)
					clearKeys();
				if (dialogueId != -1) {
					dialogueLine++;
					needsRedraw = true;
					spellTimer = 0;
					if (dialogueLine < AnimTable.frameCounts[dialogueId])
						spellAnimIndex++;
					while (!hintsEnabled
							&& dialogueLine < AnimTable.frameCounts[dialogueId]
							&& animText[stringOffsets[AnimTable.frameData[spellAnimIndex] & 65535]] == '_') {
						spellAnimIndex++;
						dialogueLine++;
					}
					if (dialogueLine >= AnimTable.frameCounts[dialogueId])
						clearDialogue();
				} else {
					spellAnimIndex = -1;
					clearDialogue();
				}
			}
			if (isKeyHeld(65536)) {
				clearDialogue();
			}
		}
	}

	/**
	 * Each frameData word holds the string id in the low 16 bits. Bit 16 puts the box at the top,
	 * bit 17 centres it and bit 18 adds 3 pixels of padding. The top byte selects a name tag,
	 * string 30 plus that byte, unless it equals 21 << 24. By default the box sits at the bottom:
	 * 2 lines give top = 176 - 20 - 10 = 146.
	 */
	private static void drawDialogue() {
		if (spellAnimIndex != -1) {
			int index = spellAnimIndex;
			Graphics g = screenGraphics;
			if (needsRedraw) {
				drawWorld(g);
				needsRedraw = false;
			}
			g.setClip(0, 0, 132, 176);
			g.setColor(0);
			int extra = 0;
			if ((AnimTable.frameData[index] & 262144) != 0) {
				extra = 3;
			}
			int lines = drawWrappedText(null, getString(AnimTable.frameData[index] & 65535), 3,
					0, 125, 20);
			int top;
			if ((AnimTable.frameData[index] & 65536) != 0) {
				top = 2;
			} else if ((AnimTable.frameData[index] & 131072) != 0) {
				top = 176 - lines * 10 - 4 >> 1;
			} else {
				top = 176 - lines * 10 - 10 - 2 * extra;
			}
			drawPanel(0, top - extra - 2, 132, lines * 10 + 4 + 2 * extra);
			int icon;
			if ((icon = AnimTable.frameData[index] & -16777216) != 352321536) {
				drawPanel(
						0,
						top - extra - 12,
						font.drawText(getString(30 + (icon >> 24)), null, 4, top
								- extra - 10, 20) + 8, 10);
				font.drawText(getString(30 + (icon >> 24)), screenGraphics, 3, top
						- extra - 11, 20);
			}
			drawWrappedText(g, getString(AnimTable.frameData[index] & 65535), 65, top + 1, 125, 17);
		}
	}

	// draw box for text
	private static void drawPanel(int x, int y, int w, int h) {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(x, y, w, h);
		screenGraphics.setColor(13535793);
		screenGraphics.drawRect(x, y, w - 1, h);
	}

	/**
	 * Returns "OK" until a string table has been loaded.
	 */
	public static String getString(int index) {
		if (animText == null)
			return "OK";
		return new String(animText, stringOffsets[index], stringOffsets[index + 1] - stringOffsets[index]);
	}

	/**
	 * With hints off, leading lines whose text begins with '_' are skipped, and a dialogue made
	 * only of such lines is not shown. Otherwise play moves to screen 10, which returns to screen
	 * 2 when the dialogue ends.
	 */
	public static void startDialogue(int dialogue) {
		if (dialogue < AnimTable.frameCounts.length && dialogue >= 0) {
			dialogueId = dialogue;
			dialogueLine = 0;
			spellAnimIndex = computeLineIndex();
			if (!hintsEnabled) {
				int startIndex = spellAnimIndex;
				int count = 0;
				while (count == 0
						&& spellAnimIndex - startIndex < AnimTable.frameCounts[dialogueId]) {
					if (animText[stringOffsets[AnimTable.frameData[spellAnimIndex] & 65535]] != '_')
						count = 1;
					dialogueLine++;
					spellAnimIndex++;
				}
				dialogueLine--;
				spellAnimIndex--;
				if (count == 0) {
					dialogueId = -1;
					dialogueLine = -1;
					spellAnimIndex = -1;
					return;
				}
			}
			needsRedraw = true;
			spellTimer = 0;
			nextScreen = 2;
			setScreen(10);
			spellTarget = -1;
			autoMode = false;
		}
	}

	private static void clearDialogue() {
		dialogueId = -1;
		spellAnimIndex = -1;
		spellTarget = -1;
		autoMode = false;
	}

	public static void queueLine(int speaker, int text, int delay) {
		queueLineDefault(speaker, text, (byte) delay, (byte) -1);
	}

	/**
	 * autoDelay -1 means the line waits for a key; flag 0x20000 centres it.
	 */
	private static void queueLineDefault(int speaker, int text, byte delay, byte autoDelay) {
		showLine(speaker, text, autoDelay, 0x00020000);
	}

	/**
	 * Builds a single line in frameData[0] from a string id y, a speaker byte x and flags, then
	 * shows it on screen 10. Any dialogue in progress is dropped first.
	 */
	public static void showLine(int x, int y, byte target, int flags) {
		clearDialogue();
		needsRedraw = true;
		AnimTable.frameData[0] = 0;
		spellTarget = target;
		AnimTable.frameData[0] |= y;
		AnimTable.frameData[0] |= x << 24;
		AnimTable.frameData[0] |= flags;
		AnimTable.frameData[0] |= 0x00080000;
		spellAnimIndex = 0;
		spellTimer = 0;
		dialogueLine = 0;
		nextScreen = 2;
		setScreen(10);
	}

	/**
	 * Builds the same single line, but it stays on the current screen: autoMode lets updateWorld
	 * advance it, paint on screen 2 draws it, and bit 18 gives it the extra padding.
	 */
	public static void showLineInPlay(int x, int y, byte target) {
		clearDialogue();
		needsRedraw = true;
		spellTarget = target;
		AnimTable.frameData[0] = 0;
		AnimTable.frameData[0] |= y;
		AnimTable.frameData[0] |= x << 24;
		AnimTable.frameData[0] |= 0x00040000;
		AnimTable.frameData[0] |= 0x00100000;
		spellAnimIndex = 0;
		spellTimer = 0;
		dialogueLine = 0;
		autoMode = true;
	}

	private static boolean hasActiveLine() {
		if (spellAnimIndex != -1)
			return true;
		return false;
	}

	public static boolean isTalking() {
		return hasActiveLine();
	}

	public static void setCameraBounds(int left, int top, int right, int bottom) {
		boundLeft = left;
		boundTop = top;
		boundRight = right;
		boundBottom = bottom;
	}

	/**
	 * Right and bottom are checked after left and top, so when the bounds are narrower than the
	 * view, the view's far edge wins.
	 */
	private static void clampCamera() {
		if (targetX < boundLeft)
			targetX = boundLeft;
		if (targetY < boundTop)
			targetY = boundTop;
		if (targetX + viewWidth > boundRight)
			targetX = boundRight - viewWidth;
		if (targetY + viewHeight > boundBottom)
			targetY = boundBottom - viewHeight;
	}

	/**
	 * Horizontal movement wins over vertical: 0 right, 1 left, 2 up, 3 down or still.
	 */
	private static int directionOf(int dx, int dy) {
		int dir = 3;
		if (dy > 0)
			dir = 3;
		if (dy < 0)
			dir = 2;
		if (dx > 0)
			dir = 0;
		if (dx < 0)
			dir = 1;
		return dir;
	}

	public static void focusOn(Actor actor, boolean snap) {
		setCameraTarget(actor.tileX - viewWidth / 2, actor.tileY - viewHeight / 2, snap);
	}

	/**
	 * Marks the camera as snapped, so the next followCamera keeps this target instead of
	 * recomputing it from the player.
	 */
	public static void setCameraTarget(int x, int y, boolean snap) {
		cameraSnapped = true;
		targetX = x;
		targetY = y;
		clampCamera();
		if (snap) {
			camX = targetX;
			camY = targetY;
			camXFixed = camX << 6;
			camYFixed = camY << 6;
		}
	}

	/**
	 * Places the player off-centre toward the direction of travel: 39 pixels from the top when
	 * moving down, 77 when moving up, 17 from the left when moving right, 77 when moving left. The
	 * cross axis stays put unless the player leaves the view or snap is set. While riding, in
	 * state 26 or 32, the view centres on the mover.
	 */
	public static void focusPlayer(PlayerCharacter player, boolean snap) {
		if (player.velocityX == 0 && player.velocityY == 0) {
			if (player.state == 25 && !snap)
				return;
			if (player.state == 26 || player.state == 32) {
				targetX = player.mover.tileX - 66;
				targetY = player.mover.tileY - 88;
				clampCamera();
				if (snap) {
					camX = targetX;
					camY = targetY;
					camXFixed = camX << 6;
					camYFixed = camY << 6;
				}
				return;
			}
		} else
			cameraMode = directionOf(player.velocityX, player.velocityY);
		if (cameraMode == 3) {
			if (snap || player.tileX + player.params[4] > camX + 132
					|| player.tileX + player.params[2] < camX)
				targetX = player.tileX - 44;
			else
				targetX = camX;
			targetY = player.tileY - 39;
		}
		if (cameraMode == 2) {
			if (snap || player.tileX + player.params[4] > camX + 132
					|| player.tileX + player.params[2] < camX)
				targetX = player.tileX - 44;
			else
				targetX = camX;
			targetY = player.tileY - 77;
		}
		if (cameraMode == 0) {
			targetX = player.tileX - 17;
			if (snap || player.tileY + player.params[5] > camY + 176
					|| player.tileY + player.params[6] < camY)
				targetY = player.tileY - 51;
			else
				targetY = camY;
		}
		if (cameraMode == 1) {
			targetX = player.tileX - 77;
			if (snap || player.tileY + player.params[5] > camY + 176
					|| player.tileY + player.params[6] < camY)
				targetY = player.tileY - 51;
			else
				targetY = camY;
		}
		clampCamera();
		if (snap) {
			camX = targetX;
			camY = targetY;
			camXFixed = camX << 6;
			camYFixed = camY << 6;
		}
	}

	public static void snapCamera() {
		cameraMode = hero.dir;
		focusPlayer(hero, true);
		camX = targetX;
		camY = targetY;
		camXFixed = camX << 6;
		camYFixed = camY << 6;
	}

	/**
	 * Eases the camera toward its target in 1/64-pixel steps. A step is 6 × delta, or 16 × delta
	 * under forcedHold, and walkSpeed + 2 when the hero's walkSpeed is at least that. The step is
	 * split in proportion to the offsets so the longer axis moves a full step. With dx 30, dy 10
	 * and delta 20, step 120 gives moveX 120 and moveY 39, and neither axis overshoots.
	 */
	private static void followCamera(int delta) {
		if (!cameraSnapped)
			focusPlayer(hero, false);
		cameraSnapped = false;
		int dx = targetX - camX;
		int dy = targetY - camY;
		if (dx == 0 && dy == 0)
			return;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int speedScale;
		if (hero.forcedHold)
			speedScale = 16;
		else
			speedScale = 6;
		int step = speedScale * delta;
		if (hero.walkSpeed >= step)
			step = hero.walkSpeed + 2;
		int targetFixedX = targetX << 6;
		int targetFixedY = targetY << 6;
		int maxDist = absX > absY ? absX : absY;
		int unitX = (dx << 6) / maxDist;
		int unitY = (dy << 6) / maxDist;
		int moveX = unitX * step >> 6;
		int moveY = unitY * step >> 6;
		if (camXFixed < targetFixedX) {
			camXFixed += moveX;
			if (camXFixed > targetFixedX)
				camXFixed = targetFixedX;
		} else if (camXFixed > targetFixedX) {
			camXFixed += moveX;
			if (camXFixed < targetFixedX)
				camXFixed = targetFixedX;
		}
		if (camYFixed < targetFixedY) {
			camYFixed += moveY;
			if (camYFixed > targetFixedY)
				camYFixed = targetFixedY;
		} else if (camYFixed > targetFixedY) {
			camYFixed += moveY;
			if (camYFixed < targetFixedY)
				camYFixed = targetFixedY;
		}
		camX = camXFixed >> 6;
		camY = camYFixed >> 6;
	}

	/**
	 * Resets the buffer origin to this world position and queues one full-screen redraw.
	 */
	public static void setScroll(short x, short y) {
		scrollX = x;
		scrollY = y;
		scrollOffsetX = 0;
		scrollOffsetY = 0;
		lastScrollX = x;
		lastScrollY = y;
		drawQueueCount = 0;
		queueDraw(x, y, scrollOffsetX, scrollOffsetY, tileW, tileH);
	}

	// draw left or right buffer strip
	private static void scrollX(int delta) {
		// Treats the buffer as a ring. If the offset wraps past either edge, the newly exposed
		// columns are split into two strips. With offset 130 and delta +5 the offset becomes 3:
		// world columns at scrollX + 132 fill 2 pixels at buffer x 130 and 3 more at buffer x 0.
		int oldOffset = scrollOffsetX;
		scrollOffsetX += delta;
		if (scrollOffsetX >= tileW) {
			scrollOffsetX -= tileW;
			drawScrollStrip(scrollX + tileW, oldOffset, tileW - oldOffset);
			drawScrollStrip(scrollX + tileW + (tileW - oldOffset), 0, scrollOffsetX);
			return;
		}
		if (scrollOffsetX < 0) {
			scrollOffsetX += tileW;
			drawScrollStrip(scrollX + delta, scrollOffsetX, tileW - scrollOffsetX);
			drawScrollStrip(scrollX + delta + tileW - scrollOffsetX, 0, oldOffset);
			return;
		}
		if (delta > 0) {
			drawScrollStrip(scrollX + tileW, oldOffset, delta);
			return;
		}
		drawScrollStrip(scrollX + delta, oldOffset + delta, -delta);
	}

	/**
	 * A strip that crosses the vertical wrap point is queued as two requests.
	 */
	private static void drawScrollStrip(int x, int offsetX, int width) {
		if (width == 0)
			return;
		queueDraw(x, scrollY, offsetX, scrollOffsetY, width, tileH - scrollOffsetY);
		if (scrollOffsetY != 0)
			queueDraw(x, scrollY + (tileH - scrollOffsetY), offsetX, 0, width,
					scrollOffsetY);
	}

	/**
	 * Mirrors scrollX for rows. scrollTo runs it after updating scrollX, so new rows use the
	 * current horizontal origin.
	 */
	private static void scrollY(int delta) {
		int oldOffset = scrollOffsetY;
		scrollOffsetY += delta;
		if (scrollOffsetY >= tileH) {
			scrollOffsetY -= tileH;
			drawScrollColumn(scrollY + tileH, oldOffset, tileH - oldOffset);
			drawScrollColumn(scrollY + tileH + (tileH - oldOffset), 0, scrollOffsetY);
			return;
		}
		if (scrollOffsetY < 0) {
			scrollOffsetY += tileH;
			drawScrollColumn(scrollY + delta, scrollOffsetY, tileH - scrollOffsetY);
			drawScrollColumn(scrollY + delta + tileH - scrollOffsetY, 0, oldOffset);
			return;
		}
		if (delta > 0) {
			drawScrollColumn(scrollY + tileH, oldOffset, delta);
			return;
		}
		drawScrollColumn(scrollY + delta, oldOffset + delta, -delta);
	}

	private static void drawScrollColumn(int y, int offsetY, int height) {
		if (height == 0)
			return;
		queueDraw(scrollX, y, scrollOffsetX, offsetY, tileW - scrollOffsetX, height);
		if (scrollOffsetX != 0)
			queueDraw(scrollX + (tileW - scrollOffsetX), y, 0, offsetY, scrollOffsetX, height);
	}

	/**
	 * At most 8 requests fit, which matches the worst case of one frame: two wrapped strips on
	 * each axis, each split in two.
	 */
	private static void queueDraw(int x, int y, int left, int top, int width, int height) {
		int index = drawQueueCount * 6;
		drawQueue[index++] = x;
		drawQueue[index++] = y;
		drawQueue[index++] = left;
		drawQueue[index++] = top;
		drawQueue[index++] = width;
		drawQueue[index] = height;
		drawQueueCount++;
	}

	/**
	 * The count is reset only by scrollTo and setScroll, so until one of them runs, every paint
	 * redraws the same regions.
	 */
	private static void flushDrawQueue() {
		int index = 0;
		for (int i = 0; i < drawQueueCount; i++) {
			drawTileRegion(drawQueue[index++], drawQueue[index++], drawQueue[index++], drawQueue[index++],
					drawQueue[index++], drawQueue[index++], backBuffer.getGraphics());
		}
	}

	/**
	 * Unwraps the ring buffer by copying its four quadrants to the screen around the offset point.
	 */
	private static void drawScrollBuffer(Graphics g) {
		int w = 132 - scrollOffsetX;
		int h = 176 - scrollOffsetY;
		if (w > 0 && h > 0)g.drawRegion(backBuffer, scrollOffsetX, scrollOffsetY, w, h, 0, 0, 0, 0);
		if (scrollOffsetX > 0 && h > 0)g.drawRegion(backBuffer, 0, scrollOffsetY, scrollOffsetX, h, 0, 132 - scrollOffsetX, 0, 0);
		if (w > 0 && scrollOffsetY > 0)g.drawRegion(backBuffer, scrollOffsetX, 0, w, scrollOffsetY, 0, 0, 176 - scrollOffsetY, 0);
		if (scrollOffsetX > 0 && scrollOffsetY > 0)g.drawRegion( backBuffer, 0, 0, scrollOffsetX, scrollOffsetY, 0, 132 - scrollOffsetX, 176 - scrollOffsetY, 0);
	}

	/**
	 * Redraws only the exposed strips while the move on each axis stays below the buffer size. The
	 * first call, or a jump of a whole screen or more, redraws everything through setScroll.
	 */
	private static void scrollTo(short x, short y) {
		if (firstScroll) {
			setScroll(x, y);
			firstScroll = false;
			return;
		}
		drawQueueCount = 0;
		int dx;
		if ((dx = x - lastScrollX) > -tileW && dx < tileW) {
			if (dx != 0)
				scrollX(dx);
			scrollX = x;
			lastScrollX = x;
			int dy;
			if ((dy = y - lastScrollY) > -tileH && dy < tileH) {
				if (dy != 0)
					scrollY(dy);
				scrollY = y;
				lastScrollY = y;
				return;
			}
			setScroll(x, y);
			return;
		}
		setScroll(x, y);
	}

	/**
	 * Resumes music for the screen shown when the canvas comes back, but not on the pause screen
	 * or with sound off.
	 */
	public final void showNotify() {
		if (!soundEnabled || screenId == 14)
			return;
		if (screenId == 5 && worldType != 1 && worldType != 6)
			playMusic(0);

		if (screenId == 7) {
			playMusic(2);
		}

		if (screenId == 6) {
			playMusic(1);
		}

		if (screenId == 13)
			playMusic(0);
	}

	/**
	 * An interruption during play opens the pause menu unless the battle menu is up. The player is
	 * released, so the next playMusic builds a new one.
	 */
	public final void hideNotify() {
		if (screenId == 2) {
			if (!showDialog) {
				returnScreen = 2;
				setScreen(14);
			}
		}
		clearKeys();
		stopMusic();
		musicPlayer = null;
		currentTrack = -1;
	}

	public static void vibrate() {
		if (!vibrationEnabled)
			return;

		Display display = Display.getDisplay(HPMIDlet.instance);
		display.vibrate(400);

	}

	/**
	 * Does nothing while the canvas is hidden. The menu track is not restarted within 76 s if it
	 * is already current. A new track builds a Player from the cached bytes. Repeating track 0, 1
	 * or 2 rewinds it by deallocating and prefetching again, while repeating track 3 only calls
	 * start again.
	 */
	public static void playMusic(int track) {
		if (!(Display.getDisplay(HPMIDlet.instance)).getCurrent().isShown())
			return;
		if (soundEnabled && track < 4) {
			if (track == 0 && currentTrack == 0) {
				if (System.currentTimeMillis() - lastMenuMusicTime <= 76000L) {
					return;
				}
			}
			if (track == 0) {
				lastMenuMusicTime = System.currentTimeMillis();
			}
			if (musicPlayer != null && currentTrack != track) {
				stopMusic();
			}
			try {
				if (currentTrack != track) {
					musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[track]),
							"audio/midi");
					musicPlayer.realize();
					musicPlayer.prefetch();
				} else if (track < 3) {
					musicPlayer.stop();
					musicPlayer.deallocate();
					musicPlayer.realize();
					musicPlayer.prefetch();
				}
				musicPlayer.start();
				currentTrack = track;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops, releases and closes the player and clears currentTrack so the next playMusic builds a
	 * new one.
	 */
	private static void stopMusic() {
		if (musicPlayer == null) {
			return;
		}
		try {
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
			musicPlayer = null;
			currentTrack = -1;
			System.gc();
		} catch (Exception exception) {
		}
	}
}
