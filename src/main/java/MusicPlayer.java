import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the menu music and the sound effects.
 */
public final class MusicPlayer implements PlayerListener
{

	// The menu music, kept so that it can be stopped.
	private static Player music;

	// The sound's resource stream, closed with its player.
	private InputStream is;

	/**
	 * Plays a sound from the game resources.
	 *
	 * @param id The sound to play, 5 is the menu music.
	 */
	public final void play(int id) {
		// Any failure to load or start a sound is only printed, so the game goes on without that
		// sound.
		try {
			// Load the sound.
			is = this.getClass().getResourceAsStream("/m" + id);
			Player player = Manager.createPlayer(is, "audio/midi");
			// Keep the music.
			if (id == 5) {
				// The music gets no listener, so it is never closed at its end; only stop() frees
				// it.
				music = player;
			} else {
				// Free the sound effect once it has played.
				player.addPlayerListener(this);
			}
			// Play it.
			player.start();
		} catch (Exception e) {
			System.out.println("Sound error " + e);
		}
	}

	/**
	 * Closes a sound effect and its stream when it has played to its end.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		// Only END_OF_MEDIA frees the player; started, stopped and other events are ignored.
		if (END_OF_MEDIA.equals(event)) {
			try {
				player.close();
				is.close();
			} catch (Exception e) {
				System.out.println("Sound error " + e);
			}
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
			// Cleared even when stopping failed, so a second stop() does nothing.
			music = null;
		}
	}

}
