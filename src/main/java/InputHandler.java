public final class InputHandler {
	static int step;

	static boolean isActive() {
		return false;
	}

	static void start(int tutorial) {
	}

	static void update() {
	}
}
