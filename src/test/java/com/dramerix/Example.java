/*
 * Feeds hex chunks from the chunks property through receiveBufferJoin, as an app would. Each whole
 * message is printed as decoded by analyseMeasureData, and then the command frame for the measure
 * property is printed in hex.
 */
package com.dramerix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the class on bytes of your own, as an app would:
 * mvn -q test -Dtest=Example -Dchunks="25 0A 00 18 01 02 03 04 05 00" -Dmeasure=speed
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		// Sends Android Log output to the console.
		ShadowLog.stream = System.out;
		AnalyseBluetoothData data = new AnalyseBluetoothData(RuntimeEnvironment.getApplication());
		// 每个收到的数据块交给 receiveBufferJoin，完整的消息再解析为文字
		for (String chunk : System.getProperty("chunks", "").split("\\|")) {
			String[] hex = chunk.trim().split("\\s+");
			// An empty property splits to one empty string, which is skipped rather than parsed.
			if (hex[0].isEmpty()) {
				continue;
			}
			byte[] buf = new byte[hex.length];
			for (int i = 0; i < hex.length; i++) {
				buf[i] = (byte) Integer.parseInt(hex[i], 16);
			}
			byte[] message = data.receiveBufferJoin(buf, buf.length);
			if (message != null) {
				System.out.println(data.analyseMeasureData(message));
			}
		}
		// 量测命令帧，每个字节以两位十六进制显示
		StringBuilder frame = new StringBuilder();
		for (char c : data.ProcessMeasureCommand(System.getProperty("measure", "temperature")).toCharArray()) {
			// Each char of the frame holds one byte, shown as two hex digits.
			frame.append(String.format("%02X ", (int) c));
		}
		System.out.println(frame.toString().trim());
	}
}
