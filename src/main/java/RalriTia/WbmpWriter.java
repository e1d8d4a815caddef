package RalriTia;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a WBMP (wireless bitmap, type 0) file: 1 bit a pixel, 1 = light, 0 = dark.
 */
class WbmpWriter {
    /**
     * bits holds one byte a pixel, nonzero for light; height = bits.length / width. Rows are
     * packed most significant bit first, each padded to a whole byte. The stream is flushed,
     * not closed.
     */
    static void write(OutputStream out, byte[] bits, int width) throws IOException {
        // A width of 0 throws ArithmeticException. Pixels past the last whole row are dropped: 25
        // bytes at width 10 give 2 rows.
        int height = bits.length / width;
        out.write(0);       // type 0
        out.write(0);       // fixed header
        writeMultiByte(out, width);
        writeMultiByte(out, height);
        int rowBytes = (width + 7) / 8;
        byte[] row = new byte[rowBytes];
        for (int y = 0; y < height; ++y) {
            // The row buffer is reused and bits are only ever ORed in, so it must be cleared for
            // each row.
            for (int i = 0; i < rowBytes; ++i)
                row[i] = 0;
            for (int x = 0; x < width; ++x)
                if (bits[y * width + x] != 0)
                    row[x >> 3] |= (byte)(0x80 >> (x & 7));
            out.write(row);
        }
        out.flush();
    }

    // 7 bits a byte, most significant group first, the top bit marking that more follow
    private static void writeMultiByte(OutputStream out, int v) throws IOException {
        int shift = 0;
        // For example, 300 is written as 0x82 then 0x2C, which is 2 in the high group and 44 in
        // the low group.
        while ((v >>> (shift + 7)) != 0)
            shift += 7;
        for (; shift > 0; shift -= 7)
            out.write(0x80 | ((v >>> shift) & 0x7f));
        out.write(v & 0x7f);
    }
}
