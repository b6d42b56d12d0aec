package com.quanetia.temperature.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.temperature.constant.Const;
import com.quanetia.temperature.constant.SdkException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Carries Device's frames to the board as USB mass-storage Bulk-Only Transport. Each call is one
 * command: a 31-byte command block wrapper (CBW) on the bulk OUT endpoint, the data stage on the
 * OUT endpoint (scsiWrite) or the IN endpoint (scsiRead), then a 13-byte command status wrapper
 * (CSW) on the IN endpoint. The CBW holds a 10-byte SCSI command block:
 * <ul>
 * <li>scsiWrite: WRITE BUFFER (0x3B), mode 02 (data), buffer 0, offset 0, the parameter list
 * length (bytes 6-8, big-endian) set to data.length;</li>
 * <li>scsiRead: READ BUFFER (0x3C), the same fields with the allocation length set to data.length.
 * </li>
 * </ul>
 */
public class SCSI {
	private static final String TAG = "USB_SCSI";
	private static final int CBW_SIGNATURE = 0x43425355;
	private static final int CSW_SIGNATURE = 0x53425355;
	private static final int CBW_LENGTH = 31;
	private static final int CSW_LENGTH = 13;
	private static final byte OPCODE_WRITE_BUFFER = 0x3B;
	private static final byte OPCODE_READ_BUFFER = 0x3C;
	private static final byte BUFFER_MODE_DATA = 0x02;

	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointIn;
	private UsbEndpoint endpointOut;
	private int tag = 0;

	/**
	 * Opens the first device with a mass-storage interface that has a bulk IN and a bulk OUT
	 * endpoint. Without permission it asks for it with Const.ACTION_USB_PERMISSION and throws
	 * ERR_DEVICE_NOT_GRANTED.
	 */
	public boolean scsiOpen(Context context) throws SdkException {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : manager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE) {
					continue;
				}
				UsbEndpoint in = null;
				UsbEndpoint out = null;
				for (int e = 0; e < intf.getEndpointCount(); e++) {
					UsbEndpoint endpoint = intf.getEndpoint(e);
					if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						in = endpoint;
					} else {
						out = endpoint;
					}
				}
				if (in == null || out == null) {
					continue;
				}
				if (!manager.hasPermission(device)) {
					// The system fills in the grant, so the intent is mutable and kept to this app.
					Intent intent = new Intent(Const.ACTION_USB_PERMISSION).setPackage(context.getPackageName());
					manager.requestPermission(device,
					        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
					throw new SdkException(SdkException.ERR_DEVICE_NOT_GRANTED);
				}
				UsbDeviceConnection conn = manager.openDevice(device);
				if (conn == null) {
					throw new SdkException(SdkException.ERR_DEVICE_OPEN_FAIL);
				}
				if (!conn.claimInterface(intf, true)) {
					conn.close();
					throw new SdkException(SdkException.ERR_DEVICE_OPEN_FAIL);
				}
				connection = conn;
				usbInterface = intf;
				endpointIn = in;
				endpointOut = out;
				SdkException.LOGD(TAG, "scsiOpen=====" + device.getDeviceName());
				return true;
			}
		}
		throw new SdkException(SdkException.ERR_DEVICE_NOT_FOUND);
	}

	public void scsiClose() {
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}

	/**
	 * Sends all of data to the board with WRITE BUFFER; false when any stage fails.
	 */
	public boolean scsiWrite(byte[] data, int timeout) {
		return transfer(OPCODE_WRITE_BUFFER, endpointOut, data, timeout);
	}

	/**
	 * Reads the board's reply into data with READ BUFFER; false when any stage fails.
	 */
	public boolean scsiRead(byte[] data, int timeout) {
		return transfer(OPCODE_READ_BUFFER, endpointIn, data, timeout);
	}

	private boolean transfer(byte opcode, UsbEndpoint dataEndpoint, byte[] data, int timeout) {
		if (connection == null) {
			return false;
		}
		int cbwTag = ++tag;
		ByteBuffer cbw = ByteBuffer.allocate(CBW_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
		cbw.putInt(CBW_SIGNATURE).putInt(cbwTag).putInt(data.length);
		cbw.put(dataEndpoint == endpointIn ? (byte) UsbConstants.USB_DIR_IN : 0x00); // direction of the data stage
		cbw.put((byte) 0); // LUN
		cbw.put((byte) 10); // command block length
		cbw.put(opcode).put(BUFFER_MODE_DATA).put((byte) 0); // buffer id 0
		cbw.put(new byte[3]); // buffer offset 0
		cbw.put((byte) (data.length >> 16)).put((byte) (data.length >> 8)).put((byte) data.length);
		if (connection.bulkTransfer(endpointOut, cbw.array(), CBW_LENGTH, timeout) != CBW_LENGTH) {
			SdkException.LOGE(TAG, "transfer=====CBW failed.");
			return false;
		}
		if (connection.bulkTransfer(dataEndpoint, data, data.length, timeout) < 0) {
			SdkException.LOGE(TAG, "transfer=====data stage failed.");
			return false;
		}
		ByteBuffer csw = ByteBuffer.allocate(CSW_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
		if (connection.bulkTransfer(endpointIn, csw.array(), CSW_LENGTH, timeout) != CSW_LENGTH) {
			SdkException.LOGE(TAG, "transfer=====CSW failed.");
			return false;
		}
		// signature, the same tag, then the residue (not needed) and status 0 (passed)
		return csw.getInt(0) == CSW_SIGNATURE && csw.getInt(4) == cbwTag && csw.get(12) == 0;
	}
}
