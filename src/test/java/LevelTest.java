import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
	// Job 8: a level loads and the hero walks
	@Test
	public void levelSixLoadsAndTheHeroWalks() throws Exception {
		Play.level(6);
		assertEquals(5, GameCanvas.worldType);
		int x = GameCanvas.hero.tileX;
		Play.hold(Play.RIGHT, 400);
		assertTrue(GameCanvas.hero.tileX > x);
	}
}
