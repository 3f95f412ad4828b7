import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	public boolean[] flags = {
			false,false,false
	};
	public String productCode = "PA0803";

	public int pendingReward;
	public long startTime;
	public long secondsLeft;
	public long elapsedSeconds;

	public static Random random = new Random();

	public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public int state;						// 游戏状态

	public String messageText;
	public String titleText;
	public boolean showMessage;
	public Scene scene;
	public Image[] images;
	public Image image;
	public int[][] table;
	public int selection;
	public GameData gameData;

	public int skillId;						// 当前使用的技能
	/**
	 * Holds one value per target slot. With a single target, only index 0 is filled.
	 */
	public int[] effectValues = new int[3];	// 每个目标的伤害或恢复数值
	public int[] idList;
	public Fighter[] enemies;

	public boolean skillAttack;				// 技能攻击(消耗法力,可附加状态)
	public boolean targetAll;				// 作用于全体
	public boolean restoreMp;				// 恢复法力而非生命
	public boolean usingItem;				// 使用道具
	public boolean extraEffect;				// 道具带附加属性
	public boolean healing;					// 恢复类行动
	public boolean playerTurn;				// 我方行动
	public int itemId;						// 当前使用的道具
	public int actorIndex;					// 行动者索引
	public int targetIndex;					// 目标索引
	public int numberOffset;				// 数值上飘的偏移

	public Image battleBackground;
	public Image battleOverlay;
	public int[] enemyFlags = new int[3];
	public int[] partyFlags = new int[3];

	/* 敌人数值显示坐标 */
	public static final int[] ENEMY_X = {48, 24, 102};
	/**
	 * One coordinate pair per enemy slot, so at most three enemies are supported.
	 */
	public static final int[] ENEMY_Y = {73, 126, 85};
	/* 我方数值显示坐标 */
	public static final int[] PARTY_X = {123, 66, 170};
	/**
	 * One coordinate pair per party slot, matching the three-entry party and effectValues.
	 */
	public static final int[] PARTY_Y = {219, 234, 178};

	public boolean musicOn = true;
	public MusicPlayer music;
	public String musicFile = "";
	public boolean revive;					// 复活目标
	public int tick;
	public static String[] skillNames;
	public static String[] recipeNames;
	public Vector party = new Vector<>(3);
	public Image[] effectImages;
	public int x;
	public int frame;
	public static int[] itemCounts;			// 各道具持有数量

	/**
	 * 绘制上飘的数值,动画结束后结算到目标身上
	 */
	public void drawBattleValues(Graphics graphics) {
		// Called once per frame. Text is drawn 20 px above the slot's anchor and rises 4 px per
		// call. MP gains are drawn in 0x0000FF, healing in 0x00FF00 and damage in 0xFF0000.
		numberOffset += 4;
		if (playerTurn) {
			if (healing) {
				if (targetAll) {
					// effectValues is indexed by slot when an action hits all targets, and only
					// index 0 is used for a single target. Slots must stay below 3 to match the
					// coordinate tables.
					for (int i = 0; i < party.size(); i++) {
						if (usingItem) {
							if (restoreMp) {
								drawOutlinedString(graphics, "+" + effectValues[i], PARTY_X[i],
										PARTY_Y[i] - numberOffset - 20, 0x0000FF, 0, 17);
							} else if (((Fighter) party.elementAt(i)).statusTypes[1] != 4 && ((Fighter) party.elementAt(i)).statusTurns[1] == 0) {
								drawOutlinedString(graphics, "+" + effectValues[i], PARTY_X[i],
										PARTY_Y[i] - numberOffset - 20, 0x00FF00, 0, 17);
							} else {
								drawOutlinedString(graphics, "\u65e0\u6548", PARTY_X[i], PARTY_Y[i] - numberOffset - 20, 0x00FF00, 0, 17);
							}
						} else if (((Fighter) party.elementAt(i)).statusTypes[5] == 11 && ((Fighter) party.elementAt(i)).statusTurns[5] != 0) {
							drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[i], PARTY_Y[i] - numberOffset - 20, 0x00FF00, 0, 17);
						} else if (effectValues[i] == 0) {
							drawOutlinedString(graphics, "\u65e0\u6548", PARTY_X[i], PARTY_Y[i] - numberOffset - 20, 0x00FF00, 0, 17);
						} else {
							drawOutlinedString(graphics, "+" + effectValues[i], PARTY_X[i],
									PARTY_Y[i] - numberOffset - 20, 0x00FF00, 0, 17);
						}
					}
				} else if (usingItem) {
					if (restoreMp) {
						drawOutlinedString(graphics, "+" + effectValues[0], PARTY_X[targetIndex],
								PARTY_Y[targetIndex] - numberOffset - 20, 0x0000FF, 0, 17);
					} else if (((Fighter) party.elementAt(targetIndex)).statusTypes[1] != 4 && ((Fighter) party.elementAt(targetIndex)).statusTurns[1] == 0) {
						if (extraEffect) {
							drawOutlinedString(graphics, "\u9644\u52a0\u5c5e\u6027", PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
						} else {
							drawOutlinedString(graphics, "+" + effectValues[0], PARTY_X[targetIndex],
									PARTY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
						}
					} else if (extraEffect) {
						drawOutlinedString(graphics, "\u9644\u52a0\u5c5e\u6027", PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
					} else {
						drawOutlinedString(graphics, "\u65e0\u6548", PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
					}
				} else if (((Fighter) party.elementAt(targetIndex)).statusTypes[5] == 11 && ((Fighter) party.elementAt(targetIndex)).statusTurns[5] != 0) {
					drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
				} else if (effectValues[0] == 0) {
					// A zero-value skill whose field 1 is 3 shows a different label from other
					// zero-value skills.
					if (skillInfo(skillId, 1) == 3) {
						drawOutlinedString(graphics, "\u9644\u52a0\u5c5e\u6027", PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
					} else {
						drawOutlinedString(graphics, "\u65e0\u6548", PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
					}
				} else {
					drawOutlinedString(graphics, "+" + effectValues[0], PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20,
							0x00FF00, 0, 17);
				}
			} else if (targetAll) {
				for (int i = 0; i < enemies.length; i++) {
					if (!enemies[i].dead) {
						if (enemies[i].statusTypes[5] == 11 && enemies[i].statusTurns[5] != 0) {
							drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[i], ENEMY_Y[i] - numberOffset - 20, 0xFF0000, 0, 17);
						} else {
							drawOutlinedString(graphics, "-" + effectValues[i], ENEMY_X[i],
									ENEMY_Y[i] - numberOffset - 20, 0xFF0000, 0, 17);
						}
					}
				}
			} else if (skillAttack) {
				if (enemies[targetIndex].statusTypes[5] == 11 && enemies[targetIndex].statusTurns[5] != 0) {
					drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - numberOffset - 20, 0xFF0000, 0, 17);
				} else {
					drawOutlinedString(graphics, "-" + effectValues[0], ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - numberOffset - 20,
							0xFF0000, 0, 17);
				}
			} else if (enemies[targetIndex].statusTypes[5] != 10 && enemies[targetIndex].statusTurns[5] == 0) {
				if (effectValues[0] != 0) {
					drawOutlinedString(graphics, "-" + effectValues[0], ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - numberOffset - 20,
							0xFF0000, 0, 17);
				} else {
					drawOutlinedString(graphics, "\u843d\u7a7a", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
				}
			} else {
				drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - numberOffset - 20, 0xFF0000, 0, 17);
			}
		} else if (targetAll) {
			if (healing) {
				for (int i = 0; i < enemies.length; i++) {
					if (!enemies[i].dead) {
						if (enemies[i].statusTypes[5] == 11 && enemies[i].statusTurns[5] != 0) {
							drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[i], ENEMY_Y[i] - numberOffset - 20, 0x00FF00, 0, 17);
						} else if (effectValues[i] == 0) {
							drawOutlinedString(graphics, "\u65e0\u6548", ENEMY_X[i], ENEMY_Y[i] - numberOffset - 20, 0x00FF00, 0, 17);
						} else {
							drawOutlinedString(graphics, "+" + effectValues[i], ENEMY_X[i],
									ENEMY_Y[i] - numberOffset - 20, 0x00FF00, 0, 17);
						}
					}
				}
			} else {
				for (int i = 0; i < party.size(); i++) {
					if (!((Fighter) party.elementAt(i)).dead) {
						if (((Fighter) party.elementAt(i)).statusTypes[5] == 11 && ((Fighter) party.elementAt(i)).statusTurns[5] != 0) {
							drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[i], PARTY_Y[i] - numberOffset - 20, 0xFF0000, 0, 17);
						} else {
							drawOutlinedString(graphics, "-" + effectValues[i], PARTY_X[i],
									PARTY_Y[i] - numberOffset - 20, 0xFF0000, 0, 17);
						}
					}
				}
			}
		} else if (healing) {
			if (enemies[targetIndex].statusTypes[5] == 11 && enemies[targetIndex].statusTurns[5] != 0) {
				drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
			} else if (effectValues[0] == 0) {
				if (skillInfo(skillId, 1) == 3) {
					drawOutlinedString(graphics, "\u9644\u52a0\u5c5e\u6027", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
				} else {
					drawOutlinedString(graphics, "\u65e0\u6548", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
				}
			} else {
				drawOutlinedString(graphics, "+" + effectValues[0], ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - numberOffset - 20,
						0x00FF00, 0, 17);
			}
		} else if (skillAttack) {
			if (((Fighter) party.elementAt(targetIndex)).statusTypes[5] == 11 && ((Fighter) party.elementAt(targetIndex)).statusTurns[5] != 0) {
				drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0xFF0000, 0, 17);
			} else {
				drawOutlinedString(graphics, "-" + effectValues[0], PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20,
						0xFF0000, 0, 17);
			}
		} else if (((Fighter) party.elementAt(targetIndex)).statusTypes[5] == 10 && ((Fighter) party.elementAt(targetIndex)).statusTurns[5] != 0) {
			drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0xFF0000, 0, 17);
		} else if (effectValues[0] != 0) {
			drawOutlinedString(graphics, "-" + effectValues[0], PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0xFF0000,
					0, 17);
		} else {
			drawOutlinedString(graphics, "\u843d\u7a7a", PARTY_X[targetIndex], PARTY_Y[targetIndex] - numberOffset - 20, 0x00FF00, 0, 17);
		}

		// 数值飘完后结算
		if (numberOffset > 20) {
			if (playerTurn) {
				if (healing) {
					if (targetAll) {
						((Fighter) party.elementAt(actorIndex)).mp -= skillInfo(skillId, 2);
						for (int i = 0; i < party.size(); i++) {
							Fighter member = (Fighter) party.elementAt(i);
							if (restoreMp) {
								member.mp += effectValues[i];
								if (member.mp > member.maxMp) {
									member.mp = member.maxMp;
								}
							} else {
								member.hp += effectValues[i];
								if (member.hp > member.maxHp) {
									member.hp = member.maxHp;
								}
							}
							if (skillAttack && skillInfo(skillId, 5) != 0 && (member.statusTypes[5] != 11 || member.statusTurns[5] == 0)) {
								member.addStatus(skillInfo(skillId, 5));
							}
							actorIndex = 0;
							targetIndex = 0;
						}
					} else {
						Fighter member = (Fighter) party.elementAt(targetIndex);
						if (usingItem) {
							if (restoreMp) {
								member.mp += effectValues[0];
							} else {
								member.hp += effectValues[0];
								if (revive) {
									member.deadTurns = 0;
									member.dead = false;
								}
							}
							if (extraEffect) {
								// Codes 12, 15 and 16 clear status slots 1, 4 and 0. Codes 11, 13,
								// 14, 17 and 18 add statuses 1, 12, 14, 10 and 11. Any other code
								// does nothing.
								switch (itemInfo(itemId, 2)) {
									case 11:
										member.addStatus(1);
										break;
									case 12:
										member.statusTypes[1] = 0;
										member.statusTurns[1] = 0;
										break;
									case 13:
										member.addStatus(12);
										break;
									case 14:
										member.addStatus(14);
										break;
									case 15:
										member.statusTypes[4] = 0;
										member.statusTurns[4] = 0;
										break;
									case 16:
										member.statusTypes[0] = 0;
										member.statusTurns[0] = 0;
										break;
									case 17:
										member.addStatus(10);
										break;
									case 18:
										member.addStatus(11);
										break;
									default:
										break;
								}
							}
							// Item flags are cleared here so the next action does not inherit
							// them. The skill path leaves them untouched.
							usingItem = false;
							restoreMp = false;
							extraEffect = false;
						} else {
							((Fighter) party.elementAt(actorIndex)).mp -= skillInfo(skillId, 2);
							// Revive clears dead and deadTurns before the hp is added. On the item
							// path, the same reset happens right after the hp is added.
							if (revive) {
								member.deadTurns = 0;
								member.dead = false;
							}
							member.hp += effectValues[0];
							if (skillInfo(skillId, 5) != 0 && (member.statusTypes[5] != 11 || member.statusTurns[5] == 0)) {
								member.addStatus(skillInfo(skillId, 5));
							}
						}
						// This clamp covers both the item and the skill path. The item MP restore
						// above relies on it.
						if (member.mp > member.maxMp) {
							member.mp = member.maxMp;
						}
						if (member.hp > member.maxHp) {
							member.hp = member.maxHp;
						}
						actorIndex = 0;
						targetIndex = 0;
					}
				} else if (targetAll) {
					for (int i = 0; i < enemies.length; i++) {
						enemies[i].hp -= effectValues[i];
						if (enemies[i].hp <= 0) {
							enemies[i].hp = 0;
							enemyFlags[i] = 0;
							enemies[i].dead = true;
							// A defeated fighter's eight status slots are all wiped, so no effect
							// carries past death.
							for (int j = 0; j < 8; j++) {
								enemies[i].statusTypes[j] = 0;
								enemies[i].statusTurns[j] = 0;
							}
						}
					}
					if (skillAttack) {
						((Fighter) party.elementAt(actorIndex)).mp -= skillInfo(skillId, 2);
						for (int i = 0; i < enemies.length; i++) {
							// nextInt() % 100 lies in -99..99, and abs maps it to 0..99. So "< 30"
							// passes about 30% of rolls. A skill's status is added only when its
							// field 5 is nonzero and slot 5 does not hold status 11 with turns
							// left.
							if (skillInfo(skillId, 5) != 0 && Math.abs(random.nextInt() % 100) < 30
									&& (enemies[i].statusTypes[5] != 11 || enemies[i].statusTurns[5] == 0)) {
								enemies[i].addStatus(skillInfo(skillId, 5));
							}
						}
					}
					actorIndex = 0;
					targetIndex = 0;
					// numberOffset is zeroed before every early return, so the next animation
					// starts from the bottom again.
					numberOffset = 0;
					if (enemiesDefeated()) {
						state = 25;
						return;
					}
				} else {
					enemies[targetIndex].hp -= effectValues[0];
					if (skillAttack) {
						((Fighter) party.elementAt(actorIndex)).mp -= skillInfo(skillId, 2);
						if (skillInfo(skillId, 5) != 0 && Math.abs(random.nextInt() % 100) < 30
								&& (enemies[targetIndex].statusTypes[5] != 11 || enemies[targetIndex].statusTurns[5] == 0)) {
							enemies[targetIndex].addStatus(skillInfo(skillId, 5));
						}
					}
					if (enemies[targetIndex].hp <= 0) {
						enemyFlags[targetIndex] = 0;
						enemies[targetIndex].dead = true;
						for (int i = 0; i < 8; i++) {
							enemies[targetIndex].statusTypes[i] = 0;
							enemies[targetIndex].statusTurns[i] = 0;
						}
					}
					actorIndex = 0;
					targetIndex = 0;
					numberOffset = 0;
					if (enemiesDefeated()) {
						state = 25;
						return;
					}
				}
			} else if (targetAll) {
				if (healing) {
					for (int i = 0; i < enemies.length; i++) {
						enemies[i].hp += effectValues[0];
						// Enemy healing skills apply their status without the 30% roll used for
						// attacks.
						if (skillInfo(skillId, 5) != 0 && (enemies[i].statusTypes[5] != 11 || enemies[i].statusTurns[5] == 0)) {
							enemies[i].addStatus(skillInfo(skillId, 5));
						}
						if (enemies[i].hp > enemies[i].maxHp) {
							enemies[i].hp = enemies[i].maxHp;
						}
						actorIndex = 0;
						targetIndex = 0;
					}
				} else {
					for (int i = 0; i < party.size(); i++) {
						Fighter member = (Fighter) party.elementAt(i);
						member.hp -= effectValues[i];
						if (skillAttack && skillInfo(skillId, 5) != 0 && Math.abs(random.nextInt() % 100) < 30
								&& (member.statusTypes[5] != 11 || member.statusTurns[5] == 0)) {
							member.addStatus(skillInfo(skillId, 5));
						}
						if (member.hp <= 0) {
							for (int j = 0; j < 8; j++) {
								member.statusTypes[j] = 0;
								member.statusTurns[j] = 0;
							}
							partyFlags[i] = 0;
							member.hp = 0;
							member.active = false;
							member.dead = true;
						}
						actorIndex = 0;
						targetIndex = 0;
						numberOffset = 0;
						// Checked after each member. If the party falls partway through, the later
						// members are not processed and the method returns with state 1000003.
						if (partyDefeated()) {
							state = 1000003;
							return;
						}
					}
				}
			} else if (healing) {
				enemies[targetIndex].hp += effectValues[0];
				if (skillInfo(skillId, 5) != 0 && (enemies[targetIndex].statusTypes[5] != 11 || enemies[targetIndex].statusTurns[5] == 0)) {
					enemies[targetIndex].addStatus(skillInfo(skillId, 5));
				}
				if (enemies[targetIndex].hp > enemies[targetIndex].maxHp) {
					enemies[targetIndex].hp = enemies[targetIndex].maxHp;
				}
				actorIndex = 0;
				targetIndex = 0;
			} else {
				Fighter member = (Fighter) party.elementAt(targetIndex);
				member.hp -= effectValues[0];
				if (skillAttack && skillInfo(skillId, 5) != 0 && Math.abs(random.nextInt() % 100) < 30 && (member.statusTypes[5] != 11 || member.statusTurns[5] == 0)) {
					member.addStatus(skillInfo(skillId, 5));
				}
				if (member.hp <= 0) {
					for (int i = 0; i < 8; i++) {
						member.statusTypes[i] = 0;
						member.statusTurns[i] = 0;
					}
					partyFlags[targetIndex] = 0;
					member.hp = 0;
					member.active = false;
					member.dead = true;
				}
				actorIndex = 0;
				targetIndex = 0;
				numberOffset = 0;
				if (partyDefeated()) {
					state = 1000003;
					return;
				}
			}
			numberOffset = 0;
			// Reached only when neither side was wiped out. Those cases leave through the returns
			// above with state 25 or 1000003.
			state = 6;
		}
	}

	/**
	 * 持有的指定类型、可由该队员使用的道具,没有时返回{-1}
	 */
	public int[] getItemsFor(int member, int type) {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			// Field 3 holds a 1-based member number, or 0 for an item anyone can use. Member 0
			// matches field values 0 and 1.
			if (itemCounts[i] > 0 && itemInfo(i, 2) == type && (itemInfo(i, 3) == member + 1 || itemInfo(i, 3) == 0)) {
				count++;
			}
		}
		// An empty result is returned as {-1}, not a zero-length array, so callers must test for
		// -1.
		if (count == 0) {
			int[] result = new int[1];
			result[0] = -1;
			return result;
		}
		// Second pass over the same filter. It stops once the array counted in the first pass is
		// full.
		int[] result = new int[count];
		int index = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0 && itemInfo(i, 2) == type && (itemInfo(i, 3) == member + 1 || itemInfo(i, 3) == 0)) {
				result[index] = i;
				index++;
				if (index == result.length) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * 战斗中可用的道具,没有时返回{-1}
	 */
	public int[] getBattleItems() {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			// The second range, above 21 and below 23, admits only type 22. Accepted types are
			// 7..18 and 22, the same set countBattleItems counts.
			if (itemCounts[i] > 0 && (itemInfo(i, 2) > 6 && itemInfo(i, 2) < 19 || itemInfo(i, 2) > 21 && itemInfo(i, 2) < 23)) {
				count++;
			}
		}
		if (count == 0) {
			int[] result = new int[1];
			result[0] = -1;
			return result;
		}
		int[] result = new int[count];
		int index = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0 && (itemInfo(i, 2) > 6 && itemInfo(i, 2) < 19 || itemInfo(i, 2) > 21 && itemInfo(i, 2) < 23)) {
				result[index] = i;
				index++;
				if (index == result.length) {
					return result;
				}
			}
		}
		return result;
	}

	public String[] getSkillNames(int member) {
		int[] skills = ((Fighter) party.elementAt(member)).getSkills();
		String[] names = new String[skills.length];
		for (int i = 0; i < names.length; i++) {
			// Skill ids from getSkills are 1-based, while skillNames is 0-based.
			names[i] = skillNames[skills[i] - 1];
		}
		return names;
	}

	/**
	 * Matches when s ends with a skill name, and returns the first 0-based index. Earlier names in
	 * skillNames win over later ones.
	 */
	public int findSkillAtEnd(String s) {
		for (int i = 0; i < skillNames.length; i++) {
			if (s.endsWith(skillNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 材料足够的配方标记为1
	 */
	public int[] getCraftableRecipes() {
		int[] result = new int[recipeNames.length];
		for (int i = 0; i < recipeNames.length; i++) {
			// Fields 1 and 3 are item indexes, and fields 2 and 4 the counts needed. Both must be
			// met. All other entries keep Java's default 0.
			if (itemCounts[recipeInfo(i, 1)] >= recipeInfo(i, 2) && itemCounts[recipeInfo(i, 3)] >= recipeInfo(i, 4)) {
				result[i] = 1;
			}
		}
		return result;
	}

	public int[] getUsableItems() {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			// Accepts types 2..5, 7..18 and 22. Types 1, 6 and 19..21 are left out.
			if ((itemInfo(i, 2) < 6 && itemInfo(i, 2) > 1 || itemInfo(i, 2) > 6 && itemInfo(i, 2) < 19 || itemInfo(i, 2) == 22) && itemCounts[i] > 0) {
				count++;
			}
		}
		if (count == 0) {
			int[] result = new int[1];
			result[0] = -1;
			return result;
		}
		int[] result = new int[count];
		int index = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if ((itemInfo(i, 2) < 6 && itemInfo(i, 2) > 1 || itemInfo(i, 2) > 6 && itemInfo(i, 2) < 19 || itemInfo(i, 2) == 22) && itemCounts[i] > 0) {
				result[index] = i;
				index++;
				if (index == result.length) {
					return result;
				}
			}
		}
		return result;
	}

	public int[] getOwnedItems() {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0) {
				count++;
			}
		}
		if (count == 0) {
			int[] result = new int[1];
			result[0] = -1;
			return result;
		}
		int[] result = new int[count];
		int index = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0) {
				result[index] = i;
				index++;
				if (index == result.length) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Returns 0 where getBattleItems would return {-1}.
	 */
	public int countBattleItems() {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if ((itemInfo(i, 2) > 6 && itemInfo(i, 2) < 19 || itemInfo(i, 2) == 22) && itemCounts[i] > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 切换背景音乐并释放战斗资源
	 */
	public void endBattle() {
		// The old player is closed and dropped before the next one is created, so two players are
		// never held at once. Nothing changes when musicOn is false.
		if (musicOn) {
			if (music != null) {
				music.close();
				music = null;
				System.gc();
			}
			music = new MusicPlayer(musicFile, "audio/midi");
			music.play();
		}
		for (int i = 0; i < party.size(); i++) {
			((Fighter) party.elementAt(i)).release();
		}
		// Battle images and enemies are dropped so the following gc can reclaim them. They must be
		// rebuilt before the next battle draws.
		enemies = null;
		battleBackground = null;
		battleOverlay = null;
		effectImages = null;
		System.gc();
	}

	/**
	 * The reverse test of findSkillAtEnd: here the skill name must end with s.
	 */
	public int findSkillEndingWith(String s) {
		for (int i = 0; i < skillNames.length; i++) {
			if (skillNames[i].endsWith(s)) {
				return i;
			}
		}
		return -1;
	}
}
