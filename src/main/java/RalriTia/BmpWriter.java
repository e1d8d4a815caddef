package RalriTia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an image in one go as a Windows BMP file (BITMAPINFOHEADER, uncompressed, rows bottom
 * up, each padded to 4 bytes): palette images at 1, 4 or 8 bits a pixel, others as 24-bit BGR.
 * The transparency byte is not written. The stream is flushed, not closed.
 */
class BmpWriter {
    private OutputStream out;

    BmpWriter(OutputStream out) {
        this.out = out;
    }

    // height = indices.length / width; 1 bit a pixel for up to 2 colours, 4 for up to 16, else 8
    void writeIndexed(int[] palette, int n, byte[] indices, int width) throws IOException {
        // width must be above 0. A trailing partial row of indices is dropped.
        int height = indices.length / width;
        // The sample width comes from the palette size n. Indices beyond what the bit width holds
        // are masked off below.
        int bits = (n <= 2) ? 1 : ((n <= 16) ? 4 : 8);
        // Rows are padded to 32 bits: a width of 10 at 4 bits is 40 bits, which becomes 8 bytes.
        int rowBytes = (width * bits + 31) / 32 * 4;
        // 54 bytes of headers (14 + 40), plus 4 bytes per palette entry.
        ByteArrayOutputStream data = new ByteArrayOutputStream(54 + n * 4 + rowBytes * height);
        writeHeaders(data, width, height, bits, n, rowBytes);
        for (int i = 0; i < n; ++i) {
            // A palette entry 0xRRGGBB is written as blue, green, red, then a zero byte.
            data.write(palette[i] & 0xff);
            data.write((palette[i] >> 8) & 0xff);
            data.write((palette[i] >> 16) & 0xff);
            data.write(0);
        }
        byte[] row = new byte[rowBytes];
        // The last image row is written first, since BMP rows run bottom up.
        for (int y = height - 1; y >= 0; --y) {
            // Cleared for each row because samples are ORed into the bytes.
            Arrays.fill(row, (byte)0);
            for (int x = 0; x < width; ++x) {
                // Samples fill each byte from its most significant bits
                int bit = x * bits;
                // At 4 bits, x = 0 goes to the high nibble of byte 0 (shift 4), and x = 1 goes to
                // its low nibble (shift 0).
                row[bit >> 3] |= (byte)((indices[y * width + x] & ((1 << bits) - 1)) << (8 - bits - (bit & 7)));
            }
            data.write(row, 0, rowBytes);
        }
        // The whole file is built in memory first, so nothing reaches out if building fails.
        data.writeTo(out);
        out.flush();
    }

    // 24-bit rows of blue, green, red
    void writeRgb(int[] pixels, int width) throws IOException {
        int height = pixels.length / width;
        // Each row is padded to 4 bytes: a width of 5 is 15 bytes, which becomes 16.
        int rowBytes = (width * 3 + 3) / 4 * 4;
        ByteArrayOutputStream data = new ByteArrayOutputStream(54 + rowBytes * height);
        writeHeaders(data, width, height, 24, 0, rowBytes);
        // Only the first width * 3 bytes are ever written, so the padding keeps its initial zeros.
        byte[] row = new byte[rowBytes];
        for (int y = height - 1; y >= 0; --y) {
            for (int x = 0; x < width; ++x) {
                int c = pixels[y * width + x];
                // Bits 24 and up of the pixel, the transparency, are dropped.
                row[x * 3] = (byte)c;
                row[x * 3 + 1] = (byte)(c >> 8);
                row[x * 3 + 2] = (byte)(c >> 16);
            }
            data.write(row, 0, rowBytes);
        }
        data.writeTo(out);
        out.flush();
    }

    // 14-byte file header and 40-byte info header
    private static void writeHeaders(ByteArrayOutputStream data, int width, int height, int bits,
        int colors, int rowBytes) {
        int dataOffset = 54 + colors * 4;
        data.write('B');
        data.write('M');
        // The total file size: headers, palette and pixel rows.
        writeInt(data, dataOffset + rowBytes * height);
        writeInt(data, 0);
        writeInt(data, dataOffset);
        writeInt(data, 40);
        writeInt(data, width);
        // A positive height marks the rows as bottom up.
        writeInt(data, height);
        writeShort(data, 1);
        writeShort(data, bits);
        writeInt(data, 0);                  // no compression
        writeInt(data, rowBytes * height);
        writeInt(data, 2835);               // 72 dpi
        writeInt(data, 2835);
        // The palette size: 0 for 24-bit images, which have no palette.
        writeInt(data, colors);
        writeInt(data, 0);
    }

    private static void writeInt(ByteArrayOutputStream data, int v) {
        // BMP fields are little-endian, so the low half comes first.
        writeShort(data, v);
        writeShort(data, v >> 16);
    }

    private static void writeShort(ByteArrayOutputStream data, int v) {
        data.write(v & 0xff);
        data.write((v >> 8) & 0xff);
    }
}
