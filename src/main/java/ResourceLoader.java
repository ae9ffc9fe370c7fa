import javax.microedition.lcdui.Graphics;

public final class ResourceLoader {
	private GameMain game;

	ResourceLoader(GameMain game) {
		this.game = game;
	}

	final void paint(Graphics graphics) {
	}

	static void init() {
	}

	static boolean loadGame() {
		return false;
	}

	static void loadData() {
	}

	static void loadSettings() {
	}

	static void saveGame() {
	}

	static void saveRecords() {
	}
}
