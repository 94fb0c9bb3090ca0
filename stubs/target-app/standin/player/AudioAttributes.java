/* Stand-in for the target app's audio attributes (the target app is not here): music playback. */
package standin.player;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();

    android.media.AudioAttributes platform() {
        return new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }
}
