/*
 * Defines the byte codes of the framed protocol that Device sends over its SCSI link: a header
 * byte, command codes, the matching answer codes and the sub-codes for each command. Device writes
 * CMD_HEAD into byte 0 of each request, the command into byte 1 and the sub-command into byte 2.
 * When checking replies, it compares only byte 0 against CMD_HEAD.
 */
package com.quanetia.temperature.constant;

public class ConstProtocol {
    /**
     * Written as byte 0 of every outgoing frame; protocolParse rejects any reply whose byte 0
     * differs from it.
     */
    public static final byte CMD_HEAD = (byte) 0xAA;

    ////////////send command//////////////
    public static final byte CMD_MAIN = 0;
    public static final byte CMD_ADC = 1;
    public static final byte CMD_RTC = 2;
    public static final byte CMD_GPIO = 3;
    public static final byte CMD_WIEGAND_OUT = 4;
    public static final byte CMD_WIEGAND_IN = 5;
    public static final byte CMD_RS485 = 6;
    public static final byte CMD_WATCHDOG = 7;
    public static final byte CMD_UART = 8;
    public static final byte CMD_UPGRADE = 9;
    public static final byte CMD_UART2 = 11;
    public static final byte CMD_TEMPERATURE = 12;

    ////////////return data in command//////////////
    public static final byte CMD_MAIN_ANSWER = (byte) 0x80;
    public static final byte CMD_ADC_ANSWER = (byte) 0x81;
    public static final byte CMD_RTC_ANSWER = (byte) 0x82;
    public static final byte CMD_GPIO_ANSWER = (byte) 0x83;
    public static final byte CMD_WIEGAND_OUT_ANSWER = (byte) 0x84;
    public static final byte CMD_WIEGAND_IN_ANSWER = (byte) 0x85;
    public static final byte CMD_RS485_ANSWER = (byte) 0x86;
    public static final byte CMD_WATCHDOG_ANSWER = (byte) 0x87;
    public static final byte CMD_UAR_ANSWER = (byte) 0x88;
    public static final byte CMD_UPGRADE_ANSWER = (byte) 0x89;
    public static final byte CMD_TEMPERATURE_ANSWER = (byte) 0x8C;

    /////////sub command: main board////////////
    public static final byte CMD_MAIN_SUB_ANSWER = 0x00;
    public static final byte CMD_MAIN_SUB_GET_VERSION = 0x01;
    public static final byte CMD_MAIN_SUB_SET_WATCHDOG = 0x02;
    public static final byte CMD_MAIN_SUB_CHECK = 0x03;
    public static final byte CMD_MAIN_SUB_COM_ENCRYPTION = 0x04;

    /////////sub command:  watchdog////////////
    public static final byte CMD_WATCHDOG_SET_TIME = 0x00;

    /////////sub command:  CMD_UPGRADE////////////
    public static final byte CMD_UPGRADE_SENT_PRO = 0x00;
    public static final byte CMD_UPGRADE_SENT_DATA = 0x01;
    public static final byte CMD_UPGRADE_GET_RES = 0x02;

    /////////sub command:  CMD_TEMPERATURE////////////
    public static final byte CMD_TEMP_GET_MAX = 0x00;
    public static final byte CMD_TEMP__GET_ALL = 0x01;
}
