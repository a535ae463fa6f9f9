/*
 * Tests BufferRead over an in-memory stream with a 256-byte buffer. They cover line reading with
 * and without kept terminators, the max-size cap that stops readLine, readBytes and readFull, a
 * throttled read, and rejection of a null stream.
 */
package com.elvilio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BufferReadTest
{
	private static BufferRead reader(byte[] data)
	{
		return new BufferRead(new ByteArrayInputStream(data), (short) 256);
	}

	@Test
	void readLineByteByByteThenBufferedUpToMaxSize() throws Exception
	{
		final String longLine = new String(new char[300]).replace('\0', 'x');
		final BufferRead read = reader(("a\r\n" + longLine + "\r\nb\nc\r\nrest").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("a", read.readLine(false, false));
		assertEquals(longLine, read.readLine(false, false));
		// With the first flag true the terminator is kept, so "b\n" comes back with its bare LF.
		assertEquals("b\n", read.readLine(true, false));
		read.setMaxSize(5);
		// With max size 5 the line "c\r\n" uses 3 bytes. The remaining 2 bytes, "re", are what
		// getCacheBytes returns.
		assertEquals("c", read.readLine(false, true));
		assertArrayEquals("re".getBytes(StandardCharsets.ISO_8859_1), read.getCacheBytes());
		assertEquals('s', read.read());
	}

	@Test
	void readBytesStopsAtMaxSizeAndReadFullReadsIt() throws Exception
	{
		final BufferRead read = reader(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
		final byte[] bs = new byte[3];
		read.setMaxSize(4);
		// The cap of 4 gives 3 bytes into the 3-byte array, then the 1 left, then -1 once the cap
		// is used up.
		assertEquals(3, read.readBytes(bs));
		assertEquals(1, read.readBytes(bs));
		assertEquals(-1, read.readBytes(bs));
		read.setMaxSize(6);
		// Raising the cap to 6 lets readFull return the next six bytes, 4 through 9.
		assertArrayEquals(new byte[] {4, 5, 6, 7, 8, 9}, read.readFull());
	}

	@Test
	void setLimitSlowsReading() throws Exception
	{
		final BufferRead read = reader(new byte[40000]);
		read.setLimit(64, null);
		read.setMaxSize(40000);
		final long start = System.nanoTime();
		read.readFull();
		// Only a lower bound of half a second is asserted, so a slow machine cannot fail this
		// test.
		assertTrue(System.nanoTime() - start >= 500_000_000L);
	}

	@Test
	void nullStreamThrows()
	{
		assertThrows(NullPointerException.class, () -> new BufferRead(null, (short) 256));
	}
}
