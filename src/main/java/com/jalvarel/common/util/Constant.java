package com.jalvarel.common.util;

/**
 * 蓝牙车锁协议。指令为3字节：0x55 0xAA 命令号；车锁执行成功后回 0x55 0xAA 0x4F 0x4B ("OK")，
 * 经 Tools.ByteToString 转为大写十六进制 "55AA4F4B"。
 */
public class Constant {

	/** 寻车 */
	public static final byte[] SEARCHCAR = { 0x55, (byte) 0xAA, 0x01 };

	/** 开锁 */
	public static final byte[] UNLOCK = { 0x55, (byte) 0xAA, 0x02 };

	/** 落锁 */
	public static final byte[] LOCK = { 0x55, (byte) 0xAA, 0x03 };

	/** 车锁应答（Tools.ByteToString格式） */
	public static final String OKAY = "55AA4F4B";
}
