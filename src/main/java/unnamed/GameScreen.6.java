/*
 * Runs the game's fixed-rate main loop on its own thread. Each frame, while the script interpreter
 * is in its running state, it first runs one queued script line. It then dispatches on `state` to
 * advance whichever screen is active: splash, cutscene, loading bar, title particles, map walking,
 * battle and battle aftermath, the crafting reel, colour adjustment, timed messages, fades or a
 * camera pan. Finally it requests a repaint, collects garbage every 32 frames and yields until
 * `frameDelay` milliseconds have passed since the frame began. Most cross-frame data lives in
 * fields, many of them static, which are shared with the painting and input code of `GameBase`.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Runnable {

    /**
     * Passed to `loadMapImage` on the way back from a battle when `mapImage` has been released.
     */
    private String mapName; // 地图名

    /**
     * Index given to `getUnit` for scripted movement; -1 means the hero is moved through
     * `updateHero` instead, and auto-move resets it to -1 when done.
     */
    private int selectedIndex; // 选中

    /**
     * Selects the branch of the per-frame switch in `run`; while it is 19, script lines are not
     * executed either.
     */
    private byte state; // 当前状态

    /**
     * State restored when a timed message in states 22, 62 or 65 expires; it is also switched from
     * 21 to 11 once the script is idle.
     */
    private byte previousState; // 之前状态

    /**
     * Resource set from which the post-battle `panelText` dialog is loaded.
     */
    private static PackedResources currentMap; // 地图的包资源

    /**
     * Resource set from which "/end.s" is loaded when the map's end condition holds.
     */
    static PackedResources fontSet;

    static Image mapImage; // 地图的背景图

    private int tileWidth; // 地图块的宽

    private int tileHeight; // 地图块的高

    private byte[][] tileData; // 地图块数据

    /**
     * Kept at or below 0 by the camera pan in state 23, and reset to 0 when the game is
     * reinitialised.
     */
    private static int scrollX; // 卷屏的横坐标

    private static int scrollY; // 卷屏的纵坐标

    /**
     * Rebuilt as a 16 by 16 scroller and rendered at the current scroll when a battle ends and it
     * was released.
     */
    private TileScroller mapView; // 地图

    /**
     * Counts frames 131 to 144 of the cutscene and the frames spent in state 19, where a value
     * above 10 triggers the reinitialisation.
     */
    private int hitLimit;

    private int animTimer; // 计时器

    /**
     * Every slot is nulled after 25 idle frames in state 0 so that the following `System.gc()` can
     * reclaim the images.
     */
    private Image[] imageCache; // 图像缓存区

    private int idleFrames; // 空闲帧数

    /**
     * Slides up by 5 per frame in state 3 and stops at 163.
     */
    private int cursorPos; // 光标位置

    /**
     * State 3 reads indices 1 to 4 of each row: 2 is the falling height, 1 is re-randomised into
     * 5..164 on restart, 3 is a sway offset and 4 is its direction flag.
     */
    private int[][] particles;

    private Menu activeDialog; // 控件

    private boolean dialogOpen; // 当前是否对话中

    private int cursorCol; // 列坐标

    private int cursorRow; // 行坐标

    /**
     * Step size used for both axes of the state 23 camera pan, applied equally to the remaining
     * offset and to the scroll.
     */
    private int cursorTargetCol;

    static Image iconImage; // 图标

    /**
     * Cycles 0 to 4 in state 21, because the test uses the value before the increment.
     */
    private int fadeStep;

    /**
     * Timeout for timed messages, compared with `elapsed`; if it is zero or negative, a message
     * never expires by time.
     */
    private int fadeMax;

    /**
     * Sum of `frameDelay` over the frames a timed message has been shown.
     */
    private int elapsed;

    /**
     * Direction code handed to `updateHero` or `step` during scripted auto-movement.
     */
    private int dialogLimit;

    /**
     * Step counter for scripted moves. Because the post-increment is compared with `dialogEnd`, a
     * start of 0 and an end of 3 give four moves, and the fifth frame ends the move.
     */
    private int dialogStart;

    private int dialogEnd;

    private boolean autoMoving;

    /**
     * The per-frame actor loop starts at index 1 and so never touches element 0. State 19 adds the
     * new player right after `clearAll`.
     */
    private static Vector entities = new Vector(30);

    /**
     * When the script is idle, this holds one element and `deadFlags[0]` is set, state 11 loads
     * the "/end.s" dialog.
     */
    private static Vector activeSprites = new Vector(3);

    /**
     * Target that kind 4 actors turn toward when they come near.
     */
    private Actor player;

    /**
     * Enables the scripted walk of the unit at `selectedIndex`; `spriteX` chooses bounded steps
     * (1) or walking until blocked (2).
     */
    private boolean spritesActive;

    private byte direction; // 按键值

    private int spriteX;

    private int effectFrame;

    /**
     * 0 raises `fadeLevel` toward 24 and 1 lowers it toward 0; in either case, reaching the end
     * returns to state 11 and resumes the script.
     */
    private int fadeMode;

    private boolean fadeActive;

    private int fadeLevel;

    static int[] maxMp = new int[6];

    static int[] dodge = new int[6];

    static int[] atkValues = new int[6];

    static int[] attack = new int[6];

    static int[] defense = new int[6];

    /**
     * Reset to 0 when the map is restored after a battle.
     */
    private static int levelIndex;

    /**
     * Its length is saved as `lastFrame` after a battle; if `aliveHeroes[0]` is smaller, a
     * casualty notice is shown. The array is then released.
     */
    static int[] activeQueue;

    static int[] itemIds3;

    static int[] aliveHeroes;

    private static int[] aliveMonsters;

    static int selectedSlot = -1;

    static int activeNpc = -1;

    static Enemy[] enemies;

    static boolean[] allyReady = new boolean[3];

    static boolean[] deadFlags = new boolean[6];

    /**
     * Name of a dialog to load from `currentMap` after a battle; null or empty puts the script
     * into its idle state 5 instead.
     */
    private String panelText;

    private boolean[] faceSelected;

    static boolean active3;

    static boolean demoMode;

    static int[] enemyDamage = new int[3];

    static int[] attackPower = new int[3];

    static int[] healMp = new int[3];

    /**
     * In state 30, `updateBattle` runs while this is true, and a repaint is requested only while
     * it is false.
     */
    private boolean actionDone;

    private boolean battleEnded;

    /**
     * In state 30, its values 60, 40, 30 and 20 select which result text to show, and a value of 0
     * or less ends the phase with `endPhase(57)`.
     */
    private int fadeStep2;

    /**
     * Chooses between the normal result texts and the party-wiped text in state 30.
     */
    private boolean allAlive;

    private String playerName;

    private String lootText;

    private String currentName;

    private Menu dialogMenu;

    private int frameCounter;

    /**
     * Recipe list whose selected index is looked up in `cancelValues` to find a recipe id for
     * `Recipes`.
     */
    private Menu cancelButton;

    private int[] cancelValues;

    /**
     * Result of `minUnitsNeeded` for the recipe selected in `cancelButton`, recomputed after each
     * craft.
     */
    private int cancelIndex;

    /**
     * Stock of the selected recipe's product, read through `getStock` after each craft.
     */
    private int cancelSelected;

    /**
     * Index into `cancelValues` of the recipe whose ingredients are consumed when the reel stops.
     */
    private int cancelCount;

    private Menu craftPanel;

    private int flashTimer;

    private int frameRate;

    /**
     * Reel animation driven in state 58; it is nulled once a result is picked.
     */
    private ResultBoard animator;

    /**
     * Quantity chosen by the reel: -1 while spinning, 0 for a failed craft and a positive value
     * for the number of items added.
     */
    private int animIndex;

    /**
     * Reallocated with three empty slots when the game is reinitialised.
     */
    private Image[] animFrames;

    private ScoreBoard cutscene;

    private Image cursorImage;

    /**
     * Frame counter of the state 2 cutscene, checked against fixed frame numbers and against
     * `cursorLimit`, which ends the cutscene.
     */
    private int cursorFrame;

    private int cursorLimit;

    private Image loadingImage;

    /**
     * Loading progress in state 5, which ends at 102; a byte is large enough because it holds
     * values up to 127.
     */
    private byte loadPercent;

    /**
     * Tells state 124 whether to call `enterState` or `loadGame` each frame.
     */
    private boolean isDialogOpen;

    /**
     * Its `mode` 0, 1 or 2 chooses which of `redLevel`, `greenLevel` or `blueLevel` state 60
     * changes.
     */
    private Menu equipSlotMenu;

    private boolean active2;

    /**
     * Signed amount added each frame to the chosen colour channel; the sum is clamped to 0..255.
     */
    private int modeCount;

    private Image hudImage;

    private Image hudIcon;

    private Image backgroundImage3;

    /**
     * Frames spent in the game-over state 122; past 100 it is set to -1 and the game is reset.
     */
    private int gameOverTimer;

    private boolean gameOver;

    /**
     * Aftermath step, raised before the switch runs. From the reset value -1, the first step
     * handled is 0, and step 3 puts it back to -1.
     */
    private int battleStep;

    private int battleTimer;

    private boolean battleWon;

    private boolean battleLost;

    /**
     * Chooses how step 0 of a lost battle treats the selected unit: 0 resets it and clears the
     * dialog, and 1 removes it if its kind is 4.
     */
    private static byte battlePhase2 = -1;

    /**
     * `aliveHeroes[0]` saved before battle data is released, so that step 3 can still compare it
     * with `lastFrame`.
     */
    private int lastAnimFrame;

    private int lastFrame;

    private static Vector addIcons = new Vector(6);

    private static Vector events = new Vector(8);

    private static Image[] bgImages;

    private static Image[] cachedPanelImages;

    private static Image[] barImages;

    /**
     * Never returns, and each iteration is one frame. The script step runs before the state
     * update, so a state change made by a script command is seen by the switch in the same frame.
     */
    public final void run() {
        for (; ;) {
            // Start time of the frame, used by the pacing loop at the end.
            long startTime = System.currentTimeMillis();
            frameCount++;
            if (state != 19) {
                try {
                    // State 3 means the script is running: one line executes per frame. An index
                    // of -1 only advances to 0, which delays the first line by one frame.
                    if (scriptState == 3) {
                        if (scriptIndex < scriptLines.size()) {
                            if (scriptIndex != -1) {
                                runCommand((String) scriptLines.elementAt(scriptIndex));
                            }
                            scriptIndex++;
                        } else {
                            // Past the last line, the script goes idle (5), the line buffer is
                            // emptied, the position is reset and input is unlocked.
                            scriptState = 5;
                            if (scriptLines.size() > 0) {
                                scriptLines.removeAllElements();
                            }
                            scriptPos = 0;
                            inputLocked = false;

                        }
                    }
                } catch (Exception e) {
                    // A failing command clears `ready` instead of ending the loop.
                    ready = false;
                }
            }
            // Label that lets the nested battle-aftermath code leave the whole state switch.
            stateSwitch:
            switch (state) {
                // After 26 idle frames, the cached images are dropped, memory is collected and the
                // state moves on to 1.
                case 0:
                    idleFrames++;
                    if (idleFrames > 25) {
                        for (int i = 0; i < imageCache.length; i++) {
                            imageCache[i] = null;
                        }
                        idleFrames = 0;
                        System.gc();
                        state = 1;
                    }
                    repaint();
                    break;
                case 1:
                    repaint();
                    break;
                case 2:
                    // Cutscene timeline: frames up to 131 advance the first scene, frame 143 swaps
                    // in the "/sc1" scene and frames 145 to 209 advance it. Frame 131 both
                    // advances the scene and counts toward `hitLimit`.
                    if (cutscene != null && cursorFrame <= 131) {
                        cutscene.advance();
                    }
                    if (cursorFrame >= 131 && cursorFrame < 145) {
                        hitLimit++;
                    }
                    if (cursorFrame == 143) {
                        frameRate = 0;
                        cutscene = null;
                        cutscene = new ScoreBoard("/sc1.asp",
                                "/sc1.png");

                    }
                    if (cursorFrame >= 145 && cursorFrame <= 209 && cutscene != null) {
                        cutscene.advance();
                    }
                    cursorFrame++;
                    // Once the cutscene is over, the loading image is read, the cache is cleared
                    // and state 5 begins. If the read fails, the error is ignored and the previous
                    // `loadingImage` is kept.
                    if (cursorFrame > cursorLimit) {
                        try {
                            loadingImage = Image.createImage("/gn.i");
                        } catch (Exception ex) {
                        }
                        clearCache();
                        state = 5;
                        cutscene = null;
                        cursorImage = null;
                    }
                    repaint();
                    break;
                case 3:
                    // For example, 160 cannot take another 5, because 165 is not below 163, so it
                    // snaps to 163.
                    if (cursorPos + 5 < 163) {
                        cursorPos += 5;
                    } else {
                        cursorPos = 163;
                    }
                    // Particles start moving only after the first 20 frames, and only if the array
                    // exists.
                    if (frameCount > 20 && particles != null) {
                        for (int i = 0; i < particles.length; i++) {
                            // A particle below `screenHeight - 24` restarts up to 99 pixels above
                            // the top at a new random index-1 value. Otherwise it falls 2 pixels
                            // per frame.
                            if (particles[i][2] > screenHeight - 24) {
                                particles[i][2] = -Math.abs(random.nextInt()) % 100;
                                particles[i][1] = Math.abs(random.nextInt()) % 160 + 5;
                            } else {
                                particles[i][2] += 2;
                            }
                            // The sway bounces between -5 and 5. For example, 4 still rises to 5,
                            // then the flag flips and it falls back.
                            if (particles[i][3] > 4) {
                                particles[i][4] = 1;
                            } else if (particles[i][3] < -4) {
                                particles[i][4] = 0;
                            }
                            if (particles[i][4] == 1) {
                                particles[i][3]--;
                            } else {
                                particles[i][3]++;
                            }
                        }
                    }
                    repaint();
                    break;
                case 4:
                    repaint();
                    break;
                case 5:
                    // `handleLoadStep` is called once per increment, and at 102 the loading image
                    // is released, the start music plays and the title state 3 begins.
                    loadPercent++;
                    handleLoadStep();
                    if (loadPercent >= 102) {
                        loadPercent = 0;
                        loadingImage = null;
                        System.gc();
                        playMusic("/start.mid");
                        state = 3;
                    }
                    repaint();
                    break;
                case 6:
                case 7:
                    repaint();
                    break;
                case 10:
                    repaint();
                    break;
                case 11:
                    // Scripted walk of one unit. Its `active` flag is raised only around
                    // `applyPendingMove` and dropped right after.
                    if (spritesActive) {
                        if (spriteX == 1) {
                            Actor actor;
                            (actor = getUnit(selectedIndex)).setFacing(direction);
                            if (dialogStart++ <= dialogEnd) {
                                if (canMove(actor, direction)) {
                                    actor.active = true;
                                    applyPendingMove(actor, actor.facing);
                                    actor.active = false;
                                }
                            } else {
                                spritesActive = false;
                                scriptState = 3;
                                inputLocked = false;
                                enterZone(actor);
                            }
                        } else if (spriteX == 2) {
                            Actor actor;
                            (actor = getUnit(selectedIndex)).setFacing(direction);
                            if (canMove(actor, direction)) {
                                actor.active = true;
                                applyPendingMove(actor, actor.facing);
                                actor.active = false;
                            } else {
                                spritesActive = false;
                                scriptState = 3;
                                inputLocked = false;
                                enterZone(actor);
                            }
                        }
                    }
                    // Scripted auto-move in direction `dialogLimit`. With `selectedIndex` of -1 it
                    // moves the hero, otherwise it steps the chosen unit and moves it if the tile
                    // allows.
                    if (autoMoving) {
                        Actor actor;
                        if (dialogStart++ <= dialogEnd) {
                            if (selectedIndex == -1) {
                                updateHero(dialogLimit);
                            } else {
                                (actor = getUnit(selectedIndex)).step(dialogLimit);
                                if (canMove(actor, actor.facing)) {
                                    actor.active = true;
                                    applyPendingMove(actor, actor.facing);
                                    actor.active = false;
                                }
                                actor.setFacing(dialogLimit);
                            }
                        } else {
                            inputLocked = false;
                            autoMoving = false;
                            scriptState = 3;
                            selectedIndex = -1;
                        }
                    } else {
                        // 方向键控制
                        if (rightPressed) {
                            // Keys are checked in the order right, up, left, down, so only the
                            // first one held acts; they map to the direction codes 3, 1, 2 and 4.
                            updateHero(3);
                        } else if (upPressed) {
                            updateHero(1);
                        } else if (leftPressed) {
                            updateHero(2);
                        } else if (downPressed) {
                            updateHero(4);
                        }
                    }
                    // Advances every other entity. An active one keeps its facing, steps and moves
                    // if `canMove` allows, and its facing is set again afterwards.
                    for (int i = 1; i < entities.size(); i++) {
                        Actor self;
                        byte facing;
                        if ((self = (Actor) entities.elementAt(i)).active) {
                            facing = self.facing;
                            self.setFacing(facing);
                            self.step(facing);
                            // 该方向能移动
                            if (canMove(self, self.facing)) {
                                applyPendingMove(self, self.facing);
                                // A move completing while the script is idle and the saved state
                                // is 21 clears the selection and resets `previousState` to 11.
                                if (scriptState == 5 && previousState == 21) {
                                    selectedIndex = -1;
                                    previousState = 11;
                                }
                            }
                            self.setFacing(facing);
                        }
                        // 如果可以移动
                        if (!self.frozen && self.active && !self.frozen) {
                            // Actors other than kind 4 get `applyRandomEffect` with 10. Kind 4
                            // actors, after more than 10 wait ticks, turn toward the player when
                            // they are within 1 to 2 tiles on the horizontal axis, or failing that
                            // on the vertical axis.
                            if (self.kind != 4) {
                                applyRandomEffect(self, 10);
                            } else {
                                if (self.waitTicks > 10) {
                                    // Distances are in whole tiles. For example, a col of 48
                                    // against a player col of 16 with a tile width of 16 gives 2,
                                    // so the actor faces 2.
                                    int i1 = Math.abs(self.col - player.col) / tileWidth;
                                    int i2 = Math.abs(self.row - player.row) / tileHeight;
                                    if (i1 <= 2 && i1 > 0) {
                                        if (self.col > player.col) {
                                            self.setFacing(2);
                                        } else if (self.col < player.col) {
                                            self.setFacing(4);
                                        }
                                    } else if (i2 <= 2 && i2 > 0) {
                                        if (self.row > player.row) {
                                            self.setFacing(3);
                                        } else if (self.row < player.row) {
                                            self.setFacing(1);
                                        }
                                    } else {
                                        applyRandomEffect(self, 10);
                                    }
                                }
                            }
                        }
                    }
                    // End condition of the map: the script is idle, one active sprite is left and
                    // `deadFlags[0]` is set.
                    if (scriptState == 5 && activeSprites.size() == 1
                            && deadFlags[0]) {
                        loadDialog(fontSet, "/end.s");
                    }
                    repaint();
                    break;
                case 19:
                    hitLimit++;
                    // Full reinitialisation: the map and entity lists are cleared, a frozen player
                    // is placed at 0,0, scrolling and timers are reset, the two load images are
                    // read and state 10 is entered.
                    if (hitLimit > 10) {
                        loadPercent = 0;
                        loadingImage = null;
                        animFrames = null;
                        animFrames = new Image[3];
                        clearMap();
                        clearAll();
                        player = new Actor(null, 0, 0);
                        player.frozen = true;
                        entities.addElement(player);
                        scrollX = 0;
                        scrollY = 0;
                        state = 10;
                        inputLocked = false;
                        animTimer = 0;
                        clearCache();
                        hudImage = loadImageFile("/load1.png");
                        hudIcon = loadImageFile("/load2.png");
                        state = 10;
                    }
                    repaint();
                    break;
                // These states need only a repaint per frame here.
                case 56:
                    repaint();
                    break;
                case 55:
                    repaint();
                    break;
                case 45:
                    repaint();
                    break;
                case 39:
                    repaint();
                    break;
                case 40:
                    repaint();
                    break;
                case 41:
                    repaint();
                    break;
                case 42:
                    repaint();
                    break;
                case 43:
                    repaint();
                    break;
                case 44:
                    repaint();
                    break;
                case 50:
                    repaint();
                    break;
                case 34:
                    repaint();
                    break;
                case 35:
                    repaint();
                    break;
                case 36:
                    repaint();
                    break;
                case 37:
                    repaint();
                    break;
                case 100:
                    repaint();
                    break;
                case 101:
                    repaint();
                    break;
                case 103:
                    repaint();
                    break;
                case 107:
                    repaint();
                    break;
                case 108:
                    repaint();
                    break;
                case 109:
                    repaint();
                    break;
                case 25:
                    repaint();
                    break;
                case 27:
                    repaint();
                    break;
                case 28:
                    repaint();
                    break;
                case 29:
                    repaint();
                    break;
                case 31:
                    repaint();
                    break;
                case 32:
                    repaint();
                    break;
                case 33:
                    repaint();
                    break;
                case 59:
                    repaint();
                    break;
                case 61:
                    repaint();
                    break;
                case 123:
                    repaint();
                    break;
                case 124:
                    // Each frame advances the progress and calls either `enterState` or
                    // `loadGame`, depending on `isDialogOpen`.
                    loadPercent++;
                    if (isDialogOpen) {
                        enterState();
                    } else {
                        loadGame();
                    }
                    repaint();
                    break;
                case 120:
                    repaint();
                    break;
                case 122:
                    gameOverTimer++;
                    // After 101 frames the game-over screen ends and `resetGame(0)` restarts the
                    // game.
                    if (gameOverTimer > 100) {
                        gameOverTimer = -1;
                        gameOver = false;
                        backgroundImage3 = null;
                        resetGame(0);
                    }
                    repaint();
                    break;
                case 121:
                    // The repaint comes before the timer test. Once the timer passes 5, one step
                    // is taken per frame: -1 reaches 6 on the seventh frame, then steps 0 to 3
                    // follow on consecutive frames.
                    battleTimer++;
                    repaint();
                    if (battleTimer > 5) {
                        battleStep++;
                        if (battleWon) {
                            // A win hands every frame after the delay to `finishVictory`.
                            finishVictory();
                        } else {
                            if (battleLost) {
                                switch (battleStep) {
                                    case 0:
                                        allAlive = true;
                                        switch (battlePhase2) {
                                            case 0:
                                                if (getUnit(selectedIndex) != null && getUnit(selectedIndex).active) {
                                                    getUnit(selectedIndex).reset();
                                                    getUnit(selectedIndex).step(getUnit(selectedIndex).facing);
                                                }
                                                actionDone = false;
                                                dialogOpen = false;
                                                elapsed = 0;
                                                activeDialog = null;
                                                break;
                                            case 1:
                                                if (getUnit(selectedIndex) != null && getUnit(selectedIndex).kind == 4) {
                                                    removeCurrent();
                                                }
                                                break;
                                            default:
                                                // Any other phase leaves the switch without the
                                                // collection below, and the frame is still paced
                                                // normally.
                                                break stateSwitch;
                                        }
                                        System.gc();
                                        break;
                                    case 1:
                                        // The counts are saved before the arrays are released,
                                        // because step 3 still compares them.
                                        lastAnimFrame = aliveHeroes[0];
                                        lastFrame = activeQueue.length;
                                        resetState();
                                        addIcons.removeAllElements();
                                        events.removeAllElements();
                                        bgImages = null;
                                        barImages = null;
                                        cachedPanelImages = null;
                                        activeQueue = null;
                                        itemIds3 = null;
                                        aliveHeroes = null;
                                        aliveMonsters = null;
                                        faceSelected = null;
                                        System.gc();
                                        break;
                                    case 2:
                                        levelIndex = 0;
                                        // The map image and scroller are rebuilt only if they were
                                        // released during the battle.
                                        if (mapImage == null) {
                                            loadMapImage(mapName);
                                        }
                                        if (mapView == null) {
                                            mapView = new TileScroller(
                                                    16, 16);
                                            mapView.render(tileData, scrollX, scrollY);
                                        }
                                        break;
                                    case 3:
                                        // Either queues the post-battle dialog, or, when
                                        // `panelText` is null or empty, sets the script idle. Both
                                        // paths return to the map with input unlocked.
                                        if (panelText != null
                                                && panelText.compareTo("") != 0) {
                                            String text = panelText;
                                            panelText = null;
                                            loadDialog(currentMap, text);
                                        } else {
                                            int exitState = 5;
                                            scriptState = exitState;
                                        }
                                        inputLocked = false;
                                        state = 11;
                                        if (lastAnimFrame < lastFrame) {
                                            // Shows a three-second casualty notice, telling the
                                            // player to revive fallen members with medicine
                                            // outside battle.
                                            showNotice("战斗有伤亡，在非战斗情况下需及时用药复活", 3000);
                                        }
                                        // Resetting both to -1 makes the next aftermath wait its
                                        // delay again and start at step 0.
                                        battleTimer = -1;
                                        battleStep = -1;
                                        backgroundImage3 = null;
                                        battleLost = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 30:
                    // `state` is 30 throughout this branch, so the test on 10 always passes and
                    // `actionDone` alone decides whether `updateBattle` runs.
                    if (actionDone && state != 10) {
                        updateBattle();
                    }
                    if (actionDone == false) {
                        repaint();
                    }
                    // After the battle, menus are cleared every frame and each result list appears
                    // once `fadeStep2` reaches its value. With `currentName` the order is 60, 40,
                    // 20; without it, 60 and 30. A wiped party gets only the message at 20.
                    if (battleEnded) {
                        clearMenus();
                        if (allAlive) {
                            if (currentName != null) {
                                if (fadeStep2 == 60) {
                                    dialogMenu = createList(playerName);
                                } else if (fadeStep2 == 40) {
                                    dialogMenu = createList(lootText);
                                } else if (fadeStep2 == 20) {
                                    dialogMenu = createList(currentName);
                                }
                            } else if (currentName == null && fadeStep2 == 60) {
                                dialogMenu = createList(playerName);
                            } else if (fadeStep2 == 30) {
                                dialogMenu = createList(lootText);
                            }
                        } else if (fadeStep2 == 20) {
                            dialogMenu = createList("战斗结束：\n 队伍全灭。");
                        }
                        if (fadeStep2 <= 0) {
                            endPhase(57);
                        }
                    }
                    break;
                case 58:
                    // Frame counter of the reel, used for the every-10-frames speed changes.
                    animator.cursor++;
                    switch (animator.mode) {
                        case 4:
                            animator.phase = 0;
                            int i1 = animator.topRowY - 104;
                            int i2 = animator.bottomRowY - 104;
                            int i3 = 0;
                            if (i1 < 0 && i1 >= -484) {
                                i3 = Math.abs(i1) + 13;
                            } else if (i2 < 0 && i2 >= -484) {
                                i3 = Math.abs(i2) + 13;
                            }
                            for (int i4 = 0; i4 < animator.rowOffsets.length - 1; i4++) {
                                if (i3 < animator.rowOffsets[i4]
                                        || i3 >= animator.rowOffsets[i4 + 1]) {
                                    animator.lastIndex = 17;
                                } else {
                                    animator.lastIndex = i4;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            // Mode 2 speeds up by `pickCount` every 10 frames until the speed
                            // reaches 10, then switches to mode 1. Mode 3 slows down the same way
                            // to 0, then switches to mode 0.
                            if (animator.phase < 10) {
                                if (animator.cursor % 10 == 0) {
                                    animator.phase = animator.phase
                                            + animator.pickCount;
                                }
                            } else {
                                animator.mode = 1;
                            }
                            break;
                        case 3:
                            if (animator.phase > 0) {
                                if (animator.cursor % 10 == 0) {
                                    animator.phase = animator.phase
                                            - animator.pickCount;
                                }
                            } else {
                                animator.mode = 0;
                            }
                            break;
                    }
                    // The two strips move up by the current speed. A strip that has gone past -380
                    // is placed 484 below the other, so the strips tile without a gap.
                    if (animator.topRowY > -380) {
                        animator.topRowY = animator.topRowY
                                - animator.phase;
                    } else {
                        animator.topRowY = animator.bottomRowY + 484;
                    }
                    if (animator.bottomRowY > -380) {
                        animator.bottomRowY = animator.bottomRowY
                                - animator.phase;
                    } else {
                        animator.bottomRowY = animator.topRowY + 484;
                    }
                    int picked = -1;
                    // A valid stop index selects the result from `rowCounts`; until then the
                    // result stays -1 and nothing is crafted.
                    if (animator.lastIndex >= 0) {
                        System.out.println(animator.lastIndex + "");
                        picked = animator.rowCounts[animator.lastIndex];
                    }
                    animIndex = picked;
                    if (animIndex >= 0) {
                        // On a result, the ingredients are removed first and then the product is
                        // added, or a failure notice is shown for 0. Afterwards the stock and the
                        // unit count for the list's current selection are recomputed.
                        for (int i = 0; i < Recipes.ingredients[cancelValues[cancelCount]].length; i++) {
                            removeItem(Recipes.ingredients[cancelValues[cancelCount]][i],
                                    Recipes.ingredientCounts[cancelValues[cancelCount]][i], false);
                        }
                        animator = null;
                        craftPanel = null;
                        state = 59;
                        if (animIndex != 0) {
                            addItem(Recipes.results[cancelValues[cancelCount]], animIndex, true);
                        } else {
                            showNotice("提示:\n合成失败", 3000);
                        }
                        cancelButton.refresh();
                        cancelSelected = getStock(Recipes.results[cancelValues[cancelButton.getSelectedIndex()]]);
                        cancelIndex = minUnitsNeeded(cancelValues[cancelButton
                                .getSelectedIndex()]);
                    }
                    repaint();
                    break;
                case 60:
                    if (active2) {
                        switch (equipSlotMenu.mode) {
                            case 0:
                                // For example, 250 plus a step of 10 gives 260, which is clamped
                                // to 255. A negative step is clamped at 0 in the same way.
                                redLevel = redLevel
                                        + modeCount;
                                if (redLevel > 255) {
                                    redLevel = 255;
                                }
                                if (redLevel < 0) {
                                    redLevel = 0;
                                }
                                break;
                            case 1:
                                greenLevel = greenLevel
                                        + modeCount;
                                if (greenLevel > 255) {
                                    greenLevel = 255;
                                }
                                if (greenLevel < 0) {
                                    greenLevel = 0;
                                }
                                break;
                            case 2:
                                blueLevel = blueLevel
                                        + modeCount;
                                if (blueLevel > 255) {
                                    blueLevel = 255;
                                }
                                if (blueLevel < 0) {
                                    blueLevel = 0;
                                }
                                break;
                        }
                    }
                    repaint();
                    break;
                case 22:
                case 62:
                    // `elapsed` accumulates `frameDelay` per frame. Once a positive `fadeMax` is
                    // reached, the message closes, the script resumes and the saved state returns.
                    elapsed = elapsed + frameDelay;
                    if (fadeMax > 0 && elapsed >= fadeMax) {
                        dialogOpen = false;
                        elapsed = 0;
                        activeDialog = null;
                        int nextPhase = 3;
                        scriptState = 3;
                        state = previousState;
                    }
                    repaint();
                    break;
                case 65:
                    elapsed = elapsed + frameDelay;
                    if (fadeMax > 0 && elapsed >= fadeMax) {
                        dialogOpen = false;
                        elapsed = 0;
                        activeDialog = null;
                        int nextPhase = 3;
                        scriptState = 3;
                        state = previousState;
                    }
                    repaint();
                    break;
                case 51:
                    // Only counts frames; nothing else happens here.
                    flashTimer++;
                    repaint();
                    break;
                case 21:
                    if (fadeStep++ > 3) {
                        fadeStep = 0;
                    }
                    repaint();
                    break;
                case 38:
                    switch (fadeMode) {
                        case 0:
                            // The fade takes one level per frame: 24 frames from 0 in either
                            // direction.
                            if (fadeLevel < 24) {
                                fadeLevel++;
                            } else {
                                fadeLevel = 24;
                                inputLocked = false;
                                state = 11;
                                int nextPhase = 3;
                                scriptState = 3;
                            }
                            break;
                        case 1:
                            if (fadeLevel > 0) {
                                fadeLevel = fadeLevel - 1;
                            } else {
                                fadeLevel = 0;
                                fadeActive = false;
                                inputLocked = false;
                                state = 11;
                                int nextPhase = 3;
                                scriptState = 3;
                            }
                            break;
                    }
                    repaint();
                    break;
                case 23:
                    // Each axis moves toward 0 by `cursorTargetCol` per frame, and the scroll
                    // changes by the same amount. For example, 32 with a step of 8 finishes in
                    // four frames.
                    if (cursorCol > 0) {
                        cursorCol = cursorCol - cursorTargetCol;
                        scrollX = scrollX - cursorTargetCol;
                    }
                    if (cursorCol < 0) {
                        cursorCol = cursorCol + cursorTargetCol;
                        scrollX = scrollX + cursorTargetCol;
                    }
                    if (cursorRow > 0) {
                        cursorRow = cursorRow - cursorTargetCol;
                        scrollY = scrollY - cursorTargetCol;
                    }
                    if (cursorRow < 0) {
                        cursorRow = cursorRow + cursorTargetCol;
                        scrollY = scrollY + cursorTargetCol;
                    }
                    if (scrollX > 0) {
                        scrollX = 0;
                    }
                    if (scrollY > 0) {
                        scrollY = 0;
                    }
                    // The pan ends only when both offsets are exactly 0; input and the script then
                    // resume on the map.
                    if (state == 23 && cursorCol == 0 && cursorRow == 0) {
                        inputLocked = false;
                        state = 11;
                        int nextPhase = 3;
                        scriptState = 3;
                    }
                    repaint();
                    break;
                case 24:
                    effectFrame++;
                    repaint();
                    break;
                case 26:
                    repaint();
                    break;

            }
            // Collects garbage on every 32nd frame.
            if ((frameCount & 0x1F) == 0) {
                System.gc();
            }
            // Yields until `frameDelay` milliseconds have passed since the frame began. A frame
            // that took longer starts the next one at once.
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
        }
    }

}
