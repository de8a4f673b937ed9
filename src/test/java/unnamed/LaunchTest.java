package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void launchReachesTheTitleWithHelpAboutAndExit() throws Exception {
		Emulator.game();
		assertEquals(0, Emulator.state());
		Emulator.toTitle();
		assertEquals(0, Config.volume);
		// the title music plays (on a machine without a sound device the player starts silent)
		assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) field(GameBase.soundPlayer, "player")).getState());
		assertTrue(GameBase.drugNames.length > 0);

		// right moves to entry 2, help; the right soft key goes back
		Emulator.press(4);
		Emulator.press(4);
		Emulator.press(5);
		Emulator.waitState(6, 2000);
		assertTrue(((String[]) Emulator.get("helpLines")).length > 1);
		Emulator.press(7);
		Emulator.waitState(3, 2000);

		Emulator.press(4);
		Emulator.press(5);
		Emulator.waitState(7, 2000);
		Emulator.press(7);
		Emulator.waitState(3, 2000);

		// left from about: help, then wraps past the skipped entry 4 to exit
		Emulator.press(3);
		Emulator.press(3);
		Emulator.press(3);
		Emulator.press(3);
		assertEquals(5, ((Integer) Emulator.get("titleIndex")).intValue());
		javax.microedition.midlet.MIDlet midlet = AppHolder.midlet;
		Emulator.press(5);
		Emulator.waitUntil("the MIDlet stays", () -> midlet != org.microemu.MIDletBridge.getCurrentMIDlet());
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
