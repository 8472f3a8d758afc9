/*
 * Sets up each new client channel's pipeline. Inbound bytes are cut into frames on a 4-byte length
 * prefix, which is stripped. Outbound writes get that prefix added. Both handlers share one
 * SocketClient. The prepender sits ahead of the handlers, so writes made through their contexts
 * still pass it.
 */
package com.netty.client;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

public class SocketClientInitializer extends ChannelInitializer<SocketChannel> {
	SocketClient socketClient = null;

	public SocketClientInitializer(SocketClient client) {
		socketClient = client;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		// 4字节大端长度 + 帧数据
		pipeline.addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
		pipeline.addLast(new LengthFieldPrepender(4));
		pipeline.addLast(new SocketClientHandler(socketClient));
		// 放在最后，处理消息时抛出的异常交给onError
		pipeline.addLast(new RoutHandler(socketClient));
	}
}
