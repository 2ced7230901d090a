import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 9, 10, 11, 13, 14, 17 and 18: the cranes of levels 1-5 as a player meets them (PatrolTest has the chase lost),
// and the block that the hero pushes.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TriggerTest {
	static PlayerCharacter h() {
		return GameCanvas.hero;
	}

	static void until(String what, BooleanSupplier ok) throws Exception {
		for (long end = System.currentTimeMillis() + 120000; !ok.getAsBoolean(); Thread.sleep(2))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	// the n-th crane of a kind in this level
	static Crane crane(int kind, int n) {
		for (int i = 0; i < GameCanvas.actorGroups[2].length; i++) {
			Crane c = (Crane) GameCanvas.actorGroups[2][i];
			// n counts down only over cranes of the wanted kind.
			if (c.kind == kind && n-- == 0)
				return c;
		}
		return null;
	}

	// level n from its start (no checkpoint kept from an earlier game), hints on
	static void level(int n) throws Exception {
		Play.start();
		// Leaves play or a line, then the pause menu, then level complete or game over, so any
		// earlier test's end will do.
		if (GameCanvas.screenId == 2 || GameCanvas.screenId == 10)
			Play.press(Play.SOFT_RIGHT);
		if (GameCanvas.screenId == 14)
			Play.pick(94, Play.FIRE);
		if (GameCanvas.screenId == 6 || GameCanvas.screenId == 7)
			Play.press(Play.SOFT_RIGHT);
		GameCanvas.saveBuffer = new byte[1024];
		GameCanvas.hintsEnabled = true;
		Play.level(n);
	}

	static void put(int tx, int ty) throws Exception {
		h().posX = (h().tileX = tx * 12 + 6) << 6;
		h().posY = (h().tileY = ty * 12 + 3) << 6;
		Play.frames(2);
	}

	// steps with key (0: waits) until ok; lines on the way (but the one awaited) are skipped
	static void walk(int key, String what, BooleanSupplier ok) throws Exception {
		// Up to 400 steps. A walk that never reaches ok fails with what.
		for (int i = 0; i < 400 && !ok.getAsBoolean(); i++)
			if (GameCanvas.screenId == 10)
				Play.press(Play.SOFT_LEFT);
			else if (key == 0)
				Play.frames(2);
			else
				Play.hold(key, 20);
		assertTrue(what, ok.getAsBoolean());
	}

	// the line on screen: string id | speaker << 24
	static int line() {
		// Keeps bits 0 to 15 and 24 to 31. 182 | 2 << 24 is 33554614.
		return AnimTable.frameData[GameCanvas.spellAnimIndex] & 0xff00ffff;
	}

	static void skipLines() throws Exception {
		until("lines", () -> GameCanvas.screenId == 10);
		while (GameCanvas.screenId == 10)
			Play.press(Play.SOFT_LEFT);
	}

	// fire as the aim turns onto a bubble, until hits() counts n
	static void aim(int n, java.util.function.IntSupplier hits) throws Exception {
		// At most 40 shots. It fails if hits() ends anywhere but n.
		for (int i = 0; i < 40 && hits.getAsInt() < n; i++) {
			until("aim on a bubble", () -> PlayerCharacter.lockDirection != 0 && PlayerCharacter.turnFlag);
			Play.press(Play.FIRE);
		}
		assertEquals(n, hits.getAsInt());
	}

	static boolean solid(int tx, int ty) {
		// True when findFreeTile returns an object for the 1 × 1 box at the tile's corner (tx ×
		// 12, ty × 12).
		return GameCanvas.findFreeTile(tx * 12, ty * 12, 1, 1, 1) != null;
	}

	@Test
	public void a_speechGoesOnByItselfDialogueWithFire() throws Exception {
		level(1);
		walk(Play.RIGHT, "Ron's speech", () -> GameCanvas.screenId == 10);
		assertEquals(182 | 2 << 24, line());
		until("timed: goes on by itself", () -> GameCanvas.screenId == 2);
		walk(Play.RIGHT, "dialogue 0", () -> GameCanvas.screenId == 10);
		assertEquals(130 | 1 << 24, line());
		Play.press(Play.FIRE);
		assertEquals(131 | 21 << 24, line()); // the hint line, no speaker
		Play.press(Play.FIRE);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void b_cameraLookShowsTheDoorGivesTheCameraBackThenCheckpointSaves() throws Exception {
		// Continues in level 1 from test a.
		walk(Play.RIGHT, "the look", () -> h().frozen);
		until("dialogue 3 with the door in view", () -> GameCanvas.screenId == 10);
		assertEquals(136 | 1 << 24, line());
		assertEquals(204, GameCanvas.camX);
		Play.press(Play.SOFT_LEFT); // skips both lines
		// The hero is back inside the camera's 132-wide view.
		until("back to the hero", () -> !h().frozen && GameCanvas.camX < h().tileX && h().tileX < GameCanvas.camX + 132);
		walk(Play.RIGHT, "checkpoint", () -> h().checkpointIndex == 0);
		assertEquals(166 | 21 << 24, line());
		Play.press(Play.FIRE);
	}

	@Test
	public void c_itemPickedUpPutDownAndPickedUpAgain() throws Exception {
		put(17, 5);
		walk(Play.UP, "the items", () -> h().secondItemCount > 0);
		until("picked up", () -> h().state == 0);
		assertEquals(1, h().firstItemCount);
		assertEquals(1, h().secondItemCount);
		Play.press(Play.FIRE);
		until("put down", () -> h().state == 0 && GameCanvas.countListeners(68) == 1);
		assertEquals(0, h().secondItemCount);
		Play.press(Play.FIRE);
		until("picked up again", () -> h().state == 0 && h().secondItemCount == 1);
		assertEquals(0, GameCanvas.countListeners(68));
	}

	@Test
	public void d_cameraTourThenWalkToPushesTheHeroBack() throws Exception {
		level(3);
		assertTrue(h().frozen);
		until("the tour reaches the east", () -> GameCanvas.camX > 240);
		until("the camera back and the hero free", () -> !h().frozen && GameCanvas.camX < 40);
		walk(Play.DOWN, "walk-to", () -> h().state == 31);
		skipLines();
		until("walked back", () -> h().state == 0);
		assertEquals(4, h().tileX / 12);
		assertEquals(7, h().tileY / 12);
		// A walk to his own tile must end with him standing.
		h().beginWalkTo(h().tileX, h().tileY); // a walk to where he stands ends there, the game goes on
		until("stands", () -> h().state == 0);
		Play.frames(2);
	}

	@Test
	public void e_statueOpensThePassageForFiveSeconds() throws Exception {
		Crane passage = crane(13, 0);
		assertTrue(solid(20, 8));
		put(17, 6);
		walk(Play.RIGHT, "the statue's hint", () -> GameCanvas.screenId == 10);
		assertEquals(173 | 4 << 24, line());
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		until("open", () -> passage.state == 1);
		// timer has counted since opening, so the clock minus it is the opening time.
		int opened = GameCanvas.statCounters[0] - passage.timer; // the level's clock (game ms) as it opened
		assertTrue(!solid(20, 8) && !solid(20, 9));
		until("closed", () -> passage.state == 0);
		int open = GameCanvas.statCounters[0] - opened;
		// About five seconds. The window allows for frame steps.
		assertTrue(open + " game ms", open > 4500 && open < 6500);
		assertTrue(solid(20, 8));
	}

	@Test
	public void f_leapFlightGateAndEndOfFlight() throws Exception {
		level(2);
		put(5, 8);
		walk(Play.DOWN, "dialogue 8 on the pad", () -> GameCanvas.screenId == 10 && line() == (146 | 5 << 24));
		skipLines();
		until("the mount flies from (12, 12)", () -> h().state == 26);
		Mover m = h().mover;
		assertTrue(Math.abs(m.tileX - 150) < 8 && m.tileY == 147); // it glides on
		// legs, each until the mount stops (or a crane takes it): left alone it glides east to the hedge; steered
		// west, up through the timed zone, east along the top wall into the gate; past the hedge down, east
		// along the wall under the end of flight (over the shut door), up into it. All the way it keeps to free
		// ground, in the field until the gate and in the north-east room after, and the level goes on.
		int[] legs = { 0, Play.LEFT, Play.UP, Play.RIGHT, Play.DOWN, Play.RIGHT, Play.UP };
		boolean timed = false;
		// x and y reset to -1 each leg, so every leg takes at least one step.
		for (int leg = 0, x = -1, y = -1; leg < legs.length; leg++, x = y = -1) {
			if (leg == 4) {
				assertEquals("the gate", 32, h().state);
				until("past the hedge", () -> h().state == 26 && GameCanvas.transitionOffset == 0);
				assertTrue(Math.abs(m.tileX - 294) < 8 && m.tileY == 51);
			}
			// A leg ends when the mount stops moving, leaves state 26, or, on leg 1, reaches tileX
			// 150.
			for (int i = 0; h().state == 26 && (m.tileX != x || m.tileY != y) && (leg != 1 || m.tileX > 150); i++) {
				x = m.tileX;
				y = m.tileY;
				assertTrue("inside the walls at " + x + ", " + y + " (leg " + leg + ")",
						i < 300 && Mover.fits(x, y) && (leg < 4 ? x < 240 : x > 240 && y < 120) && GameCanvas.screenId != 6);
				// The timed zone must be entered at some point.
				timed |= crane(11, 0).state == 1;
				if (legs[leg] == 0)
					Play.frames(4);
				else
					Play.hold(legs[leg], 20);
			}
		}
		assertTrue("the timed zone", timed);
		until("dialogue 9", () -> GameCanvas.screenId == 10);
		assertEquals(148 | 6 << 24, line());
		Play.press(Play.SOFT_LEFT);
		until("landed", () -> h().state == 0 && !h().riding && GameCanvas.transitionOffset == 0);
		assertEquals(0, crane(15, 0).state); // the door is armed
		// on foot from the landing: the door in the gap (29, 10), the south room, the carpet
		walk(Play.DOWN, "at the south wall", () -> h().tileY >= 114);
		walk(Play.LEFT, "the door", () -> h().frozen);
		until("open", () -> crane(15, 0).state == 2 && !solid(29, 10));
		walk(Play.DOWN, "through the door", () -> h().tileY > 150);
		walk(Play.LEFT, "level end, on foot", () -> GameCanvas.screenId == 6);
	}

	@Test
	public void g_exitsAndTheCloakHideTheHero() throws Exception {
		level(4);
		assertTrue(h().hidden);
		walk(Play.RIGHT, "exit variant 1", () -> h().state == 30);
		walk(0, "in the west room", () -> h().state == 0 && GameCanvas.transitionOffset == 0);
		assertTrue(!h().hidden && h().tileX == 42 && h().tileY == 75);
		put(6, 8);
		walk(Play.RIGHT, "the cloak", () -> h().canHide);
		until("dialogue 1", () -> GameCanvas.screenId == 10);
		assertEquals(132 | 2 << 24, line());
		skipLines();
		until("picked up", () -> h().state == 0);
		Play.press(Play.FIRE);
		assertTrue(h().hidden);
		Play.press(Play.FIRE);
		assertTrue(!h().hidden);
		Play.press(Play.FIRE);
		put(20, 11);
		walk(Play.RIGHT, "the portrait", () -> h().state == 30);
		walk(0, "in the north-east room", () -> h().state == 0 && GameCanvas.transitionOffset == 0 && GameCanvas.screenId == 2);
		assertTrue(!h().hidden && !h().canHide && h().tileX == 306 && h().tileY == 51);
	}

	@Test
	public void h_chaseWonWithSixHits() throws Exception {
		Crane chase = crane(6, 0);
		walk(Play.RIGHT, "the chase", () -> GameCanvas.chaseMode);
		aim(6, () -> chase.hits);
		until("won", () -> chase.state == 2 && !GameCanvas.chaseMode);
		assertEquals(-24, ((Bouncer) GameCanvas.actorGroups[8][0]).points[1]);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void i_hintLineSkippedWithHintsOff() throws Exception {
		level(5);
		// Restored in finally, because later tests expect hints on.
		GameCanvas.hintsEnabled = false; // Options: hints off
		try {
			put(3, 6);
			walk(Play.DOWN, "dialogue 2", () -> GameCanvas.screenId == 10);
			assertEquals(134 | 1 << 24, line());
			Play.press(Play.FIRE);
			assertEquals(2, GameCanvas.screenId);
		} finally {
			GameCanvas.hintsEnabled = true;
		}
	}

	@Test
	public void j_keyOneHopsAndLands() throws Exception {
		put(4, 3);
		Play.press(Play.LEFT); // faces the wall: the hop stops short of it
		Play.press('1');
		until("hopped", () -> h().state == 26);
		// One hop uses one jump.
		assertEquals(Mover.JUMPS - 1, h().mover.jumpsLeft);
		Play.press('1');
		assertTrue(h().state == 0 && !h().riding);
	}

	@Test
	public void k_potionInTimeWithItemsInHandArmsTheDoor() throws Exception {
		put(5, 3);
		walk(Play.RIGHT, "the items", () -> h().secondItemCount == 2);
		until("picked up", () -> h().state == 0);
		put(21, 8);
		Crane potion = crane(17, 0);
		walk(Play.RIGHT, "the potion", () -> potion.state == 1);
		skipLines();
		until("the aim", () -> potion.step == 200);
		aim(6, () -> potion.count); // fire scores, it does not put items down
		until("brewed", () -> potion.state == 2);
		assertEquals(2, h().secondItemCount);
		// Counter 5 is counter 4 in whole seconds. 23456 gives 23.
		assertTrue(GameCanvas.statCounters[4] > 20000 && GameCanvas.statCounters[5] == GameCanvas.statCounters[4] / 1000);
		until("dialogue 11", () -> GameCanvas.screenId == 10);
		assertEquals(152 | 3 << 24, line());
		skipLines();
		put(26, 8);
		walk(Play.RIGHT, "the door", () -> h().frozen);
		until("open", () -> crane(15, 0).state == 2 && !solid(28, 8));
		walk(Play.RIGHT, "level end", () -> GameCanvas.screenId == 6);
	}

	@Test
	public void l_potionTooSlowIsGameOver() throws Exception {
		level(5);
		put(21, 8);
		Crane potion = crane(17, 0);
		walk(Play.RIGHT, "the potion", () -> potion.state == 1);
		skipLines();
		until("the aim", () -> potion.step == 200);
		// left is the countdown at the aim's start.
		int left = potion.lastTime, at = GameCanvas.statCounters[0]; // the countdown and the level's clock (game ms)
		assertTrue(left + " ms left as the aim begins", left > 29000 && left <= 30000);
		until("game over", () -> GameCanvas.screenId == 7);
		// Countdown spent before the aim plus clock since then. For example, left 29800 and 29200
		// later gives 29400.
		int aimed = 30000 - left + GameCanvas.statCounters[0] - at;
		assertTrue(aimed + " game ms", aimed > 29000 && aimed < 31000);
	}

	// level 4: the block before the corridor's door (9, 11); a round lost lets it slide back and another round comes
	// once the hero has stepped away; pushed home (down) it arms the door, which opens as he stands before it
	@Test
	public void m_blockPushedHomeArmsTheDoorALostRoundIsTriedAgain() throws Exception {
		level(4);
		walk(Play.RIGHT, "out of the alcove", () -> h().state == 30);
		walk(0, "in the west room", () -> h().state == 0 && GameCanvas.transitionOffset == 0);
		Bouncer block = (Bouncer) GameCanvas.actorGroups[8][1];
		Crane door = crane(15, 0);
		put(6, 11);
		walk(Play.RIGHT, "a round", () -> h().state == 29 && h().controller == block);
		// points[1] / PUSH counts the pushes made.
		aim(2, () -> block.points[1] / Bouncer.PUSH);
		// 1 ends the round on the next tick.
		block.timeLeft = 1; // its 15 s are up
		until("lost: it slides back", () -> block.state == 0 && h().state == 0 && !GameCanvas.chaseMode);
		assertEquals(0, block.points[1]);
		// 108 is tile 9's left edge, the door's column.
		walk(Play.RIGHT, "no round before he steps away", () -> h().tileX >= 108);
		assertEquals(2, door.state);
		assertTrue(h().state != 29 && solid(10, 11));
		walk(Play.LEFT, "stepped away", () -> block.armed);
		walk(Play.RIGHT, "a round again", () -> h().state == 29);
		aim(6, () -> block.points[1] / Bouncer.PUSH);
		until("home", () -> block.state == 2 && door.state == 0 && h().state == 0);
		walk(Play.RIGHT, "the door", () -> h().frozen);
		until("open", () -> door.state == 2 && !solid(10, 11));
		walk(Play.RIGHT, "in the corridor", () -> h().tileX > 132);
	}
}
