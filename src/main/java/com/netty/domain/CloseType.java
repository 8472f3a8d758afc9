/*
 * Byte codes for why a connection closed. Negative values mark failures or the server closing,
 * zero is an unspecified cause, and positive values are the client's own closes, with or without
 * reconnecting.
 */
package com.netty.domain;

public class CloseType {
	/***
	 * 认证失败
	 */
	public final static byte authFail = -5;
	/***
	 * 重复登录
	 */
	public final static byte multipleOnline = -4;
	/***
	 * 未认证
	 */
	public final static byte noAuth = -3;
	/***
	 * 收不到心跳
	 */
	public final static byte hitTimeout = -2;
	/***
	 * - 服务器关闭
	 */
	public final static byte serverClose = -1;
	/***
	 * 0- 其他主动原因
	 */
	public final static byte unknowClose = 0;
	/***
	 * 1- 主动关闭，不再连接
	 */
	public final static byte selfClose = 1;
	/***
	 * 2- 主动关闭，接着重连
	 */
	public final static byte selfCloseAndReconnection = 2;
}
