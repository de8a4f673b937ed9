/*
 * Superclass of GameScreen: the full-screen canvas with the state and helpers shared by the game's
 * classes. It holds the screen size, random numbers, the key flags, the script runner's lines and
 * position, the script-variable table, the data tables read from lg.pak (items, equipment, skills,
 * battle figures, map sprites) with their readers, the settings, the music, and the drawing helpers
 * for images, text and panels.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class GameBase extends Canvas {
	static int screenWidth = 240;
	static int screenHeight = 320;
	/** The map view's size in pixels, for the on-screen test of map sprites. */
	static int viewWidth = 240;
	static int viewHeight = 320;
	static Random random = new Random();
	/** Panel background colour, changed on the settings page. */
	static int colorRed = 222;
	static int colorGreen = 214;
	static int colorBlue = 198;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** Line step of the purchase texts. */
	static int lineHeight = 20;
	/** Outline colour of the purchase texts. */
	static int textOutline = 0xf0e6c8;
	static int borderColor = 0x000000;
	static int highlightColor = 0xffff00;
	static int accentColor = 0xffff00;
	static int alertColor = 0xff3c3c;
	static int hintColor = 0x00ff00;
	static int noticeColor = 0xffffff;
	static int titleColor = 0xffc800;
	/** Frames of the panel border: corner, top edge, side edge and the rest, as the battle HUD draws them. */
	static Image[] panelFrame;
	/** Frames of the falling title particles. */
	static Image[] roundTiles;
	/** Milliseconds a frame of the game loop takes. */
	static int frameDelay = 60;
	static int[] pixelBuffer;
	static int stepCounter;

	/** True while work is in progress that keys and the loop must wait for. */
	static boolean busy;
	/** While set, keys are dropped except on the pause screen. */
	static boolean inputBlocked;
	/** Ticks for which keys stay locked after a choice. */
	static int keyLock;
	/** The game thread runs while this is set. */
	static boolean running;
	static boolean ready;
	/** Direction keys held down. */
	static boolean moveUp;
	static boolean moveDown;
	static boolean moveLeft;
	static boolean moveRight;
	/** Frames since the game loop started. */
	int tickCount;
	/** Set when the game comes back from the pause screen. */
	boolean resumed;
	/** Width in pixels of one shade step of the colour bars on the settings page. */
	int barStep = 5;

	/** Script runner: 3 runs a line a frame, 4 waits for the screen, 5 is idle. */
	static int scriptState = 5;
	/** Lines of the script being run. */
	static Vector scriptLines = new Vector();
	/** Index of the line being run. */
	static int scriptIndex;
	static int scriptPos;
	/** First line of the current choice block, 0 when none. */
	static int selectStart;
	/** Script of the event that starts when the player enters the map; "" when none. */
	static String pendingEvent = "";

	/**
	 * Names of the script variables: the level unlock (ark3), the party members who joined (R1 to
	 * R5), the sea-monster fight (ark310) and the variables and choice events of the scripts.
	 */
	static String[] varNames = { "ark3", "ark310", "R1", "R2", "R3", "R4", "R5", "gold", "talked", "quest",
			"choice", "count", "door", "boss", "shop", "chest" };
	/** Number of script variables, saved with the game. */
	static int varCount = varNames.length;
	static int[] varValues = new int[varCount];

	static Vector recordList;
	static Vector cacheList = new Vector();
	static int hintCode;
	static int subMode;
	static int menuIndex;
	static int pendingIndex = -1;

	static String backgroundMusic = "/start.mid";
	static final Music soundPlayer = new Music();

	/** Tables from lg.pak: bytes 0-1 hold the record count, byte 2 the columns, then a big-endian int a field. */
	static byte[] drugData;
	static byte[] equipData;
	static byte[] skillData;
	static byte[] figureSpriteData;
	static byte[] npcSpriteData;
	static String[] drugNames;
	static String[] drugInfo;
	static String[] equipNames;
	static String[] equipInfo;
	static String[] skillNames;
	static String[] skillEffects;
	static String[] skillInfo;
	static String[] figureSpriteNames;
	static String[] figureSpriteInfo;
	static String[] npcSpriteNames;
	static String[] npcSpriteInfo;

	/** Plays one music file at a time at the volume of the settings (Config.volume). */
	static final class Music {
		private Player player;

		void play(String name) {
			stop();
			try {
				InputStream in = GameBase.class.getResourceAsStream(name);
				if (in == null) {
					return;
				}
				player = Manager.createPlayer(in, "audio/midi");
				player.setLoopCount(-1);
				player.realize();
				setVolume(Config.volume);
				player.start();
			} catch (Exception e) {
				player = null;
			}
		}

		void stop() {
			if (player != null) {
				try {
					player.stop();
				} catch (Exception e) {
				}
				player.close();
				player = null;
			}
		}

		void setVolume(int level) {
			if (player != null) {
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(level);
				}
			}
		}
	}

	static void playMusic(String name) {
		backgroundMusic = name;
		soundPlayer.play(name);
	}

	/** Plays music number n, the file "/n.mid". */
	static void playMusic(int n) {
		playMusic("/" + n + ".mid");
	}

	static void stopMusic() {
		soundPlayer.stop();
	}

	/** Stops the music and frees what can be collected. */
	static void releaseResources() {
		stopMusic();
		System.gc();
	}

	static void flushCaches() {
		cacheList.removeAllElements();
	}

	/** Lets go of the direction keys. */
	static void clearMoveKeys() {
		moveUp = moveDown = moveLeft = moveRight = false;
	}

	/** Lets go of the direction keys and unblocks input. */
	static void clearInput() {
		clearMoveKeys();
		inputBlocked = false;
	}

	/** Drops the script being run. */
	static void clearScript() {
		scriptLines.removeAllElements();
		scriptIndex = 0;
		scriptState = 5;
	}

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

	/** Reads field column of record id of a table; 0 outside the table. */
	private static int tableField(byte[] table, int id, int column) {
		if (table == null || id < 0) {
			return 0;
		}
		int count = (table[0] << 8) | (table[1] & 0xff);
		int columns = table[2] & 0xff;
		if (id >= count || column < 0 || column >= columns) {
			return 0;
		}
		int at = 3 + (id * columns + column) * 4;
		return (table[at] << 24) | ((table[at + 1] & 0xff) << 16) | ((table[at + 2] & 0xff) << 8) | (table[at + 3] & 0xff);
	}

	/** A field of the item table (drugs.arm). */
	static int itemData(int id, int column) {
		return tableField(drugData, id, column);
	}

	/** A field of the equipment table (doo.arm). */
	static int equipData(int id, int column) {
		return tableField(equipData, id, column);
	}

	/** A field of the skill table (g.ski). */
	static int skillValue(int skill, int column) {
		return tableField(skillData, skill, column);
	}

	/** A field of the battle figure table (f.spr): heroes 0 to 5, monsters from 6. */
	static int readStat(int id, int column) {
		return tableField(figureSpriteData, id, column);
	}

	/** Index of a script variable, -1 when there is none of that name. */
	static int varIndex(String name) {
		for (int i = 0; i < varNames.length; i++) {
			if (varNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Value of a script variable, 0 when there is none of that name. */
	static int getVar(String name) {
		int index = varIndex(name);
		return index < 0 ? 0 : varValues[index];
	}

	/** The number in text, 0 when it is none. */
	static int parseNumber(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Part n (from 1) of text cut at separator; "" past the last part. */
	static String splitPart(String text, int n, String separator) {
		int start = 0;
		for (int i = 1; i < n; i++) {
			int next = text.indexOf(separator, start);
			if (next < 0) {
				return "";
			}
			start = next + separator.length();
		}
		int end = text.indexOf(separator, start);
		return end < 0 ? text.substring(start) : text.substring(start, end);
	}

	/** Fire, 5 and the left soft key confirm. */
	static boolean isConfirmKey(int key) {
		return key == 5 || key == 53 || key == 6;
	}

	/** True with a chance of percent in 10000. */
	static boolean chance(int percent) {
		return Math.abs(random.nextInt()) % 10000 < percent;
	}

	/** A random number from low to high, both included. */
	static int randomRange(int low, int high) {
		if (high <= low) {
			return low;
		}
		return low + Math.abs(random.nextInt()) % (high - low + 1);
	}

	/** Picks an index with a chance in proportion to its weight. */
	static int pickWeighted(int[] weights) {
		int total = 0;
		for (int i = 0; i < weights.length; i++) {
			total += weights[i];
		}
		if (total <= 0) {
			return 0;
		}
		int pick = Math.abs(random.nextInt()) % total;
		for (int i = 0; i < weights.length; i++) {
			if ((pick -= weights[i]) < 0) {
				return i;
			}
		}
		return weights.length - 1;
	}

	/** Packs two values into one int: the first in the high half, the second in the low half. */
	static int packRange(int high, int low) {
		return (high << 16) | (low & 0xffff);
	}

	/** Loads an image from the jar; null when it is missing. */
	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/** Cuts a strip into frames of width by height, row by row; null for no image. */
	static Image[] splitImage(Image image, int width, int height) {
		if (image == null) {
			return null;
		}
		int columns = Math.max(1, image.getWidth() / width);
		int rows = Math.max(1, image.getHeight() / height);
		Image[] frames = new Image[columns * rows];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = Image.createImage(image, (i % columns) * width, (i / columns) * height, width, height, 0);
		}
		return frames;
	}

	/** Breaks text into lines no wider than width, also at line breaks. */
	static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		if (text == null) {
			text = "";
		}
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			if (ch == '\r') {
				continue;
			}
			if (line.length() > 0 && font.stringWidth(line.toString() + ch) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(ch);
		}
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static int textWidth(String text, Font textFont) {
		return textFont.stringWidth(text);
	}

	static void drawImage(Graphics g, Image image, int x, int y) {
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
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
		drawText(g, text, x, y, color, outlineColor, outlined, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws text at the anchor (0 for its top left corner), outlined in outlineColor when outlined. */
	static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, boolean outlined, int anchor) {
		if (text == null) {
			return;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.setFont(font);
		if (outlined) {
			g.setColor(outlineColor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
