/*
 * Checks the receipt byte encoder: output starts with the two reset bytes, ends with the four cut
 * bytes only when the capability string includes cut, and accented letters are folded to plain
 * ASCII.
 */
package com.lanvotro.lite.print

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EscPosTextEncoderTest {
    @Test
    fun receiptStartsWithResetAndEndsWithCutWhenCapable() {
        val bytes = EscPosTextEncoder.encode("Total 10", 80, "cut, qr")
        assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0x00), bytes.copyOfRange(bytes.size - 4, bytes.size))
        val withoutCut = EscPosTextEncoder.encode("Total 10", 80, "QR")
        assertEquals(bytes.size - 4, withoutCut.size)
    }

    @Test
    fun accentsAreFoldedToAscii() {
        val text = String(EscPosTextEncoder.encode("Café", 58, ""), Charsets.US_ASCII)
        assertTrue(text, text.contains("Cafe"))
    }
}
