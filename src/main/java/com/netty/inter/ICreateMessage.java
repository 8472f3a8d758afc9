/*
 * Factory contract whose single no-argument method supplies a new Message instance to its callers.
 */
package com.netty.inter;

import com.netty.domain.Message;

public interface ICreateMessage {
		
		Message newMessage();
		
}
