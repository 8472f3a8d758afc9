/*
 * Carries a group message. Incoming frames are read at fixed offsets into id, target, source and
 * payload, then acknowledged. Outgoing frames write type, id, target and payload with no source
 * field, so the two layouts differ by direction.
 */
package com.netty.domain;

import com.netty.client.MessageType;
import com.netty.client.SocketClient;
import com.netty.client.Utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class GroupMessage extends Message {//=====msg type:3 group msg
	private static final long serialVersionUID = -1138765267586532262L;
	private long targetId;
	private long sourceId;
	private byte[] data;
	public GroupMessage(){
		this.messageType = MessageType.group;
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
		this.messageId = Utils.byte8ToLong(frameData, 1);
		// Incoming layout: byte 0 is the type, 1–8 the id, 9–16 the target, 17–24 the source, and
		// 25 onward the data. For example, a 30-byte frame yields 5 data bytes.
		this.targetId = Utils.byte8ToLong(frameData, 9);//=====其实就是有固定的帧数据结构
		this.sourceId = Utils.byte8ToLong(frameData, 17);
		this.data = Arrays.copyOfRange(frameData, 25, frameData.length);
		// The ack is sent only after all fields are read, so a frame shorter than 25 bytes throws
		// in copyOfRange before any ack goes out.
		socketClient.sendAck(this.messageId);
	}
	@Override
	public ByteBuf getSendData() {
		// Capacity is 17 header bytes plus the payload, so data must be set before sending.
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
