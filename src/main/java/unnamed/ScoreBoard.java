/*
 * Plays a frame animation made of an .asp file and a .png strip: the .asp holds the frame width and
 * height, the number of frames and how many ticks each frame stays (big-endian shorts for the three
 * sizes, then one byte a frame); the strip holds the frames side by side.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreBoard {
	private Image strip;
	private int frameWidth;
	private int frameHeight;
	private byte[] durations;
	/** Number of frames. */
	int length;
	/** The frame shown. */
	int frame;
	/** Ticks the frame has been shown. */
	int frameTick;

	public ScoreBoard(String aspFile, String pngFile) {
		strip = GameBase.loadImage(pngFile);
		try {
			InputStream in = ScoreBoard.class.getResourceAsStream(aspFile);
			DataInputStream data = new DataInputStream(in);
			frameWidth = data.readShort();
			frameHeight = data.readShort();
			length = data.readShort();
			durations = new byte[length];
			data.readFully(durations);
			data.close();
		} catch (Exception e) {
			length = 0;
		}
	}

	/** Moves on one tick, going to the next frame when this one has been shown long enough. */
	public void advance() {
		if (length == 0) {
			return;
		}
		if (++frameTick >= durations[frame]) {
			frameTick = 0;
			frame = (frame + 1) % length;
		}
	}

	/** Draws the current frame centred on x, y. */
	public void draw(Graphics g, int x, int y) {
		if (strip == null || length == 0) {
			return;
		}
		g.drawRegion(strip, frame * frameWidth, 0, frameWidth, frameHeight, 0,
				x - frameWidth / 2, y - frameHeight / 2, Graphics.TOP | Graphics.LEFT);
	}
}
