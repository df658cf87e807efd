import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode before each test, with an empty record
 * store, and drives the very screens that the emulator shows, as a player would.
 */
public abstract class EmulatorTestCase {

	/**
	 * Polled by waitFor on the test thread while the game runs on its own threads.
	 */
	interface Condition {
		boolean holds();
	}

	/**
	 * Each waitFor is bounded at 20 s, but a test may wait many times; this bounds the whole test.
	 */
	@Rule
	public final Timeout timeout = Timeout.seconds(180);

	ShootRobotShoot midlet;

	/** The game screen, once a level is played. */
	RobotCanvas robot;

	@Before
	public final void startMidlet() {
		// A phone starts each run with a new VM: reset what the last run left in statics.
		RobotCanvas.running = true;
		RobotCanvas.idleFrames = 0;
		// The in-memory record store makes every test start with no saved level; 128 by 160 is the
		// screen size that paintedPixel's image matches.
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
				"--resizableDevice", "128", "160", "ShootRobotShoot"});
		midlet = ShootRobotShoot.getInstance();
		// Holds once the first canvas is shown, which may still be the splash.
		waitFor("the menu is shown", () -> current() instanceof GameCanvas);
	}

	@After
	public final void stopMidlet() throws InterruptedException {
		// Stops the game and menu threads so none runs on into the next test; the sleep gives them
		// time to end.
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
			// Checked only after a failed poll, so a condition that holds at once passes even past
			// the deadline.
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Turns an interrupt into a failure so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** Sends a key event to a canvas, as the emulator does. */
	static void key(Canvas canvas, String event, int keyCode) {
		try {
			// keyPressed and keyReleased are protected in Canvas, so they are called by
			// reflection; the subclass's override still runs.
			Method handler = Canvas.class.getDeclaredMethod(event, int.class);
			handler.setAccessible(true);
			handler.invoke(canvas, keyCode);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses and releases the key of a game action. */
	static void press(Canvas canvas, int gameAction) {
		// getKeyCode maps the action to the device's own key, so tests do not rely on the keypad
		// layout.
		int keyCode = canvas.getKeyCode(gameAction);
		key(canvas, "keyPressed", keyCode);
		key(canvas, "keyReleased", keyCode);
	}

	/** The menu once the splash is over and its thread runs. */
	final GameCanvas menu() {
		waitFor("the menu is shown", () -> current() instanceof GameCanvas && !((GameCanvas) current()).loading
				&& !((GameCanvas) current()).paused);
		return (GameCanvas) current();
	}

	/** Moves the menu highlight to an item, 1 NEW GAME to 6 EXIT. */
	static void select(GameCanvas menu, int item) {
		// At most six presses; the assert catches a menu that does not move.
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
		// The mask drops alpha so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** The level kept in the record store "Robot", 0 for none. */
	static int savedLevel() throws Exception {
		RecordStore store = RecordStore.openRecordStore("Robot", true);
		try {
			// An empty store means nothing was saved; otherwise the level is the int in record 1.
			return store.getNumRecords() == 0 ? 0 : new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Starts a level as a player would: level 1 with NEW GAME and its intro pages, a later one
	 * with CONTINUE on that level saved by an earlier session. Returns once the curtain is open.
	 */
	final RobotCanvas play(int level) throws Exception {
		GameCanvas menu = menu();
		if (level > 1) {
			RecordStore store = RecordStore.openRecordStore("Robot", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(level);
			// Four bytes, the level as a big-endian int, in the record savedLevel reads.
			store.addRecord(bytes.toByteArray(), 0, 4);
			store.closeRecordStore();
			// Item 2 is CONTINUE, which opens the saved level.
			select(menu, 2);
		}
		press(menu, Canvas.FIRE);
		game();
		assertEquals(level, robot.level);
		// Only level 1 shows intro pages; on other levels titleScreen is false and the loop
		// presses nothing.
		for (int page = 0; page < 3 && robot.titleScreen; page++) {
			press(robot, Canvas.FIRE);
		}
		waitFor("the curtain opens", () -> !robot.introActive && !robot.titleScreen);
		return robot;
	}

	/** Waits until the game screen is shown and its thread started. */
	final RobotCanvas game() {
		// A started thread means key presses reach a running game.
		waitFor("the game starts", () -> current() instanceof RobotCanvas && ((RobotCanvas) current()).thread != null);
		return robot = (RobotCanvas) current();
	}

	/** Waits for the game's next frames. */
	final void frames(int count) {
		for (int i = 0; i < count; i++) {
			int frame = robot.frameCounter;
			// frame is taken anew each round, so every round waits for one more frame.
			waitFor("a frame", () -> robot.frameCounter != frame);
		}
		sleep(5);
	}

	/** The robot's left edge in the level, in pixels. */
	final int x() {
		// playerX is on screen; adding the scroll gives the level position, e.g. scroll 32 and
		// playerX 30 give 62.
		return robot.mapScrollX + robot.playerX;
	}

	/** The map row the robot's feet are in. */
	final int feetRow() {
		// Rows are 16 px; +15 takes the pixel row 15 below playerY, e.g. mapScrollY 560, playerY
		// 97 gives 35 + 7 = 42.
		return robot.mapScrollY / 16 + (robot.playerY + 15) / 16;
	}

	final boolean inAir() {
		return robot.jumping || robot.falling;
	}

	/** Holds a key for a number of frames. */
	final void hold(int keyCode, int count) {
		key(robot, "keyPressed", keyCode);
		frames(count);
		key(robot, "keyReleased", keyCode);
	}

	/**
	 * Walks until the robot's left edge passes the middle of a column, then lets go and waits
	 * until it stands. Stops early when the level ends.
	 */
	final void walkTo(int column) {
		// The middle of the column, e.g. column 5 gives 88.
		int target = column * 16 + 8;
		int level = robot.level;
		boolean right = target > x();
		walkUntil(right ? Canvas.RIGHT : Canvas.LEFT, "the robot walks to column " + column,
				() -> (right ? x() >= target : x() <= target) || robot.level != level || robot.levelComplete
						|| robot.gameOver);
		land();
	}

	/** Holds LEFT or RIGHT until a condition holds, then lets go. */
	final void walkUntil(int gameAction, String what, Condition condition) {
		int keyCode = robot.getKeyCode(gameAction);
		key(robot, "keyPressed", keyCode);
		waitFor(what, condition);
		key(robot, "keyReleased", keyCode);
	}

	/** Jumps with UP and waits until the robot stands again. */
	final void jump() {
		hold(robot.getKeyCode(Canvas.UP), 1);
		land();
	}

	final void land() {
		// Waits two frames first so that a jump just keyed has left the ground before standing is
		// checked.
		frames(2);
		waitFor("the robot lands", () -> !inAir());
	}

	/** Fires three shots. */
	final void fire() {
		for (int shot = 0; shot < 3; shot++) {
			hold(robot.getKeyCode(Canvas.FIRE), 2);
			frames(4);
		}
	}

	/** Plays a route: a number walks to that column, ^ jumps, f fires. */
	final void route(String moves) {
		// Moves are split on single spaces.
		for (String move : moves.split(" ")) {
			if (move.equals("^")) {
				jump();
			} else if (move.equals("f")) {
				fire();
			} else {
				walkTo(Integer.parseInt(move));
			}
		}
	}
}
