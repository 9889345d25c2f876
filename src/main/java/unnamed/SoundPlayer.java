/*
 * Plays one of seven looping MIDI tracks from /bin through a single shared Player at
 * GameCanvas.musicVolume. play keeps a track that is already running; otherwise it frees the old
 * player and builds a new one. setVolume applies the level and records in SoundSettings.enabled
 * whether it is above zero. setMusicOn turns music on through GameCanvas.selectMusic or frees the
 * player.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import game.GameCanvas;

public final class SoundPlayer {

    private static final String[] soundFiles = {"0.mid", "1.mid", "2.mid", "3.mid", "4.mid", "5.mid", "6.mid"};
    private static final int soundCount = soundFiles.length;
    private static Player player = null;
    /**
     * Index of the track the player holds, -1 when none.
     */
    private static int currentIndex;
    private static final String[][] mimeTypes = {
        {"mid", "audio/midi"},
        {"amr", "audio/amr"},
        {"wav", "audio/x-wav"},
        {"aac", "audio/3gp"}
    };
    private static VolumeControl volumeControl = null;

    public SoundPlayer() {
        currentIndex = -1;
    }

    private static String getMimeType(String filename) {
        // Scans from the last entry by suffix; a name matching none gets null.
        for (int i = mimeTypes.length; --i >= 0;) {
            if (filename.endsWith(mimeTypes[i][0])) {
                return mimeTypes[i][1];
            }
        }
        return null;
    }

    public static void play(final int soundIndex) {
        // Out-of-range indices are ignored. Volume 0 with no player does nothing, and volume 0
        // with a player only stops it without closing.
        if (soundIndex < 0 || soundIndex > soundCount - 1) {
            return;
        }
        if (GameCanvas.musicVolume == 0 && player == null) {
        } else {
            if (player != null && GameCanvas.musicVolume == 0) {
                try {
                    player.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The same track already started is left alone, so its loop does not restart.
                    if (player != null && soundIndex == currentIndex && player.getState() == Player.STARTED) {
                        return;
                    }
                    if (player != null) {
                        releasePlayer();
                    }
                    Player newPlayer = Manager.createPlayer("".getClass().getResourceAsStream(new StringBuffer().append("/bin/").append(soundFiles[soundIndex]).toString()), getMimeType(soundFiles[soundIndex]));
                    // Realized and prefetched before being stored, so a failure here leaves player
                    // null after the old one was released. A loop count of -1 repeats
                    // indefinitely.
                    newPlayer.realize();
                    newPlayer.prefetch();
                    player = newPlayer;
                    currentIndex = soundIndex;
                    player.setLoopCount(-1);
                    Control[] controls = ((Controllable) player).getControls();
                    // Keeps the last VolumeControl among the player's controls; setVolume needs it
                    // before the start.
                    for (int i = 0; i < controls.length; i++) {
                        if (controls[i] instanceof VolumeControl) {
                            volumeControl = (VolumeControl) controls[i];
                        }
                    }
                    setVolume(GameCanvas.musicVolume);
                    player.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setVolume(int level) {
        if (player == null) {
            return;
        }
        if (volumeControl == null) {
            return;
        }
        // VolumeControl takes levels 0 to 100.
        volumeControl.setLevel(level);
        if (level > 0) {
            SoundSettings.enabled = true;
        } else {
            SoundSettings.enabled = false;
        }
    }

    /**
     * Music on or off for the events: on plays the track of the current state again (at the
     * volume the player chose), off stops and frees the player.
     */
    public static void setMusicOn(boolean on) {
        SoundSettings.enabled = on;
        if (on) {
            GameCanvas.selectMusic();
        } else {
            releasePlayer();
        }
    }

    /**
     * Only a started player is stopped. The player is closed and the reference cleared in every
     * case.
     */
    private static void releasePlayer() {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                    currentIndex = -1;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
            player.close();
            player = null;
        }
    }

    /**
     * Stops without closing, so a later play of the same index finds it not STARTED and builds a
     * fresh player.
     */
    public static void stop() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
