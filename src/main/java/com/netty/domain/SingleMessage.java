/*
 * Carries a one-to-one message. Incoming frames give the id, sender and payload and are
 * acknowledged, while outgoing frames write the type, id, target and payload.
 */
package com.netty.domain;

import com.netty.client.MessageType;
import com.netty.client.SocketClient;
import com.netty.client.Utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SingleMessage extends Message {//=====msg type:2 single msg

	private static final long serialVersionUID = -453416334825703205L;
	private long targetId;
	/**
	 * Stays -1 until it is set or read from an incoming frame, which has a source field but no
	 * target.
	 */
	private long sourceId = -1;
	private byte[] data;
	public SingleMessage(){
		this.messageType = MessageType.single;
	}
	public long getTargetId() {
		return targetId;
	}
	public void setTargetId(long targetId) {
		this.targetId = targetId;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public long getSourceId() {
		return sourceId;
	}
	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}
	@Override
	public void init(byte[] frameData, SocketClient socketClient) {
		// Incoming layout: byte 0 is the type, 1–8 the id, 9–16 the source, and 17 onward the
		// data. For example, a 20-byte frame yields 3 data bytes, and targetId is left unchanged.
		this.messageId = Utils.byte8ToLong(frameData, 1);
		this.sourceId = Utils.byte8ToLong(frameData, 9);
		this.data = Arrays.copyOfRange(frameData, 17, frameData.length);
		// The ack is sent after parsing, so a frame shorter than 17 bytes throws before any ack
		// goes out.
		socketClient.sendAck(this.messageId);
	}
	@Override
	public ByteBuf getSendData() {
		// The target sits where incoming frames hold the source: 1 type byte, an 8-byte id, an
		// 8-byte target, then the data.
		ByteBuf buf = PooledByteBufAllocator.DEFAULT.ioBuffer( 1 + 8 + 8 + this.data.length );
		buf.writeByte(this.messageType);
		buf.writeLong(this.messageId);
		buf.writeLong(this.targetId);
		buf.writeBytes(this.data);
		return buf;
	}
	@Override
	public String toString(){
		// The payload is shown as UTF-8 text; null is returned only if that charset were
		// unsupported.
		try {
			return String.format("id:%s,source:%s,target:%s,data:%s", 
					this.messageId,this.getSourceId(),this.getTargetId(),new String(this.data,"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}			
		return null;
	}
}
