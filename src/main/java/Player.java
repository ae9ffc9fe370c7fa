import javax.microedition.lcdui.Graphics;

/**
 * The heroine. posX runs along the map, posY is the ground row (the depth that orders drawing) and
 * posZ the height above it, negative upward. Actions: 0 idle, 1 walk, 2 run, 3 jump, 5 running
 * attack, 6-9 the fire-key combo, 10 a skill, 11 hurt, 12 down and 13 rising, 14 free move, 20
 * dying, 23 leaving the scene.
 */
public final class Player {
	int posX;
	int posY;
	int posZ;
	int vertSpeed;
	int direction = 1;
	int runDirection = 1;
	int scrollSpeed;
	int rangeLimit;
	int action;
	int animFrame;
	int index;
	int combo;
	int score;
	int level;
	int exp;
	int maxExp = 200;
	int vitality = 1;
	int stageCounter;
	int gameCounter;
	boolean entering;
	boolean exiting;
	int exitStep;
	boolean exitFinished;
	boolean flashTriggered;
	private int hp = 100;
	private int maxHp = 100;
	private int mp;
	private int maxMp = 200;
	private int attack = 10;
	private int maxAttack = 100;
	private int defense = 1;
	private int gold;
	private int rage;
	private int maxRage = 60;
	private int skill;
	private int invincible;
	private int comboTimer;
	private int lastX;
	private int tapKey;
	private int tapTimer;
	private boolean stomping;
	/**
	 * Damage added to the attack at each step of the combo, actions 6 to 9.
	 */
	private static int[] comboBonus = { 0, 2, 4, 8 };

	final void place(int action, int animFrame, int invincible, int x, int z,
			int y, int facing) {
		this.action = action;
		this.animFrame = animFrame;
		this.invincible = invincible;
		posX = x;
		lastX = x;
		posZ = z;
		posY = y;
		direction = facing;
		vertSpeed = 0;
		exiting = false;
		exitStep = 0;
		exitFinished = false;
	}

	/**
	 * dx and dy are kept inside the current camera section and the walkable band.
	 */
	final void move(int dx, int dz, int dy) {
		if (GameMain.canMoveTo(posX, dx) || entering || exiting) {
			posX += dx;
		}
		if (GameMain.isInView(posY + dy)) {
			posY += dy;
		}
		posZ += dz;
	}

	final void setDirection(int dir, boolean turn) {
		direction = dir;
		if (turn) {
			runDirection = dir;
		}
	}

	final void setAction(int a) {
		if (action != a) {
			action = a;
			animFrame = 0;
		}
	}

	final void changeState(int s) {
		action = s;
		animFrame = 0;
	}

	final boolean isRunning() {
		return action == 2 || action == 5;
	}

	final boolean isAlive() {
		return hp > 0;
	}

	final boolean canBeHurt() {
		return hp > 0 && invincible <= 0 && !entering && !exiting
				&& action != 10 && action != 11 && action < 12;
	}

	/**
	 * The idle state reads the keys: arrows walk, a second press of 4 or 6 within eight frames
	 * runs, 5 attacks, 1 and 3 jump, 7 and 9 use the two skills.
	 */
	final void update() {
		for (int dir = 0; dir < 2; dir++) {
			if (GameMain.isKeyHit(dir == 0 ? 4 : 8)) {
				setDirection(dir, true);
				if (tapKey == dir + 1 && tapTimer > 0) {
					changeState(2);
				} else {
					changeState(1);
				}
				tapKey = dir + 1;
				tapTimer = 8;
				return;
			}
		}
		if (GameMain.isKeyHit(16)) {
			changeState(6);
		} else if (GameMain.isKeyHit(64) || GameMain.isKeyHit(128)) {
			direction = GameMain.isKeyHeld(64) ? 0 : 1;
			vertSpeed = -14;
			changeState(3);
		} else if (GameMain.isKeyHit(256)) {
			useSkill(1);
		} else if (GameMain.isKeyHit(512)) {
			useSkill(2);
		} else if (GameMain.isKeyHeld(15)) {
			changeState(1);
		}
	}

	/**
	 * Skill 1 costs 100 MP and skill 2 the full rage bar; without them nothing happens.
	 */
	final void useSkill(int s) {
		if (s == 1 && mp >= 100) {
			mp -= 100;
		} else if (s == 2 && rage >= maxRage) {
			rage = 0;
		} else {
			return;
		}
		skill = s;
		changeState(10);
		GameMain.startFlash(0);
		GameMain.startShake(0, 6);
	}

	/**
	 * Skill 1 throws three fireballs; skill 2 knocks every enemy down with no HP left. Either
	 * ends after 12 frames.
	 */
	final void handleSpecial() {
		if (animFrame == 2) {
			if (skill == 1) {
				for (int i = 0; i < 3; i++) {
					int slot = GameMain.findFreeSlot(GameMain.effects);
					if (slot >= 0) {
						GameMain.effects[slot].launch(slot, 0, posX, posY - 20 + i * 20,
								direction == 0 ? -10 : 10, attack * 3);
					}
				}
			} else {
				GameMain.spawnEnemies(true);
			}
		}
		if (animFrame >= 12) {
			changeState(0);
		}
	}

	/**
	 * Runs once a frame after the input: timers, the automatic actions, death and levelling.
	 */
	final void updateFrame() {
		flashTriggered = false;
		animFrame++;
		if (tapTimer > 0) {
			tapTimer--;
		}
		if (invincible > 0) {
			invincible--;
		}
		if (comboTimer > 0 && --comboTimer == 0) {
			combo = 0;
		}
		switch (action) {
		case 2:
			move(runDirection == 0 ? -9 : 9, 0, 0);
			if (GameMain.isKeyHit(16)) {
				changeState(5);
			} else if (!GameMain.isKeyHeld(runDirection == 0 ? 4 : 8)) {
				changeState(0);
			}
			break;
		case 3:
			move(direction == 0 ? -6 : 6, vertSpeed, 0);
			vertSpeed += 2;
			if (posZ >= 0) {
				posZ = 0;
				vertSpeed = 0;
				changeState(0);
			}
			break;
		case 5:
			move(runDirection == 0 ? -6 : 6, 0, 0);
			if (animFrame >= 8) {
				changeState(0);
			}
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			if (animFrame >= 7) {
				changeState(0);
			}
			break;
		case 11:
			if (animFrame >= 6) {
				changeState(0);
			}
			break;
		case 12:
			if (animFrame >= 20) {
				changeState(13);
			}
			break;
		case 13:
			if (animFrame >= 4) {
				invincible = 10;
				changeState(0);
			}
			break;
		case 20:
			posZ = 0;
			if (animFrame == 20) {
				GameMain.decrementLives();
				if (GameMain.lives >= 0) {
					GameMain.revive(posX, 0, posY);
				}
			}
			break;
		case 23:
			posZ -= 10;
			if (posZ < -400) {
				exitFinished = true;
			}
			break;
		default:
			break;
		}
		if (exp >= maxExp) {
			exp -= maxExp;
			level++;
			maxExp += 100;
			maxHp += 20;
			hp = maxHp;
			attack = Math.min(attack + 2, maxAttack);
			defense++;
			flashTriggered = true;
		}
		scrollSpeed = posX - lastX;
		lastX = posX;
		stomping = false;
	}

	final void paint(Graphics graphics) {
		int x = posX - GameMain.cameraX;
		int y = posY - GameMain.shakeOffset;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x202020);
		graphics.fillArc(x - 14, y - 4, 28, 8, 0, 360);
		if (invincible > 0 && invincible % 2 == 0) {
			return;
		}
		y += posZ;
		if (action == 20 || action == 12) {
			graphics.setColor(0xc02040);
			graphics.fillRect(x - 26, y - 12, 52, 12);
			return;
		}
		graphics.setColor(action == 11 ? 0xffffff : 0xc02040);
		graphics.fillRect(x - 12, y - 44, 24, 44);
		graphics.setColor(0xf0c8a0);
		graphics.fillArc(x - 9, y - 62, 18, 18, 0, 360);
		graphics.setColor(GameMain.hud.flags[0] ? 0x40c0ff : 0xe0b000);
		graphics.fillRect(direction == 1 ? x + 10 : x - 20, y - 36, 10, 6);
		int[] rect = getAttackRect();
		if (rect != null) {
			graphics.setColor(0xfff0a0);
			graphics.drawArc(rect[0] - GameMain.cameraX, rect[1] - GameMain.shakeOffset,
					rect[2], rect[3], direction == 1 ? -90 : 90, 180);
		}
		if (GameMain.hud.flags[1]) {
			graphics.setColor(0xffff00);
			graphics.drawString("LEVEL UP", x, y - 80, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * x, top, width, height and the ground row, in map coordinates.
	 */
	final int[] getBodyRect() {
		return new int[] { posX - 12, posY + posZ - 62, 24, 62, posY };
	}

	/**
	 * Present only on the frames of a move that can hit: frames 1 to 3 of the combo and of the
	 * running attack, and every frame of a jump.
	 */
	final int[] getAttackRect() {
		if ((action >= 6 && action <= 9 || action == 5) && animFrame >= 1
				&& animFrame <= 3 || action == 3) {
			return new int[] { direction == 1 ? posX : posX - 48,
					posY + posZ - 50, 48, 36, posY };
		}
		return null;
	}

	/**
	 * damage, direction, critical (0 or 1), knockdown (0 or 1).
	 */
	final int[] getHitbox(int unused) {
		int damage = attack;
		if (action >= 6 && action <= 9) {
			damage += comboBonus[action - 6];
		} else if (action == 5 || action == 3) {
			damage <<= 1;
		}
		int critical = ImageUtil.randomInt(100) < getCritical() ? 1 : 0;
		if (critical == 1) {
			damage <<= 1;
		}
		return new int[] { damage, direction, critical,
				action == 9 || action == 5 || action == 3 ? 1 : 0 };
	}

	/**
	 * A landed hit counts in the combo once a frame, and fills MP and rage.
	 */
	final void setStomping(boolean stomp) {
		if (stomp && !stomping) {
			combo++;
			comboTimer = 30;
			GameMain.resetHud();
			mp = Math.min(mp + 5, maxMp);
			rage = Math.min(rage + 2, maxRage);
		}
		stomping = stomp;
	}

	/**
	 * hit is damage, direction, critical, knockdown; the defence takes off its value, at least 1
	 * damage stays.
	 */
	final void takeHit(int[] hit) {
		hp -= Math.max(1, hit[0] - defense);
		rage = Math.min(rage + 6, maxRage);
		combo = 0;
		move(hit[1] == 1 ? 8 : -8, 0, 0);
		if (hp <= 0) {
			hp = 0;
			changeState(20);
		} else if (hit[3] == 1 || posZ < 0) {
			posZ = 0;
			changeState(12);
		}
	}

	/**
	 * Being hurt shows in the pose and in a red flash at the screen's edges.
	 */
	final void setHurt(boolean h) {
		if (h && action != 20 && action != 12) {
			changeState(11);
			GameMain.edgeFlashActive = true;
		}
	}

	/**
	 * type 0 restores HP, type 1 rage.
	 */
	final void recover(int type, int amount) {
		if (type == 0) {
			setHp(hp + amount);
		} else {
			setRage(rage + amount);
		}
	}

	final int getHp() {
		return hp;
	}

	final void setHp(int v) {
		hp = Math.max(0, Math.min(v, maxHp));
	}

	final int getMaxHp() {
		return maxHp;
	}

	final void setMaxHp(int v) {
		maxHp = v;
	}

	final int getMp() {
		return mp;
	}

	final void setMp(int v) {
		mp = Math.max(0, Math.min(v, maxMp));
	}

	final int getMaxMp() {
		return maxMp;
	}

	final void setMaxMp(int v) {
		maxMp = v;
	}

	final int getAttack() {
		return attack;
	}

	final void setAttack(int v) {
		attack = v;
	}

	final int getMaxAttack() {
		return maxAttack;
	}

	final void setMaxAttack(int v) {
		maxAttack = v;
	}

	final int getDefense() {
		return defense;
	}

	final void setDefense(int v) {
		defense = v;
	}

	final int getGold() {
		return gold;
	}

	final void setGold(int v) {
		gold = v;
	}

	/**
	 * Chance of a critical hit in percent.
	 */
	final int getCritical() {
		return 5 + level;
	}

	final int getRage() {
		return rage;
	}

	final void setRage(int v) {
		rage = Math.max(0, Math.min(v, maxRage));
	}

	final int getMaxRage() {
		return maxRage;
	}

	final int getSkillLevel() {
		return level;
	}
}
