/*
 * Runs the turn-based battle. beginPhase starts a phase named by a numeric code by setting its
 * flags, the phase field and a zeroed timer. endPhase finishes that phase, applies its results and
 * usually starts the next one, so the two methods chain every player and enemy action. Shared
 * static arrays hold party HP and MP by role id, status timers by slot, and the alive lists and
 * action queues that both methods keep in step whenever a fighter falls. Each action ends by
 * starting phase 70, whose upkeep handles regeneration, poison and status countdowns. A wipe-out
 * on either side goes to phase 60, which awards experience, gold and drops or records defeat.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase
  implements Runnable
{
  /**
   * Screen state codes set here: 30 while an enemy acts, 100 when the menu opens, 121 when the
   * gn.png image is shown.
   */
  private byte state;
  static Stage stage;
  static Image backgroundImage;
  static Image frameImage;
  private int[] experience;
  private int[] levels;
  /**
   * Current HP per party member, indexed by a Battler's typeId rather than its position in
   * players. maxHp, mp and maxMp use the same index, and endPhase clamps hp and mp against them.
   */
  private static int[] hp = new int[6];
  static int[] maxHp = new int[6];
  static int[] mp = new int[6];
  static int[] maxMp = new int[6];
  static int[] statBonus = new int[6];
  /**
   * Indices into players waiting to act, with the front at position 0. playerQueueEnd marks the
   * last used entry, and freed entries are set to -1. endPhase shifts the array left to drop the
   * front actor or a fallen one.
   */
  static int[] playerQueue;
  static int[] enemyQueue;
  /**
   * Entry 0 holds the number of living party members, and entries 1..count hold their indices into
   * players. A random target is entry abs(nextInt() % count) + 1, so with a count of 3 it is entry
   * 1, 2 or 3.
   */
  static int[] alivePlayers;
  /**
   * Same layout as alivePlayers, for enemies: a count in entry 0, then enemy indices, with -1
   * after the last.
   */
  private static int[] aliveEnemies;
  private int playerQueueEnd;
  private int enemyQueueEnd;
  /**
   * Enemy index picked for the player's action, or -1 when none. In the ally-healing branch it
   * indexes players instead.
   */
  static int target = -1;
  static int enemyTarget = -1;
  static int[] defenseBonus;
  /**
   * Per-enemy state, set back to 0 after that enemy acts and in the end-of-turn upkeep.
   */
  private static int[] enemyStates;
  static Battler[] players;
  static Battler[] enemies;
  /**
   * Indexed by player slot. At end of turn it decides whether defenseBonus gets half of the
   * player's defense.
   */
  static boolean[] defending = new boolean[3];
  /**
   * Indexed by typeId, like hp. A true entry makes every loop here skip that member.
   */
  static boolean[] fallen = new boolean[6];
  private boolean[] canAct;
  /**
   * Code of the running phase, set by beginPhase and reset to -1 as soon as endPhase is entered.
   */
  private static int phase;
  private boolean playerAdvancing;
  private boolean playerStriking;
  static boolean enemyAttacking;
  private static boolean enemyCasting;
  private static boolean enemyStriking;
  private static boolean playerCasting;
  static boolean magicUsed;
  static boolean enemyMagicUsed;
  static int roundCount;
  static int[] playerEffects = new int[3];
  static int effectCount;
  static int[] enemyEffects = new int[3];
  /**
   * Amounts applied when an action resolves. When damaging players, enemyHpChange is read by
   * player slot; when enemies heal, it is read by enemy index. hpChange is read by enemy index
   * when damaging enemies.
   */
  static int[] enemyHpChange = new int[3];
  static int[] hpChange = new int[3];
  static int[] enemyMpChange = new int[3];
  static int[] mpChange = new int[3];
  private int phaseTimer;
  private int effectX;
  private int effectY;
  private boolean targetAllies;
  private boolean enemyTargetsAllies;
  private boolean effectShown;
  static boolean targetAll = false;
  static String[] damageTexts = new String[3];
  static boolean[] missed = new boolean[3];
  private int endTimer;
  private boolean inBattle;
  static int selectedIndex;
  static int enemyActionType;
  static int commandIndex;
  static int menuIndex;
  static int[][] skillSlots = new int[3][7];
  static String message = null;
  private boolean battleOver;
  private int resultTimer;
  private boolean victory;
  private String resultText;
  private String lootText;
  private String levelUpText;
  private boolean spellActive;
  private SpellEffect spellEffect;
  private Image menuImage;
  private int menuOffset;
  /**
   * The value 9 makes the player's damage path also call afterSpecialAttack after enemies are hit.
   */
  private static int battleMode;
  private Image gameOverImage;
  private boolean gameOverShown;
  /**
   * Stays -1 until endPhase(57) sets it to 1 for a side with survivors.
   */
  private static byte gameOverStep = -1;
  private byte savedState;
  private boolean turnEnding;
  private static int lastPlayer = -1;
  private static int playerPoisonDamage = 0;
  static int playerHpRegen;
  static int playerMpRegen;
  private static int lastEnemy = -1;
  private static int enemyPoisonDamage = 0;
  static int enemyHpRegen;
  static int enemyMpRegen;
  /**
   * Column of the status arrays checked for poison: a positive turn count there makes the
   * end-of-turn upkeep subtract the poison damage.
   */
  static byte poisonIndex = 6;
  /**
   * Remaining turns, level and value of each of 8 statuses per player slot. Phase 70 counts the
   * turns down and zeroes level and value when the count reaches 0. The enemy arrays below are
   * indexed by enemy index.
   */
  static byte[][] playerStatusTurns = new byte[3][8];
  static byte[][] playerStatusLevels = new byte[3][8];
  static int[][] playerStatusValues = new int[3][8];
  static byte[][] enemyStatusTurns = new byte[3][8];
  static byte[][] enemyStatusLevels = new byte[3][8];
  static int[][] enemyStatusValues = new int[3][8];
  /**
   * Switches for end-of-turn regeneration. When on, the matching regen amount is added to the last
   * actor and capped at its maximum.
   */
  static boolean playerHpRegenOn = false;
  static boolean playerMpRegenOn = false;
  static boolean enemyHpRegenOn = false;
  static boolean enemyMpRegenOn = false;

  /**
   * Codes used: 52 player approaches the target, 53 player strike, 54 enemy attack, 55 enemy
   * strike, 58 player cast, 59 enemy cast, 61 item, 70 end of turn. Requires playerQueue[0] or
   * enemyQueue[0] to hold the acting fighter.
   */
  private void beginPhase(int paramInt)
  {
    resetPhase();
    phase = paramInt;
    phaseTimer = 0;
    inBattle = true;
    switch (paramInt)
    {
    case 52:
      targetAll = false;
      playerAdvancing = true;
      // distance from the acting player's centre to the target enemy's centre
      int startX = players[playerQueue[0]].posX - players[playerQueue[0]].offsetX + players[playerQueue[0]].width / 2;
      int startY = players[playerQueue[0]].posY - players[playerQueue[0]].height / 2 + players[playerQueue[0]].offsetY;

      int dx = startX - (enemies[target].posX - enemies[target].offsetX + enemies[target].width / 2);
      int dy = startY - (enemies[target].posY - enemies[target].height / 2 + enemies[target].offsetY);

      // Needs target to be a valid enemy index. The full offset goes to moveBy in one call, and
      // endPhase(52) clears moving once the approach is done.
      players[playerQueue[0]].moveBy(dx, dy);

      return;
    case 53:
      playerStriking = true;
      return;
    case 54:
      // Recording the attacker lets the end-of-turn upkeep apply its regeneration and poison.
      lastEnemy = enemyQueue[0];
      playerStriking = false;
      playerAdvancing = false;
      buildTurnOrder();
      for (int i = 0; i < players.length; i++) {
        players[i].active = false;
      }
      this.state = 30;
      enemyAttacking = true;
      // Picks a random living player as the target. With alivePlayers[0] equal to 0 the modulo
      // would divide by zero, so at least one survivor is assumed.
      enemyTarget = alivePlayers[(Math.abs(GameBase.random.nextInt() % alivePlayers[0]) + 1)];
      Effects.showAttack(1);
      // The enemy steps a fixed 8 pixels; its strike starts when endPhase(54) runs.
      enemies[enemyQueue[0]].moveBy(8, 0);
      return;
    case 55:
      enemyStriking = true;
      return;
    case 58:
      playerCasting = true;
      effectX = (players[playerQueue[0]].posX + players[playerQueue[0]].width / 2 - players[playerQueue[0]].offsetX);

      effectY = (players[playerQueue[0]].posY + players[playerQueue[0]].offsetY - players[playerQueue[0]].height / 2);
      return;
    case 59:
      // Unlike case 54, this case does not record lastEnemy; endPhase(59) does that when the spell
      // ends.
      enemyCasting = true;
      buildTurnOrder();
      prepareCommand(commandIndex);
      this.state = 30;
      for (int i = 0; i < players.length; i++) {
        players[i].active = false;
      }
      enemyTarget = alivePlayers[(Math.abs(GameBase.random.nextInt() % alivePlayers[0]) + 1)];
      targetAll = false;
      // Action types below 2, and type 4, aim at the enemies' own side. Type 4 targets the caster
      // itself and then counts as type 0; type 1 hits every enemy; type 0 hits one random living
      // enemy. Types 2 and 3 keep the random player target.
      if ((enemyActionType < 2) || (enemyActionType == 4)) {
        this.enemyTargetsAllies = true;
        if (enemyActionType == 4) {
          enemyTarget = enemyQueue[0];
          enemyActionType = 0;
        } else {
          enemyTarget = aliveEnemies[(Math.abs(GameBase.random.nextInt() % aliveEnemies[0]) + 1)];
        }
        if (enemyActionType == 1) {
          targetAll = true;
        }
      }

      // The first test is implied by the second, so only type 3 turns on hitting every player.
      if ((enemyActionType > 1) && (enemyActionType == 3)) {
        targetAll = true;
      }
      // The spell effect starts at the caster's centre.
      effectX = (enemies[enemyQueue[0]].posX + enemies[enemyQueue[0]].offsetX + enemies[enemyQueue[0]].width / 2);

      effectY = (enemies[enemyQueue[0]].posY + enemies[enemyQueue[0]].offsetY - enemies[enemyQueue[0]].height / 2);
      break;
    case 61:
      return;
    case 70:
      // Resets the end timer and effect flag so the end-of-turn display starts over.
      endTimer = 0;
      this.effectShown = false;
      this.turnEnding = true;
      return;
    default:
      break;
    }
  }

  /**
   * Finishes phase paramInt and applies its results. For a plain attack the chain is begin(52),
   * end(52), begin(53), end(53), begin(70), with endPhase(70) doing the upkeep.
   */
  private void endPhase(int paramInt)
  {
    phase = -1;
    switch (paramInt)
    {
    case 52:
      lastPlayer = playerQueue[0];
      Effects.showAttack(0);
      targetAll = false;
      playerAdvancing = false;
      Battler actor = players[playerQueue[0]];
      // Drops the shared animation frames before System.gc so they can be reclaimed. The actor's
      // frame is then reset to 0.
      Battler.sharedFrames = null;
      actor.moving = false;
      System.gc();
      actor.frame = 0;
      // A casting actor does not strike here; endPhase(58) and endPhase(61) are the paths that
      // start phase 53 for spells and items.
      if (!playerCasting) {
        beginPhase(53);
        return;
      }
      break;
    case 53:
      playerStriking = false;
      Object selected = null;
      magicUsed = false;
      if (playerCasting)
        playerCasting = false;
      if (this.targetAllies) {
        // the action restores the player's own party
        Battler[] party = players;
        // Fallen members are skipped. Without targetAll the index jumps to target, and the loop
        // stops after the first member handled when enemyActionType is 0 or 2. Every member reads
        // hpChange[target] and mpChange[target], capped at maxHp and maxMp.
        for (int i = 0; i < party.length; i++) {
          if (!fallen[players[i].typeId]) {
            if (!targetAll) {
              i = target;
            }
            int role = players[i].typeId;
            if ((enemyActionType < 2) || (enemyActionType == 2)) {
              hp[role] += hpChange[target];
              if (hp[role] > maxHp[role]) {
                hp[role] = maxHp[role];
              }
              mp[role] += mpChange[target];
              if (mp[role] > maxMp[role]) {
                mp[role] = maxMp[role];
              }
            }
            if ((enemyActionType == 0) || (enemyActionType == 2)) {
              break;
            }
          }
        }
      }
      else if (battleMode == 9) {
        for (int i = 0; i < enemies.length; i++) {
          if (!enemies[i].dead) {
            if (!targetAll) {
              i = target;
            }

            // A missed hit changes nothing. HP may go negative here, while MP is floored at 0.
            if (!missed[i]) {
              enemies[i].hp -= hpChange[i];

              enemies[i].mp -= mpChange[i];
              if (enemies[i].mp < 0) {
                enemies[i].mp = 0;
              }
            }

            // When the last enemy falls, endPhase(60) ends the battle and the return skips the
            // queue and turn bookkeeping below.
            if (enemies[i].hp <= 0) {
              enemies[i].dead = true;
              aliveEnemies[0]--;
              if (aliveEnemies[0] <= 0) {
                endPhase(60);
                return;
              }

              // Removes the dead enemy from enemyQueue, searching up to and including
              // enemyQueueEnd, then shifts later entries left.
              int queuePos = -1;
              for (int j = 0; j <= this.enemyQueueEnd; j++) {
                if (enemyQueue[j] == i)
                {
                  queuePos = j; break;
                }
              }

              if (queuePos >= 0) {
                for (int j = queuePos; j < this.enemyQueueEnd; j++) {
                  enemyQueue[j] = enemyQueue[(j + 1)];
                }

                enemyQueue[this.enemyQueueEnd] = -1;
                this.enemyQueueEnd--;
              }

              // The count was already decremented, so the search covers count + 1 entries.
              // Example: [3,0,1,2] with enemy 1 dying gives count 2, removal at position 2, and
              // the result [2,0,2,-1].
              int listPos = -1;
              for (int j = 1; j <= aliveEnemies[0] + 1; j++) {
                if (aliveEnemies[j] == i)
                {
                  listPos = j; break;
                }
              }

              if (listPos >= 0) {
                for (int j = listPos; j < aliveEnemies[0] + 1; j++) {
                  aliveEnemies[j] = aliveEnemies[(j + 1)];
                }
              }

              aliveEnemies[(aliveEnemies[0] + 1)] = -1;
            }

            // A single-target action stops after the target; with targetAll every living enemy is
            // processed.
            if (!targetAll)
            {
              break;
            }
          }
        }
        afterSpecialAttack(this.targetAllies);
      }
      else
      {
        // Plain attack or spell: the same damage and death bookkeeping as the battleMode 9 branch.
        for (int i = 0; i < enemies.length; i++) {
          if (!enemies[i].dead) {
            if (!targetAll) {
              i = target;
            }

            if (!missed[i]) {
              enemies[i].hp -= hpChange[i];

              enemies[i].mp -= mpChange[i];

              if (enemies[i].mp < 0) {
                enemies[i].mp = 0;
              }
            }

            if (enemies[i].hp <= 0) {
              enemies[i].dead = true;
              aliveEnemies[0]--;
              if (aliveEnemies[0] <= 0) {
                endPhase(60);
                return;
              }

              int queuePos = -1;
              for (int j = 0; j <= this.enemyQueueEnd; j++) {
                if (enemyQueue[j] == i)
                {
                  queuePos = j; break;
                }
              }

              if (queuePos >= 0) {
                for (int j = queuePos; j < this.enemyQueueEnd; j++) {
                  enemyQueue[j] = enemyQueue[(j + 1)];
                }

                enemyQueue[this.enemyQueueEnd] = -1;
                this.enemyQueueEnd--;
              }

              int listPos = -1;
              for (int j = 1; j <= aliveEnemies[0] + 1; j++) {
                if (aliveEnemies[j] == i)
                {
                  listPos = j; break;
                }
              }

              if (listPos >= 0) {
                for (int j = listPos; j < aliveEnemies[0] + 1; j++) {
                  aliveEnemies[j] = aliveEnemies[(j + 1)];
                }
              }

              aliveEnemies[(aliveEnemies[0] + 1)] = -1;
            }

            if (!targetAll)
            {
              break;
            }
          }
        }
      }

      // The front actor leaves playerQueue only while alive, but playerQueueEnd shrinks in either
      // case.
      if (hp[players[playerQueue[0]].typeId] > 0) {
        commandIndex = 0;
        players[playerQueue[0]].active = false;
        for (int i = 0; i < this.playerQueueEnd; i++) {
          playerQueue[i] = playerQueue[(i + 1)];
        }
        playerQueue[this.playerQueueEnd] = -1;
      }
      this.playerQueueEnd--;
      target = -1;
      // Every living member is allowed to act again before the end-of-turn phase starts.
      for (int i = 0; i < players.length; i++) {
        if (!fallen[players[i].typeId]) {
          canAct[i] = true;
        }
      }

      this.targetAllies = false;
      GameBase.busy = false;
      beginPhase(70);
      return;
    case 54:
      // The enemy's approach is over, so its strike phase starts.
      System.gc();
      enemyAttacking = false;
      beginPhase(55);
      return;
    case 55:
      // Resolves the enemy action. The caster's MP is floored at 0 first, since its spell cost may
      // have pushed it below.
      if (enemyCasting) {
        enemyCasting = false;
      }
      enemyMagicUsed = false;

      if (enemies[enemyQueue[0]].mp < 0) {
        enemies[enemyQueue[0]].mp = 0;
      }
      enemyStriking = false;
      // Heals enemies, capping HP and MP at their maximums. A single target is enemyTarget;
      // targetAll covers every living enemy.
      if (this.enemyTargetsAllies) {
        for (int i = 0; i < enemies.length; i++) {
          if (!enemies[i].dead) {
            if (!targetAll) i = enemyTarget;
            enemies[i].hp += enemyHpChange[i];

            if (enemies[i].hp > enemies[i].maxHp) {
              enemies[i].hp = enemies[i].maxHp;
            }
            enemies[i].mp += enemyMpChange[i];

            if (enemies[i].mp > enemies[i].maxMp) {
              enemies[i].mp = enemies[i].maxMp;
            }

            if (!targetAll)
            {
              break;
            }
          }
        }
      }
      else {
        for (int i = 0; i < players.length; i++) {
          if (!fallen[players[i].typeId]) {
            if (!targetAll) i = enemyTarget;

            // missed and the change arrays are read by the player's slot, while hp and mp are read
            // by typeId.
            if (!missed[players[i].slot]) {
              hp[players[i].typeId] -= enemyHpChange[players[i].slot];

              mp[players[i].typeId] -= enemyMpChange[players[i].slot];

              if (mp[players[i].typeId] < 0) {
                mp[players[i].typeId] = 0;
              }
            }

            // busy stays true while the turn order is rebuilt. A side with no survivors goes
            // straight to phase 60, which records a defeat.
            if (hp[players[i].typeId] <= 0) {
              canAct[i] = false;
              hp[players[i].typeId] = 0;
              fallen[players[i].typeId] = true;
              alivePlayers[0]--;
              GameBase.busy = true;
              buildTurnOrder();
              GameBase.busy = false;
              if (alivePlayers[0] <= 0) {
                alivePlayers[0] = 0;
                endPhase(60);
                return;
              }

              int pos = 0;
              int count = 0;

              // Rebuilds the alive list from the fallen flags. Example: players 0, 1 and 2 with 1
              // fallen gives [2,0,2,-1].
              for (int j = 0; j < players.length; j++) {
                alivePlayers[(j + 1)] = -1;
                if (!fallen[players[j].typeId]) {
                  count++;
                }
              }

              alivePlayers[0] = count;
              int next = 1;
              for (int j = 0; j < players.length; j++) {
                if (!fallen[players[j].typeId]) {
                  alivePlayers[(next++)] = j;
                }
              }

              // The search stops before playerQueueEnd and keeps the last match. The fallen player
              // is then shifted out of the queue.
              int queuePos = -1;
              for (int j = 0; j < this.playerQueueEnd; j++) {
                if (i == playerQueue[j])
                {
                  queuePos = j;
                }
              }

              if (queuePos >= 0) {
                for (int j = queuePos; j < this.playerQueueEnd; j++) {
                  playerQueue[j] = playerQueue[(j + 1)];
                }

                playerQueue[this.playerQueueEnd] = -1;
                this.playerQueueEnd--;
              }
            }

            if (!targetAll)
            {
              break;
            }
          }
        }
      }

      // The front enemy is deactivated only if alive, but it always leaves enemyQueue.
      if (enemies[enemyQueue[0]].hp > 0) {
        enemies[enemyQueue[0]].active = false;
        enemyStates[enemyQueue[0]] = 0;
      }
      for (int i = 0; i < this.enemyQueueEnd; i++) {
        enemyQueue[i] = enemyQueue[(i + 1)];
      }
      enemyQueue[this.enemyQueueEnd] = -1;
      this.enemyQueueEnd--;

      for (int i = 0; i < players.length; i++) {
        if (!fallen[players[i].typeId]) {
          canAct[i] = true;
        }
      }

      enemyTarget = -1;
      this.enemyTargetsAllies = false;
      GameBase.busy = false;
      beginPhase(70);
      return;
    case 57:
      // With survivors, the gn.png image is shown under state 121. Otherwise the current state is
      // saved and the menu opens under state 100.
      this.victory = true;
      if (alivePlayers[0] > 0) {
        gameOverStep = 1;
        this.gameOverImage = GameBase.loadImage("/gn.png");
        this.gameOverShown = true;
        this.state = 121;
        return;
      }
      this.savedState = this.state;
      if (this.menuImage == null) {
        try {
          // The menu image is loaded once; a failed load leaves it null without stopping the
          // battle.
          this.menuImage = Image.createImage("/gameMeun.png");
        } catch (Exception localException1) {
        }
      }
      openMenu(6, 0);
      this.state = 100;
      break;
    case 58:
      // The player's spell has played out, so its effect objects are released and the same strike
      // phase 53 applies the result.
      lastPlayer = playerQueue[0];
      playerCasting = false;
      players[playerQueue[0]].casting = false;
      magicUsed = true;
      this.spellEffect = null;
      this.spellActive = false;
      System.gc();
      // Any exception from the magic effect is ignored, so the strike still starts.
      try {
        Effects.showMagic(0);
      }
      catch (Exception localException3)
      {
      }
      this.effectShown = false;
      beginPhase(53);
      return;
    case 59:
      // The enemy's spell has played out; its result is applied in phase 55, just like a physical
      // attack.
      lastEnemy = enemyQueue[0];
      enemyCasting = false;
      enemies[enemyQueue[0]].casting = false;
      enemyMagicUsed = true;
      this.spellEffect = null;
      this.spellActive = false;
      System.gc();
      Effects.showMagic(1);
      beginPhase(55);
      return;
    case 60:
      // busy is held during the reward calculation and released at the end of both outcomes.
      GameBase.busy = true;
      this.inBattle = false;
      this.battleOver = true;

      resetState(1);
      GameBase.clearInput();
      if (alivePlayers[0] > 0) {
        // Only enemies not marked excluded give experience. Example: exp 10, 20 and 5 with 2
        // survivors gives 35 / 2 = 17 each.
        int totalExp = 0;
        for (int i = 0; i < enemies.length; i++) {
          if (!enemies[i].excluded) {
            totalExp += enemies[i].exp;
          }
        }

        int share;
        // Integer division can give 0, for example 1 exp over 2 survivors, so the share is raised
        // to at least 1.
        if ((share = totalExp / alivePlayers[0]) < 1) {
          share = 1;
        }
        this.resultText = "战斗胜利：";
        for (int i = 0; i < players.length; i++) {
          if (!fallen[players[i].typeId]) {
            this.resultText = (this.resultText + "\n" + players[i].name + " " + "经验" + "+" + share);
          }
        }

        this.lootText = "战利品：";
        // Gold is summed over all enemies, including excluded ones.
        int gold = 0;
        for (int i = 0; i < enemies.length; i++) {
          gold += enemies[i].gold;
        }
        addGold(gold, false);
        this.lootText += "\n得到金币：" + gold;
        Vector localVector = new Vector(10);
        int listed = 0;
        for (int i = 0; i < enemies.length; i++) {
          int drop;
          // An enemy's drop row is its typeId minus 6, used only when inside NameTable.drops. Row
          // [0] lists item pairs and row [1] equipment pairs as (id, value). Each pair's second
          // value goes to GameBase.chance, so [4,30,7,10] holds two candidates.
          if (((drop = enemies[i].typeId - 6) >= 0) && (drop < NameTable.drops.length)) {
            if (NameTable.drops[drop][0].length > 0) {
              for (int j = 0; j < NameTable.drops[drop][0].length / 2; j++) {
                if (GameBase.chance(NameTable.drops[drop][0][((j << 1) + 1)])) {
                  localVector.addElement("得到：" + GameBase.itemNames[NameTable.drops[drop][0][(j << 1)]]);
                  addItem(NameTable.drops[drop][0][(j << 1)], 1, false);
                }
              }
            }

            if (NameTable.drops[drop][1].length > 0) {
              for (int j = 0; j < NameTable.drops[drop][1].length / 2; j++) {
                if (GameBase.chance(NameTable.drops[drop][1][((j << 1) + 1)])) {
                  localVector.addElement("得到：" + GameBase.equipNames[NameTable.drops[drop][1][(j << 1)]]);
                  addReward(NameTable.drops[drop][1][(j << 1)], false, false);
                }
              }
            }
          }
        }

        if (localVector.size() > 0) {
          for (int i = 0; i < localVector.size(); i++) {
            this.lootText += "\n" + (String)localVector.elementAt(i);
          }
        }

        // The vector is emptied and reused to collect level-up lines.
        localVector.removeAllElements();

        for (int i = 0; i < players.length; i++) {
          if (!fallen[players[i].typeId]) {
            int role = players[i].typeId;
            experience[role] = experience[role] + share;
            int oldLevel = levels[role];
            // levelUp runs at most once per member per battle, even if the share passes several
            // thresholds.
            if (experience[role] >= calcExpNeeded(role)) {
              levelUp(role);
            }
            String prefix = "";
            if (oldLevel < levels[role]) {
              if (players.length >= 1) {
                prefix = players[i].name + " ";
              }
              localVector.addElement(prefix + "升级至：" + levels[role]);
            }
          }
        }
        // Both branches set 60; a defeat uses 20.
        this.resultTimer = 60;
        this.levelUpText = null;
        if (localVector.size() > 0) {
          this.levelUpText = "角色升级：";
          for (int i = 0; i < localVector.size(); i++) {
            this.levelUpText = (this.levelUpText + "\n" + (String)localVector.elementAt(i));
          }
          this.resultTimer = 60;
        }
        this.victory = true;
      } else {
        this.victory = false;
        this.resultTimer = 20;
      }
      GameBase.busy = false;
      return;
    case 61:
      // An item use ends like a spell: magicUsed is set and phase 53 applies the result.
      lastPlayer = playerQueue[0];
      playerCasting = false;
      players[playerQueue[0]].casting = false;
      magicUsed = true;
      Effects.showItem(0);
      this.effectShown = false;
      beginPhase(53);
      return;
    case 70:
      // Upkeep runs for the last player and the last enemy that acted, each only when the index is
      // not negative.
      this.turnEnding = false;
      // end-of-turn regeneration, poison and status countdown for the last player
      if (lastPlayer >= 0) {
        if (playerHpRegenOn) {
          hp[players[lastPlayer].typeId] += playerHpRegen;
          if (hp[players[lastPlayer].typeId] >= maxHp[players[lastPlayer].typeId]) {
            hp[players[lastPlayer].typeId] = maxHp[players[lastPlayer].typeId];
          }
        }
        if (playerMpRegenOn) {
          mp[players[lastPlayer].typeId] += playerMpRegen;
          if (mp[players[lastPlayer].typeId] >= maxMp[players[lastPlayer].typeId]) {
            mp[players[lastPlayer].typeId] = maxMp[players[lastPlayer].typeId];
          }
        }
        // Poison damage is applied after regeneration, so a member healed to full this turn can
        // still lose HP.
        if (playerStatusTurns[players[lastPlayer].slot][poisonIndex] > 0) {
          hp[players[lastPlayer].typeId] -= playerPoisonDamage;
        }
        // A member killed by poison goes through the same fall handling as in phase 55, except the
        // action queue.
        if (hp[players[lastPlayer].typeId] <= 0) {
          hp[players[lastPlayer].typeId] = 0;
          fallen[players[lastPlayer].typeId] = true;
          alivePlayers[0]--;
          GameBase.busy = true;
          buildTurnOrder();
          GameBase.busy = false;
          if (alivePlayers[0] <= 0) {
            alivePlayers[0] = 0;
            endPhase(60);
            return;
          }
          int pos = 0;
          int count = 0;
          for (int j = 0; j < players.length; j++) {
            alivePlayers[(j + 1)] = -1;
            if (!fallen[players[j].typeId]) {
              count++;
            }
          }
          alivePlayers[0] = count;
          int next = 1;
          for (int j = 0; j < players.length; j++) {
            if (!fallen[players[j].typeId]) {
              alivePlayers[(next++)] = j;
            }
          }
        }
        // Each running status loses one turn; at 0 its level and value are cleared. Example: 2
        // turns go to 1 now, then to 0 next turn.
        for (int i = 0; i < playerStatusTurns[players[lastPlayer].slot].length; i++) {
          if (playerStatusTurns[players[lastPlayer].slot][i] > 0) {
            playerStatusTurns[players[lastPlayer].slot][i]--;
            if (playerStatusTurns[players[lastPlayer].slot][i] <= 0) {
              playerStatusTurns[players[lastPlayer].slot][i] = 0;
              playerStatusLevels[players[lastPlayer].slot][i] = 0;
              playerStatusValues[players[lastPlayer].slot][i] = 0;
            }
          }
        }
        // Recomputed every turn: defense 15 while defending gives a bonus of 7, and 0 when not
        // defending.
        if (defending[players[lastPlayer].slot]) {
          defenseBonus[players[lastPlayer].slot] = players[lastPlayer].defense / 2;
        } else {
          defenseBonus[players[lastPlayer].slot] = 0;
        }
      }
      // the same for the last enemy
      if (lastEnemy >= 0) {
        if (enemyHpRegenOn) {
          enemies[lastEnemy].hp += enemyHpRegen;
          if (enemies[lastEnemy].hp >= enemies[lastEnemy].maxHp) {
            enemies[lastEnemy].hp = enemies[lastEnemy].maxHp;
          }
        }
        if (enemyMpRegenOn) {
          enemies[lastEnemy].mp += enemyMpRegen;
          if (enemies[lastEnemy].mp >= enemies[lastEnemy].maxMp) {
            enemies[lastEnemy].mp = enemies[lastEnemy].maxMp;
          }
        }
        if (enemyStatusTurns[lastEnemy][poisonIndex] > 0) {
          enemies[lastEnemy].hp -= enemyPoisonDamage;
        }
        // An enemy killed by poison is marked dead and removed from the alive list, with the same
        // compaction as in phase 53.
        if (enemies[lastEnemy].hp <= 0) {
          enemies[lastEnemy].dead = true;
          aliveEnemies[0]--;
          if (aliveEnemies[0] <= 0) {
            endPhase(60);
            return;
          }
          int listPos = -1;
          int enemy = lastEnemy;
          for (int j = 1; j <= aliveEnemies[0] + 1; j++) {
            if (aliveEnemies[j] == enemy) {
              listPos = j;
              break;
            }
          }
          if (listPos >= 0) {
            for (int j = listPos; j < aliveEnemies[0] + 1; j++) {
              aliveEnemies[j] = aliveEnemies[(j + 1)];
            }
          }
          aliveEnemies[(aliveEnemies[0] + 1)] = -1;
        }
        // Enemy statuses count down the same way as the player's.
        for (int i = 0; i < enemyStatusTurns[lastEnemy].length; i++) {
          if (enemyStatusTurns[lastEnemy][i] > 0) {
            enemyStatusTurns[lastEnemy][i]--;
            if (enemyStatusTurns[lastEnemy][i] <= 0) {
              enemyStatusTurns[lastEnemy][i] = 0;
              enemyStatusLevels[lastEnemy][i] = 0;
              enemyStatusValues[lastEnemy][i] = 0;
            }
          }
        }
        enemyStates[lastEnemy] = 0;
      }
      // Clears the battle message and calls resetState(0), closing the turn.
      message = null;
      resetState(0);
      return;
    default:
      break;
    }
  }
}
