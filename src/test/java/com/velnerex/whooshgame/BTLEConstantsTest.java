/*
 * Fixes the behaviour of the static helpers in BTLEConstants: little-endian hex reading, byte
 * extraction, XOR checksums, string padding and clamping. Each assertion pairs an input with its
 * expected output. Edge cases covered include non-hex characters, empty and odd-length input, a
 * zero byte count, and a minimum above the maximum.
 */
package com.velnerex.whooshgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The hex helpers every decoder and control message rests on. */
public class BTLEConstantsTest {

    @Test
    public void hexIsReadLittleEndian() {
        // Byte pairs are read in reverse order: "3412" holds bytes 34 then 12, which read as
        // 0x1234.
        assertEquals(0x1234, BTLEConstants.GetDecimalFromHex("3412"));
        assertEquals(0xABCD, BTLEConstants.GetDecimalFromHex("cdab"));
        assertEquals("characters that are not hex add nothing", 1, BTLEConstants.GetDecimalFromHex("G1"));
        assertEquals(0, BTLEConstants.GetDecimalFromHex(""));
        assertEquals(0x1234, new HexDataUtilities().GetDecimalFromHex("3412"));
        assertEquals("1234", BTLEConstants.RepositionHexString("3412"));
        // An odd-length string makes RepositionHexString throw instead of padding it.
        assertThrows(StringIndexOutOfBoundsException.class, () -> BTLEConstants.RepositionHexString("123"));
        // "0300" is repositioned to 0x0003 and written as 16 binary digits with leading zeros.
        assertEquals("0000000000000011", BTLEConstants.GetBinaryFromHex("0300", 16));
    }

    @Test
    public void bytesAndChecksumsForTheControlMessages() {
        assertEquals("0AFF", BTLEConstants.BytesToHex(new byte[] {0x0A, (byte) 0xFF}));
        // true selects the high byte 0x12 and false the low byte 0x34.
        assertEquals(0x12, BTLEConstants.GetBytes(0x1234, true));
        assertEquals(0x34, BTLEConstants.GetBytes(0x1234, false));
        // The count 2 limits the checksum to the first two bytes, so 0x7F is left out; a count of
        // 0 gives 0.
        assertEquals(0x0F ^ 0x33, BTLEConstants.CalculateXORCheckSum(new byte[] {0x0F, 0x33, 0x7F}, 2));
        assertEquals(0, BTLEConstants.CalculateXORCheckSum(new byte[] {0x0F}, 0));
        assertEquals("00001818-0000-1000-8000-00805f9b34fb", BTLEConstants.SERVICE_CYCLING_POWER.toString());
    }

    @Test
    public void textAndClampHelpers() {
        // TrimString pads with spaces up to the length and cuts longer text down to it.
        assertEquals("ab  ", BTLEConstants.TrimString("ab", 4));
        assertEquals("abc", BTLEConstants.TrimString("abcdef", 3));
        assertEquals(" ", BTLEConstants.ValidateString(""));
        assertEquals("cba", BTLEConstants.ReverseString("abc"));
        // The boolean text is capitalised and ends with a space.
        assertEquals("True ", BTLEConstants.GetBoolString(true));
        assertEquals(25f, BTLEConstants.ClampFloat(30f, -12f, 25f), 0f);
        assertEquals(-12f, BTLEConstants.ClampFloat(-20f, -12f, 25f), 0f);
        assertEquals("the maximum wins when min > max", 0f, BTLEConstants.ClampFloat(5f, 10f, 0f), 0f);
    }
}
