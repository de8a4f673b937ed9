/*
 * Screen logic for pausing when hidden, stepping the sound volume, loading the menu images and
 * building the text shown for an equipment item and its gems. describeSockets reads the selected
 * row of itemMenu2 and uses that index in both currentList and entityData, so the two tables must
 * stay aligned row for row. hideNotify moves state into selectedSlot before it overwrites state.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Runnable {

	private Dialog2 dialog;

	/**
	 * Other methods branch on this value: keyReleased on 60, hideNotify on 120 and 123, and
	 * loadImages sets 101.
	 */
	private byte state; // 游戏状态

	/**
	 * hideNotify stores the pre-pause value of state here, so it holds a state code rather than
	 * only a slot index.
	 */
	private byte selectedSlot;
	
	private boolean active2;
	
	static GameSprite fontSet;
	
	static Image iconImage;
	
	static int[]maxMp = new int[6];
    
    private int[][] entityData;
	private Image backgroundImage2;
	
	private int[][] currentList;
	
	
	private Menu itemMenu2;
	
	/**
	 * Cleared to zero on every key release, so any count kept here starts again at each new press.
	 */
	private int cursorUpTimer;
	private int cursorDownTimer;
	
	/**
	 * Working copy of the level; both adjustVolume and hideNotify reload it from Config.volume
	 * before using it.
	 */
	private int volume;
	
	private Menu bossSprite;
	private Image backgroundImage3;
	
	
	
	/**
	 * Every direction flag is cleared whatever key was let go, so releasing any key stops all held
	 * movement.
	 */
	protected final void keyReleased(int keyCode) {
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		upPressed = false;
		cursorDownTimer = 0;
		cursorUpTimer = 0;
		if (state == 60) {
			active2 = false;
		}
	}
	
	private void loadImages() {
				// A failed load is silently ignored, and the fields keep the values they held
				// before.
				try {
					backgroundImage3 = GameBase.loadImage("/gn.png");
					backgroundImage2 = Image.createImage("/gameMeun.png");
				} catch (Exception ex) {}

				// The menu is built only on the first call; later calls reuse it and only reset
				// its selection.
				if (bossSprite == null) {
					bossSprite = new Menu(null, AudioManager.font, 0, 80, 4, 1, 140);
					bossSprite.wrapAround = false;
					bossSprite.mode = 1;
					bossSprite.layout();
				}

				state = 101;
				bossSprite.reset();
	}

	/**
	 * Only the keys listed below do anything. The level moves in steps of 8 and is clamped to
	 * 0..100, and the new level is sent to soundPlayer. For example, 96 goes up to 104 and is
	 * clamped to 100, and 4 goes down to -4 and is clamped to 0. When the level is already at the
	 * limit, no call is made.
	 */
	private void adjustVolume(int keyCode) {
        volume = Config.volume;
        switch (keyCode) {
            case 3:
            case 52: //	4
                if (volume > 0) {
                    volume -= 8;
                    if (volume < 0) {
                        volume = 0;
                    }
                    soundPlayer.setVolume(volume);
                }
                break;
            case 4:
            case 54: //	6
                if (volume < 100) {
                    volume += 8;
                    if (volume > 100) {
                        volume = 100;
                    }
                    soundPlayer.setVolume(volume);
                }
                break;
            default:
                break;
        }
    }
	
	protected final void hideNotify() {
		// The check on 123 stops a second hide from overwriting the stored state with the
		// suspended code itself. No pause happens while a dialog is open or when state is 120.
		if (dialog == null && state != 120 && state != 123) {
			running = false;
			volume = Config.volume;
			// The level is first saved in volume, and then playback is muted.
			soundPlayer.setVolume(0);
			// remember the current state and switch to the suspended one
			selectedSlot = state;
			state = 123;
		}
	}
	
	protected final void showNotify() {

	}
	
	// the tens digit of the kind names the first attribute, the units digit the second one
	private static String describeAttributes(int attribute) {
		// Unlisted kinds fall through to default and return an empty string.
		StringBuffer buffer = new StringBuffer("");
		// Fields 4 and 5 give the amounts for the first and second attribute. For example, kind 36
		// with value 12 gives "攻击+12/命中+" followed by formatDecimal(extra, 2) and "%". Kinds
		// ending in 0 show only one attribute. Pairs appear only with the higher digit second, so
		// there is no kind 21 or 31.
		int kind = getGemAttribute(attribute, 2);
		int value = getGemAttribute(attribute, 4);
		int extra = getGemAttribute(attribute, 5);
		switch (kind) {
			case 10:
				buffer.append("生命+");
				buffer.append(value);
				break;
			case 12:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/法术+");
				buffer.append(extra);
				break;
			case 13:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/攻击+");
				buffer.append(extra);
				break;
			case 14:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/防御+");
				buffer.append(extra);
				break;
			case 15:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/敏捷+");
				buffer.append(extra);
				break;
			case 16:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 17:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 18:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 20:
				buffer.append("法术+");
				buffer.append(value);
				break;
			case 23:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/攻击+");
				buffer.append(extra);
				break;
			case 24:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/防御+");
				buffer.append(extra);
				break;
			case 25:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/敏捷+");
				buffer.append(extra);
				break;
			case 26:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 27:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 28:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 30:
				buffer.append("攻击+");
				buffer.append(value);
				break;
			case 34:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/防御+");
				buffer.append(extra);
				break;
			case 35:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/敏捷+");
				buffer.append(extra);
				break;
			case 36:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 37:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 38:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 40:
				buffer.append("防御+");
				buffer.append(value);
				break;
			case 45:
				buffer.append("防御+");
				buffer.append(value);
				buffer.append("/敏捷+");
				buffer.append(extra);
				break;
			case 46:
				buffer.append("防御+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 47:
				buffer.append("防御+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 48:
				buffer.append("防御+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 50:
				buffer.append("敏捷+");
				buffer.append(value);
				break;
			case 56:
				buffer.append("敏捷+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 57:
				buffer.append("敏捷+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 58:
				buffer.append("敏捷+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			// From this kind onward the first amount is also passed through formatDecimal and gets
			// a percent sign, as the second amount always does for units digits 6, 7 and 8.
			case 60:
				buffer.append("命中+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				break;
			case 67:
				buffer.append("命中+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 68:
				buffer.append("命中+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 70:
				buffer.append("闪避+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				break;
			case 78:
				buffer.append("闪避+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 80:
				buffer.append("暴击+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				break;
			default:
				break;
		}
		return buffer.toString();
	}

	private String describeSockets() {
		StringBuffer buffer = new StringBuffer("");
		// A negative id in column 0 marks the row as having no item, and the method then returns
		// an empty string.
		if (currentList != null && currentList[itemMenu2.getSelectedIndex()][0] >= 0) {
			int item = 0;
			// Attributes 6 to 13 are the stat bonuses, and a zero bonus is left out. Each part
			// shown ends with a full-width comma, so that the text before the final description
			// reads as one list.
			for (int i = 6; i < 14; i++) {
				if ((item = GameBase.getItemAttribute(currentList[itemMenu2.getSelectedIndex()][0], i)) != 0) {
					switch (i) {
						case 6:
							buffer.append("生命+");
							buffer.append(item);
							buffer.append("，");
							break;
						case 7:
							buffer.append("法力+");
							buffer.append(item);
							buffer.append("，");
							break;
						case 8:
							buffer.append("攻击+");
							buffer.append(item);
							buffer.append("，");
							break;
						case 9:
							buffer.append("防御+");
							buffer.append(item);
							buffer.append("，");
							break;
						case 10:
							buffer.append("敏捷+");
							buffer.append(item);
							buffer.append("，");
							break;
						// Attributes 11 to 13 are shown through formatDecimal with a percent sign,
						// while the others are shown as plain integers.
						case 11:
							buffer.append("命中+");
							buffer.append(formatDecimal(item, 2));
							buffer.append("%");
							buffer.append("，");
							break;
						case 12:
							buffer.append("闪避+");
							buffer.append(formatDecimal(item, 2));
							buffer.append("%");
							buffer.append("，");
							break;
						case 13:
							buffer.append("暴击+");
							buffer.append(formatDecimal(item, 2));
							buffer.append("%");
							buffer.append("，");
							break;
						default:
							break;
					}
				}
			}
			// attribute 3 is the number of gem sockets
			item = GameBase.getItemAttribute(currentList[itemMenu2.getSelectedIndex()][0], 3);
			buffer.append("宝石插槽：");
			buffer.append(item);
			buffer.append("，");
			// entityData for the selected row needs at least this many columns. A negative entry
			// shows as an empty socket, and any other entry is passed to describeAttributes.
			if (item > 0) {
				for (int i = 0; i < item; i++) {
					if (entityData[itemMenu2.getSelectedIndex()][i] >= 0) {
						buffer.append(describeAttributes(entityData[itemMenu2
								.getSelectedIndex()][i]));
						buffer.append("，");
					} else {
						buffer.append("空，");
					}
				}
			}
			// The item's own description always comes last, after the stats and sockets.
			buffer.append(itemDescriptions[currentList[itemMenu2.getSelectedIndex()][0]]);
		}
		return buffer.toString();
	}

}
