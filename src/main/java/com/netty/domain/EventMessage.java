/*
 * Carries a named event in both directions. Incoming frames are acknowledged, decoded from UTF-8
 * JSON into an EventArg, and dispatched to the action the client registered under that name.
 * Outgoing events are serialized to JSON after a type byte and message id.
 */
package com.netty.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.netty.client.MessageType;
import com.netty.client.SocketClient;
import com.netty.client.Utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class EventMessage extends Message {//=====msg type:4 event
	public EventMessage(){
		this.messageType = MessageType.event;
	}
	private static final long serialVersionUID = -3946429320924098978L;
	private EventArg eventArg;
	public void setEventArg(EventArg _eventArg){
		this.eventArg = _eventArg;
	}	
	@Override
	public void init(byte[] frameData, SocketClient socketClient) {
		this.messageId = Utils.byte8ToLong(frameData, 1);
		// The ack is sent before the payload is parsed, so it still goes out if the JSON is
		// malformed or no action is registered.
		socketClient.sendAck(this.messageId);
		byte[] bs = Arrays.copyOfRange(frameData, 9, frameData.length);
		String str;
		try {
			str = new String(bs,"utf-8");
			this.eventArg = JSON.parseObject(str, EventArg.class);
			EventAction eventAction = socketClient.getEvent(eventArg.getName());
			// An unknown event name is only logged to stderr; the message has already been
			// acknowledged.
			if(eventAction == null){
				System.err.println("event is not found!");
			}else{
				eventAction.execute(socketClient,eventArg);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	@Override
	public ByteBuf getSendData() {
		// WriteNonStringValueAsString makes fastjson write non-string values such as numbers as
		// quoted strings.
		String eventArgJson = JSON.toJSONString(this.eventArg,SerializerFeature.WriteNonStringValueAsString);
		byte[] bytes = null;
		try {
			bytes = eventArgJson.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		// Frame layout is 1 type byte, an 8-byte id, then the JSON bytes; for example, 20 bytes of
		// JSON give a 29-byte buffer.
		ByteBuf buf = PooledByteBufAllocator.DEFAULT.ioBuffer(1 + 8 + bytes.length );
		buf.writeByte(this.messageType);
		buf.writeLong(this.messageId);
		buf.writeBytes(bytes);
		return buf;				
	}
	@Override
	public String toString(){
		return String.format("id:%s,eventName:%s,arg:%s", this.messageId,this.eventArg.getName(),this.eventArg.getValue());
	}
}
