/*
 * Answers a heartbeat. On receipt it writes a single type byte back on the channel, then runs the
 * client's heartbeat callback with a null argument if one is set.
 */
package com.netty.domain;

import com.netty.client.MessageType;
import com.netty.client.SocketClient;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

public class HitMessage extends Message {//=====msg type:6

	private static final long serialVersionUID = 1368840611329607672L;
	public HitMessage(){
		this.messageType = MessageType.hit;
	}
	@Override
	public void init(byte[] frameData, SocketClient socketClient) {
		// Netty's writeAndFlush releases the buffer after writing it, so it is not released here.
		ByteBuf buf = PooledByteBufAllocator.DEFAULT.ioBuffer(1);
		buf.writeByte(this.messageType);//=====回复心跳
		socketClient.getChannel().writeAndFlush(buf);
		if(socketClient.getHitAction() != null){
			socketClient.getHitAction().exec(socketClient, null);
		}
	}
	@Override
	public String toString(){
		// Prints the time toString is called, not the time the heartbeat arrived.
		return String.format("hit time:%s", System.currentTimeMillis());
	}
}
