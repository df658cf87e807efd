import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Singleton pattern: Only one instance.
 */
public class ShootRobotShoot extends MIDlet
{
	
	private static ShootRobotShoot instance;

	/**
	 * The Display is bound to this MIDlet once, when the field is set.
	 */
	private Display display = Display.getDisplay(this);
	public RobotCanvas gameScreen;
	private GameCanvas gameCanvas;
	private SplashScreen splashScreen;

	/**
	 * Creates our playing MIDlet.
	 */
	public ShootRobotShoot() {
		// getInstance() returns null until the platform has constructed this MIDlet.
		instance = this;
	}

	/**
	 * Retrieves the (Singleton) shoot robot shoot MIDlet instance.
	 * @return Shoot robot shoot MIDlet instance.
	 */
	public static final ShootRobotShoot getInstance() {
		return instance;
	}

	/*
	 * Startup the application. The menu is only created on the first start.
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() {
		// startApp can run again after a pause. This guard keeps the existing menu and its thread.
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
			display.setCurrent(gameCanvas);
			gameCanvas.start();
		}
	}

	public final void pauseApp() {

	}

	/*
	 * @see javax.microedition.midlet.MIDlet#destroyApp()
	 */
	public final void destroyApp(boolean unconditional) {

	}

	/**
	 * Should be called to exit the application MIDlet.
	 */
	final void exit() {
		notifyDestroyed();
	}

	/**
	 * Displayes the game screen.
	 *
	 * @param onoff_fx Sound ON/OFF
	 */
	final void showGame(boolean onoff_fx) {
		// Does the game canvas exist?
		if (gameScreen == null) {
			// An existing game screen is reused. newGame then resets it.
			gameScreen = new RobotCanvas();
		}
		// Display it.
		display.setCurrent(gameScreen);
		// Load game and start thread.
		gameScreen.newGame(onoff_fx);
	}

	/**
	 * Shows the Help screen.
	 */
	final void showHelp() {
		// A new help screen is made on each call, and the previous one is dropped.
		splashScreen = new SplashScreen();
		display.setCurrent(splashScreen);
		splashScreen.showHelp();
	}


	/**
	 * Displays the Credit screen.
	 */
	final void showAbout() {
		splashScreen = new SplashScreen();
		display.setCurrent(splashScreen);
		splashScreen.showCredits();
	}

	/**
	 * Resumes/creates instance of the game and
	 * restarts it's thread.
	 *
	 * @param onoff_fx Sound ON/OFF
	 */
	final void resumeGame(boolean onoff_fx) {
		// Resume game.
		gameScreen = RobotCanvas.getInstance();
		display.setCurrent(gameScreen);
		gameScreen.startThread(onoff_fx);
	}

	/**
	 * Creates instance of the game and starts
	 * a new game.
	 *
	 * @param onoff_fx Sound ON/OFF
	 */
	final void restartGame(boolean onoff_fx) {
		// A restart always builds a fresh RobotCanvas and discards any previous one.
		gameScreen = null;
		// Does the game canvas exist?
		if (gameScreen == null) {
			gameScreen = new RobotCanvas();
		}
		// Display it.
		display.setCurrent(gameScreen);
		// Load game and start thread.
		gameScreen.startGame(onoff_fx);
	}

	/**
	 * Displays the level selection screen.
	 *
	 * @param onoff_fx Sound ON/OFF
	 */
	final void showLevelSelect(boolean onoff_fx) {
		// Does the game canvas exist?
		if (gameScreen == null) {
			gameScreen = new RobotCanvas();
		}
		// Display it.
		display.setCurrent(gameScreen);
		// Load the level selection.
		gameScreen.continueGame(onoff_fx);
	}

	/**
	 * Displays the main menu screen.
	 *
	 * @param choice The choice passed on to the menu.
	 */
	final void showMenu(int choice) {
		// Does the game canvas exist?
		if (gameCanvas == null) {
			// The choice is passed to GameCanvas.startGame, which sets the cursor and hasSave from
			// it.
			gameCanvas = new GameCanvas();
		}
		// Display it.
		display.setCurrent(gameCanvas);
		// Use the special game canvas method.
		gameCanvas.startGame(choice);
	}

	/**
	 * Shows the main menu again.
	 */
	final void showOptions() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
		}
		// Display it.
		display.setCurrent(gameCanvas);
		// Use the special game canvas method.
		gameCanvas.resumeGame();
	}

}
