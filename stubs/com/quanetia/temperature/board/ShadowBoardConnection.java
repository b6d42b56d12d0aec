/*
 * Part of the board's stand-in: a shadow of UsbDeviceConnection (named in robolectric.properties)
 * whose bulk transfers go to the attached Board by the endpoint's direction. Robolectric's own
 * shadow writes every transfer into one outgoing pipe and never fills an IN buffer.
 */
package com.quanetia.temperature.board;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowBoardConnection extends ShadowUsbDeviceConnection {
	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			return Board.current.in(buffer, length);
		}
		return Board.current.out(buffer, length);
	}
}
