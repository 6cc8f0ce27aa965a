/*
 * Recolours a PNG held in memory by rewriting entries of its palette chunk. patchPng unpacks each
 * packed colour into an index and red, green and blue bytes, and patchPalette walks the chunks,
 * writes the bytes into PLTE and stores a fresh CRC so the chunk still checks. The array is
 * changed in place, and false means no PLTE chunk was found.
 */
package unnamed;

public final class PngPatcher
{
    private static int[] crcTable;
    
    /**
     * Builds the 256-entry lookup table on first use and keeps it, then folds each byte in
     * starting from all ones and returns the complement as an unsigned 32-bit value in a long.
     */
    private static long crc32(final byte[] data, int offset, int length) {
        if (PngPatcher.crcTable == null) {
            PngPatcher.crcTable = new int[256];
            int j = 0;
            while (j < 256) {
                int value = j;
                int k = 8;
                while (--k >= 0) {
                    if ((value & 0x1) != 0x0) {
                        value = -306674912 ^ value >>> 1;
                    }
                    else {
                        value >>>= 1;
                    }
                }
                PngPatcher.crcTable[j] = value;
                ++j;
            }
        }
        int crc = -1;
        while (--length >= 0) {
            crc = (PngPatcher.crcTable[(data[offset++] ^ crc) & 0xFF] ^ crc >>> 8);
        }
        return (~crc) & 0xFFFFFFFFL;
    }
    
    // Overwrites entries of the PLTE chunk and recomputes the chunk's CRC.
    private static boolean patchPalette(final byte[] png, final short[][] entries) {
        // Chunks start after the 8-byte signature; each is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, so the next one starts length + 12 bytes on.
        for (int i = 8; i < png.length; i += 8 + ((png[i] << 24) + (png[i + 1] << 16) + (png[i + 2] << 8) + (png[i + 3] & 0xFF)) + 4) {
            if (png[i + 4] == 80 && png[i + 5] == 76 && png[i + 6] == 84 && png[i + 7] == 69) {
                final int paletteStart = i + 8;
                for (int j = 0; j < entries.length; ++j) {
                    // Each palette entry is 3 bytes, so index 5 is written at bytes 15 to 17 of
                    // the chunk data.
                    final int pos = paletteStart + entries[j][0] * 3;
                    png[pos] = (byte)(entries[j][1] & 0xFF);
                    png[pos + 1] = (byte)(entries[j][2] & 0xFF);
                    png[pos + 2] = (byte)(entries[j][3] & 0xFF);
                }
                // The CRC covers the 4 type bytes plus the data and is written big-endian right
                // after the data.
                final long crc = crc32(png, i + 4, (png[i] << 24) + (png[i + 1] << 16) + (png[i + 2] << 8) + (png[i + 3] & 0xFF) + 4);
                final int crcPos = i + 8 + (png[i] << 24) + (png[i + 1] << 16) + (png[i + 2] << 8) + (png[i + 3] & 0xFF);
                png[crcPos] = (byte)((crc & 0xFF000000L) >> 24);
                png[crcPos + 1] = (byte)((crc & 0xFF0000L) >> 16);
                png[crcPos + 2] = (byte)((crc & 0xFFF00L) >> 8);
                png[crcPos + 3] = (byte)(crc & 0xFFL);
                return true;
            }
        }
        return false;
    }
    
    // Each color packs the palette index in the top byte, then red, green and blue.
    public static boolean patchPng(final byte[] png, final int[] colors) {
        final short[][] entries = new short[colors.length][4];
        for (int i = 0; i < colors.length; ++i) {
            final int color = colors[i];
            // For 0x05FF8000 this gives index 5, red 255, green 128 and blue 0.
            entries[i][0] = (short)(color >> 24 & 0xFF);
            entries[i][1] = (short)(color >> 16 & 0xFF);
            entries[i][2] = (short)(color >> 8 & 0xFF);
            entries[i][3] = (short)(color & 0xFF);
        }
        return patchPalette(png, entries);
    }
}
