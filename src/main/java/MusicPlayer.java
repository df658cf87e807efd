import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the menu music and the sound effects.
 */
public final class MusicPlayer
{

	// The menu music, kept so that it can be stopped.
	private static Player music;

	/**
	 * Plays a sound from the game resources.
	 *
	 * @param id The sound to play, 5 is the menu music.
	 */
	public final void play(int id) {
		try {
			// Load the sound.
			InputStream is = this.getClass().getResourceAsStream("/m" + id);
			Player player = Manager.createPlayer(is, "audio/midi");
			// Keep the music.
			if (id == 5) {
				music = player;
			}
			// Play it.
			player.start();
		} catch (Exception e) {
			System.out.println("Sound error " + e);
		}
	}

	/**
	 * Stops the menu music.
	 */
	public static final void stop() {
		if (music != null) {
			try {
				// Stop and free the music.
				music.stop();
				music.close();
			} catch (Exception e) {
				System.out.println("Sound error " + e);
			}
			music = null;
		}
	}

}
