/*
 * Immutable value handed to close callbacks. In the tests, close() gives type 1, reconnect() gives
 * 2 and a stopped gateway gives -1.
 */
package com.netty.domain;

/**
 * 关闭参数：关闭类型（见CloseType）和原因
 */
public class CloseArg {
	private byte closeType;
	private String closeReason;
	public CloseArg(byte closeType, String closeReason){
		this.closeType = closeType;
		this.closeReason = closeReason;
	}
	public byte getCloseType() {
		return closeType;
	}
	public String getCloseReason() {
		return closeReason;
	}
}
