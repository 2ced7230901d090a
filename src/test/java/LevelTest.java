import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 8, 21 and 22: the seven levels as a player plays them, level complete, Select level.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	// per level: a tile with floor to its right and up to the top wall whose edge stops the hero (y) below the HUD bar, then the tile
	// from which the key walks into the level end (level 5's end is walled in by its door: the hero starts in it)
	static final int[][] LEVELS = { { 2, 3, 36, 24, 8, Play.RIGHT }, { 6, 3, 36, 23, 13, Play.RIGHT },
			{ 4, 3, 36, 27, 8, Play.RIGHT }, { 4, 5, 60, 28, 15, Play.LEFT }, { 7, 3, 36, 29, 4, Play.DOWN },
			{ 3, 3, 36, 25, 8, Play.RIGHT }, { 2, 5, 36, 27, 18, Play.RIGHT } };

	// skips a long walk: the hero stands on tile (tx, ty)
	static void put(int tx, int ty) throws Exception {
		PlayerCharacter h = GameCanvas.hero;
		// Tiles are 12 units: +6 centres the hero across the tile and +3 sets him just below its
		// top. Tile (24, 8) gives tileX 294 and tileY 99.
		h.posX = (h.tileX = tx * 12 + 6) << 6;
		h.posY = (h.tileY = ty * 12 + 3) << 6;
		// Two frames let the game take up the new position.
		Play.frames(2);
	}

	// holds key in short steps (lines on the way are skipped, frozen moments waited out) until the screen is
	// screen, or (screen -1) until a checkpoint counts
	static void walk(int key, int screen) throws Exception {
		// With -1, any change from this remembered slot ends the walk.
		int slot = screen == -1 ? GameCanvas.hero.checkpointIndex : 0;
		// At most 100 steps of about 20 ms each, plus their frames.
		for (int i = 0; i < 100 && GameCanvas.screenId != screen
				&& (screen != -1 || GameCanvas.hero.checkpointIndex == slot); i++)
			if (GameCanvas.screenId == 10)
				Play.press(Play.SOFT_LEFT);
			else
				Play.hold(key, 20);
		// In the -1 form, the walk must have changed the checkpoint.
		assertTrue("walked to screen " + screen, screen == -1 ? GameCanvas.hero.checkpointIndex != slot
				: GameCanvas.screenId == screen);
	}

	// until the hero can be played: lines skipped, a camera tour and fades waited out, level 4's alcove left by its exit
	static void ready() throws Exception {
		// Up to 120 s (12000 × 10 ms) to reach play (2) or a line (10).
		for (int i = 0; i < 12000 && GameCanvas.screenId != 2 && GameCanvas.screenId != 10; i++)
			Thread.sleep(10);
		PlayerCharacter h = GameCanvas.hero;
		// A hidden hero is in level 4's alcove, and walking right takes him out by its exit.
		for (int i = 0; i < 300 && (GameCanvas.screenId != 2 || h.frozen || h.hidden || h.state != 0
				|| GameCanvas.transitionOffset != 0); i++)
			if (GameCanvas.screenId == 10)
				Play.press(Play.SOFT_LEFT);
			else if (h.hidden)
				Play.hold(Play.RIGHT, 20);
			else
				Play.frames(2);
	}

	@Test
	public void a_levelCompleteUnlocksAndSavesTheNextLevelThatSelectLevelPlays() throws Exception {
		Play.toMainMenu(0);
		// The game starts from 0, so the unlock seen below comes from this run.
		GameCanvas.maxUnlockedLevel = 0; // the record store may keep an earlier run's levels
		Play.pick(11, Play.FIRE);
		Play.press(Play.SOFT_LEFT);
		ready();
		put(24, 8);
		walk(Play.RIGHT, 6);
		// Finishing level 1 unlocks level index 1.
		assertEquals(1, GameCanvas.maxUnlockedLevel);
		GameCanvas.maxUnlockedLevel = 0;
		// Reloading the records shows whether the unlock was written.
		GameCanvas.loadSaveRecords(true);
		assertEquals("saved", 1, GameCanvas.maxUnlockedLevel);
		// Fire on level complete goes straight on to the next level (worldType 1).
		Play.press(Play.FIRE);
		ready();
		assertEquals(1, GameCanvas.worldType);
		Play.press(Play.SOFT_RIGHT);
		Play.pick(94, Play.FIRE);
		Play.pick(12, Play.FIRE);
		// Select level lists levels 1 and 2 (ids 84 + n), and no others yet.
		assertArrayEquals(new int[] { -1, 85, 86 }, GameCanvas.currentMenu);
		Play.pick(86, Play.FIRE);
		ready();
		assertEquals(1, GameCanvas.worldType);
		Play.press(Play.SOFT_RIGHT);
		Play.pick(94, Play.FIRE);
	}

	@Test
	public void b_everyLevelShowsTheHeroWhoWalksIsStoppedByWallsAndReachesTheEnd() throws Exception {
		for (int n = 1; n <= 7; n++) {
			// A row, for example level 1: put at (2, 3), the wall stops tileY at 36, and the end
			// is reached from (24, 8) walking RIGHT.
			int[] l = LEVELS[n - 1];
			Play.level(n);
			PlayerCharacter h = GameCanvas.hero;
			assertEquals(n - 1, GameCanvas.worldType);
			ready();
			// tileY + params[6] - camY must be at least 20, the height the message gives the HUD
			// bar.
			assertTrue("level " + n + ": at his start, below the HUD bar", h.tileY + h.params[6] - GameCanvas.camY >= 20);
			put(l[0], l[1]);
			Play.frames(40);
			assertTrue("level " + n + ": the camera shows the hero", h.visible && !h.hidden && GameCanvas.tileFlags != null);
			// The hero and the camera must both move right.
			int x = h.tileX, camX = GameCanvas.camX;
			Play.hold(Play.RIGHT, 20);
			Play.frames(10);
			assertTrue("level " + n + " walks", h.tileX > x && GameCanvas.camX > camX);
			Play.hold(Play.UP, 300);
			// The wall stops him at exactly this row, for example 36.
			assertEquals("level " + n + ": the wall", l[2], h.tileY);
			Play.frames(30);
			assertTrue("level " + n + ": below the HUD bar", h.tileY + h.params[6] - GameCanvas.camY >= 20);
			put(l[3], l[4]);
			walk(l[5], 6);
			// After levels 1 to 6, soft right leaves level complete for the menu.
			Play.press(n < 7 ? Play.SOFT_RIGHT : Play.FIRE); // after level 7, fire goes to the menu too
			Play.waitFor(13);
		}
	}

	// what the game draws, on its own thread: the tiles as the scroll buffer composes them (mode 0), the same after
	// the whole view is drawn again (1), or the HUD with the hero at half health (2). lcdui only in this class: it
	// loads once the emulator runs (LevelTest loads before)
	static class Screen implements Runnable {
		/**
		 * One pixel per view point, 132 × 176, row by row.
		 */
		int[] rgb = new int[132 * 176];
		int mode;

		static int[] draw(int mode) throws Exception {
			Screen s = new Screen();
			s.mode = mode;
			// run() goes on the display thread. Three frames are left for it before rgb is read.
			javax.microedition.lcdui.Display.getDisplay(HPMIDlet.instance).callSerially(s);
			Play.frames(3);
			return s.rgb;
		}

		public void run() {
			Image image = Image.createImage(132, 176);
			Graphics g = GameCanvas.screenGraphics;
			try {
				if (mode == 1) {
					// Scrolls to the camera again so the whole view is queued and flushed. Mode 0
					// keeps what scrolling composed piece by piece.
					GameCanvas.setScroll((short) GameCanvas.camX, (short) GameCanvas.camY);
					call("flushDrawQueue", null);
				}
				if (mode < 2)
					call("drawScrollBuffer", image.getGraphics());
				else {
					// Half of the full 100.
					GameCanvas.hero.hp = 50;
					// drawOverlay draws into screenGraphics, so it is pointed at the image and set
					// back after.
					GameCanvas.screenGraphics = image.getGraphics();
					call("drawOverlay", null);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			GameCanvas.screenGraphics = g;
			image.getRGB(rgb, 0, 132, 0, 0, 132, 176);
		}

		static void call(String name, Graphics g) throws Exception {
			// getDeclaredMethod finds the method whatever its access, and setAccessible lets
			// invoke call it. The null target means a static method.
			java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name,
					g == null ? new Class[0] : new Class[] { Graphics.class });
			m.setAccessible(true);
			m.invoke(null, g == null ? new Object[0] : new Object[] { g });
		}
	}

	@Test
	public void c_tilesScrolledInPiecesMatchTheWholeView() throws Exception {
		Play.level(2);
		ready();
		put(12, 4);
		// A loop right, down, left and up makes the buffer scroll in all four directions.
		Play.hold(Play.RIGHT, 150);
		Play.hold(Play.DOWN, 300);
		Play.hold(Play.LEFT, 200);
		Play.hold(Play.UP, 150);
		Play.frames(60); // the camera settles
		// Paused (screen 14) so the view holds still between the two draws.
		Play.press(Play.SOFT_RIGHT);
		Play.waitFor(14);
		int[] scrolled = Screen.draw(0);
		// Scrolled pieces must give exactly the pixels of a full redraw.
		assertArrayEquals(Screen.draw(1), scrolled);
		Play.pick(94, Play.FIRE);
	}

	// the health bar of worlds 5 and 6 is as long as its frame: the lost half shows red up to its end
	@Test
	public void d_healthBarShowsTheLostHealth() throws Exception {
		Play.level(6);
		ready();
		int[] hud = Screen.draw(2);
		// Row 8, x 37, which is 8 × 132 + 37 = 1093, lies in the full half. x 56 lies in the lost
		// half.
		assertEquals("health", 50453, hud[8 * 132 + 19 + 18] & 0xffffff);
		assertEquals("lost", 12910613, hud[8 * 132 + 19 + 37] & 0xffffff);
	}
}
