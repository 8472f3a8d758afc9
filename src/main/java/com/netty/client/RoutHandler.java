/*
 * Netty handler that passes every read and every exception on to the next handler unchanged. After
 * forwarding an exception, it also reports it to the client's error callback when one is set.
 */
package com.netty.client;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;

public class RoutHandler extends ChannelHandlerAdapter {
	static final int tcp = 123321918;
	SocketClient socketClient = null;

	public RoutHandler(SocketClient _socketClient) {
		this.socketClient = _socketClient;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws IOException {
		ctx.fireChannelRead(msg);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		ctx.fireExceptionCaught(cause);
		if (socketClient.errorAction != null) {
			socketClient.errorAction.exec(socketClient, cause);
		}
	}

}
