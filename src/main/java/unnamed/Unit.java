/*
 * A fighter in a battle: a party member or a monster. GameScreen keeps the party in its static
 * array `heroUnits` and the monsters in `monsterUnits`, builds each
 * unit with new Unit(type, slot, level) and then places it with setIndex(slot).
 *
 * Ids. `type` is a figure id: heroes 0 to 5, monsters from 6, the one id space of the figure table
 * (f.spr, read with GameBase.readStat) and of NameTable.heroNames. A party member's hp, mp, stats
 * and level stay in GameScreen's per-hero arrays indexed by type (hp[type], deadFlags[type]...),
 * so only a monster's are held here.
 *
 * Figure table record `type` (columns as GameBase.readStat numbers them):
 *   1..16  hp, mp, agility, hit, dodge, crit, attack, defense: the base value at the odd column
 *          (column 1 hp ... column 15 defense, as GameScreen reads the heroes' base stats) and,
 *          at the even column after it, what a monster gains per level above 1;
 *   17 exp and 18 gold a monster gives per level;
 *   19 skill A, 20 chance of using it (in 10000, tried through GameBase.hasItem), 21 its power,
 *   22 skill B, 23 its chance, 24 its power (monsters and the AI party members).
 * A missing table or column reads 0.
 *
 * Screen. (posX, posY) is the unit's home point: the left end of its feet line. A monster's figure
 * is drawn with its left edge at posX + offsetX, a party member's at posX - offsetX (the party
 * stands on the right and faces left), the bottom at posY + offsetY in both cases. offsetX and
 * offsetY are the way the unit has stepped out from home (moveBy), counted towards the other side;
 * they are 0 while it stands.
 *
 * Art (blank when missing). The figure is the strip "/f<type>.png" of four frames side by side:
 * 0 standing, 1 striking or casting, 2 poisoned, 3 hurt; it goes through the GameScreen image
 * cache under imageName, which releaseBattleResources takes out again for the monsters.
 * spritePath names the strip of the action effect shown over the unit when it strikes (square
 * frames side by side); GameScreen sets it after setIndex and all units share the loaded frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Unit {
	/** Full action gauge (GameScreen.barScale). */
	private static final int FULL_GAUGE = 1000;
	/** Frames of the figure strip. */
	private static final int FIGURE_FRAMES = 4;
	/** Animation frames (setFrame) over which a step made by moveBy is walked; later frames strike. */
	private static final int STEP_FRAMES = 4;
	/** Draws of drawAnimated after start() during which the unit is acting. */
	private static final int ACTION_DRAWS = 3;
	/** Draws for which a pose set by setPose stays. */
	private static final int POSE_DRAWS = 6;
	/** Home points of the three places of each side. */
	private static final int[] PARTY_X = {172, 190, 190};
	private static final int[] PARTY_Y = {140, 100, 180};
	private static final int[] MONSTER_X = {40, 20, 20};
	private static final int[] MONSTER_Y = {140, 100, 180};

	/** Frames of the action effect, loaded from sharedPath; GameScreen drops them to free memory. */
	static Image[] sharedFrames;
	private static String sharedPath;

	/** Figure id (see the top of the file). */
	int type;
	/** Place in its side's array; indexes the per-slot battle arrays (actionGauge, buffs...). */
	int slot;
	/** 1: the player picks the action from the command menu; 2: the game picks it (AI). */
	int kind;
	String name;
	/** A monster's level (shown before "级"); 0 for party members, whose level GameScreen keeps. */
	int level;
	/** A monster's hit and magic points; the party's are GameScreen.hp and mp. */
	int hp;
	int maxHp;
	int mp;
	int maxMp;
	/** A monster's gauge gain per frame (its agility); party members charge by GameScreen.agility. */
	int speed;
	/** Full action gauge; a defending party member starts its next wait at half of it. */
	int maxGauge = FULL_GAUGE;
	/** Experience and gold a monster gives when the battle is won. */
	int exp;
	int gold;
	/** Gives no experience when set. Nothing in the battle sets it yet. */
	boolean excluded;
	/** Skills the game picks for monsters and AI party members, their chance in 10000 and power. */
	int skillA;
	int skillB;
	int itemA;
	int itemB;
	int powerA;
	int powerB;
	/** A monster's plain attack values: attack, defense, hit, dodge, crit, agility, level. */
	int[] skills = new int[7];

	/** A monster that has fallen (party members fall through GameScreen.deadFlags). */
	boolean dead;
	/** Its turn is running. */
	boolean active;
	/** Its action has started (set by start, cleared when it leaves the queue). */
	boolean acted;
	/** Playing its action: the animated figure is drawn instead of the standing one. */
	boolean acting;
	/** Casting a spell; the standing figure shows the striking frame. */
	boolean casting;
	/** Highlighted as a target. */
	boolean selected;
	/** Stepping out by moveBy; drawAnimated walks the step. */
	boolean moving;
	/** The action effect is shown over the unit. */
	boolean visible;
	/** Hits taken from the current action; the damage code keeps it. */
	int hitCount;

	int posX;
	int posY;
	int offsetX;
	int offsetY;
	int width;
	int height;
	/** Animation frame of the current action (setFrame). */
	int frame;
	/** Frame of the action effect shown. */
	int frameTick;
	/** Effect strip, see the top of the file. */
	String spritePath;
	/** Name of the figure strip in the GameScreen image cache. */
	String imageName;
	/** What GameScreen draws for a fallen party member. */
	Image deadImage;

	private Image figure;
	private int pose;
	private int poseDraws;
	private int actionDraws;
	private int stepX;
	private int stepY;

	/**
	 * level is a monster's level, or two levels packed by GameBase.packRange (random encounters) to
	 * pick one from; party members pass -1.
	 */
	Unit(int type, int slot, int level) {
		this.type = type;
		this.slot = slot;
		if (type < NameTable.heroNames.length) {
			name = NameTable.heroNames[type];
		} else if (GameBase.figureSpriteNames != null && type < GameBase.figureSpriteNames.length) {
			name = GameBase.figureSpriteNames[type];
		} else {
			name = "";
		}
		if (isParty()) {
			// The first three heroes take orders, the others fight on their own.
			kind = type < 3 ? 1 : 2;
			width = 30;
			height = 40;
		} else {
			kind = 2;
			if (level > 0xffff) {
				level = GameBase.randomRange(level >>> 16, level & 0xffff);
			}
			this.level = Math.max(1, level);
			maxHp = hp = stat(1);
			maxMp = mp = stat(3);
			speed = stat(5);
			exp = GameBase.readStat(type, 17) * this.level;
			gold = GameBase.readStat(type, 18) * this.level;
			skills[0] = stat(13);
			skills[1] = stat(15);
			skills[2] = stat(7);
			skills[3] = stat(9);
			skills[4] = stat(11);
			skills[5] = speed;
			skills[6] = this.level;
			width = 44;
			height = 44;
		}
		skillA = GameBase.readStat(type, 19);
		itemA = GameBase.readStat(type, 20);
		powerA = GameBase.readStat(type, 21);
		skillB = GameBase.readStat(type, 22);
		itemB = GameBase.readStat(type, 23);
		powerB = GameBase.readStat(type, 24);
		imageName = "/f" + type + ".png";
		figure = GameScreen.loadCachedImage(imageName);
		if (figure != null) {
			width = figure.getWidth() / FIGURE_FRAMES;
			height = figure.getHeight();
		}
	}

	/** A monster's stat at base column: the base plus the gain of each level above 1. */
	private int stat(int column) {
		return GameBase.readStat(type, column) + (level - 1) * GameBase.readStat(type, column + 1);
	}

	private boolean isParty() {
		return type < 6;
	}

	/** Fallen: a party member by GameScreen.deadFlags, a monster by dead. */
	private boolean isDown() {
		return isParty() ? GameScreen.deadFlags[type] : dead;
	}

	/** Puts the unit on place index of its side. */
	void setIndex(int index) {
		index %= 3;
		posX = isParty() ? PARTY_X[index] : MONSTER_X[index];
		posY = isParty() ? PARTY_Y[index] : MONSTER_Y[index];
		offsetX = offsetY = 0;
	}

	/** Steps out by dx, dy (a party member: towards the left and up), walked over the next frames. */
	void moveBy(int dx, int dy) {
		stepX = dx;
		stepY = -dy;
		moving = true;
	}

	/** Starts the action: the figure strikes and the effect from spritePath plays. */
	void start() {
		acted = true;
		acting = true;
		actionDraws = 0;
		frameTick = 0;
		if (spritePath != null && (sharedFrames == null || !spritePath.equals(sharedPath))) {
			sharedPath = spritePath;
			Image strip = GameBase.loadImage(spritePath);
			int size = strip == null ? 0 : Math.min(strip.getWidth(), strip.getHeight());
			sharedFrames = size == 0 ? null : GameBase.splitImage(strip, size, size);
		}
		visible = sharedFrames != null;
	}

	void setFrame(int frame) {
		this.frame = frame;
	}

	/** Shows pose 2 (poisoned) or 3 (hurt) for a few frames. */
	void setPose(int pose) {
		this.pose = pose;
		poseDraws = POSE_DRAWS;
	}

	/** The unit at home in its pose; nothing once fallen. */
	void drawStanding(Graphics g) {
		offsetX = offsetY = 0;
		if (isDown()) {
			return;
		}
		int shown = casting ? 1 : 0;
		if (poseDraws > 0) {
			poseDraws--;
			shown = pose;
		}
		drawBase(g);
		drawFigure(g, shown);
	}

	/** The unit in action frame `frame`: walking its step, then striking with the effect over it. */
	void drawAnimated(Graphics g) {
		if (moving) {
			int part = Math.min(frame, STEP_FRAMES);
			offsetX = stepX * part / STEP_FRAMES;
			offsetY = stepY * part / STEP_FRAMES;
		}
		drawBase(g);
		drawFigure(g, frame < STEP_FRAMES ? 0 : 1);
		if (visible) {
			if (sharedFrames != null && frameTick < sharedFrames.length) {
				GameBase.drawImage(g, sharedFrames[frameTick], centreX() - sharedFrames[frameTick].getWidth() / 2,
						posY + offsetY - height / 2 - sharedFrames[frameTick].getHeight() / 2);
			}
			if (++frameTick >= (sharedFrames == null ? 0 : sharedFrames.length)) {
				visible = false;
			}
		}
		if (++actionDraws >= ACTION_DRAWS) {
			acting = false;
		}
	}

	/** A monster's hit point bar under its feet, and the target mark on a fallen unit. */
	void drawStatus(Graphics g) {
		if (isDown()) {
			if (selected) {
				drawMark(g);
			}
			return;
		}
		if (!isParty() && maxHp > 0) {
			int left = left();
			int y = posY + offsetY + 3;
			g.setColor(0x000000);
			g.fillRect(left, y, width, 4);
			g.setColor(0xff3c3c);
			g.fillRect(left + 1, y + 1, Math.max(0, (width - 2) * hp / maxHp), 2);
		}
	}

	/** The shadow under the unit's feet. */
	void drawBase(Graphics g) {
		g.setColor(0x3c3c3c);
		g.fillArc(left(), posY + offsetY - 3, width, 6, 0, 360);
	}

	private void drawFigure(Graphics g, int shown) {
		if (figure != null) {
			g.drawRegion(figure, shown * width, 0, width, height, 0, left(), posY + offsetY - height,
					Graphics.TOP | Graphics.LEFT);
		}
		if (selected) {
			drawMark(g);
		}
	}

	/** A small arrow over the unit's head. */
	private void drawMark(Graphics g) {
		int x = centreX();
		int y = posY + offsetY - height - 8;
		g.setColor(GameBase.highlightColor);
		g.fillTriangle(x - 4, y, x + 4, y, x, y + 5);
	}

	private int left() {
		return isParty() ? posX - offsetX : posX + offsetX;
	}

	private int centreX() {
		return left() + width / 2;
	}
}
