import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The same PNG with the entries of its PLTE chunk replaced by rgb (0xRRGGBB each) and the chunk's CRC recomputed. */
final class PaletteInputStream extends InputStream {
    private final byte[] data;
    private int position;

    PaletteInputStream(InputStream png, int[] rgb) throws IOException {
        if (png == null) {
            throw new IOException("no image");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = png.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        data = out.toByteArray();
        // Chunks follow the 8-byte signature: length, type, data, CRC over type and data.
        for (int at = 8; at + 12 <= data.length; ) {
            int length = readInt(at);
            if (length < 0 || length > data.length - at - 12) {
                throw new IOException("bad chunk");
            }
            if (data[at + 4] == 'P' && data[at + 5] == 'L' && data[at + 6] == 'T' && data[at + 7] == 'E') {
                for (int i = 0; i < rgb.length && i * 3 + 3 <= length; i++) {
                    data[at + 8 + i * 3] = (byte) (rgb[i] >> 16);
                    data[at + 9 + i * 3] = (byte) (rgb[i] >> 8);
                    data[at + 10 + i * 3] = (byte) rgb[i];
                }
                int crc = crc(at + 4, length + 4);
                for (int i = 0; i < 4; i++) {
                    data[at + 8 + length + i] = (byte) (crc >> (24 - 8 * i));
                }
            }
            at += 12 + length;
        }
    }

    private int readInt(int at) {
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
    }

    /** CRC-32 as PNG defines it; CLDC has no CRC32 class. */
    private int crc(int from, int count) {
        int c = -1;
        for (int i = from; i < from + count; i++) {
            c ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return ~c;
    }

    public int read() {
        return position < data.length ? data[position++] & 0xFF : -1;
    }
}
