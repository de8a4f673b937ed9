/*
 * Superclass of GameScreen: the full-screen canvas with the state and helpers shared by the game's
 * classes (screen size, random numbers, images, text and panels, byte conversion).
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameBase extends Canvas {
	static int screenWidth = 240;
	static int screenHeight = 320;
	static Random random = new Random();
	/** Panel background colour, changed on the settings page. */
	static int colorRed = 222;
	static int colorGreen = 214;
	static int colorBlue = 198;

	/** Reads a big-endian int from the first four bytes. */
	static int bytesToInt(byte[] bytes) {
		return (bytes[0] << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}

	/** Decodes UTF-8 text from a part of a byte array. */
	static String bytesToString(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "UTF-8");
		} catch (Exception e) {
			return new String(data, offset, length);
		}
	}

	/** Loads an image from the jar; null when it is missing. */
	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/** Fills a panel in the panel colour, with a dark frame when framed. */
	static void drawPanel(Graphics g, int x, int y, int width, int height, boolean framed) {
		g.setColor(colorRed, colorGreen, colorBlue);
		g.fillRect(x, y, width, height);
		if (framed) {
			g.setColor(0x503c28);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
	}

	/** Draws text at its top left corner, outlined in outlineColor when outlined. */
	static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, boolean outlined) {
		if (outlined) {
			g.setColor(outlineColor);
			g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
