/*
 * Generic single-method handler contract that takes a SocketClient connection and a value of type
 * T.
 */
package com.netty.inter;

import com.netty.client.SocketClient;

public interface ISocketAction <T>{

	public void exec(SocketClient connection, T t);
}
