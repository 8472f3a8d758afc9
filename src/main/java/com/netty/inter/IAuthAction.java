/*
 * Single-method contract that returns an authentication token string for a given SocketClient
 * connection.
 */
package com.netty.inter;

import com.netty.client.SocketClient;

/**
 * create auth-token
 */
public interface IAuthAction{
	
	String createAuthToken(SocketClient connection);

}
