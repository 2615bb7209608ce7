/*
 * Builds tiny indexed PNGs in memory, passes them through PaletteInputStream with replacement
 * colours, and compares the result byte for byte with a PNG built directly from the expected
 * palette. png assembles each chunk through chunk, so both sides get the same length and CRC
 * framing. A second test checks that the constructor itself throws IOException for null,
 * truncated, negative-length or failing input.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The same PNG with its PLTE entries replaced and the PLTE CRC recomputed (no emulator). */
public class PaletteInputStreamTest {
    /** A 3x1 indexed PNG (pixels 0, 1, 2): IHDR, PLTE with these entries, tRNS, IDAT, IEND. */
    private static byte[] png(int... plte) throws IOException {
        // The IDAT payload is a single scanline, filter byte 0 followed by indices 0, 1 and 2,
        // zlib-compressed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(new byte[] {0, 0, 1, 2});
        }
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 3, height 1, bit depth 8, colour type 3 (indexed).
        chunk(o, "IHDR", new byte[] {0, 0, 0, 3, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        byte[] entries = new byte[plte.length];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = (byte) plte[i];
        }
        chunk(o, "PLTE", entries);
        chunk(o, "tRNS", new byte[] {(byte) 255});
        chunk(o, "IDAT", idat.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        // ISO-8859-1 maps every byte to one char and back, so type and data join unchanged; the
        // CRC covers both but not the length.
        byte[] body = (type + new String(data, "ISO-8859-1")).getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(body);
        o.writeInt(data.length);
        o.write(body);
        o.writeInt((int) crc.getValue());
    }

    private static byte[] recolour(byte[] png, int... rgb) throws IOException {
        InputStream in = new PaletteInputStream(new ByteArrayInputStream(png), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void replacesThePaletteEntriesItHasAndRecomputesTheCrc() throws IOException {
        // Nine bytes make three entries; 0xFF8000 splits into 0xFF, 0x80, 0x00.
        byte[] png = png(1, 2, 3, 4, 5, 6, 7, 8, 9), result = recolour(png, 0x112233, 0x445566, 0xFF8000);
        // equal to the PNG built with that palette: other chunks untouched, the CRC as CRC32 computes it
        assertArrayEquals(png(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0xFF, 0x80, 0), result);
        java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(result));
        assertEquals(0x112233, image.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x445566, image.getRGB(1, 0) & 0xFFFFFF);
        assertEquals(0xFF8000, image.getRGB(2, 0) & 0xFFFFFF);
        // Fewer colours than entries: only the first entry changes, and the rest keep their bytes.
        assertArrayEquals(png(0xAA, 0xBB, 0xCC, 4, 5, 6, 7, 8, 9), recolour(png, 0xAABBCC));
        // A fourth colour has no entry to replace and is dropped.
        assertArrayEquals(png(10, 11, 12, 13, 14, 15, 16, 17, 18), recolour(png, 0x0A0B0C, 0x0D0E0F, 0x101112, 0x131415));
    }

    @Test
    public void malformedInputThrowsIOException() throws IOException {
        byte[] tooLong = png(1, 2, 3), negative = png(1, 2, 3);
        // The length is big-endian at bytes 33-36, so byte 36 is its low byte; 100 runs past the
        // end of the data.
        tooLong[36] = 100; // the PLTE length, after the signature (8) and IHDR (25)
        // Setting the high byte to 0x80 makes the length negative as an int.
        negative[33] = (byte) 0x80;
        InputStream failing = new InputStream() {
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        InputStream[] inputs = {null, new ByteArrayInputStream(tooLong), new ByteArrayInputStream(negative), failing};
        for (InputStream in : inputs) {
            try {
                new PaletteInputStream(in, new int[] {0});
                fail("no IOException");
            } catch (IOException expected) {
            }
        }
    }
}
