/*
 * Reads interleaved 16-bit little-endian PCM from a file one encoder frame at a time, splits it
 * into per-channel float planes, encodes them with FFmpeg's AAC encoder and writes each packet
 * behind a seven-byte ADTS header. transPCMToAACByFile owns the codec context, frame and packet
 * for one call and frees them on every exit. drain collects the packets the encoder has ready and
 * frames them, and indexOf supplies the header's sampling-frequency index. A final null frame
 * flushes the encoder, so packets still buffered after the last input frame are written too.
 */
package com.jalviria.audio.jni;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * AAC encoder: turns a raw 16-bit little-endian PCM file into an ADTS AAC file, done by FFmpeg's
 * AAC encoder. The library path is accepted for the callers' sake; nothing is loaded from it.
 */
public class nativefaacAudio {

    /**
     * The ADTS sampling-frequency table in index order; position i is the index written into each
     * header, e.g. 44100 is index 4.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Returns the number of AAC frames written, or -1 on failure.
     */
    public int transPCMToAACByFile(long sampleRate, int channels, int bitsPerSample, String pcmFile, String aacFile, String libPath, int flags) {
        AVCodec codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
        AVCodecContext context = avcodec_alloc_context3(codec);
        AVFrame frame = av_frame_alloc();
        AVPacket packet = av_packet_alloc();
        int written = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(pcmFile));
             OutputStream out = new FileOutputStream(aacFile)) {
            context.sample_fmt(AV_SAMPLE_FMT_FLTP);
            context.sample_rate((int) sampleRate);
            context.channels(channels);
            context.channel_layout(av_get_default_channel_layout(channels));
            context.bit_rate(32000L * channels);
            if (avcodec_open2(context, codec, (AVDictionary) null) < 0) {
                return -1;
            }
            // The encoder decides how many samples per channel a frame holds, and the read loop
            // fills exactly that many.
            int frameSize = context.frame_size();
            frame.nb_samples(frameSize);
            frame.format(AV_SAMPLE_FMT_FLTP);
            frame.channels(channels);
            frame.channel_layout(context.channel_layout());
            frame.sample_rate((int) sampleRate);
            if (av_frame_get_buffer(frame, 0) < 0) {
                return -1;
            }
            int sampleIndex = indexOf(sampleRate);
            long pts = 0;
            boolean end = false;
            while (!end) {
                av_frame_make_writable(frame);
                FloatBuffer[] planes = new FloatBuffer[channels];
                for (int c = 0; c < channels; c++) {
                    // Each plane is a view over the frame's native buffer, limited to frameSize
                    // floats, so put(index, ..) writes straight into the frame.
                    planes[c] = frame.data(c).capacity((long) frameSize * 4).asByteBuffer().order(ByteOrder.nativeOrder()).asFloatBuffer();
                }
                int got = 0;
                try {
                    for (; got < frameSize; got++) {
                        for (int c = 0; c < channels; c++) {
                            // DataInputStream reads big-endian, so the bytes are swapped to get
                            // little-endian samples; dividing by 32768 maps them into -1.0 to just
                            // under 1.0, e.g. 16384 becomes 0.5.
                            planes[c].put(got, Short.reverseBytes(in.readShort()) / 32768f);
                        }
                    }
                } catch (EOFException e) {
                    // got counts only the complete sample frames read before the input ended.
                    end = true;
                }
                // A partial last frame is padded with silence; an empty one, left when the input
                // ends on a frame boundary, is not sent.
                if (got > 0) {
                    for (int s = got; s < frameSize; s++) {
                        for (int c = 0; c < channels; c++) {
                            planes[c].put(s, 0f);
                        }
                    }
                    frame.pts(pts);
                    // pts counts samples per channel, so each frame advances it by frameSize.
                    pts += frameSize;
                    avcodec_send_frame(context, frame);
                    written += drain(context, packet, out, sampleIndex, channels);
                }
            }
            avcodec_send_frame(context, null);
            written += drain(context, packet, out, sampleIndex, channels);
            return written;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            avcodec_free_context(context);
            av_frame_free(frame);
            av_packet_free(packet);
        }
    }

    /**
     * Adds an ADTS header (MPEG-4, no CRC, AAC LC) to each ready packet. Example: a 300-byte
     * packet gives frameLength 307, whose 13-bit field spreads over bytes 3 to 5 as 0, then (307 &
     * 0x7FF) >> 3 = 38, then (307 & 7) << 5 = 96 plus 0x1F.
     */
    private static int drain(AVCodecContext context, AVPacket packet, OutputStream out, int sampleIndex, int channels) throws IOException {
        int count = 0;
        while (avcodec_receive_packet(context, packet) >= 0) {
            int size = packet.size();
            int frameLength = size + 7;
            byte[] adts = new byte[frameLength];
            adts[0] = (byte) 0xFF;
            adts[1] = (byte) 0xF1;
            adts[2] = (byte) ((1 << 6) + (sampleIndex << 2) + (channels >> 2));
            adts[3] = (byte) (((channels & 3) << 6) + (frameLength >> 11));
            adts[4] = (byte) ((frameLength & 0x7FF) >> 3);
            // 0x1F here and 0xFC next make the all-ones buffer fullness and one raw data block per
            // frame.
            adts[5] = (byte) (((frameLength & 7) << 5) + 0x1F);
            adts[6] = (byte) 0xFC;
            packet.data().get(adts, 7, size);
            out.write(adts);
            // Releases the packet's data so the same packet can take the next receive.
            av_packet_unref(packet);
            count++;
        }
        return count;
    }

    private static int indexOf(long sampleRate) {
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                return i;
            }
        }
        // An unlisted rate falls back to the 44100 index, while the encoder itself was opened at
        // the requested rate.
        return 4;
    }
}
