// Stands in for the phone's microphone under Robolectric, whose MediaRecorder writes nothing: a recording the app plays back is there, a short AMR file of 3 s.
package media;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class Microphone {
    private Microphone() {
    }

    /** From now on each file the app's MediaPlayer opens is a 3 s recording, written as a short AMR file where there is none. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Object path = ReflectionHelpers.getField(source, "dataSource");
            File recording = new File(String.valueOf(path));
            try {
                if (!recording.exists()) Files.write(recording.toPath(), "#!AMR\n rec".getBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Every file reports 3000 ms whatever it holds, unlike a real MediaPlayer, which
            // reports the recording's own length.
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
    }
}
