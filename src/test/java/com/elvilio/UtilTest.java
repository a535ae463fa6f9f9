/*
 * Checks Util's bit helpers on fixed bytes, with bit 1 as the highest bit.
 */
package com.elvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilTest
{
	/**位下标从1(最高位)到8(最低位)*/
	@Test
	void bitsAreCountedFromTheHighestBit()
	{
		assertTrue(Util.byteToBite((byte) 0x81, 1));
		assertFalse(Util.byteToBite((byte) 0x81, 2));
		assertTrue(Util.byteToBite((byte) 0x81, 8));
		// 0x81 is 10000001, so bits 5 to 8 are 0001, which is 1. For 0x8A they are 1010, which is
		// 10.
		assertEquals(1, Util.byteToInt((byte) 0x81, 5, 8));
		assertEquals(10, Util.byteToInt((byte) 0x8A, 5, 8));
		// Bits 2 to 8 of 0xfe, 11111110, are 1111110, which is 0x7e.
		assertEquals(0x7e, Util.byteToInt((byte) 0xfe, 2, 8));
	}
}
