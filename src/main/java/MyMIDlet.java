import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one GameMain, which shows the splash itself.
 */
public final class MyMIDlet extends MIDlet {
	static MyMIDlet instance;
	static GameMain canvas;

	protected final void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new GameMain();
		}
	}

	/**
	 * The host's pause pauses the game as a hidden canvas does.
	 */
	protected final void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		GameMain.running = false;
	}

	final void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}
}
