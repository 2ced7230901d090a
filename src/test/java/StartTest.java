import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 1: MicroEmulator starts HPMIDlet; the publisher logo (18), the second logo (21), then the language menu (19);
// target/harry.jad has no Link-Mode: the main menu has no More games (MenuTest's JAD has it).
public class StartTest {
	@Test
	public void logosThenLanguageMenu() throws Exception {
		Play.start();
		// Drops the first -1 and a 0 that may or may not be seen before the first logo.
		assertEquals("18 21 19 ", Play.screens.toString().replaceFirst("^-1 (0 )?", ""));
		assertEquals(GameCanvas.menuMain, GameCanvas.currentMenu);
		Play.toMainMenu(0);
		assertArrayEquals(new int[] { -1, 11, 14, 16, 15, 18 }, GameCanvas.currentMenu);
	}
}
