/*
 * Holds the running MIDlet and its game screen for the classes that need them (the purchase task,
 * the menus) and ends the MIDlet.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AppHolder {
	static MIDlet midlet;
	static GameScreen game;

	static void exit() {
		midlet.notifyDestroyed();
	}
}
