/*
 * Plays the main menu in French through the emulator's keys, in name order, so each test starts on
 * the main menu (screen 13) where the one before left it. The class setup copies the build's JAD
 * with a Link-Mode and a Link-URL added, points Play at the copy, and chooses a language. Tests a
 * to f all come back to screen 13. z_ ends the MIDlet, so it has to run last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Jobs 2-7 and 24, played in French from the main menu; the MIDlet starts from a JAD with the More games link
// (StartTest's, without it, has no More games).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void french() throws Exception {
		String jad = new String(Files.readAllBytes(Paths.get("target/harry.jad")), "UTF-8").trim();
		// Play.jad has to be set before Play.start, which launches with that path. Play.start
		// returns at once if HPMIDlet.instance is already set, so these properties are read only
		// if this class is the first in the JVM to start the MIDlet.
		Files.write(Paths.get(Play.jad = "target/link-test.jad"),
				(jad + "\nLink-Mode: 1\nLink-URL: http://localhost:9/\n").getBytes("UTF-8"));
		// Index 0 of each menu array holds -1, so toMainMenu steps down until menuIndex is 2, the
		// second language.
		Play.toMainMenu(1);
	}

	@Test
	public void a_languageLoadsItsStringsAndAssets() {
		assertEquals("Nouvelle partie", GameCanvas.getString(11));
		assertEquals(1, GameCanvas.savedLanguage);
		assertTrue(GameCanvas.loadFinished);
		assertNotNull(GameCanvas.binSprites[18]);
	}

	@Test
	public void b_mainMenuOffersNoLevelSelectYetAndTheJadsLink() throws Exception {
		// 12 (Select level) is absent because no level is unlocked yet, and 17 (More games)
		// appears because of the JAD's link.
		assertArrayEquals(new int[] { -1, 11, 14, 16, 15, 17, 18 }, GameCanvas.currentMenu);
		Play.pick(18, Play.FIRE);
		// Answering 112 to the exit question leaves the menu on screen 13 with the game loop still
		// running.
		Play.pick(112, Play.FIRE);
		assertEquals(13, GameCanvas.screenId);
		assertTrue(GameCanvas.running);
	}

	@Test
	public void c_optionsSwitchAndBackSavesThem() throws Exception {
		assertNotNull("menu music", GameCanvas.musicPlayer);
		Play.pick(14, Play.FIRE);
		Play.pick(104, Play.FIRE);
		assertNull("sound off stops the music", GameCanvas.musicPlayer);
		Play.pick(108, Play.FIRE);
		Play.pick(106, Play.FIRE);
		// The three flags are forced true and then reloaded, so their false values after
		// loadSaveRecords can only come from what leaving Options stored.
		Play.press(Play.SOFT_RIGHT);
		GameCanvas.soundEnabled = GameCanvas.vibrationEnabled = GameCanvas.hintsEnabled = true;
		GameCanvas.loadSaveRecords(true);
		assertFalse(GameCanvas.soundEnabled || GameCanvas.vibrationEnabled || GameCanvas.hintsEnabled);
		Play.pick(14, Play.FIRE);
		// Switching 104 back on keeps sound enabled for the tests after this one.
		Play.pick(104, Play.FIRE);
		assertEquals(0, GameCanvas.currentTrack);
		Play.press(Play.SOFT_RIGHT);
	}

	@Test
	public void d_helpAndAboutArePaged() throws Exception {
		Play.pick(15, Play.FIRE);
		assertEquals(16, GameCanvas.screenId);
		assertTrue(GameCanvas.pageTexts.length > 1);
		// DOWN turns the page, so pageIndex goes from 0 to 1.
		Play.press(Play.DOWN);
		assertEquals(1, GameCanvas.pageIndex);
		Play.press(Play.SOFT_RIGHT);
		Play.pick(16, Play.FIRE);
		assertEquals(17, GameCanvas.screenId);
		assertTrue(GameCanvas.pageTexts[0].indexOf("Version 1.0.0") >= 0);
		Play.press(Play.SOFT_RIGHT);
		assertEquals(13, GameCanvas.screenId);
	}

	@Test
	public void e_storyPagesBeforeLevelOne() throws Exception {
		// New game shows the story (screen 5) first, and right soft goes back to the main menu
		// instead of starting the level.
		Play.pick(11, Play.FIRE);
		assertEquals(5, GameCanvas.screenId);
		assertTrue(GameCanvas.pageTexts.length > 1);
		Play.press(Play.DOWN);
		assertEquals(1, GameCanvas.pageIndex);
		Play.press(Play.SOFT_RIGHT);
		assertEquals(13, GameCanvas.screenId);
	}

	@Test
	public void f_moreGamesWithTheJadsLink() throws Exception {
		Play.pick(17, Play.FIRE);
		assertEquals(20, GameCanvas.screenId);
		assertEquals("Link-Mode 1: the left soft key opens the link", 116, GameCanvas.leftKeyLabel);
		assertEquals("http://localhost:9/", HPMIDlet.linkUrl);
		Play.press(Play.SOFT_RIGHT);
		assertEquals(13, GameCanvas.screenId);
	}

	@Test
	public void z_exitYesEndsTheMidlet() throws Exception {
		Play.pick(18, Play.FIRE);
		// The loop polls every 10 ms until the emulator holds no context for the MIDlet, and fails
		// if 120 s pass first.
		Play.pick(111, Play.FIRE);
		for (long end = System.currentTimeMillis() + 120000; MIDletBridge.getMIDletContext(HPMIDlet.instance) != null; Thread.sleep(10))
			assertTrue("destroyed", System.currentTimeMillis() < end);
		assertFalse(GameCanvas.running);
	}
}
