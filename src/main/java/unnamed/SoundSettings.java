package unnamed;

/**
 * Whether music is on: set by SoundPlayer.setVolume, read when the game resumes after a pause.
 */
public final class SoundSettings {

    public static boolean enabled;

    private SoundSettings() {
    }
}
