/*
 * Handles an incoming acknowledgement frame by reading the 8-byte message id after the type byte
 * and keeping any trailing bytes as extra data. It then settles the matching outgoing message: the
 * entry is looked up and removed from the client's wait-confirm store, and that message's success
 * callback, if set, runs on the current thread.
 */
package com.netty.domain;

import com.netty.client.MessageType;
import com.netty.client.SocketClient;
import com.netty.client.Utils;

import java.util.Arrays;

public class AckMessage extends Message {//=====msg type:0 ack
	private static final long serialVersionUID = -5195179756862903037L;
	private byte[] extData;
	public AckMessage(){
		this.messageType = MessageType.ack;
	}
	/***
	 * data struct:8byte messageid, optional ext data after it
	 */
	@Override
	public void init(byte[] frameData, SocketClient socketClient) {
		this.messageId = Utils.byte8ToLong(frameData,1);
		// A frame of exactly 9 bytes (type byte plus id) carries no extra data, so extData stays
		// null and toString prints "ext:null".
		if(frameData.length > 9){
			extData = Arrays.copyOfRange(frameData, 9, frameData.length);
		}
		Message sendMessage = socketClient.getWaitConfirmMsg(this.messageId);
		socketClient.removeWaitConfirmMsg(this.messageId);
		if(sendMessage != null && sendMessage.getSuccessAction() != null){
			sendMessage.getSuccessAction().exec(sendMessage, socketClient);
		}
	}
	@Override
	public String toString(){
		if(extData != null){
			return String.format("ack id:%s,ext:%s", this.messageId,Utils.join(extData," "));
		}else{
			return String.format("ack id:%s,ext:null", this.messageId);
		}
	}
	public byte[] getExtData() {
		return extData;
	}
	public void setExtData(byte[] extData) {
		this.extData = extData;
	}
}
