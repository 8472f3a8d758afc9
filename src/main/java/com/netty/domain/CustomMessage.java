/*
 * Keeps a frame's raw bytes, including the leading type byte, and prints them space-separated. It
 * sends no ack and leaves messageType at the base default.
 */
package com.netty.domain;

import com.netty.client.SocketClient;
import com.netty.client.Utils;

public class CustomMessage extends Message {

	private static final long serialVersionUID = -4465169109795217906L;
	private byte[] data;
	@Override
	public void init(byte[] frameData, SocketClient socketClient) {
		data = frameData;
	}
	@Override
	public String toString(){
		return String.format("custom data:%s", Utils.join(data," "));
	}

}
