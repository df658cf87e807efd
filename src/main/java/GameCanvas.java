import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main menu screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * This reference is cleared on stop so run() does not keep the loop alive.
	 */
	private Thread loopThread = null;

	/**
	 * The pages vertical offset for image clipping
	 */
	int[] pageOffsets = {0, 0, 7, 14, 28, 35, 42};

	/**
	 * The pages horizontal clipping start.
	 */
	int[] pagePositions = {0, 25, 23, 33, 39, 36, 43};

	/**
	 * The current menu page being displayed.
	 */
	int menuIndex;

	// The wipe width clipping.
	int transitionWidth;

	// Logo splash transition for menu select.
	private boolean transitioning = false;

	// If the menu thread is stopped or not.
	boolean paused = true;

	// If the menu has a game position save.
	boolean hasSave = false;

	// Music/sound effects, default is ON.
	boolean musicOn = true;

	// Load pictures, etc.
	public byte[] resourceData;

	public Image background;

	public Image foreground;

	private Image splash;

	// To store music settings.
	int musicSetting;

	// Loading state is when the colored 'demo' screen is shown.
	boolean loading = true;

	// The frame countdown.
	int frameCount = 0;
	
	// For music effects.
	private MusicPlayer musicPlayer;
	
	// If the music has to be started.
	boolean firstRun = true;
	
	// If the game is resumed on next menu screen.
	boolean resumed = false;

	/**
	 * Main game menu constructor.
	 */
	public GameCanvas() {

		// Full screen mode please.
		setFullScreenMode(true);

		// Load the logo/demo screen load image.
		try {
			// If loading fails, splash stays null and paint skips the splash drawing.
			splash = Image.createImage("/13");
		} catch (IOException e) {
			// File not found.
			System.out.println("File not found");
		}

		// Default menu position is NEW GAME.
		menuIndex = 1;

		// Reset transition wipe value.
		transitionWidth = 0;

		// Load settings.
		musicSetting = 0;
		// musicSetting stays 0 when no record exists or reading fails, so sound defaults to on.
		loadSettings();

		// Turn sound on/off.
		if (musicSetting == 0) {
			musicOn = true;
		} else {
			musicOn = false;
		}

		// Load the menu briefly for display transition and game load times.
		loadResources();
	}

	/**
	 * Starts a new thread and the application.
	 */
	public final void start() {
		// Every call creates a new thread. paused is cleared first so run() does not exit on its
		// first pass.
		loopThread = new Thread(this);
		paused = false;
		loopThread.start();
	}

	/**
	 * Thread run, handles menu logic and updates display.
	 */
	public final void run() {
		/*
		 * This is the main thread manager, handles
		 * display updates etc.
		 */
		while (true) {

			// The loop repaints, then sleeps 50 ms. 30 frames gives about 1.5 seconds of splash
			// before the menu.
			try {
				// Loading image/demo screen counter.
				if (frameCount < 30) {
					frameCount++;
					// Latch on last tick and start music.
				} else {

					// loading is cleared on every frame after the countdown. Music starts only on
					// the first of those frames because firstRun is cleared right after.
					loading = false;
					
					// Start game music 1st time through only.
					if (musicOn == true && firstRun == true) {
						musicPlayer = new MusicPlayer();
						musicPlayer.play(5);
					}
					
					firstRun = false;

				}
				// Repaint screen in loop thread.
				repaint();

				// Pause.
				Thread.sleep(50);

				//
				// Handle transition start =====================================
				// =============================================================

				// Draw transition.
				if (transitioning == true) {
					// The wipe grows 8 pixels per frame, so 128 / 8 = 16 frames, about 0.8
					// seconds, before the chosen action runs.
					if (transitionWidth < 128) {
						transitionWidth += 8;
					} else {
						// End transition and reset.
						transitioning = false;
						// Determine action.
						handleTransitionEnd();
						// Stop the thread main loop.
						stop();
					}
				}

				// Terminate thread loop.
				if (paused == true) {
					// Cleanup.
					loopThread = null;
					// stop() only sets the flag, so the thread ends here after finishing its
					// current sleep.
					return;
				}

			} catch (InterruptedException e) {
				// Interrupted exception.
			}

		}
	}

	/**
	 * Called to stop all threads associated with the application.
	 */
	public final void stop() {
		// The thread is not interrupted here. run() sees the flag at the end of its current pass.
		paused = true;
		loopThread = null;
	}

	/**
	 * Clear background buffer.
	 *
	 * @param g The current graphics instance.
	 */
	protected final void clearBackground(Graphics g) {
		// GEt current values.
		int startX = g.getClipX();
		// Only the current clip rectangle is filled, and the caller's colour is restored
		// afterwards.
		int startY = g.getClipY();
		int currentHeight = g.getClipHeight();
		int currentWidth = g.getClipWidth();

		// Set color.
		int tempColor = g.getColor();
		g.setColor(0, 0, 0);
		// Fill rectangle box.
		g.fillRect(startX, startY, currentWidth, currentHeight);
		// Reset to original color.
		g.setColor(tempColor);
	}

	/**
	 * @param g The canvas to draw to.
	 */
	public final void paint(Graphics g) {

		// Clear the background.
		clearBackground(g);

		// Draw depending on loading state.
		if (loading == false) {

			// We can only draw if we have located the menu graphic assets.
			if (background != null && foreground != null) {
				// Draw background first.
				g.drawImage(background, 0, 0, 20);

				// Draw scrolling masked menu letters depending which is
				// highlighted.
				if (menuIndex != 3) {
					// Clip and mask foreground image, correct to match
					// cursor.
					g.setClip(pagePositions[menuIndex], 119, 83, 7);
					// Draw foreground image in correct position within
					// page.
					g.drawImage(
						foreground,
						pagePositions[menuIndex],
						119 - pageOffsets[menuIndex],
						20);
				} else {
					// Clip and mask foreground image.
					if (musicOn == true) {
						// The music item ignores the page tables. The image is shifted up 14
						// pixels when on and 21 when off, which selects a different strip of the
						// foreground.
						g.setClip(33, 119, 79, 7);
						// Draw foreground image in correct position.
						g.drawImage(foreground, 33, 105, 20);
					} else {
						g.setClip(28, 119, 79, 7);
						// Draw foreground image in correct position.
						g.drawImage(foreground, 28, 98, 20);
					}
				}
			}

			// Draw splash screen transition.
			if (transitioning == true) {

				// Clip for transition.
				g.setClip(0, 0, transitionWidth, 160);
				// Draw main background.
				g.setColor(20, 0, 40);
				// The clip limits all drawing to the wiped strip of width transitionWidth.
				g.fillRect(0, 0, transitionWidth, 160);

				// Image needed?
				if (splash == null) {
					// Load loading splash image text.
					try {
						// splash is cleared once loading ends, so the transition loads its own
						// image here.
						splash = Image.createImage("/72");
					} catch (IOException e) {
						// File not found.
						System.out.println("File not found");
					}
				}

				// Draw the 'LOADING' splash text?
				if (splash != null) {
					g.drawImage(splash, 32, 77, 20);
				}

			}
		}

		// If we are loading, display small splash image for X seconds
		if (loading == true && frameCount < 30) {
			// Graphics assets found?
			if (splash != null) {
				// Draw loading splash.
				g.drawImage(splash, 0, 0, 20);
				// Returning keeps splash alive during the loading phase. Otherwise it is dropped
				// below.
				return;
			}
		} else {
			// Splash no longer needed, can be deleted...
			splash = null;
		}
	}

	/**
	 * Captures key directional input.
	 *
	 * @param keyCode The key pressed.
	 */
	protected final void keyPressed(int keyCode) {

		// Translate the menu key presses.
		switch (getGameAction(keyCode)) {

			// Menu navigation left key?
			case LEFT :
				// Menu items run from 1 to 6. Left is allowed from 2 and right up to 5, and both
				// are blocked during loading or a transition.
				if ((menuIndex == 2
					|| menuIndex == 3
					|| menuIndex == 4
					|| menuIndex == 5
					|| menuIndex == 6)
						&& transitioning == false
						&& loading == false) {
					// Move back menu choice.
					menuIndex--;
				}
				break;

			// Menu navigation right key?
			case RIGHT :
				if ((menuIndex == 1
					|| menuIndex == 2
					|| menuIndex == 3
					|| menuIndex == 4
					|| menuIndex == 5)
						&& transitioning == false
						&& loading == false) {
					// Move forward menu choice.
					menuIndex++;
				}
				break;

			// Menu activation action key?
			case FIRE :
				// The play key was selected.
				if (menuIndex == 1 && transitioning == false && loading == false) {
					// Stop music.
					stopMusic();
					// Start transition.
					transitioning = true;
					// Reset swipe transition.
					transitionWidth = 0;
				}

				// The continue key was selected and no game position exists,
				// start transition...
				if (menuIndex == 2
					&& hasSave == false
					&& transitioning == false
					&& loading == false) {

					// Stop music.
					stopMusic();
					// Start transition.
					transitioning = true;
					// Reset swipe transition.
					transitionWidth = 0;
				}

				// The continue key was selected and a game position exists.
				if (menuIndex == 2 && hasSave == true && loading == false) {

					// Stop music.
					stopMusic();
					// Stop the game menu 'main loop' thread.
					stop();
					// Lose resources.
					releaseResources();
					// Resume the game.
					ShootRobotShoot.getInstance().resumeGame(musicOn);
				}

				// The music was selected.
				if (menuIndex == 3 && loading == false) {
					// Turn music/sound effects off/on.
					if (musicOn == true) {
						// Stop music.
						stopMusic();
						// Set music flag.
						musicOn = false;
						// Set boolean flag for saving in preferences.
						musicSetting = 1;
						// Save music setting.
						saveSettings();
					} else {
						// Set music flag.
						musicOn = true;
						// Set boolean flag for saving in preferences.
						musicSetting = 0;
						// Save music setting.
						saveSettings();
						// Play music immediately.
						musicPlayer = new MusicPlayer();
						musicPlayer.play(5);
					}
				}

				// The help item was selected.
				if (menuIndex == 4 && loading == false) {
					// Stop the game menu 'main loop' thread.
					stop();
					// Lose resources.
					releaseResources();
					// Show help.
					ShootRobotShoot.getInstance().showHelp();
				}

				// The credits item was selected.
				if (menuIndex == 5 && loading == false) {
					// Stop the game menu 'main loop' thread.
					stop();
					// Lose resources.
					releaseResources();
					// Show the credits.
					ShootRobotShoot.getInstance().showAbout();
				}

				// The exit item was selected.
				if (menuIndex == 6 && loading == false) {
					// Stop the game menu 'main loop' thread.
					stop();
					// Lose resources.
					releaseResources();
					// Tell application to destroy.
					ShootRobotShoot.getInstance().exit();
				}

				break;
		}
	}

	/**
	 * Captures key released events.
	 *
	 * @param keyCode The key released.
	 */
	protected final void keyReleased(int keyCode) {

	}
	
	/**
	 * Stops player sound effects, rest.
	 */
	final void stopMusic() {
        // MusicPlayer.stop() is static, and it is called only when this canvas created a player.
        if (musicPlayer != null) {
        	// Stop old music.
            MusicPlayer.stop();
            // Clear old sound manager.
            musicPlayer = null;
        }
	}

	/**
	 * Handles the splash screen end transitioning display.
	 */
	private final void handleTransitionEnd() {

		// Play new game.
		if (menuIndex == 1) {
			// Each path stops the loop and frees the menu images before handing the display to the
			// game.
			transitioning = false;
			// Stop the game menu 'main loop' thread.
			stop();
			// Lose resources.
			releaseResources();
			// Show game screen.
			ShootRobotShoot.getInstance().showGame(musicOn);
		}

		// Continue without a saved game position.
		if (menuIndex == 2 && hasSave == false) {
			// Stop the game menu 'main loop' thread.
			stop();
			// End transition.
			transitioning = false;
			// Lose resources.
			releaseResources();
			// Create MIDlet instance and load the game.
			if (resumed == false) {
				// resumed is set only by resumeGame(). It sends "continue" to level select instead
				// of a restart.
				ShootRobotShoot.getInstance().restartGame(musicOn);
			} else {
				// Level selection.
				ShootRobotShoot.getInstance().showLevelSelect(musicOn);
			}
			
		}
	}

	/**
	 * Loads the game settings from record store.
	 */
	private final void loadSettings() {
		// A next record id of 1 means no record was ever added. Any failure leaves musicSetting
		// unchanged.
		try {
			// Load settings.
			RecordStore rms = RecordStore.openRecordStore("SRS_Music", true);

			// Check for null.
			if (rms.getNextRecordID() == 1) {
				// Close store.
				rms.closeRecordStore();
				// Exit.
				return;
			}
			// Get the first record stored.
			byte[] b = rms.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			DataInputStream is = new DataInputStream(bis);

			// Load settings values.
			musicSetting = is.readInt();

			// Close streams.
			is.close();
			rms.closeRecordStore();

		} catch (Exception e) {
			// Exception. Unable to retrieve record store.
		}
	}

	/**
	 * Saves the music settings to record store.
	 */
	public final void saveSettings() {
		// The first save adds record 1 and later saves overwrite it. The record holds a single
		// int, which loadSettings reads back.
		try {
			// Open up the settings store.
			RecordStore rms = RecordStore.openRecordStore("SRS_Music", true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bas);

			// Store values.
			os.writeInt(musicSetting);

			// Close streams.
			os.close();
			byte[] b = bas.toByteArray();

			// Store the setting in the first record.
			if (rms.getNextRecordID() == 1) {
				// Write into blank empty store.
				rms.addRecord(b, 0, b.length);
			} else {
				// Update record 1 with latest change.
				rms.setRecord(1, b, 0, b.length);
			}

			// Close stream.
			rms.closeRecordStore();

		} catch (Exception e) {
			// Unable to save record changes to record store.
		}
	}

	/**
	 * Removes the menu images from memory.
	 */
	private final void releaseResources() {
		// Clean up resources and memory so other screens do not
		// fail to load due to low memory.
		background = null;

		foreground = null;

		splash = null;

		// Clearing resourceData makes the next loadResources() read the file again.
		resourceData = null;

		loopThread = null;

		// Garbage collection.
		System.gc();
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

	/**
	 * Starts a new application screen and initiates
	 * the menu thread.
	 *
	 * @param choice The choice for initialisation.
	 */
	public final void startGame(int choice) {

		// Resources are reloaded here because leaving the menu released them.
		loadResources();

		// Choice 1 puts the cursor on "continue". Choice 3 leaves hasSave as it was.
		if (choice == 1) {
			menuIndex = 2;
		}
		// True for all choices except 3.
		if (choice != 3) {
			hasSave = true;
		}
		// Clear any requests for transition updates.
		transitioning = false;
		// Start up application thread.
		start();
	}

	/**
	 * Starts up main menu thread, turns key fields
	 * needed to resume the game correctly.
	 */
	public final void resumeGame() {
		
		loadResources();
		
		// Set the resume game reference to true.
		hasSave = false;
		// This makes a later "continue" without a save open level select.
		resumed = true;
		// Set the transition back off.
		transitioning = false;
		// Select the first menu item.
		menuIndex = 1;
		// Start up application thread.
		start();
	}
	
	/**
	 * Loads and initialises the image resources.
	 */
	public final void loadResources() {
		
		// Load the menu image resources.
		if (resourceData == null) {
			try {
				// Create the image data array storage.
				InputStream db = this.getClass().getResourceAsStream("/24");
				// The buffer has a fixed size of 3333 bytes. If the resource is shorter, readFully
				// throws and the exception is caught below.
				resourceData = new byte[3333];
				// Extract the image data.
				new DataInputStream(db).readFully(resourceData);
				// Close.
				db.close();
			} catch (Exception e) {
				System.out.println("File not found");
			}
		}

		// The images sit back to back: 7 + 2428 = 2435, and 2435 + 898 = 3333, the full buffer.
		background = createImage(7, 2428);
		foreground = createImage(2435, 898);
	}
	
}
