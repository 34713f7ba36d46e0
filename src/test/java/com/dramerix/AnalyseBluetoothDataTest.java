/*
 * Checks AnalyseBluetoothData under Robolectric on hand-built frames. Chunks go through
 * receiveBufferJoin, which returns null until a whole message is buffered. analyseMeasureData
 * turns a whole message into text, and ProcessMeasureCommand builds a command frame. The joining
 * tests feed several chunks to one instance, so each relies on the buffer being cleared after a
 * message is returned, dropped or discarded.
 */
package com.dramerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyseBluetoothDataTest {

	private final AnalyseBluetoothData data = new AnalyseBluetoothData(
			RuntimeEnvironment.getApplication());

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	// 16-byte measurement message: item in byte 9, value in bytes 10 to 14
	private static byte[] measure(int item, int... value) {
		// Bytes 0 to 8 are the header used for every measurement here; value bytes that are not
		// given stay zero.
		byte[] message = bytes(0x69, 0x01, 0x06, 0x18, 0, 0, 0, 0, 0, item, 0, 0, 0, 0, 0, 0);
		for (int i = 0; i < value.length; i++) {
			message[10 + i] = (byte) value[i];
		}
		return message;
	}

	private static final byte[] CARD = bytes(0x25, 0x0A, 0x00, 0x18, 0x01, 0x02, 0x03, 0x04, 0x05, 0x00);

	private byte[] join(byte[] chunk) {
		return data.receiveBufferJoin(chunk, chunk.length);
	}

	@Test
	public void joinsChunksIntoWholeMessages() {
		byte[] message = measure(0x00, 0x00, 0x00, 0xAC, 0x41);
		// Four of the sixteen bytes give null; the remaining twelve complete the message, which
		// comes back whole.
		assertNull(join(Arrays.copyOfRange(message, 0, 4)));
		assertArrayEquals(message, join(Arrays.copyOfRange(message, 4, 16)));
		assertArrayEquals(CARD, join(CARD));
	}

	@Test
	public void dropsOtherHeadsAndDiscardsBadLengths() {
		// A chunk with an unknown head is dropped, so the next CARD joins on its own.
		assertNull(join(bytes(0x11, 0x0A, 0x00, 0x18, 0x01)));
		assertArrayEquals(CARD, join(CARD));

		// Byte 1 is the message length, ten in CARD; a length of five against six bytes received
		// is discarded.
		assertNull(join(bytes(0x25, 0x05, 0x00, 0x18, 0x01, 0x02)));
		assertArrayEquals(CARD, join(CARD));

		byte[] tooLong = new byte[1024 * 8 + 1];
		tooLong[0] = 0x25;
		assertNull(join(tooLong));
		assertArrayEquals(CARD, join(CARD));
	}

	@Test
	public void decodesMeasurements() {
		// The value bytes are a float read lowest byte first: 00 00 AC 41 is 21.5, printed with
		// two decimals.
		assertEquals("temperature:21.50", data.analyseMeasureData(measure(0x00, 0x00, 0x00, 0xAC, 0x41)));
		assertEquals("speed:1.25", data.analyseMeasureData(measure(0x04, 0x00, 0x00, 0x48, 0x41)));
		assertEquals(":01 02 03 04 05", data.analyseMeasureData(measure(0x08, 0x01, 0x02, 0x03, 0x04, 0x05)));
	}

	@Test
	public void decodesCardIds() {
		assertEquals("cardid:01 02 03 04 05", data.analyseMeasureData(CARD));
		byte[] result = bytes(0x25, 0x0B, 0x00, 0x18, 0x00, 0x01, 0x02, 0x03, 0x04, 0xF0, 0x00);
		// With one byte more than CARD, byte 9 is a status: 0xF0 appends failed, 0x0F appends
		// sucess, and anything else appends nothing.
		assertEquals("cardid:01 02 03 04 - failed", data.analyseMeasureData(result));
		result[9] = 0x0F;
		assertEquals("cardid:01 02 03 04 - sucess", data.analyseMeasureData(result));
		result[9] = 0x01;
		assertEquals("cardid:01 02 03 04", data.analyseMeasureData(result));
	}

	@Test
	public void decodesNothingForOtherMessages() {
		assertEquals("", data.analyseMeasureData(bytes(0x25, 0x05, 0x00, 0x18, 0x01)));
		byte[] wrongHead = CARD.clone();
		wrongHead[0] = 0x24;
		assertEquals("", data.analyseMeasureData(wrongHead));
	}

	@Test
	public void buildsMeasureCommands() {
		assertEquals(new String(new char[] { 0x24, 0x00, 0x0A, 0x18, 0x12, 0x23, 0x34, 0x45, 0x04, 0x32 }),
				data.ProcessMeasureCommand("speed"));
		// Temperature and pressure only need to give the same frame.
		assertEquals(data.ProcessMeasureCommand("temperature"), data.ProcessMeasureCommand("pressure"));
	}

	@Test
	public void computesFloatLowestByteFirst() {
		assertEquals(1.0f, data.measureItemCompute(bytes(0x00, 0x00, 0x80, 0x3F)), 0f);
		assertEquals(1.0f, data.measureItemCompute(bytes(0x00, 0x00, 0x80, 0x3F, 0x01)), 0f);
	}
}
