// Stand-in for the dashcam's recordings: a few seconds of H.264 (jcodec's encoder) and AAC (FFmpeg's
// encoder) per channel, made when the camera stand-in starts; channel 2 looks and sounds different.
package device;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;
import com.jalviria.audio.jni.nativefaacAudio;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Clip {
    public static final int WIDTH = 320, HEIGHT = 240, FPS = 10, SECONDS = 3, AUDIO_RATE = 32000;

    /** One Annex-B access unit per frame, each an IDR picture with its SPS and PPS. */
    public final List<byte[]> frames = new ArrayList<>();
    /** ADTS frames of the clip's tone. */
    public final byte[] aac;
    public final int toneHz;

    public Clip(int channel, File work) throws IOException {
        H264Encoder encoder = new H264Encoder();
        Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420);
        for (int f = 0; f < FPS * SECONDS; f++) {
            int[] y = picture.getPlaneData(0);
            int box = f * (WIDTH - 64) / (FPS * SECONDS);
            for (int r = 0; r < HEIGHT; r++) {
                for (int c = 0; c < WIDTH; c++) {
                    y[r * WIDTH + c] = c >= box && c < box + 64 && r >= 88 && r < 152 ? 235 : 80;
                }
            }
            Arrays.fill(picture.getPlaneData(1), channel == 0 ? 200 : 90);
            Arrays.fill(picture.getPlaneData(2), channel == 0 ? 90 : 200);
            ByteBuffer out = encoder.encodeFrame(picture, ByteBuffer.allocate(WIDTH * HEIGHT * 2));
            byte[] frame = new byte[out.remaining()];
            out.get(frame);
            frames.add(frame);
        }
        toneHz = channel == 0 ? 440 : 880;
        ByteBuffer pcm = ByteBuffer.allocate(AUDIO_RATE * SECONDS * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < AUDIO_RATE * SECONDS; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * toneHz * i / AUDIO_RATE)));
        }
        File pcmFile = new File(work, "tone" + channel + ".pcm");
        File aacFile = new File(work, "tone" + channel + ".aac");
        Files.write(pcmFile.toPath(), pcm.array());
        new nativefaacAudio().transPCMToAACByFile(AUDIO_RATE, 1, 16, pcmFile.getPath(), aacFile.getPath(), "", 0);
        aac = Files.readAllBytes(aacFile.toPath());
    }

    /** The frames from..to (exclusive, counted on from the clip's start and looping) as one stream. */
    public byte[] annexB(long from, long to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long f = from; f < to; f++) {
            out.writeBytes(frames.get((int) (f % frames.size())));
        }
        return out.toByteArray();
    }

    /** An MP4 of the frames from..to, with the clip's sound when withAudio. */
    public byte[] mp4(long from, long to, boolean withAudio, File work) throws IOException {
        File h264 = File.createTempFile("clip", ".h264", work);
        File aacFile = File.createTempFile("clip", ".aac", work);
        File mp4 = File.createTempFile("clip", ".mp4", work);
        try {
            Files.write(h264.toPath(), annexB(from, to));
            Files.write(aacFile.toPath(), aac);
            Movie movie = new Movie();
            FileDataSourceImpl video = new FileDataSourceImpl(h264);
            FileDataSourceImpl audio = new FileDataSourceImpl(aacFile);
            movie.addTrack(new H264TrackImpl(video, "eng", FPS * 1000L, 1000));
            if (withAudio) {
                movie.addTrack(new AACTrackImpl(audio));
            }
            Container container = new DefaultMp4Builder().build(movie);
            try (FileOutputStream out = new FileOutputStream(mp4)) {
                container.writeContainer(out.getChannel());
            }
            video.close();
            audio.close();
            return Files.readAllBytes(mp4.toPath());
        } finally {
            h264.delete();
            aacFile.delete();
            mp4.delete();
        }
    }
}
