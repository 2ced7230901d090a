import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 19: a checkpoint (kind 5) saves; after a game over (pause code 9713) fire restarts there with the hero's
// place, facing and item counts, and the triggers as they were; right soft goes to the menu instead.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheckpointTest {
	static void gameOver() throws Exception {
		Play.press(Play.SOFT_RIGHT);
		Play.type("9713");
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
		assertTrue("at the checkpoint", h.tileX >= 132 && h.tileX < 156 && h.tileY == 51 && h.dir == 0);
		assertEquals(0, h.firstItemCount + h.secondItemCount);
		assertEquals("the checkpoint counts again", 0, h.lastAttackSlot);
		LevelTest.put(17, 4);
		Play.hold(Play.UP, 100);
		assertEquals("the items lie there again", 1, h.firstItemCount);
	}

	@Test
	public void b_rightSoftAfterAGameOverGoesToTheMenu() throws Exception {
		gameOver();
		Play.press(Play.SOFT_RIGHT);
		Play.waitFor(13);
	}
}
