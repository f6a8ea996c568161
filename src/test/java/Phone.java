import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game inside MicroEmulator's headless launcher, as the phone would, and drives it with
 * keys. The game's classes live in the MIDlet's class loader, so job tests reach GameCanvas by
 * reflection, and rule tests run their own body in that loader through outside().
 */
final class Phone {

	static MIDlet midlet;
	static Object canvas;

	/** Starts the game, its record store kept in files under home (null: in memory). */
	static void boot(File home) throws Exception {
		if (home != null) {
			System.setProperty("user.home", home.getPath());
		}
		Headless.main(home == null ? new String[] {"--quiet", "Mafia"}
				: new String[] {"--quiet", "--rms", "file", "Mafia"});
		midlet = MIDletBridge.getCurrentMIDlet();
		while ((canvas = Display.getDisplay(midlet).getCurrent()) == null) {
			Thread.sleep(20);
		}
		while (num("stateTicks") == 0) {
			Thread.sleep(20);
		}
	}

	/** Boots, skips the splash with fire and answers the sound question. */
	static void toMenu(boolean sound, File home) throws Exception {
		boot(home);
		key(-5);
		await("stageTick", 10);
		key(sound ? -3 : -4);
		key(-5);
		await("screen", 1);
	}

	/** Fire through the pages of a help, credits or story screen. */
	static void turnPages() throws Exception {
		int pages = lines().size() - 1;
		for (int i = 0; i < pages; i++) {
			key(-5);
		}
	}

	/** From the menu with no save: play, the story, the character, then mission 1's loading. */
	static void newGame() throws Exception {
		key(-5);
		await("screen", 3);
		turnPages();
		await("screen", 4);
		key(-5);
		await("screen", 9);
		await("stageTick", 10);
	}

	/** From the menu with a save: play, continue, then the saved mission's loading. */
	static void continueGame() throws Exception {
		key(-5);
		await("screen", 2);
		key(-5);
		await("screen", 9);
		await("stageTick", 10);
	}

	/** Continues as if the game had been saved before mission. */
	static void continueAt(int mission) throws Exception {
		set("savedCharacter", (byte) 0);
		set("startMission", (byte) mission);
		continueGame();
	}

	/** Inside the game's loader: lets the result screen come up, then answers it with fire. */
	static void confirm(Graphics g) throws Exception {
		GameCanvas.updateScreen(g, false);
		GameCanvas.keyCount = -1;
		GameCanvas.instance.keyPressed(-5);
		GameCanvas.updateScreen(g, false);
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of GameCanvas. */
	static Object get(String name) throws Exception {
		return field(canvas.getClass(), name).get(null);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(canvas.getClass(), name).set(null, value);
	}

	/** A field of one of the game's objects. */
	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	/** The lines the current screen loaded, once it has. */
	static Vector<?> lines() throws Exception {
		while (get("lines") == null) {
			Thread.sleep(20);
		}
		return (Vector<?>) get("lines");
	}

	static void press(int code) throws Exception {
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
	}

	static void release(int code) throws Exception {
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
	}

	/** Once the game has taken the keys before, a short press and the pause it needs. */
	static void key(int code) throws Exception {
		await("keyCount", -1);
		press(code);
		Thread.sleep(40);
		release(code);
		Thread.sleep(260);
	}

	/** Holds a key in play until a GameCanvas field reaches value. */
	static void holdUntil(int code, String name, int value) throws Exception {
		press(code);
		await(name, value);
		release(code);
	}

	/**
	 * Waits up to 40 s for a GameCanvas field to reach value. No lambda here: rule tests load this
	 * class through the MIDlet's class loader, whose rewrite breaks them.
	 */
	static void await(final String name, int value) throws Exception {
		int read = settled(new Callable<Integer>() {
			public Integer call() throws Exception {
				return num(name);
			}
		}, value);
		if (read != value) {
			throw new AssertionError(name + " is " + read + ", not " + value);
		}
	}

	/**
	 * Reads the game's state up to 40 s until it equals value, and returns the last reading: the
	 * game may act on a key only after key() has returned, as when it first makes a sound player.
	 */
	static <T> T settled(Callable<T> reading, T value) throws Exception {
		T read = reading.call();
		for (int i = 0; i < 2000 && !value.equals(read); i++) {
			Thread.sleep(20);
			read = reading.call();
		}
		return read;
	}

	/**
	 * Outside the MIDlet's class loader: boots a game, unless one has been stopped already, ends
	 * its loop so that nothing else runs, and runs method of test again in that loader, where it
	 * reaches the game's classes directly. Returns true there; inside it returns false, and the
	 * caller runs its body.
	 */
	static boolean outside(Object test, String method) throws Throwable {
		if (test.getClass().getClassLoader().getClass().getName().endsWith("MIDletClassLoader")) {
			return false;
		}
		if (canvas == null || num("screen") != -1) {
			boot(null);
			set("screen", (byte) -1);
			Thread.sleep(300);
		}
		Class<?> c = canvas.getClass().getClassLoader().loadClass(test.getClass().getName());
		try {
			c.getMethod(method).invoke(c.getDeclaredConstructor().newInstance());
		} catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
		return true;
	}
}
