package com.quanetia.temperature.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.quanetia.temperature.board.Board;
import com.quanetia.temperature.constant.SdkException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final Device device = new Device(context);

	@After
	public void tearDown() {
		device.closeDevice();
		// Switching debug on through any Device also turns it on for this one (see
		// debugLogsOnlyWhileSwitchedOnForEveryDevice), so it is switched off after each test to
		// keep log counts from carrying over.
		device.debugeInformation(false);
	}

	private static int code(ThrowingRunnable call) {
		return assertThrows(SdkException.class, call).getCode();
	}

	private String version() throws SdkException {
		byte[] version = new byte[30];
		int length = device.getMcuVersion(version);
		// getMcuVersion returns a negative length on failure, and the String constructor would
		// throw on it, so the length is clamped to give an empty string instead.
		return new String(version, 0, Math.max(length, 0), StandardCharsets.US_ASCII);
	}

	@Test
	public void openAndReadTheMcuVersion() throws Exception {
		Board.attach(context, "TEMP V1.02", true);
		assertTrue(device.openDevice());
		assertEquals("TEMP V1.02", version());
	}

	@Test
	public void closeEndsTheLink() throws Exception {
		Board.attach(context, "TEMP V1.02", true);
		device.openDevice();
		device.closeDevice();
		assertEquals(SdkException.ERR_DEVICE_NOT_OPEN, code(device::getMaxTemperature));
	}

	@Test
	public void openWithoutBoardOrPermissionFails() throws Exception {
		// No board is attached yet; the second board is attached without permission, which makes
		// the open ask for a grant and fail.
		assertEquals(SdkException.ERR_DEVICE_NOT_FOUND, code(device::openDevice));
		Board.attach(context, "TEMP V1.02", false);
		assertEquals(SdkException.ERR_DEVICE_NOT_GRANTED, code(device::openDevice));
	}

	@Test
	public void bootloaderVersionAsksForAnUpgradeAndLeavesTheLinkOpen() throws Exception {
		Board.attach(context, "TEMP BOOT 1.0", true);
		assertEquals(SdkException.ERR_DEVICE_FIRMWARE_ERR, code(device::openDevice));
		// The open failed with a firmware error, yet the version can still be read, which shows
		// the link stayed open.
		assertEquals("TEMP BOOT 1.0", version());
		Board.attach(context, "BOOT 1.0", true);
		assertEquals(SdkException.ERR_DEVICE_FIRMWARE_ERR, code(device::openDevice));
	}

	@Test
	public void readTemperatures() throws Exception {
		Board board = Board.attach(context, "TEMP V1.02", true);
		board.setReadings(0x0123, 0x0150);
		device.openDevice();
		// The board sends its largest reading: 0x0150 beats 0x0123, giving the bytes 01 50.
		assertArrayEquals(new byte[] { 0x01, 0x50 }, device.getMaxTemperature());
		// four bytes for two readings do not fit getAllTemperature's two-byte buffer
		assertNull(device.getAllTemperature());
		board.setReadings(0x0123);
		assertArrayEquals(new byte[] { 0x01, 0x23 }, device.getAllTemperature());
	}

	@Test
	public void watchdogIsOpenOnceATimeIsSet() throws Exception {
		Board board = Board.attach(context, "TEMP V1.02", true);
		device.openDevice();
		assertEquals(SdkException.ERR_WATCHDOG_NOT_OPEN, code(device::watchdog));
		assertTrue(device.setWatchdogTime(300));
		// 300 is 0x012C, which the board stores exactly as it arrives, high byte first.
		assertArrayEquals(new byte[] { 0x01, 0x2C }, board.watchdogTime());
		assertTrue(device.watchdog());
	}

	@Test
	public void debugLogsOnlyWhileSwitchedOnForEveryDevice() throws Exception {
		Board.attach(context, "TEMP V1.02", true);
		device.openDevice();
		// A Device with a null context still works here, because this switch is not tied to one
		// instance.
		new Device(null).debugeInformation(true);
		version();
		long on = debugLines();
		assertTrue(on > 0);
		device.debugeInformation(false);
		version();
		// With debug off, reading the version again adds no debug lines under the tag.
		assertEquals(on, debugLines());
	}

	private static long debugLines() {
		return ShadowLog.getLogsForTag("USB_Device").stream().filter(log -> log.type == Log.DEBUG).count();
	}

	@Test
	public void errorsReportTheirCodeAndMessage() {
		SdkException e = assertThrows(SdkException.class, new Device(null)::openDevice);
		assertEquals(SdkException.ERR_PARAMETER_ERROR, e.getCode());
		// Messages take the form "Api error(code): text", and a code with no known text gets
		// "unknown".
		assertEquals("Api error(-1503): Parameter error", e.getMessage());
		e = assertThrows(SdkException.class, () -> device.getMcuVersion(new byte[30]));
		assertEquals("Api error(-1500): Device not initialization", e.getMessage());
		assertEquals("Api error(-4040): unknown",
		        new SdkException(SdkException.ERR_RFID_MF_RESPONSE_BBC_FAILED).getMessage());
	}

	@Test
	public void sdkVersion() {
		assertEquals("1.0.0", device.getSdkVersion());
	}

	@Test
	public void unpluggedBoardGivesErrorResults() throws Exception {
		Board board = Board.attach(context, "TEMP V1.02", true);
		device.openDevice();
		// After unplugging, every transfer returns -1, and these calls report it through their
		// return values rather than by throwing.
		board.unplug();
		assertTrue(device.getMcuVersion(new byte[30]) < 0);
		assertNull(device.getMaxTemperature());
		assertNull(device.getAllTemperature());
		assertFalse(device.watchdog());
		assertFalse(device.setWatchdogTime(300));
		assertFalse(device.firmwareUpgrade(writeHex(new byte[10])));
	}

	/** Writes an Intel HEX file: an address record, then data records of 32 bytes or fewer. */
	private String writeHex(byte[] data) throws Exception {
		// This is an extended linear address record that sets the upper address to 0x0800,
		// followed by its checksum.
		StringBuilder hex = new StringBuilder(":020000040800F2\n");
		for (int offset = 0; offset < data.length; offset += 32) {
			byte[] record = Arrays.copyOfRange(data, offset, Math.min(offset + 32, data.length));
			// The record's checksum covers its length, both address bytes and the data (type 00
			// adds nothing); the low byte of the negated sum goes last, so a 10-byte record at
			// offset 0 whose data sums to 50 ends in -(10+50) & 0xFF = C4.
			int sum = record.length + (offset >> 8) + (offset & 0xFF);
			hex.append(String.format(":%02X%04X00", record.length, offset));
			for (byte b : record) {
				hex.append(String.format("%02X", b & 0xFF));
				sum += b & 0xFF;
			}
			hex.append(String.format("%02X\n", -sum & 0xFF));
		}
		File file = folder.newFile();
		// The end-of-file record closes the file.
		Files.writeString(file.toPath(), hex + ":00000001FF\n");
		return file.getPath();
	}

	private static byte[] image(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// The pattern i*7+3, cut to a byte, gives a changing byte sequence, so a block that is
			// misplaced or dropped changes the received image.
			data[i] = (byte) (i * 7 + 3);
		}
		return data;
	}

	@Test
	public void upgradeFromAFreshDevice() throws Exception {
		Board board = Board.attach(context, "TEMP V1.02", true);
		byte[] data = image(530);
		assertTrue(device.firmwareUpgrade(writeHex(data)));
		// Board counts the image in blocks of 500 bytes, so 530 bytes take two blocks; the
		// expected image is the data followed by zeros up to 1000 bytes.
		assertArrayEquals(Arrays.copyOf(data, 1000), board.image());
	}

	@Test
	public void upgradeAfterABootloaderVersion() throws Exception {
		Board board = Board.attach(context, "TEMP BOOT 1.0", true);
		// The upgrade works even though the open was refused with a firmware error.
		assertEquals(SdkException.ERR_DEVICE_FIRMWARE_ERR, code(device::openDevice));
		byte[] data = image(530);
		assertTrue(device.firmwareUpgrade(writeHex(data)));
		assertArrayEquals(Arrays.copyOf(data, 1000), board.image());
	}

	@Test
	public void upgradeFileErrors() throws Exception {
		Board.attach(context, "TEMP V1.02", true);
		File noColon = folder.newFile();
		Files.writeString(noColon.toPath(), "020000040800F2\n");
		assertEquals(SdkException.ERR_UPGRADE_FILE_FORMAT, code(() -> device.firmwareUpgrade(noColon.getPath())));
		String missing = new File(folder.getRoot(), "missing.hex").getPath();
		// A missing file surfaces as FileNotFoundException rather than as an SdkException code.
		assertThrows(FileNotFoundException.class, () -> device.firmwareUpgrade(missing));
	}
}
