import javax.microedition.lcdui.Graphics;

/**
 * A flying shot: state 0 is the player's and hits enemies, state 1 an enemy's and hits the player.
 */
public final class Effect extends GameGlobals {
	int index;
	int posY;
	private int x;
	private int speed;
	private int damage;

	final void launch(int slot, int side, int x, int y, int speed, int damage) {
		index = slot;
		state = side;
		this.x = x;
		posY = y;
		this.speed = speed;
		this.damage = damage;
	}

	final boolean isActive() {
		return state != -1;
	}

	/**
	 * It flies until it leaves the screen.
	 */
	final void update() {
		x += speed;
		if (x < GameMain.cameraX - 20 || x > GameMain.cameraX + 260) {
			state = -1;
		}
	}

	final int[] getHitRect() {
		return state == -1 ? null : new int[] { x - 8, posY - 48, 16, 16, posY };
	}

	final int[] getDamageRect() {
		return new int[] { damage, speed > 0 ? 1 : 0, 0, 0 };
	}

	final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(state == 0 ? 0xff8000 : 0xe0e0e0);
		graphics.fillArc(x - 8 - GameMain.cameraX, posY - 48 - GameMain.shakeOffset, 16,
				16, 0, 360);
	}
}
