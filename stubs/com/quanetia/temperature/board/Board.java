/*
 * Stand-in for the USB temperature board, for running the SDK under Robolectric. It is not the
 * board's firmware: it attaches a USB device with a mass-storage interface to the shadow
 * UsbManager and plays the board's side of the link (through ShadowBoardConnection): Bulk-Only
 * Transport wrappers around WRITE BUFFER / READ BUFFER, and a reply frame computed from each
 * request frame. What it holds (version text, readings, permission) is set by its caller.
 */
package com.quanetia.temperature.board;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import com.quanetia.temperature.constant.ConstProtocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Board {
	private static final int CBW_SIGNATURE = 0x43425355;
	private static final int CSW_SIGNATURE = 0x53425355;
	private static final byte WRITE_BUFFER = 0x3B;
	private static final byte READ_BUFFER = 0x3C;
	private static final int UPGRADE_BLOCK = 500;

	/** The board that ShadowBoardConnection talks to: the one attached last. */
	static Board current;

	private enum Stage { COMMAND, DATA_OUT, DATA_IN, STATUS }

	private final UsbManager usbManager;
	private final UsbDevice device;
	private boolean attached = true;
	private final String version;
	private int[] readings = {};
	private byte[] watchdogTime;
	private byte[] upgradeHeader;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();

	private Stage stage = Stage.COMMAND;
	private int tag;
	private int residue;
	private byte[] reply = new byte[0];

	private Board(Context context, String version, boolean granted) {
		this.version = version;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbInterface storage = new UsbInterface(0, 0, "board", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		storage.setEndpoints(new UsbEndpoint[] {
		        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
		        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "board", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { storage });
		IUsbSerialReader serial = new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return "0001";
			}
		};
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0, "board", "temperature board",
		        "1.00", new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false)
		        .build(serial);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
	}

	/** Plugs in a board that answers with this version text. */
	public static Board attach(Context context, String version, boolean granted) {
		current = new Board(context, version, granted);
		return current;
	}

	/** Sets the readings, each sent as two bytes big-endian. */
	public void setReadings(int... readings) {
		this.readings = readings;
	}

	/** Detaches the board: it leaves the device list and every transfer fails. */
	public void unplug() {
		attached = false;
		shadowOf(usbManager).removeUsbDevice(device);
	}

	/** The watchdog time as received, or null before one was set. */
	public byte[] watchdogTime() {
		return watchdogTime;
	}

	/** The firmware image received since the last upgrade header, blocks as sent. */
	public byte[] image() {
		return image.toByteArray();
	}

	/** A transfer on the bulk OUT endpoint: a CBW, or the data stage of WRITE BUFFER. */
	int out(byte[] buffer, int length) {
		if (!attached) {
			return -1;
		}
		if (stage == Stage.DATA_OUT) {
			reply = answer(buffer);
			residue = 0;
			stage = Stage.STATUS;
			return length;
		}
		ByteBuffer cbw = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
		if (stage != Stage.COMMAND || length != 31 || cbw.getInt(0) != CBW_SIGNATURE) {
			return -1;
		}
		tag = cbw.getInt(4);
		if (buffer[15] == WRITE_BUFFER) {
			stage = Stage.DATA_OUT;
		} else if (buffer[15] == READ_BUFFER) {
			stage = Stage.DATA_IN;
		} else {
			return -1;
		}
		return length;
	}

	/** A transfer on the bulk IN endpoint: the data stage of READ BUFFER, or the CSW. */
	int in(byte[] buffer, int length) {
		if (!attached) {
			return -1;
		}
		if (stage == Stage.DATA_IN) {
			int sent = Math.min(length, reply.length);
			System.arraycopy(reply, 0, buffer, 0, sent);
			residue = length - sent;
			stage = Stage.STATUS;
			return sent;
		}
		if (stage != Stage.STATUS || length < 13) {
			return -1;
		}
		ByteBuffer csw = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		csw.putInt(CSW_SIGNATURE).putInt(tag).putInt(residue).put((byte) 0);
		stage = Stage.COMMAND;
		return 13;
	}

	/** The reply frame to a request frame; empty when the request is not a valid frame. */
	private byte[] answer(byte[] request) {
		int length = ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
		if (request[0] != ConstProtocol.CMD_HEAD || request[6 + length] != checksum(request, 6 + length)) {
			return new byte[0];
		}
		byte[] payload = execute(request[1], request[2], Arrays.copyOfRange(request, 6, 6 + length));
		if (payload == null) {
			return new byte[0];
		}
		byte[] frame = new byte[7 + payload.length];
		frame[0] = ConstProtocol.CMD_HEAD;
		frame[1] = (byte) (request[1] | 0x80);
		frame[2] = request[2];
		frame[3] = request[3];
		frame[4] = (byte) (payload.length >> 8);
		frame[5] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 6, payload.length);
		frame[6 + payload.length] = checksum(frame, 6 + payload.length);
		return frame;
	}

	/** Carries out one command; null for a command the board does not know. */
	private byte[] execute(byte cmd, byte sub, byte[] payload) {
		if (cmd == ConstProtocol.CMD_MAIN && sub == ConstProtocol.CMD_MAIN_SUB_GET_VERSION) {
			return version.getBytes(StandardCharsets.US_ASCII);
		}
		if (cmd == ConstProtocol.CMD_MAIN && sub == ConstProtocol.CMD_MAIN_SUB_SET_WATCHDOG) {
			return new byte[] { (byte) (watchdogTime == null ? 0 : 1) };
		}
		if (cmd == ConstProtocol.CMD_WATCHDOG && sub == ConstProtocol.CMD_WATCHDOG_SET_TIME) {
			watchdogTime = payload;
			return new byte[0];
		}
		if (cmd == ConstProtocol.CMD_TEMPERATURE && sub == ConstProtocol.CMD_TEMP_GET_MAX) {
			return readings.length == 0 ? new byte[0] : twoBytes(Arrays.stream(readings).max().getAsInt());
		}
		if (cmd == ConstProtocol.CMD_TEMPERATURE && sub == ConstProtocol.CMD_TEMP__GET_ALL) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (int reading : readings) {
				all.writeBytes(twoBytes(reading));
			}
			return all.toByteArray();
		}
		if (cmd == ConstProtocol.CMD_UPGRADE && sub == ConstProtocol.CMD_UPGRADE_SENT_PRO) {
			upgradeHeader = payload;
			image.reset();
			return new byte[0];
		}
		if (cmd == ConstProtocol.CMD_UPGRADE && sub == ConstProtocol.CMD_UPGRADE_SENT_DATA) {
			image.writeBytes(payload);
			return new byte[0];
		}
		if (cmd == ConstProtocol.CMD_UPGRADE && sub == ConstProtocol.CMD_UPGRADE_GET_RES) {
			return new byte[] { (byte) (upgradeMatchesHeader() ? 0 : 1) };
		}
		return null;
	}

	/** Header: image length in bytes 0-1 and the image's byte-sum in byte 3; blocks are padded. */
	private boolean upgradeMatchesHeader() {
		if (upgradeHeader == null) {
			return false;
		}
		byte[] received = image.toByteArray();
		int length = ((upgradeHeader[0] & 0xFF) << 8) | (upgradeHeader[1] & 0xFF);
		return received.length == (length + UPGRADE_BLOCK - 1) / UPGRADE_BLOCK * UPGRADE_BLOCK
		        && checksum(received, length) == upgradeHeader[3];
	}

	private static byte[] twoBytes(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	private static byte checksum(byte[] buffer, int length) {
		byte sum = 0;
		for (int i = 0; i < length; i++) {
			sum += buffer[i];
		}
		return sum;
	}
}
