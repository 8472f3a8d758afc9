/*
 * byte8ToLong reads bytes offset to offset+7 big-endian, so 0,0,0,0,0,0,1,2 gives 258. Masking
 * with 0xff stops a negative byte from sign-extending. join prints bytes as signed decimals, so
 * 0xff prints as -1.
 */
package com.netty.client;

public class Utils {
	/**
	 * 读取8字节大端long（ByteBuf.writeLong的写法）
	 */
	public static long byte8ToLong(byte[] bytes, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (bytes[offset + i] & 0xff);
		}
		return value;
	}

	public static String join(byte[] data, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(data[i]);
		}
		return sb.toString();
	}
}
