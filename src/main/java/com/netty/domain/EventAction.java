/*
 * Pairs a registered event handler with a flag that chooses whether it runs inline or queued.
 */
package com.netty.domain;

import com.netty.client.SocketClient;
import com.netty.inter.IEventAction;

public class EventAction {
	private IEventAction action;
	private boolean isSync;
	public EventAction(IEventAction _action, boolean _isSync){
		this.setAction(_action);
		this.setSync(_isSync);
	}
	public IEventAction getAction() {
		return action;
	}
	public void setAction(IEventAction action) {
		this.action = action;
	}
	public boolean isSync() {
		return isSync;
	}
	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}
	/**
	 * When sync, the handler runs on the thread calling execute. Otherwise an EventTask is queued
	 * through SocketClient's static addEventTasK. Only the arg's value string reaches the handler,
	 * not its name.
	 */
	public void execute(SocketClient client, EventArg arg) {
		if(this.isSync){
			this.action.exec(client, arg.getValue());
		}else{
			EventTask task = new EventTask(this.action, arg.getValue(), client);
		    SocketClient.addEventTasK(task);
		}		
	}
}
