import javax.microedition.lcdui.Graphics;

/**
 * A Bodhi seed that a beaten enemy leaves while the seed quest runs. It flies to the status bar;
 * arriving there (type 4, see CollisionChecker) counts it for the quest.
 */
public final class Archer extends GameGlobals {
	int index;
	int posY;
	int type = 4;
	private int x;
	private int y;

	final void start(int slot, int x, int y) {
		index = slot;
		this.x = x;
		this.y = y;
		posY = y;
		state = 0;
	}

	final boolean isActive() {
		return state != -1;
	}

	final int[] getRect() {
		return state == -1 ? null : new int[] { x - 4, y - 4, 8, 8, y };
	}

	final void activate() {
		state = -1;
		QuestManager.count++;
	}

	/**
	 * Moves 8 pixels a frame toward the status bar's box, which sits at (93, 54) on the screen.
	 */
	final void update() {
		int dx = GameMain.cameraX + 93 - x;
		int dy = GameMain.shakeOffset + 54 - y;
		x += Math.max(-8, Math.min(8, dx));
		y += Math.max(-8, Math.min(8, dy));
	}

	final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x80ff80);
		graphics.fillArc(x - 4 - GameMain.cameraX, y - 4 - GameMain.shakeOffset, 8, 8, 0,
				360);
	}
}
