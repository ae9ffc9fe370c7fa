/**
 * The quests of stages 2 to 5 and the dialogs of the quests and the NPCs. start(id, target) opens
 * quest id: 0 counts kills, 2 the Bodhi seeds (a kill drops one, and it counts when it reaches the
 * status bar, see Archer), 4 and 6 the player's level. status[id] stays 1 for the rest of the
 * stage so that the HUD shows the progress; the quest is active until the count (or the level)
 * reaches target. dialogs[id] opens a quest once the player has walked into its first scene,
 * dialogs[id + 1] closes it, and dialogs[8] is the stone tablet's (the type 0 NPC).
 */
public final class QuestManager {
	static int count;
	static int target;
	static String title = "";
	int[] status = new int[8];
	/**
	 * True while a dialog of this class shows: enemies, seeds, pickups and projectiles are not
	 * drawn then.
	 */
	boolean hidden;
	String[] dialogs;
	private static String[] titles = { "击退妖怪", "夺回菩提树种子", "修炼", "决战前的修炼" };
	/**
	 * The running quest's id until it completes, else -1.
	 */
	private int quest = -1;
	private boolean opening;

	/**
	 * Each part of a dialog starts with two digits and parts are separated by '\f' (see
	 * GameMain.startDialog); "99" is the marker that is not shown.
	 */
	final void init() {
		dialogs = new String[] {
				"99妖怪在这一带作乱，百姓不得安宁。\f99任务：消灭妖怪，击杀的数量达到目标，前面的路才会打开。",
				"99妖怪被击退了，前面的路已经打开！",
				"99菩提树的种子被妖怪夺走了。\f99任务：打败妖怪，收集它们掉落的菩提树种子。",
				"99菩提树种子都找回来了，继续前进吧！",
				"99前方的妖怪越来越强了。\f99任务：在这里修炼，把等级提升到目标。",
				"99修炼完成，可以继续前进了！",
				"99最后的决战就要来了。\f99任务：继续修炼，把等级提升到目标。",
				"99修炼完成，去迎接最后的决战吧！",
				"99一块古老的石碑，上面刻着修行的要诀：\f99连按两次4键或6键奔跑，奔跑中按5键跑动攻击；1键和3键向左上、右上跳。" };
		reset();
	}

	/**
	 * Ends the quest: no quest shows or runs until the next start.
	 */
	final void reset() {
		for (int i = 0; i < status.length; i++) {
			status[i] = 0;
		}
		quest = -1;
		opening = false;
		hidden = false;
		count = 0;
		target = 0;
		title = "";
	}

	final void start(int id, int target) {
		reset();
		quest = id;
		status[id] = 1;
		QuestManager.target = target;
		title = titles[id >> 1];
		opening = true;
	}

	final boolean isActive() {
		return quest >= 0 && (quest < 4 ? count : GameMain.player.level) < target;
	}

	/**
	 * Runs every frame of play. Standing by the tablet raises the prompt and key 0 shows its
	 * dialog; the quest's first dialog shows once the player has walked in, and its last one when
	 * it completes after that, which also frees the scene's endless spawn rows so that the scene
	 * can end.
	 */
	final void update() {
		hidden = false;
		GameMain.promptActive = GameMain.pressRequested;
		if (GameMain.promptConfirmed) {
			GameMain.promptConfirmed = false;
			showDialog(8);
		} else if (opening && !GameMain.player.entering) {
			opening = false;
			showDialog(quest);
		} else if (quest >= 0 && !opening && !isActive()) {
			GameMain.resetEnemyStates();
			showDialog(quest + 1);
			quest = -1;
		}
	}

	private void showDialog(int id) {
		hidden = true;
		GameMain.dialogId = id;
		GameMain.setSceneState(7);
	}

	/**
	 * Enemy.die calls this on every kill: the kill counts for quest 0, and during the seed quest
	 * it drops a seed while the seeds gathered and in flight are fewer than the target.
	 */
	static void onKill(Enemy enemy) {
		QuestManager quests = GameMain.quests;
		if (!quests.isActive()) {
			return;
		}
		if (quests.quest == 0) {
			count++;
		} else if (quests.quest == 2) {
			int seeds = count;
			for (int i = 0; i < GameMain.archers.length; i++) {
				if (GameMain.archers[i].isActive()) {
					seeds++;
				}
			}
			int slot = GameMain.findFreeSlot(GameMain.archers);
			if (seeds < target && slot >= 0) {
				GameMain.archers[slot].start(slot, enemy.x, enemy.y);
			}
		}
	}
}
