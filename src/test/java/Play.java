import static org.junit.Assert.assertTrue;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless launcher (once a JVM) and plays it through its keys.
public class Play {
	/**
	 * The device's key codes. Digits are sent as their characters, so '1' is 49.
	 */
	static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
	static StringBuffer screens = new StringBuffer();
	static String jad = "target/harry.jad"; // the application properties the MIDlet starts with

	static synchronized void start() throws Exception {
		// One emulator per JVM.
		if (HPMIDlet.instance != null)
			return;
		Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "--propertiesjad",
				jad, "HPMIDlet" });
		int last = -1;
		// Records each new screen id, up to 120 s, until the language menu (19). StartTest checks
		// the sequence.
		for (long end = System.currentTimeMillis() + 120000; last != 19 && System.currentTimeMillis() < end; Thread.sleep(10))
			if (GameCanvas.screenId != last)
				screens.append(last = GameCanvas.screenId).append(' ');
		frames(2);
	}

	// the language menu, then the loading screen, then the main menu
	static void toMainMenu(int language) throws Exception {
		start();
		if (GameCanvas.screenId == 19) {
			// Item 0 is the menu's -1 title, so language i sits at index i + 1.
			for (int i = 0; i < 10 && GameCanvas.menuIndex != language + 1; i++)
				press(DOWN);
			press(SOFT_LEFT);
			waitFor(13);
		}
	}

	// a level (1-7) as a player reaches it: New game, the pause code 7173 (every level unlocked), Select level
	static void level(int n) throws Exception {
		toMainMenu(0);
		// Only until some run has unlocked everything (6).
		if (GameCanvas.maxUnlockedLevel < 6) {
			pick(11, FIRE);
			// Skips the story, then pauses in level 1 to type the code.
			press(SOFT_LEFT);
			press(SOFT_RIGHT);
			waitFor(14);
			type("7173");
			pick(94, FIRE);
			waitFor(13);
		}
		pick(12, FIRE);
		// Level n is string id 84 + n, so level 1 is 85.
		pick(84 + n, FIRE);
		// Level 1 shows its story (screen 5) first.
		if (GameCanvas.screenId == 5)
			press(SOFT_LEFT);
		while (GameCanvas.screenId == 10)
			press(SOFT_LEFT);
		waitFor(2);
	}

	// the key stays down for ms and at least two frames, and two frames pass after it is released
	static void hold(int key, int ms) throws Exception {
		DisplayAccess display = display();
		display.keyPressed(key);
		frames(2);
		Thread.sleep(ms);
		display.keyReleased(key);
		frames(2);
	}

	// n frames of the game loop (none once the MIDlet ends); the time limit only catches a hang
	static void frames(int n) throws Exception {
		int end = GameCanvas.frameCount + n;
		// Counts the game loop's own frames. It returns early once the MIDlet stops.
		for (long t = System.currentTimeMillis() + 120000; GameCanvas.running && GameCanvas.frameCount < end; Thread.sleep(5))
			assertTrue("frame " + end + " (at " + GameCanvas.frameCount + ")", System.currentTimeMillis() < t);
	}

	// the emulator's own key path to the current screen
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(HPMIDlet.instance).getDisplayAccess();
	}

	static void press(int key) throws Exception {
		hold(key, 0);
	}

	static void type(String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	// moves the menu's selection to the item that shows string id and picks it with key
	static void pick(int id, int key) throws Exception {
		// Up to 12 DOWNs. The assert fails if the id is never selected.
		for (int i = 0; i < 12 && GameCanvas.currentMenu[GameCanvas.menuIndex] != id; i++)
			press(DOWN);
		assertTrue("menu item " + id, GameCanvas.currentMenu[GameCanvas.menuIndex] == id);
		press(key);
	}

	static void waitFor(int screen) throws Exception {
		for (long end = System.currentTimeMillis() + 120000; GameCanvas.screenId != screen; Thread.sleep(10))
			assertTrue("screen " + screen + " (at " + GameCanvas.screenId + ")", System.currentTimeMillis() < end);
	}
}
