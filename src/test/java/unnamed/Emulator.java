package unnamed;

/** Starts MicroEmulator's headless device once, so that lcdui images and record stores work in tests. */
final class Emulator {
	private static boolean started;

	static synchronized void device() {
		if (!started) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system" });
			started = true;
		}
	}
}
