/*
 * Encodes and decodes big-endian ints, longs and doubles, and length-prefixed UTF-8 strings, for a
 * binary record format. The write helpers always fill the buffer from index 0, while the read
 * helpers take a start offset. Callers therefore write each value and copy it out, and they
 * advance their own read offset.
 */
package net.valnoria.online.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

class ReadWriteBinary {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    static void writeDouble(byte[] res, double value) {
        writeLong(res, Double.doubleToLongBits(value));
    }

    static double readDouble(byte[] b, int ib) {
        return Double.longBitsToDouble(readLong(b, ib));
    }

    /**
     * The most significant byte comes first: i = 0 takes bits 56 to 63.
     */
    static void writeLong(byte[] res, long value) {
        for (int i = 0; i < 8; ++i)
            res[i] = (byte) ((value >> (8 * (7 - i))) & 0xFF);
    }

    /**
     * Masking with 0xFFL stops sign extension, so a byte 0x80 adds 128 rather than -128.
     */
    static long readLong(byte[] b, int ib) {
        return ((b[ib] & 0xFFL) << 56L)
                + ((b[ib + 1] & 0xFFL) << 48L)
                + ((b[ib + 2] & 0xFFL) << 40L)
                + ((b[ib + 3] & 0xFFL) << 32L)
                + ((b[ib + 4] & 0xFFL) << 24L)
                + ((b[ib + 5] & 0xFFL) << 16L)
                + ((b[ib + 6] & 0xFFL) << 8L)
                + ((b[ib + 7] & 0xFFL));
    }

    /**
     * Example: 258 gives the bytes 00 00 01 02.
     */
    static void writeInt(byte[] res, int value) {
        for (int i = 0; i < 4; ++i)
            res[i] = (byte) (((value) >> (8 * (3 - i))) & 0xFF);
    }

    static int readInt(byte[] b, int ib) {
        return ((b[ib] & 0xFF) << 24)
                + ((b[ib + 1] & 0xFF) << 16)
                + ((b[ib + 2] & 0xFF) << 8)
                + ((b[ib + 3] & 0xFF));
    }

    /**
     * Layout is a 4-byte length followed by the bytes. Null and the empty string both write a
     * length of 0, so both read back as null.
     */
    static void writeString(OutputStream out, String str) throws IOException {
        byte[] b_int = new byte[4];
        if (null == str) {
            writeInt(b_int, 0);
            out.write(b_int);
        } else {
            byte[] b_str = str.getBytes(UTF8_CHARSET);
            writeInt(b_int, b_str.length);
            out.write(b_int);
            if (b_str.length > 0)
                out.write(b_str);
        }
    }


    static final class StrResult {
        int offset;
        String value;

        StrResult(String value, int offset) {
            this.value = value;
            this.offset = offset;
        }
    }

    /**
     * The returned offset points just past the string: a length of 2 at ib gives ib + 6.
     */
    static StrResult readString(byte[] b, int ib) {
        int len = readInt(b, ib);
        int str_offset = ib + 4;
        if (len == 0)
            return new StrResult(null, str_offset);
        return new StrResult(new String(b, str_offset, len, UTF8_CHARSET), str_offset + len);
    }
}
