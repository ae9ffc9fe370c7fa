/**
 * Loads, on its own thread, what the target state needs: the title's music for the title (3), a
 * scene's map, tables, images and music for play (4). loading is cleared when it is done.
 */
public final class LoadingScreen implements Runnable {
	static boolean loading;
	static byte targetState;
	/**
	 * Enemy entries of each scene, Enemy.spawnStride values each: type, entry mode, spawn mode,
	 * count, x, z, y, HP (0: the type's own), boss flag, trigger x. An entry of a second section
	 * triggers 250 past its start, more than the view (240) and the largest camera step (6), so it
	 * comes with the camera, and so the player, in that section.
	 */
	private static short[][] sceneEnemies = {
			{ 3, 1, 1, 1, 0, 0, 230, 0, 0, 200, 3, 1, 1, 1, 0, 0, 260, 0, 0, 400, 11, 0, 1, 1, 0, 0, 240, 0, 0, 600 },
			{ 3, 1, 1, 1, 0, 0, 220, 0, 0, 200, 11, 1, 1, 1, 0, 0, 260, 0, 0, 500, 4, 2, 1, 1, 600, 0, 240, 0, 0, 700 },
			{ 3, 1, 1, 1, 0, 0, 230, 0, 0, 200, 11, 1, 1, 1, 0, 0, 250, 0, 0, 240, 6, 1, 1, 1, 0, 0, 240, 0, 1, 550 },
			{ 3, 1, 2, 1, 0, 0, 230, 0, 0, 200, 4, 0, 1, 1, 0, 0, 260, 0, 0, 240, 11, 1, 1, 1, 0, 0, 240, 0, 0, 650 },
			{ 10, 1, 1, 1, 0, 0, 220, 0, 0, 200, 3, 2, 1, 1, 400, 0, 250, 0, 0, 550 },
			{ 4, 1, 1, 1, 0, 0, 230, 0, 0, 200, 2, 1, 1, 1, 0, 0, 240, 0, 1, 550 },
			{ 3, 1, 2, 1, 0, 0, 230, 0, 0, 200, 9, 1, 1, 1, 0, 0, 250, 0, 0, 650 },
			{ 11, 0, 1, 1, 0, 0, 240, 0, 0, 200, 10, 1, 1, 1, 0, 0, 260, 0, 0, 550 },
			{ 9, 1, 1, 1, 0, 0, 230, 0, 0, 200, 7, 5, 1, 1, 500, 0, 240, 0, 1, 550 },
			{ 4, 1, 2, 1, 0, 0, 240, 0, 0, 200, 11, 1, 1, 1, 0, 0, 230, 0, 0, 650 },
			{ 10, 1, 1, 1, 0, 0, 220, 0, 0, 200, 9, 0, 1, 1, 0, 0, 260, 0, 0, 550 },
			{ 11, 1, 1, 1, 0, 0, 240, 0, 0, 200, 5, 1, 1, 1, 0, 0, 240, 0, 1, 550 },
			{ 11, 1, 2, 1, 0, 0, 240, 0, 0, 200, 10, 1, 1, 1, 0, 0, 260, 0, 0, 550 },
			{ 9, 1, 1, 1, 0, 0, 230, 0, 0, 200, 4, 2, 1, 1, 500, 0, 250, 0, 0, 550 },
			{ 11, 1, 1, 1, 0, 0, 230, 0, 0, 200, 8, 1, 1, 1, 0, 0, 240, 0, 1, 300 } };

	final void start(byte target) {
		targetState = target;
		loading = true;
		new Thread(this).start();
	}

	public final void run() {
		try {
			if (targetState == 3) {
				GameMain.soundPlayer.load(0);
			} else {
				MapRenderer.currentMap = GameMain.stepIndex;
				MapRenderer.placed = false;
				Enemy.spawnData = sceneEnemies[GameMain.stageBase[GameMain.stageIndex][GameMain.stepIndex]];
				GameMain.loadStatusImages();
				GameMain.loadGameMenuImages();
				GameMain.loadLianjiImages();
				Npc.loadImages();
				GameMain.soundPlayer.load(1);
				// By now the loading screen shows, so the title's images can go.
				GameMain.releaseImages();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		loading = false;
	}
}
