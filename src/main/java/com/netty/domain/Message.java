/*
 * Base for every protocol message, holding the id, type byte, ack timeout, retry limit and success
 * and fail callbacks. It also lets a sender block until a response or a timeout. Subclasses
 * override init to parse a received frame and getSendData to build an outgoing one. Types that
 * override only init keep the default getSendData, which throws.
 */
package com.netty.domain;

import com.netty.client.SocketClient;
import com.netty.inter.ICallback;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class Message implements Serializable{
	public final static int SEND_SUCCESS = 1;
	public final static int SEND_FAIL = -1;
	public final static int SEND_WAIT = 0;
	private static final long serialVersionUID = 4047506661629407403L;
	/**
	 * One-shot latch: once counted down, by releaseWait or by waitReponse itself, any later wait
	 * returns at once, so a message instance cannot be waited on twice.
	 */
	private CountDownLatch countDownLatch = new CountDownLatch(1);
	private int status = SEND_WAIT;
	/**
	 * Stays -1 until an id is set or parsed from a frame.
	 */
	protected Long messageId = -1L;
	protected byte messageType = 0;	
	/**
	 * Both defaults are read from SocketClient's static fields when each message is constructed,
	 * so later changes affect only newly created messages.
	 */
	protected long ackTimeout = SocketClient.defaultAckTimeout;
	protected long retryCount = SocketClient.defaultSendRetryCount;
	protected ICallback successAction;
	protected ICallback failAction;	
	/**
	 *消息类型
	 */
	public byte getMessageType() {
		return messageType;
	}	
	public void setMessageType(byte messageType) {
		this.messageType = messageType;
	}	
	public long getMessageId() {
		return messageId;
	}
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}	
	public long getAckTimeout() {
		return ackTimeout;
	}
	public void setAckTimeout(long ackTimeout) {
		this.ackTimeout = ackTimeout;
	}
	public long getRetryCount() {
		return retryCount;
	}
	public void setRetryCount(long retryCount) {
		this.retryCount = retryCount;
	}
	public ICallback getSuccessAction() {
		return successAction;
	}

	public void setSuccessAction(ICallback successAction) {
		this.successAction = successAction;
	}

	public ICallback getFailAction() {
		return failAction;
	}

	public void setFailAction(ICallback failAction) {
		this.failAction = failAction;
	}
	public void init(byte[] frameData, SocketClient socketClient) {//=====每个消息有不同的初始化方式
		
	}
	public ByteBuf getSendData(){//=====每个消息有不同的发送数据
		throw new UnsupportedOperationException();
	}
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * Blocks for up to time milliseconds until releaseWait. Whether it was released or timed out
	 * is not returned. The finally count-down opens the latch after either outcome, and an
	 * interrupt is restored on the thread.
	 */
	public void waitReponse(long time) {
		try {
			countDownLatch.await(time,TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}finally{
			this.countDownLatch.countDown();
		}		
	}
	public void releaseWait() {
		this.countDownLatch.countDown();		
	}
}
