import javax.microedition.lcdui.Graphics;

/**
 * A rock at the back of the walkable band; kinds below 6 block the way (see CollisionChecker).
 */
public final class Boss extends GameGlobals {
	int index;
	int posY;
	int kind;
	private int[] rect;

	final void place(int slot, int x, int y, int w, int h, int kind) {
		index = slot;
		rect = new int[] { x, y, w, h };
		posY = y + h;
		this.kind = kind;
		state = 0;
	}

	final boolean isActive() {
		return state != -1;
	}

	final int[] getRect() {
		return rect;
	}

	final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x706050);
		graphics.fillRect(rect[0] - GameMain.cameraX, rect[1] - 40 - GameMain.shakeOffset,
				rect[2], rect[3] + 40);
	}
}
