import javax.microedition.lcdui.Graphics;

/**
 * Draws the ground of the current scene, as wide as the last value of its GameMain.mapBounds row,
 * scrolled by the camera, and places the scene's rocks.
 */
public final class MapRenderer {
	/**
	 * The step of the stage whose map is loaded.
	 */
	static int currentMap;
	static boolean placed;
	private static int[] skyColours = { 0x6080c0, 0x70a0d0, 0x806080, 0xc06040, 0x403060 };
	/**
	 * Per scene, rocks as x and width at the back of the band.
	 */
	private static int[][] rocks = { {}, { 420, 60 }, {}, { 500, 60 }, {}, { 200, 40 }, {},
			{ 360, 60 }, {}, { 520, 60 }, {}, {}, { 240, 50 }, {}, {} };

	static int getWidth() {
		int[] bounds = GameMain.mapBounds[scene()];
		return bounds[bounds.length - 1];
	}

	/**
	 * The walkable band runs from getTop to getTop + getHeight.
	 */
	static int getTop() {
		return 190;
	}

	static int getHeight() {
		return 100;
	}

	private static int scene() {
		return GameMain.stageBase[GameMain.stageIndex][GameMain.stepIndex];
	}

	/**
	 * Places the scene's rocks once the scene has started.
	 */
	static void update() {
		if (!placed) {
			placed = true;
			int[] row = rocks[scene()];
			for (int i = 0; i + 1 < row.length; i += 2) {
				GameMain.bosses[i / 2].place(i / 2, row[i], getTop(), row[i + 1], 20, 0);
			}
		}
	}

	static void paint(Graphics graphics) {
		int y = getTop() - GameMain.shakeOffset;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(skyColours[GameMain.stageIndex % 5]);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0x506030);
		graphics.fillRect(0, y - 40, 240, 360);
		graphics.setColor(0x8a7048);
		graphics.fillRect(0, y, 240, getHeight());
		graphics.setColor(0x6a5438);
		for (int x = -(GameMain.cameraX % 80); x < 240; x += 80) {
			graphics.drawLine(x, y, x - 30, y + getHeight());
		}
	}
}
