/*
 * Keeps one FFmpeg AAC decoder open across calls. nativeAACInit checks the first frame's sync word
 * and opens the decoder with a packet and a frame that later calls reuse. nativeAACDecode feeds
 * one ADTS frame and converts every decoded frame to interleaved PCM, and nativeAACClose frees all
 * three. Decode returns null before a successful init and after close.
 */
package com.jalviria.audio.jni;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;

import java.io.ByteArrayOutputStream;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * AAC decoder for ADTS frames, done by FFmpeg's AAC decoder. Output is interleaved 16-bit
 * little-endian PCM at the stream's own rate and channel count.
 */
public class nativefaadAudio {
    private AVCodecContext context;
    private AVPacket packet;
    private AVFrame frame;

    /**
     * Opens the decoder; the first frame must carry an ADTS header. Returns a negative value on
     * failure.
     */
    public int nativeAACInit(byte[] adtsFrame, int len) {
        // Only the 12-bit sync word and the 7-byte minimum header length are checked here.
        if (len < 7 || (adtsFrame[0] & 0xFF) != 0xFF || (adtsFrame[1] & 0xF0) != 0xF0) {
            return -1;
        }
        AVCodec codec = avcodec_find_decoder(AV_CODEC_ID_AAC);
        context = avcodec_alloc_context3(codec);
        if (avcodec_open2(context, codec, (AVDictionary) null) < 0) {
            return -2;
        }
        packet = av_packet_alloc();
        frame = av_frame_alloc();
        return 0;
    }

    public byte[] nativeAACDecode(byte[] adtsFrame, int len) {
        if (context == null) {
            return null;
        }
        // The bytes are copied into native memory sized to len, which the packet borrows for this
        // call only.
        BytePointer data = new BytePointer(adtsFrame).capacity(len);
        packet.data(data);
        packet.size(len);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        if (avcodec_send_packet(context, packet) >= 0) {
            while (avcodec_receive_frame(context, frame) >= 0) {
                int channels = frame.channels();
                int samples = frame.nb_samples();
                // The decoder outputs planar float, one buffer per channel.
                float[][] planes = new float[channels][samples];
                for (int c = 0; c < channels; c++) {
                    frame.data(c).capacity((long) samples * 4).asByteBuffer()
                            .order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer().get(planes[c]);
                }
                for (int s = 0; s < samples; s++) {
                    for (int c = 0; c < channels; c++) {
                        // Clamped, scaled by 32767, rounded and written low byte first; e.g. 0.5
                        // gives 16384, written as 0x00 then 0x40.
                        int v = Math.round(Math.max(-1f, Math.min(1f, planes[c][s])) * 32767f);
                        pcm.write(v & 0xFF);
                        pcm.write((v >> 8) & 0xFF);
                    }
                }
            }
        }
        // The packet lets go of the native copy before it is closed, so the reused packet does not
        // point at freed memory.
        packet.data(null);
        packet.size(0);
        data.close();
        return pcm.toByteArray();
    }

    /**
     * Each member is freed and then nulled, so a second close does nothing.
     */
    public void nativeAACClose() {
        if (context != null) {
            avcodec_free_context(context);
            context = null;
        }
        if (packet != null) {
            av_packet_free(packet);
            packet = null;
        }
        if (frame != null) {
            av_frame_free(frame);
            frame = null;
        }
    }
}
