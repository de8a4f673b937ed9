/*
 * The MIDlet: creates the game screen on the first start and shows it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	protected void startApp() {
		if (AppHolder.game == null) {
			AppHolder.midlet = this;
			AppHolder.game = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(AppHolder.game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
