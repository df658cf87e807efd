/*
 * Checks the menu from startup: the splash comes first and ignores keys until it ends, then LEFT
 * and RIGHT move among six items and stop at both ends, FIRE on item 3 toggles music with the
 * setting read back by a new GameCanvas, and EXIT destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends EmulatorTestCase {

	@Test
	public void startShowsTheSplashThenTheMenuWithNewGameSelected() throws Exception {
		GameCanvas canvas = (GameCanvas) current();
		assertTrue(canvas.loading);
		// While loading, the canvas paints image "/13".
		assertEquals(pixel(Image.createImage("/13"), 5, 5), paintedPixel(canvas, 5, 5));
		// The menu keys wait for the splash to end.
		press(canvas, Canvas.RIGHT);
		assertEquals(1, canvas.menuIndex);

		assertSame(canvas, menu());
		assertEquals(1, canvas.menuIndex);
		assertEquals(pixel(canvas.background, 5, 5), paintedPixel(canvas, 5, 5));
		// Compares the foreground image's top-left pixel with the painted pixel at row 119 and x
		// taken from pagePositions[1].
		assertEquals(pixel(canvas.foreground, 0, 0), paintedPixel(canvas, canvas.pagePositions[1], 119));
	}

	@Test
	public void leftAndRightMoveAcrossTheSixItemsAndStopAtBothEnds() {
		GameCanvas menu = menu();
		for (int item = 2; item <= 6; item++) {
			press(menu, Canvas.RIGHT);
			assertEquals(item, menu.menuIndex);
		}
		press(menu, Canvas.RIGHT);
		assertEquals(6, menu.menuIndex);
		for (int item = 5; item >= 1; item--) {
			press(menu, Canvas.LEFT);
			assertEquals(item, menu.menuIndex);
		}
		press(menu, Canvas.LEFT);
		assertEquals(1, menu.menuIndex);
	}

	@Test
	public void fireOnMusicTurnsItOffAndOnAndTheSettingIsKept() {
		GameCanvas menu = menu();
		assertTrue(menu.musicOn);
		select(menu, 3);
		press(menu, Canvas.FIRE);
		assertFalse(menu.musicOn);
		// A freshly made GameCanvas reads the same setting, so it outlives the instance that
		// changed it.
		assertFalse(new GameCanvas().musicOn);
		press(menu, Canvas.FIRE);
		assertTrue(menu.musicOn);
		assertTrue(new GameCanvas().musicOn);
	}

	@Test
	public void fireOnExitDestroysTheMidlet() {
		GameCanvas menu = menu();
		select(menu, 6);
		press(menu, Canvas.FIRE);
		waitFor("the MIDlet is destroyed", () -> current() == null);
		// The emulator's current MIDlet is no longer this one.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
