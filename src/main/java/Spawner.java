import javax.microedition.lcdui.Graphics;

/**
 * The way on out of a scene. It appears once the scene is beaten and takes the player to step
 * nextStep when he touches it; -1 means the next stage.
 */
public final class Spawner extends GameGlobals {
	/**
	 * Per stage, rows of x, y, width, height and next step; the first two scenes of a stage lead
	 * on through a gate at their right end, the boss scene through the stage clear.
	 */
	static int[][][] spawnData = { { { 740, 190, 40, 100, 1 }, { 740, 190, 40, 100, 2 }, {} },
			{ { 740, 190, 40, 100, 1 }, { 540, 190, 40, 100, 2 }, {} },
			{ { 740, 190, 40, 100, 1 }, { 540, 190, 40, 100, 2 }, {} },
			{ { 760, 190, 40, 100, 1 }, { 760, 190, 40, 100, 2 }, {} },
			{ { 730, 190, 40, 100, 1 }, { 710, 190, 40, 100, 2 }, {} } };
	/**
	 * The spawnData row of each map (step) of a stage.
	 */
	static int[][] sceneMap = { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 },
			{ 0, 1, 2 } };
	int nextStep;
	private int[] rect;
	private boolean touching;

	final void spawn(int x, int y, int w, int h, int next) {
		rect = new int[] { x, y, w, h };
		nextStep = next;
		touching = false;
		state = 0;
	}

	final boolean isActive() {
		return state != -1;
	}

	final int[] getRect() {
		return rect;
	}

	final void setTouching(boolean t) {
		touching = t;
	}

	final boolean isTriggered() {
		return state != -1 && touching;
	}

	final void reset() {
		state = -1;
		touching = false;
	}

	final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(Sprite.ticks % 4 < 2 ? 0xffe080 : 0xc09040);
		graphics.fillRect(rect[0] - GameMain.cameraX, rect[1] - 60 - GameMain.shakeOffset,
				rect[2], rect[3] + 60);
	}
}
