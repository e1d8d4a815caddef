package RalriTia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes a palette image as a GIF89a file: one frame with a global colour table, an optional
 * transparent index and LZW-compressed pixel indices. The stream is flushed, not closed.
 */
class GifWriter {
    private OutputStream out;

    // LZW state
    private byte[] block = new byte[256];   // data sub-block being filled, length byte first
    private int blockLength;
    private int bitBuffer;
    private int bitCount;

    GifWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * indices holds one palette index per pixel, row by row. Colours come from the low 24 bits
     * of palette[0 .. paletteSize); the table is padded with black to a power of two of at least
     * 2. A transparentIndex outside 0..255 writes no transparency.
     */
    void write(byte[] indices, int width, int height, int[] palette, int paletteSize,
        boolean interlace, int background, int transparentIndex) throws IOException {
        // The table size is the smallest power of two holding the palette, from 2 up to 256. A
        // size of 5 gives 3 bits and 8 entries, and 0 or 1 gives 2 entries. Entries past 256 are
        // not written.
        int tableBits = 1;
        while ((1 << tableBits) < paletteSize && tableBits < 8)
            ++tableBits;

        // Header and logical screen descriptor, with a global colour table of 2^tableBits entries
        out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
        writeShort(width);
        writeShort(height);
        // Global table flag, colour resolution and table size, each as tableBits - 1.
        out.write(0x80 | ((tableBits - 1) << 4) | (tableBits - 1));
        out.write(background & 0xff);
        out.write(0);
        for (int i = 0; i < (1 << tableBits); ++i) {
            int c = (i < paletteSize) ? palette[i] : 0;
            out.write((c >> 16) & 0xff);
            out.write((c >> 8) & 0xff);
            out.write(c & 0xff);
        }

        // Graphic control extension carrying the transparent index
        if (ChartUtils.inRange(0, transparentIndex, 255))
            out.write(new byte[]{0x21, (byte)0xf9, 4, 1, 0, 0, (byte)transparentIndex, 0});

        // Image descriptor
        out.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(interlace ? 0x40 : 0);

        // Rows in file order: interlaced images store rows 0, 8, 16 ..., then 4, 12 ..., then
        // 2, 6 ..., then the odd rows.
        int[] rows = new int[height];
        if (interlace) {
            // For a height of 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
            int n = 0;
            int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
            for (int[] pass : passes)
                for (int y = pass[0]; y < height; y += pass[1])
                    rows[n++] = y;
        }
        else {
            for (int y = 0; y < height; ++y)
                rows[y] = y;
        }

        // GIF requires a minimum code size of at least 2, so a 2-entry table still uses 2.
        int minCodeSize = Math.max(2, tableBits);
        out.write(minCodeSize);
        writeLzw(indices, rows, width, minCodeSize);
        out.write(0);       // block terminator
        out.write(0x3b);    // trailer
        out.flush();
    }

    private void writeShort(int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    /**
     * LZW with variable code size (minCodeSize + 1 up to 12 bits). The string table is a direct
     * map from (prefix code, next index) to the code of that string, 0 meaning absent.
     */
    private void writeLzw(byte[] indices, int[] rows, int width, int minCodeSize) throws IOException {
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        // The key is prefix << 8 | index, and prefix is below 4096. The table therefore needs 4096
        // * 256 entries, about 2 MB of shorts.
        short[] table = new short[4096 << 8];
        int codeSize = minCodeSize + 1;
        int nextCode = clearCode + 2;
        blockLength = 0;
        bitBuffer = 0;
        bitCount = 0;

        writeCode(clearCode, codeSize);
        int prefix = -1;
        for (int r = 0; r < rows.length; ++r) {
            int offset = rows[r] * width;
            for (int x = 0; x < width; ++x) {
                int k = indices[offset + x] & 0xff;
                if (prefix < 0) {
                    prefix = k;
                    continue;
                }
                int key = (prefix << 8) | k;
                if (table[key] != 0) {
                    prefix = table[key];
                    continue;
                }
                writeCode(prefix, codeSize);
                // The decoder adds each entry one code later than the encoder, so the code size
                // grows once the next free code passes 2^codeSize.
                if (nextCode < 4095) {
                    table[key] = (short)nextCode++;
                    if (nextCode > (1 << codeSize) && codeSize < 12)
                        ++codeSize;
                }
                else {
                    writeCode(clearCode, codeSize);
                    Arrays.fill(table, (short)0);
                    codeSize = minCodeSize + 1;
                    nextCode = clearCode + 2;
                }
                prefix = k;
            }
        }
        if (prefix >= 0) {
            writeCode(prefix, codeSize);
            // The decoder adds one more entry on reading this code, which may widen the end code.
            if (nextCode < 4095 && ++nextCode > (1 << codeSize) && codeSize < 12)
                ++codeSize;
        }
        writeCode(endCode, codeSize);
        // The last partial byte goes out padded with zero bits.
        if (bitCount > 0)
            writeByte(bitBuffer & 0xff);
        flushBlock();
    }

    // Codes are packed least significant bit first
    private void writeCode(int code, int codeSize) throws IOException {
        // At most 7 bits remain between calls and codes are at most 12 bits, so the buffer never
        // exceeds 19 bits.
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        // block[0] is kept for the length byte. A sub-block holds at most 255 data bytes, so it is
        // sent when full.
        block[++blockLength] = (byte)b;
        if (blockLength == 255)
            flushBlock();
    }

    private void flushBlock() throws IOException {
        if (blockLength > 0) {
            block[0] = (byte)blockLength;
            out.write(block, 0, blockLength + 1);
            blockLength = 0;
        }
    }
}
