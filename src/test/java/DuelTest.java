import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 16 and 23: the duels of level 1 (easy, its win arms the door) and level 3 (normal).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest {
	/**
	 * Polls every 2 ms and fails after 120 s. A condition that already holds returns at once,
	 * without sleeping.
	 */
	static void until(String what, BooleanSupplier ok) throws Exception {
		for (long end = System.currentTimeMillis() + 120000; !ok.getAsBoolean(); Thread.sleep(2))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	// from the checkpoint at x (its line skipped) the hero walks into the duel: the bet menu
	static void enter(int level, int x) throws Exception {
		// start() does nothing once the MIDlet runs. Every test in this JVM shares one game, so
		// each test begins where the one before it (in name order) left off.
		Play.start();
		// Screen 7 is game over, where test c leaves the game. Fire there replays from the
		// checkpoint instead of loading the level again.
		if (GameCanvas.screenId == 7)
			Play.press(Play.FIRE); // again from the checkpoint
		else {
			// A new save buffer, so the level starts with no checkpoint kept from an earlier game.
			GameCanvas.saveBuffer = new byte[1024];
			Play.level(level);
			// The hero is placed only after the tour has given him back.
			until("the tour", () -> !GameCanvas.hero.frozen);
			PlayerCharacter h = GameCanvas.hero;
			// posX is tileX << 6. x 150 gives posX 9600. Both fields are set together so they
			// agree.
			h.posX = (h.tileX = x) << 6;
			h.posY = (h.tileY = 99) << 6;
		}
		// Reaching the checkpoint shows its line (screen 10), and soft left skips it.
		until("the checkpoint's line", () -> GameCanvas.screenId == 10);
		Play.press(Play.SOFT_LEFT);
		Play.hold(Play.RIGHT, 100);
		until("the bet menu", () -> GameCanvas.showDialog);
	}

	// as a player: takes stake `stake`, fires when the aim is on a lit bubble's centre (the last of 8 only once the
	// opponent has `hearts` charged) and at each spark the hero turns to
	static void play(int stake, int hearts, BooleanSupplier done) throws Exception {
		// 150 s for a whole duel, with a 1 ms poll so no turn of the aim is missed.
		for (long end = System.currentTimeMillis() + 150000; !done.getAsBoolean(); Thread.sleep(1)) {
			assertTrue("in time", System.currentTimeMillis() < end);
			PlayerCharacter h = GameCanvas.hero;
			if (GameCanvas.showDialog) {
				// Each DOWN moves the stake one item on. Stake 0 keeps the first, and fire takes
				// it.
				for (int i = 0; i < stake; i++)
					Play.press(Play.DOWN);
				Play.press(Play.FIRE);
			} else if (h.state == 19 || h.state == 16 && onBubble(2) && (h.hitsLanded < 6 || h.partner.charges >= hearts))
				Play.press(Play.FIRE);
		}
	}

	/**
	 * Requires the aim to be turning, locked on a bubble, and at the given score. Score 2 is what
	 * play() takes as a bubble's centre.
	 */
	static boolean onBubble(int score) {
		return PlayerCharacter.turnFlag && PlayerCharacter.lockDirection != 0 && PlayerCharacter.directionScore == score;
	}

	// fires (a miss: between bubbles) until a hint screen shows; pages through it
	static int hint(int score) throws Exception {
		// Screen 22 is the hint. The test fails if the aiming game (state 16) ends before one
		// shows.
		for (long end = System.currentTimeMillis() + 120000; GameCanvas.screenId != 22; Thread.sleep(1)) {
			assertTrue("a hint", System.currentTimeMillis() < end && GameCanvas.hero.state == 16);
			// Score 0 fires only while no bubble is under the aim, which is a miss.
			if (score == 0 ? PlayerCharacter.lockDirection == 0 : onBubble(score))
				Play.press(Play.FIRE);
		}
		// Read before paging, because paging leaves screen 22.
		int id = GameCanvas.cutsceneState;
		while (GameCanvas.screenId == 22)
			Play.press(Play.FIRE);
		return id;
	}

	@Test
	public void a_firstDuelShowsEachHintOnceAndSavesThem() throws Exception {
		Play.start();
		GameCanvas.hintsEnabled = true; // hints on, none seen yet
		GameCanvas.tutorialShown = GameCanvas.firstHintShown = GameCanvas.secondHintShown = GameCanvas.missHintShown = false;
		enter(1, 150);
		// The first id is followed by one id per stake.
		assertArrayEquals("easy: two stakes", new int[] { 60, 61, 62 }, GameCanvas.currentMenu);
		Play.press(Play.FIRE);
		// The three intro pages 51 to 53 show only because the flags were cleared above.
		for (int id = 51; id <= 53; id++) {
			assertEquals(id, GameCanvas.cutsceneState);
			Play.press(Play.FIRE);
		}
		until("the aiming game", () -> GameCanvas.hero.state == 16);
		// The miss hint (59) comes first. The other two (55, 57) come in either order, so the
		// second call aims at the score that gives the one not yet seen.
		assertEquals(59, hint(0));
		int first = hint(1);
		assertEquals(first == 55 ? 57 : 55, hint(first == 55 ? 2 : 1));
		// Cleared in memory, so the reload can set them only from what was saved.
		GameCanvas.tutorialShown = GameCanvas.firstHintShown = GameCanvas.secondHintShown = GameCanvas.missHintShown = false;
		GameCanvas.loadSaveRecords(true); // what a restart reads
		assertTrue(GameCanvas.tutorialShown && GameCanvas.firstHintShown && GameCanvas.secondHintShown && GameCanvas.missHintShown);
	}

	@Test
	public void b_duelIsWonAndItsLinksFire() throws Exception {
		// The last kind-15 crane wins. d is a final copy so the lambda can use it.
		Crane door = null;
		for (int i = 0; i < GameCanvas.actorGroups[2].length; i++)
			if (((Crane) GameCanvas.actorGroups[2][i]).kind == 15)
				door = (Crane) GameCanvas.actorGroups[2][i];
		Crane d = door;
		// The door stays at state 2 until the duel is won, then drops to 0.
		assertEquals(2, d.state);
		// Stake 1 with hearts 0: once six hits have landed, the hero fires at once.
		play(1, 0, () -> !GameCanvas.inBattle);
		assertEquals(0, GameCanvas.hero.partner.hp);
		until("the door armed", () -> d.state == 0);
		assertTrue(GameCanvas.statCounters[2] > 0 && GameCanvas.statCounters[3] > 0);
		// Still screen 2, because the saved flags stop any hint from showing again.
		assertEquals("no hint again", 2, GameCanvas.screenId);
	}

	@Test
	public void c_duelIsLostWhenTheHerosHealthIsGone() throws Exception {
		// Pause, then quit to menu, before the level is chosen again.
		Play.press(Play.SOFT_RIGHT);
		Play.pick(94, Play.FIRE);
		enter(3, 258);
		assertArrayEquals("normal: four stakes", new int[] { 60, 61, 62, 63, 64 }, GameCanvas.currentMenu);
		// The hero never fires here, so lost rounds alone take the 35 down to zero.
		GameCanvas.hero.hp = 35; // two lost rounds later
		Play.press(Play.FIRE);
		until("game over", () -> GameCanvas.screenId == 7);
	}

	@Test
	public void d_spellsThatMeetClashAndThePushHurtsTheLoser() throws Exception {
		enter(3, 258);
		Companion opponent = GameCanvas.hero.partner;
		// First round: it plays until a listener with id 65 is registered.
		play(0, 4, () -> GameCanvas.countListeners(65) > 0);
		until("the opponent pushes", () -> opponent.state == 3);
		int hp = opponent.hp;
		int heroHp = GameCanvas.hero.hp;
		// Ends on whichever side loses health first. The test needs the opponent to lose exactly
		// 20.
		play(0, 4, () -> opponent.hp < hp || GameCanvas.hero.hp < heroHp);
		assertEquals(hp - 20, opponent.hp);
	}
}
