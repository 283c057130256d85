/*
 * Checks that BufferUtils writes unsigned 8, 16 and 32-bit values in big-endian order, reads
 * 16-bit values in either order, and formats bytes as spaced lower-case hex, including empty and
 * null input.
 */
package org.caldavo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The byte helpers. */
public class BufferUtilsTest {

    @Test
    public void putsBigEndianAndReadsBothOrders() {
        byte[] b = new byte[7];
        // 0x1AB does not fit in one byte, so only its low byte, 0xAB, is stored.
        BufferUtils.putUint8(b, 0, 0x1AB);
        BufferUtils.putUint16(b, 1, 0x1234);
        BufferUtils.putUint32(b, 3, 0xF0E1D2C3L);
        assertArrayEquals(new byte[] {(byte) 0xAB, 0x12, 0x34, (byte) 0xF0, (byte) 0xE1, (byte) 0xD2, (byte) 0xC3}, b);

        assertEquals(0x1234, BufferUtils.readInt16Big(b, 1));
        // The same two bytes, 0x12 then 0x34, read little-endian give 0x3412.
        assertEquals(0x3412, BufferUtils.readInt16Little(b, 1));
        assertEquals(0xF0E1, BufferUtils.readInt16Big(b, 3));
    }

    @Test
    public void hexStringsAreSpacedLowerCase() {
        byte[] b = {0x0a, (byte) 0xff, 0x10};
        assertEquals("0a ff 10", BufferUtils.getHexString(b));
        assertEquals("ff 10", BufferUtils.getHexString(b, 1, 2));
        assertEquals("", BufferUtils.getHexString(new byte[0]));
        // A null array is formatted as the text "null" rather than throwing.
        assertEquals("null", BufferUtils.getHexString(null, 0, 0));
    }
}
