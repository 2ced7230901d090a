/*
 * Plays the pause menu that right soft opens in play, checking each of its entries and the codes
 * typed while it is shown. Tests run in name order, and each one ends back on the main menu
 * (screen 13).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 20: right soft in play pauses: Resume, Restart level, Options, Help, Quit to menu; codes typed there.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@Test
	public void a_pauseMenuItems() throws Exception {
		Play.level(1);
		LevelTest.ready();
		// The hero moves down first, so Resume is checked against a changed tileY and Restart
		// against the start row 99.
		Play.hold(Play.DOWN, 100);
		int y = GameCanvas.hero.tileY;
		Play.press(Play.SOFT_RIGHT);
		assertArrayEquals(new int[] { -1, 92, 93, 14, 15, 94 }, GameCanvas.currentMenu);
		Play.pick(14, Play.FIRE);
		assertEquals("options", 104, GameCanvas.currentMenu[1]);
		Play.press(Play.SOFT_RIGHT);
		Play.pick(15, Play.FIRE);
		assertEquals("help", 16, GameCanvas.screenId);
		Play.press(Play.SOFT_RIGHT);
		Play.pick(92, Play.FIRE);
		assertTrue("resumed", GameCanvas.screenId == 2 && GameCanvas.hero.tileY == y);
		Play.press(Play.SOFT_RIGHT);
		Play.pick(93, Play.FIRE);
		LevelTest.ready();
		assertEquals("restarted", 99, GameCanvas.hero.tileY);
		Play.press(Play.SOFT_RIGHT);
		Play.pick(94, Play.FIRE);
		Play.waitFor(13);
	}

	// the hero, back in his room, then on the caretaker's tile in level 2 for a while
	static void caught() throws Exception {
		// Called with the pause menu open, so Resume comes first; 60 frames on the caretaker's
		// cell give him time to act.
		Play.pick(92, Play.FIRE);
		LevelTest.put(3, 3);
		Play.frames(5);
		Enemy caretaker = (Enemy) GameCanvas.actorGroups[5][0];
		// tileX / 12 gives the cell that LevelTest.put takes.
		LevelTest.put(caretaker.tileX / 12, caretaker.tileY / 12);
		Play.frames(60);
	}

	@Test
	public void b_codes() throws Exception {
		Play.level(2);
		LevelTest.ready();
		Play.press(Play.SOFT_RIGHT);
		// Reset to 0 so that the effect of 7173 shows as 6.
		GameCanvas.maxUnlockedLevel = 0;
		Play.type("7173");
		assertEquals("every level", 6, GameCanvas.maxUnlockedLevel);
		Play.type("7296");
		caught();
		assertTrue("invulnerable", GameCanvas.statCounters[9] > 0 && GameCanvas.screenId == 2 && GameCanvas.hero.hp == 100);
		Play.press(Play.SOFT_RIGHT);
		Play.type("7296");
		caught();
		assertEquals("caught", 7, GameCanvas.screenId);
		// FIRE leaves the caught screen and goes back into the level.
		Play.press(Play.FIRE);
		LevelTest.ready();
		Play.press(Play.SOFT_RIGHT);
		// Code 7134 ends the level at once, on screen 6.
		Play.type("7134");
		assertEquals("level done", 6, GameCanvas.screenId);
		Play.press(Play.SOFT_RIGHT);
		Play.waitFor(13);
	}
}
