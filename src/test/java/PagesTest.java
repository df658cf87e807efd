/*
 * HELP (item 4) and CREDITS (item 5) each open a SplashScreen page; the test compares its centre
 * pixel with an image cut from the packed resource "/25", then checks that FIRE returns to the
 * same menu with that item still highlighted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PagesTest extends EmulatorTestCase {

	@Test
	public void fireOnHelpShowsTheHelpPageAndFireThereBringsTheMenuBack() throws Exception {
		showPageAndReturn(4, 7, 882);
	}

	@Test
	public void fireOnCreditsShowsTheCreditsPageAndFireThereBringsTheMenuBack() throws Exception {
		showPageAndReturn(5, 889, 823);
	}

	/** Opens a menu item's page, checks that the packed image at off/len fills it, goes back. */
	private void showPageAndReturn(int item, int off, int len) throws Exception {
		GameCanvas menu = menu();
		select(menu, item);
		press(menu, Canvas.FIRE);
		waitFor("the page is shown", () -> current() instanceof SplashScreen);
		SplashScreen page = (SplashScreen) current();

		// Resource "/25" holds 1712 bytes: help at 7 to 889 (7 + 882), credits at 889 to 1712 (889
		// + 823).
		byte[] packed = new byte[1712];
		new DataInputStream(getClass().getResourceAsStream("/25")).readFully(packed);
		Image expected = Image.createImage(packed, off, len);
		assertEquals(pixel(expected, 64, 80), paintedPixel(page, 64, 80));

		press(page, Canvas.FIRE);
		assertSame(menu, menu());
		assertEquals(item, menu.menuIndex);
		// LEFT moving to item - 1 shows that the menu takes keys again.
		press(menu, Canvas.LEFT);
		assertEquals(item - 1, menu.menuIndex);
	}
}
