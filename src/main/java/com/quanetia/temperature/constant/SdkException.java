/*
 * Carries an integer error code for SDK failures and turns it into a readable message, and also
 * provides the SDK's static logging helpers. Device throws it with one of the ERR_ constants, and
 * it also returns ERR_COMM_ERROR and ERR_PARAMETER_ERROR as plain negative ints from its protocol
 * routines. getMessage builds its text from the code alone, so the exception carries no separate
 * message string. LOGD output is gated by the shared static flag debuge, which
 * Device.debugeInformation sets; LOGW and LOGE log unconditionally.
 */
package com.quanetia.temperature.constant;

import android.util.Log;

public class SdkException extends Exception {

    private static final long serialVersionUID = -3495268522431934546L;
    /**
     * Not final and package-private, so classes in this package can read or change it without
     * going through getCode.
     */
    int code;

    /*quanetia sdk exception codes*/
    public static final int ERR_DEVICE_NOT_FOUND = -1000;
    public static final int ERR_DEVICE_NOT_GRANTED = -1001;
    public static final int ERR_DEVICE_NOT_OPEN = -1500;
    public static final int ERR_DEVICE_OPEN_FAIL = -1501;
    public static final int ERR_COMM_ERROR = -1502;
    public static final int ERR_PARAMETER_ERROR = -1503;
    public static final int ERR_NOT_SUPPORT = -1506;
    public static final int ERR_UPGRADE_FILE_FORMAT = -1507;
    public static final int ERR_WATCHDOG_NOT_OPEN = -1508;
    public static final int ERR_DEVICE_FIRMWARE_ERR = -1509;

    /**
     * Card-reader codes use their own range, -4010 to -4021, plus -4030 and -4040 below.
     */
    public static final int ERR_RFID_MF_COMM_ERR = -4010;
    public static final int ERR_RFID_MF_SET_FAILED = -4011;
    public static final int ERR_RFID_MF_TIME_OUT = -4012;
    public static final int ERR_RFID_MF_NO_CARD = -4013;
    public static final int ERR_RFID_MF_RECEIVE_ERROR = -4014;
    public static final int ERR_RFID_MF_AUTH_FAILED = -4015;
    public static final int ERR_RFID_MF_CARD_OP_FAILED = -4016;
    public static final int ERR_RFID_MF_PASS_FAILED = -4017;
    public static final int ERR_RFID_MF_BAD_COMMAND = -4018;
    public static final int ERR_RFID_MF_CMD_UNKNOWN_ERROR = -4019;
    public static final int ERR_RFID_MF_BLOCK_INDEX_ERROR = -4020;
    public static final int ERR_RFID_MF_NO_WRITE_READ_PERMISSION = -4021;

    public static final int ERR_RFID_MF_UNKNOWN_ERROR = -4030;
    public static final int ERR_RFID_MF_RESPONSE_BBC_FAILED = -4040;


    /**
     * Accepts any int; a value that matches none of the constants is still allowed and gets the
     * "unknown" text.
     */
    public SdkException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        // Every message starts with the code, e.g. -1502 yields "Api error(-1502): General
        // communication error".
        String msg = "Api error(" + code + "): ";
        switch (code) {
            case ERR_DEVICE_NOT_FOUND:
                msg += "Device not fund.";
                break;
            case ERR_DEVICE_NOT_GRANTED:
                msg += "Access to device not granted";
                break;
            case ERR_DEVICE_NOT_OPEN:
                msg += "Device not initialization";
                break;
            case ERR_DEVICE_OPEN_FAIL:
                msg += "Device open failed";
                break;
            case ERR_COMM_ERROR:
                msg += "General communication error";
                break;
            case ERR_PARAMETER_ERROR:
                msg += "Parameter error";
                break;
            case ERR_NOT_SUPPORT:
                msg += "Function not support";
                break;
            case ERR_UPGRADE_FILE_FORMAT:
                msg += "Upgrade file format error";
                break;
            case ERR_WATCHDOG_NOT_OPEN:
                msg += "The watchdog is not open. Please set the watchdog function first.";
                break;
            case ERR_RFID_MF_COMM_ERR:
                msg += "Communication Failed.";
                break;
            case ERR_RFID_MF_SET_FAILED:
                msg += "Parameter setting failed.";
                break;

            case ERR_RFID_MF_TIME_OUT:
                msg += "Communication timeout";
                break;

            case ERR_RFID_MF_NO_CARD:
                msg += "Card not found";
                break;

            case ERR_RFID_MF_RECEIVE_ERROR:
                msg += "Recive data from card failed .";
                break;

            case ERR_RFID_MF_AUTH_FAILED:
                msg += "Authentication failed";
                break;

            case ERR_RFID_MF_CARD_OP_FAILED:
                msg += "Card Operation Error.";
                break;

            case ERR_RFID_MF_PASS_FAILED:
                msg += "Password authentication failed.";
                break;

            case ERR_RFID_MF_BAD_COMMAND:
                msg += "Enter instruction codes do not exist.";
                break;

            case ERR_RFID_MF_CMD_UNKNOWN_ERROR:
                msg += "Module command communication command exception error.";
                break;

            case ERR_RFID_MF_BLOCK_INDEX_ERROR:
                msg += "Invalid block index.";
                break;

            case ERR_RFID_MF_NO_WRITE_READ_PERMISSION:
                msg += "The Tralier block hit, no permission to write and read.";
                break;

            case ERR_RFID_MF_UNKNOWN_ERROR:
                msg += " Unknown error.";
                break;
            case ERR_DEVICE_FIRMWARE_ERR:
                msg += "MCU firmware exception needs to be upgraded";
                break;
            // Codes with no case here, including ERR_RFID_MF_RESPONSE_BBC_FAILED and any value
            // outside the constants, end in "unknown".
            default:
                msg += "unknown";
                break;
        }

        return msg;
    }
    /**
     * Static, so one flag covers the whole process; only LOGD reads it, and
     * Device.debugeInformation writes it.
     */
    public static boolean debuge = false;

    /**
     * Unlike LOGD, LOGW and LOGE log whatever debuge is set to.
     */
    public static void LOGW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void LOGE(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Drops the message while debuge is false, its default, but callers still build the argument
     * string before the call.
     */
    public static void LOGD(String tag, String msg) {
        if (debuge)
            Log.d(tag, msg);
    }
}
