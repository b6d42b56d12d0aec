/*
 * Drives a USB device over an SCSI transport using a small framed request/reply protocol: opening
 * it, reading its firmware version and temperatures, setting a watchdog, and flashing firmware
 * from an Intel HEX file. Each method that talks to the device locks on Device.class, so such
 * calls from all instances run one at a time. Every exchange goes through protocolTransmit, which
 * builds a frame, writes it, reads until a reply carrying the current sequence number arrives and
 * then advances that number. openDevice must succeed first, because the int form of
 * protocolTransmit throws ERR_DEVICE_NOT_OPEN otherwise. firmwareUpgrade opens the link itself,
 * then sends a length-and-checksum header, 500-byte blocks and a final result query.
 */
package com.quanetia.temperature.device;

import android.content.Context;

import com.quanetia.temperature.constant.ConstProtocol;
import com.quanetia.temperature.constant.SdkException;
import com.quanetia.temperature.usb.SCSI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class Device {
	private static final String TAG = "USB_Device";
	/**
	 * The only transport for this instance; opened by openDeviceEx or openDeviceUpgrade and closed
	 * by closeDevice.
	 */
	private SCSI scsiDevice = new SCSI();
	/**
	 * Set from the scsiOpen result and cleared in closeDevice; the int form of protocolTransmit
	 * refuses to send while it is false.
	 */
	private boolean deviceOpen = false;
	private Context appContext;

	/**
	 * 构造函数
	 */
	public Device(Context appCon) {
		appContext = appCon;
	}

	/**
	 * @return 打开连接后设备返回，true表示已打开；false表示未打开
	 * @Summary 打开usb连接
	 */
	public boolean openDevice() throws SdkException {
		// The lock is static and reentrant, so openDeviceEx can take it again; opening, closing
		// and commands on any Device instance exclude each other.
		synchronized (Device.class) {
			return openDeviceEx();
		}
	}

	private boolean openDeviceEx() throws SdkException {
		synchronized (Device.class) {
			// Closing first means every call performs a fresh scsiOpen, even when the device is
			// already open.
			closeDevice();
			if (deviceOpen) {
				return true;
			}
			if (appContext == null) {
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}
			deviceOpen = scsiDevice.scsiOpen(appContext);
			if (deviceOpen) {
				SdkException.LOGE(TAG, "openDevice=====deviceOpen success.");
				byte[] ver = new byte[30];
				// The version query doubles as a link check: a length of zero or less (an empty
				// reply or an error code) closes the link and throws ERR_DEVICE_NOT_OPEN.
				int versionLen = getMcuVersion(ver);
				if (versionLen <= 0) {
					closeDevice();
					deviceOpen = false;
					SdkException.LOGD(TAG, "openDevice=====Device getMcuVersion failed.");
					throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
				} else {
					// Decodes all 30 bytes with the platform charset, so unused trailing zero
					// bytes stay in the string; indexOf still finds the marker.
					String version = new String(ver);
					SdkException.LOGE(TAG, "openDevice=====getMcuVersion:" + version);
					// a bootloader version string means the firmware must be upgraded
					if (version.indexOf("BOOT") >= 0) {
						// deviceOpen stays true when this is thrown, so a following
						// firmwareUpgrade reuses the open link instead of reopening it.
						throw new SdkException(SdkException.ERR_DEVICE_FIRMWARE_ERR);
					}
				}
				SdkException.LOGD(TAG, "openDevice=====Device open success.");
			}
			return deviceOpen;
		}
	}

	/**
	 * Does nothing if the device is not open, so the call at the start of openDeviceEx and
	 * repeated calls have no effect.
	 */
	public void closeDevice() {
		synchronized (Device.class) {
			if (deviceOpen) {
				deviceOpen = false;
				scsiDevice.scsiClose();
				SdkException.LOGE(TAG, "Device close success");
			}
		}

	}

	public String getSdkVersion() {
		return "1.0.0";
	}

	/**
	 * Returns the reply payload length copied into data. If data is shorter than the payload,
	 * protocolParse fails on every read, and after the retries the result is ERR_COMM_ERROR.
	 */
	public int getMcuVersion(byte[] data) throws SdkException {
		synchronized (Device.class) {
			int ret = protocolTransmit(ConstProtocol.CMD_MAIN, ConstProtocol.CMD_MAIN_SUB_GET_VERSION, null, data);
			SdkException.LOGD(TAG, "getMcuVersion=====res:" + bytesToHexString(data) + "========string:"
			        + new String(data));
			return ret;
		}
	}

	/**
	 * Tries at most twice and returns the 2-byte buffer on the first positive length. It returns
	 * null when both tries give an empty reply or an error. A 1-byte reply leaves the second byte
	 * 0, and the bytes are returned undecoded.
	 */
	public byte[] getMaxTemperature() throws SdkException {
		synchronized (Device.class) {
			byte[] temperature = new byte[2];
			int ret = protocolTransmit(ConstProtocol.CMD_TEMPERATURE, ConstProtocol.CMD_TEMP_GET_MAX, null, temperature);
			if (ret > 0) {
				SdkException.LOGD(TAG, "get temperature res: " + bytesToHexString(temperature));
				return temperature;
			}
			ret = protocolTransmit(ConstProtocol.CMD_TEMPERATURE, ConstProtocol.CMD_TEMP_GET_MAX, null, temperature);
			if (ret > 0) {
				SdkException.LOGD(TAG, "get temperature res1: " + bytesToHexString(temperature));
				return temperature;
			}
			return null;
		}
	}

	/**
	 * Uses the same two-try logic for the ALL sub-command, also with a 2-byte buffer. A reply
	 * payload longer than 2 bytes fails parsing on every read and ends in null.
	 */
	public byte[] getAllTemperature() throws SdkException {
		synchronized (Device.class) {
			byte[] temperature = new byte[2];
			int ret = protocolTransmit(ConstProtocol.CMD_TEMPERATURE, ConstProtocol.CMD_TEMP__GET_ALL, null, temperature);
			if (ret > 0) {
				SdkException.LOGD(TAG, "get temperature res: " + bytesToHexString(temperature));
				return temperature;
			}
			ret = protocolTransmit(ConstProtocol.CMD_TEMPERATURE, ConstProtocol.CMD_TEMP__GET_ALL, null, temperature);
			if (ret > 0) {
				SdkException.LOGD(TAG, "get temperature res1: " + bytesToHexString(temperature));
				return temperature;
			}
			return null;
		}
	}

	/**
	 * Returns true when the first reply byte is 1. Any other value throws ERR_WATCHDOG_NOT_OPEN,
	 * including an empty reply, because the buffer stays zero. A communication error returns
	 * false.
	 */
	public boolean watchdog() throws SdkException {
		synchronized (Device.class) {
			byte[] resData = new byte[2];
			int ret = protocolTransmit(ConstProtocol.CMD_MAIN, ConstProtocol.CMD_MAIN_SUB_SET_WATCHDOG, null, resData);
			if (ret >= 0) {
				if (resData[0] == 0x01) {
					return true;
				} else {
					throw new SdkException(SdkException.ERR_WATCHDOG_NOT_OPEN);
				}
			} else {
				return false;
			}
		}
	}

	public boolean setWatchdogTime(int time) throws SdkException {
		synchronized (Device.class) {
			byte[] watchdogTime = new byte[2];
			// Sends the low 16 bits big-endian and drops higher bits, e.g. 300 (0x012C) becomes
			// 0x01 0x2C.
			watchdogTime[0] = (byte) ((time & 0xFF00) >> 8);
			watchdogTime[1] = (byte) (time & 0xFF);
			return protocolTransmit(ConstProtocol.CMD_WATCHDOG, ConstProtocol.CMD_WATCHDOG_SET_TIME, watchdogTime,
			        null) >= 0;
		}
	}

	/**
	 * 将16进制字符串转换为字节数组
	 */
	private static byte[] hexStr2Bytes(String src) {
		// Reads two hex digits per byte and ignores an odd trailing character; a non-hex digit
		// makes Integer.decode throw NumberFormatException. For example, "10AB" gives 0x10 and
		// 0xAB.
		int m = 0, n = 0;
		int iLen = src.length() / 2; // 计算长度
		byte[] ret = new byte[iLen]; // 分配存储空间
		for (int i = 0; i < iLen; i++) {
			m = i * 2 + 1;
			n = m + 1;
			ret[i] = (byte) (Integer.decode("0x" + src.substring(i * 2, m) + src.substring(m, n)) & 0xFF);
		}
		return ret;
	}

	/**
	 * Unlike openDeviceEx it takes no lock of its own and does not close first. It skips the BOOT
	 * check and leaves the link open when the version query fails. It returns false instead of
	 * throwing when appContext is null.
	 */
	private boolean openDeviceUpgrade() throws SdkException {
		if (deviceOpen) {
			return true;
		}
		if (appContext == null) {
			return false;
		}
		deviceOpen = scsiDevice.scsiOpen(appContext);
		if (deviceOpen) {
			byte[] ver = new byte[30];
			int versionLen = getMcuVersion(ver);
			if (versionLen <= 0) {
				throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
			} else {
				String version = new String(ver);
				SdkException.LOGD(TAG, "openDeviceUpgrade=====Version:" + version);
			}
		}
		return deviceOpen;
	}

	/**
	 * 设备固件升级
	 * 
	 * @param filePath
	 * @throws IOException
	 */
	public boolean firmwareUpgrade(String filePath) throws IOException, SdkException {

		synchronized (Device.class) {
			// Returns false before the file is read if there is no context or scsiOpen fails.
			if (!openDeviceUpgrade()) {
				return false;
			}

			File file = new File(filePath);
			if (!file.exists() || file.isDirectory()) {
				throw new FileNotFoundException();
			}

			// Record addresses are ignored: data bytes from type-0 records are concatenated in
			// file order.
			byte[] fileBuf = hexFileAnalyse(filePath);
			int fileLenthTmp = fileBuf.length;
			byte[] filePro = new byte[4];
			// The header holds the low 16 bits of the length, big-endian, e.g. 1234 bytes gives
			// 0x04 0xD2.
			filePro[0] = (byte) ((fileLenthTmp & 0xFF00) >> 8);
			filePro[1] = (byte) (fileLenthTmp & 0xFF);

			// calc_checksum returns a signed byte that is widened here, so filePro[2] becomes 0xFF
			// when the sum byte is 0x80 or above and 0x00 otherwise.
			int fileChecksum = calc_checksum(fileBuf, fileBuf.length);
			filePro[2] = (byte) ((fileChecksum & 0xFF00) >> 8);
			filePro[3] = (byte) (fileChecksum & 0xFF);

			int dataLen = 500;
			// For example, 1234 bytes gives dataQ 2 full blocks and dataR 234 leftover bytes.
			int dataQ = fileBuf.length / dataLen;
			int dataR = fileBuf.length % dataLen;
			byte[] dataSent = new byte[dataLen];
			SdkException
			        .LOGD(TAG,
			                "firmwareUpgrade=====fileLenthTmp:" + fileLenthTmp + "  fileBuf.length=" + fileBuf.length
			                        + "  dataQ:" + dataQ + "  dataR:" + dataR + " filePro:" + bytesToHexString(filePro));

			boolean result = sentFirmwarePro(filePro);
			if (result) {
				// each block is retried once before giving up
				for (int i = 0; i < dataQ; i++) {
					System.arraycopy(fileBuf, i * dataLen, dataSent, 0, dataLen);
					SdkException.LOGD(TAG, "firmwareUpgrade=====dataQ:" + dataQ + "   i=" + i + "   data="
					        + bytesToHexString(dataSent));
					if (sentFirmwareData(dataSent)) {
						dataSent = new byte[dataLen];
					} else {
						result = sentFirmwareData(dataSent);
						if (result) {
							dataSent = new byte[dataLen];
						} else {
							return false;
						}
					}
				}
				if (dataR > 0) {
					// Only dataR bytes are copied into a zeroed buffer, so the last block still
					// goes out as 500 bytes padded with zeros.
					System.arraycopy(fileBuf, dataQ * dataLen, dataSent, 0, dataR);
					SdkException.LOGD(TAG, "firmwareUpgrade=====");
					result = sentFirmwareData(dataSent);
					if (result) {
						dataSent = new byte[dataLen];
					} else {
						result = sentFirmwareData(dataSent);
						if (result) {
							dataSent = new byte[dataLen];
						} else {
							return false;
						}
					}
				}
				// The upgrade counts as successful only if the device then reports a result byte
				// of 0.
				return getFirmwareResult();
			} else {
				return false;
			}

		}

	}

	/**
	 * The first line is only checked for a leading ':' and its record is never parsed. An empty
	 * file passes the check and yields an empty array. Each later line loses its first character
	 * and is converted to bytes: byte 0 is the record length, byte 3 the record type, and data
	 * starts at byte 4.
	 */
	private byte[] hexFileAnalyse(String filePath) throws IOException, SdkException {
		byte[] hexData = new byte[64 * 1024];
		int index = 0;

		FileInputStream fis = new FileInputStream(filePath);
		InputStreamReader inReader = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(inReader);
		String line = null;
		byte[] dataTmp;

		if ((line = bufReader.readLine()) != null) {
			if (!line.startsWith(":")) {
				bufReader.close();
				inReader.close();
				fis.close();
				throw new SdkException(SdkException.ERR_UPGRADE_FILE_FORMAT);
			}
		}
		// only data records (type 0) are collected
		try {
			while ((line = bufReader.readLine()) != null) {
				line = line.substring(1, line.length());
				dataTmp = hexStr2Bytes(line);
				if (dataTmp[3] != 0) {
					continue;
				}
				// dataTmp[0] is signed, so a record length of 0x80 or more is negative and makes
				// arraycopy throw, as does more than 64 KiB of data in total.
				System.arraycopy(dataTmp, 4, hexData, index, dataTmp[0]);
				index += dataTmp[0];
			}
		} finally {
			bufReader.close();
			inReader.close();
			fis.close();
		}
		byte[] hexDataTmp = new byte[index];
		System.arraycopy(hexData, 0, hexDataTmp, 0, index);
		return hexDataTmp;
	}

	private boolean sentFirmwarePro(byte[] data) throws SdkException {
		// Uses the int transmit form, so it throws ERR_DEVICE_NOT_OPEN rather than returning false
		// when the link is closed.
		return protocolTransmit(ConstProtocol.CMD_UPGRADE, ConstProtocol.CMD_UPGRADE_SENT_PRO, data, null) >= 0;
	}

	private boolean sentFirmwareData(byte[] data) throws SdkException {
		// Each block waits 10 ms before each of up to 10 reads.
		return protocolTransmit(ConstProtocol.CMD_UPGRADE, ConstProtocol.CMD_UPGRADE_SENT_DATA, data, null, 10);
	}

	private boolean getFirmwareResult() throws SdkException {
		byte[] data = new byte[2];
		// Waits 100 ms before each read. An empty reply leaves data[0] at 0 and so counts as
		// success.
		boolean ret = protocolTransmit(ConstProtocol.CMD_UPGRADE, ConstProtocol.CMD_UPGRADE_GET_RES, null, data, 100);
		if (ret) {
			return data[0] == 0;
		} else {
			return ret;
		}
	}

	/**
	 * Shared by both transmit forms and sent in byte 3. It advances only after a matching reply,
	 * so a failed exchange reuses the same number, and as a byte it wraps from 127 to -128.
	 */
	private byte sequence = 0;

	/**
	 * Frame layout: byte 0 header, 1 command, 2 sub-command, 3 sequence, 4-5 big-endian payload
	 * length, payload from byte 6, then one checksum byte summing everything before it.
	 */
	private int protocolTransmit(byte cmd, byte cmdSub, byte[] dataIn, byte[] dataOut) throws SdkException {

		SdkException.LOGD(TAG, "protocolTransmit=====  start.");
		if (!deviceOpen) {
			throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
		}
		// The 512-byte buffer allows at most 505 payload bytes, so a 500-byte firmware block fits.
		byte[] dataBuf = new byte[512];
		byte[] dataBufRe = new byte[525];

		dataBuf[0] = ConstProtocol.CMD_HEAD;
		dataBuf[1] = cmd;// cmd
		dataBuf[2] = cmdSub;// cmd sub
		dataBuf[3] = sequence;// sequence
		if (dataIn != null) {
			dataBuf[4] = (byte) ((dataIn.length & 0xFF00) >> 8);// size
			dataBuf[5] = (byte) (dataIn.length & 0xFF);// size
			System.arraycopy(dataIn, 0, dataBuf, 6, dataIn.length);
			dataBuf[dataIn.length + 6] = calc_checksum(dataBuf, dataIn.length + 6);// checksum
		} else {
			// With no payload, bytes 4-5 stay 0; for example, AA 0C 00 05 00 00 sums to a checksum
			// of 0xBB.
			dataBuf[6] = calc_checksum(dataBuf, 6);// checksum
		}

		if (scsiDevice.scsiWrite(dataBuf, 2000)) {
			int res = 0;
			int count = 0;
			// Up to 10 reads of 5 s each. Replies with a stale sequence number are skipped and
			// read again. Returns ERR_COMM_ERROR after that or once interrupted, or -1 if the write fails.
			while (count++ < 10) {
				if (scsiDevice.scsiRead(dataBufRe, 5000)) {
					// A dataOut that is too small also gives a negative result here and is read
					// again, just like a stale reply.
					res = protocolParse(sequence, dataBufRe, dataOut);
					if (res < 0) {
						SdkException.LOGD(TAG, "protocolTransmit========================reRead" + count);
					} else {
						++sequence;
						SdkException.LOGD(TAG, "protocolTransmit=====scsi cmd success.");
						return res;
					}
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the caller can still see it, then stops
					// reading.
					Thread.currentThread().interrupt();
					break;
				}
				SdkException.LOGD(TAG, "scsiDevice.scsiRead========================scsiRead error  count=" + count);
			}
			return SdkException.ERR_COMM_ERROR;
		} else {
			SdkException.LOGE(TAG, "protocolTransmit=====scsi write failed.");
			return -1;
		}
	}

	/**
	 * Builds the same frame without the deviceOpen check, with a 5 s write timeout, and sleeps
	 * waitTime before each of up to 10 reads.
	 */
	private boolean protocolTransmit(byte cmd, byte cmdSub, byte[] dataIn, byte[] dataOut, int waitTime)
	        throws SdkException {

		SdkException.LOGD(TAG, "protocolTransmit=====  start. waitTime:" + waitTime);
		byte[] dataBuf = new byte[512];
		byte[] dataBufRe = new byte[525];

		dataBuf[0] = ConstProtocol.CMD_HEAD;
		dataBuf[1] = cmd;// cmd
		dataBuf[2] = cmdSub;// cmd sub
		dataBuf[3] = sequence;// sequence
		if (dataIn != null) {
			dataBuf[4] = (byte) ((dataIn.length & 0xFF00) >> 8);// size
			dataBuf[5] = (byte) (dataIn.length & 0xFF);// size
			System.arraycopy(dataIn, 0, dataBuf, 6, dataIn.length);
			dataBuf[dataIn.length + 6] = calc_checksum(dataBuf, dataIn.length + 6);// checksum
		} else {
			dataBuf[6] = calc_checksum(dataBuf, 6);// checksum
		}

		if (scsiDevice.scsiWrite(dataBuf, 5000)) {
			boolean res = false;
			int count = 0;
			while (count++ < 10) {
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				if (scsiDevice.scsiRead(dataBufRe, 5000)) {
					res = protocolParse(sequence, dataBufRe, dataOut) >= 0;
					if (res) {
						++sequence;
						SdkException.LOGD(TAG, "protocolTransmit=====scsi cmd success.");
						return res;
					} else {
						SdkException.LOGD(TAG, "protocolTransmit=====scsi cmd failed.");
					}
				}
			}
			// Reached only after failed reads or an interrupt, so this is always false.
			return res;
		} else {
			SdkException.LOGE(TAG, "protocolTransmit=====scsi write failed.");
			return false;
		}
	}

	private byte calc_checksum(byte[] buf, int lenth) {
		// Byte addition wraps, so the result is the sum modulo 256, e.g. 0xAA + 0x0C = 0xB6.
		byte sum = 0x00;
		for (int i = 0; i < lenth; i++) {
			sum += buf[i];
		}
		return sum;
	}

	/**
	 * Checks the reply header and sequence number, copies the payload into dataOut
	 * and returns its length, or a negative error code.
	 */
	private int protocolParse(byte sequence, byte[] dataIn, byte[] dataOut) {
		// Only byte 0 and byte 3 are compared.
		if (dataIn[0] == ConstProtocol.CMD_HEAD) {
			SdkException.LOGD(TAG, "===============protocolParse:  dataIn[3]=" + dataIn[3] + "   sequence:" + sequence);
			if (dataIn[3] == sequence) {
				int dataLen = 0;
				// The length is big-endian in bytes 4-5 and masked against sign extension, e.g.
				// 0x01 0x2C gives 300.
				dataLen |= (dataIn[4] << 8) & 0x0000FF00;
				dataLen |= (dataIn[5]) & 0x000000FF;

				// With dataOut null the length is returned without copying, which is how
				// setWatchdogTime and the upgrade header ignore reply data.
				if (dataLen > 0 && null != dataOut) {
					if (dataOut.length < dataLen) {
						// Negative, so protocolTransmit treats the reply as bad and reads again.
						return SdkException.ERR_PARAMETER_ERROR;
					}
					System.arraycopy(dataIn, 6, dataOut, 0, dataLen);
					SdkException.LOGD(TAG,
					        "protocolParse=====dataLen:" + dataLen + "  data:" + bytesToHexString(dataOut, dataLen));
				}
				return dataLen;
			}
		}
		return SdkException.ERR_COMM_ERROR;
	}

	private static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Returns null, not an empty string, for null or empty input; each byte becomes two
		// lowercase hex digits followed by a space.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv + " ");
		}
		return stringBuilder.toString();
	}

	private static String bytesToHexString(byte[] src, int len) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		// A len of 0 means the whole array; protocolParse passes a len that never exceeds the
		// array length.
		int length = (len == 0) ? src.length : len;
		for (int i = 0; i < length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv + " ");
		}
		return stringBuilder.toString();
	}

	public void debugeInformation(boolean status) {
		// Writes a static flag, so it switches debug logging for the whole process, not just this
		// instance.
		SdkException.debuge = status;
	}
}
