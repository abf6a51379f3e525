// Stand-in for the dashcam's recordings: a few seconds of H.264 (jcodec's encoder) and a tone, as AAC
// (FFmpeg's encoder) or G.711 mu-law, per channel, made when a stand-in starts; channel 2 looks and
// sounds different. Files are MP4s (isoparser) or, with mu-law, MOVs (FFmpeg's muxer).
package device;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;
import com.jalviria.audio.jni.nativefaacAudio;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.BytePointer;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.VUIParameters;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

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

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

public class Clip {
    public static final int WIDTH = 320, HEIGHT = 240, FPS = 10, SECONDS = 3, AUDIO_RATE = 32000;

    /** One Annex-B access unit per frame, each an IDR picture with its SPS and PPS. */
    public final List<byte[]> frames = new ArrayList<>();
    /** ADTS frames of the clip's tone. */
    public final byte[] aac;
    public final int toneHz;

    public Clip(int channel, File work) throws IOException {
        H264Encoder encoder = new H264Encoder() {
            @Override
            public SeqParameterSet initSPS(Size size) {
                // A camera's SPS carries its frame rate (VUI timing: two ticks a frame).
                SeqParameterSet sps = super.initSPS(size);
                sps.vuiParams = new VUIParameters();
                sps.vuiParams.timing_info_present_flag = true;
                sps.vuiParams.num_units_in_tick = 1000;
                sps.vuiParams.time_scale = 2000 * FPS;
                sps.vuiParams.fixed_frame_rate_flag = true;
                return sps;
            }
        };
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

    /** An MP4 with one video track per clip of the frames from..to, and the first clip's sound when withAudio. */
    public static byte[] mp4(Clip[] clips, long from, long to, boolean withAudio, File work) throws IOException {
        List<File> temp = new ArrayList<>();
        List<FileDataSourceImpl> sources = new ArrayList<>();
        try {
            Movie movie = new Movie();
            for (Clip clip : clips) {
                File h264 = File.createTempFile("clip", ".h264", work);
                temp.add(h264);
                Files.write(h264.toPath(), clip.annexB(from, to));
                sources.add(new FileDataSourceImpl(h264));
                movie.addTrack(new H264TrackImpl(sources.get(sources.size() - 1), "eng", FPS * 1000L, 1000));
            }
            if (withAudio) {
                File aacFile = File.createTempFile("clip", ".aac", work);
                temp.add(aacFile);
                Files.write(aacFile.toPath(), clips[0].aac);
                sources.add(new FileDataSourceImpl(aacFile));
                movie.addTrack(new AACTrackImpl(sources.get(sources.size() - 1)));
            }
            File mp4 = File.createTempFile("clip", ".mp4", work);
            temp.add(mp4);
            Container container = new DefaultMp4Builder().build(movie);
            try (FileOutputStream out = new FileOutputStream(mp4)) {
                container.writeContainer(out.getChannel());
            }
            return Files.readAllBytes(mp4.toPath());
        } finally {
            for (FileDataSourceImpl source : sources) {
                source.close();
            }
            for (File file : temp) {
                file.delete();
            }
        }
    }

    /** A MOV of the whole clip with its tone as G.711 mu-law, 8 kHz mono, muxed by FFmpeg. */
    public byte[] mulawMov(File work) throws IOException {
        File mov = File.createTempFile("mulaw", ".mp4", work);
        AVFormatContext output = new AVFormatContext(null);
        avformat_alloc_output_context2(output, null, "mov", mov.getPath());
        AVStream video = avformat_new_stream(output, null);
        byte[] first = frames.get(0);
        int sliceStart = first.length;
        for (int i = 4; i + 3 < first.length; i++) {
            if (first[i] == 0 && first[i + 1] == 0 && first[i + 2] == 1 && (first[i + 3] & 0x1F) == 5) {
                sliceStart = first[i - 1] == 0 ? i - 1 : i;
                break;
            }
        }
        BytePointer extradata = new BytePointer(av_malloc(sliceStart + AV_INPUT_BUFFER_PADDING_SIZE)).put(first, 0, sliceStart);
        video.codecpar().codec_type(AVMEDIA_TYPE_VIDEO).codec_id(AV_CODEC_ID_H264).width(WIDTH).height(HEIGHT)
                .extradata(extradata).extradata_size(sliceStart);
        video.time_base(av_make_q(1, FPS));
        AVStream audio = avformat_new_stream(output, null);
        audio.codecpar().codec_type(AVMEDIA_TYPE_AUDIO).codec_id(AV_CODEC_ID_PCM_MULAW).sample_rate(8000).channels(1)
                .channel_layout(AV_CH_LAYOUT_MONO).bits_per_coded_sample(8).block_align(1);
        audio.time_base(av_make_q(1, 8000));
        AVIOContext io = new AVIOContext(null);
        avio_open(io, mov.getPath(), AVIO_FLAG_WRITE);
        output.pb(io);
        avformat_write_header(output, (AVDictionary) null);
        AVPacket packet = av_packet_alloc();
        for (int f = 0; f < frames.size(); f++) {
            write(output, packet, frames.get(f), 0, f, AV_PKT_FLAG_KEY, av_make_q(1, FPS));
            byte[] law = new byte[8000 / FPS];
            for (int i = 0; i < law.length; i++) {
                law[i] = mulaw((short) (8000 * Math.sin(2 * Math.PI * toneHz * (f * law.length + i) / 8000)));
            }
            write(output, packet, law, 1, (long) f * law.length, AV_PKT_FLAG_KEY, av_make_q(1, 8000));
        }
        av_write_trailer(output);
        avio_closep(output.pb());
        av_packet_free(packet);
        avformat_free_context(output);
        byte[] bytes = Files.readAllBytes(mov.toPath());
        mov.delete();
        return bytes;
    }

    private static void write(AVFormatContext output, AVPacket packet, byte[] data, int stream, long pts, int flags, AVRational base) {
        BytePointer bytes = new BytePointer(data);
        packet.data(bytes).size(data.length).stream_index(stream).pts(pts).dts(pts).flags(flags);
        av_packet_rescale_ts(packet, base, output.streams(stream).time_base());
        av_interleaved_write_frame(output, packet);
        bytes.close();
    }

    /** Linear 16-bit to G.711 mu-law. */
    static byte mulaw(short sample) {
        int sign = sample < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs((int) sample), 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
