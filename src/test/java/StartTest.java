import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 1: MicroEmulator starts HPMIDlet; the publisher logo (18), the second logo (21), then the language menu (19).
public class StartTest {
	@Test
	public void logosThenLanguageMenu() throws Exception {
		Play.start();
		assertEquals("18 21 19 ", Play.screens.toString().replaceFirst("^-1 (0 )?", ""));
		assertEquals(GameCanvas.menuMain, GameCanvas.currentMenu);
	}
}
