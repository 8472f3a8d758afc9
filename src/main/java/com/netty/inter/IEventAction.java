/*
 * Single-method handler contract that takes a SocketClient connection and a String argument.
 */
package com.netty.inter;

import com.netty.client.SocketClient;

public interface IEventAction {
	
	void exec(SocketClient connection, String e);

}
