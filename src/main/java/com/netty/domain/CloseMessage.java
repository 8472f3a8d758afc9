/*
 * Parses a close frame from the peer, stores a CloseArg holding the type and reason on the client,
 * then closes the channel. The payload after the type byte is UTF-8 text in the form
 * "type:reason". A frame with no payload leaves type 0 and an empty reason.
 */
package com.netty.domain;

import com.netty.client.MessageType;
import com.netty.client.SocketClient;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CloseMessage extends Message {//=====msg type:5 close

	private static final long serialVersionUID = -4229723663044555030L;
	private byte closeType;
	private String closeReason = "";
	public CloseMessage(){
		this.messageType = MessageType.close;
	}
	public byte getCloseType(){
		return this.closeType;
	}
	public String getCloseReason() {
		return closeReason;
	}
	@Override
	public void init(byte[] frameData, SocketClient socketClient) {
		if(frameData.length > 1){
			byte[] bs = Arrays.copyOfRange(frameData, 1, frameData.length);
			String data;
			try {
				data = new String(bs,"utf-8");
				// Only the text between the first and second colon becomes the reason, so "-4:a:b"
				// gives type -4 and reason "a". A non-numeric first item makes Byte.parseByte
				// throw NumberFormatException, which this catch does not handle.
				String[] items = data.split(":");
				this.closeType = Byte.parseByte(items[0]);
				if(items.length > 1){
					this.closeReason = items[1];				
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			
		}
		socketClient.setCloseArg(new CloseArg(this.closeType,this.closeReason));
		socketClient.getChannel().close();
	}
	@Override
	public String toString(){
		return String.format("close type:%s,reason:%s", this.closeType,this.closeReason);
	}
}
