import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's headless launcher, as the host does, and
 * reaches into it. The game's classes live in the emulator's MIDlet class loader, so they are
 * reached by name.
 */
final class GameDriver {
	private static MIDlet midlet;

	private GameDriver() {
	}

	/**
	 * Starts the game and waits for the title screen (game state 3, paint state 0). Each test
	 * class runs in a JVM of its own (see the pom), so each starts a fresh game; a later call in
	 * the same class goes straight back to the title.
	 */
	static synchronized void startToTitle() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "320", "MyMIDlet" });
			midlet = MIDletBridge.getCurrentMIDlet();
		} else {
			call("GameMain", "switchState", (byte) 3);
			call("GameMain", "setPaintState", 0);
		}
		toTitle();
	}

	/**
	 * Waits for the title after the launch.
	 */
	private static void toTitle() throws Exception {
		waitFor("GameMain", "gameState", 3, 30000);
		waitFor("GameMain", "paintState", 0, 30000);
	}

	/**
	 * Loads a scene as the stage select does for a new game, without its tutorial or quest, and
	 * waits until it plays.
	 */
	static void startScene(int stage, int step) throws Exception {
		set("InputHandler", "active", Boolean.FALSE);
		set("GameMain", "restartPending", Boolean.FALSE);
		set("GameMain", "stageIndex", new Integer(stage));
		set("GameMain", "stepIndex", new Integer(step));
		call("GameMain", "setSceneState", 0);
		call("GameMain", "switchState", (byte) 4);
		waitFor("GameMain", "gameState", 4, 30000);
		while (((Boolean) get("GameMain", "fadingIn")).booleanValue()) {
			Thread.sleep(50);
		}
	}

	/**
	 * From the title into a scene, as startScene; returns the player once he has walked in.
	 */
	static Object play(int stage, int step) throws Exception {
		startToTitle();
		startScene(stage, step);
		Thread.sleep(1500);
		return get("GameMain", "player");
	}

	static Class type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Class c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * A static field of a class, or a field of an object.
	 */
	static Object get(Object owner, String name) throws Exception {
		if (owner instanceof String) {
			return field(type((String) owner), name).get(null);
		}
		return field(owner.getClass(), name).get(owner);
	}

	static int num(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value) throws Exception {
		if (owner instanceof String) {
			field(type((String) owner), name).set(null, value);
		} else {
			field(owner.getClass(), name).set(owner, value);
		}
	}

	/**
	 * Calls the method of that name and argument count, static or on an object.
	 */
	static Object call(Object owner, String name, Object... args) throws Exception {
		Class c = owner instanceof String ? type((String) owner) : owner.getClass();
		for (; c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name)
						&& methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(owner instanceof String ? null : owner, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Presses and releases a key on the game's canvas, as the phone does, and gives the game
	 * loop two frames to read it.
	 */
	static void press(int keyCode) throws Exception {
		Object canvas = get("MyMIDlet", "canvas");
		call(canvas, "keyPressed", keyCode);
		Thread.sleep(200);
		call(canvas, "keyReleased", keyCode);
		Thread.sleep(100);
	}

	/**
	 * Holds a key for the given time.
	 */
	static void hold(int keyCode, long millis) throws Exception {
		Object canvas = get("MyMIDlet", "canvas");
		call(canvas, "keyPressed", keyCode);
		Thread.sleep(millis);
		call(canvas, "keyReleased", keyCode);
		Thread.sleep(100);
	}

	static void waitFor(String owner, String name, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (num(owner, name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(owner + "." + name + " stayed " + get(owner, name)
						+ ", wanted " + value);
			}
			Thread.sleep(50);
		}
	}
}
