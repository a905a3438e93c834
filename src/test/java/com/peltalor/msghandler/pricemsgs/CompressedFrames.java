package com.peltalor.msghandler.pricemsgs;

import java.io.ByteArrayOutputStream;

/**
 * Builds compressed price message bodies in the form {@link Compress#pats_decompress} reads, with
 * the byte coding of code letter 'A': literals, runs of spaces and copies of earlier output.
 */
public final class CompressedFrames {

    private CompressedFrames() {
    }

    /**
     * @param body a plain message body whose first four bytes are the id, right-aligned (" 057")
     */
    public static byte[] compress(byte[] body) {
        // The coding table of code letter 'A' turns each literal byte into its coded form.
        int[] coding = Compress.vm_encode[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('A');
        // The id goes out without its first byte, so " 057" becomes "057".
        out.write(body, 1, 3);
        ByteArrayOutputStream tokens = new ByteArrayOutputStream();
        int control = 0;
        int count = 0;
        int i = 4;
        while (i < body.length) {
            int run = 0;
            while (body[i] == ' ' && i + run < body.length && body[i + run] == ' ' && run < 16) {
                run++;
            }
            int copyFrom = 0;
            int copyLen = 0;
            // Copy sources start at index 3, so a copy offset is at least 3 and never the offset 1
            // that marks a space run.
            for (int j = 3; j < i && run == 0; j++) {
                int k = 0;
                while (k < 16 && i + k < body.length && body[j + k] == body[i + k]) {
                    k++;
                }
                if (k > copyLen) {
                    copyFrom = j;
                    copyLen = k;
                }
            }
            if (run > 0 || copyLen >= 3) {
                int offset = run > 0 ? 1 : copyFrom;
                int len = run > 0 ? run : copyLen;
                control |= 1 << count;
                // High nibble holds offset bits 8 to 11, low nibble the length less one, so
                // lengths run 1 to 16. Offset 300, length 5 gives 0x14 0x2C.
                tokens.write(((offset >> 4) & 0xf0) | (len - 1));
                tokens.write(offset & 0xff);
                i += len;
            } else {
                tokens.write(coding[body[i] & 0xff]);
                i++;
            }
            // Each group of up to 16 tokens follows its control word, low byte first. Bit n set
            // means token n is a run or a copy.
            if (++count == 16 || i == body.length) {
                out.write(control & 0xff);
                out.write(control >> 8);
                byte[] t = tokens.toByteArray();
                out.write(t, 0, t.length);
                tokens.reset();
                control = 0;
                count = 0;
            }
        }
        return out.toByteArray();
    }
}
