/*
 * Checks the audio codecs in two ways. G.711 μ-law bytes are decoded against known linear values.
 * A one-second PCM tone goes through the native AAC encoder into a file, which is then split into
 * ADTS frames and decoded back, and the result is judged by its length and its zero crossings.
 */
package com.jalviria.audio;

import com.jalviria.audio.jni.nativefaacAudio;
import com.jalviria.audio.jni.nativefaadAudio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AudioCodecTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void muLawBytesDecodeToTheirLinearValues() {
        short[] out = new short[5];
        // The leading 9 is not decoded: the five outputs match the five bytes after it. Worked
        // case: 0xE7 inverted is 0x18, which gives exponent 1 and mantissa 8, so ((8 << 3) + 132)
        // << 1 − 132 = 260.
        new G711UCodec().decode(out, new byte[]{9, 0x00, (byte) 0x80, (byte) 0xFF, (byte) 0xE7, 0x7F}, 5, 1);
        assertArrayEquals(new short[]{-32124, 32124, 0, 260, 0}, out);
    }

    @Test
    public void pcmToneSurvivesAacEncodeAndDecode() throws Exception {
        int rate = 32000;
        // Two bytes per little-endian 16-bit mono sample, holding a 440 Hz sine at amplitude
        // 12000.
        ByteBuffer pcm = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate; i++) {
            pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        File pcmFile = folder.newFile("tone.pcm");
        File aacFile = new File(folder.getRoot(), "tone.aac");
        try (FileOutputStream out = new FileOutputStream(pcmFile)) {
            out.write(pcm.array());
        }
        assertTrue(new nativefaacAudio().transPCMToAACByFile(rate, 1, 16, pcmFile.getPath(), aacFile.getPath(), "unused", 0) > 0);

        byte[] adts = Files.readAllBytes(aacFile.toPath());
        nativefaadAudio decoder = new nativefaadAudio();
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        for (int pos = 0; pos < adts.length; ) {
            // The ADTS frame length, header included, is 13 bits spread over bytes 3 to 5, so
            // adding it to pos steps from frame to frame.
            int length = ((adts[pos + 3] & 3) << 11) | ((adts[pos + 4] & 0xFF) << 3) | ((adts[pos + 5] & 0xFF) >> 5);
            byte[] frame = Arrays.copyOfRange(adts, pos, pos + length);
            if (pos == 0) {
                assertEquals(0, decoder.nativeAACInit(frame, length));
            }
            decoded.write(decoder.nativeAACDecode(frame, length));
            pos += length;
        }
        decoder.nativeAACClose();

        ByteBuffer samples = ByteBuffer.wrap(decoded.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int count = samples.remaining() / 2;
        // The decoded length may differ from the input by a few 1024-sample AAC frames.
        assertTrue("about one second comes back: " + count, Math.abs(count - rate) < 3 * 1024);
        int crossings = 0;
        short last = samples.getShort(rate / 4 * 2);
        // Counts sign changes between a quarter and three quarters of a second, away from the
        // edges. A 440 Hz sine crosses zero twice per cycle, so half a second gives 220 × 2 = 440.
        for (int i = rate / 4 + 1; i < rate / 4 + rate / 2; i++) {
            short s = samples.getShort(i * 2);
            if ((last < 0) != (s < 0)) {
                crossings++;
            }
            last = s;
        }
        assertEquals("440 Hz over half a second", 440, crossings, 6);
    }
}
