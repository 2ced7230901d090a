import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 19: a checkpoint (kind 5) saves; after a game over (pause code 9713) fire restarts there with the hero's
// place, facing and item counts, and the triggers as they were; right soft goes to the menu instead. Levels 3 and 5
// restart their heroes free and unseen; level 4's follows the portrait's arrival.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheckpointTest {
	static void gameOver() throws Exception {
		Play.press(Play.SOFT_RIGHT);
		Play.type("9713");
		// Screen 7 is the game-over screen.
		assertEquals(7, GameCanvas.screenId);
	}

	@Test
	public void a_fireRestartsFromTheCheckpointWithTheTriggersAsTheyWere() throws Exception {
		Play.toMainMenu(0);
		Play.pick(11, Play.FIRE); // New game: Select level would resume a checkpoint the record store keeps
		Play.press(Play.SOFT_LEFT);
		LevelTest.ready();
		LevelTest.put(10, 4);
		LevelTest.walk(Play.RIGHT, -1); // the camera looks at the door first, then checkpoint 0 (columns 11-12)
		LevelTest.ready();
		PlayerCharacter h = GameCanvas.hero;
		LevelTest.put(17, 4);
		Play.hold(Play.UP, 100); // into the items at (17, 3)
		assertEquals(1, h.firstItemCount);
		gameOver();
		Play.press(Play.FIRE);
		LevelTest.ready();
		// Columns 11-12 are 132..155 px at 12 px a tile. Facing 0 is right.
		assertTrue("at the checkpoint", h.tileX >= 132 && h.tileX < 156 && h.tileY == 51 && h.dir == 0);
		// The items were picked up after the checkpoint saved, so the restart has none.
		assertEquals(0, h.firstItemCount + h.secondItemCount);
		assertEquals("the checkpoint counts again", 0, h.checkpointIndex);
		LevelTest.put(17, 4);
		Play.hold(Play.UP, 100);
		assertEquals("the items lie there again", 1, h.firstItemCount);
	}

	/**
	 * This test starts no level; it relies on the name order running it after a_, in the level a_
	 * left.
	 */
	@Test
	public void b_rightSoftAfterAGameOverGoesToTheMenu() throws Exception {
		gameOver();
		Play.press(Play.SOFT_RIGHT);
		Play.waitFor(13);
	}

	// level 3: through the cracked wall (20, 8..9) while it is open, past checkpoint 0, the duel lost: the hero starts
	// again clear of the wall, closed again, and a step takes him east, to the duel
	@Test
	public void c_levelThreeRestartsEastOfTheCrackedWall() throws Exception {
		TriggerTest.level(3);
		LevelTest.ready();
		PlayerCharacter h = GameCanvas.hero;
		LevelTest.put(17, 7);
		TriggerTest.walk(Play.RIGHT, "the statue's hint", () -> GameCanvas.screenId == 10);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE); // beside the statue: the passage opens for 5 s
		TriggerTest.until("open", () -> !TriggerTest.solid(20, 8));
		TriggerTest.walk(Play.DOWN, "row 8", () -> h.tileY >= 99);
		LevelTest.walk(Play.RIGHT, -1);
		TriggerTest.walk(Play.RIGHT, "the duel", () -> GameCanvas.showDialog);
		loseDuel();
		Play.press(Play.FIRE);
		LevelTest.ready();
		int x = h.tileX;
		// 252 = 21 * 12 is the first pixel east of wall column 20. Rows 8-9 are 96..119 px.
		assertTrue(x + " clear of the wall", TriggerTest.solid(20, 8) && x - 5 >= 252 && h.tileY >= 99 && h.tileY < 120);
		Play.hold(Play.RIGHT, 20);
		assertTrue("a step east", h.tileX > x);
		TriggerTest.until("the duel again", () -> GameCanvas.showDialog);
		loseDuel();
	}

	// from the bet menu: the first round lost (hints paged through), game over
	static void loseDuel() throws Exception {
		// With 1 hp, the first lost round ends the duel.
		GameCanvas.hero.hp = 1;
		Play.press(Play.FIRE);
		// Hints are paged with fire on screen 22. The bound of 3000 keeps a stuck duel from
		// looping forever.
		for (int i = 0; i < 3000 && GameCanvas.screenId != 7; i++)
			if (GameCanvas.screenId == 22)
				Play.press(Play.FIRE);
			else
				Play.frames(2);
		assertEquals("lost", 7, GameCanvas.screenId);
	}

	// level 5: checkpoint 0 is out of Snape's sight: restarted there, the hero who stands still while Snape walks his
	// loop round ((6, 10) (15, 10) (15, 15) (6, 15)) is not seen
	@Test
	public void d_levelFiveRestartIsOutOfSnapesSight() throws Exception {
		TriggerTest.level(5);
		LevelTest.ready();
		LevelTest.walk(Play.DOWN, -1);
		gameOver();
		Play.press(Play.FIRE);
		LevelTest.ready();
		Enemy snape = (Enemy) GameCanvas.actorGroups[5][0];
		int alarms = GameCanvas.statCounters[9];
		// Leaving screen 2 also ends the wait, so the assert below reports a game over. pathIndex
		// 3 is (6, 15), the bottom's end.
		TriggerTest.until("along the bottom", () -> snape.pathIndex == 3 || GameCanvas.screenId != 2);
		TriggerTest.until("up the west side and on east", () -> snape.pathIndex == 1 || GameCanvas.screenId != 2);
		assertEquals("not seen", 2, GameCanvas.screenId);
		// No alarm was counted since the restart.
		assertEquals(alarms, GameCanvas.statCounters[9]);
	}

	// level 4: the portrait exit (to (25, 4)) shows the north-east room, no line on its closed fade; checkpoint 0
	// counts as he walks on towards the chase (column 26) and restores him there
	@Test
	public void e_levelFourPortraitShowsTheRoomAndTheCheckpointFollows() throws Exception {
		TriggerTest.level(4);
		LevelTest.ready();
		PlayerCharacter h = GameCanvas.hero;
		LevelTest.put(21, 10);
		TriggerTest.walk(Play.RIGHT, "the portrait", () -> h.state == 30);
		// The move is finished once he is back in state 0 and the fade offset is 0.
		TriggerTest.until("in the room", () -> GameCanvas.screenId != 2 || h.state == 0 && GameCanvas.transitionOffset == 0);
		assertEquals("no line on the fade", 2, GameCanvas.screenId);
		LevelTest.walk(Play.RIGHT, -1);
		gameOver();
		Play.press(Play.FIRE);
		LevelTest.ready();
		// Row 4 is 48..59 px, so 51 is on it. Column 26, where the chase starts, begins at 312 px.
		assertTrue(h.tileX + " between the arrival and the chase", h.tileX > 306 && h.tileX < 324 && h.tileY == 51);
		TriggerTest.walk(Play.RIGHT, "the chase", () -> GameCanvas.chaseMode);
	}
}
