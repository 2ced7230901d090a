import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.Headless;

// Job 1: MicroEmulator starts HPMIDlet; the publisher logo (18), the second logo (21), then the language menu (19).
public class StartTest {
	@Test(timeout = 30000)
	public void logosThenLanguageMenu() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "--propertiesjad", "target/harry.jad", "HPMIDlet" });
		StringBuffer seen = new StringBuffer();
		int last = -1;
		while (last != 19) {
			int screen = GameCanvas.screenId;
			if (screen != last)
				seen.append(screen).append(' ');
			last = screen;
			Thread.sleep(20);
		}
		assertEquals("18 21 19 ", seen.toString().replaceFirst("^0 ", ""));
		assertEquals(GameCanvas.menuMain, GameCanvas.currentMenu);
	}
}
