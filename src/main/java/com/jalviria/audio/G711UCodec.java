package com.jalviria.audio;

/**
 * G.711 mu-law decoder: one 16-bit linear sample per encoded byte.
 */
public class G711UCodec {

    /**
     * Decodes len bytes of in, starting at offset, into out.
     */
    public void decode(short[] out, byte[] in, int len, int offset) {
        for (int i = 0; i < len; i++) {
            int u = ~in[offset + i] & 0xFF;
            int t = ((u & 0x0F) << 3) + 0x84;
            t <<= (u & 0x70) >> 4;
            out[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
        }
    }
}
