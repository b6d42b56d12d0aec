/*
 * The README's example: does what an app does with the SDK, against the board's stand-in in
 * stubs/ under Robolectric, and prints what came back. Run it with
 * mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.quanetia.temperature.example;

import android.content.Context;

import com.quanetia.temperature.board.Board;
import com.quanetia.temperature.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Board board = Board.attach(context, "TEMP V1.02", true);
		board.setReadings(365, 372);

		Device device = new Device(context);
		device.openDevice();
		byte[] version = new byte[30];
		int length = device.getMcuVersion(version);
		byte[] max = device.getMaxTemperature();
		device.closeDevice();

		System.out.println("MCU version: " + new String(version, 0, length, StandardCharsets.US_ASCII));
		System.out.println("Maximum temperature: " + (((max[0] & 0xFF) << 8) | (max[1] & 0xFF)));
	}
}
