/*
 * Holds the intent action string used when requesting USB device permission.
 */
package com.quanetia.temperature.constant;

public class Const {
    /**
     * usb连接之前需要请求权限才能连接设备。
     */
    public static final String ACTION_USB_PERMISSION = "com.zk.android.usb.USB_PERMISSION";
}
