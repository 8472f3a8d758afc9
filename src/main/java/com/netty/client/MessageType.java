package com.netty.client;

public class MessageType {
	/**
	 * Each value is the first byte of a frame and the index into SocketClient.messages; 1 is the
	 * auth frame.
	 */
	public final static byte ack = 0x00;// 确认
	public final static byte single = 0x02;// 单聊
	public final static byte group = 0x03;// 群聊
	public final static byte event = 0x04;// 事件
	public final static byte close = 0x05;// 关闭
	public final static byte hit = 0x06;// 心跳

}
