/*
 * A sprite on the map: the player, an NPC or a monster. GameScreen keeps the map's actors in its
 * entities Vector (the player first, at index 0) and the party in partyActors. Positions, sizes and
 * hit boxes are in map pixels; (x, y) is the top left of the actor's cell box.
 *
 * Directions. The `direction` field holds a movement code: 1 up, 2 right, 3 down, 4 left, the codes
 * canMove, move, walk and GameScreen.scrollMap move by. Script letters (parseDirection), the keys
 * (updateHero) and the code that turns actors toward the player use facing codes instead: 1 down,
 * 2 left, 3 up, 4 right. Those go through turn(), which stores the matching movement code (the
 * opposite number: 1 and 3, 2 and 4 swap). setDirection() stores a movement code as it is.
 *
 * Per-kind data: record `kind` of the npc.spr table (GameBase.npcSpriteData, in the GameBase table
 * layout: bytes 0-1 record count, byte 2 columns, then one big-endian int per field) holds
 *   0 frame width, 1 frame height, 2 offsetX, 3 offsetY (where the frame is drawn, from x and y),
 *   4 hitOffsetX, 5 hitOffsetY, 6 hitWidth, 7 hitHeight, 8 speed (pixels per step),
 *   9 walk frames per direction, 10 walks about on its own (1/0), 11 running into the player runs
 *   its script (1/0), 12 turns to the player when spoken to (1/0).
 * A missing table, record or column gives the defaults below.
 *
 * Frames come from the strip "/npc<kind>.png" (jar root), frames of width x height read left to
 * right and row by row: the walk frames of direction 1, 2, 3 and 4 in turn (frame 0 of each is the
 * standing one), then the extra frames shown by setAnimation. A missing strip draws nothing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Actor {
	/** npc.spr values used when the table has no such record or column, in column order. */
	private static final int[] DEFAULTS = {16, 16, 0, 0, 2, 2, 11, 11, 4, 1, 0, 0, 1};
	/** Image strips by kind, shared by all actors; a kind without a strip maps to NO_IMAGE. */
	private static final Hashtable strips = new Hashtable();
	private static final Object NO_IMAGE = new Object();

	/** Name scripts find the actor by; "" for the player and party members, who have none. */
	String key;
	/**
	 * Sprite kind: selects the npc.spr record and the strip. The player is kind 0, party members are
	 * their hero index, and GameScreen treats kind 4 as a monster that turns toward the player.
	 */
	int kind;
	/** Handle: the actor's position in entities, kept by removeUnit; the player's is 0. */
	int index;
	int x;
	int y;
	/** Where the actor stands on the screen (x and y plus the scroll offsets). */
	int screenX;
	int screenY;
	int offsetX;
	int offsetY;
	int width;
	int height;
	int hitOffsetX;
	int hitOffsetY;
	int hitWidth;
	int hitHeight;
	/** Pixels per step. */
	int speed;
	/** Movement code, 1 up, 2 right, 3 down, 4 left (see the top of the file). */
	byte direction = 3;
	/** Facing code of the player's last move, kept by updateHero. */
	int lastDirection;
	/** Steps taken since the actor last changed direction. */
	int waitTicks;
	/** Drawn only while set; script command J hides and shows it. */
	boolean visible = true;
	/**
	 * Walking: the game loop steps and moves it (npc.spr column 10), and applyPendingMove moves only a
	 * walking actor; scripted walks raise it around each move and clear it after. The player's kind
	 * must not walk, or running from a battle the player was selected for resets the player.
	 */
	boolean active;
	/** Moves through applyPendingMove also need this; it is set from the start. */
	boolean ready = true;
	/** Does not turn or wander on its own (script command 7, argument 6). */
	boolean frozen;
	/** Other actors cannot walk through it (script command 7, argument 7); the player always blocks. */
	boolean blocking;
	/** Running into the player starts its script. */
	boolean interactive;
	/** Turns to the player when the player speaks to it. */
	boolean facesPlayer;
	/** Set when it joins the party. */
	boolean selected;
	/** Script run when the actor is spoken to or runs into the player; null or "" for none. */
	String scriptFile;
	/** Milliseconds the face bubble of setFaceImage stays over it; 0 once its dialog closes. */
	int delay;
	/** Level set by script command 'l' for kinds 13, 30 and 54. */
	int level;

	private int framesPerDirection;
	/** Walk frame within the direction's frames. */
	private int walkFrame;
	/** Draws since the actor last moved; after two it shows its standing frame. */
	private int stillDraws;
	/** Extra frame held by setAnimation, -1 for none. */
	private int pose = -1;

	Actor(String key, int kind, int index) {
		// findUnitIndex compares keys with compareTo, so the key must not be null.
		this.key = key == null ? "" : key;
		this.kind = kind;
		this.index = index;
		refresh();
	}

	/** Reads the size, hit box, speed and behaviour of the actor's kind again from npc.spr. */
	void refresh() {
		width = field(0, 1);
		height = field(1, 1);
		offsetX = field(2, Integer.MIN_VALUE);
		offsetY = field(3, Integer.MIN_VALUE);
		hitOffsetX = field(4, Integer.MIN_VALUE);
		hitOffsetY = field(5, Integer.MIN_VALUE);
		hitWidth = field(6, 1);
		hitHeight = field(7, 1);
		speed = field(8, 1);
		framesPerDirection = field(9, 1);
		active = field(10, 0) != 0;
		interactive = field(11, 0) != 0;
		facesPlayer = field(12, 0) != 0;
	}

	/** Puts the actor back at the map's top left corner, standing (the caller resets the scroll). */
	void reset() {
		x = 0;
		y = 0;
		screenX = 0;
		screenY = 0;
		walkFrame = 0;
		pose = -1;
	}

	/** Sets the movement code as it is. */
	void setDirection(int direction) {
		if (direction != this.direction) {
			waitTicks = 0;
			pose = -1;
		}
		this.direction = (byte) direction;
	}

	/** Faces the way a facing code names (1 down, 2 left, 3 up, 4 right); other codes are kept as they are. */
	void turn(int facing) {
		setDirection(facing >= 1 && facing <= 4 ? (facing + 1) % 4 + 1 : facing);
	}

	/** One step of the actor's own walk, taken before the game tries to move it: faces direction and counts it. */
	void step(int direction) {
		setDirection(direction);
		waitTicks++;
	}

	/** Moves speed pixels in a movement direction; the view stays, so the actor moves on the screen too. */
	void move(byte direction) {
		int dx = dx(direction) * speed;
		int dy = dy(direction) * speed;
		x += dx;
		y += dy;
		screenX += dx;
		screenY += dy;
		animate();
	}

	/** The player's step while the map scrolls under it: it moves on the map and keeps its place on the screen. */
	void walk(int direction) {
		x += dx(direction) * speed;
		y += dy(direction) * speed;
		animate();
	}

	/**
	 * The player's step while the map stays: it moves on the map and on the screen, but its box does
	 * not leave left, top, right and bottom on the screen.
	 */
	void walk(int direction, int left, int top, int right, int bottom) {
		int toX = clamp(screenX + dx(direction) * speed, left, right - width);
		int toY = clamp(screenY + dy(direction) * speed, top, bottom - height);
		x += toX - screenX;
		y += toY - screenY;
		screenX = toX;
		screenY = toY;
		animate();
	}

	/** True when the map point lies in the hit box. */
	boolean contains(int px, int py) {
		int left = x + hitOffsetX;
		int top = y + hitOffsetY;
		return px >= left && px < left + hitWidth && py >= top && py < top + hitHeight;
	}

	/** Holds extra frame number n (from 1) of the strip until the actor moves or turns; 0 or less ends it. */
	void setAnimation(int n) {
		pose = n > 0 ? 4 * framesPerDirection + n - 1 : -1;
	}

	/** Draws the current frame with the map scrolled by scrollX, scrollY (both 0 or less). */
	void draw(Graphics g, int scrollX, int scrollY) {
		// Keep the screen position right after a load or a jump, which set x, y and the scroll directly.
		screenX = x + scrollX;
		screenY = y + scrollY;
		if (stillDraws++ >= 2) {
			walkFrame = 0;
		}
		Image strip = strip(kind);
		if (strip == null) {
			return;
		}
		int columns = strip.getWidth() / width;
		int frames = columns * (strip.getHeight() / height);
		if (frames <= 0) {
			// smaller than one frame: a placeholder, drawn whole
			g.drawImage(strip, screenX + offsetX, screenY + offsetY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int row = direction >= 1 && direction <= 4 ? direction - 1 : 2;
		int frame = (pose >= 0 ? pose : row * framesPerDirection + walkFrame) % frames;
		g.drawRegion(strip, frame % columns * width, frame / columns * height, width, height, Sprite.TRANS_NONE,
				screenX + offsetX, screenY + offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/** Next walk frame. */
	private void animate() {
		walkFrame = (walkFrame + 1) % framesPerDirection;
		stillDraws = 0;
		pose = -1;
	}

	/**
	 * Column of this kind's npc.spr record, or its default when there is none. Values below min
	 * (sizes and speed must be at least 1) also give the default.
	 */
	private int field(int column, int min) {
		byte[] table = GameBase.npcSpriteData;
		if (table != null && table.length >= 3 && kind >= 0) {
			int count = (table[0] & 0xff) << 8 | table[1] & 0xff;
			int columns = table[2] & 0xff;
			int at = 3 + (kind * columns + column) * 4;
			if (kind < count && column < columns && at + 4 <= table.length) {
				int value = table[at] << 24 | (table[at + 1] & 0xff) << 16 | (table[at + 2] & 0xff) << 8 | table[at + 3] & 0xff;
				if (value >= min) {
					return value;
				}
			}
		}
		return DEFAULTS[column];
	}

	private static Image strip(int kind) {
		Integer id = new Integer(kind);
		Object strip = strips.get(id);
		if (strip == null) {
			strip = GameBase.loadImage("/npc" + kind + ".png");
			if (strip == null) {
				strip = NO_IMAGE;
			}
			strips.put(id, strip);
		}
		return strip == NO_IMAGE ? null : (Image) strip;
	}

	/** x change of one step in a movement direction: 2 right, 4 left. */
	private static int dx(int direction) {
		return direction == 2 ? 1 : direction == 4 ? -1 : 0;
	}

	/** y change of one step in a movement direction: 1 up, 3 down. */
	private static int dy(int direction) {
		return direction == 1 ? -1 : direction == 3 ? 1 : 0;
	}

	private static int clamp(int value, int low, int high) {
		return value < low ? low : value > high ? high : value;
	}
}
