package unnamed;

import java.lang.reflect.Field;

/**
 * Starts the game MIDlet once in MicroEmulator's headless device (each test class runs in its own JVM)
 * and lets tests press keys, wait for screens and read the game's fields.
 */
final class Emulator {

	static synchronized GameScreen game() {
		if (AppHolder.game == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet" });
		}
		return AppHolder.game;
	}

	/** Presses and lets go of a key, as the phone reports it (negative codes for arrows and soft keys work too). */
	static void press(int key) {
		game().keyPressed(key);
		game().keyReleased(key);
		sleep(150);
	}

	static int state() {
		return ((Number) get("state")).intValue();
	}

	/** Waits until the game shows the screen, failing after the time given. */
	static void waitState(int state, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + " instead of " + state);
			}
			sleep(20);
		}
	}

	/** Goes from the logo through the sound prompt, cutscene and loading to the title menu. */
	static void toTitle() {
		game();
		waitState(1, 10000);
		press(7);
		waitState(3, 30000);
		sleep(1500);
	}

	static Object get(String name) {
		try {
			return field(name).get(game());
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			field(name).set(game(), value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(String name) {
		for (Class c = GameScreen.class; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
