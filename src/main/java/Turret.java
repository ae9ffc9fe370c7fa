import javax.microedition.lcdui.Graphics;

/**
 * A pickup that a beaten enemy leaves: type 0 health, 1 rage, 2 and 3 gold. State -2 marks it
 * taken; it is freed on its next update, and it fades away after 200 frames.
 */
public final class Turret extends GameGlobals {
	private static int[] colours = { 0xffffff, 0x40c0ff, 0xffd700, 0xffa000 };
	int index;
	int posY;
	int type;
	private int x;
	private int timer;

	final void drop(int slot, int type, int x, int y) {
		index = slot;
		this.type = type;
		this.x = x;
		posY = y;
		timer = 0;
		state = 0;
	}

	final boolean isActive() {
		return state != -1;
	}

	final void setStatus(int s) {
		state = s;
	}

	final int[] getRect() {
		return new int[] { x - 8, posY - 16, 16, 16, posY };
	}

	final void update() {
		if (state == -2 || ++timer > 200) {
			state = -1;
		}
	}

	final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(colours[type]);
		graphics.fillRect(x - 8 - GameMain.cameraX, posY - 16 - GameMain.shakeOffset, 16, 16);
	}
}
