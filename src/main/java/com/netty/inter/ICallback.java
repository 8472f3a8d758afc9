/*
 * Single-method callback contract that is given a Message together with a SocketClient connection.
 */
package com.netty.inter;

import com.netty.client.SocketClient;
import com.netty.domain.Message;

public interface ICallback {

	void exec(Message msg, SocketClient connection);
}
