/*
 * Sets level 4's patrols against the hero by teleporting him and polling the game's static fields
 * from the test thread. Each test calls start() for a fresh level, whatever screen the previous
 * test left. until() waits on a condition, tp() moves the hero, and walk() keeps a key down until
 * the game reacts. Most tests end with the hero caught (screen 7), and some with play still going
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 12 in level 4: Snape (route (13,11)<->(19,11)), Umbridge ((25,12)<->(31,12)), the chase's caretaker.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PatrolTest {
	static void until(String what, BooleanSupplier ok) throws Exception {
		// Returns at once if ok already holds; otherwise it polls every 2 ms and fails with the
		// message after 120 s.
		for (long end = System.currentTimeMillis() + 120000; !ok.getAsBoolean(); Thread.sleep(2))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	static void tp(int x, int y, int dir) {
		PlayerCharacter h = GameCanvas.hero;
		// posX is tileX shifted left by 6, so both have to change together: x 160 gives posX
		// 10240.
		h.posX = (h.tileX = x) << 6;
		h.posY = (h.tileY = y) << 6;
		h.dir = (byte) dir;
	}

	static Enemy enemy(int i) {
		// Group 5 holds the Enemy actors; the tests use index 0 as Snape, 1 as the caretaker and 2
		// as Umbridge.
		return (Enemy) GameCanvas.actorGroups[5][i];
	}

	// a fresh level 4 (no checkpoint), the hero walked out of the alcove where he starts hidden
	static void start() throws Exception {
		Play.start();
		// Any screen other than the language or main menu gets right soft; in play that opens the
		// pause menu (14), where 94 quits to the main menu.
		if (GameCanvas.screenId != 19 && GameCanvas.screenId != 13)
			Play.press(Play.SOFT_RIGHT);
		if (GameCanvas.screenId == 14)
			Play.pick(94, Play.FIRE);
		// Replaced before Play.level so the level loads with nothing stored.
		GameCanvas.saveBuffer = new byte[1024];
		Play.level(4);
		assertTrue(GameCanvas.hero.hidden);
		Play.hold(Play.RIGHT, 150);
		// The 150 ms hold starts the walk, and the wait ends once he stands still (state 0) at
		// tileY 75.
		until("out of the alcove", () -> GameCanvas.hero.tileY == 75 && GameCanvas.hero.state == 0);
		assertTrue(!GameCanvas.hero.hidden);
	}

	@Test
	public void a_patrolWalksItsRouteAndCatchesTheHeroInSight() throws Exception {
		start();
		// The start x is taken once; Snape counts as walking when he is more than 20 away from it.
		int x = enemy(0).tileX;
		until("Snape walks", () -> Math.abs(enemy(0).tileX - x) > 20);
		tp(160, 111, 3);
		// DOWN stays pressed until tileY passes 130 or the screen leaves play (2), so a catch
		// during the walk also ends it.
		walk(Play.DOWN, "short of the bushes", () -> GameCanvas.hero.tileY > 130 || GameCanvas.screenId != 2);
		until("caught", () -> GameCanvas.screenId == 7);
		assertEquals(0, GameCanvas.hero.hp);
		assertEquals(1, GameCanvas.statCounters[8]);
	}

	@Test
	public void b_hiddenHeroIsNotSeen() throws Exception {
		start();
		tp(90, 99, 3); // the cloak
		// Standing on the cloak shows its message; left soft closes it, and after the pickup FIRE
		// puts the cloak on.
		until("its message", () -> GameCanvas.screenId == 10);
		Play.press(Play.SOFT_LEFT);
		until("done picking up", () -> GameCanvas.hero.state == 0);
		Play.press(Play.FIRE);
		assertTrue(GameCanvas.hero.hidden);
		tp(198, 135, 3);
		// Snape comes within 3 of x 198, the hero's column; 30 frames later play still goes on and
		// hp is full.
		until("Snape walks through him", () -> Math.abs(enemy(0).tileX - 198) < 3);
		Play.frames(30);
		assertEquals(2, GameCanvas.screenId);
		assertEquals(100, GameCanvas.hero.hp);
	}

	@Test
	public void c_itemHoldsThePatrolThatCaresForIt() throws Exception {
		start();
		GameCanvas.hero.firstItemCount = 2; // as if picked up at (25,9)
		Enemy umbridge = enemy(2);
		tp(354, 39, 3); // near enough for her to move, out of her sight
		// Waits until she walks (state 0) east (dir 0) past 340, so the next tp lands the hero
		// behind her.
		until("Umbridge walks away east", () -> umbridge.state == 0 && umbridge.dir == 0 && umbridge.tileX > 340);
		tp(306, 147, 0); // behind her, on her route
		// itemKind 67 means the aim is on her; FIRE uses the item, and she stops in state 8.
		until("aimed at her", () -> GameCanvas.hero.itemKind == 67);
		Play.press(Play.FIRE);
		until("held by the item", () -> umbridge.state == 8);
		Play.frames(20);
		assertEquals("sees nothing while held, though he stands before her", 2, GameCanvas.screenId);
		until("done with it, she sees him", () -> GameCanvas.screenId == 7);
		assertEquals(1, GameCanvas.statCounters[7]);
		// No listener of kind 67 remains once she has finished with the item.
		assertEquals(0, GameCanvas.countListeners(67));
	}

	@Test
	public void d_chaseFailedSendsTheCaretakerAlongHisRoute() throws Exception {
		start();
		Enemy filch = enemy(1);
		// The caretaker waits in state 1 until the chase fails.
		assertEquals(1, filch.state);
		tp(330, 51, 0);
		until("the chase", () -> GameCanvas.chaseMode);
		// The chase crane is found by kind 6, not by its index in group 2.
		for (int i = 0; i < GameCanvas.actorGroups[2].length; i++)
			if (((Crane) GameCanvas.actorGroups[2][i]).kind == 6)
				((Crane) GameCanvas.actorGroups[2][i]).timer = 1; // its 15 s are up
		until("the caretaker comes and catches him", () -> GameCanvas.screenId == 7);
		// pathIndex 3 shows that he came along his route.
		assertEquals(3, filch.pathIndex);
		assertEquals(1, GameCanvas.statCounters[15]);
	}

	// the key stays down until the game shows what it is for
	static void walk(int key, String what, BooleanSupplier ok) throws Exception {
		// Unlike Play.hold, the key is released only once ok holds; the two frames after that let
		// the release take effect.
		Play.display().keyPressed(key);
		until(what, ok);
		Play.display().keyReleased(key);
		Play.frames(2);
	}

	@Test
	public void e_bushHidesTheHeroAStepOutOfItDoesNot() throws Exception {
		start();
		Enemy snape = enemy(0);
		PlayerCharacter h = GameCanvas.hero;
		// He must be walking east past 204, so the hero placed at 198 is behind him.
		until("Snape walks away east", () -> snape.state == 0 && snape.dir == 0 && snape.tileX > 204);
		tp(198, 146, 3); // behind him, just above the bushes of row 13
		walk(Play.DOWN, "in the bush", () -> h.showIcon);
		// Ends either when Snape walks west (dir 1) past 190 or when play is left.
		until("Snape walks back past him", () -> snape.dir == 1 && snape.tileX < 190 || GameCanvas.screenId != 2);
		Play.frames(10);
		assertEquals("not caught in the bush", 2, GameCanvas.screenId);
		assertEquals(100, GameCanvas.hero.hp);
		walk(Play.UP, "a step out of it", () -> !h.showIcon);
		until("caught", () -> GameCanvas.screenId == 7);
		assertEquals(1, GameCanvas.statCounters[8]);
	}

	@Test
	public void f_patrolThatSawTheHeroInvulnerableCatchesHimOnceHeIsNot() throws Exception {
		start();
		Play.press(Play.SOFT_RIGHT);
		// Code 7296 typed in the pause menu, then Resume: the hero is invulnerable from here on.
		Play.type("7296");
		Play.pick(92, Play.FIRE);
		Enemy snape = enemy(0);
		until("Snape walks", () -> snape.state == 0 && snape.tileX > 170 && snape.tileX < 226);
		int alarms = GameCanvas.statCounters[9];
		// Puts the hero 30 ahead of Snape in his walking direction, facing him (dir xor 1): Snape
		// at 200 going east puts him at 230.
		tp(snape.tileX + (snape.dir == 0 ? 30 : -30), snape.tileY, snape.dir ^ 1); // before him, in sight
		until("alarm", () -> snape.state == 3);
		long t = GameCanvas.elapsedMillis;
		// params[7] serves as his alarm time in ms; 500 more lets it run out while he is still in
		// state 3.
		until("its alarm time is over", () -> GameCanvas.elapsedMillis > t + snape.params[7] + 500);
		assertTrue(snape.state == 3 && GameCanvas.screenId == 2 && GameCanvas.hero.hp == 100);
		assertEquals(alarms + 1, GameCanvas.statCounters[9]);
		Play.press(Play.SOFT_RIGHT);
		// Typing the code again turns invulnerability off, and Snape, still alarmed, catches him.
		Play.type("7296");
		Play.pick(92, Play.FIRE);
		until("caught", () -> GameCanvas.screenId == 7);
		assertEquals(0, GameCanvas.hero.hp);
	}
}
