/*
 * Checks whether a sent message is still waiting for its ack, then either resends it or gives up.
 */
package com.netty.domain;

import com.netty.client.SocketClient;

public class MessageTask implements Runnable{
	Message message = null;
	SocketClient socketClient = null;
	private int retryCount;
	public MessageTask(Message _message,SocketClient _socketClient,int _retryCount){
		this.message = _message;
		this.socketClient = _socketClient;
		this.retryCount = _retryCount;
	}
	@Override
	public void run() {
		socketClient.checkChannel(message);
		Message msg = socketClient.getWaitConfirmMsg(message.getMessageId());
		// A null lookup means the entry is gone, for example removed by an incoming ack, so
		// nothing more happens.
		if(msg != null){
			// Resends are counted from the value passed in, up to the message's retryCount.
			if(retryCount < message.retryCount){
				socketClient.send(message,retryCount + 1);
			}else{
				socketClient.removeWaitConfirmMsg(message.getMessageId());
				if(msg.getFailAction() != null){
					try{
						msg.getFailAction().exec(msg, this.socketClient);
					}catch(Exception ex){
						ex.printStackTrace();
					}					
				}
				System.err.println("send msg fail:" + msg.messageId);
			}
		}		
	}

}
