import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the help and credits pages.
 *
 * @see ShootRobotShoot
 */
public final class SplashScreen extends Canvas
{

	// Load pictures, etc.
	public byte[] resourceData;
	/**
	 * The image is null until showHelp or showCredits loads it.
	 */
	public Image image;

	/**
	 * Help/credits screen constructor.
	 */
	public SplashScreen()
	{

        // Full screen mode please.
		setFullScreenMode(true);
		
	}

	/**
	 * @param g The canvas to draw to.
	 */
	public final void paint(Graphics g)
	{
		// Draw background.
		g.drawImage(image, 0, 0, 20);
	}

	/**
	 * Captures key directional input.
	 *
	 * @param keyCode The key pressed.
	 */
	protected final void keyPressed(int keyCode)
	{

		// Translate the menu key presses.
		switch (getGameAction(keyCode))
		{

			// Menu activation action key?
			case FIRE:
				// Set image to null.
				image = null;
				// Remove image data.
				resourceData = null;
				// Show main menu.
				ShootRobotShoot.getInstance().showMenu(3);
				// Returning with choice 3 leaves the menu's saved-game flag as it was.
				break;
		}
	}

	/**
	 * Shows the help text.
	 */
	final void showHelp() {
		// Load image for this page.
		loadResourceData();
		// Help uses bytes 7 to 888. Credits start right after, at 889.
		image = createImage(7, 882);
	}
	
	/**
	 * Shows the quick credits.
	 */
	final void showCredits() {
		// Load image for this page.
		loadResourceData();
		// 889 + 823 = 1712, which ends exactly at the buffer size below.
		image = createImage(889, 823);
	}

	/**
	 * Loads resource data if not already loaded.
	 */
	final void loadResourceData() {
		// Load the menu image resources.
		if (resourceData == null) {
			try {
				// Create the image data array storage.
				InputStream db = this.getClass().getResourceAsStream(
						"/25");
				// This buffer has a fixed size. A failed or short read is ignored, leaving the
				// data null or partly filled.
				resourceData = new byte[1712];
				// Extract the image data.
				new DataInputStream(db).readFully(resourceData);
				// Close.
				db.close();
			} catch (Exception e) {
				
			}
		}		
	}

    /**
     * Interface to load images from the game resources.
     *
     * @param off The start of the data location.
     * @param len The length of the data.
     * @return Image The desired image.
     */
	public final Image createImage(int off, int len) {

		// Create a image from the loaded resource data.
		return Image.createImage(resourceData, off, len);
	}

}
