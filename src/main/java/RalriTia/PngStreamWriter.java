package RalriTia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a PNG file chunk by chunk: writeHeader first, then the optional palette, transparency
 * and background chunks, one of the data methods and finish. The stream is flushed, not closed.
 */
class PngStreamWriter {
    private static final byte[] SIGNATURE = {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    // Adam7 passes: first column, first row, column step, row step
    private static final int[][] ADAM7 = {{0, 0, 8, 8}, {4, 0, 8, 8}, {0, 4, 4, 8}, {2, 0, 4, 4},
        {0, 2, 2, 4}, {1, 0, 2, 2}, {0, 1, 1, 2}};

    private OutputStream out;
    private int width;
    private int height;
    private int bitDepth;
    private int colorType;      // 2 RGB, 3 palette, 6 RGB with alpha
    private boolean interlace;

    PngStreamWriter(OutputStream out) {
        this.out = out;
    }

    void writeHeader(int w, int h, int bitDepth, int colorType, boolean interlace) throws IOException {
        width = w;
        height = h;
        this.bitDepth = bitDepth;
        this.colorType = colorType;
        this.interlace = interlace;
        out.write(SIGNATURE);
        byte[] data = new byte[13];
        putInt(data, 0, w);
        putInt(data, 4, h);
        data[8] = (byte)bitDepth;
        data[9] = (byte)colorType;
        // Bytes 10 and 11, the compression and filter methods, stay 0.
        data[12] = (byte)(interlace ? 1 : 0);
        writeChunk("IHDR", data, data.length);
    }

    // PLTE from the low 24 bits of the first n entries
    void writePalette(int[] palette, int n) throws IOException {
        byte[] data = new byte[n * 3];
        for (int i = 0; i < n; ++i) {
            data[i * 3] = (byte)(palette[i] >> 16);
            data[i * 3 + 1] = (byte)(palette[i] >> 8);
            data[i * 3 + 2] = (byte)palette[i];
        }
        writeChunk("PLTE", data, data.length);
    }

    // tRNS: the alpha of each palette entry, entries past the end being opaque
    void writeTransparency(byte[] alpha) throws IOException {
        writeChunk("tRNS", alpha, alpha.length);
    }

    // bKGD for the RGB colour types: three 16-bit samples
    void writeBackground(int rgb) throws IOException {
        // Each 8-bit channel is written as the low byte of a 16-bit sample.
        byte[] data = {0, (byte)(rgb >> 16), 0, (byte)(rgb >> 8), 0, (byte)rgb};
        writeChunk("bKGD", data, data.length);
    }

    // IDAT of unsigned palette indices, packed at the bit depth of the header
    void writeIndexedData(byte[] indices) throws IOException {
        writeImageData(indices, null);
    }

    // IDAT of RGB, or RGBA with alpha = 255 - the transparency byte of each pixel
    void writeRgbData(int[] pixels) throws IOException {
        writeImageData(null, pixels);
    }

    void finish() throws IOException {
        writeChunk("IEND", new byte[0], 0);
        out.flush();
    }

    /**
     * Each row gets filter byte 0 (none) followed by its samples; with interlacing the rows of
     * the seven Adam7 passes follow one another, passes without pixels being left out.
     */
    private void writeImageData(byte[] indices, int[] pixels) throws IOException {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        DeflaterOutputStream z = new DeflaterOutputStream(compressed, deflater, 65536);
        int bytesPerPixel = (colorType == 6) ? 4 : 3;
        int[][] passes = interlace ? ADAM7 : new int[][]{{0, 0, 1, 1}};
        // This buffer is sized for the larger of the two layouts plus the filter byte. Width 10 at
        // depth 4 packs (40 + 7) / 8 = 5 bytes.
        byte[] row = new byte[1 + Math.max(width * bytesPerPixel, (width * bitDepth + 7) / 8)];
        for (int[] pass : passes) {
            // Columns is the rounded-up count of x from pass[0] in steps of pass[2]. At width 1,
            // pass two (first column 4) gives (1 - 4 + 7) / 8 = 0 and is skipped.
            int columns = (width - pass[0] + pass[2] - 1) / pass[2];
            if (columns <= 0 || pass[1] >= height)
                continue;
            int rowBytes = (pixels != null) ? columns * bytesPerPixel : (columns * bitDepth + 7) / 8;
            for (int y = pass[1]; y < height; y += pass[3]) {
                // The row must be cleared first, because packed samples are ORed in and would
                // otherwise mix with the previous row.
                Arrays.fill(row, 0, rowBytes + 1, (byte)0);
                int offset = y * width;
                int n = 1;
                for (int x = pass[0], i = 0; x < width; x += pass[2], ++i) {
                    if (pixels != null) {
                        int c = pixels[offset + x];
                        row[n++] = (byte)(c >> 16);
                        row[n++] = (byte)(c >> 8);
                        row[n++] = (byte)c;
                        if (bytesPerPixel == 4)
                            row[n++] = (byte)(255 - ((c >> 24) & 0xff));
                    }
                    else {
                        // Samples fill each byte from its most significant bits
                        int bit = i * bitDepth;
                        int v = indices[offset + x] & ((1 << bitDepth) - 1);
                        // Samples are packed from the high bits down. At depth 2, sample i = 0
                        // shifts left by 6 and i = 3 by 0, all into the same byte; bit counts from
                        // each row's start.
                        row[1 + (bit >> 3)] |= (byte)(v << (8 - bitDepth - (bit & 7)));
                    }
                }
                z.write(row, 0, rowBytes + 1);
            }
        }
        z.finish();
        // The deflater was supplied by this method, so it is ended here to free its native memory.
        deflater.end();
        // All compressed data is held in memory and written as one IDAT chunk.
        writeChunk("IDAT", compressed.toByteArray(), compressed.size());
    }

    private void writeChunk(String type, byte[] data, int length) throws IOException {
        byte[] head = new byte[8];
        putInt(head, 0, length);
        for (int i = 0; i < 4; ++i)
            head[4 + i] = (byte)type.charAt(i);
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data, 0, length);
        byte[] tail = new byte[4];
        // The CRC covers the type and data but not the length.
        putInt(tail, 0, (int)crc.getValue());
        out.write(head);
        out.write(data, 0, length);
        out.write(tail);
    }

    private static void putInt(byte[] b, int offset, int v) {
        b[offset] = (byte)(v >> 24);
        b[offset + 1] = (byte)(v >> 16);
        b[offset + 2] = (byte)(v >> 8);
        b[offset + 3] = (byte)v;
    }
}
