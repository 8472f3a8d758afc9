/*
 * Links Netty channel events to SocketClient. When the channel becomes active, it sends the auth
 * token, calls init and fires the open action. Each received frame becomes a Message chosen by its
 * first byte, refreshes lastMsgTime and goes to the message action. When the channel goes
 * inactive, it records a close reason if there is none and calls raiseClose.
 */
package com.netty.client;

import com.netty.domain.CloseArg;
import com.netty.domain.CloseType;
import com.netty.domain.CustomMessage;
import com.netty.domain.Message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SocketClientHandler extends ChannelHandlerAdapter {
	SocketClient socketClient = null;

	public SocketClientHandler(SocketClient client) {
		socketClient = client;
	}

	// 注册
	void authChannel(ChannelHandlerContext ctx) {
		if (socketClient.authAction != null) {
			String authInfo = socketClient.authAction.createAuthToken(socketClient);
			byte[] datas = null;
			try {
				datas = authInfo.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ByteBuf imBuf = PooledByteBufAllocator.DEFAULT.ioBuffer(1 + datas.length);
			// 认证消息类型
			imBuf.writeByte(1);
			imBuf.writeBytes(datas);
			ctx.writeAndFlush(imBuf);
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws IOException {
		ByteBuf bufferIn = (ByteBuf) msg;
		byte[] bs = new byte[bufferIn.readableBytes()];
		bufferIn.readBytes(bs);
		// The bytes are copied out first, so the buffer can be released here without the message
		// depending on it.
		bufferIn.release();
		Message message = null;
		// Type bytes from 0 to 6 use the factory table; all others, including negative byte
		// values, become a CustomMessage.
		if (bs[0] >= 0 && bs[0] < SocketClient.messages.length) {
			message = SocketClient.messages[bs[0]].newMessage();
		} else {
			message = new CustomMessage();
		}
		message.init(bs, socketClient);
		this.socketClient.lastMsgTime = System.currentTimeMillis();
		if (this.socketClient.messageAction != null) {
			this.socketClient.messageAction.exec(this.socketClient, message);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		ctx.fireChannelInactive();
		// Keeps a reason already set by close, reconnect or the watch thread; otherwise it records
		// unknowClose, which allows a reconnect by default.
		if (socketClient.getCloseArg() == null) {
			socketClient.setCloseArg(new CloseArg(CloseType.unknowClose, "未知"));
		}
		socketClient.raiseClose();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		this.authChannel(ctx);
		socketClient.init();
		if (socketClient.openAction != null) {
			socketClient.openAction.exec(socketClient, null);
		}
	}
}
