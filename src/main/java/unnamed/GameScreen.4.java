/*
 * Renders the battle screen and its world view from shared static state that other game code fills
 * in: unit arrays, label strings, damage numbers, buff tables and a set of phase flags. drawActors
 * depth-sorts the actor list and draws the visible, on-screen actors relative to the scroll
 * offsets. drawBattle first draws allies, then enemies (live, animating or dead), and then one
 * overlay block for each phase flag that is set: action results, per-turn buff effects, the
 * opposing side's results and the cast announcement. Index fields such as selectedSlot, activeNpc,
 * activeQueue[0] and itemIds3[0] must be valid before a flag that reads them is set. animFrame2
 * indexes comboSteps, so that array must cover every frame in use.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Runnable {
    static ResourceLoader resources;
    static Image sharedImage;
    private static int scrollX;
    private static int scrollY;
    static Image overlayImage;
    /**
     * Holds Actor objects, with an initial capacity of 30. drawActors reads it but never reorders
     * it, because sorting works on copied rank and index arrays.
     */
    private static Vector entities = new Vector(30);
    private static int[] enemyHits = new int[6];    // indexed by enemy kind, > 0 when hit by an area attack
    static int[] enemyValues = new int[6];
    /**
     * Element 0 is the enemy index that animates while drawn2 is set, and the one that is marked
     * casting and named when alertFlag is set.
     */
    static int[] activeQueue;
    /**
     * Element 0 is the ally index that animates in the closing frames of battleOver and is named
     * as the caster when musicEnabled is set.
     */
    static int[] itemIds3;
    /**
     * Starts at -1, so the actionDone2 overlay must not run until this holds an index into allies
     * and into the three-element label arrays.
     */
    static int selectedSlot = -1;
    /**
     * Starts at -1. It indexes enemies (or allies once bossSpawned is set) in the escapeAttempt
     * overlay, so it must be set before that flag.
     */
    static int activeNpc = -1;
    static Unit[] enemies;
    static Unit[] allies;
    static boolean[] deadFlags = new boolean[6];    // indexed by enemy kind
    private boolean drawn2;
    private boolean actionDone2;
    static boolean battleOver;
    private static boolean musicEnabled;
    private static boolean escapeAttempt;
    private static boolean alertFlag;
    static boolean active3;
    static boolean demoMode;
    /**
     * Indexed by an enemy's slot and shown as "-n" over that enemy in the escapeAttempt overlay.
     */
    static int[] enemyDamage = new int[3];
    /**
     * Indexed by selectedSlot. With hasConnection set, every ally that has hitCount > 0 shows this
     * same value.
     */
    static int[] attackPower = new int[3];
    /**
     * The current animation step. drawBattle clamps it for a moment to the last sprite frame and
     * restores it afterwards, so the label offsets still use the unclamped value.
     */
    private int animFrame2;
    private boolean enemyAlive;
    private boolean bossSpawned;
    static boolean allTargets = false;
    /**
     * An empty string hides that line. The bottom label then moves up by one font height to take
     * its place.
     */
    static String[] skillNames = new String[3];
    static String[] bottomLabels = new String[3];
    /**
     * When true for a slot, the 闪开 label is drawn instead of a damage number, and the frame-1 pose
     * change is skipped.
     */
    static boolean[] dead = new boolean[3];
    private int[] comboSteps;    // vertical label offsets per animation frame
    /**
     * Picks which per-turn effect label is shown: 0 poison, 1 hp gain, 2 mp gain. Each one also
     * needs its matching flag to be set.
     */
    private int open2;
    static int selectedSkillId;
    static String statusText = null;
    static boolean autoFire;
    private boolean processingTurn;
    private static int activeHero = -1;
    /**
     * The poison amount shown in the activeHero branch. pendingEnemySkillBonus plays the same role
     * in the activeMonster branch.
     */
    private static int poisonDamage = 0;
    static int hpGain;
    static int mpGain;
    private static int activeMonster = -1;
    private static int pendingEnemySkillBonus = 0;
    static int hpGainHero;
    static int monsterMpRegen;
    static byte buffSlotA = 6;    // poison entry in the buff tables
    static byte[][] allyBuffKinds = new byte[3][8];
    static byte[][] enemyBuffKinds = new byte[3][8];
    static boolean allyFlag1 = false;
    static boolean hasConnection = false;
    static boolean allyFlag2 = false;
    static boolean enemyFlag1 = false;
    static boolean hitAllEnemies = false;
    static boolean enemyFlag2 = false;
    private boolean[][] blocked2;

    /**
     * Draws a panel 58 pixels wide at column x from the panelFrame pieces. It fills the
     * background, tiles the top edge, tiles both side edges, and draws the two top corners last so
     * they cover the tile seams. The y, width and height arguments are not read. With no frame
     * images loaded it draws nothing.
     */
    private static void drawBanner(Graphics g, int x, int y, int width, int height) {
        if (panelFrame == null) return;
        g.setColor(panelRed, panelGreen, panelBlue);
        g.fillRect(x + 3, 7, 52, 32);
        g.setClip(x - 3, 4, 54, 32);

        int tile;
        // Draws one tile more than 58/width so the row always overruns, and the clip set just
        // above trims the excess. For example, 8-pixel tiles give 58/8+1 = 8 tiles, which is 64
        // pixels.
        for (tile = 0; tile < 58 / panelFrame[1].getWidth() + 1; ++tile) {
            drawImage(g, panelFrame[1], tile * panelFrame[1].getWidth() + x + 4, 4);
        }

        g.setClip(x, 7, 58, 26);

        // Piece 3 is tiled down the left edge and piece 5 down the right edge. Piece 5 is aligned
        // so its right side ends at x+58.
        for (tile = 0; tile < 32 / panelFrame[3].getHeight() + 1; ++tile) {
            drawImage(g, panelFrame[3], x, tile * panelFrame[3].getHeight() + 4);
            drawImage(g, panelFrame[5], x + 58 - panelFrame[5].getWidth(), tile * panelFrame[5].getHeight() + 4);
        }

        // Resets the clip to the full screen before the corners, which are allowed to go past the
        // edge clips used above.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImage(g, panelFrame[0], x, 4);
        drawImage(g, panelFrame[2], x + 58 - panelFrame[2].getWidth(), 4);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sorts actors by posY+offsetY, smallest first, then draws them in that order. Actors further
     * down the screen are therefore painted last, on top. Each phase sits in its own try block. A
     * failure cancels the rest of that phase only, and the next phase still runs on whatever the
     * arrays hold.
     */
    private void drawActors(Graphics g) {
        int[] ranks = new int[entities.size()];
        int[] indices = new int[entities.size()];

        try {
            for (int i = 0; i < ranks.length; ++i) {
                ranks[i] = ((Actor) entities.elementAt(i)).posY + ((Actor) entities.elementAt(i)).offsetY;
                indices[i] = i;
            }
        } catch (Exception ignored) {
        }

        // order actors by depth so lower ones are drawn over higher ones
        try {
            // Selection sort that moves the rank and the original index together. For example,
            // ranks 40, 10, 25 sort to indices 1, 2, 0. On equal ranks the strict < keeps the
            // first one found.
            for (int i = 0; i < entities.size() - 1; ++i) {
                int smallest = ranks[i];
                int smallestEntry = indices[i];
                int smallestIdx = i;

                for (int j = i + 1; j < entities.size(); ++j) {
                    if (ranks[j] < smallest) {
                        smallest = ranks[j];
                        smallestEntry = indices[j];
                        smallestIdx = j;
                    }
                }

                ranks[smallestIdx] = ranks[i];
                ranks[i] = smallest;
                indices[smallestIdx] = indices[i];
                indices[i] = smallestEntry;
            }
        } catch (Exception ignored) {
        }

        try {
            for (int i = 0; i < indices.length; ++i) {
                Actor actor;
                // Only actors that are visible and pass isOnScreen are drawn. Both are checked
                // again on every frame.
                if ((actor = (Actor) entities.elementAt(indices[i])).visible && isOnScreen(actor)) {
                    actor.draw(g, scrollX, scrollY);
                }
            }
        } catch (Exception ignored) {
        }

    }

    private void drawBattle(Graphics g) {
        int i;
        // While battleOver is set and animFrame2 >= 6, each ally that matches is drawn as the
        // itemIds3[0] unit with its frame held at 7. Other allies are drawn standing, and no
        // status is drawn in this phase. At other times an acting ally skips the standing pose,
        // and every ally draws its status.
        for (i = 0; i < allies.length; ++i) {
            if (battleOver && animFrame2 >= 6) {
                if (i == itemIds3[0] || allies[i].acting) {
                    // frameTick is reset on frame 8, and again on frame 9 after drawing, so the
                    // clamped frame 7 starts its timing over.
                    if (animFrame2 == 8) {
                        allies[itemIds3[0]].frameTick = 0;
                    }

                    int savedFrame = animFrame2;
                    if (animFrame2 >= 8) {
                        animFrame2 = 7;
                    }

                    allies[itemIds3[0]].setFrame(animFrame2);
                    allies[itemIds3[0]].drawAnimated(g);
                    animFrame2 = savedFrame;
                    if (animFrame2 == 9) {
                        allies[itemIds3[0]].frameTick = 0;
                    }
                } else {
                    allies[i].drawStanding(g);
                }
            } else {
                if (!allies[i].acting) {
                    allies[i].drawStanding(g);
                }

                allies[i].drawStatus(g);
            }
        }

        // In the enemy loop, a dead kind draws its status, base and dead image. A live enemy draws
        // standing, except the activeQueue[0] enemy while drawn2 is set, which animates with its
        // frame held at 5 or below.
        for (i = 0; i < enemies.length; ++i) {
            if (!deadFlags[enemies[i].kind]) {
                if (drawn2) {
                    if (i == activeQueue[0]) {
                        int savedFrame = animFrame2;
                        if (animFrame2 >= 6) {
                            animFrame2 = 5;
                        }

                        enemies[activeQueue[0]].setFrame(animFrame2);
                        enemies[activeQueue[0]].drawAnimated(g);
                        animFrame2 = savedFrame;
                    } else {
                        enemies[i].drawStanding(g);
                    }
                } else {
                    enemies[i].drawStanding(g);
                }
            } else {
                // The dead sprite loads only the first time it is needed, from "/dead" plus the
                // kind plus ".png". A garbage collection is requested just before the load. The
                // image is then kept on the unit for later frames.
                if (enemies[i].deadImage == null) {
                    System.gc();
                    enemies[i].deadImage = resources.getImage("/dead" + enemies[i].kind + ".png");
                }

                enemies[i].drawStatus(g);
                enemies[i].drawBase(g);
                // The dead image is bottom-aligned: y = posY - imageHeight + offsetY, so its lower
                // edge sits at posY+offsetY whatever its height.
                drawImage(g, enemies[i].deadImage, enemies[i].posX - enemies[i].offsetX, enemies[i].posY - enemies[i].deadImage.getHeight() + enemies[i].offsetY);
            }
        }

        // Shows the results of the action. Labels go over allies with a 22-pixel x offset, or over
        // enemies with a 15-pixel offset when enemyAlive is set.
        if (actionDone2) {
            int labelOffset = 22;
            Unit[] targets = allies;
            if (enemyAlive) {
                targets = enemies;
                labelOffset = 15;
            }

            // active3 draws the two label lines. Otherwise damage numbers are drawn. Labels are
            // placed at the unit's top, height above posY, plus comboSteps[animFrame2], so they
            // move from frame to frame.
            if (active3) {
                if (!allTargets) {
                    int labelX = targets[selectedSlot].posX + targets[selectedSlot].offsetX;
                    int labelY = targets[selectedSlot].posY - targets[selectedSlot].height + targets[selectedSlot].offsetY;
                    if (!skillNames[selectedSlot].equals("")) {
                        drawText(g, skillNames[selectedSlot], labelX - font.stringWidth(skillNames[selectedSlot]) / 2 + labelOffset, labelY + comboSteps[animFrame2], enemyAlive ? highlightColor : 0, borderColor, true);
                    }

                    if (!bottomLabels[selectedSlot].equals("")) {
                        // The bottom line goes one font height lower when a skill name is present.
                        // For example, with labelY 50, step 3 and font height 12, the name is at
                        // 53 and this line at 65.
                        drawText(g, bottomLabels[selectedSlot], labelX - font.stringWidth(bottomLabels[selectedSlot]) / 2 + labelOffset, labelY + comboSteps[animFrame2] + (skillNames[selectedSlot].equals("") ? 0 : font.getHeight()), enemyAlive ? 255 : 0, borderColor, true);
                    }
                } else if (enemyAlive) {
                    for (int j = 0; j < targets.length; ++j) {
                        if (!deadFlags[enemies[j].kind]) {
                            if (!skillNames[j].equals("")) {
                                drawText(g, skillNames[targets[j].slot], targets[j].posX + targets[j].offsetX - font.stringWidth(skillNames[targets[j].slot]) / 2 + labelOffset, targets[j].posY + targets[j].offsetY - targets[j].height + comboSteps[animFrame2], enemyAlive ? highlightColor : 0, borderColor, true);
                            }

                            if (!bottomLabels[j].equals("")) {
                                drawText(g, bottomLabels[targets[j].slot], targets[j].posX + targets[j].offsetX - font.stringWidth(bottomLabels[targets[j].slot]) / 2 + labelOffset, targets[j].posY + targets[j].offsetY - targets[j].height + comboSteps[animFrame2] + (skillNames[targets[j].slot].equals("") ? 0 : font.getHeight()), enemyAlive ? 255 : 0, borderColor, true);
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < targets.length; ++j) {
                        if (!targets[j].fallen) {
                            if (!skillNames[j].equals("")) {
                                drawText(g, skillNames[j], targets[j].posX + targets[j].offsetX - font.stringWidth(skillNames[j]) / 2 + labelOffset, targets[j].posY + targets[j].offsetY - targets[j].height + comboSteps[animFrame2], enemyAlive ? highlightColor : 0, borderColor, true);
                            }

                            if (!bottomLabels[j].equals("")) {
                                drawText(g, bottomLabels[j], targets[j].posX + targets[j].offsetX - font.stringWidth(bottomLabels[j]) / 2 + labelOffset, targets[j].posY + targets[j].offsetY - targets[j].height + comboSteps[animFrame2] + (skillNames[j].equals("") ? 0 : font.getHeight()), enemyAlive ? 255 : 0, borderColor, true);
                            }
                        }
                    }
                }
            } else {
                // On frame 1 the selected ally switches to pose 3, unless the 闪开 label is being
                // shown instead.
                if (animFrame2 == 1 && !dead[selectedSlot]) {
                    allies[selectedSlot].setPose(3);
                }

                if (dead[selectedSlot]) {
                    drawText(g, "闪开", allies[selectedSlot].posX + allies[selectedSlot].offsetX - font.stringWidth("闪开") / 2 + labelOffset, allies[selectedSlot].posY + allies[selectedSlot].offsetY - allies[selectedSlot].height + comboSteps[animFrame2], 0, borderColor, true);
                } else if (hasConnection) {
                    for (int j = 0; j < allies.length; ++j) {
                        if (allies[j].hitCount > 0) {
                            drawText(g, "-" + attackPower[selectedSlot], allies[j].posX + allies[j].offsetX - font.stringWidth("" + attackPower[selectedSlot]) / 2 + labelOffset, allies[j].posY + allies[j].offsetY - allies[j].height + comboSteps[animFrame2], 0, autoFire ? highlightColor : borderColor, true);
                        }
                    }
                } else {
                    drawText(g, "-" + attackPower[selectedSlot], allies[selectedSlot].posX + allies[selectedSlot].offsetX - font.stringWidth("" + attackPower[selectedSlot]) / 2 + labelOffset, allies[selectedSlot].posY + allies[selectedSlot].offsetY - allies[selectedSlot].height + comboSteps[animFrame2], 0, autoFire ? highlightColor : borderColor, true);
                }
            }
        }

        // Shows one effect label at a time, chosen by open2. It uses the activeHero branch when
        // that is >= 0, otherwise the activeMonster branch. Poison also sets pose 2. These labels
        // subtract comboSteps, so they move the opposite way to the action labels.
        if (processingTurn) {
            if (activeHero >= 0) {
                // buffSlotA picks the poison column in the buff tables. Any value above zero there
                // counts as poisoned.
                if (allyBuffKinds[activeHero][buffSlotA] > 0 && open2 == 0) {
                    drawText(g, "中毒:-" + poisonDamage, enemies[activeHero].posX - font.stringWidth("闪开") / 2 + 15, enemies[activeHero].posY - enemies[activeHero].height - comboSteps[animFrame2], 65280, borderColor, true);
                    enemies[activeHero].setPose(2);
                } else if (allyFlag1 && open2 == 1) {
                    drawText(g, "生命:+" + hpGain, enemies[activeHero].posX - font.stringWidth("闪开") / 2 + 15, enemies[activeHero].posY - enemies[activeHero].height - comboSteps[animFrame2], 16711680, borderColor, true);
                } else if (allyFlag2 && open2 == 2) {
                    drawText(g, "法术:+" + mpGain, enemies[activeHero].posX - font.stringWidth("闪开") / 2 + 15, enemies[activeHero].posY - enemies[activeHero].height - comboSteps[animFrame2], 255, borderColor, true);
                }
            } else if (activeMonster >= 0) {
                if (enemyBuffKinds[activeMonster][buffSlotA] > 0 && open2 == 0) {
                    drawText(g, "中毒:-" + pendingEnemySkillBonus, allies[activeMonster].posX - font.stringWidth("闪开") / 2 + 22, allies[activeMonster].posY - allies[activeMonster].height - comboSteps[animFrame2], 65280, borderColor, true);
                    allies[activeMonster].setPose(2);
                } else if (enemyFlag1 && open2 == 1) {
                    drawText(g, "生命:+" + hpGainHero, allies[activeMonster].posX - font.stringWidth("闪开") / 2 + 22, allies[activeMonster].posY - allies[activeMonster].height - comboSteps[animFrame2], 16711680, borderColor, true);
                } else if (enemyFlag2 && open2 == 2) {
                    drawText(g, "法术:+" + monsterMpRegen, allies[activeMonster].posX - font.stringWidth("闪开") / 2 + 22, allies[activeMonster].posY - allies[activeMonster].height - comboSteps[animFrame2], 255, borderColor, true);
                }
            }
        }

        // This block repeats the action-result overlay for the other side. Labels go over enemies
        // at a 15-pixel offset by default, or over allies at 22 once bossSpawned is set. activeNpc
        // is the target index and enemyDamage holds the numbers.
        if (escapeAttempt) {
            int labelOffset = 15;
            Unit[] targets = enemies;
            if (bossSpawned) {
                targets = allies;
                labelOffset = 22;
            }

            // demoMode draws the name and bottom labels, for every target when allTargets is set
            // or for activeNpc otherwise. The x position here comes from posX alone, with no
            // offsetX.
            if (demoMode) {
                if (allTargets) {
                    if (bossSpawned) {
                        for (int j = 0; j < targets.length; ++j) {
                            if (!targets[j].fallen) {
                                if (!skillNames[j].equals("")) {
                                    drawText(g, skillNames[j], targets[j].posX - textWidth(skillNames[j], font) / 2 + labelOffset, targets[j].posY - targets[j].height + comboSteps[animFrame2], bossSpawned ? highlightColor : 0, borderColor, true);
                                }

                                if (!bottomLabels[j].equals("")) {
                                    drawText(g, bottomLabels[j], targets[j].posX - font.stringWidth(bottomLabels[j]) / 2 + labelOffset, targets[j].posY - targets[j].height + comboSteps[animFrame2] + (skillNames[j].equals("") ? 0 : font.getHeight()), bossSpawned ? 255 : 0, borderColor, true);
                                }
                            }
                        }
                    } else {
                        for (int j = 0; j < targets.length; ++j) {
                            if (!deadFlags[enemies[j].kind]) {
                                if (!skillNames[targets[j].slot].equals("")) {
                                    drawText(g, skillNames[targets[j].slot], targets[j].posX - textWidth(skillNames[targets[j].slot], font) / 2 + labelOffset, targets[j].posY - targets[j].height + comboSteps[animFrame2], bossSpawned ? highlightColor : 0, borderColor, true);
                                }

                                if (!bottomLabels[targets[j].slot].equals("")) {
                                    drawText(g, bottomLabels[targets[j].slot], targets[j].posX - font.stringWidth(bottomLabels[targets[j].slot]) / 2 + labelOffset, targets[j].posY - targets[j].height + comboSteps[animFrame2] + (skillNames[targets[j].slot].equals("") ? 0 : font.getHeight()), bossSpawned ? 255 : 0, borderColor, true);
                                }
                            }
                        }
                    }
                } else if (bossSpawned) {
                    if (!skillNames[activeNpc].equals("")) {
                        drawText(g, skillNames[activeNpc], targets[activeNpc].posX - textWidth(skillNames[activeNpc], font) / 2 + labelOffset, targets[activeNpc].posY - targets[activeNpc].height + comboSteps[animFrame2], bossSpawned ? highlightColor : 0, borderColor, true);
                    }

                    if (!bottomLabels[activeNpc].equals("")) {
                        drawText(g, bottomLabels[activeNpc], targets[activeNpc].posX - font.stringWidth(bottomLabels[activeNpc]) / 2 + labelOffset, targets[activeNpc].posY - targets[activeNpc].height + comboSteps[animFrame2] + (skillNames[activeNpc].equals("") ? 0 : font.getHeight()), bossSpawned ? 255 : 0, borderColor, true);
                    }
                } else {
                    if (!skillNames[targets[activeNpc].slot].equals("")) {
                        drawText(g, skillNames[targets[activeNpc].slot], targets[activeNpc].posX - textWidth(skillNames[targets[activeNpc].slot], font) / 2 + labelOffset, targets[activeNpc].posY - targets[activeNpc].height + comboSteps[animFrame2], bossSpawned ? highlightColor : 0, borderColor, true);
                    }

                    if (!bottomLabels[targets[activeNpc].slot].equals("")) {
                        drawText(g, bottomLabels[targets[activeNpc].slot], targets[activeNpc].posX - font.stringWidth(bottomLabels[targets[activeNpc].slot]) / 2 + labelOffset, targets[activeNpc].posY - targets[activeNpc].height + comboSteps[animFrame2] + (skillNames[targets[activeNpc].slot].equals("") ? 0 : font.getHeight()), bossSpawned ? 255 : 0, borderColor, true);
                    }
                }
            } else {
                // The frame-1 pose change and the 闪开 check both read dead[] through the enemy's
                // slot, not through its position in the enemies array.
                if (animFrame2 == 1 && !dead[enemies[activeNpc].slot]) {
                    enemies[activeNpc].setPose(3);
                }

                if (dead[enemies[activeNpc].slot]) {
                    drawText(g, "闪开", enemies[activeNpc].posX - font.stringWidth("闪开") / 2 + labelOffset, enemies[activeNpc].posY - enemies[activeNpc].height - comboSteps[animFrame2], 0, borderColor, true);
                } else if (hitAllEnemies) {
                    for (int j = 0; j < enemies.length; ++j) {
                        if (enemyHits[enemies[j].kind] > 0) {
                            drawText(g, "-" + enemyDamage[enemies[j].slot], enemies[j].posX - font.stringWidth("" + enemyDamage[enemies[j].slot]) / 2 + labelOffset, enemies[j].posY - enemies[j].height + comboSteps[animFrame2], 0, autoFire ? highlightColor : borderColor, true);
                        }
                    }
                } else {
                    drawText(g, "-" + enemyDamage[enemies[activeNpc].slot], enemies[activeNpc].posX - font.stringWidth("" + enemyDamage[enemies[activeNpc].slot]) / 2 + labelOffset, enemies[activeNpc].posY - enemies[activeNpc].height + comboSteps[animFrame2], 0, autoFire ? highlightColor : borderColor, true);
                }
            }
        }

        // alertFlag, which is checked first, marks activeQueue[0] as casting and names that
        // monster in statusText. musicEnabled on its own names ally itemIds3[0]. In both cases the
        // spell comes from spellNames[selectedSkillId], and paintScene then draws the rest of the
        // scene.
        if (alertFlag || musicEnabled) {
            if (alertFlag) {
                enemies[activeQueue[0]].casting = true;
            }

            if (alertFlag) {
                statusText = MonsterData.names[enemies[activeQueue[0]].kind] + " 释放 " + spellNames[selectedSkillId];
            } else {
                statusText = allies[itemIds3[0]].name + " 释放 " + spellNames[selectedSkillId];
            }

            paintScene(g);
        }

    }

}
