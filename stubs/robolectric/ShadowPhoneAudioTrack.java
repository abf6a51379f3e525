// Stand-in for the phone's audio output: Robolectric's AudioTrack hears only byte writes; this one
// hears 16-bit sample writes too, as a device plays both.
package robolectric;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPhoneAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] samples, int offset, int count, int format, boolean blocking) {
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) samples[offset + i];
            bytes[2 * i + 1] = (byte) (samples[offset + i] >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, AudioFormat.ENCODING_PCM_16BIT, blocking);
        return written < 0 ? written : written / 2;
    }
}
