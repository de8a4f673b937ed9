package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import payment.sms.SmsChecker;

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

	/** Waits until the game shows the screen, failing after the time given (half a minute at least, for a slow machine). */
	static void waitState(int state, long millis) {
		long end = System.currentTimeMillis() + Math.max(millis, 30000);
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

	/**
	 * New Game from the title, behind the licence: the SMS stand-in is set to paid and the offer's
	 * three messages are sent, then the new-game steps run /start.s to the village map.
	 */
	static void newGame() {
		if (AppHolder.game == null || state() < 3) {
			toTitle();
		}
		if (!((Boolean) get("isNpcNear")).booleanValue()) {
			SmsChecker.paid = true;
			press(5);
			waitState(100, 2000);
			for (int sent = 1; sent < 3; sent++) {
				press(6);
				sleep(300);
				waitState(100, 2000);
			}
			press(6);
			waitState(3, 3000);
		}
		press(5);
		waitState(124, 3000);
		waitState(11, 30000);
		idle();
	}

	/**
	 * A fresh party on the map by the game's own new-game steps of state 124 (a new game first when
	 * back on the title), then loadStep back to 0, as the map's loading leaves it, so that a later
	 * New Game runs every step.
	 */
	static void newGameSteps(int... steps) {
		if (state() == 3) {
			newGame();
		}
		for (int step : steps) {
			set("loadStep", (byte) step);
			call("newGameStep");
		}
		set("loadStep", (byte) 0);
	}

	/** Waits for the script to go idle. */
	static void idle() {
		long end = System.currentTimeMillis() + 30000;
		while (GameBase.scriptState != 5) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("script still running");
			}
			sleep(20);
		}
	}

	/** Calls a method of the game by reflection. */
	static Object call(String name, Object... args) {
		for (Class c = GameScreen.class; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(game(), args);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** Draws the current screen off-screen, so a fault in its drawing fails the test. */
	static void paints() {
		game().paint(Image.createImage(240, 320).getGraphics());
	}

	static Actor player() {
		return (Actor) get("player");
	}

	static int gold() {
		return ((Integer) get("gold")).intValue();
	}

	/** Holds a key down until the game shows the screen. */
	static void hold(int key, int state) {
		game().keyPressed(key);
		try {
			waitState(state, 8000);
		} finally {
			game().keyReleased(key);
		}
		sleep(150);
	}

	/** Holds up until the hero stands at pixel row y. */
	static void walkUp(int y) {
		game().keyPressed(1);
		long end = System.currentTimeMillis() + 30000;
		while (player().y > y && System.currentTimeMillis() < end) {
			sleep(5);
		}
		game().keyReleased(1);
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

	/** Waits until the game shows what is asked, failing after half a minute. */
	static void waitUntil(String what, java.util.function.BooleanSupplier shown) {
		long end = System.currentTimeMillis() + 30000;
		while (!shown.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
