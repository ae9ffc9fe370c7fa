/**
 * The tutorial of stage 1. While it runs the HUD is hidden and GameMain runs a reduced loop with
 * no enemies and no input for the player; update, called while no key icon shows, walks the
 * player in and then leads him through keys: an even step shows the key's icon
 * (GameMain.tutorialIcon) until GameMain.updateGame sees that key and advances step, and the odd
 * step that follows plays the key's move. The tutorial ends when the last move has played.
 */
public final class InputHandler {
	static int step;
	private static boolean active;
	/**
	 * Fire (the attack), then the two skills.
	 */
	private static int[] keys = { 5, 7, 9 };

	static boolean isActive() {
		return active;
	}

	/**
	 * There is one tutorial; starting it also ends any quest of an earlier stage.
	 */
	static void start(int tutorial) {
		active = true;
		step = 0;
		GameMain.tutorialIcon = -1;
		GameMain.quests.reset();
	}

	static void update() {
		Player player = GameMain.player;
		if (player.action == 10) {
			player.handleSpecial();
		}
		player.updateFrame();
		if (player.entering) {
			player.setDirection(1, true);
			player.move(4, 0, 0);
			player.setAction(1);
			if (player.posX > GameMain.mapLeft + 30) {
				player.entering = false;
				player.setAction(0);
			}
			return;
		}
		// Each move plays out before the next icon shows.
		if (player.action != 0) {
			return;
		}
		if (step == keys.length * 2) {
			active = false;
		} else if (step % 2 == 0) {
			GameMain.tutorialIcon = keys[step / 2];
		} else {
			if (keys[step / 2] == 5) {
				player.changeState(6);
			} else if (keys[step / 2] == 7) {
				// The tutorial gives what the skill costs, then plays it.
				player.setMp(player.getMp() + 100);
				player.useSkill(1);
			} else {
				player.setRage(player.getMaxRage());
				player.useSkill(2);
			}
			step++;
		}
	}
}
