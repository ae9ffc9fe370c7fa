import javax.microedition.lcdui.Graphics;

/**
 * A foe on the field. y is its ground row and z its height, negative upward. States: 0 entering,
 * 1 chasing, 2 attacking, 3 hurt, 4 knocked down (it dies there when no HP is left), 5 dying.
 */
public final class Enemy extends GameGlobals {
	/**
	 * The scene's entries, spawnStride values each; the layout is at GameMain.spawnEnemy.
	 */
	static short[] spawnData = new short[0];
	static int spawnStride = 10;
	static boolean stageCleared;
	static boolean talking;
	/**
	 * By type: HP, attack, speed, colour, exp, gold. Types 10 and 9 shoot from afar.
	 */
	private static int[][] typeStats = { { 600, 14, 3, 0x603010, 400, 300 },
			{ 300, 10, 3, 0xe080c0, 300, 200 }, { 400, 12, 3, 0xff6000, 300, 250 },
			{ 40, 4, 2, 0x40a040, 60, 10 }, { 70, 6, 2, 0x808000, 80, 15 },
			{ 500, 12, 2, 0x800080, 400, 250 }, { 300, 10, 3, 0x80c0ff, 300, 200 },
			{ 350, 12, 3, 0xffff40, 300, 220 }, { 800, 16, 3, 0xc0c0c0, 600, 500 },
			{ 60, 6, 2, 0xff3000, 80, 20 }, { 50, 5, 2, 0x4040c0, 70, 15 },
			{ 90, 8, 2, 0x606060, 100, 25 } };
	int index;
	int type;
	int x;
	int y;
	int z;
	int width = 40;
	int enterMode;
	boolean critical;
	private int hp;
	private int maxHp;
	private int facing;
	private int mode;
	private int timer;
	private int delay;
	private boolean boss;
	private boolean hit;
	private boolean alert;
	private int[] target;

	/**
	 * hp gives the HP (0: the type's own), bossFlag 1 makes it the stage's boss.
	 */
	final void spawn(int slot, int type, int delay, int x, int z, int y,
			int facing, int hp, int bossFlag) {
		index = slot;
		this.type = type;
		this.delay = delay;
		this.x = x;
		this.z = z;
		this.y = y;
		this.facing = facing;
		maxHp = hp > 0 ? hp : typeStats[type][0];
		this.hp = maxHp;
		boss = bossFlag == 1;
		if (boss) {
			GameMain.bossBarVisible = true;
			GameMain.bossMaxHp = maxHp;
			GameMain.bossDamage = 0;
			GameMain.bossHits = 0;
		}
		critical = false;
		mode = 0;
		timer = 0;
		state = 0;
	}

	final boolean isActive() {
		return state != -1;
	}

	final boolean isHittable() {
		return mode == 1 || mode == 2 || mode == 0 && z >= 0;
	}

	final boolean canAttack() {
		return mode == 2;
	}

	final void setHit(boolean h) {
		hit = h;
	}

	final void setAttacking(boolean a) {
		if (a) {
			timer = 20;
		}
	}

	final void setHp(int v) {
		hp = v;
	}

	final void setTarget(int[] t) {
		target = t;
	}

	final void setAlert(boolean a) {
		alert = a;
	}

	/**
	 * A dying enemy stays dying.
	 */
	final void changeState(int s) {
		if (mode == 5) {
			return;
		}
		mode = s;
		timer = 0;
		if (s == 4 && target != null) {
			facing = target[0] < x ? 0 : 1;
		}
	}

	final int[] getBodyRect() {
		return new int[] { x - width / 2, y + z - 56, width, 56, y };
	}

	/**
	 * Frames 6 to 8 of an attack reach 36 pixels in front.
	 */
	final int[] getAttackRect() {
		if (mode == 2 && timer >= 6 && timer <= 8 && !isShooter()) {
			return new int[] { facing == 1 ? x : x - 36, y + z - 48, 36, 30, y };
		}
		return null;
	}

	final int[] getDamageRect(int unused) {
		return new int[] { typeStats[type][1], facing, 0, boss ? 1 : 0 };
	}

	private boolean isShooter() {
		return type == 9 || type == 10;
	}

	/**
	 * hit is damage, direction, critical, knockdown. A kill gives exp, gold and score, and may
	 * drop a pickup; a boss's kill clears the stage.
	 */
	final void onHit(int[] hit) {
		hp -= hit[0];
		critical = hit[2] == 1;
		ParticleSystem.spark(x, y + z - 40);
		if (boss) {
			GameMain.bossDamage += hit[0];
			GameMain.bossHits++;
		}
		facing = hit[1] == 1 ? 0 : 1;
		moveBy(hit[1] == 1 ? 10 : -10);
		changeState(hp <= 0 || hit[3] == 1 ? 4 : 3);
	}

	private void die() {
		Player player = GameMain.player;
		player.exp += typeStats[type][4];
		player.setGold(player.getGold() + typeStats[type][5]);
		player.score += typeStats[type][4] * 10;
		QuestManager.onKill(this);
		if (boss) {
			stageCleared = true;
			GameMain.bossDamage = GameMain.bossMaxHp;
			GameMain.resetEnemyStates();
		}
		int slot = GameMain.findFreeSlot(GameMain.turrets);
		if (slot >= 0 && ImageUtil.randomInt(3) == 0) {
			GameMain.turrets[slot].drop(slot, ImageUtil.randomInt(4), x, y);
		}
		mode = 5;
		timer = 0;
	}

	/**
	 * Backing off and knockbacks stop at the camera's section, so once in, it stays in.
	 */
	private void moveBy(int dx) {
		if (GameMain.canMoveTo(x, dx)) {
			x += dx;
		}
	}

	final void update() {
		Player player = GameMain.player;
		timer++;
		switch (mode) {
		case 0:
			if (z < 0) {
				z = Math.min(0, z + 12);
			} else if (timer > delay / 4) {
				changeState(1);
			}
			break;
		case 1:
			int dx = player.posX - x;
			int dy = player.posY - y;
			facing = dx < 0 ? 0 : 1;
			int reach = isShooter() ? 140 : 40;
			if (!alert && Math.abs(dx) > player.rangeLimit) {
				break;
			}
			// Outside the camera's section it comes on in, whatever its reach.
			if (Math.abs(dx) > reach || x < GameMain.mapLeft || x > GameMain.mapRight) {
				x += dx > 0 ? typeStats[type][2] : -typeStats[type][2];
			} else if (Math.abs(dx) < reach - 60 && isShooter()) {
				moveBy(dx > 0 ? -typeStats[type][2] : typeStats[type][2]);
			}
			if (Math.abs(dy) > 4) {
				y += dy > 0 ? 2 : -2;
			} else if (Math.abs(dx) <= reach && timer > 15 && player.isAlive()) {
				changeState(2);
			}
			break;
		case 2:
			if (timer == 6 && isShooter()) {
				int slot = GameMain.findFreeSlot(GameMain.effects);
				if (slot >= 0) {
					GameMain.effects[slot].launch(slot, 1, x, y, facing == 1 ? 7 : -7,
							typeStats[type][1]);
				}
			}
			if (timer > 14) {
				changeState(1);
			}
			break;
		case 3:
			if (timer > 6) {
				changeState(1);
			}
			break;
		case 4:
			if (timer < 8) {
				moveBy(facing == 1 ? -6 : 6);
				z = timer < 4 ? -timer * 8 : (timer - 8) * 8;
			} else if (hp <= 0) {
				z = 0;
				die();
			} else if (timer > 24) {
				changeState(1);
			}
			break;
		case 5:
			if (timer > 15) {
				state = -1;
			}
			break;
		default:
			break;
		}
	}

	final void paint(Graphics graphics) {
		int sx = x - GameMain.cameraX;
		int sy = y - GameMain.shakeOffset;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x202020);
		graphics.fillArc(sx - width / 2, sy - 4, width, 8, 0, 360);
		if (mode == 5 && timer % 2 == 1) {
			return;
		}
		sy += z;
		graphics.setColor(hit || mode == 3 ? 0xffffff : typeStats[type][3]);
		if (mode == 4 && timer >= 8 || mode == 5) {
			graphics.fillRect(sx - width / 2 - 8, sy - 14, width + 16, 14);
			return;
		}
		int h = boss ? 72 : 56;
		graphics.fillRect(sx - width / 2, sy - h, width, h);
		graphics.setColor(0);
		graphics.fillRect(facing == 1 ? sx + 6 : sx - 12, sy - h + 10, 6, 6);
		int[] rect = getAttackRect();
		if (rect != null) {
			graphics.setColor(0xff4040);
			graphics.fillRect(rect[0] - GameMain.cameraX, rect[1] - GameMain.shakeOffset + 10,
					rect[2], 6);
		}
		if (critical && mode == 3) {
			graphics.setColor(0xff0000);
			graphics.drawString("!", sx, sy - h - 16, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
