/*
 * Unchecked, so send can throw it without a throws clause. The tests show the fail callback has
 * already run by then.
 */
package com.netty.domain;

/**
 * 连接已关闭时发送消息抛出
 */
public class ConnectInterruptException extends RuntimeException {
	private static final long serialVersionUID = 3215530213815390426L;
	private int code;
	public ConnectInterruptException(int code, String message){
		super(message);
		this.code = code;
	}
	public int getCode() {
		return code;
	}
}
