package unnamed;

public final class PngPatcher
{
    private static int[] crcTable;
    
    static {
        final int[] sines = {0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924,
                3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592,
                5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771,
                7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272,
                9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962,
                9976, 9986, 9994, 9998, 10000};
    }
    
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
            crc = (PngPatcher.crcTable[((int)data[offset++] ^ crc) & 0xFF] ^ crc >>> 8);
        }
        return (~crc) & 0xFFFFFFFFL;
    }
    
    // Overwrites entries of the PLTE chunk and recomputes the chunk's CRC.
    private static boolean patchPalette(final byte[] png, final short[][] entries) {
        for (int i = 8; i < png.length; i += 8 + ((png[i] << 24) + (png[i + 1] << 16) + (png[i + 2] << 8) + (png[i + 3] & 0xFF)) + 4) {
            if (png[i + 4] == 80 && png[i + 5] == 76 && png[i + 6] == 84 && png[i + 7] == 69) {
                final int paletteStart = i + 8;
                for (int j = 0; j < entries.length; ++j) {
                    final int pos = paletteStart + entries[j][0] * 3;
                    png[pos] = (byte)(entries[j][1] & 0xFF);
                    png[pos + 1] = (byte)(entries[j][2] & 0xFF);
                    png[pos + 2] = (byte)(entries[j][3] & 0xFF);
                }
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
            entries[i][0] = (short)(color >> 24 & 0xFF);
            entries[i][1] = (short)(color >> 16 & 0xFF);
            entries[i][2] = (short)(color >> 8 & 0xFF);
            entries[i][3] = (short)(color & 0xFF);
        }
        return patchPalette(png, entries);
    }
}
