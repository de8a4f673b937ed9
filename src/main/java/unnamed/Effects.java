/*
 * Works out the result of one battle action before the phase that applies and shows it: hit or
 * dodge, critical hit, damage and healing. The results go into GameScreen's static result arrays;
 * endPhase(53) applies the party's actions and endPhase(55) the monsters', and drawBattle shows
 * them as labels. GameScreen.heroUnits is the party (stats in the six-entry arrays by Unit.type,
 * results by Unit.slot) and GameScreen.monsterUnits the monsters (stats in Unit.skills, results by
 * index in monsterUnits).
 */
package unnamed;

final class Effects {
	/** Places of a monster's plain attack values in Unit.skills (and GameScreen.attackerStats). */
	private static final int ATTACK = 0, DEFENSE = 1, HIT = 2, DODGE = 3, CRIT = 4;
	/** Lowest chance, in 1/10000, that a plain attack lands, so that every fight can end. */
	private static final int MIN_HIT = 1000;

	/** Whether the last strike was a critical hit. */
	private static boolean critical;

	private Effects() {
	}

	/**
	 * A plain attack. Side 0: the party member at heroQueue[0] strikes monster selectedSlot
	 * (from endPhase(52); endPhase(53) applies it). Side 1: monster monsterQueue[0] strikes party
	 * member monsterTarget (from beginPhase(54); endPhase(55) applies it).
	 */
	static void showAttack(int side) {
		clear();
		if (side == 0) {
			int role = GameScreen.heroUnits[GameScreen.heroQueue[0]].type;
			int target = GameScreen.selectedSlot;
			int[] monster = GameScreen.monsterUnits[target].skills;
			int damage = strike(GameScreen.hit[role], GameScreen.critChance[role], GameScreen.attack[role],
					monster[DODGE], monster[DEFENSE]);
			if (damage < 0) {
				GameScreen.dodged[target] = true;
			} else {
				GameScreen.heroActionHp[target] = damage;
			}
			GameScreen.criticalHit = critical;
			return;
		}

		// updateBattle has just copied the attacker's skills into attackerStats.
		int[] monster = GameScreen.attackerStats;
		Unit[] party = GameScreen.heroUnits;
		// endPhase(55) hits every living member while targetAll is still set by an earlier action
		// on all targets, so then each member gets a roll of its own and a label.
		GameScreen.monsterHitsAll = GameScreen.targetAll;
		for (int i = 0; i < party.length; i++) {
			if (GameScreen.deadFlags[party[i].type] || (!GameScreen.targetAll && i != GameScreen.monsterTarget)) {
				continue;
			}
			int role = party[i].type;
			int slot = party[i].slot;
			int damage = strike(monster[HIT], monster[CRIT], monster[ATTACK], GameScreen.dodge[role], GameScreen.defense[role]);
			if (damage < 0) {
				GameScreen.dodged[slot] = true;
			} else {
				// A member who chose to defend takes half until its next turn.
				if (GameScreen.defendFlags[slot]) {
					damage = Math.max(1, damage / 2);
				}
				GameScreen.monsterActionHp[slot] = damage;
			}
			if (i == GameScreen.monsterTarget) {
				GameScreen.criticalHit = critical;
			}
		}
	}

	/**
	 * A skill, selectedSkillId. Side 0: cast by the party member at heroQueue[0] (from
	 * endPhase(58)); side 1: cast by monster monsterQueue[0] (from endPhase(59)). The amounts are
	 * fields 5 + level * 6 (HP) and 7 + level * 8 (MP) of the skill, as in the field menu.
	 */
	static void showMagic(int side) {
		clear();
		int skill = GameScreen.selectedSkillId;
		int level = NameTable.rank(side == 0 ? heroSkillLevel(skill) : GameScreen.monsterSkillPower);
		int hpAmount = GameBase.skillValue(skill, 5) + level * GameBase.skillValue(skill, 6);
		int mpAmount = GameBase.skillValue(skill, 7) + level * GameBase.skillValue(skill, 8);
		if (side == 0) {
			// Target modes 0 and 1 (4 is already 0 here) restore the party, but only when the
			// player chose the skill (kind 1); an automatic member (kind 2) aims at a monster.
			if (GameScreen.targetMode < 2 && GameScreen.heroUnits[GameScreen.heroQueue[0]].kind == 1) {
				fill(GameScreen.heroUnits, true, true, hpAmount, mpAmount, GameScreen.heroActionHp, GameScreen.heroActionMp);
			} else {
				fill(GameScreen.monsterUnits, false, false, hpAmount, mpAmount, GameScreen.heroActionHp, GameScreen.heroActionMp);
			}
			return;
		}

		payCost(GameScreen.monsterUnits[GameScreen.monsterQueue[0]], skill, level);
		// beginPhase(59) aims modes 0 and 1 at the monsters' own side (targetMonsters).
		if (GameScreen.targetMode < 2) {
			fill(GameScreen.monsterUnits, false, true, hpAmount, mpAmount, GameScreen.monsterActionHp, GameScreen.monsterActionMp);
		} else {
			fill(GameScreen.heroUnits, true, false, hpAmount, mpAmount, GameScreen.monsterActionHp, GameScreen.monsterActionMp);
		}
	}

	/**
	 * An item, battleItemId, used by the party (from endPhase(61)); monsters use none. Categories 9
	 * and 10 hurt monsters by fields 4 (HP) and 5 (MP); the others restore the party, by those
	 * amounts or, with sub-type 2, by that many 1/10000 parts of the target's maximum.
	 */
	static void showItem(int side) {
		clear();
		if (side != 0) {
			return;
		}
		int item = GameScreen.battleItemId;
		int category = GameBase.itemData(item, 1);
		int hpAmount = GameBase.itemData(item, 4);
		int mpAmount = GameBase.itemData(item, 5);
		if (category == 9 || category == 10) {
			fill(GameScreen.monsterUnits, false, false, hpAmount, mpAmount, GameScreen.heroActionHp, GameScreen.heroActionMp);
			return;
		}
		// endPhase(53) gives every member the amount of selectedSlot, so the share is taken of
		// that member's maximum.
		if (GameBase.itemData(item, 2) == 2) {
			int role = GameScreen.heroUnits[GameScreen.selectedSlot].type;
			hpAmount = hpAmount * GameScreen.maxHp[role] / 10000;
			mpAmount = mpAmount * GameScreen.maxMp[role] / 10000;
		}
		fill(GameScreen.heroUnits, true, true, hpAmount, mpAmount, GameScreen.heroActionHp, GameScreen.heroActionMp);
	}

	/** Clears the results of the last action; the labels must be "" rather than null. */
	private static void clear() {
		for (int i = 0; i < GameScreen.dodged.length; i++) {
			GameScreen.heroActionHp[i] = 0;
			GameScreen.heroActionMp[i] = 0;
			GameScreen.monsterActionHp[i] = 0;
			GameScreen.monsterActionMp[i] = 0;
			GameScreen.dodged[i] = false;
			GameScreen.hpLabels[i] = "";
			GameScreen.mpLabels[i] = "";
		}
		GameScreen.criticalHit = false;
		GameScreen.monsterHitsAll = false;
	}

	/**
	 * One strike: -1 when it misses (hit minus dodge is the chance, in 1/10000, to land), else
	 * attack minus half the defence, at least 1, plus up to a tenth, doubled on a critical hit.
	 */
	private static int strike(int hit, int crit, int attack, int dodge, int defense) {
		critical = false;
		if (!GameBase.chance(Math.max(hit - dodge, MIN_HIT))) {
			return -1;
		}
		int damage = Math.max(1, attack - defense / 2);
		damage += Math.abs(GameBase.random.nextInt()) % (damage / 10 + 1);
		if (GameBase.chance(crit)) {
			critical = true;
			damage *= 2;
		}
		return damage;
	}

	/**
	 * Puts the same amounts for every living unit of one side into hpOut and mpOut, with the
	 * label lines: the party by Unit.slot, the monsters by index. The phase then picks the target
	 * or, with targetAll, all of them.
	 */
	private static void fill(Unit[] units, boolean party, boolean restore, int hpAmount, int mpAmount, int[] hpOut, int[] mpOut) {
		for (int i = 0; i < units.length; i++) {
			if (party ? GameScreen.deadFlags[units[i].type] : units[i].dead) {
				continue;
			}
			int at = party ? units[i].slot : i;
			hpOut[at] = hpAmount;
			mpOut[at] = mpAmount;
			GameScreen.hpLabels[at] = hpAmount == 0 ? "" : (restore ? "生命+" : "-") + hpAmount;
			GameScreen.mpLabels[at] = mpAmount == 0 ? "" : (restore ? "法术+" : "法术-") + mpAmount;
		}
	}

	/**
	 * Skill level of the caster at heroQueue[0] before ranking, as computeSkillEffect finds it:
	 * skillLevelOverride when set (an automatic member's power), else the use count of the last slot
	 * holding the skill (slot 0 when none does) divided by 30.
	 */
	private static int heroSkillLevel(int skill) {
		if (GameScreen.skillLevelOverride != 0) {
			return GameScreen.skillLevelOverride;
		}
		int role = GameScreen.heroUnits[GameScreen.heroQueue[0]].type;
		int slot = 0;
		GameScreen game = AppHolder.game;
		if (game != null && game.skillIds != null) {
			for (int i = 0; i < game.skillIds[role].length; i++) {
				if (game.skillIds[role][i] == skill) {
					slot = i;
				}
			}
		}
		return GameScreen.skillUses[role][slot] / 30;
	}

	/**
	 * Takes a monster's cost for its skill, split by kind (costKind) as computeSkillEffect does for
	 * the party: kinds 1 and 5 cost HP, 10 and 11 HP and MP (fields 5 and 6), 6 gold (nothing for
	 * a monster), the others MP. endPhase(55) floors the MP at 0; HP is kept at 1 or more.
	 */
	private static void payCost(Unit monster, int skill, int level) {
		int kind = GameScreen.costKind;
		if (kind < 0 || kind > 11 || kind == 6) {
			return;
		}
		int first = GameBase.skillValue(skill, 3) + level * GameBase.skillValue(skill, 4);
		if (kind == 1 || kind == 5 || kind >= 10) {
			monster.hp = Math.max(1, monster.hp - first);
			if (kind >= 10) {
				monster.mp -= GameBase.skillValue(skill, 5) + level * GameBase.skillValue(skill, 6);
			}
		} else {
			monster.mp -= first;
		}
	}
}
