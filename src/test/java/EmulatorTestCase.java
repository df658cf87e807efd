import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode before each test, with an empty record
 * store, and drives the very screens that the emulator shows, as a player would.
 */
public abstract class EmulatorTestCase {

	interface Condition {
		boolean holds();
	}

	ShootRobotShoot midlet;

	@Before
	public final void startMidlet() {
		// A phone starts each run with a new VM: reset what the last run left in statics.
		RobotCanvas.running = true;
		RobotCanvas.idleFrames = 0;
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
				"--resizableDevice", "128", "160", "ShootRobotShoot"});
		midlet = ShootRobotShoot.getInstance();
		waitFor("the menu is shown", () -> current() instanceof GameCanvas);
	}

	@After
	public final void stopMidlet() throws InterruptedException {
		if (RobotCanvas.instance != null) {
			RobotCanvas.instance.stopThread();
		}
		Displayable shown = current();
		if (shown instanceof GameCanvas) {
			((GameCanvas) shown).stop();
		}
		Thread.sleep(200);
	}

	/** The screen the emulator shows, or null once the MIDlet is destroyed. */
	final Displayable current() {
		try {
			return Display.getDisplay(midlet).getCurrent();
		} catch (NullPointerException destroyed) {
			return null;
		}
	}

	/** Waits up to 20 seconds for a condition, polling it every 10 ms. */
	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a key event to a canvas, as the emulator does. */
	static void key(Canvas canvas, String event, int keyCode) {
		try {
			Method handler = Canvas.class.getDeclaredMethod(event, int.class);
			handler.setAccessible(true);
			handler.invoke(canvas, keyCode);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses and releases the key of a game action. */
	static void press(Canvas canvas, int gameAction) {
		int keyCode = canvas.getKeyCode(gameAction);
		key(canvas, "keyPressed", keyCode);
		key(canvas, "keyReleased", keyCode);
	}

	/** The menu once the splash is over. */
	final GameCanvas menu() {
		waitFor("the menu is shown", () -> current() instanceof GameCanvas && !((GameCanvas) current()).loading);
		return (GameCanvas) current();
	}

	/** Moves the menu highlight to an item, 1 NEW GAME to 6 EXIT. */
	static void select(GameCanvas menu, int item) {
		for (int i = 0; i < 6 && menu.menuIndex != item; i++) {
			press(menu, menu.menuIndex < item ? Canvas.RIGHT : Canvas.LEFT);
		}
		assertEquals(item, menu.menuIndex);
	}

	/** The colour of a pixel of what the canvas paints. */
	static int paintedPixel(Canvas canvas, int x, int y) {
		Image frame = Image.createImage(128, 160);
		Graphics g = frame.getGraphics();
		try {
			canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, g);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return pixel(frame, x, y);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
