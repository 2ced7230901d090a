import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 15: level 6 (three Death Eaters) and level 7 (Death Eaters entering along routes, Bellatrix, the gargoyle).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * Polls every 2 ms and fails after 120 s of wall-clock time.
	 */
	static void until(String what, BooleanSupplier ok) throws Exception {
		for (long end = System.currentTimeMillis() + 120000; !ok.getAsBoolean(); Thread.sleep(2))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	static void tp(int x, int y) {
		PlayerCharacter h = GameCanvas.hero;
		// posX and posY are the place << 6. Both are set, so the fixed point agrees with the pixel
		// place.
		h.posX = (h.tileX = x) << 6;
		h.posY = (h.tileY = y) << 6;
	}

	static Enemy enemy(int i) {
		return (Enemy) GameCanvas.actorGroups[5][i];
	}

	static void start(int level) throws Exception {
		Play.start();
		if (GameCanvas.screenId != 19 && GameCanvas.screenId != 13)
			Play.press(Play.SOFT_RIGHT);
		if (GameCanvas.screenId == 14)
			Play.pick(94, Play.FIRE);
		GameCanvas.saveBuffer = new byte[1024]; // no checkpoint
		Play.level(level);
	}

	// standing still near enemies on screen, the hero aims at the nearest and casts
	@Test
	public void a_levelSixEndsWhenEveryEnemyIsBeaten() throws Exception {
		start(6);
		until("the first falls", () -> enemy(0).hp <= 0);
		tp(125, 147);
		until("the second", () -> enemy(1).hp <= 0);
		tp(210, 99);
		until("level complete", () -> GameCanvas.screenId == 6);
		// All three Death Eaters are counted as beaten.
		assertEquals(3, GameCanvas.statCounters[13]);
	}

	@Test
	public void b_spellsHurtTheHeroOwlsHealHimAndNoHealthIsGameOver() throws Exception {
		start(6);
		// While walking he does not cast, so the enemies get to hit him.
		Play.display().keyPressed(Play.LEFT); // walking (into the wall), he does not cast
		until("hurt", () -> GameCanvas.hero.hp < 100);
		Play.display().keyReleased(Play.LEFT);
		int hp = GameCanvas.hero.hp;
		tp(126, 160);
		Play.hold(Play.DOWN, 60); // onto the owl at (10,14)
		until("healed", () -> GameCanvas.statCounters[14] == 1);
		assertTrue(GameCanvas.hero.hp > hp);
		// 10 hp is little enough that the next hits end the game.
		GameCanvas.hero.hp = 10;
		Play.display().keyPressed(Play.DOWN); // against the wall
		until("game over", () -> GameCanvas.screenId == 7);
		Play.display().keyReleased(Play.DOWN);
	}

	@Test
	public void c_levelSevenPlaysToItsEnd() throws Exception {
		start(7);
		Play.press(Play.SOFT_RIGHT);
		Play.type("7296"); // invulnerable
		Play.pick(92, Play.FIRE);
		until("the three enter and fall", () -> enemy(0).state == 17 && enemy(1).state == 17 && enemy(2).state == 17);
		tp(366, 99); // the guarded exit before Bellatrix is beaten: shut, but not for good
		Play.frames(10);
		// Still on row 99 and not in state 30 means the exit did not take him.
		assertTrue("still shut", GameCanvas.hero.tileY == 99 && GameCanvas.hero.state != 30);
		tp(255, 99);
		until("the gargoyle carries Bellatrix off", () -> enemy(4).state == 17 && enemy(3).carried == null);
		// The count is three beaten plus Bellatrix carried off; a carried enemy is counted like a
		// beaten one.
		assertEquals(4, GameCanvas.statCounters[13]);
		tp(366, 99); // the guarded exit again: open now
		until("in the alcove", () -> GameCanvas.hero.tileY == 219);
		tp(342, 219);
		until("level complete", () -> GameCanvas.screenId == 6);
	}
}
