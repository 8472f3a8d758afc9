/*
 * Runs an event handler as a Runnable, printing any exception so it does not propagate out of run.
 */
package com.netty.domain;

import com.netty.client.SocketClient;
import com.netty.inter.IEventAction;

public class EventTask implements Runnable{
	private IEventAction eventAction;
	private String eventArg;
	private SocketClient client;
	public EventTask(IEventAction eventAction,String eventArg,SocketClient client){
		this.eventAction = eventAction;
		this.eventArg = eventArg;
		this.client = client;
	}
	@Override
	public void run() {
		try{
			eventAction.exec(client, eventArg);
		}catch(Exception ex){
			ex.printStackTrace();//=====至少将错误显示出来
		}
	}
}
