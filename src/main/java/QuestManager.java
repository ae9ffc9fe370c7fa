public final class QuestManager {
	static int count;
	static int target;
	static String title = "";
	int[] status = new int[8];
	boolean hidden;
	String[] dialogs = new String[1];

	final void init() {
	}

	final void reset() {
	}

	final void start(int id, int target) {
	}

	final boolean isActive() {
		return false;
	}

	static void onKill(Enemy enemy) {
	}
}
